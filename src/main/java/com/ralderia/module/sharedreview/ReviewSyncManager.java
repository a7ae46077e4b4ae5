/*
 * Keeps this device's annotations in a shared document review in step with the other reviewers. It
 * uses dom4j XML files under a base folder on external storage, a local database table and HTTP
 * calls to the review service. Local edits are recorded by syncAnnot as item elements in temp.xml,
 * each holding an action (add, edit or del) followed by the annotation element. Remote comments
 * are compared with the LastSyncData record of each author's annotation names, pages and dates by
 * parseRemoteComments, mergeLocalChanges and classifyRemoteItems. The resulting add, modify and
 * delete lists reach document pages through addAnnotation, modifyAnnotation and removeAnnotation,
 * which wrap each AnnotData in an adapter class. Counters in syncCounts keep growing until
 * resetSyncCounts, and the pending review arguments and reviewers are static, so every instance
 * shares them.
 */
package com.ralderia.module.sharedreview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Message;

import com.ralderia.annot.fileattachment.FAT_Annot;
import com.ralderia.annot.fileattachment.FileAttachmentAnnotData;
import com.ralderia.annot.fileattachment.FileAttachmentModule;
import com.ralderia.annot.ft.callout.CalloutAnnotData;
import com.ralderia.annot.ft.typewriter.TypewriterAnnotData;
import com.ralderia.annot.ink.InkAnnotData;
import com.ralderia.annot.inserttext.InsertTextAnnotData;
import com.ralderia.annot.line.LineAnnotData;
import com.ralderia.annot.polygon.PolygonAnnotData;
import com.ralderia.annot.stamp.StampAnnotData;
import com.ralderia.annot.text.NoteAnnotData;
import com.ralderia.annot.textmarkup.TextMarkupAnnotData;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.app.db.DatabaseHelper;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.logger.FileLogger;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.config.ServerConfig;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_AnnotData;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_PointF;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.module.connectpdf.ServiceUrlManager;
import com.ralderia.module.emailreview.ReviewDocItem;
import com.ralderia.read.ReaderManager;
import com.jrsys.bouncycastle.util.encoders.Hex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Some methods take a lock on the listener field or call into it: syncAnnot, the conflict checks
 * and FileAttachmentAnnot.getFilePath. These need the constructor that takes a ShareReviewTool,
 * because synchronized on a null reference throws NullPointerException.
 */
@TargetApi(9)
public class ReviewSyncManager {
    /**
     * Carries out the GET, POST, PUT and DELETE requests of the cloud methods below. Every caller
     * treats an empty or null result as no usable reply.
     */
    private RequestHelper httpHelper = new RequestHelper();
    private static final String sessionKey = ServerConfig.getSessionKey();
    /**
     * Both names are appended to baseDirectory. mapFileName holds key:value lines (saveMapData and
     * loadMapData), and stpMapFileName holds key:v0,v1,v2 lines (saveStpMapData and
     * loadStpMapData).
     */
    private final String mapFileName = "/_mapData.txt";
    private final String stpMapFileName = "/_STPmapData.txt";
    /**
     * Endpoint prefixes for the notation calls. They stay empty strings until parseApiUrls fills
     * them from the service's URL table, so fetchReviewData, addNotation and the others need that
     * to run first.
     */
    private ApiUrls apiUrls = new ApiUrls();
    /**
     * URLs for the review-session calls (join, annot, users, list). They are empty until
     * initTableNames looks them up.
     */
    private TableNames tableNames = new TableNames();
    /**
     * Read once at construction. The add, modify and remove methods ask it for the current
     * document on every call, so they act on whatever document is open at that moment.
     */
    private ReaderManager docManager;
    private ShareReviewTool listener;
    /**
     * Running totals raised by mergeLocalChanges, collectChanges and collectRemoteChanges. Nothing
     * here zeroes them except resetSyncCounts, so the values cover every pass since the last
     * reset.
     */
    private SyncCounts syncCounts;
    // new item count
    private int newItemCount;

    /**
     * These lists are static, so one set of pending open arguments and reviewers is shared by
     * every instance. setPendingReviews replaces their contents, and the getters return these same
     * lists rather than copies.
     */
    private static ArrayList<String> pendingNames = new ArrayList<String>();
    private static ArrayList<AnnotItem> pendingReviewers = new ArrayList<AnnotItem>();

    /**
     * compactDateFormat reads and writes the yyyyMMddHHmmss form used in the sync files.
     * dateFormat reads the yyyy-MM-dd HH:mm:ss server form, and the conflict checks set it to UTC,
     * which also applies to its later use in createCloudXml.
     */
    private SimpleDateFormat compactDateFormat;
    private SimpleDateFormat dateFormat;
    /**
     * Converts page annotations to AnnotData for syncAnnot. The adapter classes below also use it
     * to parse the string geometry they expose: rects, points, quad points, ink lists, vertices
     * and dashes.
     */
    private AnnotConverter annotConverter;
    /**
     * Ends with a slash, so baseDirectory + "Temp_" + user names a file inside the folder. Paths
     * that add another leading slash contain a doubled separator, which java.io.File collapses, so
     * they point to the same place.
     */
    private String baseDirectory;

    /**
     * Builds a manager with a null listener. Results passed to notifyResult are then dropped, and
     * the methods that lock on the listener cannot be used.
     */
    public ReviewSyncManager() {
        docManager = AppContext.getInstance().getReaderManager();
        listener = null;
        compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        annotConverter = new AnnotConverter();
        syncCounts = new SyncCounts();
        baseDirectory = Environment.getExternalStorageDirectory() + "/Foxit/FoxitSharedReview/";
    }

    /**
     * Same setup as the no-argument constructor, but it keeps the review tool. The tool receives
     * merged results, answers server-time lookups in the conflict checks and writes attachment
     * files.
     */
    public ReviewSyncManager(ShareReviewTool _listener) {
        docManager = AppContext.getInstance().getReaderManager();
        listener = _listener;
        compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        annotConverter = new AnnotConverter();
        syncCounts = new SyncCounts();
        baseDirectory = Environment.getExternalStorageDirectory() + "/Foxit/FoxitSharedReview/";
    }

    /**
     * Both static lists are cleared before copying, so a call replaces the pending state rather
     * than extending it. Passing getPendingNames() or getPendingReviewers() back in would empty
     * them first, because the getters return the very lists being cleared.
     */
    static public void setPendingReviews(ArrayList<String> path, ArrayList<AnnotItem> reviewers) {
        pendingNames.clear();
        pendingReviewers.clear();
        pendingNames.addAll(path);
        pendingReviewers.addAll(reviewers);
    }

    static public ArrayList<String> getPendingNames() {
        return pendingNames;
    }

    static public ArrayList<AnnotItem> getPendingReviewers() {
        return pendingReviewers;
    }

    public SyncCounts getSyncCounts() {
        return syncCounts;
    }

    public int getNewItemCount() {
        return newItemCount;
    }

    /**
     * Only the three change counters are zeroed. newItemCount is reset separately, at the start of
     * each parseRemoteComments call.
     */
    public void resetSyncCounts() {
        syncCounts.addedCount = 0;
        syncCounts.modifiedCount = 0;
        syncCounts.deletedCount = 0;
    }

    /**
     * Hands the collected add list and reply chain to the listener on the UI side. The call is
     * wrapped in a Runnable and sent as a Message to the UI handler rather than made on the
     * calling thread.
     */
    public void notifyResult(final boolean fullSync,
                             final String docKey,
                             final ArrayList<AnnotData> addList,
                             final ArrayList<AnnotData> chain) {
        // Without a listener the results are dropped here, so a manager built with the no-argument
        // constructor never reports merged chains.
        if (null == listener) {
            return;
        }

        Message uiMessage = new Message();
        uiMessage.obj = new Runnable() {
            @Override
            public void run() {
                listener.collectAnnotChain(fullSync, docKey, addList, chain);
            }
        };
        // The message carries no what code; the handler gets the Runnable as the message's obj.
        AppContext.getInstance().getThreadHelper().getUiHandler().sendMessage(uiMessage);
    }

    /**
     * Appends each piece of src that is followed by a '*' to dstList, in order. Text after the
     * last '*' is not added, so "a*b*c" adds "a" and "b", and "a*b*" adds the same two. A null or
     * empty src adds nothing.
     */
    private void splitByStar(String src, ArrayList<String> dstList) {
        if (null == src || 0 == src.length()) {
            return;
        }

        int headIdx = 0;
        int tailIdx = src.indexOf("*", headIdx);
        while (tailIdx >= 0) {
            dstList.add(src.substring(headIdx, tailIdx));
            headIdx = ++tailIdx;
            tailIdx = src.indexOf("*", headIdx);
        }
    }

    // parse XML text without resolving external entities
    private static Document parseXmlText(String text) throws DocumentException {
        // Every external entity reference is given an empty reader, so a DOCTYPE pointing at
        // another resource contributes no content. Server-supplied XML in toAnnotData,
        // classifyRemoteItems and createCloudXml is parsed through this method.
        SAXReader reader = new SAXReader();
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        // text must hold a complete XML document. A fragment or an empty string throws
        // DocumentException, which goes back to the caller.
        return reader.read(new StringReader(text));
    }

