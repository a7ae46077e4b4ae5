/*
 * Runs an e-mail review workflow for the document open in the reader; its touch, draw and JNI
 * hooks do nothing. On open, loadReview may re-import annotations left by an earlier export, then
 * asks the document for a script. Register XML found there is recorded in a sync XML file on
 * external storage, keyed by review id. Without that script, the hex of the document's first id is
 * looked up in the same file to find a master copy elsewhere. exportFdf moves annotations to the
 * master through a temp folder and a preference flag, and openReviewCopy mails a copy to the
 * initiator. reviewData, reviewReady and actionEnabled are shared across these steps, and
 * setCallback must run before a review is loaded.
 */
package com.ralderia.module.emailreview;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.config.PrefStore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.doc.DocView;
import com.ralderia.doc.JniHandler;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.module.ioport.IOP_Module;
import com.ralderia.module.sharedreview.AnnotItem;
import com.ralderia.module.sharedreview.AnnotListDialog;
import com.ralderia.module.sharedreview.ReviewSyncManager;
import com.ralderia.read.ReaderManager;
import com.ralderia.view.dialog.FormDialog;
import com.ralderia.view.dialog.MessageDialog;
import com.ralderia.view.dialog.browser.FileBrowserDialog;
import com.ralderia.view.dialog.common.listener.FileBrowserListener;
import com.ralderia.view.filebrowser.adapter.FileCopyUtil;
import com.ralderia.view.filebrowser.adapter.FileItem;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class EmailReviewTool implements Tool {

    private final String mergeDlgName = "ER_MergeDLG";

    private final String warningDlgName = "ER_WarningDLG";

    private final String identityDlgName = "ER_IdentityDLG";

    private final String docInfoDlgName = "emailreview_docinfo_dlg";

    /**
     * Appended to getBaseDirectory() with no separator of its own. Both the mailed copy and the
     * exported annotation file live directly inside this folder, so clearing it for one also
     * removes the other.
     */
    public final String tempDirName = "ReviewTemp";

    /**
     * Fixed at construction, so every read and write of sync records goes to one file for the
     * tool's lifetime.
     */
    private final String syncFilePath;

    private IdentityDialog identityDialog;
    private EmailIdentityDialog mergeDialog;
    /**
     * Replaced by a new dialog on each showReviewList call.
     */
    AnnotListDialog reviewListDialog;

    private ReaderManager readerController;
    private PrefStore prefs;

    /**
     * Set to false when openReviewCopy or relocateMissingFile starts. Every outcome handler sets
     * it back to true, and isModified reports it.
     */
    private boolean actionEnabled;
    /**
     * Set only once the open document is known to belong to a review. cleanupTempFiles and reset
     * do nothing while it is false.
     */
    private boolean reviewReady;
    /**
     * Mirrors the EmailReview/NeedImportFDF preference. exportFdf sets the preference after a
     * successful export, and loadReview clears it before importing, so the import runs on the next
     * open only.
     */
    private boolean needImportFdf;
    /**
     * Path of the master file that exportFdf opens once the annotations have been exported.
     */
    private String exportPath;
    /**
     * Null when no review e-mail is stored. loadReview then shows the identity-entry dialog before
     * doing any review work.
     */
    private String reviewEmail;
    /**
     * Built as "ID(email)" and set as the annotation author. For example, ID "Ann" with e-mail
     * "a@x" gives "Ann(a@x)".
     */
    private String reviewerIdentity;
    private ReviewInfo reviewData;

    private ReviewSyncManager shareReviewHelper;

    private ReviewCallback callback;

    /**
     * onProceed runs after a register record is accepted for this file. onCancel2 runs when the
     * recorded master path differs from this file, and when the identity dialog is skipped or used
     * to relocate.
     */
    interface ReviewCallback {
        public void onProceed();
        public void onCancel2();
    }

    public EmailReviewTool() {
        this.readerController = AppContext.getInstance().getReader();
        this.prefs = AppContext.getInstance().getPreferences();
        reviewData = new ReviewInfo();
        shareReviewHelper = new ReviewSyncManager();
        // java.io.File collapses the doubled separator produced by the trailing slash here and the
        // leading slash on the next line.
        String fplPath = Environment.getExternalStorageDirectory() + "/Foxit/FoxitSharedReview/";
        syncFilePath = fplPath + "/CollabSyncData.xml";

    }

    /**
     * Holds one review's register data as strings, in the same form written to a sync record.
     * isInitiator is "TRUE" or "FALSE", and readRegisterInfo fixes workState at "1" and
     * reviewerCount at "0".
     */
    class ReviewInfo {
        public String reviewId;
        public String initiator;
        public String invitees;
        public String cc;
        public String sentDate;
        public String pathName;
        public String isInitiator;
        public String reviewerCount;
        public String workState;
        public String type = "EmailReview";

        /**
         * type is the only field with a non-null default, so it is restored rather than nulled.
         */
        public void reset() {
            type = "EmailReview";
            reviewId = null;
            sentDate = null;
            initiator = null;
            invitees = null;
            cc = null;
            pathName = null;
            isInitiator = null;
            reviewerCount = null;
            workState = null;
        }
    }

    /**
     * This and the following hooks are empty or return neutral values: false, 0 or null. The tool
     * takes no part in input or rendering.
     */
    @Override
    public void onActivate() {
    }

    @Override
    public void onDeactivate() {
    }

    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent motionEvent, int i, PointF pointF) {
        return false;
    }

    @Override
    public boolean onTouchEvent(DocView docView, MotionEvent motionEvent, int i, PointF pointF) {
        return false;
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
    }

    @Override
    public int handleEventFromJni(int nEventType, AppParams args, AppParams returnValue) {
        return 0;
    }

    @Override
    public void onDraw(DocView pageView, Canvas canvas) {
    }

    @Override
    public String getName() {
        return "EmailReviewTool";
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        // Null rather than an empty list, so callers must handle a tool with no icons.
        return null;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    /**
     * Clears state from any earlier document before reading preferences. Nothing is marked ready
     * until the script lookup answers.
     */
    public void loadReview() {
        actionEnabled = true;
        reviewReady = false;
        reviewData.reset();

        loadPreferences();

        if (needImportFdf) {
            // The flag is cleared before the import starts, so a failed import is not retried on
            // the next open.
            prefs.putBoolean("EmailReview", "NeedImportFDF", false);

            IOP_Module ioModule = (IOP_Module) AppContext.getInstance().getModuleByName("IOPortModule");
            // This is the same file that exportFdf writes: base directory + tempDirName +
            // "/annotFPF".
            ioModule.importAnnots(shareReviewHelper.getBaseDirectory() + tempDirName + "/annotFPF", new OnResultListener<Integer, Void, Void>() {
                @Override
                public void onResult(boolean success, Integer IServerTool, Void aVoid2, Void aVoid3) {
                    if (success) {
                        AppContext.getInstance().getToastHelper().show(AppResource.getStringFromContext(readerController.getUiHost()
                                        .getContext(), "rv_emailreview_import_successfully", R.string.rv_emailreview_import_successfully)
                        );
                    } else {
                        AppContext.getInstance().getToastHelper().show(AppResource.getStringFromContext(readerController.getUiHost().getContext(), "rv_emailreview_import_failed", R.string.rv_emailreview_import_failed));
                    }
                }
            });
        }

        // the answer is about this document, even when another is current by the time it comes
        final com.ralderia.doc.model.DM_Document document = readerController.getDocManager().getCurrentDoc();
        // Cloud reading files skip the lookup entirely, so reviewReady stays false and no temp
        // cleanup happens for them.
        if (!document.isCloudReadingFile()) {
            document.getJsScript("___RDPHEMAILS___", new AsyncCallback() {
                @Override
                public void onResult(boolean success, Object o, Object o2, Object o3) {
                    final String xmlText = (String) o;
                    // A success with null text falls through both branches, so the document is
                    // treated as not being under review.
                    if (success && xmlText != null) {
                        // Created before any lookup so that findPathByReviewId and appendSyncData
                        // have a file to read.
                        ensureSyncFile();
                        reviewReady = true;

                        // the register data is quoted inside the script
                        int st = xmlText.indexOf("\"");
                        // Takes the text between the first and last double quote. For example, `v
                        // = "<x/>";` gives <x/>. The script must contain two double quotes.
                        int et = xmlText.lastIndexOf("\"");
                        final String path = xmlText.substring(st + 1, et);
                        final String docPath = document.getDocumentInfo().filePath;
                        // With no stored e-mail, the identity dialog comes first. Confirming
                        // imports the register data, and cancelling closes the document.
                        if (reviewEmail == null) {
                            mergeDialog = new EmailIdentityDialog(readerController.getUiHost().getActivity(), 0);
                            mergeDialog.setResultListener(new EmailIdentityDialog.ResultListener() {
                                @Override
                                public void onConfirm() {
                                    importReviewXml(path, docPath);
                                }

                                @Override
                                public void onCancel() {
                                    readerController.closeDocument();
                                }
                            });
                            mergeDialog.showDialog();
                        } else {
                            importReviewXml(path, docPath);
                        }
                    } else if (!success){
                        // This branch handles documents with no register script. It uses the
                        // document's own id array instead.
                        ArrayList<byte[]> ids = document.getIdArray();
                        if (ids == null || ids.size() < 1)  return;

                        //get review id of EmailReview FPF
                        reviewData.reviewId = bytesToHex(ids.get(0));
                        reviewReady = true;

                        final String targetPath = findPathByReviewId(reviewData.reviewId);
                        // Stops when there is no record, or when the record already points at this
                        // very file. Otherwise this file is a copy of a master stored elsewhere.
                        if (targetPath == null || targetPath.equals(document.getDocumentInfo().filePath)) return;

                        if (reviewEmail == null) {
                            mergeDialog = new EmailIdentityDialog(readerController.getUiHost().getActivity(), 0);
                            mergeDialog.setResultListener(new EmailIdentityDialog.ResultListener() {
                                @Override
                                public void onConfirm() {
                                    showIdentityDialog(targetPath);
                                }

                                @Override
                                public void onCancel() {
                                    readerController.closeDocument();
                                }
                            });
                            mergeDialog.showDialog();
                        } else {
                            showIdentityDialog(targetPath);
                        }
                    }
                }

                @Override
                public void setTag(long l) {
                }
            });
        }
    }

    /**
     * The string argument is the register XML cut out of the script, not a file path. Preferences
     * are re-read on entry so that an e-mail just entered in the identity dialog is used as author
     * and for the initiator check.
     */
    private void importReviewXml(final String xmlText, String docPath) {
        loadPreferences();
        AppContext.getInstance().getAnnotConfig().setAuthor(reviewerIdentity);

        try {
            Document doc = DocumentHelper.parseText(xmlText);
            readRegisterInfo(doc, reviewData);
            String pathOfSyncFile = findPathByReviewId(reviewData.reviewId);
            reviewData.pathName = docPath;
            // The stored e-mail must be non-null by this point. Matching the register's initiator
            // marks this user as the initiator.
            if (reviewEmail.equals(reviewData.initiator)) {
                reviewData.isInitiator = "TRUE";
            } else {
                reviewData.isInitiator = "FALSE";
            }
            // A record already exists for this review id. If it names another file, the user is
            // warned and onProceed is not called. If it names this file, the code goes straight on
            // to onProceed without adding a second record.
            if (pathOfSyncFile != null) {
                if (!pathOfSyncFile.equals(docPath)) {
                    callback.onCancel2();
                    final FormDialog dialog = new FormDialog(readerController.getUiHost().getActivity());
                    dialog.getInputView().setVisibility(View.GONE);
                    dialog.getMessageView().setText(AppResource.getStringFromContext(readerController.getUiHost().getContext(), "rv_emailreview_mastorfile_recorded", R.string.rv_emailreview_mastorfile_recorded));
                    dialog.setTitle(AppResource.getStringFromContext(readerController.getUiHost().getContext(), "rv_emailreview_warningdlg_title", R.string.rv_emailreview_warningdlg_title));
                    dialog.getCancelButton().setVisibility(View.GONE);
                    dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismissDialog();
                        }
                    });
                    dialog.showDialog();
                    return;
                }
            } else {
                // This is the first time the review has been seen, so a record is added using the
                // current document path as pathName.
                appendSyncData(reviewData);
            }

            callback.onProceed();
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers three choices: skip keeps the copy open, relocate goes on to find the master file,
     * and close shuts the document. The first two also call onCancel2.
     */
    private void showIdentityDialog(final String path) {
        loadPreferences();
        AppContext.getInstance().getAnnotConfig().setAuthor(reviewerIdentity);

        identityDialog = new IdentityDialog(readerController.getUiHost().getActivity(), 0);
        identityDialog.setResultListener(new IdentityDialog.IdentityDialogListener() {
            @Override
            public void onSkip() {
                callback.onCancel2();
            }

            @Override
            public void onRelocate() {
                callback.onCancel2();
                relocateMissingFile(true);
            }

            @Override
            public void onClose() {
                readerController.closeDocument();
            }
        });
        identityDialog.showDialog();
    }

    private void loadPreferences() {
        // Defaults differ on purpose. ReviewEmail is null here so loadReview can detect a missing
        // identity, but "" below so the author text never contains "null". Empty preferences give
        // "()".
        reviewEmail = prefs.getString("ShareReviewModule", "ReviewEmail", null);
        needImportFdf = prefs.getBoolean("EmailReview", "NeedImportFDF", false);
        reviewerIdentity = prefs.getString("ShareReviewModule", "ReviewerID", "") + "("
                + prefs.getString("ShareReviewModule", "ReviewEmail", "") + ")";
    }

    /**
     * Reads children of the root element named "regeister", as the register XML spells it. A
     * missing node gives whatever selectText returns for it.
     */
    private void readRegisterInfo(Document doc, ReviewInfo data) {
        data.reviewId = shareReviewHelper.selectText(doc, "/regeister/reviewID");
        data.type = "EmailReview";
        data.sentDate = shareReviewHelper.selectText(doc, "/regeister/sentDate");
        data.initiator = shareReviewHelper.selectText(doc, "/regeister/initiator");
        data.invitees = shareReviewHelper.selectText(doc,"/regeister/invitees");
        data.cc = shareReviewHelper.selectText(doc, "/regeister/cc");
        data.workState = "1";
        data.reviewerCount = "0";
    }

    /**
     * Only a missing file is created, with an empty CollabSyncData root, so existing records are
     * never overwritten here.
     */
    private void ensureSyncFile() {
        File file = new File(syncFilePath);
        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            Document syncData = DocumentHelper.createDocument();
            syncData.addElement("CollabSyncData");
            shareReviewHelper.saveXml(file, syncData);
        }
    }

    /**
     * Returns the pathName of the first record whose reviewID matches, or null when no record
     * matches or readXml yields no document. A missing file leaves the stream null, which is
     * passed on to readXml. reviewId must be non-null.
     */
    private String findPathByReviewId(String reviewId) {
        String path = null;

        FileInputStream input = null;
        File file = new File(syncFilePath);
        try {
            input = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Document doc = shareReviewHelper.readXml(input);
        if (doc == null) return path;

        List<? extends Node> nodeList = doc.selectNodes("/CollabSyncData/SyncData");
        for (Node node : nodeList) {
            Element element = (Element) node;
            if (reviewId.equals(element.elementText("reviewID"))) {
                path = element.elementText("pathName");
                break;
            }
        }
        return path;
    }

    private void appendSyncData(ReviewInfo data) {
        File file = new File(syncFilePath);

        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Document doc = shareReviewHelper.readXml(input);
        if (doc == null) return;

        // index is the count of records already present, so the first record gets "0" and the
        // third gets "2".
        int count = 0;
        List<? extends Node> nodeSetIndex = doc.selectNodes("/CollabSyncData/SyncData");
        if (nodeSetIndex != null) {
            count = nodeSetIndex.size();
        }

        Element root = doc.getRootElement();
        Element sync = root.addElement("SyncData");
        sync.addElement("index").setText(String.valueOf(count));
        // commentServer, commentSource and deadDate are written empty. from, to and cc also stay
        // empty when the matching field is null.
        sync.addElement("commentServer");
        sync.addElement("type").setText(data.type);
        sync.addElement("commentSource");
        sync.addElement("reviewID").setText(data.reviewId);
        sync.addElement("pathName").setText(data.pathName);
        sync.addElement("sentDate").setText(data.sentDate);
        sync.addElement("deadDate");
        Element fromElement = sync.addElement("from");
        if (data.initiator != null) {
            fromElement.setText(data.initiator);
        }
        Element toElement = sync.addElement("to");
        if (data.invitees != null) {
            toElement.setText(data.invitees);
        }
        Element ccElement = sync.addElement("cc");
        if (data.cc != null) {
            ccElement.setText(data.cc);
        }
        Element revElement = sync.addElement("numReviewers");
        // String.valueOf turns a null field into the text "null", so both values are expected to
        // be set by readRegisterInfo first.
        revElement.setText(String.valueOf(data.reviewerCount));
        Element wsElement = sync.addElement("workstate");
        wsElement.setText(String.valueOf(data.workState));
        Element initiatorElement = sync.addElement("isInitiator");
        initiatorElement.setText(data.isInitiator);


        // The whole document is written back, including the new record.
        shareReviewHelper.saveXml(file, doc);
    }

    /**
     * Finds the first record with this review id and writes the new path into its pathName.
     * Nothing is saved when no record matches or the file cannot be read.
     */
    private void updatePathName(String path, String reviewId) {
        FileInputStream input = null;
        File file = new File(syncFilePath);
        try {
            input = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Document doc = shareReviewHelper.readXml(input);
        if (doc == null) return;

        List<? extends Node> nodeList = doc.selectNodes("/CollabSyncData/SyncData");
        Element element = null;
        for (Node node : nodeList) {
            Element candidate = (Element) node;
            if (reviewId.equals(candidate.elementText("reviewID"))) {
                element = candidate;
                break;
            }
        }
        if (element != null) {
            if (!path.equals(element.element("pathName"))) {
                Element pathElement = element.element("pathName");
                pathElement.setText(path);
                shareReviewHelper.saveXml(file, doc);
            }
        }
    }

    /**
     * Works like findPathByReviewId but returns "" instead of null. relocateMissingFile can then
     * build a File directly: new File("") does not exist, so the master-not-found dialog is shown.
     */
    private String getPathFromSyncFile(String reviewId) {
        FileInputStream input = null;
        File file = new File(syncFilePath);
        try {
            input = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Document doc = shareReviewHelper.readXml(input);
        if (doc == null) return "";

        List<? extends Node> nodeList = doc.selectNodes("/CollabSyncData/SyncData");
        for (Node node : nodeList) {
            Element element = (Element) node;
            if (reviewId.equals(element.elementText("reviewID"))) {
                return element.elementText("pathName");
            }
        }
        return "";
    }

    /**
     * Takes a file path and works on its parent folder. For example, ".../ReviewTemp/report.pdf"
     * clears ".../ReviewTemp". The folder is created if missing, then each entry directly inside
     * it is deleted; File.delete removes files and empty subfolders only. The path must contain a
     * '/'.
     */
    private void clearDirectory(String path) {
        path = path.substring(0, path.lastIndexOf('/'));
        File tempDir = new File(path);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        File[] files = tempDir.listFiles();
        for (File f : files) {
            f.delete();
        }
    }

    /**
     * Clears the temp folder, then posts event type 1 whose data key 1 is the temp path. A
     * successful result is taken to mean a copy now exists there, and that copy is mailed to the
     * initiator.
     */
    public void openReviewCopy() {
        actionEnabled = false;

        String docPath = readerController.getDocManager().getCurrentDoc().getDocumentInfo().filePath;
        // The path keeps the leading '/' of the file name, so "/docs/plan.pdf" becomes base +
        // "ReviewTemp/plan.pdf".
        final String tempPath = shareReviewHelper.getBaseDirectory() + tempDirName
                + docPath.substring(docPath.lastIndexOf('/'), docPath.length());
        clearDirectory(tempPath);
        DM_Event event = new DM_Event();
        event.mType = 1;
        event.mDatas = new AppParams();
        event.mDatas.setValue(1, tempPath);
        this.readerController.getEventManager().postEvent(1, "EmailReviewTool", event, this.readerController.getDocManager().getCurrentDoc(), new DM_Event.EventCallback() {
            @Override
            public void onEventFinished(DM_Event event, boolean result, int pageIndex, DM_Page pageImpl) {
                if (result) {
                    JniHandler handler = readerController.getDocManager().getCurrentDoc().getSecurityHandler();
                    // RMS-protected documents are encrypted to a sibling file, which is then
                    // copied over the plain copy before mailing.
                    if (handler != null && handler.getName().equals("MicrosoftRms")) {
                        final com.ralderia.security.rms.RmsSecurityHandler rmsHandler = (com.ralderia.security.rms.RmsSecurityHandler) handler;

                        final File file = new File(tempPath + "encrypt");
                        try {
                            // Creates the encryption target up front. A failure here is only
                            // printed, and encryption is still attempted.
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        rmsHandler.getRmsManager().encryptFile(tempPath, tempPath + "encrypt", new AsyncCallback() {
                            @Override
                            public void setTag(long l) {
                            }

                            @Override
                            public void onResult(boolean success, Object aVoid, Object aVoid2, Object aVoid3) {
                                if (success) {
                                    FileCopyUtil.deleteFile(tempPath);
                                    File target = new File(tempPath);
                                    if (FileCopyUtil.copyFile(file, target)) {
                                        actionEnabled = true;
                                        // Mailing is posted to the main handler, which sends the
                                        // mail from the main thread even though it is launched
                                        // from the encryption callback.
                                        AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppContext.getInstance().getEmailHelper().sendEmail(readerController.getUiHost().getActivity(),
                                                        tempPath, reviewData.initiator,
                                                        "", "", "", "");
                                            }
                                        });
                                    } else {
                                        actionEnabled = true;
                                        AppContext.getInstance().getToastHelper().show(AppResource.getResourceId(AppResource.R2.string, "rv_emailreview_copyfile_faild",
                                                R.string.rv_emailreview_copyfile_faild));
                                    }
                                } else {
                                    actionEnabled = true;
                                    AppContext.getInstance().getToastHelper().show(AppResource.getResourceId(AppResource.R2.string, "rv_emailreview_copyfile_faild",
                                            R.string.rv_emailreview_copyfile_faild));
                                }
                            }
                        });
                    } else {
                        actionEnabled = true;
                        // Only the initiator is passed as a recipient. The remaining arguments are
                        // empty strings.
                        AppContext.getInstance().getEmailHelper().sendEmail(readerController.getUiHost().getActivity(),
                                tempPath, reviewData.initiator,
                                "", "", "", "");
                    }
                } else {
                    actionEnabled = true;
                    AppContext.getInstance().getToastHelper().show(AppResource.getResourceId(AppResource.R2.string, "rv_emailreview_copyfile_faild",
                            R.string.rv_emailreview_copyfile_faild));
                }
            }
        });
    }
    public void setCallback(ReviewCallback callback) {
        this.callback = callback;
    }
    public boolean isReviewReady() {
        return reviewReady;
    }
    /**
     * Rewrites the sync record of the current review, using the review id found by the last
     * loadReview.
     */
    public void updatePathForReview(String path) {
        updatePathName(path, reviewData.reviewId);
    }
    /**
     * needImportFdf is re-read because, if an export is waiting to be imported, the temp folder
     * still holds annotFPF and must survive. The '/' check keeps clearDirectory away from paths it
     * cannot split.
     */
    public void cleanupTempFiles() {
        if (reviewReady) {
            loadPreferences();
            String docPath = readerController.getDocManager().getCurrentDoc().getDocumentInfo().filePath;
            if (docPath.contains("/") && !needImportFdf) {
                clearDirectory(shareReviewHelper.getBaseDirectory() + tempDirName
                        + docPath.substring(docPath.lastIndexOf('/'), docPath.length()));
            }
        }
    }
    /**
     * Does nothing unless a review was loaded. Clearing the author keeps annotations on the next
     * document from carrying this reviewer's identity.
     */
    public void reset() {
        if (reviewReady) {
            reviewReady = false;

            reviewEmail = null;
            reviewData.reset();
            AppContext.getInstance().getAnnotConfig().setAuthor("");
        }
    }

    /**
     * If the recorded master file exists, annotations are exported and the master is opened
     * straight away. Otherwise the user is told it is missing and may pick a PDF. closeOnCancel is
     * true from the identity dialog, so declining there closes the copy.
     */
    public void relocateMissingFile(final boolean closeOnCancel) {
        actionEnabled = false;
        exportPath = null;

        ((FragmentActivity) readerController.getUiHost()
                .getActivity()).getSupportFragmentManager();

        // Returns "" when no record matches. The exists() check below then fails, and the
        // not-found dialog is shown.
        exportPath = getPathFromSyncFile(reviewData.reviewId);
        File file = new File(exportPath);

        if (!file.exists()) {
            final MessageDialog dialog = new MessageDialog(readerController.getUiHost().getActivity(),
                    AppResource.getStringFromContext(readerController.getUiHost().getActivity(), "rv_emailreview_mastorfile_notfound", R.string.rv_emailreview_mastorfile_notfound));
            dialog.showDialog();
            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismissDialog();
                    final FileBrowserDialog browser = new FileBrowserDialog(readerController.getUiHost().getActivity(), AppFileUtil.getSDPath());
                    browser.setFileFilter(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            // Shows directories and readable, non-hidden files whose suffix is
                            // "pdf" in any case.
                            if (file.isHidden() || !file.canRead())
                                return false;

                            // A name without '.' yields the whole name as its suffix. For example,
                            // "notes" gives "notes", which is rejected unless it is a directory.
                            String suffix = file.getName().substring(file.getName().lastIndexOf('.') + 1);

                            if (!file.isFile() || suffix.equalsIgnoreCase("pdf"))
                                return true;
                            else
                                return false;
                        }
                    });
                    browser.setTitle(AppResource.getStringFromContext(AppContext.getInstance().getApplicationContext(), "rv_emailreview_filebrowser_title",
                            R.string.rv_emailreview_filebrowser_title));
                    browser.setButtons(5L);
                    browser.setButtonEnabled(false, 4L);
                    browser.setListener(new FileBrowserListener() {
                        @Override
                        public void onBackClick() {
                        }

                        @Override
                        public void onResult(long type) {
                            // Result 4 is handled as picking a file and 1 as leaving the browser.
                            // Any other result leaves actionEnabled false.
                            if (type == 4L) {
                                browser.dismiss();

                                final List<FileItem> attachList = browser.getSelectedFiles();
                                // Only the first selected item is used, and at least one must be
                                // selected. Its path is saved to the sync record before the
                                // export.
                                String path = attachList.get(0).path;
                                updatePathForReview(path);
                                EmailReviewTool.this.exportFdf(path);

                            } else if (type == 1L) {
                                browser.dismiss();
                                actionEnabled = true;
                            }
                        }
                    });
                    browser.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                browser.dismiss();
                                actionEnabled = true;
                            }
                            // Returns true for every key, so the browser consumes all key events,
                            // not only Back.
                            return true;
                        }
                    });
                    browser.showDialog();
                }
            });
            dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionEnabled = true;
                    dialog.dismissDialog();

                    if (closeOnCancel) {
                        readerController.closeDocument();
                    }
                }
            });
            // Dismissing the dialog any other way behaves the same as pressing Cancel.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    actionEnabled = true;
                    dialog.dismissDialog();

                    if (closeOnCancel) {
                        readerController.closeDocument();
                    }
                }
            });
        } else {
            exportFdf(null);
        }
    }

    /**
     * A non-null path replaces exportPath, which is how a file picked in the browser becomes the
     * master to open.
     */
    private void exportFdf(String path) {

        if (path != null) {
            exportPath = path;
        }

        String tpath = shareReviewHelper.getBaseDirectory() + tempDirName + "/annotFPF";
        // Clearing empties the whole ReviewTemp folder, since clearDirectory works on the parent
        // of annotFPF. This also removes any mailed copy left there.
        clearDirectory(tpath);

        IOP_Module ioModule = (IOP_Module) AppContext.getInstance().getModuleByName("IOPortModule");
        ioModule.exportAnnots(tpath, new OnResultListener<Void, Void, Void>() {
            @Override
            public void onResult(boolean result, Void aVoid, Void aVoid2, Void aVoid3) {
                if (result) {
                    // The flag is stored before the master opens. Its loadReview then imports
                    // annotFPF and clears the flag.
                    prefs.putBoolean("EmailReview", "NeedImportFDF", true);
                    actionEnabled = true;
                    // Chooses how the master is opened, depending on whether exportPath is a
                    // content file.
                    boolean isCloud = AppFileUtil.isContentFile(exportPath);
                    readerController.openDocument(exportPath, isCloud);
                } else {
                    actionEnabled = true;
                    AppContext.getInstance().getToastHelper().show(AppResource.getResourceId(AppResource.R2.string, "rv_emailreview_export_faild",
                            R.string.rv_emailreview_export_faild));
                }
            }
        });
    }

    /**
     * Builds the reviewer items and the five-entry link list. It stores them through
     * ReviewSyncManager.setPendingReviews, then hands the same lists to a new dialog.
     */
    public void showReviewList(String reviewId) {
		ArrayList<String> linkList = new ArrayList<String>();
		ArrayList<AnnotItem> selectedAuthorList = buildReviewerList(reviewId, linkList);
		ReviewSyncManager.setPendingReviews(linkList, selectedAuthorList);

		reviewListDialog = new AnnotListDialog(readerController.getUiHost().getActivity());
		reviewListDialog.setAuthorList(selectedAuthorList);
		reviewListDialog.setLinkList(linkList);
		if (reviewId != null) {
			reviewListDialog.setOption(0x00000001, true);
		} else {
			reviewListDialog.setOption(0x00000001, true);
		}
		reviewListDialog.showDialog();
	}

    /**
     * Chooses the data source. An explicit id, or no current path, means reading the sync record.
     * Otherwise the loaded reviewData is used. With neither id, an empty list is returned and
     * linkList stays empty.
     */
    private ArrayList<AnnotItem> buildReviewerList(String reviewId, ArrayList<String> linkList) {
        ArrayList<AnnotItem> selectedAuthorList = new ArrayList<AnnotItem>();
        if (reviewId != null || reviewData.reviewId != null) {
            if (reviewId != null || reviewData.pathName == null) {
                FileInputStream input = null;
                File file = new File(syncFilePath);
                try {
                    input = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                Document doc = shareReviewHelper.readXml(input);
                if (doc == null) return selectedAuthorList;

                List<? extends Node> nodeList = doc.selectNodes("/CollabSyncData/SyncData");
                for (Node node : nodeList) {
                    Element element = (Element) node;
                    // The explicit id wins. Otherwise the loaded review's id is looked up, and a
                    // miss leaves both lists empty.
                    if ((reviewId != null ? reviewId : reviewData.reviewId).equals(element.elementText("reviewID"))) {
                        fillReviewerList(selectedAuthorList, linkList, element);
                        break;
                    }
                }
            } else {
                fillReviewerList(selectedAuthorList, linkList, null);
            }
        }
        return selectedAuthorList;
    }

    /**
     * The first item is always the initiator. Invitees follow, split on ';': "a;b;c" gives a, b
     * and c, and "a;b;" adds a final empty item. A leading ';' makes indexOf return 0, which stops
     * the loop, so ";a" stays a single item. linkList receives the base name, full path, sent
     * date, an empty string and work state, in that order.
     */
    private void fillReviewerList(ArrayList<AnnotItem> reviewerList, ArrayList<String> linkList, Element element) {
        if (element == null) {
            AnnotItem authorItem = new AnnotItem();
            authorItem.email = reviewData.initiator;
            authorItem.isInitiator = true;
            reviewerList.add(authorItem);

            String to = reviewData.invitees;
            if (to != null && to.length() > 0) {
                int start = 0;
                int end = to.indexOf(';', start);
                while (end > 0) {
                    String aulistItem = to.substring(start, end);
                    AnnotItem item = new AnnotItem();
                    item.isInitiator = false;
                    item.email = aulistItem;
                    reviewerList.add(item);
                    start = end + 1;
                    end = to.indexOf(';', start);
                }

                String aulistItem = to.substring(start, to.length());
                AnnotItem item = new AnnotItem();
                item.isInitiator = false;
                item.email = aulistItem;
                reviewerList.add(item);
            }

            // Removes the folder and the last extension. For example, "/r/plan.v2.pdf" gives
            // "plan.v2". The path needs a '.' after its last '/'.
            linkList.add(reviewData.pathName.substring(reviewData.pathName.lastIndexOf('/') + 1,
                    reviewData.pathName.lastIndexOf('.')));
            linkList.add(reviewData.pathName);
            linkList.add(reviewData.sentDate);
            linkList.add("");
            linkList.add(reviewData.workState);
        } else {
            AnnotItem authorItem = new AnnotItem();
            authorItem.email = element.elementText("from");
            authorItem.isInitiator = true;
            reviewerList.add(authorItem);

            String to = element.elementText("to");
            if (to != null && to.length() > 0) {
                int start = 0;
                int end = to.indexOf(';', start);
                while (end > 0) {
                    String aulistItem = to.substring(start, end);
                    AnnotItem item = new AnnotItem();
                    item.isInitiator = false;
                    item.email = aulistItem;
                    reviewerList.add(item);
                    start = end + 1;
                    end = to.indexOf(';', start);
                }

                String aulistItem = to.substring(start, to.length());
                AnnotItem item = new AnnotItem();
                item.isInitiator = false;
                item.email = aulistItem;
                reviewerList.add(item);
            }

            String pathName = element.elementText("pathName");
            linkList.add(pathName.substring(pathName.lastIndexOf('/') + 1, pathName.lastIndexOf('.')));
            linkList.add(pathName);
            linkList.add(element.elementText("sentDate"));
            linkList.add("");
            linkList.add(element.elementText("workstate"));
        }
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first. For example, {0x0A, 0xFF} gives
     * "0AFF", and an empty array gives "".
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        char[] hexChars = new char[bytes.length * 2];
        int v;
        int count = 0;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[count++] = hexArray[v >>> 4];
            hexChars[count++] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns actionEnabled. It is false before the first loadReview, and from the start of
     * openReviewCopy or relocateMissingFile until their outcome handlers run.
     */
    public boolean isModified() {
        return actionEnabled;
    }

    // ---- the names the e-mail review module calls these by ----

    public void onDocumentOpened() {
        loadReview();
    }

    public void onDocumentWillClose() {
        cleanupTempFiles();
    }

    public void resetReview() {
        reset();
    }

    public boolean isReviewing() {
        return isReviewReady();
    }

    /** The reviewer's title in the review (the document's review title). */
    public void setReviewTitle(String title) {
        // This goes into the same preference section as ReviewerID and ReviewEmail, but
        // loadPreferences does not read it into reviewerIdentity.
        prefs.putString("ShareReviewModule", "ReviewTitle", title);
    }
}