    /**
     * Reads an invitation's reviewData XML and creates this reviewer's local sync file on first
     * use. It then stores the document status in the settings, makes sure the last-sync and temp
     * files exist and records the review in CollabSyncData.xml. It returns eleven strings in a
     * fixed order: remote name, remote IP, invitees, cc, workstate, deadline, sent date,
     * initiator, type, share link and review ID. A DocumentException, NameNotFoundException or
     * ParseException is printed and the list is still returned, holding what was read before the
     * failure and blanks after it.
     */
    public ArrayList<String> parseReviewInfo(String reviewData, String documentPath, String docName, String email, ArrayList<String> userIPList) {
        String remoteName = "";
        String remoteIP = "";    //  basic for smb
        String deadline = "";
        String sentDate = "";
        String from = "";
        String cc = "";
        String source = "";
        String calcType = "";
        String sharelink = "";
        String reviewID = "";
        // workstate stays 0 only when one of the caught exceptions stops the method before the
        // deadline check.
        int workstate = 0;

        try {
            Document doc = parseXmlText(reviewData);
            // selectText returns "" for a missing node, so an invitation that lacks any of these
            // fields still parses and leaves that value blank.
            reviewID = selectText(doc, "/reviewData/reviewID");
            deadline = selectText(doc, "/reviewData/deadDate");
            sentDate = selectText(doc, "/reviewData/sentDate");
            from = selectText(doc, "/reviewData/invitees");
            source = selectText(doc, "/reviewData/initiator");
            cc = selectText(doc, "/reviewData/cc");
            calcType = selectText(doc, "/reviewData/type");
            //  get remote name
            if ("FoxitCloud".equals(calcType)) {
                sharelink = selectText(doc, "/reviewData/sharelink");
            } else if ("NetworkFolder".equals(calcType)) {
                remoteIP = selectText(doc, "/reviewData/source");
                remoteIP = "smb://" + remoteIP.substring(2, remoteIP.lastIndexOf('\\'));
                remoteIP = remoteIP.replaceAll("\\\\", "/");
                // The reviewers' addresses arrive as one '*'-separated string and are collected
                // only when the caller passes a list to receive them.
                if (null != userIPList) {
                    String userIP = selectText(doc, "/reviewData/source_ip");
                    splitByStar(userIP, userIPList);
                }
            } else if ("SharePoint".equals(calcType)) {
                // For this type remoteIP is the whole source, file name included, with backslashes
                // turned into slashes. Unlike the network-folder case, no prefix is added and
                // nothing is cut off.
                remoteIP = selectText(doc, "/reviewData/source");
                remoteIP = remoteIP.replaceAll("\\\\", "/");
            }

            // remoteName is the text after the last backslash of the source, for example doc.pdf.
            // It names the review's folder under LocalSyncData and its LastSyncData file, so one
            // source always maps to the same local files.
            remoteName = selectText(doc, "/reviewData/source");
            remoteName = remoteName.substring(remoteName.lastIndexOf('\\') + 1);

            // The file is named after the reviewer's email with '@' replaced by ".at.", for
            // example LocalSyncData/doc.pdf/user.at.host.xml. Its existence is what tells a first
            // sync apart from later ones.
            File file = new File(baseDirectory + "/LocalSyncData/" + remoteName + "/" + email.replace("@", ".at.") + ".xml");
            if (!file.exists()) {
                //	first sync, save xml
                new File(file.getParent()).mkdirs();

                ReviewXmlData xmlData = new ReviewXmlData();
                xmlData.reviewId = reviewID;
                // The title and description are fixed localized sentences built around the email
                // and the document name.
                xmlData.title = " " + email + " 对 " + docName + " 所做的注释";
                xmlData.link = "phantom:" + "Review?reviewID=" + xmlData.reviewId;
                xmlData.description = "这些是 " + email + " 对 " + docName + " 的审阅所做的注释";
                // lastBuildDate starts as the creation time in yyyyMMddHHmmss form, and
                // saveLocalSyncXml replaces it with the save time on each save.
                xmlData.lastBuildDate = compactDateFormat.format(new Date());
                xmlData.generator = "Acme Android";
                xmlData.initiator = selectText(doc, "/reviewData/initiator");
                xmlData.corporation = "Acme";
                xmlData.deadline = selectText(doc, "/reviewData/deadDate");
                // displayName is the part of the email before '@'. An email without '@' makes
                // indexOf return -1, and the resulting StringIndexOutOfBoundsException is not
                // among the exceptions caught below, so it leaves the method.
                xmlData.displayName = email.substring(0, email.indexOf('@'));
                xmlData.email = email;
                // isAdmin is written as "true" or "False". fillReviewerInfo only compares against
                // "False" ignoring case, so both spellings read back correctly.
                if (email.equals(xmlData.initiator)) {
                    xmlData.isAdmin = "true";
                } else {
                    xmlData.isAdmin = "False";
                }
                xmlData.reviewerTitle = "";
                Context context = AppContext.getInstance().getContext();
                // getPackageInfo can throw NameNotFoundException, which the catch below handles.
                // In that case the review file is not created.
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                xmlData.versionInfo = info.versionName;

                createReviewXml(file, xmlData);
            } else {
                // On later runs the deadline comes from the reviewer's own local file rather than
                // from the invitation. A deadline changed there through updateDeadline and then
                // saved therefore takes precedence.
                Document xmlDoc = loadLocalSyncXml(remoteName + "/" + email.replace("@", ".at.") + ".xml");
                deadline = selectText(xmlDoc, "/share/reviewInfo/reviewer/deadline");
            }
            // workstate is 2 when a deadline is set and is not after the current time, and 1 when
            // there is no deadline or it lies ahead. The deadline must be in yyyyMMddHHmmss form;
            // other text throws ParseException, which is caught below, and workstate then stays 0.
            if (!"".equals(deadline) && !compactDateFormat.parse(deadline).after(new Date())) {
                workstate = 2;
            } else {
                workstate = 1;
            }

            //  store doc info for review management
            AppContext.getInstance().getSettings().putValue("ShareReviewModule", "DocInfo_status", workstate);
            AppContext.getInstance().getSettings().putValue("ShareReviewModule", "DocInfo_docName", docName);
            AppContext.getInstance().getSettings().putValue("ShareReviewModule", "DocInfo_deadDate", deadline);
            // Creates LastSyncData/<remoteName>.xml with an empty LastSyncData root only when it
            // is missing, so an existing merge history is kept.
            ensureLastSyncXml(remoteName);
            //  save review data in CollabSyncData.xml
            //  ConnectPDF does not save in CollabSyncData.xml
            if (!"ConnectPDF".equals(calcType)) {
                File collabFile = new File(baseDirectory + "/CollabSyncData.xml");
                // The collab file is first created with an empty root, because saveCollabEntry
                // with an entry reads the existing file. If the file were missing, that read would
                // end in a logged FileNotFoundException and nothing would be written.
                if (!collabFile.exists()) {
                    saveCollabEntry(null);
                }
                {
                    // If the review ID is already listed, appendCollabEntry only refreshes that
                    // entry's workstate and pathName, so the other fields set here matter only for
                    // a new entry. numReviewers starts at 0 and is changed later through
                    // updateNumReviewers.
                    CollabEntry entry = new CollabEntry();
                    entry.commentServer = "SERVER";
                    entry.type = calcType;
                    entry.commentSource = selectText(doc, "/reviewData/source");
                    entry.reviewId = selectText(doc, "/reviewData/reviewID");
                    // pathName is the local document path given by the caller. loadCollabReviews
                    // derives the document name from it, and removeCollabEntries matches entries
                    // by it.
                    entry.pathName = documentPath;
                    entry.sentDate = selectText(doc, "/reviewData/sentDate");
                    entry.deadDate = selectText(doc, "/reviewData/deadDate");
                    entry.from = selectText(doc, "/reviewData/initiator");
                    if (email.equals(entry.from)) {
                        entry.isInitiator = "true";
                    } else {
                        entry.isInitiator = "False";
                    }
                    entry.to = selectText(doc, "/reviewData/invitees");
                    entry.cc = selectText(doc, "/reviewData/cc");
                    entry.workstate = workstate;
                    entry.numReviewers = 0;
                    saveCollabEntry(entry);
                }
            }
            // temp.xml is created with an empty share root if it is missing or zero bytes long, so
            // syncAnnot and countItems find a readable document.
            ensureTempXml();
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Callers read the results by position, so the order of these adds is part of the method's
        // contract. Index 4 holds the workstate as a decimal string.
        ArrayList<String> returnParams = new ArrayList<String>();
        returnParams.add(remoteName);
        returnParams.add(remoteIP);
        returnParams.add(from);
        returnParams.add(cc);
        returnParams.add(String.valueOf(workstate));
        returnParams.add(deadline);
        returnParams.add(sentDate);
        returnParams.add(source);
        returnParams.add(calcType);
        returnParams.add(sharelink);//  for cloud
        returnParams.add(reviewID);//  for cloud

        return returnParams;
    }

    /**
     * Writes one item into the temp document: an action child, then an element named after the
     * annotation type, carrying every non-null field of item as an attribute or child. Existing
     * items for the same name are first removed through deleteItem. If the first of them was a del
     * record, that record is removed and nothing is added. The document is written to temp.xml
     * before returning.
     */
    public void appendItem(Document doc, AnnotData item, boolean isFromRemote) {
        //	if items exist, del
        int ret = deleteItem(doc, null, item.name, item.modifiedDate, false, false);

        // A return of 1 means the earlier item for this name was a deletion record. deleteItem has
        // already removed it, and no new item is written for the name.
        if (ret == 1)
            return;

        Element eleReviewList = doc.getRootElement();
        // The action element must come first: updateItem, deleteItem and the collect methods read
        // the annotation as elements().get(1), right after it.
        Element eleItem = eleReviewList.addElement("item");
        Element eleAct = eleItem.addElement("action");
        eleAct.setText(item.action);

        // The element name is the annotation type, for example ink or freetext.
        // addAnnotFromElement later recovers the type from this name, and the adapter classes
        // choose by it.
        Element eleAnnot = eleItem.addElement(item.type);
        eleAnnot.addAttribute("cUserID", item.userId);

        //	attributes
        eleAnnot.addAttribute("page", item.page);
        // Optional attributes are written only when set, so addAnnotFromElement reads a missing
        // one back as null rather than as an empty string.
        if (null != item.color) {
            eleAnnot.addAttribute("color", item.color);
        }
        if (null != item.modifiedDate) {
            eleAnnot.addAttribute("date", item.modifiedDate);
        }
        if (null != item.flags) {
            eleAnnot.addAttribute("flags", item.flags);
        }
        eleAnnot.addAttribute("name", item.name);
        if (null != item.rect) {
            eleAnnot.addAttribute("rect", item.rect);
        }
        if (null != item.title) {
            eleAnnot.addAttribute("title", item.title);
        }
        if (null != item.creationDate) {
            eleAnnot.addAttribute("creationdate", item.creationDate);
        }
        if (null != item.opacity) {
            eleAnnot.addAttribute("opacity", item.opacity);
        }
        if (null != item.subject) {
            eleAnnot.addAttribute("subject", item.subject);
        }

        //	Line
        if (null != item.start) {
            eleAnnot.addAttribute("start", item.start);
        }
        if (null != item.end) {
            eleAnnot.addAttribute("end", item.end);
        }
        if (null != item.head) {
            eleAnnot.addAttribute("head", item.head);
        }
        if (null != item.tail) {
            eleAnnot.addAttribute("tail", item.tail);
        }
        if (null != item.caption) {
            eleAnnot.addAttribute("caption", item.caption);
        }

        //	text markup
        if (null != item.icon) {
            eleAnnot.addAttribute("icon", item.icon);
        }
        if (null != item.coords) {
            eleAnnot.addAttribute("coords", item.coords);
        }

        //	border
        if (null != item.style) {
            eleAnnot.addAttribute("style", item.style);
        }
        if (null != item.width) {
            eleAnnot.addAttribute("width", item.width);
        }
        if (null != item.dashes) {
            eleAnnot.addAttribute("dashes", item.dashes);
        }

        //	InkList
        if (null != item.inkList) {
            // Each ink stroke becomes a gesture child in the order of item.inkList, and
            // addAnnotFromElement reads the strokes back in that order.
            Element eleList = eleAnnot.addElement("inklist");
            for (String gesture : item.inkList) {
                Element eleGes = eleList.addElement("gesture");
                eleGes.setText(gesture);
            }
        }

        //	FreeText
        if (null != item.rotation) {
            eleAnnot.addAttribute("rotation", item.rotation);
        }
        if (null != item.justification) {
            eleAnnot.addAttribute("justification", item.justification);
        }
        if (null != item.callout) {
            eleAnnot.addAttribute("callout", item.callout);
        }

        //	intent
        if (null != item.intent) {
            eleAnnot.addAttribute("intent", item.intent);
        }

        //	fileattachment
        if (null != item.fileName) {
            eleAnnot.addAttribute("file", item.fileName);
        }
        if (null != item.fileCreation) {
            eleAnnot.addAttribute("creation", item.fileCreation);
        }
        if (null != item.fileModification) {
            eleAnnot.addAttribute("modification", item.fileModification);
        }
        //	<defaultappearance>
        if (null != item.defaultAppearance) {
            // Appearance strings and styles are stored as child element text rather than
            // attributes, and addAnnotFromElement reads defaultstyle back from the child of that
            // name.
            Element eleL = eleAnnot.addElement("defaultappearance");
            eleL.setText(item.defaultAppearance);
        }
        //	<defaultstyle>
        if (null != item.defaultStyle) {
            Element eleM = eleAnnot.addElement("defaultstyle");
            eleM.setText(item.defaultStyle);
        }
        if (null != item.fringe) {
            eleAnnot.addAttribute("fringe", item.fringe);
        }

        //	polygon
        if (null != item.vertices) {
            // Vertices are stored as the text of a vertices child, which addAnnotFromElement and
            // PolygonAnnot read back.
            Element eleVertices = eleAnnot.addElement("vertices");
            eleVertices.setText(item.vertices);
        }

        //	content
        if (null != item.contents) {
            Element eleContent = eleAnnot.addElement("contents");
            eleContent.setText(item.contents);
        }

        //	rich text
        if (null != item.richTextStyle) {
            // The rich-text form nests body, p and span, with the style on the span and the plain
            // contents repeated as its text. addAnnotFromElement reads the style back from exactly
            // this body/p/span path.
            Element eleContentRichtext = eleAnnot.addElement("contents-richtext");
            Element eleBody = eleContentRichtext.addElement("body");
            eleBody.addAttribute("xmlns", "http://www.w3.org/1999/xhtml");
            eleBody.addAttribute("xmlns:xfa", "http://www.xfa.org/schema/xfa-data/1.0/");
            eleBody.addAttribute("xfa:APIVersion", "Acrobat:11.0.0");
            eleBody.addAttribute("xfa:spec", "2.0.2");
            Element eleP = eleBody.addElement("p");
            eleP.addAttribute("dir", "ltr");
            Element eleSpan = eleP.addElement("span");
            eleSpan.addAttribute("style", item.richTextStyle);
            if (null != item.contents) {
                eleSpan.setText(item.contents);
            }
        }

        //	inreplyto
        if ((null != item.inReplyTo) && (0 < item.inReplyTo.length())) {
            // Empty strings are skipped as well as null, so a top-level annotation carries no
            // inreplyto attribute. addAnnotation treats a non-empty one as a reply that needs its
            // parent on the page.
            eleAnnot.addAttribute("inreplyto", item.inReplyTo);
        }

        // replyType
        if ((null != item.replyType) && (0 < item.replyType.length())) {
            eleAnnot.addAttribute("replyType", item.replyType);
        }

        //	popup
        if (null != item.popupName) {
            // Only popupName decides whether a popup element is written; its other attributes are
            // added as they stand.
            Element elePopup = eleAnnot.addElement("popup");
            elePopup.addAttribute("flags", item.popupFlags);
            elePopup.addAttribute("open", item.popupOpen);
            elePopup.addAttribute("page", item.popupPage);
            elePopup.addAttribute("rect", item.popupRect);
            elePopup.addAttribute("date", item.popupDate);
            elePopup.addAttribute("name", item.popupName);
        }

        //	appearance
        if (null != item.appearance) {
            Element eleAppearance = eleAnnot.addElement("appearance");
            eleAppearance.setText(item.appearance);
        }

        //	fileattachment
        if (null != item.fileData) {
            // fileData is a hex string with two characters per byte. A value of 2n characters
            // records n in both the data length attribute and the annotation's size attribute; for
            // example, 10 hex digits give 5.
            Element eleData = eleAnnot.addElement("data");
            eleData.setText(item.fileData);

            eleData.addAttribute("MODE", "raw");
            eleData.addAttribute("encoding", "hex");
            // in hex string
            eleData.addAttribute("length", String.valueOf(item.fileData.length() / 2));

            eleAnnot.addAttribute("size", String.valueOf(item.fileData.length() / 2));
        }
        // Each append saves temp.xml at once, so the recorded change is on disk before the method
        // returns.
        saveTempXml(doc, false, null);
    }

    /**
     * Finds the first item whose annotation name equals item.name, overwrites its action and set
     * fields in place, then saves temp.xml; if no item matches, it hands over to appendItem.
     * Scalar fields go through attribute(...).setValue, and attribute returns null when the
     * attribute is absent, so each field set here must already exist on the stored element. The
     * ink list, rich text and popup are instead removed and rebuilt.
     */
    public void updateItem(Document doc, AnnotData item) {
        // dom4j's selectNodes returns a separate list, so changing the tree does not disturb this
        // loop. The isModify check stops the loop after the first match.
        List<Element> itemList = (List<Element>) (List) doc.selectNodes("/share/item");
        boolean isModify = false;
        for (Element saveNode : itemList) {
            if (isModify)
                break;

            // The item element itself serves as the action holder: element("action") below reaches
            // its action child.
            Element eleAct = saveNode;
            // Temp items hold the action first and the annotation second, so index 1 is the
            // annotation.
            Element eleAnnot = saveNode.elements().get(1);

            if (eleAnnot.attributeValue("name").equals(item.name)) {
                eleAct.element("action").setText(item.action);
                eleAnnot.attribute("page").setValue(item.page);

                if (null != item.color) {
                    eleAnnot.attribute("color").setValue(item.color);
                }
                if (null != item.modifiedDate) {
                    eleAnnot.attribute("date").setValue(item.modifiedDate);
                }
                if (null != item.flags) {
                    eleAnnot.attribute("flags").setValue(item.flags);
                }
                eleAnnot.attribute("name").setValue(item.name);
                if (null != item.rect) {
                    eleAnnot.attribute("rect").setValue(item.rect);
                }
                if (null != item.title) {
                    eleAnnot.attribute("title").setValue(item.title);
                }
                if (null != item.creationDate) {
                    eleAnnot.attribute("creationdate").setValue(item.creationDate);
                }
                if (null != item.opacity) {
                    eleAnnot.attribute("opacity").setValue(item.opacity);
                }
                if (null != item.subject) {
                    eleAnnot.attribute("subject").setValue(item.subject);
                }

                //	Line
                if (null != item.start) {
                    eleAnnot.attribute("start").setValue(item.start);
                }
                if (null != item.end) {
                    eleAnnot.attribute("end").setValue(item.end);
                }
                if (null != item.head) {
                    eleAnnot.attribute("head").setValue(item.head);
                }
                if (null != item.tail) {
                    eleAnnot.attribute("tail").setValue(item.tail);
                }
                if (null != item.caption) {
                    eleAnnot.attribute("caption").setValue(item.caption);
                }

                //	text markup
                if (null != item.icon) {
                    eleAnnot.attribute("icon").setValue(item.icon);
                }
                if (null != item.coords) {
                    eleAnnot.attribute("coords").setValue(item.coords);
                }

                //	border
                if (null != item.style) {
                    eleAnnot.attribute("style").setValue(item.style);
                }
                if (null != item.width) {
                    eleAnnot.attribute("width").setValue(item.width);
                }
                if (null != item.dashes) {
                    eleAnnot.attribute("dashes").setValue(item.dashes);
                }

                //	InkList
                if (null != item.inkList) {
                    // The old ink list is removed before the new one is added. Otherwise the
                    // annotation would hold two inklist children, and element("inklist") returns
                    // only the first.
                    if (null != eleAnnot.element("inklist")) {
                        eleAnnot.remove(eleAnnot.element("inklist"));
                    }

                    Element eleList = eleAnnot.addElement("inklist");
                    for (String gesture : item.inkList) {
                        Element eleGes = eleList.addElement("gesture");
                        eleGes.setText(gesture);
                    }
                }

                //	FreeText
                if (null != item.rotation) {
                    eleAnnot.attribute("rotation").setValue(item.rotation);
                }
                if (null != item.justification) {
                    eleAnnot.attribute("justification").setValue(item.justification);
                }
                if (null != item.callout) {
                    eleAnnot.attribute("callout").setValue(item.callout);
                }

                //	intent
                if (null != item.intent) {
                    eleAnnot.attribute("intent").setValue(item.intent);
                }

                //	<defaultappearance>
                if (null != item.defaultAppearance) {
                    // defaultappearance, defaultstyle, vertices, contents and appearance are
                    // updated as existing children and are not recreated, so each must already be
                    // present when its field is set.
                    eleAnnot.element("defaultappearance").setText(item.defaultAppearance);
                }
                //	<defaultstyle>
                if (null != item.defaultStyle) {
                    eleAnnot.element("defaultstyle").setText(item.defaultStyle);
                }
                if (null != item.fringe) {
                    eleAnnot.attribute("fringe").setValue(item.fringe);
                }

                //	polygon
                if (null != item.vertices) {
                    eleAnnot.element("vertices").setText(item.vertices);
                }

                //	content
                if (null != item.contents) {
                    Element contentNmb = eleAnnot.element("contents");
                    contentNmb.setText(item.contents);
                }

                //	rich text
                if (null != item.richTextStyle) {
                    // The rich-text block is rebuilt whole, so a changed style and the repeated
                    // contents stay together in one span.
                    if (null != eleAnnot.element("contents-richtext")) {
                        eleAnnot.remove(eleAnnot.element("contents-richtext"));
                    }

                    Element eleContentRichtext = eleAnnot.addElement("contents-richtext");
                    Element eleBody = eleContentRichtext.addElement("body");
                    eleBody.addAttribute("xmlns", "http://www.w3.org/1999/xhtml");
                    eleBody.addAttribute("xmlns:xfa", "http://www.xfa.org/schema/xfa-data/1.0/");
                    eleBody.addAttribute("xfa:APIVersion", "Acrobat:11.0.0");
                    eleBody.addAttribute("xfa:spec", "2.0.2");
                    Element eleP = eleBody.addElement("p");
                    eleP.addAttribute("dir", "ltr");
                    Element eleSpan = eleP.addElement("span");
                    eleSpan.addAttribute("style", item.richTextStyle);
                    if (null != item.contents) {
                        eleSpan.setText(item.contents);
                    }
                }

                //	popup
                if (null != item.popupName) {
                    // The popup is replaced rather than edited, so all six popup attributes take
                    // the new values together.
                    if (null != eleAnnot.element("popup")) {
                        eleAnnot.remove(eleAnnot.element("popup"));
                    }

                    Element elePopup = eleAnnot.addElement("popup");
                    elePopup.addAttribute("flags", item.popupFlags);
                    elePopup.addAttribute("open", item.popupOpen);
                    elePopup.addAttribute("page", item.popupPage);
                    elePopup.addAttribute("rect", item.popupRect);
                    elePopup.addAttribute("date", item.popupDate);
                    elePopup.addAttribute("name", item.popupName);
                }

                //	appearance
                if (null != item.appearance) {
                    Element eleAppearance = eleAnnot.element("appearance");
                    eleAppearance.setText(item.appearance);
                }

                // The document is saved once per updated item, after all of its fields are set.
                saveTempXml(doc, false, null);
                isModify = true;
            }
        }

        // An edit for a name with no item yet becomes a new item. Its action is whatever the
        // caller set, which is edit when called from syncAnnot.
        if (!isModify) {
            appendItem(doc, item, true);
        }
    }

    /**
     * Drops the temp items for annotName and can record a del item for it. On meeting an item
     * whose action is already del, it removes that item and returns 1 at once; otherwise every
     * match is removed and it returns 0. With needRecord, a del item carrying the name and the
     * given date is appended unconditionally. Without it but with bSMB, one is appended only when
     * smbDoc, the local sync file syncAnnot passes, lists the name. Each removal or append saves
     * temp.xml.
     */
    public int deleteItem(Document doc, Document smbDoc, String annotName, String item, boolean bSMB, boolean needRecord) {
        List<Element> itemList = (List<Element>) (List) doc.selectNodes("/share/item");
        for (Element currNode : itemList) {
            Element eleAct = currNode.element("action");
            Element eleAnnot = currNode.elements().get(1);

            // Deletion records use a delete element, which also sits at index 1 and has a name
            // attribute, so they are matched here like any other item.
            if (annotName.equals(eleAnnot.attribute("name").getText())) {
                // Meeting an earlier deletion ends the call before the recording step below. From
                // syncAnnot, this means the old del record is removed and no new one is written.
                if ("del".equals(eleAct.getText())) {
                    doc.getRootElement().remove(currNode);
                    saveTempXml(doc, false, null);
                    return 1;
                }

                // Non-del matches are removed and the scan goes on, so every item for the name is
                // dropped, not just the first.
                doc.getRootElement().remove(currNode);
                saveTempXml(doc, false, null);
            }
        }

        // needRecord asks for a deletion record whatever the document held before. The record is a
        // delete element with the name and the given date.
        if (needRecord) {
            Element eleReviewList = doc.getRootElement();
            Element eleItem = eleReviewList.addElement("item");
            Element eleAct = eleItem.addElement("action");
            eleAct.setText("del");

            Element eleAnnot = eleItem.addElement("delete");
            eleAnnot.addAttribute("name", annotName);
            eleAnnot.addAttribute("date", item);
            saveTempXml(doc, false, null);
        } else {
            //	del in sharereview_comment.xml
            if (bSMB) {
                boolean findComment = false;
                List<Element> smbItemList = (List<Element>) (List) smbDoc.selectNodes("/share/item");
                for (Element saveNode : smbItemList) {
                    // smbDoc items have no action child, so the annotation is their first element.
                    Element eleAnnot = saveNode.elements().get(0);
                    if (eleAnnot.attributeValue("name").equals(annotName)) {
                        findComment = true;
                        break;
                    }
                }

                // Without needRecord, a del item is written only when smbDoc already lists the
                // annotation. An annotation that never reached that file leaves no deletion
                // behind.
                if (findComment) {
                    Element eleReviewList = doc.getRootElement();
                    Element eleItem = eleReviewList.addElement("item");
                    Element eleAct = eleItem.addElement("action");
                    eleAct.setText("del");

                    Element eleAnnot = eleItem.addElement("delete");
                    eleAnnot.addAttribute("name", annotName);
                    eleAnnot.addAttribute("date", item);
                    saveTempXml(doc, false, null);
                }
            }
        }

        return 0;
    }

    /**
     * Records one local annotation change in the temp document of folder: operatorCode 1 adds, 2
     * edits, and any other value deletes. The whole step holds the listener's lock. countItems,
     * updateDeadline and applyRemoteItems take the same lock when given the same tool, so a change
     * is not recorded while they work. The local sync file at xmlPath is used only by the deletion
     * check.
     */
    public void syncAnnot(String folder, String xmlPath, final DM_Annot annot, final int operatorCode, boolean needRecord) {

        synchronized (listener) {
            // loadTempXml may rename Temp_<folder>.xml onto temp.xml, so that pending per-user
            // copy becomes the document changed here.
            final Document xmlDoc = loadTempXml(folder);
            final Document saveDoc = loadLocalSyncXml(xmlPath);

            if (operatorCode == 1) {
                // A null result from the converter records nothing, for an add as well as for the
                // edits below.
                AnnotData item = annotConverter.toAnnotData(annot, operatorCode);
                if (null != item) {
                    item.action = "add";
                    appendItem(xmlDoc, item, false);
                }
            } else {
                if (operatorCode == 2) {
                    // A file attachment without a local path has its data loaded first, and the
                    // edit is recorded in the callback. That callback may run after this method
                    // has returned and released the lock. If the module is absent or loading
                    // reports failure, no edit is recorded.
                    if (annot.getType().equals("FileAttachment") && ((FAT_Annot) annot).getPath() == null) {
                        FileAttachmentModule mFileAnnotChange = (FileAttachmentModule) AppContext
                                .getInstance().getModule("FileAttachmentAnnot");
                        if (mFileAnnotChange != null) {
                            mFileAnnotChange.loadAttachment(annot, new DM_Event.EventCallback() {
                                @Override
                                public void onEventFinished(DM_Event event, boolean op, int tag,
                                                    DM_Page page) {
                                    if (op) {
                                        AnnotData item = annotConverter.toAnnotData(annot, operatorCode);
                                        if (null != item) {
                                            item.action = "edit";
                                            updateItem(xmlDoc, item);
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        AnnotData item = annotConverter.toAnnotData(annot, operatorCode);
                        if (null != item) {
                            item.action = "edit";
                            updateItem(xmlDoc, item);
                        }
                    }
                } else {
                    // Deletions carry the annotation's modification date into the del record, and
                    // the saved local sync file decides whether one is written when needRecord is
                    // false.
                    deleteItem(xmlDoc, saveDoc, annot.getNM(), annot.getModifiedDate(), true, needRecord);
                }
            }
        }
    }

    /**
     * Replaces file with xmlDoc, declaring utf-8 in the output format. Any failure, including a
     * missing parent folder, is only logged, so callers get no signal that the file was not
     * written.
     */
    public void saveXml(File file, Document xmlDoc) {
        try {
            FileWriter fw = new FileWriter(file);
            OutputFormat format = new OutputFormat();
            format.setEncoding("utf-8");
            XMLWriter writer = new XMLWriter(fw, format);
            writer.write(xmlDoc);
            writer.close();
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
    }

    public void saveLastSyncXml(Document xmlDoc, String name) {
        File file = new File(baseDirectory + "/LastSyncData/" + name);
        saveXml(file, xmlDoc);
    }

    public void saveLocalSyncXml(Document xmlDoc, String name) {
        // The document must have a /share/lastBuildDate element, as createReviewXml writes it;
        // selectSingleNode returns null without one, and setText then throws.
        xmlDoc.selectSingleNode("/share/lastBuildDate").setText(compactDateFormat.format(new Date()));

        File file = new File(baseDirectory + "/LocalSyncData/" + name);
        saveXml(file, xmlDoc);
    }

    /**
     * Writes the temp document, optionally to a per-user copy first. With a userName, the full
     * content goes to Temp_<userName>.xml before anything is cleared. With isSaveLocal, the root's
     * children are then removed, so temp.xml is left as an empty share element. Clearing first
     * would have emptied the per-user copy as well.
     */
    public void saveTempXml(Document xmlDoc, Boolean isSaveLocal, String userName) {
        if (null != userName) {
            // Slashes are stripped so that a name like a/b still gives a single file, Temp_ab.xml;
            // loadTempXml strips them the same way.
            userName = userName.replaceAll("/", "");

            File file = new File(baseDirectory + "Temp_" + userName + ".xml");
            saveXml(file, xmlDoc);
        }

        if (isSaveLocal) {
            xmlDoc.getRootElement().clearContent();
        }

        File file = new File(baseDirectory + "/temp.xml");
        saveXml(file, xmlDoc);
    }

    /**
     * Counts the pending items for userName while holding the given tool's lock. loadTempXml may
     * move Temp_<userName>.xml onto temp.xml as a side effect. Returns 0 when no document can be
     * read.
     */
    public int countItems(String userName, ShareReviewTool listener) {
        int count = 0;
        synchronized (listener) {
            Document xmlDoc = loadTempXml(userName);
            if (null != xmlDoc) {
                // Every item counts, whatever its action, so deletion records are included.
                count = xmlDoc.selectNodes("/share/item").size();
            }
        }
        return count;
    }

    /**
     * Creates the two sync folders, CollabSyncData.xml and temp.xml when they are missing, leaving
     * existing ones untouched. CollabSyncData.xml is created with an empty root through
     * saveCollabEntry(null).
     */
    public void ensureSyncFiles() {
        File file = new File(baseDirectory + "/LastSyncData/");
        if (!file.exists()) {
            file.mkdirs();
        }

        file = new File(baseDirectory + "/LocalSyncData/");
        if (!file.exists()) {
            file.mkdirs();
        }

        file = new File(baseDirectory + "/CollabSyncData.xml");
        if (!file.exists()) {
            // The parent folder is created before the file, because saveXml only logs a failure to
            // open the file for writing.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            saveCollabEntry(null);
        }

        file = new File(baseDirectory + "/temp.xml");
        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdir();
            }
            ensureTempXml();
        }
    }

    /**
     * Creates temp.xml with an empty share root when the file is missing or zero bytes long, so
     * later reads find a root element; a non-empty file is kept as it is.
     */
    private void ensureTempXml() {
        try {
            File file = new File(baseDirectory + "/temp.xml");
            if (!file.exists() || 0 >= file.length()) {
                Document tempDoc = DocumentHelper.createDocument();
                tempDoc.setXMLEncoding("utf-8");
                Element responseElement = tempDoc.addElement("share");
                responseElement.setText("");

                saveXml(file, tempDoc);
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Creates a reviewer's local sync file from xmlData and returns its path, or returns null
     * without writing when the file already exists. Under share it writes title, link,
     * description, lastBuildDate and generator. Then comes reviewInfo, holding initiator,
     * reviewIDElement, a reviewer block (corporation, deadline, displayName, email, isAdmin,
     * title) and versionInfo. saveLocalSyncXml needs the lastBuildDate element, and
     * parseReviewInfo and fillReviewerInfo read the deadline and isAdmin paths written here.
     */
    public String createReviewXml(File file, ReviewXmlData xmlData) {
        if (file.exists()) {
            return null;
        }

        Document doc = DocumentHelper.createDocument();
        doc.setXMLEncoding("utf-8");
        Element responseElement = doc.addElement("share");
        Element rolee;

        //	<title>
        rolee = responseElement.addElement("title");
        rolee.addText(xmlData.title);

        //	<link>
        rolee = responseElement.addElement("link");
        rolee.addText(xmlData.link);

        //	<description>
        rolee = responseElement.addElement("description");
        rolee.addText(xmlData.description);

        //	<LastBuildDate>
        rolee = responseElement.addElement("lastBuildDate");
        rolee.addText(xmlData.lastBuildDate);

        //	<generator>
        rolee = responseElement.addElement("generator");
        rolee.addText(xmlData.generator);

        //	<reviewInfo>
        Element sub_rolee;
        rolee = responseElement.addElement("reviewInfo");
        sub_rolee = rolee.addElement("initiator");
        sub_rolee.addText(xmlData.initiator);

        sub_rolee = rolee.addElement("reviewIDElement");
        sub_rolee.addText(xmlData.reviewId);

        Element role3 = rolee.addElement("reviewer");
        Element sub_role3;
        sub_role3 = role3.addElement("corporation");
        sub_role3.addText(xmlData.corporation);

        sub_role3 = role3.addElement("deadline");
        sub_role3.addText(xmlData.deadline);

        sub_role3 = role3.addElement("displayName");
        sub_role3.addText(xmlData.displayName);

        sub_role3 = role3.addElement("email");
        sub_role3.addText(xmlData.email);

        sub_role3 = role3.addElement("isAdmin");
        sub_role3.addText(xmlData.isAdmin);

        sub_role3 = role3.addElement("title");
        sub_role3.addText(xmlData.reviewerTitle);

        sub_rolee = rolee.addElement("versionInfo");
        // A null version is written as an empty string, so the element always has text.
        sub_rolee.addText((xmlData.versionInfo == null) ? "" : xmlData.versionInfo);

        saveXml(file, doc);
        return file.getPath();
    }

    /**
     * Creates LastSyncData/<name>.xml with an empty LastSyncData root when it is missing. An
     * existing file, holding earlier merge history, is never replaced.
     */
    public void ensureLastSyncXml(String name) {
        // The file name is the given name plus .xml, for example doc.pdf.xml; that full name is
        // what loadLastSyncXml must be given to read it back.
        File file = new File(baseDirectory + "/LastSyncData/" + name + ".xml");
        if (file.exists()) {
            return;
        }

        Document lastSyncDoc = DocumentHelper.createDocument();
        lastSyncDoc.setXMLEncoding("utf-8");
        Element responseElement = lastSyncDoc.addElement("LastSyncData");
        responseElement.setText("");

        saveXml(file, lastSyncDoc);
    }

    /**
     * Adds or refreshes one review in the collab document. A null entry only adds the
     * CollabSyncData root, which is how an empty file is made. An entry whose reviewId matches an
     * existing SyncData only updates that node's workstate and pathName. Otherwise a new SyncData
     * is appended whose index is the count of existing entries, so with two entries the new one
     * gets index 2; removeCollabEntries shifts these indexes down when entries go.
     */
    private void appendCollabEntry(Document xmlDoc, CollabEntry entry) {
        if (null == entry) {
            // Adding an element to the document sets its root. saveCollabEntry passes a new, empty
            // document together with a null entry, so no root exists yet.
            xmlDoc.addElement("CollabSyncData");
            return;
        }

        List<Element> nodes = (List<Element>) (List) xmlDoc.selectNodes("/CollabSyncData/SyncData");
        int size = 0;
        if (null != nodes) {
            size = nodes.size();
            for (Element node : nodes) {
                // Matching is by review ID alone; the rest of an existing entry, such as its
                // deadline and reviewer count, is kept.
                if (entry.reviewId.equals(node.elementText("reviewID"))) {
                    node.element("workstate").setText(String.valueOf(entry.workstate));
                    node.element("pathName").setText(entry.pathName);
                    return;
                }
            }
        }

        Element eleReviewList = xmlDoc.getRootElement();
        Element eleItem = eleReviewList.addElement("SyncData");
        eleItem.addElement("index").setText(String.valueOf(size));
        eleItem.addElement("commentServer").setText(entry.commentServer);
        eleItem.addElement("type").setText(entry.type);
        eleItem.addElement("commentSource").setText(entry.commentSource);
        eleItem.addElement("reviewID").setText(entry.reviewId);
        eleItem.addElement("pathName").setText(entry.pathName);
        eleItem.addElement("sentDate").setText(entry.sentDate);

        Element deadDate = eleItem.addElement("deadDate");
        // Optional fields still get an element, left empty when the value is null, so code using
        // element(...).setText on them, such as updateDeadlineAndWorkstate, finds them in entries
        // written here.
        if (null != entry.deadDate) {
            deadDate.setText(entry.deadDate);
        }

        Element from = eleItem.addElement("from");
        if (null != entry.from) {
            from.setText(entry.from);
        }

        Element to = eleItem.addElement("to");
        if (null != entry.to) {
            to.setText(entry.to);
        }

        Element cc = eleItem.addElement("cc");
        if (null != entry.cc) {
            cc.setText(entry.cc);
        }

        eleItem.addElement("numReviewers").setText(String.valueOf(entry.numReviewers));
        eleItem.addElement("workstate").setText(String.valueOf(entry.workstate));
        eleItem.addElement("isInitiator").setText(entry.isInitiator);
    }

    /**
     * With an entry, reads CollabSyncData.xml, adds or refreshes the entry and writes the file
     * back; a missing file ends in a logged FileNotFoundException and nothing is written. With
     * null, it starts from a new empty document, so the whole file is replaced by an empty
     * CollabSyncData root. The callers in this class pass null only when the file is missing.
     */
    public void saveCollabEntry(CollabEntry entry) {
        try {
            File file = new File(baseDirectory + "/CollabSyncData.xml");
            Document xmlDoc;
            if (null != entry) {
                FileInputStream fis = new FileInputStream(file);
                xmlDoc = readXml(fis);
            } else {
                xmlDoc = DocumentHelper.createDocument();
            }

            appendCollabEntry(xmlDoc, entry);
            saveXml(file, xmlDoc);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sets numReviewers on each entry with the given review ID and writes the file after each
     * match. An unknown ID leaves the file unchanged.
     */
    public void updateNumReviewers(String reviewID, int number) {
        try {
            File file = new File(baseDirectory + "/CollabSyncData.xml");
            FileInputStream fis = new FileInputStream(file);
            Document xmlDoc = readXml(fis);
            List<Element> eleList = (List<Element>) (List) xmlDoc.selectNodes("/CollabSyncData/SyncData");
            for (Element node : eleList) {
                if (node.element("reviewID").getText().equals(reviewID)) {
                    node.element("numReviewers").setText(String.valueOf(number));
                    saveXml(file, xmlDoc);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets deadDate and workstate on each entry with the given review ID, writing the file after
     * each match. String.valueOf stores a null deadline as the text "null".
     */
    public void updateDeadlineAndWorkstate(String reviewID, String deadLine, String i_workState) {
        try {
            File file = new File(baseDirectory + "/CollabSyncData.xml");
            FileInputStream fis = new FileInputStream(file);
            Document xmlDoc = readXml(fis);
            List<Element> eleList = (List<Element>) (List) xmlDoc.selectNodes("/CollabSyncData/SyncData");
            for (Element node : eleList) {
                if (node.element("reviewID").getText().equals(reviewID)) {
                    node.element("deadDate").setText(String.valueOf(deadLine));
                    node.element("workstate").setText(i_workState);
                    saveXml(file, xmlDoc);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the stream with a default SAXReader and closes it whatever the outcome. A null stream
     * or a parse error gives null, so a missing file reaches the load methods' callers as a null
     * document rather than an exception.
     */
    public Document readXml(InputStream inputStream) {
        Document xmlDoc = null;
        if (null != inputStream) {
            SAXReader reader = new SAXReader();
            try {
                xmlDoc = reader.read(inputStream);
            } catch (DocumentException e) {
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return xmlDoc;
    }

    /**
     * path is relative to LocalSyncData, for example doc.pdf/user.at.host.xml as parseReviewInfo
     * builds it. A null path or a missing file gives null.
     */
    public Document loadLocalSyncXml(String path) {
        Document retDoc = null;
        if (path != null) {
            File file = new File(baseDirectory + "/LocalSyncData/" + path);
            FileInputStream fis = null;
            try {
                // A missing file leaves fis null, and readXml turns that into a null document.
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            retDoc = readXml(fis);
        }

        return retDoc;
    }

    /**
     * Returns the working temp document for user. If Temp_<user>.xml exists, as written by
     * saveTempXml with a userName, it replaces temp.xml through delete and rename. That copy then
     * becomes the working file and no longer exists separately; otherwise temp.xml is read as it
     * is. A null user returns null without touching any file.
     */
    public Document loadTempXml(String user) {
        Document retDoc = null;
        FileInputStream fis = null;
        if (null != user) {
            user = user.replaceAll("/", "");

            // Slashes are stripped exactly as saveTempXml strips them, so both build the same file
            // name for a user.
            File userFile = new File(baseDirectory + "Temp_" + user + ".xml");
            File tempFile = new File(baseDirectory + "/temp.xml");

            try {
                if (userFile.exists()) {
                    // temp.xml is deleted before the rename. If the rename then fails, the read
                    // below finds no file and the method returns null.
                    tempFile.delete();
                    userFile.renameTo(tempFile);
                    fis = new FileInputStream(tempFile);
                } else {
                    fis = new FileInputStream(tempFile);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            retDoc = readXml(fis);
        }

        return retDoc;
    }

    /**
     * name is a file name inside LastSyncData, for example doc.pdf.xml as ensureLastSyncXml
     * creates it. A null name or a missing file gives null.
     */
    public Document loadLastSyncXml(String name) {
        Document retDoc = null;
        if (null == name)
            return retDoc;

        File saveFile = new File(new File(baseDirectory + "/LastSyncData/"), name);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(saveFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        retDoc = readXml(fis);

        return retDoc;
    }

    /**
     * Returns the parsed CollabSyncData.xml, or null when it is missing or unreadable; the failure
     * is logged.
     */
    public Document loadCollabXml() {
        Document retDoc = null;
        try {
            File file = new File(baseDirectory + "/CollabSyncData.xml");
            retDoc = readXml(new FileInputStream(file));
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
        return retDoc;
    }

    //  return text for xpath
    public String selectText(Document xmlDoc, String xpath) {
        // A missing node reads as "", so callers can compare results with equals without null
        // checks. For an element, getText gives only its own direct text, not its children's.
        Node node = xmlDoc.selectSingleNode(xpath);
        return ((null != node) ? node.getText() : "");
    }

    /**
     * Does nothing when the path matches no node, so it never adds missing elements.
     */
    private void setNodeText(Document xmlDoc, String xpath, String value) {
        Node node = xmlDoc.selectSingleNode(xpath);
        if (null != node) {
            node.setText(value);
        }
    }

    /**
     * Tells whether the server's timestamp text, milliseconds since the epoch as a decimal string,
     * is later than the lastBuildDate stored for email. The first SyncData for that author whose
     * dates both parse decides, and the answer is true only when the remote time is strictly after
     * the stored one. An author with no entry counts as newer, and if every matching entry fails
     * to parse the answer is false.
     */
    public boolean isRemoteNewer(String email, String text, Document lastSyncDoc) {
        boolean isNewer = true;
        boolean hasError = false;

        List<Element> eleList = (List<Element>) (List) lastSyncDoc.selectNodes("/LastSyncData/SyncData");
        for (Element node : eleList) {
            if (!node.element("author").getText().equals(email)) {
                continue;
            }
            String localTime = node.element("lastBuildDate").getText();
            // Every "D:" is removed before parsing with the compact format, so D:yyyyMMddHHmmss
            // and plain yyyyMMddHHmmss are both accepted.
            localTime = localTime.replaceAll("D:", "");

            try {
                // text is read as a long, so a non-numeric value throws here and that entry is
                // treated as an error.
                Date remoteTime = new Date(Long.parseLong(text));
                Date localTimeD = compactDateFormat.parse(localTime);
                if (!remoteTime.after(localTimeD)) {
                    isNewer = false;
                }
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                e.printStackTrace();
                hasError = true;
                continue;
            }

            // Returning inside the loop means only the first entry for the author that parses is
            // used.
            return isNewer;
        }
        // Reached when no entry for the author parsed. With no entry at all, hasError is false and
        // the result stays true.
        if (hasError) isNewer = false;
        return isNewer;
    }

    /**
     * Changes the reviewer deadline in an in-memory local sync document while holding the given
     * tool's lock. Nothing is written to disk here, and a document without that path is left
     * unchanged.
     */
    public void updateDeadline(Document xmlDoc, String text, ShareReviewTool listener) {
        synchronized (listener) {
            setNodeText(xmlDoc, "/share/reviewInfo/reviewer/deadline", text);
        }
    }

    /**
     * Merges per-author change records into the last-sync document and splits their data into
     * changesList entries 0 (added), 1 (modified) and 2 (deleted), raising syncCounts to match.
     * Authors with null records are skipped. authorsData is emptied at the end, so the same list
     * can be filled again for the next pass. The last-sync document is changed only in memory;
     * nothing is written to disk here.
     */
    public void mergeLocalChanges(Document lastSyncDoc, List<AuthorSyncData> authorsData, ArrayList<ArrayList<AnnotData>> changesList) {
        ArrayList<AnnotData> addList = new ArrayList<AnnotData>();
        ArrayList<AnnotData> modifyList = new ArrayList<AnnotData>();
        ArrayList<AnnotData> deleteList = new ArrayList<AnnotData>();

        for (AuthorSyncData authorData : authorsData) {
            // The iterator is taken afresh for each author, so once the first author's SyncData
            // has been added, later authors no longer take the empty-file branch.
            Iterator it = lastSyncDoc.selectNodes("/LastSyncData/SyncData").iterator();
            String userName = authorData.author;
            String shareDate = authorData.lastBuildDate;
            if (null == authorData.records)
                continue;

            // In this branch every record becomes a stored item, and its data goes to addList
            // without looking at the action.
            if (!it.hasNext()) {    //  lastSync is empty, all in addList
                //	<SyncData>
                Element eleContenu = lastSyncDoc.getRootElement().addElement("SyncData");
                //	<author>
                Element eleLastBuild = eleContenu.addElement("author");
                eleLastBuild.setText(userName);
                //	<lastBuildDate>
                eleLastBuild = eleContenu.addElement("lastBuildDate");
                eleLastBuild.setText(shareDate);

                for (AnnotRecord record : authorData.records) {
                    Element eleItem = eleContenu.addElement("item");
                    Element elePage = eleItem.addElement("page");
                    elePage.setText(record.page);
                    Element eleGuid = eleItem.addElement("guid");
                    eleGuid.setText(record.name);
                    Element eleModDate = eleItem.addElement("modDate");
                    eleModDate.setText(record.modDate);

                    addList.add(record.data);
                    syncCounts.addedCount++;
                }
                AppLogger.debug("sr_sync", "qq24 lastSync is empty, all in addList: " + addList.size());
                continue;
            }

            //  compare with local annots
            boolean isFind = false;
            // Only the first SyncData whose author equals userName exactly, case included, is
            // used.
            while (it.hasNext() && !isFind) {
                Element saveNode = (Element) it.next();
                String nodeVal = saveNode.elementText("author");
                if (userName.equals(nodeVal)) {
                    isFind = true;

                    //	<lastBuildDate>
                    saveNode.element("lastBuildDate").setText(shareDate);

                    // inIt is created once per author and not reset between records, so each
                    // lookup resumes after the item the previous lookup matched. Records needing a
                    // lookup must therefore come in the order of the stored items. A record whose
                    // guid is not met before the end is dropped without being counted.
                    Iterator inIt = saveNode.selectNodes("item").iterator();
                    for (AnnotRecord record : authorData.records) {
                        // Records with data and an action other than edit never touch the stored
                        // items. Add records append an item, only when saveToLastSync is set, and
                        // go to addList; any other action is skipped. Records with null data, and
                        // edits, fall through to the lookup below.
                        if ((null != record.data) && !("edit".equals(record.data.action))) {
                            if ("add".equals(record.data.action)) {
                                // With saveToLastSync false, the add is still applied but not
                                // stored. This is how toAnnotData keeps strikeout replies out of
                                // the last-sync record.
                                if (record.data.saveToLastSync) {
                                    //	<item>
                                    Element eleItem = saveNode.addElement("item");
                                    //	<page>
                                    Element elePage = eleItem.addElement("page");
                                    elePage.setText(record.page);
                                    //  <guid>
                                    Element eleGuid = eleItem.addElement("guid");
                                    eleGuid.setText(record.name);
                                    //	<modDate>
                                    Element eleModDate = eleItem.addElement("modDate");
                                    eleModDate.setText(record.modDate);
                                }

                                addList.add(record.data);
                                syncCounts.addedCount++;
                            }
                            continue;
                        }

                        while (inIt.hasNext()) {
                            Element node = (Element) inIt.next();
                            String strGUID = node.elementText("guid");
                            // Stored items are matched by guid, which holds the annotation name.
                            if (strGUID.equals(record.name)) {
                                // A record without data marks a comment that parseRemoteComments
                                // found missing on the server. Its stored item is removed, and a
                                // delete entry holding only page and name is queued.
                                if (null == record.data) {
                                    //    the comment no longer exists, remove item
                                    saveNode.remove(node);

                                    AnnotData pdItem = new AnnotData();
                                    pdItem.page = record.page;
                                    pdItem.name = record.name;
                                    deleteList.add(pdItem);
                                    syncCounts.deletedCount++;
                                } else if (!node.elementText("page").equals(record.page)) {
                                    //    page changed, delete from old page and add again
                                    AnnotData pdItem = new AnnotData();
                                    // A page move is queued as a delete on the old page plus an
                                    // add on the new one, and counted once as a modification. With
                                    // saveToLastSync set, the stored page and date take the new
                                    // values.
                                    pdItem.page = node.elementText("page");
                                    pdItem.name = record.name;
                                    deleteList.add(pdItem);

                                    if (record.data.saveToLastSync) {
                                        node.element("page").setText(record.page);
                                        node.element("modDate").setText(record.data.modifiedDate);
                                    }

                                    addList.add(record.data);
                                    syncCounts.modifiedCount++;
                                } else {
                                    // On the same page the stored date is updated only when
                                    // saveToLastSync is set, and the data is queued as a
                                    // modification.
                                    if (record.data.saveToLastSync) {
                                        node.element("modDate").setText(record.data.modifiedDate);
                                    }

                                    modifyList.add(record.data);
                                    syncCounts.modifiedCount++;
                                }
                                break;
                            }
                        }
                    }
                }
            }

            // An author not yet in the last-sync document gets a new SyncData holding all of their
            // records, each queued as an add whatever its action.
            if (!isFind) {
                //	<SyncData>
                Element eleContenu = lastSyncDoc.getRootElement().addElement("SyncData");
                //	<author>
                Element eleLastBuild = eleContenu.addElement("author");
                eleLastBuild.setText(userName);
                //	<lastBuildDate>
                eleLastBuild = eleContenu.addElement("lastBuildDate");
                eleLastBuild.setText(shareDate);

                for (AnnotRecord item : authorData.records) {
                    //	insert all
                    Element eleItem = eleContenu.addElement("item");
                    Element elePage = eleItem.addElement("page");
                    elePage.setText(item.page);
                    Element eleGuid = eleItem.addElement("guid");
                    eleGuid.setText(item.name);
                    Element eleModDate = eleItem.addElement("modDate");
                    eleModDate.setText(item.modDate);

                    addList.add(item.data);
                    syncCounts.addedCount++;
                }
                AppLogger.debug("sr_sync", "qq24 new Author ,all in addList: " + addList.size());
            }
        }

        // The order add, modify, delete is fixed, because callers read the three lists by index.
        changesList.add(addList);
        changesList.add(modifyList);
        changesList.add(deleteList);
        authorsData.clear();
    }

    /**
     * success reports whether the page operation went through. conflict is true when the server's
     * copy is at least as new, and also when a reply's parent is missing, which reports success
     * true.
     */
    public interface SyncCallback {
        void onComplete(boolean success, boolean conflict);
    }

    //  add online annot to local
    public void addAnnotation(final AnnotData data, final SyncCallback callback) {
        // value 1: the annotation comes from the server, the review's listener does not take it for a new one of the user's
        final AppParams fromServer = new AppParams();
        // Only addAnnotation sends this marker; modifyAnnotation and removeAnnotation pass an
        // empty AppParams.
        fromServer.setValue(1, true);
        // With no open document the method returns without calling callback, so a caller waiting
        // for onComplete gets no answer.
        if (null == docManager.getDocViewer().getDocument()) {
            return;
        }

        // data.page must be a decimal page index. Any other text throws NumberFormatException
        // here, before any callback is made.
        docManager.getDocViewer().getDocument().getPage(Integer.parseInt(data.page), new AsyncCallback() {

            @Override
            public void onResult(boolean success, Object arg0, Object arg1,
                                 Object arg2) {
                onPage(success, (DM_Page) arg0, (Void) arg1, (Void) arg2);
            }

            public void onPage(boolean success, DM_Page page, Void arg1, Void arg2) {
                if (!success) {
                    // A page that cannot be loaded ends with success false and no conflict.
                    callback.onComplete(success, false);
                    return;
                }

                //	a reply whose parent is missing is skipped
                if ((null != data.inReplyTo) && (0 < data.inReplyTo.length())) {
                    if (null == page.getAnnot(data.inReplyTo)) {
                        // The reply is not added, and the callback reports success true with
                        // conflict true.
                        callback.onComplete(true, true);
                        return;
                    }
                }

                //	check conflict
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // When an annotation with this name is already on the page, the listener's server
                // time for it is compared with data.serverTimeMod, both read as UTC yyyy-MM-dd
                // HH:mm:ss. If the incoming time is not later, for instance equal, the add stops
                // with success false and conflict true. An empty server time, or a parse failure
                // (which is logged), skips the check and the add goes ahead.
                if (null != page.getAnnot(data.name)) {
                    try {
                        String timeString = listener.getServerTimeMod(data.name);
                        if (!CommonUtil.isEmpty(timeString)) {
                            Date serverTime = dateFormat.parse(timeString);
                            Date localTime = dateFormat.parse(data.serverTimeMod);
                            if (!localTime.after(serverTime)) {
                                callback.onComplete(false, true);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        e.printStackTrace();
                    }
                }

                // The type string picks the adapter. The four text-markup kinds share MarkupAnnot,
                // freetext splits on whether a callout is present, circle and square use the plain
                // adapter, and any unlisted type also falls back to AnnotAdapter.
                if ("line".equals(data.type)) {
                    page.addAnnot(new LineAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            // Every branch passes the page's result flag on as success, with
                            // conflict false.
                            callback.onComplete(op, false);
                        }
                    }, fromServer);
                } else if ("highlight".equals(data.type)) {
                    page.addAnnot(new MarkupAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, fromServer);
                } else if ("underline".equals(data.type)) {
                    page.addAnnot(new MarkupAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, fromServer);
                } else if ("strikeout".equals(data.type)) {
                    page.addAnnot(new MarkupAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, fromServer);
                } else if ("squiggly".equals(data.type)) {
                    page.addAnnot(new MarkupAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, fromServer);
                } else if ("text".equals(data.type)) {
                    page.addAnnot(new TextAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, fromServer);
                } else if ("ink".equals(data.type)) {
                    page.addAnnot(new InkAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, fromServer);
                } else if ("freetext".equals(data.type) && (null == data.callout)) {
                    page.addAnnot(new TypewriterAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, fromServer);
                } else if ("freetext".equals(data.type) && (null != data.callout)) {
                    page.addAnnot(new CalloutAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, fromServer);
                } else if ("circle".equals(data.type) || "square".equals(data.type)) {
                    page.addAnnot(new AnnotAdapter(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, fromServer);
                } else if ("caret".equals(data.type)) {
                    page.addAnnot(new CaretAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, fromServer);
                } else if ("stamp".equals(data.type)) {
                    page.addAnnot(new StampAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, fromServer);
                } else if ("fileattachment".equals(data.type)) {
                    page.addAnnot(new FileAttachmentAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, fromServer);
                } else if ("polyline".equals(data.type) || "polygon".equals(data.type)) {
                    page.addAnnot(new PolygonAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, fromServer);
                } else {
                    page.addAnnot(new AnnotAdapter(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, fromServer);
                }
            }

            @Override
            public void setTag(long arg0) {
            }
        });
    }

    //  modify local annot from online annot
    public void modifyAnnotation(final AnnotData data, final SyncCallback callback) {
        // Same flow as addAnnotation but without the reply-parent check. The page replaces the
        // annotation named data.name with an adapter built from data, and a missing document
        // returns without calling callback.
        if (null == docManager.getDocViewer().getDocument()) {
            return;
        }

        docManager.getDocViewer().getDocument().getPage(Integer.parseInt(data.page), new AsyncCallback() {

            @Override
            public void onResult(boolean success, Object arg0, Object arg1, Object arg2) {
                onPage(success, (DM_Page) arg0, (Void) arg1, (Void) arg2);
            }

            public void onPage(boolean success, DM_Page page, Void arg1, Void arg2) {
                if (!success) {
                    callback.onComplete(success, false);
                    return;
                }

                //	check conflict
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The conflict rule is the same as in addAnnotation: the change is refused, with
                // conflict set, when data.serverTimeMod is not later than the listener's server
                // time.
                if (null != page.getAnnot(data.name)) {
                    try {
                        String timeString = listener.getServerTimeMod(data.name);
                        if (!CommonUtil.isEmpty(timeString)) {
                            Date serverTime = dateFormat.parse(timeString);
                            Date localTime = dateFormat.parse(data.serverTimeMod);
                            if (!localTime.after(serverTime)) {
                                callback.onComplete(false, true);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        e.printStackTrace();
                    }
                }

                // The type dispatch mirrors addAnnotation's, so a new annotation type needs a
                // branch in both methods.
                if ("line".equals(data.type)) {
                    page.modifyAnnot(data.name, new LineAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, new AppParams());
                } else if ("highlight".equals(data.type)) {
                    page.modifyAnnot(data.name, new MarkupAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, new AppParams());
                } else if ("underline".equals(data.type)) {
                    page.modifyAnnot(data.name, new MarkupAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, new AppParams());
                } else if ("strikeout".equals(data.type)) {
                    page.modifyAnnot(data.name, new MarkupAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, new AppParams());
                } else if ("squiggly".equals(data.type)) {
                    page.modifyAnnot(data.name, new MarkupAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, new AppParams());
                } else if ("text".equals(data.type)) {
                    page.modifyAnnot(data.name, new TextAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, new AppParams());
                } else if ("ink".equals(data.type)) {
                    page.modifyAnnot(data.name, new InkAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, new AppParams());
                } else if ("freetext".equals(data.type) && (null == data.callout)) {
                    page.modifyAnnot(data.name, new TypewriterAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, new AppParams());
                } else if ("freetext".equals(data.type) && (null != data.callout)) {
                    page.modifyAnnot(data.name, new CalloutAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, new AppParams());
                } else if ("circle".equals(data.type) || "square".equals(data.type)) {
                    page.modifyAnnot(data.name, new AnnotAdapter(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, new AppParams());
                } else if ("caret".equals(data.type)) {
                    page.modifyAnnot(data.name, new CaretAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, new AppParams());
                } else if ("stamp".equals(data.type)) {
                    page.modifyAnnot(data.name, new StampAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, new AppParams());
                } else if ("fileattachment".equals(data.type)) {
                    page.modifyAnnot(data.name, new FileAttachmentAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, new AppParams());
                } else if ("polyline".equals(data.type) || "polygon".equals(data.type)) {
                    page.modifyAnnot(data.name, new PolygonAnnot(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, new AppParams());
                } else {
                    page.modifyAnnot(data.name, new AnnotAdapter(data), false, false, new DM_Event.EventCallback() {
                        @Override
                        public void onEventFinished(DM_Event event, boolean op, int tag,
                                            DM_Page page) {
                            callback.onComplete(op, false);
                        }
                    }, new AppParams());
                }
            }

            @Override
            public void setTag(long arg0) {
            }
        });
    }

    //  remove local annot from online items
    public void removeAnnotation(final String pageID, final String name, final String op_date, final SyncCallback callback) {
        // Removes the annotation called name from page pageID after the same conflict check, with
        // op_date as the incoming time. A missing document returns without calling callback, and a
        // non-numeric pageID throws NumberFormatException.
        if (null == docManager.getDocViewer().getDocument()) {
            return;
        }

        docManager.getDocViewer().getDocument().getPage(Integer.parseInt(pageID), new AsyncCallback() {

            @Override
            public void onResult(boolean success, Object arg0, Object arg1, Object arg2) {
                onPage(success, (DM_Page) arg0, (Void) arg1, (Void) arg2);
            }

            public void onPage(boolean success, DM_Page page, Void arg1, Void arg2) {
                if (!success) {
                    callback.onComplete(success, false);
                    return;
                }

                //	check conflict
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                if (null != page.getAnnot(name)) {
                    try {
                        String timeString = listener.getServerTimeMod(name);
                        if (!CommonUtil.isEmpty(timeString)) {
                            Date serverTime = dateFormat.parse(timeString);
                            Date localTime = dateFormat.parse(op_date);
                            if (!localTime.after(serverTime)) {
                                callback.onComplete(false, true);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        e.printStackTrace();
                    }
                }

                // Reached only when there is no local copy, no server time for it, or the incoming
                // op_date is later than that server time.
                page.removeAnnot(name, false, false, new DM_Event.EventCallback() {
                    @Override
                    public void onEventFinished(DM_Event event, boolean op, int tag,
                                        DM_Page page) {
                        callback.onComplete(op, false);
                    }
                }, new AppParams());
            }

            @Override
            public void setTag(long arg0) {
            }
        });
    }

    /**
     * Applies userName's pending temp items to that author's SyncData in the last-sync document.
     * The author is matched ignoring case and created, with the current time as lastBuildDate,
     * when absent. For each item, edit updates the stored modDate and del removes the stored
     * entry. An unknown name that is not a del gets a new page, guid and modDate entry taken from
     * the annotation's attributes.
     */
    public void mergeSyncItems(String userName, Document xmlDoc,
                               Document lastSyncDoc) {
        Iterator xIt = xmlDoc.selectNodes("/share/item").iterator();
        Iterator sIt = lastSyncDoc.selectNodes("/LastSyncData/SyncData").iterator();

        boolean isFind = false;
        Element saveNode = null;
        while (sIt.hasNext() && !isFind) {
            saveNode = (Element) sIt.next();
            // Author names compare ignoring case here, unlike mergeLocalChanges and
            // parseRemoteComments.
            if (saveNode.elementText("author").equalsIgnoreCase(userName)) {
                isFind = true;
            }
        }

        //  create new node for user
        if (!isFind) {
            Element eleContenu = lastSyncDoc.getRootElement().addElement("SyncData");
            Element eleLastBuild = eleContenu.addElement("author");
            eleLastBuild.setText(userName);
            eleLastBuild = eleContenu.addElement("lastBuildDate");
            eleLastBuild.setText(compactDateFormat.format(new Date()));
            saveNode = eleContenu;
        }

        //	<item>
        while (xIt.hasNext()) {
            Element eleItem = (Element) xIt.next();
            Element eleAct = eleItem.element("action");
            // Temp items hold the action first, so the annotation or delete element is at index 1.
            Element eleDel = eleItem.elements().get(1);
            String name = eleItem.elements().get(1).attributeValue("name");
            isFind = false;

            // Each item searches the author's stored entries from the start, including entries
            // added for earlier items.
            sIt = saveNode.selectNodes("item").iterator();
            while (sIt.hasNext() && !isFind) {
                Element child = (Element) sIt.next();
                String nodeVal = child.elementText("guid");
                if (name.equals(nodeVal)) {
                    isFind = true;
                    if ("edit".equals(eleAct.getText())) {
                        child.element("modDate").setText(eleDel.attributeValue("date"));
                    } else if ("del".equals(eleAct.getText())) {
                        saveNode.remove(child);
                    }
                }
            }

            // An add for a name that is already stored changes nothing, and a del for an unknown
            // name is dropped.
            if (!isFind && !"del".equals(eleAct.getText())) {
                Element eleItemT = saveNode.addElement("item");
                Element elePage = eleItemT.addElement("page");
                Element eleGuid = eleItemT.addElement("guid");
                Element eleModDate = eleItemT.addElement("modDate");

                // The new entry copies page, name and date straight from the annotation's
                // attributes.
                elePage.setText(eleDel.attributeValue("page"));
                eleGuid.setText(eleDel.attributeValue("name"));
                eleModDate.setText(eleDel.attributeValue("date"));
            }
        }
    }

    //  count local changes against the guid map and collect them
    public void collectChanges(Document xmlDoc, Map<String, List<String>> guidMapData, ArrayList<AnnotRecord> tempTable) {
        // A name found among guidMapData's keys counts as a modification (edit) or deletion (del),
        // while an unknown name that is not a del counts as an addition. A del for an unknown name
        // is ignored, and an add for a known name is neither counted nor collected. Counting
        // happens even without tempTable; when one is given, each counted change also becomes a
        // record.
        List<Element> currLst = (List<Element>) (List) xmlDoc.selectNodes("/share/item");
        Iterator it = currLst.iterator();
        while (it.hasNext()) {
            Element item = (Element) it.next();
            Element eleAct = item.element("action");
            Element eleDel = item.elements().get(1);
            String name = item.elements().get(1).attributeValue("name");

            if (guidMapData.containsKey(name)) {
                if ("edit".equals(eleAct.getText())) {
                    syncCounts.modifiedCount++;
                    if (null != tempTable) {
                        AnnotRecord tempRecord = new AnnotRecord();
                        tempRecord.data = new AnnotData();
                        addAnnotFromElement(tempRecord.data, eleDel);
                        tempRecord.data.action = "edit";
                        tempRecord.name = name;
                        // itemXml wraps the annotation in an item element, so when parsed back the
                        // annotation is the first child of the root.
                        tempRecord.itemXml = String.format("<item>%s</item>", eleDel.asXML());
                        tempTable.add(tempRecord);
                    }
                } else if ("del".equals(eleAct.getText())) {
                    if (null != tempTable) {
                        AnnotRecord tempRecord = new AnnotRecord();
                        tempRecord.data = new AnnotData();
                        addAnnotFromElement(tempRecord.data, eleDel);
                        tempRecord.data.action = "del";
                        tempRecord.name = name;
                        tempRecord.itemXml = String.format("<item>%s</item>", eleDel.asXML());
                        tempTable.add(tempRecord);
                    }
                    syncCounts.deletedCount++;
                }
            } else {
                if (!"del".equals(eleAct.getText())) {
                    syncCounts.addedCount++;
                    if (null != tempTable) {
                        AnnotRecord tempRecord = new AnnotRecord();
                        tempRecord.data = new AnnotData();
                        addAnnotFromElement(tempRecord.data, eleDel);
                        tempRecord.data.action = "add";
                        tempRecord.name = name;
                        tempRecord.itemXml = String.format("<item>%s</item>", eleDel.asXML());
                        tempTable.add(tempRecord);
                    }
                }
            }
        }
    }

    //  compare with lastSync doc and apply the changes to it
    public void collectRemoteChanges(Document xmlDoc, Document lastSyncDoc, ArrayList<AnnotRecord> tempTable) {
        // Here lastSyncDoc is a share document whose items hold only the annotation, at index 0,
        // unlike the LastSyncData files used elsewhere. Each temp item is matched by name. edit
        // replaces the stored annotation with a copy of the temp one, del removes the stored item,
        // and an unmatched item that is not a del is appended as a new item. Every change is
        // counted, and when tempTable is given it is recorded with the stored item's XML.
        List<Element> xmlItems = (List<Element>) (List) xmlDoc.selectNodes("/share/item");
        Iterator it = xmlItems.iterator();

        List<Element> syncItems = (List<Element>) (List) lastSyncDoc.selectNodes("/share/item");
        Iterator sIt = syncItems.iterator();
        while (it.hasNext()) {
            Element eleAct = null;
            boolean isFind = false;
            Element currNode = (Element) it.next();
            eleAct = currNode.element("action");
            String name = currNode.elements().get(1).attributeValue("name");
            // The search runs over the snapshot taken before the loop, so items appended during
            // this loop are not searched.
            sIt = syncItems.iterator();
            while (sIt.hasNext() && !isFind) {
                Element child = (Element) sIt.next();
                // Stored items hold only the annotation, so its name is at index 0.
                String nodeVal = child.elements().get(0).attributeValue("name");
                if (name.equals(nodeVal)) {
                    isFind = true;
                    if ("edit".equals(eleAct.getText())) {
                        child.remove(child.elements().get(0));
                        // createCopy is needed because a dom4j node can have only one parent;
                        // adding the temp element while it is still in xmlDoc would throw
                        // IllegalAddException.
                        child.add(currNode.elements().get(1).createCopy());
                        syncCounts.modifiedCount++;
                        if (null != tempTable) {
                            AnnotRecord tempRecord = new AnnotRecord();
                            tempRecord.data = new AnnotData();
                            tempRecord.data.action = "edit";
                            tempRecord.name = child.elements().get(0).attributeValue("name");
                            tempRecord.itemXml = child.asXML();
                            tempTable.add(tempRecord);
                        }
                    } else if ("del".equals(eleAct.getText())) {
                        if (null != tempTable) {
                            AnnotRecord tempRecord = new AnnotRecord();
                            tempRecord.data = new AnnotData();
                            tempRecord.data.action = "del";
                            tempRecord.name = child.elements().get(0).attributeValue("name");
                            tempRecord.itemXml = child.asXML();
                            tempTable.add(tempRecord);
                        }
                        syncCounts.deletedCount++;
                        // The item leaves the document but stays in syncItems, the snapshot being
                        // searched.
                        lastSyncDoc.getRootElement().remove(child);
                    }
                }
            }
            if (!isFind && !"del".equals(eleAct.getText())) {
                //	insert new node
                Element eleItem = lastSyncDoc.getRootElement().addElement("item");
                // A copy again, so the temp document keeps its own element.
                eleItem.add(currNode.elements().get(1).createCopy());
                syncCounts.addedCount++;
                if (null != tempTable) {
                    AnnotRecord tempRecord = new AnnotRecord();
                    tempRecord.data = new AnnotData();
                    tempRecord.data.action = "add";
                    tempRecord.name = eleItem.elements().get(0).attributeValue("name");
                    tempRecord.itemXml = eleItem.asXML();
                    tempTable.add(tempRecord);
                }
            }
        }
    }

    /**
     * Builds change data for an author with no last-sync entry: every annotation in the remote
     * document becomes an add record. Each item counts toward newItemCount, even one that is then
     * left out for lacking a date attribute. The annotation is at index 0 because remote items
     * have no action child.
     */
    private void addNewAuthorData(List<AuthorSyncData> changesData, Document xmlDoc, String email, Date shareDate) {
        AuthorSyncData authorSyncData = new AuthorSyncData();
        authorSyncData.author = email;
        // lastBuildDate is the remote file's date in compact form, so mergeLocalChanges stores it
        // as this author's starting point.
        authorSyncData.lastBuildDate = compactDateFormat.format(shareDate);
        authorSyncData.records = new ArrayList<AnnotRecord>();

        Iterator it = xmlDoc.selectNodes("/share/item").iterator();
        while (it.hasNext()) {
            newItemCount++;
            Element itemNode = (Element) it.next();
            Element annotNode = itemNode.elements().get(0);
            AnnotRecord record = new AnnotRecord();
            record.name = annotNode.attributeValue("name");
            record.modDate = annotNode.attributeValue("date");
            record.page = annotNode.attributeValue("page");
            AnnotData data = new AnnotData();
            data.action = "add";
            addAnnotFromElement(data, annotNode);
            if (null != data.modifiedDate) {
                record.data = data;
                authorSyncData.records.add(record);
            }
        }

        changesData.add(authorSyncData);
    }

    /**
     * Copies the reviewer deadline from a local sync document into the settings, but only for an
     * admin. isAdmin counts as true unless the stored text is "False" in any case, so a missing
     * element, read as "", also counts as admin.
     */
    public void fillReviewerInfo(Document xmlDoc) {
        boolean isAdmin = !selectText(xmlDoc, "/share/reviewInfo/reviewer/isAdmin").equalsIgnoreCase("False");
        if (!isAdmin) return;

        String deadline = selectText(xmlDoc, "/share/reviewInfo/reviewer/deadline");
        AppLogger.debug("sr_sync", "***** deadline from xml : " + deadline);
        AppContext.getInstance().getSettings().putValue("ShareReviewModule", "DocInfo_deadDate", deadline);
    }

    public void saveDeadline(String deadline) {
        AppContext.getInstance().getSettings().putValue("ShareReviewModule", "DocInfo_deadDate", deadline);
    }

    /**
     * Reads only the first SyncData's lastBuildDate in yyyyMMddHHmmss form. No entries, or text
     * that does not parse, give null; a "D:" prefix is not removed here, so such a value also
     * gives null.
     */
    public Date parseLastBuildDate(Document xmlDoc) {
        Date ret = null;
        try {
            Iterator it = xmlDoc.selectNodes("/LastSyncData/SyncData").iterator();
            if (it.hasNext()) {
                Element root = (Element) it.next();
                String lastShareDateS = root.element("lastBuildDate").getText();
                ret = compactDateFormat.parse(lastShareDateS);
            }
        } catch (ParseException e) {
            ret = null;
            e.printStackTrace();
        }
        return ret;
    }

    public String getUpdateTime(Document xmlDoc) {
        AppLogger.debug("sr_sync", "############ 9 ##############");
        // Returns null when the root has no UpdateTime child.
        String updateTime = xmlDoc.getRootElement().elementText("UpdateTime");
        AppLogger.debug("sr_sync", "======== get lastBuildDate: " + updateTime);
        return updateTime;
    }

    public void setUpdateTime(Document doc, String newTime) {
        AppLogger.debug("sr_sync", "############ 12 ##############");
        if (null == newTime) return;

        // The UpdateTime child is created on first use and reused afterwards, so the root holds at
        // most one. A null newTime leaves the document unchanged.
        Element eleUpdate = doc.getRootElement().element("UpdateTime");
        if (null == eleUpdate) {
            doc.getRootElement().addElement("UpdateTime").setText(newTime);
        } else {
            eleUpdate.setText(newTime);
        }
    }

    //  get AnnotData from server's annot data
    public AnnotData toAnnotData(boolean deletedOnly, AnnotRecord annotRecord, Map<String, List<String>> guidMapData) {
        // Turns one server record into AnnotData with its action set. A deleted record (deleteFlag
        // "1") takes its page from index 2 of its guidMapData value; with no map entry, only the
        // action is filled. Other records parse itemXml and stamp the user ID and both server
        // times on the root before reading it. With deletedOnly, a record that is not deleted is
        // an add; otherwise a name present in guidMapData makes it an edit. Parse failures are
        // logged and leave data mostly empty.
        AppLogger.debug("sr_sync", "############ 10 ##############");
        AnnotData data = new AnnotData();
        ArrayList<String> itemData;
        if ("1".equals(annotRecord.deleteFlag)) {
            itemData = (ArrayList<String>) guidMapData.get(annotRecord.name);
            if (null != itemData) {
                // Index 2 of the map value is the page; the first two values are not used here.
                data.page = itemData.get(2);
                data.name = annotRecord.name;
                data.userId = annotRecord.userId;
                data.serverTimeMod = annotRecord.serverTimeMod;
            }
        } else {
            try {
                // itemXml's root is the annotation element. Setting the user and server times as
                // attributes lets addAnnotFromElement pick them up along with the rest.
                Element eleRoot = parseXmlText(annotRecord.itemXml).getRootElement();
                eleRoot.addAttribute("cUserID", annotRecord.userId);
                eleRoot.addAttribute("serverTime", annotRecord.serverTime);
                eleRoot.addAttribute("serverTimeMod", annotRecord.serverTimeMod);
                addAnnotFromElement(data, eleRoot);
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                e.printStackTrace();
            }
        }

        if (deletedOnly) {
            if ("1".equals(annotRecord.deleteFlag)) {
                data.action = "del";
            } else {
                data.action = "add";
            }
        } else {
            if (!"1".equals(annotRecord.deleteFlag)) {
                if (guidMapData.containsKey(annotRecord.name)) {
                    data.action = "edit";
                } else {
                    data.action = "add";
                }
            } else {
                data.action = "del";
            }
        }

        // strikeout replies are not saved to last sync data
        if ("strikeout".equalsIgnoreCase(data.type)) {
            if ((data.inReplyTo != null) && (data.inReplyTo.length() > 0)) {
                data.saveToLastSync = false;
            }
        }

        return data;
    }

    //  sort server records into add, modify and delete lists
    public void classifyRemoteItems(
            boolean deletedOnly,
            ArrayList<AnnotRecord> nodes,
            ArrayList<AnnotData> addList,
            ArrayList<AnnotData> sList,
            ArrayList<AnnotData> tList,
            Map<String, List<String>> guidMapData) {
        // Makes the same decisions as toAnnotData but sorts the results into lists: addList for
        // new records, sList for edits of names in guidMapData and tList for deletions. With
        // deletedOnly, everything that is not deleted goes to addList. Records marked skip,
        // deletions without a map entry, records with empty itemXml and XML that fails to parse
        // are left out. Only serverTime is stamped, not serverTimeMod. Any other exception ends
        // the loop, leaving the lists with the records handled so far.
        ArrayList<String> itemData;
        AppLogger.debug("sr_sync", "############ 11 ##############");
        try {
            for (AnnotRecord node : nodes) {
                if (node.skip) continue;

                AnnotData data = new AnnotData();
                AppLogger.debug("bv", "getFromServer ST : " + node.name + " === " + node.serverTime);

                if ("1".equals(node.deleteFlag)) {    //  deleted
                    // Index 2 of the map value supplies the page, as in toAnnotData.
                    itemData = (ArrayList<String>) guidMapData.get(node.name);
                    if (null == itemData) {
                        continue;
                    }

                    data.page = itemData.get(2);
                    data.name = node.name;
                    data.userId = node.userId;
                } else {
                    if ((null == node.itemXml) || (CommonUtil.isEmpty(node.itemXml))) {
                        continue;
                    }

                    Element eleRoot;
                    try {
                        eleRoot = parseXmlText(node.itemXml).getRootElement();
                    } catch (DocumentException e) {
                        e.printStackTrace();
                        continue;
                    }
                    eleRoot.addAttribute("cUserID", node.userId);
                    eleRoot.addAttribute("serverTime", node.serverTime);
                    addAnnotFromElement(data, eleRoot);
                }

                if (deletedOnly) {
                    if ("1".equals(node.deleteFlag)) {
                        tList.add(data);
                    } else {
                        addList.add(data);
                    }
                } else {
                    if (!"1".equals(node.deleteFlag)) { // edit or new
                        if (guidMapData.containsKey(node.name)) {
                            sList.add(data);
                        } else {
                            addList.add(data);
                        }
                    } else {
                        tList.add(data);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
    }

    //  build authorsData from smbDoc
    public void parseRemoteComments(boolean merge2Local, List<AuthorSyncData> changesData, Document smbDocm, String userName, Document lastSyncDoc) throws ParseException {
        // Compares one reviewer's remote comment file with that reviewer's last-sync entry and
        // adds an AuthorSyncData of changes to changesData. With no SyncData at all, or no entry
        // for userName, every remote annotation becomes an add. Otherwise nothing is produced when
        // the stored lastBuildDate is not before the remote one, unless merge2Local forces a full
        // pass. A stored name missing remotely gives a record without data, which
        // mergeLocalChanges treats as a deletion, and remote names not yet stored become adds.
        String localTime;
        String nodeVal;
        Date shareDate;

        Iterator xIt = smbDocm.selectNodes("/share/item").iterator();
        Iterator sIt = lastSyncDoc.selectNodes("/LastSyncData/SyncData").iterator();
        Date lastShareDate;
        // The remote lastBuildDate, with "D:" removed, must parse, or ParseException leaves the
        // method before anything is added. It becomes the author's new lastBuildDate in the
        // result.
        lastShareDate = compactDateFormat.parse(selectText(smbDocm, "/share/lastBuildDate").replace("D:", ""));

        boolean isFind = false;
        // newItemCount counts the remote annotations that are new to this reviewer in this call
        // only.
        newItemCount = 0;
        if (!sIt.hasNext()) {
            AppLogger.debug("sr_sync", "cbug parse comments , empty file");
            addNewAuthorData(changesData, smbDocm, userName, lastShareDate);
            isFind = true;
        }

        while (sIt.hasNext() && !isFind) {
            Element saveNode = (Element) sIt.next();
            String nodeName = saveNode.element("author").getText();
            // Author names match exactly, case included.
            if (nodeName.equals(userName)) {
                isFind = true;

                AppLogger.debug("sr_sync", "cbug parse comments --- last edit time:" + saveNode.element("lastBuildDate").getText());
                AppLogger.debug("sr_sync", "cbug parse comments --- net  edit time:" + selectText(smbDocm, "/share/lastBuildDate"));

                // The stored lastBuildDate is parsed without removing "D:", unlike the item dates
                // below.
                Date lastLocalDate = compactDateFormat.parse(saveNode.element("lastBuildDate").getText());
                // continue with isFind already true ends the loop, so a reviewer who is up to date
                // adds no entry to changesData.
                if (!lastLocalDate.before(lastShareDate) && !merge2Local) {
                    continue;
                }

                AuthorSyncData authorSyncData = new AuthorSyncData();
                authorSyncData.author = nodeName;
                authorSyncData.lastBuildDate = compactDateFormat.format(lastShareDate);
                authorSyncData.records = new ArrayList<AnnotRecord>();

                // Check local annots
                List<Element> lastSyncItems = (List<Element>) (List) saveNode.selectNodes("item");
                for (Element item : lastSyncItems) {
                    String name = item.elementText("guid");
                    localTime = item.elementText("modDate");
                    // Stored item dates may carry a "D:" prefix, which is removed before parsing.
                    localTime = localTime.replace("D:", "");
                    AppLogger.debug("sr_sync", String.format("cbug  Item %s -  localTime: %s", name, localTime));
                    Date localDate = compactDateFormat.parse(localTime);

                    // The remote list is searched again for each stored item, so the work grows
                    // with the number of stored items times the number of remote ones.
                    xIt = smbDocm.selectNodes("/share/item").iterator();
                    boolean find = false;
                    while (xIt.hasNext() && !find) {
                        Element item2 = (Element) xIt.next();
                        Element annotNode = item2.elements().get(0);
                        String s = annotNode.attributeValue("date");
                        // Remote items without a date are passed over, so they never match. A
                        // stored item whose only remote copy lacks a date is therefore reported as
                        // gone.
                        if (s == null)
                            continue;

                        s = s.replace("D:", "");
                        // s is annot's modify date
                        AppLogger.debug("sr_sync", String.format("cbug  Item %s - smbTime: %s", name, s));
                        // Each remote date before the match is parsed, so a malformed date on any
                        // earlier item throws ParseException out of the method.
                        shareDate = compactDateFormat.parse(s);
                        nodeVal = annotNode.attributeValue("name");
                        if (name.equals(nodeVal)) {
                            find = true;
                            // A remote copy newer than the stored date, or any copy under
                            // merge2Local, becomes an edit record holding the remote data.
                            if (localDate.before(shareDate) || merge2Local) {
                                AnnotRecord record = new AnnotRecord();
                                record.name = annotNode.attributeValue("name");
                                record.modDate = annotNode.attributeValue("date");
                                record.page = annotNode.attributeValue("page");
                                AnnotData data = new AnnotData();
                                // Under merge2Local every stored item with a remote copy is
                                // returned, and saveToLastSync is set only for the truly newer
                                // ones, so mergeLocalChanges updates stored dates just for those.
                                // Without merge2Local the flag keeps AnnotData's default.
                                if (merge2Local) {
                                    if (localDate.before(shareDate)) {
                                        data.saveToLastSync = true;
                                    } else {
                                        data.saveToLastSync = false;
                                    }
                                }
                                data.action = "edit";
                                addAnnotFromElement(data, annotNode);
                                record.data = data;
                                authorSyncData.records.add(record);
                            }
                        }
                    }

                    // Not found, the comment is no longer on the server
                    if (!find) {
                        // A stored item with no remote copy becomes a record without data,
                        // carrying the stored guid, date and page.
                        AnnotRecord record = new AnnotRecord();
                        record.name = item.elementText("guid");
                        record.modDate = item.elementText("modDate");
                        record.page = item.elementText("page");
                        authorSyncData.records.add(record);
                    }

                }

                // Check server annots
                xIt = smbDocm.selectNodes("/share/item").iterator();
                while (xIt.hasNext()) {
                    Element item = (Element) xIt.next();
                    Element annotNode = item.elements().get(0);

                    // Stored items are searched again from the start for each remote annotation.
                    sIt = saveNode.selectNodes("item").iterator();
                    boolean find = false;
                    while (sIt.hasNext() && !find) {
                        Element localItem = (Element) sIt.next();
                        String name = localItem.elementText("guid");
                        String nodeName2 = annotNode.attribute("name").getText();
                        if (name.equals(nodeName2)) {
                            find = true;
                        }
                    }

                    // A remote annotation with no stored guid is new. It counts toward
                    // newItemCount but is returned only when it has a date.
                    if (!find) {
                        newItemCount++;
                        AnnotRecord record = new AnnotRecord();
                        record.name = annotNode.attributeValue("name");
                        record.modDate = annotNode.attributeValue("date");
                        record.page = annotNode.attributeValue("page");
                        AnnotData data = new AnnotData();
                        data.action = "add";
                        addAnnotFromElement(data, annotNode);
                        if (null != data.modifiedDate) {
                            record.data = data;
                            authorSyncData.records.add(record);
                        }
                    }
                }

                // One AuthorSyncData is added for this author, even when it holds no records.
                changesData.add(authorSyncData);
            }
        }

        if (!isFind) {
            AppLogger.debug("sr_sync", "cbug parse comments , new user data");
            addNewAuthorData(changesData, smbDocm, userName, lastShareDate);
        }
    }

    public String getLocalSyncPath(String casName) {
        return baseDirectory + "/LocalSyncData//" + casName;
    }

    public String getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * Fills data from an annotation element, the reverse of appendItem. The element name becomes
     * the type, and each attribute maps to the matching field, staying null when absent. cUserID,
     * serverTime and serverTimeMod overwrite data only when present, so values already set
     * survive. contents defaults to "" rather than null, and action is never touched.
     */
    private void addAnnotFromElement(AnnotData data, Element eleAnnot) {
        data.type = eleAnnot.getName();
        data.subject = eleAnnot.attributeValue("subject");
        if (null == data.type) {
            data.type = "";
        }
        data.name = eleAnnot.attributeValue("name");
        data.modifiedDate = eleAnnot.attributeValue("date");
        data.creationDate = eleAnnot.attributeValue("creationdate");
        data.flags = eleAnnot.attributeValue("flags");
        data.page = eleAnnot.attributeValue("page");
        data.color = eleAnnot.attributeValue("color");
        data.opacity = eleAnnot.attributeValue("opacity");
        data.title = eleAnnot.attributeValue("title");
        data.rect = eleAnnot.attributeValue("rect");
        data.coords = eleAnnot.attributeValue("coords");
        data.icon = eleAnnot.attributeValue("icon");
        data.fileName = eleAnnot.attributeValue("file");
        data.fileSize = eleAnnot.attributeValue("size");
        data.fileCreation = eleAnnot.attributeValue("creation");
        data.fileModification = eleAnnot.attributeValue("modification");
        data.replyType = eleAnnot.attributeValue("replyType");
        data.inReplyTo = eleAnnot.attributeValue("inreplyto");
        data.style = eleAnnot.attributeValue("style");
        data.width = eleAnnot.attributeValue("width");
        data.dashes = eleAnnot.attributeValue("dashes");
        data.end = eleAnnot.attributeValue("end");
        data.head = eleAnnot.attributeValue("head");
        data.start = eleAnnot.attributeValue("start");
        data.tail = eleAnnot.attributeValue("tail");
        data.caption = eleAnnot.attributeValue("caption");
        data.intent = eleAnnot.attributeValue("intent");
        data.callout = eleAnnot.attributeValue("callout");
        data.fringe = eleAnnot.attributeValue("fringe");
        data.rotation = eleAnnot.attributeValue("rotation");
        data.interiorColor = eleAnnot.attributeValue("interior-color");
        data.intensity = eleAnnot.attributeValue("intensity");
        if (null != eleAnnot.attributeValue("cUserID")) {
            data.userId = eleAnnot.attributeValue("cUserID");
        }
        if (null != eleAnnot.attributeValue("serverTime")) {
            data.serverTime = eleAnnot.attributeValue("serverTime");
        }
        if (null != eleAnnot.attributeValue("serverTimeMod")) {
            data.serverTimeMod = eleAnnot.attributeValue("serverTimeMod");
        }
        Element contentNmb = eleAnnot.element("contents");
        if (null != contentNmb) {
            data.contents = contentNmb.getText();
        } else {
            data.contents = "";
        }

        Element vertices = eleAnnot.element("vertices");
        if (null != vertices) {
            data.vertices = vertices.getText();
        }

        //	inkList
        Element inkList = eleAnnot.element("inklist");
        if (null != inkList) {
            data.inkList = new ArrayList<String>();
            List gestures = inkList.elements("gesture");
            Iterator it = gestures.iterator();
            while (it.hasNext()) {
                Element gesElement = (Element) it.next();
                data.inkList.add(gesElement.getText());
            }
        }

        //	defaultstyle
        Element dStyle = eleAnnot.element("defaultstyle");
        if (null != dStyle) {
            data.defaultStyle = dStyle.getText();
        }

        //	contents-richtext
        Element richText = eleAnnot.element("contents-richtext");
        // The rich-text style is read from the first span under body and p, the same path that
        // appendItem and updateItem write.
        if (null != richText) {
            Element eleSpan = richText.element("body").element("p").element("span");
            if (null != eleSpan) {
                data.richTextStyle = eleSpan.attributeValue("style");
            }
        }

        Element appearance = eleAnnot.element("appearance");
        if (null != appearance) {
            data.appearance = appearance.getText();
        }

        // The data text is the hex string appendItem wrote; FileAttachmentAnnot decodes it when
        // the file is needed.
        Element eleData = eleAnnot.element("data");
        if (null != eleData) {
            data.fileData = eleData.getText();
        }
    }

    public void setReviewTitle(Document xmlDoc, String text) {
        setNodeText(xmlDoc, "/share/reviewInfo/reviewer/title", text);
    }

    /**
     * Builds modifyList from a reviewer's remote annotations merged with the pending local changes
     * in saveDoc, while holding the given tool's lock. Every remote annotation is relabelled with
     * cUserID userName. With localCount above zero, a remote annotation that also has a pending
     * edit whose cUserID equals title is replaced by that pending version. A pending edit by
     * anyone else is dropped from saveDoc, and a pending item with any other action only keeps the
     * remote one out. Pending adds by title are then appended, and pending adds by others are
     * removed from saveDoc.
     */
    public void applyRemoteItems(String userName, String title, Document xmlDoc,
                                 ArrayList<AnnotData> modifyList, int localCount,
                                 Document saveDoc, ShareReviewTool listener) {
        Iterator xIt = xmlDoc.selectNodes("/share/item").iterator();

        synchronized (listener) {
            while (xIt.hasNext()) {
                Element item = (Element) xIt.next();
                // Remote items have no action child, so the annotation is at index 0; pending
                // items in saveDoc hold it at index 1.
                Element annotNode = item.elements().get(0);
                annotNode.attribute("cUserID").setText(userName);

                AnnotData data = new AnnotData();
                data.action = "add";
                addAnnotFromElement(data, annotNode);
                boolean isFind = false;
                // localCount 0 skips every comparison with saveDoc, so all remote annotations go
                // straight into modifyList.
                if (localCount > 0) {
                    Iterator sIt = saveDoc.selectNodes("/share/item").iterator();
                    while (sIt.hasNext() && !isFind) {
                        Element currNode = (Element) sIt.next();
                        Element eleAct = currNode.element("action");
                        Element eleDel = currNode.elements().get(1);
                        String name = eleDel.attributeValue("name");
                        if (data.name.equals(name)) {
                            isFind = true;
                            if ("edit".equals(eleAct.getText())) {
                                String oldTitle = eleDel.attributeValue("cUserID");
                                // The pending item's cUserID is compared with title, not with
                                // userName.
                                if (oldTitle.equals(title)) {
                                    AnnotData currData = new AnnotData();
                                    currData.action = "edit";
                                    addAnnotFromElement(currData, eleDel);
                                    modifyList.add(currData);
                                } else {
                                    saveDoc.getRootElement().remove(currNode);
                                }
                            }
                        }
                    }
                }
                if (!isFind) {
                    modifyList.add(data);
                }
            }

            // The second pass over saveDoc adds only pending adds. Edits were handled above, and
            // pending deletions add nothing to the list.
            if (localCount > 0) {
                List<Element> currLst = (List<Element>) (List) saveDoc.selectNodes("/share/item");
                Iterator it = currLst.iterator();

                while (it.hasNext()) {
                    Element item = (Element) it.next();
                    Element eleAct = item.element("action");
                    Element eleDel = item.elements().get(1);
                    String name = eleDel.attributeValue("cUserID");

                    if ("add".equals(eleAct.getText())) {
                        if (name.equals(title)) {
                            AnnotData currData = new AnnotData();
                            currData.action = "add";
                            addAnnotFromElement(currData, eleDel);
                            modifyList.add(currData);
                        } else {
                            saveDoc.getRootElement().remove(item);
                        }
                    }
                }
            }
        }
    }

    //  fill reviewer info from saved settings
    public void applyReviewerSettings(Document xmlDoc) {
        // Overwrites the reviewer's email, display name and title in a local sync document with
        // the values saved in the settings, using "" for any never saved. Paths missing from the
        // document are skipped, and nothing is written to disk here.
        String myname = AppContext.getInstance().getSettings().getString("ShareReviewModule", "ReviewerID", "");
        String title = AppContext.getInstance().getSettings().getString("ShareReviewModule", "ReviewTitle", "");
        setNodeText(xmlDoc, "/share/reviewInfo/reviewer/email", AppContext.getInstance().getSettings().getString("ShareReviewModule", "ReviewEmail", ""));
        setNodeText(xmlDoc, "/share/reviewInfo/reviewer/displayName", myname);
        setNodeText(xmlDoc, "/share/reviewInfo/reviewer/title", title);
    }

    /**
     * Rebuilds items from CollabSyncData.xml, clearing the list first, so a missing or unreadable
     * file leaves it empty. The review type is 2 for email reviews, 3 for the cloud type and 1 for
     * everything else. Any exception is logged and ends the loop, keeping the entries read so far.
     */
    public void loadCollabReviews(ArrayList<ReviewDocItem> items) {
        items.clear();
        try {
            File file = new File(baseDirectory + "/CollabSyncData.xml");
            if (!file.exists())
                return;
            FileInputStream fis = new FileInputStream(file);
            Document xmlDoc = readXml(fis);
            if (null == xmlDoc) {
                return;
            }

            List<Element> nodes = (List<Element>) (List) xmlDoc.selectNodes("/CollabSyncData/SyncData");
            for (Element node : nodes) {
                ReviewDocItem item = new ReviewDocItem();
                item.filePath = node.elementText("pathName");
                // The document name is the text between the last '/' and the last '.', so
                // /docs/report.pdf gives report. A path without '.' makes substring throw, which
                // the catch below handles.
                item.docName = item.filePath.substring(item.filePath.lastIndexOf('/') + 1, item.filePath.lastIndexOf('.'));
                if ("EmailReview".equals(node.elementText("type"))) {
                    item.reviewType = 2;
                } else if ("FoxitCloud".equals(node.elementText("type"))) {
                    item.reviewType = 3;
                } else {
                    item.reviewType = 1;
                }
                item.reviewId = node.elementText("reviewID");
                items.add(item);
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Creates the ShareReviewModule table with seven text columns. If the table exists but lacks
     * reviewID, that column is added, so queryReviewersFromDb can filter by it.
     */
    private void ensureReviewTable() {
        DatabaseHelper db = AppContext.getInstance().getDatabaseHelper();
        if (!db.isTableExist("ShareReviewModule")) {
            ArrayList<DatabaseHelper.Column> columns = new ArrayList<DatabaseHelper.Column>();
            columns.add(new DatabaseHelper.Column("docName", "VARCHAR"));
            columns.add(new DatabaseHelper.Column("email", "VARCHAR"));
            columns.add(new DatabaseHelper.Column("reviewID", "VARCHAR"));
            columns.add(new DatabaseHelper.Column("name", "VARCHAR"));
            columns.add(new DatabaseHelper.Column("jobTitle", "VARCHAR"));
            columns.add(new DatabaseHelper.Column("type", "VARCHAR"));
            columns.add(new DatabaseHelper.Column("count", "VARCHAR"));
            db.createTable("ShareReviewModule", columns);
        } else if (!db.isColumnExist("ShareReviewModule", "reviewID")) {
            // The added column is declared varchar(36), while a newly created table declares
            // reviewID as plain VARCHAR.
            String sql = "alter table ShareReviewModule add reviewID varchar(36)";
            db.getDatabase().execSQL(sql);
        }
    }

    /**
     * For each collab entry with this reviewID, appends five open arguments: the document name
     * without extension, the full name passed in, sentDate, deadDate and workstate. The reviewers
     * come from the database, and both lists then become the static pending state. A missing
     * collab file is printed, and only the database lookup runs.
     */
    public ArrayList<AnnotItem> loadReviewersForPath(String name, String reviewID, ArrayList<String> openArgs) {
        ensureReviewTable();

        try {
            File file = new File(baseDirectory + "/CollabSyncData.xml");
            FileInputStream fis = new FileInputStream(file);
            Document xmlDoc = readXml(fis);
            List<Element> nodes = (List<Element>) (List) xmlDoc.selectNodes("/CollabSyncData/SyncData");
            for (Element node : nodes) {
                if (node.element("reviewID").getText().equals(reviewID)) {
                    // Each matching entry appends five values, so a review listed twice yields
                    // ten.
                    openArgs.add(name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.')));
                    openArgs.add(name);
                    openArgs.add(node.elementText("sentDate"));
                    openArgs.add(node.elementText("deadDate"));
                    openArgs.add(node.elementText("workstate"));
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The database is searched with the file name including its extension, for example
        // report.pdf, while openArgs receives report.
        ArrayList<AnnotItem> items = queryReviewersFromDb(name.substring(name.lastIndexOf('/') + 1, name.length()), reviewID);

        setPendingReviews(openArgs, items);
        return items;
    }

    /**
     * Looks reviewers up by reviewID first. Only when that finds none does it retry with docName
     * equal to name_reviewID, for example report.pdf_R1. A null cursor gives an empty list.
     */
    private ArrayList<AnnotItem> queryReviewersFromDb(String name, String reviewID) {
        ArrayList<AnnotItem> items = new ArrayList<AnnotItem>();
        String where = "reviewID=?";
        String args[] = new String[1];
        args[0] = reviewID;
        Cursor cursor = AppContext.getInstance().getDatabaseHelper().query("ShareReviewModule", null, where, args, null, null, null);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                AnnotItem item = readReviewerFromCursor(cursor);
                items.add(item);
            }
            cursor.close();
            if (0 == items.size()) {
                where = "docName=?";
                String key = name + "_" + reviewID;
                String keyArgs[] = new String[1];
                keyArgs[0] = key;
                cursor = AppContext.getInstance().getDatabaseHelper().query("ShareReviewModule", null, where, keyArgs, null, null, null);
                if (null != cursor) {
                    while (cursor.moveToNext()) {
                        AnnotItem item = readReviewerFromCursor(cursor);
                        items.add(item);
                    }
                    cursor.close();
                }
            }
        }
        return items;
    }

    /**
     * Maps one database row to a reviewer. The type column holds "true", in any case, for the
     * initiator, and any other text makes the reviewer a plain invitee.
     */
    private AnnotItem readReviewerFromCursor(Cursor cursor) {
        AnnotItem item = new AnnotItem();
        item.email = cursor.getString(cursor.getColumnIndex("email"));
        item.name = cursor.getString(cursor.getColumnIndex("name"));
        item.jobTitle = cursor.getString(cursor.getColumnIndex("jobTitle"));
        if (cursor.getString(cursor.getColumnIndex("type")).equalsIgnoreCase("true")) item.isInitiator = true;
        else item.isInitiator = false;
        item.count = cursor.getString(cursor.getColumnIndex("count"));
        return item;
    }


    /**
     * Builds the reviewer list of one review from its collab entry: the from address first, as
     * initiator, then each ';'-separated address in to. The open arguments follow
     * loadReviewersForPath's five-slot layout. Both lists become the static pending state even
     * when nothing matched, which leaves them empty.
     */
    public ArrayList<AnnotItem> loadReviewersFromCollab(String reviewID, ArrayList<String> openArgs) {
        int offset;

        ArrayList<AnnotItem> items = new ArrayList<AnnotItem>();
        try {
            File file = new File(baseDirectory + "/CollabSyncData.xml");
            FileInputStream fis = new FileInputStream(file);
            Document xmlDoc = readXml(fis);
            if (null != xmlDoc) {
                List<Element> nodes = (List<Element>) (List) xmlDoc.selectNodes("/CollabSyncData/SyncData");
                for (Element node : nodes) {
                    // reviewID.equals puts the known value first, so an entry without a reviewID
                    // child simply does not match.
                    if (reviewID.equals(node.elementText("reviewID"))) {
                        // add initiator as a reviewer
                        AnnotItem item = new AnnotItem();
                        item.email = node.elementText("from");
                        item.isInitiator = true;
                        items.add(item);

                        String to = node.elementText("to");
                        if (null != to && 0 < to.length()) {
                            int tIdx = to.indexOf(';', 0);
                            offset = 0;
                            // For a;b the loop adds a, and the tail b is added after it. A
                            // trailing ';', as in a;b;, adds an empty address last. A leading ';'
                            // stops the loop at once, so the whole string becomes one address.
                            while (tIdx > 0) {
                                String tt = to.substring(offset, tIdx);
                                item = new AnnotItem();
                                item.isInitiator = false;
                                item.email = tt;
                                items.add(item);
                                tIdx++;
                                offset = tIdx;
                                tIdx = to.indexOf(';', offset);
                            }
                            String tt = to.substring(offset, to.length());
                            item = new AnnotItem();
                            item.isInitiator = false;
                            item.email = tt;
                            items.add(item);
                        }

                        String name = node.elementText("pathName");
                        openArgs.add(name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.')));
                        openArgs.add(name);
                        openArgs.add(node.elementText("sentDate"));
                        // The deadline slot is left empty here, while loadReviewersForPath fills
                        // it from deadDate.
                        openArgs.add("");
                        openArgs.add(node.elementText("workstate"));
                        // Only the first matching entry is read.
                        break;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        setPendingReviews(openArgs, items);
        return items;
    }

    /**
     * Removes each entry whose pathName equals one of the given paths and lowers the index of the
     * entries after it by one, so with indexes 0, 1 and 2, removing index 1 leaves 0 and 1. The
     * node list is read once, and each path is searched in that same snapshot. The file is written
     * back even when nothing matched.
     */
    public void removeCollabEntries(ArrayList<String> filePathList) {
        try {
            File file = new File(baseDirectory + "/CollabSyncData.xml");
            FileInputStream fis = new FileInputStream(file);
            Document xmlDoc = readXml(fis);
            if (null != xmlDoc) {
                List<Element> nodes = (List<Element>) (List) xmlDoc.selectNodes("/CollabSyncData/SyncData");
                for (String tPath : filePathList) {
                    Iterator it = nodes.iterator();
                    boolean isShift = false;
                    while (it.hasNext()) {
                        Element root = (Element) it.next();
                        if (isShift) {
                            int idx = Integer.valueOf(root.elementText("index"));
                            root.element("index").setText(String.valueOf(idx - 1));
                        }

                        String path = root.elementText("pathName");
                        if (tPath.equals(path)) {
                            xmlDoc.getRootElement().remove(root);
                            isShift = true;
                        }
                    }
                }
            }

            saveXml(file, xmlDoc);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public String getDocumentReviewTable() {
        return tableNames.creviewUrl;
    }

    /**
     * Returns the raw reply of a GET to a fixed settings endpoint, or whatever the request helper
     * gives on failure.
     */
    public String getSettingInfoUrl() {
        return httpHelper.doGet("https://api.review.example/cloudreading/get_setting_info/v3.3", null);
    }

    /**
     * Posts the email to the guest-login URL. It returns the data field when ret is "0" and "" for
     * any other ret. An empty reply comes back as it is, and a reply that is not valid JSON comes
     * back unparsed, because the exception leaves strRet holding the raw text.
     */
    public String fetchReviewerInfo(String mail) {
        JSONObject postObj = new JSONObject();
        String strRet = "";
        try {
            postObj.put("email", mail);
            strRet = httpHelper.doPost(apiUrls.guestLoginUrl, null, postObj.toString());
            if (!CommonUtil.isEmpty(strRet)) {
                JSONObject retObj = new JSONObject(strRet);
                if ("0".equals(retObj.getString("ret"))) {
                    strRet = retObj.getString("data");
                } else {
                    strRet = "";
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return strRet;
    }

    public String fetchReviewData(String access_token, String reviewID) {
        // The review ID sits in the path: prefix, then ID, then /reviewData. Without ret "0", the
        // raw reply is returned unchanged.
        String ret = httpHelper.doGet(apiUrls.sendReviewDataUrl + reviewID + "/reviewData", "?access_token=" + access_token);
        if (!CommonUtil.isEmpty(ret)) {
            try {
                JSONObject jsonResult = new JSONObject(ret);
                if ("0".equals(jsonResult.getString("ret"))) {
                    ret = jsonResult.getString("data");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public String fetchReviewList(String access_token, String reviewID, Date lastTime) {
        long t = 0;
        // Milliseconds are divided by 1000 and truncated, so a time of 1500 ms is sent as 1; a
        // null time sends 0.
        if (null != lastTime) t = lastTime.getTime() / 1000;
        String ret = httpHelper.doGet(apiUrls.reviewListUrl, "?reviewId=" + reviewID + "&access_token=" + access_token + "&lastBuildDate=" + t);
        if (!CommonUtil.isEmpty(ret)) {
            try {
                JSONObject jsonResult = new JSONObject(ret);
                if ("0".equals(jsonResult.getString("ret"))) {
                    ret = jsonResult.getString("data");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Sends the reviewer's details as JSON and returns true only when the service answers ret "0".
     * Any exception, including a reply that is not JSON, gives false.
     */
    public boolean uploadReviewInfo(String access_token, ReviewInfoHolder info) {
        boolean sucess = false;
        try {
            JSONObject postObj = new JSONObject();
            postObj.put("reviewId", info.reviewId);
            postObj.put("addedCc", info.addedCc);
            postObj.put("addedTo", info.addedTo);
            postObj.put("deadline", info.deadline);
            postObj.put("displayName", info.displayName);
            postObj.put("email", info.email);
            postObj.put("initiator", info.initiator);
            postObj.put("isAdmin", info.isAdmin);
            postObj.put("versionInfo", info.versionInfo);

            String ret = httpHelper.doPost(apiUrls.addReviewInfoUrl, "access_token=" + access_token, postObj.toString());

            //check ret
            if (!CommonUtil.isEmpty(ret)) {
                JSONObject jsonRet = new JSONObject(ret);
                if ("0".equals(jsonRet.getString("ret"))) {
                    sucess = true;
                }
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }

        return sucess;
    }

    /**
     * GETs one annotation and returns the item field of its data object. Failures give "", and a
     * data value the service sends as JSON null comes back as the text "null", which is also why
     * that text is not parsed further.
     */
    public String fetchNotation(String access_token, String reviewID, String guid) {
        String result = "";
        String ret = httpHelper.doGet(apiUrls.notationUrl + reviewID + "/notation/" + guid,
                "?access_token=" + access_token);
        try {
            if (!CommonUtil.isEmpty(ret)) {
                JSONObject jsonResult = new JSONObject(ret);
                if ("0".equals(jsonResult.getString("ret"))) {
                    result = jsonResult.getString("data");
                    if (null != result && !"null".equals(result)) {
                        JSONObject jsonTemp = new JSONObject(result);
                        result = jsonTemp.getString("item");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Posts the record's name and itemXml to prefix + review ID + /notation, and returns true on
     * ret "0".
     */
    public boolean addNotation(String access_token, String reviewID, AnnotRecord record) {
        boolean result = false;
        try {
            JSONObject postObj = new JSONObject();
            postObj.put("name", record.name);
            postObj.put("item", record.itemXml);
            String ret = httpHelper.doPost(apiUrls.addAnnotUrl + reviewID + "/notation",
                    "access_token=" + access_token, postObj.toString());
            //check ret
            if (!CommonUtil.isEmpty(ret)) {
                JSONObject jsonRet = new JSONObject(ret);
                if ("0".equals(jsonRet.getString("ret"))) {
                    result = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sends the same body as addNotation, but as a PUT to the notation addressed by record.name.
     */
    public boolean updateNotation(String access_token, String reviewID, AnnotRecord record) {
        boolean result = false;
        try {
            JSONObject postObj = new JSONObject();
            postObj.put("name", record.name);
            postObj.put("item", record.itemXml);
            String ret = httpHelper.doPut(apiUrls.updateAnnotUrl + reviewID + "/notation/" + record.name,
                    "access_token=" + access_token, postObj.toString());
            //check ret
            if (!CommonUtil.isEmpty(ret)) {
                JSONObject jsonRet = new JSONObject(ret);
                if ("0".equals(jsonRet.getString("ret"))) {
                    result = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * DELETEs the notation addressed by record.name and returns true on ret "0". Only the record's
     * name is used.
     */
    public boolean deleteNotation(String access_token, String reviewID, AnnotRecord record) {
        boolean result = false;
        try {
            String ret = httpHelper.doDelete(apiUrls.deleteAnnotUrl + reviewID + "/notation/" + record.name,
                    "access_token=" + access_token);
            //check ret
            if (!CommonUtil.isEmpty(ret)) {
                JSONObject jsonRet = new JSONObject(ret);
                if ("0".equals(jsonRet.getString("ret"))) {
                    result = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    //review data: add "reviewData" node, "item" nodes
    public Document createCloudXml(JSONObject reviewInfo, ArrayList<AnnotRecord> nodes, Date lastBuildDate) {
        // Builds a share document from the review-info JSON and the server records, in the layout
        // parseRemoteComments reads: items, then a lastBuildDate. Title, link, description and
        // generator are left blank. lastBuildDate is the latest of the given date and every
        // record's modDate, or the current time when there is neither. A missing JSON key or a bad
        // date ends the build early; the exception is logged and the partly built document is
        // still returned.
        Document tempDoc = DocumentHelper.createDocument();
        tempDoc.setXMLEncoding("utf-8");

        try {
            Element responseElement = tempDoc.addElement("share");
            Element rolee;

            //	<title>
            rolee = responseElement.addElement("title");
            rolee.addText("");

            //	<link>
            rolee = responseElement.addElement("link");
            rolee.addText("");

            //	<description>
            rolee = responseElement.addElement("description");
            rolee.addText("");

            //	<generator>
            rolee = responseElement.addElement("generator");
            rolee.addText("");

            //	<reviewInfo>
            Element sub_rolee;
            rolee = responseElement.addElement("reviewInfo");
            sub_rolee = rolee.addElement("initiator");
            sub_rolee.addText(reviewInfo.getString("initiator"));

            sub_rolee = rolee.addElement("reviewIDElement");
            sub_rolee.addText(reviewInfo.getString("reviewId"));

            Element role3 = rolee.addElement("reviewer");
            Element sub_role3;
            sub_role3 = role3.addElement("corporation");
            sub_role3.addText("");

            sub_role3 = role3.addElement("deadline");
            sub_role3.addText(reviewInfo.getString("deadline"));

            sub_role3 = role3.addElement("displayName");
            sub_role3.addText(reviewInfo.getString("displayName"));

            sub_role3 = role3.addElement("email");
            sub_role3.addText(reviewInfo.getString("email"));

            sub_role3 = role3.addElement("isAdmin");
            // Written as "True" or "False"; only "False", in any case, makes fillReviewerInfo
            // treat the reviewer as non-admin.
            if (reviewInfo.getBoolean("isAdmin")) {
                sub_role3.addText("True");
            } else {
                sub_role3.addText("False");
            }

            sub_role3 = role3.addElement("title");
            sub_role3.addText("");

            sub_rolee = rolee.addElement("versionInfo");
            sub_rolee.addText("");

            //	get post data
            Element postItem;
            // newBuild starts from the caller's date and can only move later.
            Date newBuild = lastBuildDate;
            Date currBuild;
            Iterator it = nodes.iterator();
            while (it.hasNext()) {
                //	<item>
                AnnotRecord itemR = (AnnotRecord) it.next();
                // modDate comes in two forms. Without '-' it is the compact yyyyMMddHHmmss form;
                // otherwise it is yyyy-MM-dd HH:mm:ss, read by dateFormat in whatever time zone
                // the conflict checks last set.
                if (!itemR.modDate.contains("-")) {
                    currBuild = compactDateFormat.parse(itemR.modDate);
                } else {
                    currBuild = dateFormat.parse(itemR.modDate);
                }

                if (null == newBuild) {
                    newBuild = currBuild;
                } else {
                    if (currBuild.after(newBuild)) {
                        newBuild = currBuild;
                    }
                }

                if (!CommonUtil.isEmpty(itemR.itemXml)) {
                    // Each record's XML is parsed on its own, and its root element is placed under
                    // a new item element. Records with empty itemXml still count toward the date
                    // but add no item.
                    Document doc = parseXmlText(itemR.itemXml);
                    postItem = doc.getRootElement();
                    rolee = responseElement.addElement("item");
                    rolee.add(postItem);
                }
            }

            if (null == newBuild) {
                newBuild = new Date();
            }

            //	<LastBuildDate>
            Element eleLastBuild = responseElement.addElement("lastBuildDate");
            eleLastBuild.setText(compactDateFormat.format(newBuild));
            AppLogger.debug("sr_sync", "cbug CreateCloudXml == lastbuildTime :" + eleLastBuild.getText());
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
        return tempDoc;
    }

    public void parseApiUrls(String reviewListString) {
        if ((null == reviewListString) || (reviewListString.length() < 1)) {
            return;
        }

        try {
            JSONObject jsonResult = new JSONObject(reviewListString);
            if ("0".equals(jsonResult.getString("ret"))) {
                JSONObject REVIEW_COLLABORATION_TABLES = jsonResult.getJSONObject("url");
                String url;
                String tempTables;

                //	guest_login
                tempTables = REVIEW_COLLABORATION_TABLES.getJSONArray("guest_login").toString();
                if (null != tempTables) {
                    // guest_login keeps its query string; only the escapes and the host are
                    // rewritten.
                    url = tempTables.substring(2, tempTables.length() - 2).replaceAll("\\\\", "");
                    apiUrls.guestLoginUrl = url.replaceAll(
                            "http://api.review.example:8003", "https://api.review.example");
                }
                //	get_review_id
                tempTables = REVIEW_COLLABORATION_TABLES.getJSONArray("get_review_id").toString();
                if (null != tempTables) {
                    url = tempTables.substring(2, tempTables.length() - 2).replaceAll("\\\\", "");
                    // Cutting at the first '?' leaves the bare path, to which the request methods
                    // append their own parameters.
                    apiUrls.reviewIdUrl = url.substring(0, url.indexOf('?')).replaceAll(
                            "http://api.review.example:8003", "https://api.review.example");
                }
                //	add_review_info
                tempTables = REVIEW_COLLABORATION_TABLES.getJSONArray("add_review_info").toString();
                if (null != tempTables) {
                    url = tempTables.substring(2, tempTables.length() - 2).replaceAll("\\\\", "");
                    apiUrls.addReviewInfoUrl = url.substring(0, url.indexOf('?')).replaceAll(
                            "http://api.review.example:8003", "https://api.review.example");
                }
                //	get_review_list
                tempTables = REVIEW_COLLABORATION_TABLES.getJSONArray("get_review_list").toString();
                if (null != tempTables) {
                    url = tempTables.substring(2, tempTables.length() - 2).replaceAll("\\\\", "");
                    apiUrls.reviewListUrl = url.substring(0, url.indexOf('?')).replaceAll(
                            "http://api.review.example:8003", "https://api.review.example");
                }
                //	send_review_data
                tempTables = REVIEW_COLLABORATION_TABLES.getJSONArray("send_review_data").toString();
                if (null != tempTables) {
                    url = tempTables.substring(2, tempTables.length() - 2).replaceAll("\\\\", "");
                    // send_review_data is cut at '{', so the prefix ends exactly where
                    // fetchReviewData inserts the review ID.
                    apiUrls.sendReviewDataUrl = url.substring(0, url.indexOf('{')).replaceAll(
                            "http://api.review.example:8003", "https://api.review.example");
                }


                //	add_annot
                tempTables = REVIEW_COLLABORATION_TABLES.getJSONArray("add_annot").toString();
                if (null != tempTables) {
                    url = tempTables.substring(2, tempTables.length() - 2).replaceAll("\\\\", "");
                    // The three annotation URLs are cut at '$', and the notation methods append
                    // the review ID and the /notation path after it.
                    apiUrls.addAnnotUrl = url.substring(0, url.indexOf('$')).replaceAll(
                            "http://api.review.example:8003", "https://api.review.example");
                }

                //	delete_annot
                tempTables = REVIEW_COLLABORATION_TABLES.getJSONArray("delete_annot").toString();
                if (null != tempTables) {
                    url = tempTables.substring(2, tempTables.length() - 2).replaceAll("\\\\", "");
                    apiUrls.deleteAnnotUrl = url.substring(0, url.indexOf('$')).replaceAll(
                            "http://api.review.example:8003", "https://api.review.example");
                }
                //	update_annot
                tempTables = REVIEW_COLLABORATION_TABLES.getJSONArray("update_annot").toString();
                if (null != tempTables) {
                    url = tempTables.substring(2, tempTables.length() - 2).replaceAll("\\\\", "");
                    apiUrls.updateAnnotUrl = url.substring(0, url.indexOf('$')).replaceAll(
                            "http://api.review.example:8003", "https://api.review.example");
                    // fetching one notation GETs the resource that update_annot PUTs
                    apiUrls.notationUrl = apiUrls.updateAnnotUrl;
                }

            }

        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Looks up the review-session URLs by service key. joinUrl and participantUrl come from the
     * same key, so they hold the same URL.
     */
    public void initTableNames() {
        tableNames.reviewListUrl = ServiceUrlManager.getInstance().getUrl("fcp_documents_share_review_list");
        tableNames.annotUrl = ServiceUrlManager.getInstance().getUrl("fcp_documents_share_review_annot");
        tableNames.participantUrl = ServiceUrlManager.getInstance().getUrl("fcp_documents_share_review_participant");
        tableNames.joinUrl = ServiceUrlManager.getInstance().getUrl("fcp_documents_share_review_participant");
        tableNames.usersUrl = ServiceUrlManager.getInstance().getUrl("fcp_users");
        tableNames.creviewUrl = ServiceUrlManager.getInstance().getUrl("fcp_document_creivew");
    }

    //  add the user to the review session, then join it.
    //  0 or 110009: done; 110015: user limit reached, returns the limit.
    public ArrayList<Integer> joinReviewSession(String access_token, String session, String email) {
        // Returns two integers: a code and a count. Ret 0 or 110009 from the add step, an empty
        // reply, or a reply without a message key all lead on to the PUT with isJoin 1, whose
        // reply is only logged, and the result is [0, 0]. Ret 110015 returns [110015, limit] at
        // once, or goes on with [110015, 0] when the limit cannot be read. A TOKEN_ERROR message
        // returns [2, 0], and any other failure [1, 0], all without joining.
        AppLogger.debug("sr_sync", "############ 6 ##############");
        int code = 0;
        int count = 0;
        ArrayList<Integer> retList = new ArrayList<Integer>();
        try {
            JSONObject postObj = new JSONObject();
            postObj.put("reviewSessionID", session);
            postObj.put("cUserID", email);
            // The add step POSTs the session and the user, with the token sent in the access-token
            // parameter.
            String result = httpHelper.doPost(tableNames.joinUrl, "access-token=" + access_token, postObj.toString());
            AppLogger.debug("sr_sync", "CpdfSR_add jion\t: " + result);
            if ((null != result) && (result.length() > 0)) {
                JSONObject jsonResult;
                try {
                    jsonResult = new JSONObject(result);
                    if (!"0".equals(jsonResult.getString("ret")) && !"110009".equals(jsonResult.getString("ret"))) {
                        if ("110015".equals(jsonResult.getString("ret"))) {
                            code = 110015;
                            try {
                                JSONArray postData = jsonResult.getJSONArray("data");
                                // The limit is read from limitUserCount of the first data element,
                                // as a decimal string.
                                String limit = ((JSONObject) postData.get(0)).getString("limitUserCount");
                                count = Integer.parseInt(limit);

                                retList.add(110015);
                                retList.add(count);
                                return retList;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if ("TOKEN_ERROR".equals(jsonResult.getString("message"))) {
                            retList.add(2);
                            retList.add(0);
                            return retList;
                        } else {
                            retList.add(1);
                            retList.add(0);
                            return retList;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The join PUT is sent even when the add step got no reply.
            JSONObject postObj2 = new JSONObject();
            postObj2.put("reviewSessionID", session);
            postObj2.put("isJoin", 1);

            String ret = httpHelper.doPut(tableNames.joinUrl, "access-token=" + access_token, postObj2.toString());
            AppLogger.debug("sr_sync", "CpdfSR_join\t: " + ret);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
        retList.add(code);
        retList.add(count);
        return retList;
    }

    /**
     * Returns 0 only when the PUT with isJoin 0 answers ret "0"; an empty reply, another ret or
     * any exception gives 1.
     */
    public int leaveReviewSession(String access_token, String session) {
        AppLogger.debug("sr_sync", "############ 7 ##############");
        try {
            JSONObject postObj = new JSONObject();
            postObj.put("reviewSessionID", session);
            postObj.put("isJoin", 0);

            String result = httpHelper.doPut(tableNames.joinUrl, "access-token=" + access_token, postObj.toString());
            AppLogger.debug("sr_sync", "CpdfSR_leave\t: " + result);
            if ((null == result) || (result.length() <= 0)) {
                return 1;
            }
            JSONObject jsonResult = new JSONObject(result);
            if (!"0".equals(jsonResult.getString("ret"))) {
                return 1;
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            return 1;
        }

        return 0;
    }

    public String getStubValue(String access_token, String guid, String timeStamp) {
        AppLogger.debug("sr_sync", "############ 1 ##############");
        return "abc";
    }

    public String getUserAnnots(String userId) {
        AppLogger.debug("sr_sync", "############ 4 ##############");
        // The user ID is appended to the query as it is, without encoding.
        String paramString = "?cUserID=" + userId;
        return httpHelper.doGet(tableNames.usersUrl, paramString);
    }

    /**
     * Fetches the session's items changed since lastBuildDate. It returns the data field on ret
     * "0", the text TOKEN_ERROR for that message, and otherwise the raw reply or "". With no
     * lastBuildDate, an all-zero timestamp is sent.
     */
    public String getAnnotItems(String access_token, String cReviewSessionID, String lastBuildDate) {
        AppLogger.debug("sr_sync", "############ 3 ##############");
        String result = "";
        String str = "0000-00-00 00:00:00";
        if ((null != lastBuildDate) && (!CommonUtil.isEmpty(lastBuildDate))) {
            str = lastBuildDate;
        }
        // Only spaces and colons are percent-encoded, each space as %20 and each colon as %3A;
        // other characters go as they are.
        str = str.replaceAll(" ", "%20");
        str = str.replaceAll(":", "%3A");

        AppLogger.debug("sr_sync", "start getAnnotItem: " + cReviewSessionID + "; " + str);
        String paramString = "?reviewSessionID=" + cReviewSessionID
                + "&lastTime=" + str + "&access-token=" + access_token;
        result = httpHelper.doGet(tableNames.reviewListUrl, paramString);
        if (!CommonUtil.isEmpty(result)) {
            AppLogger.debug("sr_sync", "CpdfSR_getAnnotItem  : " + result);
            JSONObject jsonResult;
            try {
                jsonResult = new JSONObject(result);
                if ("0".equals(jsonResult.getString("ret"))) {
                    result = jsonResult.getString("data");
                } else if ("TOKEN_ERROR".equals(jsonResult.getString("message"))) {
                    result = "TOKEN_ERROR";
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns the annotation data on ret "0", the text "110011" for that ret, "TOKEN_ERROR" for
     * that message, and "" otherwise. Empty replies and other error replies are written to the
     * file log.
     */
    public String getAnnotByName(String access_token, String cReviewSessionID, String cName) {
        AppLogger.debug("sr_sync", "############ 2 ##############");
        String result = "";

        String paramString = "?reviewSessionID=" + cReviewSessionID
                + "&annotName=" + cName + "&access-token=" + access_token;
        String ret = httpHelper.doGet(tableNames.annotUrl, paramString);
        JSONObject jsonResult;
        try {
            if (CommonUtil.isEmpty(ret)) {
                FileLogger.writeLog("sr_sync", "getAnnot return [Empty/TimeOut].");
            } else {
                jsonResult = new JSONObject(ret);
                if ("0".equals(jsonResult.getString("ret"))) {
                    result = jsonResult.getString("data");
                } else if ("110011".equals(jsonResult.getString("ret"))) {
                    result = "110011";
                } else if ("TOKEN_ERROR".equals(jsonResult.getString("message"))) {
                    result = "TOKEN_ERROR";
                    FileLogger.writeLog("sr_sync", "getAnnot return: " + jsonResult.toString());
                } else {
                    FileLogger.writeLog("sr_sync", "getAnnot return: " + jsonResult.toString());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends one annotation to the session. Mode 2 POSTs it without a delFlag. Modes below 2 PUT it
     * with delFlag set to the mode as text, "0" or "1", and modes above 2 also PUT, without a
     * delFlag. On ret "0", the first data element's createTime and updateTime are copied into
     * record.data's serverTime and serverTimeMod. record.data must be set for that, or the
     * exception is caught and false is returned.
     */
    public boolean updateCloudAnnot(String access_token, String cReviewSessionID,
                                    AnnotRecord record, int mode) {
        AppLogger.debug("sr_sync", "############ 8 ##############");
        boolean flag = false;
        AppLogger.debug("sr_sync", "CpdfSR_UpdateAnnot\t" + "item :" + record.itemXml + "\n" + cReviewSessionID + " : " + record.name);
        try {
            JSONObject postObj = new JSONObject();
            postObj.put("reviewSessionID", cReviewSessionID);
            postObj.put("annotName", record.name);
            postObj.put("item", record.itemXml);
            if (mode < 2) {
                postObj.put("delFlag", String.valueOf(mode));
            }
            JSONObject jsonResult;

            AppLogger.debug("sr_sync", "------CpdfSR_UpdateAnnot\t" + "postObj: " + postObj.toString());

            String retJson;
            if (2 == mode) {
                retJson = httpHelper.doPost(tableNames.annotUrl, "access-token=" + access_token, postObj.toString());
            } else {
                retJson = httpHelper.doPut(tableNames.annotUrl, "access-token=" + access_token, postObj.toString());
            }

            AppLogger.debug("sr_sync", "------CpdfSR_UpdateAnnot\t" + "return: " + retJson);
            if (CommonUtil.isEmpty(retJson)) {
                return flag;
            }

            jsonResult = new JSONObject(retJson);
            if ("0".equals(jsonResult.getString("ret"))) {
                // data is itself a JSON array in string form, so it is parsed again before its
                // first element is read.
                JSONArray postData = new JSONArray(jsonResult.getString("data"));
                record.data.serverTime = ((JSONObject) postData.get(0)).getString("createTime");
                record.data.serverTimeMod = ((JSONObject) postData.get(0)).getString("updateTime");
                flag = true;
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }

        return flag;
    }

    /**
     * Rewrites the map file with one key:value line per entry, separated by the platform line
     * separator. A key containing ':' does not read back the same, because loadMapData splits at
     * the first colon.
     */
    public void saveMapData(Map<String, String> items) {
        try {
            String crlf = System.getProperty("line.separator");
            StringBuffer buf = new StringBuffer();

            // false opens the file for overwriting, so entries no longer in items disappear from
            // the file.
            FileWriter fw = new FileWriter(baseDirectory + mapFileName, false);
            Iterator it = items.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> item = (Map.Entry<String, String>) it.next();
                buf.append(item.getKey() + ":" + item.getValue()).append(crlf);
            }

            fw.write(buf.toString());
            fw.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds each key:value line of the map file to current, splitting at the first ':' so values
     * may contain colons, and overwrites existing keys. A missing file is printed and current is
     * left as it was. A line without ':' throws StringIndexOutOfBoundsException, which is not
     * caught here.
     */
    public void loadMapData(Map<String, String> current) {
        try {
            FileInputStream fis = new FileInputStream(baseDirectory + mapFileName);
            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            String str;
            int valueStart;
            while ((str = in.readLine()) != null) {
                valueStart = str.indexOf(':');
                String key = str.substring(0, valueStart);
                String value = str.substring(valueStart + 1);
                current.put(key, value);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes key:v0,v1,v2 for each entry from the first three values of its list. A list with
     * fewer than three values throws IndexOutOfBoundsException, which is not caught. toAnnotData
     * and classifyRemoteItems take the page from index 2 of lists of this shape.
     */
    public void saveStpMapData(Map<String, List<String>> items) {
        try {
            String crlf = System.getProperty("line.separator");
            StringBuffer buf = new StringBuffer();

            FileWriter fw = new FileWriter(baseDirectory + stpMapFileName, false);
            Iterator it = items.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, List<String>> item = (Map.Entry<String, List<String>>) it.next();
                buf.append(item.getKey() + ":"
                        + item.getValue().get(0) + ","
                        + item.getValue().get(1) + ","
                        + item.getValue().get(2)
                ).append(crlf);
            }

            fw.write(buf.toString());
            fw.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses each key:v0,v1,v2 line back into a three-value list. For g1:a,bb,c the key ends at
     * the ':' (index 2), and v0 runs to the first ',', giving a. v1 runs from after that comma to
     * the next comma, searched from one character further on, giving bb, and v2 is the rest, c.
     * The last value may therefore contain commas, but the key may not, because the first ',' is
     * searched from the start of the line.
     */
    public void loadStpMapData(Map<String, List<String>> current) {
        try {
            FileInputStream fis = new FileInputStream(baseDirectory + stpMapFileName);
            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            String str;
            while ((str = in.readLine()) != null) {

                ArrayList<String> keyValue = new ArrayList<String>();

                int outIndex = 0;
                outIndex = str.indexOf(':');
                String cUserID = str.substring(0, outIndex);
                int inIndex = 0;
                inIndex = str.indexOf(',');
                keyValue.add(str.substring(outIndex + 1, inIndex));
                outIndex = 0;
                outIndex = inIndex;
                outIndex++;
                inIndex = str.indexOf(',', outIndex + 1);
                keyValue.add(str.substring(outIndex, inIndex));
                keyValue.add(str.substring(inIndex + 1));
                current.put(cUserID, keyValue);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes the attachment folder that FileAttachmentAnnot.getFilePath writes into, with
     * everything under it; a missing folder is left alone.
     */
    public void clearAttachmentCache() {
        deleteRecursively(new File(baseDirectory + "/Foxit/FoxitAttachment/"));
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links, and requires the base path
     * plus a separator as a prefix. So base/x is inside, while base itself, a sibling such as
     * baseX, and base/../x are not. An IOException while resolving counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes files directly and folders depth first, children before the folder, since
     * File.delete does not remove a non-empty folder. If listFiles returns null, the folder is
     * left in place.
     */
    private void deleteRecursively(File folder) {
        if (!folder.exists()) return;

        if (folder.isFile()) {
            folder.delete();
        } else {
            File[] files = folder.listFiles();
            if (null != files) {
                for (int index = 0; index < files.length; index++) {
                    deleteRecursively(files[index]);
                }

                folder.delete();
            }
        }
    }

    /**
     * Filled by initTableNames and holding empty strings until then.
     */
    class TableNames {
        public String joinUrl = "";
        public String usersUrl = "";
        public String participantUrl = "";
        public String reviewListUrl = "";
        public String annotUrl = "";
        public String creviewUrl = "";
    }

    /**
     * Prefixes set by parseApiUrls; the request methods append review IDs and annotation names to
     * them.
     */
    class ApiUrls {
        public String guestLoginUrl = "";
        public String sendReviewDataUrl = "";
        public String reviewIdUrl = "";
        public String addReviewInfoUrl = "";
        public String reviewListUrl = "";
        public String notationUrl = "";
        public String addAnnotUrl = "";
        public String updateAnnotUrl = "";
        public String deleteAnnotUrl = "";
    }

    /**
     * Counters for one or more sync passes, raised by the merge and collect methods and zeroed by
     * resetSyncCounts.
     */
    class SyncCounts {
        int addedCount;
        int modifiedCount;
        int deletedCount;
    }

    /**
     * Presents an AnnotData read from review XML as the page model's DM_AnnotData. String fields
     * are converted on each call: numbers, colors and geometry are parsed when read, and absent
     * values map to 0, null or the raw string. The subclasses add the type-specific data used by
     * the page's addAnnot and modifyAnnot.
     */
    class AnnotAdapter implements DM_AnnotData {
        protected AnnotData data = null;

        public AnnotAdapter(AnnotData annot) {
            // The data is held by reference, so later changes to it show through the getters.
            data = annot;
        }

        @Override
        public long suppliedProperties() {
            return 36028793797738495L;
        }

        @Override
        public int getPageIndex() {
            // A missing page reads as 0, and a non-numeric one throws NumberFormatException.
            return data.page == null ? 0 : Integer.parseInt(data.page);
        }

        @Override
        public String getType() {
            // Maps the lowercase XML element name to the page model's type name. Three names have
            // fixed mixed-case forms, and the rest get their first letter capitalised, so square
            // becomes Square and ink becomes Ink.
            return "fileattachment".equals(data.type) ? "FileAttachment" : "polyline".equals(data.type) ? "PolyLine" : "freetext".equals(data.type) ? "FreeText" : data.type.substring(0, 1).toUpperCase() + data.type.substring(1);
        }

        @Override
        public DM_RectF getBBox() {
            // A missing rect gives a null box.
            return data.rect == null ? null : annotConverter.parseRect(data.rect);
        }

        /**
         * Colors are hex text with '#', so #FF8000 becomes 0xFF8000 before PdfUtil.swapRedBlue
         * converts it. Free text takes its color only from the rich-text style and is 0 without
         * one. Other types use the color attribute, falling back to the rich-text style and then
         * to 0.
         */
        @Override
        public int getColor() {
            if ("freetext".equals(data.type)) {
                if (data.richTextStyle == null) {
                    return 0;
                } else {
                    String color = annotConverter.getColorFromRichText(data.richTextStyle).replace("#", "");
                    return PdfUtil.swapRedBlue(Integer.parseInt(color, 16));
                }
            } else {
                if (data.color == null) {
                    if (null == data.richTextStyle) {
                        return 0;
                    } else {
                        String color = annotConverter.getColorFromRichText(data.richTextStyle).replace("#", "");
                        return PdfUtil.swapRedBlue(Integer.parseInt(color, 16));
                    }
                } else {
                    String color = data.color.replace("#", "");
                    return PdfUtil.swapRedBlue(Integer.parseInt(color, 16));
                }
            }
        }

        @Override
        public int getOpacity() {
            // Opacity text is a fraction scaled to 0..255 and truncated, so 0.5 gives 127; a
            // missing opacity gives 0.
            return data.opacity == null ? 0 : (int) (Float.parseFloat(data.opacity) * 255);
        }

        @Override
        public float getLineWidth() {
            // A missing width gives 0.
            return data.width == null ? 0 : Float.valueOf(data.width);
        }

        @Override
        public int getFlags() {
            // Flags text goes through annotConverter.parseFlags; missing flags give 0.
            return data.flags == null ? 0 : annotConverter.parseFlags(data.flags);
        }

        @Override
        public String getSubject() {
            return data.subject;
        }

        @Override
        public String getNM() {
            return data.name;
        }

        @Override
        public String getAuthor() {
            return data.title;
        }

        @Override
        public String getCreationDate() {
            return data.creationDate;
        }

        @Override
        public String getModifiedDate() {
            return data.modifiedDate;
        }

        @Override
        public String getContents() {
            // Carriage returns become line feeds, so a\r\nb reads as a, two line feeds, then b.
            // Text without '\r', or null, is returned as it is.
            if ((null != data.contents) && data.contents.contains("\r")) {
                return data.contents.replace((char) 13, '\n');
            }

            return data.contents;
        }

        @Override
        public String getIntent() {
            return data.intent;
        }

        @Override
        public String getBorderStyle() {
            // solid and cloudy both map to S and dash to D; any other style passes through
            // unchanged. The cloud effect of cloudy is reported separately by
            // PolygonAnnot.getBorderEffect.
            if (data.style != null) {
                if ("solid".equals(data.style) || "cloudy".equals(data.style)) {
                    return "S";
                } else if ("dash".equals(data.style)) {
                    return "D";
                } else {
                    return data.style;
                }
            } else {
                return data.style;
            }
        }

        @Override
        public ArrayList<Float> getDashes() {
            // Empty or missing dash text gives null rather than an empty list.
            return (data.dashes == null || data.dashes.length() == 0) ? null : annotConverter.parseDashes(data.dashes);

        }

        @Override
        public String getReplyTo() {
            return data.inReplyTo;
        }

        @Override
        public String getReplyType() {
            return data.replyType;
        }

        @Override
        public String getServerTime() {
            return data.serverTime;
        }

        @Override
        public String getCuserId() {
            return data.userId;
        }

    }

    /**
     * Used for both polyline and polygon items; the vertex text is parsed on each call.
     */
    class PolygonAnnot extends AnnotAdapter implements PolygonAnnotData {

        public PolygonAnnot(AnnotData annot) {
            super(annot);
        }

        @Override
        public ArrayList<PointF> getVertexes() {
            return annotConverter.parseVertices(data.vertices);
        }

        @Override
        public String getLineStartStyle() {
            return data.head;
        }

        @Override
        public String getLineEndStyle() {
            return data.tail;
        }

        @Override
        public int getFillType() {
            // The fill type is 1 whenever an interior-color attribute was present, and 0
            // otherwise.
            return (null == data.interiorColor) ? 0 : 1;
        }

        @Override
        public int getFillColor() {
            // The interior color uses the same '#'-hex form and conversion as getColor.
            return (null == data.interiorColor) ? 0 : PdfUtil.swapRedBlue(Integer.parseInt(data.interiorColor.replace("#", ""), 16));
        }

        @Override
        public String getBorderEffect() {
            // Every style gives the S effect except cloudy, which gives C; with no style the
            // result is null.
            if (null != data.style) {
                if ("cloudy".equals(data.style))
                    return "C";
                else
                    return "S";
            }
            return data.style;
        }

        @Override
        public int getIntensity() {
            // A missing intensity gives 0; otherwise the text must be a whole number.
            return (null == data.intensity) ? 0 : Integer.valueOf(data.intensity);
        }
    }

    class LineAnnot extends AnnotAdapter implements LineAnnotData {
        public LineAnnot(AnnotData annot) {
            super(annot);
        }

        @Override
        public ArrayList<PointF> getEndPoints() {
            ArrayList<PointF> pts = new ArrayList<PointF>();
            // Always two points, start first and end second.
            pts.add(annotConverter.parsePoint(data.start));
            pts.add(annotConverter.parsePoint(data.end));
            return pts;
        }

        @Override
        public ArrayList<String> getLineEndingStyles() {
            ArrayList<String> endStyles = new ArrayList<String>();
            // The head style is the line's start ending and the tail style its end ending, in that
            // order.
            endStyles.add(data.head);
            endStyles.add(data.tail);
            return endStyles;
        }

        @Override
        public boolean hasCaption() {
            // Only the exact text yes turns the caption on.
            return "yes".equals(data.caption);
        }

        @Override
        public long suppliedProperties() {
            return 64425033727L;
        }

    }

    class MarkupAnnot extends AnnotAdapter implements TextMarkupAnnotData {
        public MarkupAnnot(AnnotData annot) {
            super(annot);
        }

        @Override
        public String getType() {
            // strikeout needs the mixed-case name StrikeOut, which the default capitalisation
            // (Strikeout) would not give; the other markup kinds use the default.
            return ("strikeout".equals(data.type)) ? "StrikeOut" : super.getType();
        }

        @Override
        public ArrayList<PointF> getQuadPoints() {
            return annotConverter.parseQuadPoints(data.coords);
        }

    }

    class InkAnnot extends AnnotAdapter implements InkAnnotData {
        public InkAnnot(AnnotData annot) {
            super(annot);
        }

        @Override
        public ArrayList<ArrayList<PointF>> getInkList() {
            // A missing ink list gives an empty list rather than null.
            if (data.inkList == null)
                return new ArrayList<ArrayList<PointF>>();
            return annotConverter.parseInkList(data.inkList);
        }

    }

    /**
     * Free text without a callout. Font name, size and color come from the rich-text style when
     * present, and otherwise from the default style text.
     */
    class TypewriterAnnot extends AnnotAdapter implements TypewriterAnnotData {

        public TypewriterAnnot(AnnotData annot) {
            super(annot);
        }

        @Override
        public String getFontName() {
            return data.richTextStyle == null ? annotConverter.getFontNameFromStyle(data.defaultStyle) : annotConverter.getFontNameFromRichText(data.richTextStyle);
        }

        @Override
        public float getFontSize() {
            return data.richTextStyle == null ? Float.parseFloat(annotConverter.getFontSizeFromStyle(data.defaultStyle)) : Float.parseFloat(annotConverter.getFontSizeFromRichText(data.richTextStyle));
        }

        @Override
        public String getType() {
            return "FreeTextTypewriter";
        }

        @Override
        public int getColor() {
            if (data.richTextStyle == null) {
                String color = annotConverter.getColorFromStyle(data.defaultStyle).replace("#", "");
                // An empty color string gives 0 instead of failing to parse.
                return CommonUtil.isEmpty(color) ? 0 : PdfUtil.swapRedBlue(Integer.parseInt(color, 16));
            } else {
                String color = annotConverter.getColorFromRichText(data.richTextStyle).replace("#", "");
                return CommonUtil.isEmpty(color) ? 0 : PdfUtil.swapRedBlue(Integer.parseInt(color, 16));
            }
        }
    }

    class CalloutAnnot extends AnnotAdapter implements CalloutAnnotData {

        public CalloutAnnot(AnnotData annot) {
            super(annot);
        }

        @Override
        public String getFontName() {
            return data.richTextStyle == null ? annotConverter.getFontNameFromStyle(data.defaultStyle) : annotConverter.getFontNameFromRichText(data.richTextStyle);
        }

        @Override
        public float getFontSize() {
            return data.richTextStyle == null ? Float.parseFloat(annotConverter.getFontSizeFromStyle(data.defaultStyle)) : Float.parseFloat(annotConverter.getFontSizeFromRichText(data.richTextStyle));
        }

        @Override
        public String getType() {
            return "FreeTextCallout";
        }

        @Override
        public int getColor() {
            // Unlike the typewriter form, there is no default-style fallback: without rich text
            // the color is 0.
            if (data.richTextStyle == null) return 0;

            String color = annotConverter.getColorFromRichText(data.richTextStyle).replace("#", "");
            return PdfUtil.swapRedBlue(Integer.parseInt(color, 16));
        }

        @Override
        public DM_PointF getStartPoint() {
            // callout holds comma-separated coordinates. With 1,2,3,4,5,6 the start point is built
            // from the text before the second comma, 1,2.
            int idx1 = data.callout.indexOf(',');
            int idx2 = data.callout.indexOf(',', idx1 + 1);
            PointF in = annotConverter.parsePoint(data.callout.substring(0, idx2));
            return new DM_PointF(in.x, in.y);
        }

        @Override
        public DM_PointF getKneePoint() {
            // The knee is the text between the second and fourth commas, so 1,2,3,4,5,6 gives 3,4.
            int idx1 = data.callout.indexOf(',');
            int idx2 = data.callout.indexOf(',', idx1 + 1);
            int idx3 = data.callout.indexOf(',', idx2 + 1);
            int idx4 = data.callout.indexOf(',', idx3 + 1);
            PointF in = annotConverter.parsePoint(data.callout.substring(idx2 + 1, idx4));
            return new DM_PointF(in.x, in.y);
        }

        @Override
        public DM_PointF getEndPoint() {
            // The end point is the text after the second-to-last comma, so 1,2,3,4,5,6 gives 5,6.
            // Start, knee and end are each located on their own.
            int idx1 = data.callout.lastIndexOf(',');
            int idx2 = data.callout.lastIndexOf(',', idx1 - 1);
            PointF in = annotConverter.parsePoint(data.callout.substring(idx2 + 1));
            return new DM_PointF(in.x, in.y);
        }

        @Override
        public DM_RectF getInnerRect() {
            // Shrinks the bounding box by the fringe insets: left and bottom move inward by
            // adding, right and top by subtracting. With a box from 10 to 110 across and a fringe
            // of 2 on the left and 3 on the right, the inner rect spans 12 to 107. Both rect and
            // fringe must be present.
            DM_RectF ret = new DM_RectF();
            DM_RectF inset = annotConverter.parseRect(data.fringe);
            ret.left = getBBox().left + inset.left;
            ret.bottom = getBBox().bottom + inset.bottom;
            ret.right = getBBox().right - inset.right;
            ret.top = getBBox().top - inset.top;
            return ret;
        }

        @Override
        public int getLineEndingStyle() {
            return 1;
        }

    }

    class TextAnnot extends AnnotAdapter implements NoteAnnotData {

        public TextAnnot(AnnotData annot) {
            super(annot);
        }

        @Override
        public String getIconName() {
            // A missing icon gives "".
            return (null == data.icon) ? "" : data.icon;
        }

        @Override
        public String getModuleName() {
            return "ShareReviewModule";
        }

    }

    class CaretAnnot extends AnnotAdapter implements InsertTextAnnotData {

        public CaretAnnot(AnnotData annot) {
            super(annot);
        }

        @Override
        public String getModuleName() {
            return "ShareReviewModule";
        }

    }

    class StampAnnot extends AnnotAdapter implements StampAnnotData {

        public StampAnnot(AnnotData annot) {
            super(annot);
        }

        @Override
        public String getStampStream() {
            // The appearance text passes through unchanged as the stamp stream; a missing one
            // gives "".
            return (null == data.appearance) ? "" : data.appearance;
        }
    }

    class FileAttachmentAnnot extends AnnotAdapter implements FileAttachmentAnnotData {

        public FileAttachmentAnnot(AnnotData annot) {
            super(annot);
        }

        @Override
        public int getIconType() {
            //	Graph = 0, PaperClip = 1, PushPin = 2, Tag = 3
            if (data.icon.equalsIgnoreCase("Graph")) return 0;
            else if (data.icon.equalsIgnoreCase("PaperClip")) return 1;
            else if (data.icon.equalsIgnoreCase("Tag")) return 3;
            else return 2;
        }

        @Override
        public String getFilePath() {
            // Writes the attachment out when its path is asked for. The path is the attachment
            // folder, then the annotation name, then the file name. If that path does not resolve
            // inside the folder, "" is returned and nothing is written. The hex data decodes to
            // bytes, 2n digits giving n, and the listener writes them; the path is returned only
            // when that write succeeds.
            String attPath = baseDirectory + "/Foxit/FoxitAttachment/" + data.name + "/" + data.fileName;
            if (!isInsideFolder(new File(baseDirectory + "/Foxit/FoxitAttachment/"), new File(attPath))) return "";
            if (listener.writeFile(attPath, Hex.decode(data.fileData))) return attPath;
            return "";
        }

        @Override
        public String getFileName() {
            return data.fileName;
        }

        @Override
        public int getFileSize() {
            // A missing or empty size gives 0. appendItem writes size as the byte count, half the
            // length of the hex string.
            return (null == data.fileSize || data.fileSize.length() < 1) ? 0 : Integer.valueOf(data.fileSize);
        }

        @Override
        public String getCreationTime() {
            return data.fileCreation;
        }

        @Override
        public String getModificationTime() {
            return data.fileModification;
        }

        @Override
        public String getDescription() {
            return "";
        }
    }

    /**
     * Values for createReviewXml; parseReviewInfo sets every field before the file is written.
     */
    class ReviewXmlData {
        public String title;
        public String initiator;
        public String link;
        public String description;
        public String lastBuildDate;
        public String generator;
        public String reviewId;
        public String corporation;
        public String deadline;
        public String displayName;
        public String email;
        public String isAdmin;
        public String reviewerTitle;
        public String versionInfo;
    }


    // ---- the names the review tool calls these by ----

    public void addAnnotToPage(AnnotData data, SyncCallback callback) {
        // Forwards unchanged, so the callback follows addAnnotation's rules, including no answer
        // when no document is open.
        addAnnotation(data, callback);
    }

    public void editAnnotOnPage(AnnotData data, SyncCallback callback) {
        modifyAnnotation(data, callback);
    }

    public void deleteAnnotFromPage(String pageID, String name, String opDate, SyncCallback callback) {
        removeAnnotation(pageID, name, opDate, callback);
    }

    public void addAnnotsInOrder(boolean fullSync, String docKey, ArrayList<AnnotData> addList, ArrayList<AnnotData> chain) {
        // Results reach the listener through notifyResult, or are dropped when there is none.
        notifyResult(fullSync, docKey, addList, chain);
    }

    public void applyDeadline(Document xmlDoc, String deadline, ShareReviewTool listener) {
        updateDeadline(xmlDoc, deadline, listener);
    }

    public void clearCloudCache() {
        clearAttachmentCache();
    }

    public void collectLocalAnnots(String userName, String title, Document xmlDoc, ArrayList<AnnotData> modifyList,
                                   int localCount, Document saveDoc, ShareReviewTool listener) {
        // The same pending-change merge as applyRemoteItems, holding the given tool's lock.
        applyRemoteItems(userName, title, xmlDoc, modifyList, localCount, saveDoc, listener);
    }

    public String fetchToken(String mail) {
        return fetchReviewerInfo(mail);
    }

    public String getAnnotItemsByName(String accessToken, String reviewID, String guid) {
        return fetchNotation(accessToken, reviewID, guid);
    }

    public String getAnnotItemsForDoc(String accessToken, String sessionId, String lastBuildDate) {
        return getAnnotItems(accessToken, sessionId, lastBuildDate);
    }

    public String getReviewUrl() {
        return getDocumentReviewTable();
    }

    public void logDeadline(Document xmlDoc) {
        fillReviewerInfo(xmlDoc);
    }

    public void mergeReviewerDoc(boolean merge2Local, List<AuthorSyncData> changesData, Document remoteDoc, String userName,
                                 Document lastSyncDoc) throws ParseException {
        // Throws ParseException when the remote lastBuildDate or a compared item date cannot be
        // read.
        parseRemoteComments(merge2Local, changesData, remoteDoc, userName, lastSyncDoc);
    }

    public Document parseXml(InputStream inputStream) {
        return readXml(inputStream);
    }

    public AnnotData prepareAnnotData(boolean deletedOnly, AnnotRecord record, Map<String, List<String>> guidMapData) {
        return toAnnotData(deletedOnly, record, guidMapData);
    }

    public void recordAnnotChange(String folder, String xmlPath, DM_Annot annot, int operatorCode, boolean needRecord) {
        // syncAnnot takes the listener's lock, so this needs a manager built with a tool.
        syncAnnot(folder, xmlPath, annot, operatorCode, needRecord);
    }

    public void setDeadline(String deadline) {
        // The two saveDeadline overloads differ: the one-argument form stores the settings value,
        // while this one rewrites the review's entry in CollabSyncData.xml.
        saveDeadline(deadline);
    }

    public void saveDeadline(String reviewID, String deadline, String workState) {
        updateDeadlineAndWorkstate(reviewID, deadline, workState);
    }

    public void sortAnnotRecords(boolean deletedOnly, ArrayList<AnnotRecord> nodes, ArrayList<AnnotData> addList,
                                 ArrayList<AnnotData> modifyList, ArrayList<AnnotData> deleteList, Map<String, List<String>> guidMapData) {
        // The modify and delete lists are what classifyRemoteItems calls sList and tList.
        classifyRemoteItems(deletedOnly, nodes, addList, modifyList, deleteList, guidMapData);
    }

    public String queryReviewersFromDb(String accessToken, String sessionId, String docId) {
        return getStubValue(accessToken, sessionId, docId);
    }
}
