/*
 * Stand-in for the native PDF engine behind com.ralderia.doc.nativ.DN_Core, whose library can't be
 * had: a Robolectric shadow of DN_Core's native methods (registered in
 * src/test/resources/robolectric.properties) that does the work with Apache PDFBox on the real file.
 * Documents are kept open per uuid, the id that every call after openDocumentImp names them by.
 * Like the engine, it reaches into the Java objects it is handed (DM_Page, DM_Annot, DM_TextPage)
 * by member name, and calls back into the IDN_AppProvider given at open: file reads for a document
 * that comes through an IAppFileAccess, names for annotations that have none, the date on save, a
 * form's submission (the form filler's submit events).
 * The app's events (handleJniEventImp) change the document: annotations (add, change, remove, read
 * from the event's undo item), form fields ("Widget"), attachments ("FileAttachment"), and answer
 * where a link goes ("Link") and what a screen annotation plays ("Screen"), save a copy of the
 * document (the e-mail review's "EmailReviewTool") and move annotations out to and in from an FDF
 * file ("IOPort"). The document's JavaScript runs in DocScripts: on open (form event 46), after a
 * field's value changes, and for the JS core's pin events ("JSCoreToolHandler", type 101).
 *
 * Result codes: 0 done; 1 the file can't be read or written; 2 not a PDF (or damaged); 5 a password
 * is needed or the one given is wrong; 6 no such document, page or item; 105 a DRM document refused.
 */
package com.ralderia.doc.nativ;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AppResult;
import com.ralderia.app.common.IAppFileAccess;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_TextPage;
import com.ralderia.doc.model.DM_UndoItem;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.robolectric.annotation.RealObject;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderEffectDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionSubmitForm;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationPopup;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(DN_Core.class)
public class ShadowDN_Core {
    static final int OK = 0;
    static final int ERR_FILE = 1;
    static final int ERR_FORMAT = 2;
    static final int ERR_PASSWORD = 5;
    static final int ERR_PARAM = 6;

    /** Reads through an IAppFileAccess go in blocks of this size. */
    private static final int READ_BLOCK = 64 * 1024;

    /** One open document. */
    private static class OpenDoc {
        PDDocument pdf;
        PDFRenderer renderer;
        String password;
        IDN_AppProvider provider;
        final Map<Integer, PageText> texts = new HashMap<Integer, PageText>();
        int currentPage = -1;
        int currentAnnot = -1;
        /** The file it was opened from; null for one read through a file access. */
        String path;
        /** The form field being filled in (its widget's name) and its value when it was selected. */
        String focusName;
        String focusValue;
        /** Whether the app lets the form be filled in (form event 46). */
        boolean fillable = true;
        /** For a DRM-protected connected document: the rights its handler granted; null otherwise. */
        Integer drmPermission;
        boolean drmOwner;
        /** The document's JavaScript (made when first needed). */
        private DocScripts scripts;

        DocScripts scripts() {
            if (scripts == null) {
                scripts = new DocScripts(provider);
            }
            return scripts;
        }

        OpenDoc(PDDocument pdf, String password, IDN_AppProvider provider) {
            this.password = password;
            this.provider = provider;
            setPdf(pdf);
        }

        void setPdf(PDDocument pdf) {
            this.pdf = pdf;
            this.renderer = new PDFRenderer(pdf);
            texts.clear();
        }

        PageText text(int pageIndex) throws IOException {
            PageText text = texts.get(pageIndex);
            if (text == null) {
                text = PageText.read(pdf, pageIndex);
                texts.put(pageIndex, text);
            }
            return text;
        }

        boolean hasPage(int pageIndex) {
            return pageIndex >= 0 && pageIndex < pdf.getNumberOfPages();
        }
    }

    private static final Map<String, OpenDoc> documents = new ConcurrentHashMap<String, OpenDoc>();

    // ---------------------------------------------------------------- open, properties, close

    /**
     * OpenDocumentTask hands over (file type, null, null, file path, file access, cache path, uuid,
     * password, null, null, null, the modules' data, provider): the values do not match the
     * parameter names, so they are named here by what they carry. A document with a file access is
     * read through the provider (its schema first, which tells the access the file's size, then its
     * size and its blocks); any other is read from the path.
     */
    @Implementation
    protected int openDocumentImp(int fileType, String unused1, String unused2, String filePath,
            IAppFileAccess access, String cachePath, String uuid, String password,
            String unused3, String unused4, String unused5, AppParams modulesData, IDN_AppProvider provider) {
        byte[] data;
        if (access != null) {
            int ret = provider.ndkFileGetSchema(access, new AppResult(), uuid);
            if (ret != OK) {
                return ret;
            }
            int size = provider.ndkFileGetSize(access);
            data = new byte[size];
            for (int offset = 0; offset < size; offset += READ_BLOCK) {
                byte[] block = provider.ndkFileReadBlock(access, offset, Math.min(READ_BLOCK, size - offset));
                if (block == null) {
                    return ERR_FILE;
                }
                System.arraycopy(block, 0, data, offset, block.length);
            }
        } else {
            if (filePath == null || !new File(filePath).isFile()) {
                return ERR_FILE;
            }
            try {
                data = Files.readAllBytes(new File(filePath).toPath());
            } catch (IOException e) {
                return ERR_FILE;
            }
        }

        String pass = password != null ? password : "";
        PDDocument pdf;
        try {
            pdf = Loader.loadPDF(data, pass);
        } catch (InvalidPasswordException e) {
            return ERR_PASSWORD;
        } catch (IOException e) {
            return ERR_FORMAT;
        }
        OpenDoc opened = new OpenDoc(pdf, pass, provider);
        opened.path = access == null ? filePath : null;
        int drm = openDrm(opened);
        if (drm != OK) {
            close(pdf);
            return drm;
        }
        OpenDoc old = documents.put(uuid, opened);
        if (old != null) {
            close(old.pdf);
        }
        return OK;
    }

    /** The connected-document entries of the document information dictionary (the stand-in's format). */
    static final String CPDF_DOC_ID = "CPDFDocID";
    static final String CPDF_VERSION_ID = "CPDFVersionID";
    static final String CPDF_DRM = "CPDFDrm";
    /** When the offline use of a DRM document began (UTC, yyyy-MM-ddTHH:mm:ss); the open's time when the file does not say. */
    static final String CPDF_OFFLINE_START = "CPDFOfflineStart";
    /** The code a DRM document's refusal gives (as the app's handler refuses). */
    static final int ERR_DRM_REFUSED = 105;

    /**
     * A DRM-protected connected document (CPDFDrm "true") opens only through the app's "CPDFDrm"
     * handler, as the engine asks it: the rights come from the service (mode 1), then the handler
     * opens the document (request 3) and hands back its content key, the rights granted and
     * whether the user owns it. A handler's refusal is the open's error; no content key is error 5.
     * When the rights allow offline use (slot 4, for the days in slot 5), the handler is asked
     * (request 7) whether it has run out since it began; if so the document is refused.
     * The stand-in's documents are not encrypted, so the key itself is not used.
     */
    private static int openDrm(OpenDoc doc) {
        PDDocumentInformation info = doc.pdf.getDocumentInformation();
        if (!"true".equals(info.getCustomMetadataValue(CPDF_DRM))) {
            return OK;
        }
        String docId = info.getCustomMetadataValue(CPDF_DOC_ID);
        AppParams in = new AppParams();
        in.setValue(1, docId);
        in.setValue(2, 1);
        doc.provider.ndkHandleEventFromJni(3, CPDF_DRM, 100, in, new AppParams());
        in = new AppParams();
        in.setValue(1, docId);
        AppParams out = new AppParams();
        int ret = doc.provider.ndkHandleEventFromJni(3, CPDF_DRM, 3, in, out);
        if (ret != OK) {
            return ret;
        }
        String key = (String) out.getValue(1);
        if (key == null || key.isEmpty()) {
            return ERR_PASSWORD;
        }
        doc.drmPermission = (Integer) out.getValue(2);
        doc.drmOwner = Boolean.TRUE.equals(out.getValue(3));
        if (Boolean.TRUE.equals(out.getValue(4))) {
            String start = info.getCustomMetadataValue(CPDF_OFFLINE_START);
            in = new AppParams();
            in.setValue(1, start != null ? start
                    : LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
            in.setValue(2, out.getValue(5));
            AppParams expired = new AppParams();
            doc.provider.ndkHandleEventFromJni(3, CPDF_DRM, 7, in, expired);
            if (Boolean.TRUE.equals(expired.getValue(1))) {
                return ERR_DRM_REFUSED;
            }
        }
        return OK;
    }

    /**
     * Fills the 16 slots OpenDocumentTask and ReloadSecurityTask read: 1 page count, 2 has an XFA
     * form (0/1), 3 has form fields (0/1), 4 opened as owner, 5 the file's permission bits (P; -1
     * when not encrypted), 6 the page sizes in points as shown (crop box, turned by /Rotate), 7 the
     * security handler's name (the /Filter, "Standard" for passwords; null when not encrypted), 8
     * the permissions granted (-1 = all, for the owner or an unencrypted file), 9 the security type
     * (0 none, 1 password, 2 another handler), 10 permissions left by signatures (-1), 11 the file's
     * /ID strings, 12-14 connected-document ids (12 none; 13, 14 the CPDFDocID and CPDFVersionID of the
     * document information; for a DRM document 4, 7, 8 and 9 are what its handler granted), 15 signature type (0 unsigned, 1 signed), 16
     * the page labels (page numbers "1".."n" when the file sets none).
     */
    @Implementation
    protected int getDocumentPropertiesImp(String uuid, AppParams dict) {
        OpenDoc doc = documents.get(uuid);
        if (doc == null) {
            return ERR_PARAM;
        }
        PDDocument pdf = doc.pdf;
        PDDocumentCatalog catalog = pdf.getDocumentCatalog();
        PDAcroForm form = catalog.getAcroForm(null);
        boolean encrypted = pdf.isEncrypted();
        boolean owner = !encrypted || pdf.getCurrentAccessPermission().isOwnerPermission();
        int filePermissions = encrypted ? pdf.getEncryption().getPermissions() : -1;
        String filter = encrypted ? pdf.getEncryption().getFilter() : null;

        ArrayList<PointF> sizes = new ArrayList<PointF>();
        for (int i = 0; i < pdf.getNumberOfPages(); i++) {
            sizes.add(shownSize(pdf.getPage(i)));
        }

        ArrayList<byte[]> ids = new ArrayList<byte[]>();
        COSBase idBase = pdf.getDocument().getTrailer().getDictionaryObject(COSName.ID);
        if (idBase instanceof COSArray) {
            for (COSBase id : (COSArray) idBase) {
                if (id instanceof COSString) {
                    ids.add(((COSString) id).getBytes());
                }
            }
        }

        int signType = pdf.getSignatureDictionaries().isEmpty() ? 0 : 1;

        ArrayList<String> labels = new ArrayList<String>();
        try {
            PDPageLabels pageLabels = catalog.getPageLabels();
            if (pageLabels != null) {
                Collections.addAll(labels, pageLabels.getLabelsByPageIndices());
            }
        } catch (IOException e) {
            labels.clear();
        }
        if (labels.isEmpty()) {
            for (int i = 1; i <= pdf.getNumberOfPages(); i++) {
                labels.add(String.valueOf(i));
            }
        }

        dict.setValue(1, pdf.getNumberOfPages());
        dict.setValue(2, form != null && form.hasXFA() ? 1 : 0);
        dict.setValue(3, form != null && !form.getFields().isEmpty() ? 1 : 0);
        dict.setValue(4, owner);
        dict.setValue(5, filePermissions);
        dict.setValue(6, sizes);
        dict.setValue(7, filter);
        dict.setValue(8, owner ? -1 : filePermissions);
        dict.setValue(9, !encrypted ? 0 : "Standard".equals(filter) ? 1 : 2);
        dict.setValue(10, -1);
        dict.setValue(11, ids);
        PDDocumentInformation info = pdf.getDocumentInformation();
        dict.setValue(12, null);
        dict.setValue(13, info.getCustomMetadataValue(CPDF_DOC_ID));
        dict.setValue(14, info.getCustomMetadataValue(CPDF_VERSION_ID));
        if (doc.drmPermission != null) {
            dict.setValue(4, doc.drmOwner);
            dict.setValue(7, CPDF_DRM);
            dict.setValue(8, doc.drmOwner ? -1 : doc.drmPermission);
            dict.setValue(9, 2);
        }
        dict.setValue(15, signType);
        dict.setValue(16, labels);
        return OK;
    }

    /**
     * [0] title, [1] author, [2] creation date and [3] modification date (PDF date strings, as in
     * the file), [4] the page count; "" for what the file does not say.
     */
    @Implementation
    protected int getDocumentInfoImp(String uuid, ArrayList<String> arrayInfo) {
        OpenDoc doc = documents.get(uuid);
        if (doc == null) {
            return ERR_PARAM;
        }
        COSDictionary info = doc.pdf.getDocumentInformation().getCOSObject();
        arrayInfo.add(orEmpty(info.getString(COSName.TITLE)));
        arrayInfo.add(orEmpty(info.getString(COSName.AUTHOR)));
        arrayInfo.add(orEmpty(info.getString(COSName.CREATION_DATE)));
        arrayInfo.add(orEmpty(info.getString(COSName.MOD_DATE)));
        arrayInfo.add(String.valueOf(doc.pdf.getNumberOfPages()));
        return OK;
    }

    @Implementation
    protected int closeDocumentImp(String uuid, AppParams dict) {
        OpenDoc doc = documents.remove(uuid);
        if (doc == null) {
            return ERR_PARAM;
        }
        close(doc.pdf);
        return OK;
    }

    /**
     * Callers pass document.isSaveIncrement() in the place named bFullSave, so true asks for an
     * incremental save (an update appended to the file), false for a full rewrite. An encrypted
     * document is always saved incrementally: that keeps its encryption as it is (a full rewrite
     * would need the owner password to encrypt it again). bSaveFile false leaves the file alone.
     * The document's /ModDate becomes the provider's current date. Afterwards the engine goes on
     * with the document as written.
     */
    @Implementation
    protected int saveDocumentImp(String uuid, String fullPath, boolean incremental, boolean bSaveFile) {
        OpenDoc doc = documents.get(uuid);
        if (doc == null) {
            return ERR_PARAM;
        }
        if (!bSaveFile) {
            return OK;
        }
        if (fullPath == null) {
            return ERR_FILE;
        }
        PDDocumentInformation info = doc.pdf.getDocumentInformation();
        if (doc.provider != null) {
            info.getCOSObject().setString(COSName.MOD_DATE, doc.provider.ndkCurrentToDocumentDate());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (incremental || doc.pdf.isEncrypted()) {
                doc.pdf.saveIncremental(out, Collections.singleton(info.getCOSObject()));
            } else {
                doc.pdf.save(out);
            }
            byte[] bytes = out.toByteArray();
            Files.write(new File(fullPath).toPath(), bytes);
            PDDocument saved = Loader.loadPDF(bytes, doc.password);
            close(doc.pdf);
            doc.setPdf(saved);
        } catch (IOException | RuntimeException e) {
            return ERR_FILE;
        }
        return OK;
    }

    // ---------------------------------------------------------------- pages

    /**
     * pageSize and origin both get the page's size in points as it is shown (the crop box, turned
     * by /Rotate): CachedDocument uses origin as the page's width and height. matrix maps PDF page
     * space into that shown page, with y still growing upwards from its bottom-left corner;
     * CachedDocument.getPageMatrix then flips and scales it into the view.
     */
    @Implementation
    protected int getPageSizeImp(String uuid, int pageIndex, PointF pageSize, PointF origin, Matrix matrix) {
        OpenDoc doc = documents.get(uuid);
        if (doc == null || !doc.hasPage(pageIndex)) {
            return ERR_PARAM;
        }
        PDPage page = doc.pdf.getPage(pageIndex);
        PointF size = shownSize(page);
        pageSize.set(size);
        origin.set(size);
        matrix.set(pageMatrix(page));
        return OK;
    }

    /**
     * The page is drawn at size_x by size_y pixels; bitmap pixel (x, y) shows page pixel
     * (x - origin.x, y - origin.y), and only the clip (bitmap coordinates) is drawn. PDFBox renders
     * the clip's part of the page and its pixels go into the bitmap with setPixels. The paper is
     * bkColor when that has an alpha, else white. A thumbnail (flag 8) allows subsampled images.
     */
    @Implementation
    protected int drawPageImp(String uuid, int pageIndex, Bitmap bitmap, Rect clip, Point origin, int size_x,
            int size_y, int flag, int bkColor, int drawFlags) {
        OpenDoc doc = documents.get(uuid);
        if (doc == null || !doc.hasPage(pageIndex)) {
            return ERR_PARAM;
        }
        boolean thumbnail = flag != DN_Core.DRAWPAGE_UNKNOWN && (flag & DN_Core.DRAWPAGE_THUMBNAIL) != 0;
        return render(doc, pageIndex, bitmap, clip, origin, size_x, size_y, bkColor, thumbnail);
    }

    /** Appends the page's text: words split by spaces, lines by LF. */
    @Implementation
    protected int getContentTextImp(String uuid, int pageIndex, StringBuffer content) {
        OpenDoc doc = documents.get(uuid);
        if (doc == null || !doc.hasPage(pageIndex)) {
            return ERR_PARAM;
        }
        try {
            content.append(doc.text(pageIndex).text);
        } catch (IOException e) {
            return ERR_FORMAT;
        }
        return OK;
    }

    /**
     * Adds one SearchResult per place the text occurs on the page (case ignored): the page, the line
     * it is on, and one rectangle in PDF page space for each line the hit covers.
     */
    @Implementation
    protected int searchPageImp(String uuid, int pageIndex, String search,
            ArrayList<DM_Document.SearchResult> arrayString) {
        OpenDoc doc = documents.get(uuid);
        if (doc == null || !doc.hasPage(pageIndex)) {
            return ERR_PARAM;
        }
        if (search == null || search.length() == 0) {
            return OK;
        }
        PageText pageText;
        try {
            pageText = doc.text(pageIndex);
        } catch (IOException e) {
            return ERR_FORMAT;
        }
        String text = pageText.text.toString();
        for (int at = 0; at + search.length() <= text.length(); at++) {
            if (!text.regionMatches(true, at, search, 0, search.length())) {
                continue;
            }
            DM_Document.SearchResult result = new DM_Document.SearchResult();
            result.pageIndex = pageIndex;
            int lineStart = text.lastIndexOf('\n', at) + 1;
            int lineEnd = text.indexOf('\n', at + search.length());
            result.text = text.substring(lineStart, lineEnd < 0 ? text.length() : lineEnd).trim();
            RectF rect = null;
            for (int i = at; i < at + search.length(); i++) {
                float[] box = pageText.boxes.get(i);
                if (text.charAt(i) == '\n') {
                    rect = null;
                    continue;
                }
                if (rect == null) {
                    rect = new RectF(box[0], box[1], box[2], box[3]);
                    result.rects.add(rect);
                } else {
                    rect.left = Math.min(rect.left, box[0]);
                    rect.top = Math.max(rect.top, box[1]);
                    rect.right = Math.max(rect.right, box[2]);
                    rect.bottom = Math.min(rect.bottom, box[3]);
                }
            }
            arrayString.add(result);
            at += search.length() - 1;
        }
        return OK;
    }

    /**
     * Fills the DM_Page through its hooks, as the engine does: clears it, puts one CharInfo per
     * character of the page text into its DM_TextPage, adds a DM_Annot for each annotation (pop-ups
     * belong to their parent and are left out) and sets its rotation (degrees), ad-page and damaged
     * flags. An annotation without a name (/NM) gets one from the provider, kept in the document.
     * Text values the file leaves out are "" (author, contents, dates); those that refer to
     * something (reply to, reply type, intent) stay null.
     */
    @Implementation
    protected int loadPageImp(String uuid, int pageIndex, DM_Page page) {
        OpenDoc doc = documents.get(uuid);
        if (doc == null || !doc.hasPage(pageIndex)) {
            return ERR_PARAM;
        }
        PDPage pdPage = doc.pdf.getPage(pageIndex);
        try {
            PageText pageText = doc.text(pageIndex);
            List<PDAnnotation> annots = new ArrayList<PDAnnotation>();
            for (PDAnnotation annot : pdPage.getAnnotations()) {
                if (!(annot instanceof PDAnnotationPopup)) {
                    annots.add(annot);
                }
            }
            for (PDAnnotation annot : annots) {
                if (annot.getAnnotationName() == null && doc.provider != null) {
                    annot.setAnnotationName(doc.provider.ndkGetUuid(true));
                }
            }

            call(page, "ndkClearInfo", new Class<?>[0]);
            DM_TextPage textPage = (DM_TextPage) call(page, "ndkGetTextPage", new Class<?>[0]);
            for (int i = 0; i < pageText.text.length(); i++) {
                float[] box = pageText.boxes.get(i);
                DM_TextPage.CharInfo info = new DM_TextPage.CharInfo();
                info.mUnicode = pageText.text.charAt(i);
                info.mCharBox = new DM_RectF(box[0], box[1], box[2], box[3]);
                call(textPage, "ndkAddCharInfo", new Class<?>[] { DM_TextPage.CharInfo.class }, info);
            }
            for (PDAnnotation annot : annots) {
                DM_Annot dm = toDmAnnot(page, annot);
                if (annot instanceof PDAnnotationWidget) {
                    fillField(dm, fieldOf(doc.pdf, annot));
                }
                call(page, "ndkAddAnnot", new Class<?>[] { DM_Annot.class }, dm);
            }
            setField(page, "mRotate", pdPage.getRotation());
            setField(page, "mIsAdPage", false);
            setField(page, "mIsDamaged", false);
        } catch (IOException e) {
            return ERR_FORMAT;
        }
        return OK;
    }

    /** The app's classes of the annotation types that have their own (when they are in the build). */
    private static final Map<String, String> ANNOT_CLASSES = new HashMap<String, String>();
    static {
        ANNOT_CLASSES.put("Text", "com.ralderia.annot.text.TA_Annot");
        ANNOT_CLASSES.put("Polygon", "com.ralderia.annot.polygon.PLG_Annot");
        ANNOT_CLASSES.put("PolyLine", "com.ralderia.annot.polygon.PLG_Annot");
        ANNOT_CLASSES.put("Ink", "com.ralderia.annot.ink.IA_Annot");
        ANNOT_CLASSES.put("Widget", "com.ralderia.annot.formfiller.FF_Annot");
        ANNOT_CLASSES.put("FileAttachment", "com.ralderia.annot.fileattachment.FAT_Annot");
        ANNOT_CLASSES.put("Screen", "com.ralderia.annot.multimedia.MM_Annot");
        ANNOT_CLASSES.put("Circle", "com.ralderia.annot.circle.CIR_CIRAnnot");
        ANNOT_CLASSES.put("Square", "com.ralderia.annot.circle.CIR_SQAnnot");
        ANNOT_CLASSES.put("Line", "com.ralderia.annot.line.LINE_Annot");
        ANNOT_CLASSES.put("Caret", "com.ralderia.annot.inserttext.IST_Annot");
        ANNOT_CLASSES.put("Stamp", "com.ralderia.annot.stamp.STP_Annot");
        ANNOT_CLASSES.put("StrikeOut", "com.ralderia.annot.textmarkup.strikeout.STO_Annot");
        ANNOT_CLASSES.put("Highlight", "com.ralderia.annot.tm.highlight.HLT_Annot");
        ANNOT_CLASSES.put("Squiggly", "com.ralderia.annot.tm.squiggly.SQG_Annot");
        ANNOT_CLASSES.put("Underline", "com.ralderia.annot.tm.underline.UNL_Annot");
    }

    /** Note icons by the app's icon type (1-7). */
    private static final String[] NOTE_ICONS = { "Comment", "Key", "Note", "Help", "NewParagraph", "Paragraph", "Insert" };

    private static DM_Annot newDmAnnot(DM_Page page, String type) {
        String name = ANNOT_CLASSES.get(type);
        if (name != null) {
            try {
                return (DM_Annot) Class.forName(name).getConstructor(DM_Page.class, String.class).newInstance(page, type);
            } catch (ReflectiveOperationException e) {
                // not in the build: the plain annotation
            }
        }
        return new DM_Annot(page, type);
    }

    private DM_Annot toDmAnnot(DM_Page page, PDAnnotation annot) {
        COSDictionary cos = annot.getCOSObject();
        DM_Annot dm = newDmAnnot(page, annot.getSubtype());
        fillStyle(dm, annot);
        PDRectangle r = annot.getRectangle();
        setField(dm, "mNM", orEmpty(annot.getAnnotationName()));
        setField(dm, "mFlags", annot.getAnnotationFlags());
        setField(dm, "mRect", r != null
                ? new DM_RectF(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY())
                : new DM_RectF());
        setField(dm, "mContents", orEmpty(annot.getContents()));
        setField(dm, "mModifiedDate", orEmpty(cos.getString(COSName.M)));
        setField(dm, "mAuthor", "");
        setField(dm, "mCreationDate", "");
        if (annot instanceof PDAnnotationMarkup) {
            setField(dm, "mAuthor", orEmpty(cos.getString(COSName.T)));
            setField(dm, "mCreationDate", orEmpty(cos.getString(COSName.CREATION_DATE)));
            COSDictionary irt = cos.getCOSDictionary(COSName.IRT);
            if (irt != null) {
                setField(dm, "mReplyTo", irt.getString(COSName.NM));
            }
            setField(dm, "mReplyType", cos.getNameAsString(COSName.RT));
            setField(dm, "mIntent", cos.getNameAsString(COSName.IT));
        }
        return dm;
    }

    /**
     * The style and the type's own values of an annotation, into the app's object: colour as
     * 0x00BBGGRR, opacity 0-255, line width, subject, border style; a note's icon type, a polygon's
     * vertices, an ink annotation's strokes.
     */
    private static void fillStyle(DM_Annot dm, PDAnnotation annot) {
        COSDictionary cos = annot.getCOSObject();
        setField(dm, "mColor", toEngineColor(annot.getColor()));
        setField(dm, "mOpacity", Math.round(cos.getFloat(COSName.CA, 1f) * 255));
        setField(dm, "mLineWidth", borderWidth(annot));
        setField(dm, "mSubject", cos.getString(COSName.SUBJ));
        COSDictionary bs = cos.getCOSDictionary(COSName.BS);
        setField(dm, "mBorderStyle", bs != null ? bs.getNameAsString(COSName.S) : null);
        if (hasField(dm, "mIconType")) {
            String icon = cos.getNameAsString(COSName.NAME);
            int type = 0;
            for (int i = 0; i < NOTE_ICONS.length; i++) {
                if (NOTE_ICONS[i].equals(icon)) {
                    type = i + 1;
                }
            }
            setField(dm, "mIconType", type);
        }
        if (annot instanceof PDAnnotationFileAttachment && hasField(dm, "mFileName")) {
            try {
                PDFileSpecification file = ((PDAnnotationFileAttachment) annot).getFile();
                if (file instanceof PDComplexFileSpecification) {
                    PDComplexFileSpecification spec = (PDComplexFileSpecification) file;
                    setField(dm, "mFileName", spec.getFilename());
                    setField(dm, "mDesc", spec.getFileDescription());
                    PDEmbeddedFile embedded = spec.getEmbeddedFile();
                    if (embedded != null) {
                        setField(dm, "mFileSize", embedded.getSize());
                        setField(dm, "mModification", orEmpty(embeddedModDate(embedded)));
                    }
                }
            } catch (IOException e) {
                // no file
            }
        }
        if ("Screen".equals(annot.getSubtype()) && hasField(dm, "mFileName")) {
            PDComplexFileSpecification spec = mediaSpec(annot);
            setField(dm, "mFileName", spec != null ? spec.getFilename() : null);
        }
        if (hasField(dm, "mVertices")) {
            setField(dm, "mVertices", points(cos.getCOSArray(COSName.VERTICES)));
        }
        if (hasField(dm, "mCoords")) {
            setField(dm, "mCoords", points(cos.getCOSArray(COSName.QUADPOINTS)));
        }
        if (hasField(dm, "mDashes")) {
            ArrayList<Float> dashes = new ArrayList<Float>();
            COSArray d = bs != null ? bs.getCOSArray(COSName.D) : null;
            for (int i = 0; d != null && i < d.size(); i++) {
                dashes.add(number(d.getObject(i)));
            }
            setField(dm, "mDashes", dashes);
        }
        COSArray rd = cos.getCOSArray(COSName.getPDFName("RD"));
        if (hasField(dm, "mRdRect") && rd != null && rd.size() == 4) {
            setField(dm, "mRdRect", new DM_RectF(number(rd.getObject(0)), number(rd.getObject(3)),
                    number(rd.getObject(2)), number(rd.getObject(1))));
        }
        if (hasField(dm, "mEndingPoints") && cos.getCOSArray(COSName.L) != null) {
            setField(dm, "mEndingPoints", points(cos.getCOSArray(COSName.L)));
            COSArray le = cos.getCOSArray(COSName.LE);
            ArrayList<String> styles = new ArrayList<String>();
            for (int i = 0; i < 2; i++) {
                styles.add(le != null && le.size() > i && le.getObject(i) instanceof COSName ? ((COSName) le.getObject(i)).getName() : "None");
            }
            setField(dm, "mEndingStyles", styles);
            setField(dm, "mCaption", cos.getBoolean(COSName.getPDFName("Cap"), false));
        }
        if (hasField(dm, "mInkList")) {
            ArrayList<ArrayList<PointF>> strokes = new ArrayList<ArrayList<PointF>>();
            COSArray inkList = cos.getCOSArray(COSName.INKLIST);
            for (int i = 0; inkList != null && i < inkList.size(); i++) {
                if (inkList.getObject(i) instanceof COSArray) {
                    strokes.add(points((COSArray) inkList.getObject(i)));
                }
            }
            setField(dm, "mInkList", strokes);
        }
    }

    private static ArrayList<PointF> points(COSArray array) {
        ArrayList<PointF> points = new ArrayList<PointF>();
        for (int i = 0; array != null && i + 1 < array.size(); i += 2) {
            points.add(new PointF(number(array.getObject(i)), number(array.getObject(i + 1))));
        }
        return points;
    }

    private static float number(COSBase base) {
        return base instanceof org.apache.pdfbox.cos.COSNumber ? ((org.apache.pdfbox.cos.COSNumber) base).floatValue() : 0f;
    }

    private static float borderWidth(PDAnnotation annot) {
        COSDictionary bs = annot.getCOSObject().getCOSDictionary(COSName.BS);
        if (bs != null) {
            return bs.getFloat(COSName.W, 1f);
        }
        return 0f;
    }

    private static int toEngineColor(PDColor color) {
        if (color == null) {
            return 0;
        }
        float[] c = color.getComponents();
        if (c.length < 3) {
            int g = Math.round((c.length > 0 ? c[0] : 0) * 255);
            return g | g << 8 | g << 16;
        }
        return Math.round(c[0] * 255) | Math.round(c[1] * 255) << 8 | Math.round(c[2] * 255) << 16;
    }

    private static PDColor toPdfColor(int engineColor) {
        return new PDColor(new float[] { (engineColor & 0xFF) / 255f, ((engineColor >> 8) & 0xFF) / 255f,
                ((engineColor >> 16) & 0xFF) / 255f }, PDDeviceRGB.INSTANCE);
    }

    // ---------------------------------------------------------------- form fields

    /** The field a widget belongs to, null when the form has none for it. */
    static PDTerminalField fieldOf(PDDocument pdf, PDAnnotation widget) {
        PDAcroForm form = pdf.getDocumentCatalog().getAcroForm(null);
        if (form == null) {
            return null;
        }
        for (PDField field : form.getFieldTree()) {
            if (field instanceof PDTerminalField) {
                for (PDAnnotationWidget w : ((PDTerminalField) field).getWidgets()) {
                    if (w.getCOSObject() == widget.getCOSObject()) {
                        return (PDTerminalField) field;
                    }
                }
            }
        }
        return null;
    }

    /** The app's field types: 1 push button, 2 check box, 3 radio button, 4 combo box, 5 list box, 6 text, 7 signature. */
    private static int fieldType(PDTerminalField field) {
        return field instanceof PDPushButton ? 1 : field instanceof PDCheckBox ? 2 : field instanceof PDRadioButton ? 3
                : field instanceof PDComboBox ? 4 : field instanceof PDListBox ? 5 : field instanceof PDTextField ? 6
                : field instanceof PDSignatureField ? 7 : 0;
    }

    /** A widget's field into the app's object: type, read only, typed text in a combo box, font size, items, rotation. */
    private static void fillField(DM_Annot dm, PDTerminalField field) {
        if (field == null || !hasField(dm, "mFieldType")) {
            return;
        }
        setField(dm, "mFieldType", fieldType(field));
        setField(dm, "mReadOnly", field.isReadOnly());
        if (field instanceof PDComboBox) {
            setField(dm, "mAllowCustomText", ((PDComboBox) field).isEdit());
        }
        if (field instanceof PDChoice) {
            setField(dm, "mItemsCount", ((PDChoice) field).getOptions().size());
        }
        String da = field.getCOSObject().getString(COSName.DA);
        if (da != null && da.contains("Tf")) {
            String[] parts = da.substring(0, da.indexOf("Tf")).trim().split("\\s+");
            try {
                setField(dm, "mFontSize", Math.round(Float.parseFloat(parts[parts.length - 1])));
            } catch (NumberFormatException e) {
                // no size given
            }
        }
        COSDictionary mk = field.getWidgets().get(0).getCOSObject().getCOSDictionary(COSName.MK);
        if (mk != null) {
            setField(dm, "mRotate", mk.getInt(COSName.R, 0));
        }
    }

    /** The value of a field as text (a button's: its state's name). */
    static String valueOf(PDTerminalField field) {
        return field instanceof PDButton ? ((PDButton) field).getValue()
                : field instanceof PDChoice ? String.join(",", ((PDChoice) field).getValue()) : field.getValueAsString();
    }

    static void setValue(PDTerminalField field, String value) throws IOException {
        if (field instanceof PDTextField) {
            ((PDTextField) field).setValue(value != null ? value : "");
        } else if (field instanceof PDChoice) {
            ((PDChoice) field).setValue(value != null ? value : "");
        } else if (field instanceof PDButton && !(field instanceof PDPushButton)) {
            ((PDButton) field).setValue(value != null ? value : "Off");
        }
    }

    /** Slots 8 and 10 of the answer: the field's widgets' rects and their pages, to draw again. */
    private static void answerRects(OpenDoc doc, DM_UndoItem undo, PDTerminalField field) {
        ArrayList<RectF> rects = new ArrayList<RectF>();
        ArrayList<Integer> pages = new ArrayList<Integer>();
        for (PDAnnotationWidget w : field.getWidgets()) {
            PDRectangle r = w.getRectangle();
            rects.add(new RectF(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY()));
            pages.add(w.getPage() != null ? doc.pdf.getPages().indexOf(w.getPage()) : -1);
        }
        undo.mDatas.setValue(8, rects);
        undo.mDatas.setValue(10, pages);
    }

    /**
     * The form filler's events (FF_Event): selecting a field keeps its value; typed characters
     * change the text of the selected field; deselecting says whether the value changed (slot 0,
     * old and new in slots 1 and 2) so that the app can undo it; a touch up checks a check box or
     * radio button, chooses a combo or list box's option and runs a widget's submit action; 49
     * resets one field, 44 the whole form; 46 allows filling or not; 47 imports the data of an FDF
     * file, 48 exports it; 50 sets a field's value (undo, redo).
     */
    private static int formEvent(OpenDoc doc, DM_Event event) throws IOException {
        PDAcroForm form = doc.pdf.getDocumentCatalog().getAcroForm(null);
        DM_UndoItem undo = event.mUndoItem;
        switch (event.mType) {
            case 46:
                doc.fillable = Boolean.TRUE.equals(event.mDatas.getValue(1));
                doc.scripts().runOpenScripts(doc.pdf);
                return OK;
            case 47: {
                if (form == null || !doc.fillable) {
                    return ERR_PARAM;
                }
                try (FDFDocument fdf = Loader.loadFDF(new File((String) event.mDatas.getValue(1)))) {
                    form.importFDF(fdf);
                }
                for (PDField field : form.getFieldTree()) {
                    if (field instanceof PDTerminalField) {
                        doc.scripts().valueChanged(doc.pdf, (PDTerminalField) field);
                    }
                }
                return OK;
            }
            case 48: {
                if (form == null) {
                    return ERR_PARAM;
                }
                try (FDFDocument fdf = form.exportFDF()) {
                    fdf.save(new File((String) event.mDatas.getValue(1)));
                }
                return OK;
            }
            case 44: {
                if (form == null || !doc.fillable) {
                    return ERR_PARAM;
                }
                ArrayList<RectF> rects = new ArrayList<RectF>();
                ArrayList<Integer> pages = new ArrayList<Integer>();
                for (PDField field : form.getFieldTree()) {
                    if (field instanceof PDTerminalField && !(field instanceof PDPushButton) && !(field instanceof PDSignatureField)) {
                        COSBase dv = field.getCOSObject().getDictionaryObject(COSName.DV);
                        setValue((PDTerminalField) field, dv instanceof COSString ? ((COSString) dv).getString()
                                : dv instanceof COSName ? ((COSName) dv).getName() : null);
                        answerRects(doc, undo, (PDTerminalField) field);
                        rects.addAll((List<RectF>) undo.mDatas.getValue(8));
                        pages.addAll((List<Integer>) undo.mDatas.getValue(10));
                    }
                }
                undo.mDatas.setValue(8, rects);
                undo.mDatas.setValue(10, pages);
                undo.mDatas.setValue(0, false);
                for (PDField field : form.getFieldTree()) {
                    if (field instanceof PDTerminalField) {
                        doc.scripts().valueChanged(doc.pdf, (PDTerminalField) field);
                    }
                }
                return OK;
            }
            default:
                break;
        }
        if (undo == null || !doc.hasPage(undo.mPageIndex)) {
            return ERR_PARAM;
        }
        PDTerminalField field = null;
        PDAnnotationWidget widget = null;
        for (PDAnnotation a : doc.pdf.getPage(undo.mPageIndex).getAnnotations()) {
            if (a instanceof PDAnnotationWidget && undo.mNM != null && undo.mNM.equals(a.getAnnotationName())) {
                field = fieldOf(doc.pdf, a);
                widget = (PDAnnotationWidget) a;
            }
        }
        if (field == null) {
            return ERR_PARAM;
        }
        undo.mDatas.setValue(0, false);
        String before = valueOf(field);
        PointF point = (PointF) field(undo, "mPoint");
        switch (event.mType) {
            case 30: // select
                doc.focusName = undo.mNM;
                doc.focusValue = before;
                break;
            case 31: // deselect
                if (undo.mNM.equals(doc.focusName)) {
                    changed(undo, doc.focusValue, before);
                    doc.focusName = null;
                }
                break;
            case 35: // a character, into a text field or a combo box that takes typed text
                if ((field instanceof PDTextField || field instanceof PDComboBox && ((PDComboBox) field).isEdit())
                        && doc.fillable && !field.isReadOnly()) {
                    int code = Math.round(point.x);
                    String text = before != null ? before : "";
                    if (code == 8) {
                        text = text.isEmpty() ? text : text.substring(0, text.length() - 1);
                    } else if (code == 13) {
                        text = field instanceof PDTextField && ((PDTextField) field).isMultiline() ? text + "\n" : text;
                    } else {
                        text = text + (char) code;
                    }
                    setValue(field, text);
                }
                break;
            case 34: // touch up: a check box turns over, a radio button or an option is chosen; a submit action runs
                if (doc.fillable && !field.isReadOnly() && field instanceof PDChoice && point != null) {
                    int option = optionAt(form, (PDChoice) field, widget.getRectangle(), point);
                    String after = option < 0 ? before : ((PDChoice) field).getOptionsExportValues().get(option);
                    if (!after.equals(before)) {
                        setValue(field, after);
                        changed(undo, before, after);
                    }
                }
                if (widget.getAction() instanceof PDActionSubmitForm) {
                    submit(doc, form, (PDActionSubmitForm) widget.getAction());
                }
                if (doc.fillable && !field.isReadOnly() && (field instanceof PDCheckBox || field instanceof PDRadioButton)) {
                    PDButton button = (PDButton) field;
                    String on = null;
                    for (PDAnnotationWidget w : button.getWidgets()) {
                        PDRectangle r = w.getRectangle();
                        if (point != null && r.contains(point.x, point.y) || button.getWidgets().size() == 1) {
                            for (String state : w.getAppearance().getNormalAppearance().getSubDictionary().keySet().stream()
                                    .map(COSName::getName).toArray(String[]::new)) {
                                if (!"Off".equals(state)) {
                                    on = state;
                                }
                            }
                        }
                    }
                    String after = field instanceof PDCheckBox && on != null && on.equals(before) ? "Off" : on;
                    if (after != null && !after.equals(before)) {
                        setValue(field, after);
                        changed(undo, before, after);
                    }
                }
                break;
            case 49: { // reset the field
                COSBase dv = field.getCOSObject().getDictionaryObject(COSName.DV);
                setValue(field, dv instanceof COSString ? ((COSString) dv).getString() : dv instanceof COSName ? ((COSName) dv).getName() : null);
                changed(undo, before, valueOf(field));
                break;
            }
            case 50: // set the value
                setValue(field, (String) event.mDatas.getValue(1));
                break;
            default:
                break;
        }
        if (event.mType == 49 || event.mType == 50 || Boolean.TRUE.equals(undo.mDatas.getValue(0))) {
            doc.scripts().valueChanged(doc.pdf, field);
        }
        answerRects(doc, undo, field);
        return OK;
    }

    /**
     * The option of a choice field at a touch point (PDF page space), or -1. A list box's rows are
     * as PDFBox draws them: from its top and its top index, each a line of its font (size 12 when
     * auto). A combo box's list opens below it, its rows as the app sizes the list
     * (FormFillerUtil.expandRectByItems): 15 each without a font size, else 1.35 times the size,
     * at most 150 together.
     */
    private static int optionAt(PDAcroForm form, PDChoice field, PDRectangle r, PointF point) throws IOException {
        int count = field.getOptions().size();
        List<String> da = java.util.Arrays.asList(field.getDefaultAppearance().trim().split("\\s+"));
        int tf = da.indexOf("Tf");
        float size = tf >= 2 ? Float.parseFloat(da.get(tf - 1)) : 0;
        int row;
        if (field instanceof PDComboBox) {
            float height = size == 0 ? 15 : count * size > 110 ? 150f / count : size * 1.35f;
            row = (int) Math.floor((r.getLowerLeftY() - point.y) / height);
        } else {
            PDFont font = form.getDefaultResources().getFont(COSName.getPDFName(da.get(tf - 2).substring(1)));
            float line = (size == 0 ? 12 : size) * font.getBoundingBox().getHeight() / 1000;
            row = ((PDListBox) field).getTopIndex() + (int) Math.floor((r.getUpperRightY() - point.y) / line);
        }
        return row >= 0 && row < count ? row : -1;
    }

    /** Submit events to the form filler: 110 asks where to write the data; then how to send it. */
    static final int SUBMIT_FILE = 110;
    static final int SUBMIT_MAIL = 102;
    static final int SUBMIT_FTP = 103;
    static final int SUBMIT_HTTP = 104;
    static final int SUBMIT_HTTPS = 105;

    /**
     * A SubmitForm action: the app names the file (event 110, slot 0), the form's data is written
     * there (FDF; XFDF or the whole PDF as the action's flags say), and the app sends it to the
     * action's address (slot 24: for http, https and ftp the part after the scheme, for mailto the
     * address, with the mailto's cc, bcc, subject and body in slots 25-28; slot 29 the file).
     */
    private static void submit(OpenDoc doc, PDAcroForm form, PDActionSubmitForm action) throws IOException {
        String url = action.getFile() != null ? action.getFile().getFile() : "";
        int colon = url.indexOf(':');
        String scheme = colon < 0 ? "" : url.substring(0, colon).toLowerCase();
        int kind = "http".equals(scheme) ? SUBMIT_HTTP : "https".equals(scheme) ? SUBMIT_HTTPS
                : "ftp".equals(scheme) ? SUBMIT_FTP : "mailto".equals(scheme) ? SUBMIT_MAIL : 0;
        if (kind == 0) {
            return;
        }
        AppParams out = new AppParams();
        doc.provider.ndkHandleEventFromJni(2, "Widget", SUBMIT_FILE, new AppParams(), out);
        String path = (String) out.getValue(0);
        if ((action.getFlags() & 256) != 0) {
            doc.pdf.save(new File(path));
        } else {
            try (FDFDocument fdf = form.exportFDF()) {
                if ((action.getFlags() & 32) != 0) {
                    fdf.saveXFDF(new File(path));
                } else {
                    fdf.save(new File(path));
                }
            }
        }
        AppParams in = new AppParams();
        String address = url.substring(colon + 1);
        int query = kind == SUBMIT_MAIL ? address.indexOf('?') : -1;
        if (query >= 0) {
            List<String> headers = java.util.Arrays.asList("cc", "bcc", "subject", "body");
            for (String pair : address.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                int slot = eq < 0 ? -1 : headers.indexOf(pair.substring(0, eq).toLowerCase());
                if (slot >= 0) {
                    in.setValue(25 + slot, android.net.Uri.decode(pair.substring(eq + 1)));
                }
            }
            address = address.substring(0, query);
        }
        in.setValue(24, kind == SUBMIT_MAIL ? android.net.Uri.decode(address) : address);
        in.setValue(29, path);
        doc.provider.ndkHandleEventFromJni(2, "Widget", kind, in, new AppParams());
    }

    private static void changed(DM_UndoItem undo, String before, String after) {
        boolean changed = before == null ? after != null : !before.equals(after);
        undo.mDatas.setValue(0, changed);
        undo.mDatas.setValue(1, before);
        undo.mDatas.setValue(2, after);
    }

    // ---------------------------------------------------------------- files, links and media

    /** Event types of the attachments (FileAttachmentModule), links (LinkAnnotHandler) and media (MultiMediaAnnotHandler). */
    static final int FILES_LIST = 5;
    static final int FILES_REMOVE = 6;
    static final int FILES_EXTRACT = 7;
    static final int LINK_QUERY = 4;
    static final int MEDIA_EXTRACT = 4;
    /** The file slots of an attachment's undo item (FileAttachmentAnnotHandler). */
    static final int KEY_FILE_PATH = 22;
    static final int KEY_FILE_NAME = 23;
    static final int KEY_FILE_DESC = 24;

    private static String embeddedModDate(PDEmbeddedFile file) {
        COSDictionary params = file.getCOSObject().getCOSDictionary(COSName.PARAMS);
        return params != null ? params.getString(COSName.MOD_DATE) : null;
    }

    /** The file to embed of an undo item: its fields (a FAT_AddUndoItem's) or its file slots. */
    private static PDComplexFileSpecification fileSpec(OpenDoc doc, DM_UndoItem undo) throws IOException {
        Object path = field(undo, "mPath");
        Object name = field(undo, "mFileName");
        Object desc = field(undo, "mFileDesc");
        if (path == null) {
            path = undo.mDatas.getValue(KEY_FILE_PATH);
            name = undo.mDatas.getValue(KEY_FILE_NAME);
            desc = undo.mDatas.getValue(KEY_FILE_DESC);
        }
        if (!(path instanceof String)) {
            throw new IOException("no file to attach");
        }
        File file = new File((String) path);
        PDEmbeddedFile embedded = new PDEmbeddedFile(doc.pdf, new java.io.ByteArrayInputStream(Files.readAllBytes(file.toPath())));
        embedded.setSize((int) file.length());
        PDComplexFileSpecification spec = new PDComplexFileSpecification();
        String fileName = name instanceof String ? (String) name : file.getName();
        spec.setFile(fileName);
        spec.setFileUnicode(fileName);
        spec.setEmbeddedFile(embedded);
        spec.setEmbeddedFileUnicode(embedded);
        if (desc instanceof String) {
            spec.setFileDescription((String) desc);
        }
        return spec;
    }

    /** The document's attachments (the EmbeddedFiles name tree), by name. */
    private static Map<String, PDComplexFileSpecification> attachments(OpenDoc doc) throws IOException {
        PDDocumentNameDictionary names = doc.pdf.getDocumentCatalog().getNames();
        PDEmbeddedFilesNameTreeNode tree = names != null ? names.getEmbeddedFiles() : null;
        Map<String, PDComplexFileSpecification> files = tree != null && tree.getNames() != null
                ? new java.util.LinkedHashMap<String, PDComplexFileSpecification>(tree.getNames())
                : new java.util.LinkedHashMap<String, PDComplexFileSpecification>();
        return files;
    }

    private static void setAttachments(OpenDoc doc, Map<String, PDComplexFileSpecification> files) {
        PDDocumentNameDictionary names = doc.pdf.getDocumentCatalog().getNames();
        if (names == null) {
            names = new PDDocumentNameDictionary(doc.pdf.getDocumentCatalog());
            doc.pdf.getDocumentCatalog().setNames(names);
        }
        PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
        tree.setNames(files);
        names.setEmbeddedFiles(tree);
    }

    /** Attaches the undo item's file to the document, under its name. */
    private static int embed(OpenDoc doc, DM_UndoItem undo) throws IOException {
        PDComplexFileSpecification spec = fileSpec(doc, undo);
        Map<String, PDComplexFileSpecification> files = attachments(doc);
        files.put(spec.getFilename(), spec);
        setAttachments(doc, files);
        return OK;
    }

    /**
     * The document's attachments: LIST answers [name, description, modification date, size] of
     * each in slot 1; REMOVE removes the one named in slot 1; EXTRACT writes the file of the one
     * named in slot 1 (or of the page attachment the event names) to the path in slot 2.
     */
    private static int fileEvent(OpenDoc doc, DM_Event event) throws IOException {
        Map<String, PDComplexFileSpecification> files = attachments(doc);
        switch (event.mType) {
            case FILES_LIST: {
                ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();
                for (Map.Entry<String, PDComplexFileSpecification> e : files.entrySet()) {
                    PDEmbeddedFile file = e.getValue().getEmbeddedFile();
                    ArrayList<String> entry = new ArrayList<String>();
                    entry.add(e.getKey());
                    entry.add(orEmpty(e.getValue().getFileDescription()));
                    entry.add(file != null ? orEmpty(embeddedModDate(file)) : "");
                    entry.add(String.valueOf(file != null ? file.getLength() : 0));
                    list.add(entry);
                }
                event.mDatas.setValue(1, list);
                return OK;
            }
            case FILES_REMOVE:
                if (files.remove(event.mDatas.getValue(1)) == null) {
                    return ERR_PARAM;
                }
                setAttachments(doc, files);
                return OK;
            case FILES_EXTRACT: {
                PDComplexFileSpecification spec = null;
                if (event.mDatas.getValue(1) != null) {
                    spec = files.get(event.mDatas.getValue(1));
                } else if (doc.hasPage(event.mPageIndex)) {
                    for (PDAnnotation a : doc.pdf.getPage(event.mPageIndex).getAnnotations()) {
                        if (a instanceof PDAnnotationFileAttachment && event.mNM != null && event.mNM.equals(a.getAnnotationName())
                                && ((PDAnnotationFileAttachment) a).getFile() instanceof PDComplexFileSpecification) {
                            spec = (PDComplexFileSpecification) ((PDAnnotationFileAttachment) a).getFile();
                        }
                    }
                }
                return spec != null ? write(spec, (String) event.mDatas.getValue(2)) : ERR_PARAM;
            }
            default:
                return ERR_PARAM;
        }
    }

    private static int write(PDComplexFileSpecification spec, String path) throws IOException {
        PDEmbeddedFile file = spec.getEmbeddedFile();
        if (file == null || path == null) {
            return ERR_PARAM;
        }
        Files.write(new File(path).toPath(), file.toByteArray());
        return OK;
    }

    /** Where the link goes: slot 1 the index of its page (-1 none), slot 2 its address (null none). */
    private static int linkEvent(OpenDoc doc, DM_Event event) throws IOException {
        if (!doc.hasPage(event.mPageIndex)) {
            return ERR_PARAM;
        }
        for (PDAnnotation a : doc.pdf.getPage(event.mPageIndex).getAnnotations()) {
            if (a instanceof PDAnnotationLink && event.mNM != null && event.mNM.equals(a.getAnnotationName())) {
                PDAnnotationLink link = (PDAnnotationLink) a;
                PDDestination dest = link.getDestination();
                PDAction action = link.getAction();
                if (dest == null && action instanceof PDActionGoTo) {
                    dest = ((PDActionGoTo) action).getDestination();
                }
                int target = -1;
                if (dest instanceof PDPageDestination) {
                    PDPageDestination pageDest = (PDPageDestination) dest;
                    target = pageDest.getPage() != null ? doc.pdf.getPages().indexOf(pageDest.getPage()) : pageDest.getPageNumber();
                } else if (dest != null) {
                    PDPageDestination named = doc.pdf.getDocumentCatalog().findNamedDestinationPage(
                            (org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination) dest);
                    target = named != null && named.getPage() != null ? doc.pdf.getPages().indexOf(named.getPage()) : -1;
                }
                event.mDatas.setValue(1, target);
                event.mDatas.setValue(2, action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null);
                return OK;
            }
        }
        return ERR_PARAM;
    }

    /** The file of a screen annotation's media clip (its rendition action's /R /C /D). */
    private static PDComplexFileSpecification mediaSpec(PDAnnotation screen) {
        COSDictionary action = screen.getCOSObject().getCOSDictionary(COSName.A);
        COSDictionary rendition = action != null ? action.getCOSDictionary(COSName.R) : null;
        COSDictionary clip = rendition != null ? rendition.getCOSDictionary(COSName.C) : null;
        COSBase data = clip != null ? clip.getDictionaryObject(COSName.D) : null;
        return data instanceof COSDictionary ? new PDComplexFileSpecification((COSDictionary) data) : null;
    }

    /** Writes the media of the screen annotation the event names to the file in slot 1. */
    private static int mediaEvent(OpenDoc doc, DM_Event event) throws IOException {
        if (!doc.hasPage(event.mPageIndex)) {
            return ERR_PARAM;
        }
        for (PDAnnotation a : doc.pdf.getPage(event.mPageIndex).getAnnotations()) {
            if ("Screen".equals(a.getSubtype()) && event.mNM != null && event.mNM.equals(a.getAnnotationName())) {
                PDComplexFileSpecification spec = mediaSpec(a);
                return spec != null ? write(spec, (String) event.mDatas.getValue(1)) : ERR_PARAM;
            }
        }
        return ERR_PARAM;
    }

    // ---------------------------------------------------------------- annotation events

    /** Kinds of the annotation events (the app's AbstractAnnotHandler.EVENT_*). */
    static final int EVENT_ADD = 1;
    static final int EVENT_MODIFY = 2;
    static final int EVENT_DELETE = 3;
    /** Slots of the undo item's data (AbstractAnnotHandler.KEY_*, the ink helpers' 1 and 9). */
    static final int KEY_THICKNESS = 1;
    static final int KEY_INKLIST = 9;
    static final int KEY_QUADS = 20;
    static final int KEY_ICON = 21;
    static final int KEY_ENGINE_COPY = 90;

    /**
     * An add, change or removal of an annotation of the page, with the values of the event's undo
     * item (its old ones when the event says so). A removed annotation is kept in the undo item
     * (KEY_ENGINE_COPY); an add that brings it back puts that very annotation on the page again.
     * Each annotation gets its appearance drawn anew, so that the page shows it as it is.
     */
    private static int annotEvent(OpenDoc doc, DM_Event event) throws IOException {
        DM_UndoItem undo = event.mUndoItem;
        int pageIndex = event.mPageIndex >= 0 ? event.mPageIndex : undo.mPageIndex;
        if (!doc.hasPage(pageIndex)) {
            return ERR_PARAM;
        }
        PDPage page = doc.pdf.getPage(pageIndex);
        List<PDAnnotation> annots = new ArrayList<PDAnnotation>(page.getAnnotations());
        String nm = undo.mNM != null ? undo.mNM : event.mNM;
        PDAnnotation found = null;
        for (PDAnnotation a : annots) {
            if (nm != null && nm.equals(a.getAnnotationName())) {
                found = a;
            }
        }
        switch (event.mType) {
            case EVENT_ADD: {
                Object copy = undo.mDatas.getValue(KEY_ENGINE_COPY);
                PDAnnotation annot;
                if (copy instanceof COSDictionary) {
                    annot = PDAnnotation.createAnnotation((COSDictionary) copy);
                } else {
                    COSDictionary dict = new COSDictionary();
                    dict.setItem(COSName.TYPE, COSName.ANNOT);
                    dict.setName(COSName.SUBTYPE, undo.mType);
                    annot = PDAnnotation.createAnnotation(dict);
                    annot.setAnnotationName(nm);
                    annot.setPage(page);
                    apply(doc, annots, annot, undo, false);
                    if (annot instanceof PDAnnotationFileAttachment) {
                        ((PDAnnotationFileAttachment) annot).setFile(fileSpec(doc, undo));
                    }
                }
                annots.add(annot);
                Object popup = copy instanceof COSDictionary ? ((COSDictionary) copy).getDictionaryObject(COSName.POPUP) : null;
                if (popup instanceof COSDictionary) {
                    annots.add(PDAnnotation.createAnnotation((COSDictionary) popup));
                }
                page.setAnnotations(annots);
                drawAppearance(doc, annot);
                return OK;
            }
            case EVENT_MODIFY:
                if (found == null) {
                    return ERR_PARAM;
                }
                apply(doc, annots, found, undo, event.mUseOldValue);
                drawAppearance(doc, found);
                return OK;
            case EVENT_DELETE:
                if (found == null) {
                    return ERR_PARAM;
                }
                annots.remove(found);
                COSBase popup = found.getCOSObject().getDictionaryObject(COSName.POPUP);
                annots.removeIf(a -> a.getCOSObject() == popup);
                page.setAnnotations(annots);
                undo.mDatas.setValue(KEY_ENGINE_COPY, found.getCOSObject());
                return OK;
            default:
                return ERR_PARAM;
        }
    }

    /** Gives the annotation the undo item's values (or its old ones). */
    @SuppressWarnings("unchecked")
    private static void apply(OpenDoc doc, List<PDAnnotation> annots, PDAnnotation annot, DM_UndoItem undo, boolean old)
            throws IOException {
        COSDictionary cos = annot.getCOSObject();
        DM_RectF box = old ? undo.mOldBBox : undo.mBBox;
        if (box != null) {
            float left = Math.min(box.left, box.right);
            float bottom = Math.min(box.top, box.bottom);
            annot.setRectangle(new PDRectangle(left, bottom, Math.max(box.left, box.right) - left,
                    Math.max(box.top, box.bottom) - bottom));
        }
        annot.setColor(toPdfColor(old ? undo.mOldColor : undo.mColor));
        cos.setFloat(COSName.CA, (old ? undo.mOldOpacity : undo.mOpacity) / 255f);
        annot.setContents(old ? undo.mOldContents : undo.mContents);
        String modified = old ? undo.mOldModifiedDate : undo.mModifiedDate;
        if (modified != null) {
            cos.setString(COSName.M, modified);
        }
        float width = old ? undo.mOldLineWidth : undo.mLineWidth;
        String borderStyle = old ? undo.mOldBorderStyle : undo.mBorderStyle;
        if (width > 0 || borderStyle != null) {
            PDBorderStyleDictionary bs = new PDBorderStyleDictionary();
            bs.setWidth(width);
            if (borderStyle != null) {
                bs.setStyle(borderStyle);
            }
            cos.setItem(COSName.BS, bs);
        }
        if (!old) {
            annot.setAnnotationFlags(undo.mFlags);
            setText(cos, COSName.T, undo.mAuthor);
            setText(cos, COSName.SUBJ, undo.mSubject);
            setText(cos, COSName.CREATION_DATE, undo.mCreationDate);
            if (undo.mIntent != null) {
                cos.setName(COSName.IT, undo.mIntent);
            }
            if ("PolygonCloud".equals(undo.mIntent)) {
                // A cloud's border is cloudy (its border effect), as its appearance is drawn.
                PDBorderEffectDictionary effect = new PDBorderEffectDictionary();
                effect.setStyle(PDBorderEffectDictionary.STYLE_CLOUDY);
                effect.setIntensity(1);
                cos.setItem(COSName.BE, effect);
            }
            if (undo.mReplyTo != null) {
                for (PDAnnotation a : annots) {
                    if (undo.mReplyTo.equals(a.getAnnotationName())) {
                        cos.setItem(COSName.IRT, a.getCOSObject());
                    }
                }
                cos.setName(COSName.RT, undo.mReplyType != null ? undo.mReplyType : "R");
            }
        }
        Object icon = undo.mDatas.getValue(KEY_ICON);
        if (icon instanceof Integer && (Integer) icon >= 1 && (Integer) icon <= NOTE_ICONS.length) {
            cos.setName(COSName.NAME, NOTE_ICONS[(Integer) icon - 1]);
        } else if (icon instanceof String) {
            cos.setName(COSName.NAME, (String) icon);
        }
        Object quads = undo.mDatas.getValue(KEY_QUADS);
        if (quads instanceof List) {
            COSArray array = new COSArray();
            for (RectF line : (List<RectF>) quads) {
                float left = Math.min(line.left, line.right);
                float right = Math.max(line.left, line.right);
                float top = Math.max(line.top, line.bottom);
                float bottom = Math.min(line.top, line.bottom);
                for (float v : new float[] { left, top, right, top, left, bottom, right, bottom }) {
                    array.add(new org.apache.pdfbox.cos.COSFloat(v));
                }
            }
            cos.setItem(COSName.QUADPOINTS, array);
        }
        Object vertices = field(undo, old ? "mOldVertices" : "mVertices");
        if (vertices instanceof List && !((List<?>) vertices).isEmpty()) {
            cos.setItem(COSName.VERTICES, toArray((List<PointF>) vertices));
        }
        Object head = field(undo, "mStartArrowStyle");
        Object tail = field(undo, "mEndArrowStyle");
        if (head != null || tail != null) {
            // a polyline's line endings: its start (head) and its end (tail)
            COSArray endings = new COSArray();
            endings.add(COSName.getPDFName(head != null ? (String) head : "None"));
            endings.add(COSName.getPDFName(tail != null ? (String) tail : "None"));
            cos.setItem(COSName.LE, endings);
        }
        Object ink = undo.mDatas.getValue(KEY_INKLIST);
        if (ink instanceof List) {
            COSArray inkList = new COSArray();
            for (List<PointF> stroke : (List<List<PointF>>) ink) {
                inkList.add(toArray(stroke));
            }
            cos.setItem(COSName.INKLIST, inkList);
        }
    }

    /**
     * Draws the annotation's appearance anew. PDFBox draws no stamps: a stamp's look is its name
     * (Approved, Draft...) in its colour, framed, filling its box.
     */
    private static void drawAppearance(OpenDoc doc, PDAnnotation annot) throws IOException {
        annot.constructAppearances(doc.pdf);
        if (!(annot instanceof PDAnnotationRubberStamp)) {
            return;
        }
        PDRectangle rect = annot.getRectangle();
        String name = ((PDAnnotationRubberStamp) annot).getName();
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        float size = Math.min(rect.getHeight() * 0.6f, (rect.getWidth() - 8) * 1000 / font.getStringWidth(name));
        PDAppearanceStream appearance = new PDAppearanceStream(doc.pdf);
        appearance.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
        appearance.setResources(new PDResources());
        PDColor color = annot.getColor() != null ? annot.getColor() : new PDColor(new float[] { 1, 0, 0 }, PDDeviceRGB.INSTANCE);
        try (PDPageContentStream cs = new PDPageContentStream(doc.pdf, appearance)) {
            cs.setStrokingColor(color);
            cs.setNonStrokingColor(color);
            cs.setLineWidth(2);
            cs.addRect(1, 1, rect.getWidth() - 2, rect.getHeight() - 2);
            cs.stroke();
            cs.beginText();
            cs.setFont(font, size);
            cs.newLineAtOffset((rect.getWidth() - font.getStringWidth(name) * size / 1000) / 2, (rect.getHeight() - size * 0.7f) / 2);
            cs.showText(name);
            cs.endText();
        }
        PDAppearanceDictionary appearances = new PDAppearanceDictionary();
        appearances.setNormalAppearance(appearance);
        annot.setAppearance(appearances);
    }

    private static COSArray toArray(List<PointF> points) {
        COSArray array = new COSArray();
        for (PointF p : points) {
            array.add(new org.apache.pdfbox.cos.COSFloat(p.x));
            array.add(new org.apache.pdfbox.cos.COSFloat(p.y));
        }
        return array;
    }

    private static void setText(COSDictionary cos, COSName key, String value) {
        if (value != null) {
            cos.setString(key, value);
        }
    }

    /** The engine keeps which annotation is current; (-1, -1) is none. */
    @Implementation
    protected int setCurrentAnnotImp(String uuid, int pageIndex, int annotIndex) {
        OpenDoc doc = documents.get(uuid);
        if (doc == null) {
            return ERR_PARAM;
        }
        doc.currentPage = pageIndex;
        doc.currentAnnot = annotIndex;
        return OK;
    }

    /** A rectangle in PDF page space: the page's crop box. */
    @Implementation
    protected int getPageContentMarginImp(String uuid, int pageIndex, DM_RectF rectF) {
        OpenDoc doc = documents.get(uuid);
        if (doc == null || !doc.hasPage(pageIndex)) {
            return ERR_PARAM;
        }
        PDRectangle crop = doc.pdf.getPage(pageIndex).getCropBox();
        rectF.left = crop.getLowerLeftX();
        rectF.top = crop.getUpperRightY();
        rectF.right = crop.getUpperRightX();
        rectF.bottom = crop.getLowerLeftY();
        return OK;
    }

    // ---------------------------------------------------------------- reflow

    /**
     * The stand-in reflows nothing: the reflowed page is the page scaled to width_limit wide, with
     * the same out-values as getPageSizeImp at that scale.
     */
    @Implementation
    protected int getReflowPageSizeImp(String uuid, int pageIndex, int width_limit, int height_limit,
            PointF pageSize, PointF origin, Matrix matrix) {
        OpenDoc doc = documents.get(uuid);
        if (doc == null || !doc.hasPage(pageIndex) || width_limit <= 0) {
            return ERR_PARAM;
        }
        PDPage page = doc.pdf.getPage(pageIndex);
        PointF size = shownSize(page);
        float scale = width_limit / size.x;
        pageSize.set(width_limit, size.y * scale);
        origin.set(pageSize);
        Matrix m = pageMatrix(page);
        m.postScale(scale, scale);
        matrix.set(m);
        return OK;
    }

    /** Draws the page as drawPageImp does (see getReflowPageSizeImp). */
    @Implementation
    protected int drawReflowPageImp(String uuid, int pageIndex, int width_limit, int height_limit, Bitmap bitmap,
            Rect clip, Point origin, int size_x, int size_y, int bkColor, int drawFlags) {
        OpenDoc doc = documents.get(uuid);
        if (doc == null || !doc.hasPage(pageIndex)) {
            return ERR_PARAM;
        }
        return render(doc, pageIndex, bitmap, clip, origin, size_x, size_y, bkColor, false);
    }

    // ---------------------------------------------------------------- outline, scripts, ad pages

    /**
     * A new item (no title) is the outline's root; an item with a title is looked up by its title
     * and page. Its children are filled, with theirs below them, each with its title and the index
     * of the page it goes to (-1 when it goes to none). No outline: no children.
     */
    @Implementation
    protected int getOutlineInfoImp(String uuid, DM_Document.OutlineItem item) {
        OpenDoc doc = documents.get(uuid);
        if (doc == null) {
            return ERR_PARAM;
        }
        PDDocumentOutline outline = doc.pdf.getDocumentCatalog().getDocumentOutline();
        item.children.clear();
        if (outline == null) {
            return OK;
        }
        try {
            PDOutlineNode node = item.title == null ? outline : find(doc.pdf, outline, item);
            if (node == null) {
                return ERR_PARAM;
            }
            fillOutline(doc.pdf, node, item);
        } catch (IOException e) {
            return ERR_FORMAT;
        }
        return OK;
    }

    private static PDOutlineItem find(PDDocument pdf, PDOutlineNode node, DM_Document.OutlineItem item)
            throws IOException {
        for (PDOutlineItem child : node.children()) {
            if (item.title.equals(child.getTitle()) && item.pageIndex == targetPage(pdf, child)) {
                return child;
            }
            PDOutlineItem found = find(pdf, child, item);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void fillOutline(PDDocument pdf, PDOutlineNode node, DM_Document.OutlineItem item)
            throws IOException {
        for (PDOutlineItem child : node.children()) {
            DM_Document.OutlineItem entry = new DM_Document.OutlineItem();
            entry.title = orEmpty(child.getTitle());
            entry.pageIndex = targetPage(pdf, child);
            fillOutline(pdf, child, entry);
            item.children.add(entry);
        }
    }

    private static int targetPage(PDDocument pdf, PDOutlineItem item) throws IOException {
        PDPage page = item.findDestinationPage(pdf);
        return page != null ? pdf.getPages().indexOf(page) : -1;
    }

    /**
     * The document-level JavaScript named jsScript (the /JavaScript name tree): its code goes into
     * slot 0. A name the document does not have is error 6.
     */
    @Implementation
    protected int getJsScriptImp(String uuid, String jsScript, AppParams parmas) {
        OpenDoc doc = documents.get(uuid);
        if (doc == null) {
            return ERR_PARAM;
        }
        PDDocumentNameDictionary names = doc.pdf.getDocumentCatalog().getNames();
        PDJavascriptNameTreeNode scripts = names != null ? names.getJavaScript() : null;
        if (scripts == null) {
            return ERR_PARAM;
        }
        try {
            PDActionJavaScript action = scripts.getValue(jsScript);
            if (action == null) {
                return ERR_PARAM;
            }
            parmas.setValue(0, action.getAction());
        } catch (IOException e) {
            return ERR_FORMAT;
        }
        return OK;
    }

    /** A PDF has no ad pages: the tree stays empty. */
    @Implementation
    protected int buildAdTreeImp(String uuid, HashMap<Object, Object> adTree) {
        return documents.containsKey(uuid) ? OK : ERR_PARAM;
    }

    // ---------------------------------------------------------------- caches

    /** The engine's cache is the pages' text: all but the current page and its neighbours go. */
    @Implementation
    protected void removeNotNeededCachesImp(String uuid, int currentPageIndex) {
        OpenDoc doc = documents.get(uuid);
        if (doc == null) {
            return;
        }
        Iterator<Integer> pages = doc.texts.keySet().iterator();
        while (pages.hasNext()) {
            if (Math.abs(pages.next() - currentPageIndex) > 1) {
                pages.remove();
            }
        }
    }

    @Implementation
    protected void removeDirtyCachesImp(String uuid, int iPageIndex, RectF rectF) {
        OpenDoc doc = documents.get(uuid);
        if (doc != null) {
            doc.texts.remove(iPageIndex);
        }
    }

    @Implementation
    protected void removeAllCachesImp(String uuid) {
        OpenDoc doc = documents.get(uuid);
        if (doc != null) {
            doc.texts.clear();
        }
    }

    // ---------------------------------------------------------------- events, files, tests

    /**
     * Events sent from the app to the engine (id: the event's kind, 2 for the handlers'; param: the
     * target's name). Form events go to formEvent, attachment, link and media events to their own
     * methods, a connected document's ids ("ConnectPdfTool" event 1: slots 1 and 2) into its document
     * information, and an add, change or removal of an annotation (types 1-3 with an undo item) to
     * annotEvent. An event that changes the document makes the engine forget the text of its page.
     */
    @Implementation
    protected int handleJniEventImp(int id, String uuid, DM_Event event, String param) {
        OpenDoc doc = documents.get(uuid);
        if (doc == null) {
            return ERR_PARAM;
        }
        if ("Standard".equals(param)) {
            return standardSecurity(doc, event);
        }
        if ("JrsysDigitalSignature".equals(param)) {
            return signatureEvent(doc, event, param);
        }
        int ret = OK;
        try {
            if ("Widget".equals(param) && event != null) {
                ret = formEvent(doc, event);
            } else if ("FileAttachment".equals(param) && event != null && event.mType >= FILES_LIST) {
                ret = fileEvent(doc, event);
            } else if ("Link".equals(param) && event != null && event.mType == LINK_QUERY) {
                ret = linkEvent(doc, event);
            } else if ("Screen".equals(param) && event != null && event.mType == MEDIA_EXTRACT) {
                ret = mediaEvent(doc, event);
            } else if ("FileAttachment".equals(param) && event != null && event.mType == EVENT_ADD
                    && event.mUndoItem != null && event.mUndoItem.mBBox == null) {
                ret = embed(doc, event.mUndoItem);
            } else if ("EmailReviewTool".equals(param) && event != null && event.mType == 1) {
                doc.pdf.save(new File((String) event.mDatas.getValue(1)));
            } else if ("ConnectPdfTool".equals(param) && event != null && event.mType == 1) {
                doc.pdf.getDocumentInformation().setCustomMetadataValue(CPDF_DOC_ID, (String) event.mDatas.getValue(1));
                doc.pdf.getDocumentInformation().setCustomMetadataValue(CPDF_VERSION_ID, (String) event.mDatas.getValue(2));
            } else if ("IOPort".equals(param) && event != null) {
                ret = fdfEvent(doc, event);
            } else if (DocScripts.JS_CORE.equals(param) && event != null && event.mType == DocScripts.PIN_EVENT) {
                doc.scripts().pinEvent(doc.pdf, event);
            } else if (event != null && event.mUndoItem != null && event.mType >= EVENT_ADD && event.mType <= EVENT_DELETE) {
                ret = annotEvent(doc, event);
            }
        } catch (IOException e) {
            ret = ERR_FORMAT;
        }
        if (ret == OK && event != null && event.isModifyDocument()) {
            doc.texts.remove(event.mPageIndex);
        }
        return ret;
    }

    /**
     * The document's annotations and an FDF file (IOP_Module): 1 writes every page's annotations
     * (not pop-ups, form fields or links; their place in the file goes, their appearance is drawn
     * anew on import) to the FDF file in slot 1, each with its page; 2 reads the FDF file in slot 1
     * into the document (one with the name of an annotation already there takes its place) and
     * answers in slot 3 the annotations it made for the pages of the app's document (slot 2) that
     * are loaded and do not have them yet, and in slot 4 how many it imported.
     */
    private int fdfEvent(OpenDoc doc, DM_Event event) throws IOException {
        String path = (String) event.mDatas.getValue(1);
        if (event.mType == 1) {
            try (org.apache.pdfbox.pdmodel.fdf.FDFDocument fdf = new org.apache.pdfbox.pdmodel.fdf.FDFDocument()) {
                List<org.apache.pdfbox.pdmodel.fdf.FDFAnnotation> list = new ArrayList<org.apache.pdfbox.pdmodel.fdf.FDFAnnotation>();
                for (int i = 0; i < doc.pdf.getNumberOfPages(); i++) {
                    for (PDAnnotation a : doc.pdf.getPage(i).getAnnotations()) {
                        if (a instanceof PDAnnotationPopup || a instanceof PDAnnotationWidget || a instanceof PDAnnotationLink) {
                            continue;
                        }
                        COSDictionary copy = new COSDictionary(a.getCOSObject());
                        for (COSName key : new COSName[] { COSName.P, COSName.POPUP, COSName.AP, COSName.IRT }) {
                            copy.removeItem(key);
                        }
                        copy.setInt(COSName.PAGE, i);
                        list.add(org.apache.pdfbox.pdmodel.fdf.FDFAnnotation.create(copy));
                    }
                }
                fdf.getCatalog().getFDF().setAnnotations(list);
                fdf.save(new File(path));
            }
            return OK;
        }
        ArrayList<DM_Annot> made = new ArrayList<DM_Annot>();
        int count = 0;
        try (org.apache.pdfbox.pdmodel.fdf.FDFDocument fdf = Loader.loadFDF(new File(path))) {
            List<org.apache.pdfbox.pdmodel.fdf.FDFAnnotation> list = fdf.getCatalog().getFDF().getAnnotations();
            for (int i = 0; list != null && i < list.size(); i++) {
                COSDictionary dict = list.get(i).getCOSObject();
                int pageIndex = dict.getInt(COSName.PAGE, 0);
                dict.removeItem(COSName.PAGE);
                if (!doc.hasPage(pageIndex)) {
                    continue;
                }
                PDPage page = doc.pdf.getPage(pageIndex);
                final PDAnnotation annot = PDAnnotation.createAnnotation(dict);
                List<PDAnnotation> annots = new ArrayList<PDAnnotation>(page.getAnnotations());
                annots.removeIf(a -> a.getAnnotationName() != null && a.getAnnotationName().equals(annot.getAnnotationName()));
                annot.setPage(page);
                annots.add(annot);
                page.setAnnotations(annots);
                drawAppearance(doc, annot);
                count++;
                Object target = event.mDatas.getValue(2);
                DM_Page loaded = target != null ? (DM_Page) call(target, "getPage", new Class<?>[] { int.class }, pageIndex) : null;
                if (loaded != null && loaded.getAnnot(orEmpty(annot.getAnnotationName())) == null) {
                    made.add(toDmAnnot(loaded, annot));
                }
            }
        }
        event.mDatas.setValue(3, made);
        event.mDatas.setValue(4, count);
        return OK;
    }

    /**
     * The files the engine hands to the app (DN_FileAccess) while a signature is made or checked,
     * by handle; they are read-only.
     */
    @Implementation
    protected int utilFileGetSizeImp(long fileReadPointer) {
        byte[] file = handedFiles.get(fileReadPointer);
        return file != null ? file.length : 0;
    }

    @Implementation
    protected int utilFileReadBlockImp(long fileReadPointer, int offset, byte[] buffer, int bufOffset, int size) {
        byte[] file = handedFiles.get(fileReadPointer);
        if (file == null || offset < 0 || offset >= file.length) {
            return 0;
        }
        int n = Math.min(size, file.length - offset);
        System.arraycopy(file, offset, buffer, bufOffset, n);
        return n;
    }

    @Implementation
    protected int utilFileWriteBlockImp(long fileReadPointer, int offset, byte[] buffer, int bufOffset, int size) {
        return 0;
    }

    /** The engine's test hook: nothing to test here. */
    @Implementation
    protected int testTest(int id, AppParams dict1, AppParams dict2) {
        return OK;
    }

    /** Memory is not the engine's to run out of here. */
    @Implementation
    protected int oomTest() {
        return OK;
    }

    // ---------------------------------------------------------------- security handlers

    /**
     * Events for the standard (password) security handler, with the password in slot 0: 11
     * protects the document with it (it opens the document and is its owner password too; all
     * permissions), 13 removes the document's security, 12 checks whether it is the owner password
     * (true or false into slot 1, also handed to the app's "Standard" handler as slot 1 of an
     * engine event 12). Protecting and removing take effect in the open document at once (it is
     * written out and read again); the file changes when the app saves.
     */
    private int standardSecurity(OpenDoc doc, DM_Event event) {
        String password = (String) event.mDatas.getValue(0);
        try {
            switch (event.mType) {
                case 11:
                    doc.pdf.protect(new StandardProtectionPolicy(password, password, new AccessPermission()));
                    rewrite(doc, password);
                    return OK;
                case 13:
                    doc.pdf.setAllSecurityToBeRemoved(true);
                    rewrite(doc, "");
                    return OK;
                case 12:
                    boolean owner = isOwnerPassword(doc, password);
                    event.mDatas.setValue(1, owner);
                    AppParams in = new AppParams();
                    in.setValue(1, owner);
                    doc.provider.ndkHandleEventFromJni(3, "Standard", 12, in, new AppParams());
                    return OK;
                default:
                    return ERR_PARAM;
            }
        } catch (IOException e) {
            return ERR_FILE;
        }
    }

    /** The document written out in full and read again with the password. */
    private static void rewrite(OpenDoc doc, String password) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.pdf.save(out);
        PDDocument pdf = Loader.loadPDF(out.toByteArray(), password);
        close(doc.pdf);
        doc.password = password;
        doc.setPdf(pdf);
    }

    private static boolean isOwnerPassword(OpenDoc doc, String password) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.pdf.saveIncremental(out, Collections.<COSDictionary>emptySet());
        try (PDDocument check = Loader.loadPDF(out.toByteArray(), password != null ? password : "")) {
            return check.getCurrentAccessPermission().isOwnerPermission();
        } catch (InvalidPasswordException e) {
            return false;
        }
    }

    @RealObject
    private DN_Core realCore;

    private static final Map<Long, byte[]> handedFiles = new ConcurrentHashMap<Long, byte[]>();
    private static final AtomicLong lastHandle = new AtomicLong();

    /**
     * Events for the digital signature handler: 0 signs (slot 0 page, 1 the handwriting bitmap or
     * null, 2 filter, 3 sub filter, 4 the box in PDF space, 5 the signing date), 2 verifies and 3
     * asks whether there is a signature (slot 0 page, 1 the index of the signature's widget among
     * the page's annotations; slot 2 answers -2 for none).
     */
    private int signatureEvent(OpenDoc doc, DM_Event event, String handler) {
        try {
            switch (event.mType) {
                case 0:
                    return sign(doc, event, handler);
                case 2:
                    return verifySignature(doc, event, handler);
                case 3:
                    event.mDatas.setValue(2, signatureOf(doc, event) != null ? 0 : -2);
                    return OK;
                default:
                    return ERR_PARAM;
            }
        } catch (IOException e) {
            return ERR_FILE;
        }
    }

    /**
     * A new signature field with its widget on the page (showing the handwriting), in a copy of the
     * document, then the signature: the document is written out with a place for it, the app's handler signs the
     * byte ranges (engine event 1: slot 0 the file, 1 the ranges; it answers the CMS signature in
     * slot 0), and the signed document is written to its file and goes on from there.
     */
    private int sign(OpenDoc doc, DM_Event event, String handler) throws IOException {
        if (doc.path == null) {
            return ERR_FILE;
        }
        AppParams data = event.mDatas;
        int pageIndex = (Integer) data.getValue(0);
        DM_RectF box = (DM_RectF) data.getValue(4);
        ByteArrayOutputStream current = new ByteArrayOutputStream();
        doc.pdf.save(current);
        PDDocument pdf = Loader.loadPDF(current.toByteArray(), doc.password);
        PDAcroForm form = pdf.getDocumentCatalog().getAcroForm(null);
        if (form == null) {
            form = new PDAcroForm(pdf);
            pdf.getDocumentCatalog().setAcroForm(form);
        }
        PDSignatureField field = new PDSignatureField(form);
        PDAnnotationWidget widget = field.getWidgets().get(0);
        PDRectangle rect = new PDRectangle(Math.min(box.left, box.right), Math.min(box.top, box.bottom),
                Math.abs(box.right - box.left), Math.abs(box.top - box.bottom));
        PDPage page = pdf.getPage(pageIndex);
        widget.setRectangle(rect);
        widget.setPage(page);
        widget.setPrinted(true);
        Bitmap handwriting = (Bitmap) data.getValue(1);
        if (handwriting != null) {
            PDAppearanceStream appearance = new PDAppearanceStream(pdf);
            appearance.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
            appearance.setResources(new PDResources());
            PDImageXObject image = LosslessFactory.createFromImage(pdf, toImage(handwriting));
            try (PDPageContentStream cs = new PDPageContentStream(pdf, appearance)) {
                cs.drawImage(image, 0, 0, rect.getWidth(), rect.getHeight());
            }
            PDAppearanceDictionary appearances = new PDAppearanceDictionary();
            appearances.setNormalAppearance(appearance);
            widget.setAppearance(appearances);
        }
        page.getAnnotations().add(widget);
        form.getFields().add(field);
        form.setSignaturesExist(true);
        form.setAppendOnly(true);

        ByteArrayOutputStream full = new ByteArrayOutputStream();
        pdf.save(full);
        close(pdf);
        PDDocument prepared = Loader.loadPDF(full.toByteArray(), doc.password);
        PDSignature signature = new PDSignature();
        signature.setFilter(COSName.getPDFName((String) data.getValue(2)));
        signature.setSubFilter(COSName.getPDFName((String) data.getValue(3)));
        signature.getCOSObject().setString(COSName.M, (String) data.getValue(5));
        PDSignatureField preparedField = (PDSignatureField) prepared.getDocumentCatalog().getAcroForm(null)
                .getField(field.getFullyQualifiedName());
        preparedField.setValue(signature);
        PDAnnotationWidget preparedWidget = preparedField.getWidgets().get(0);
        PDAppearanceDictionary look = preparedWidget.getAppearance();
        SignatureOptions options = new SignatureOptions();
        options.setPage(pageIndex);
        prepared.addSignature(signature, null, options);
        // PDFBox makes a signature without a visual template invisible (an empty box and look): the widget keeps its own
        preparedWidget.setRectangle(rect);
        preparedWidget.setAppearance(look);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExternalSigningSupport external = prepared.saveIncrementalForExternalSigning(out);
        byte[] content = external.getContent().readAllBytes();
        int[] range = signature.getByteRange();
        byte[] file = new byte[range[2] + range[3]];
        System.arraycopy(content, 0, file, range[0], range[1]);
        System.arraycopy(content, range[1], file, range[2], range[3]);

        AppParams in = new AppParams();
        in.setValue(1, byteRange(range));
        AppParams answer = new AppParams();
        int ret = callHandler(doc, handler, 1, in, answer, file);
        byte[] cms = (byte[]) answer.getValue(0);
        if (ret != OK || cms == null) {
            options.close();
            close(prepared);
            return ERR_PARAM;
        }
        external.setSignature(cms);
        options.close();
        byte[] signed = out.toByteArray();
        Files.write(new File(doc.path).toPath(), signed);
        PDDocument reloaded = Loader.loadPDF(signed, doc.password);
        close(prepared);
        close(doc.pdf);
        doc.setPdf(reloaded);
        return OK;
    }

    /**
     * The app's handler checks the signature over the byte ranges of the file as it is (engine
     * event 2: slot 0 the file, 1 the ranges, 2 the signature); its answer (slot 2 the result, 3
     * the signer's certificate) and the signing date (slot 4) go into the event.
     */
    private int verifySignature(OpenDoc doc, DM_Event event, String handler) throws IOException {
        PDSignature signature = signatureOf(doc, event);
        if (signature == null || doc.path == null) {
            event.mDatas.setValue(2, -2);
            return OK;
        }
        byte[] file = Files.readAllBytes(new File(doc.path).toPath());
        AppParams in = new AppParams();
        in.setValue(1, byteRange(signature.getByteRange()));
        in.setValue(2, signature.getContents(file));
        AppParams answer = new AppParams();
        callHandler(doc, handler, 2, in, answer, file);
        event.mDatas.setValue(2, answer.getValue(2));
        event.mDatas.setValue(3, answer.getValue(3));
        event.mDatas.setValue(4, signature.getCOSObject().getString(COSName.M));
        return OK;
    }

    /** Hands the file to the handler as slot 0 for the call, then takes it back. */
    private int callHandler(OpenDoc doc, String handler, int eventType, AppParams in, AppParams answer, byte[] file) {
        long handle = lastHandle.incrementAndGet();
        handedFiles.put(handle, file);
        try {
            in.setValue(0, new DN_FileAccess(realCore, handle));
            return doc.provider.ndkHandleEventFromJni(3, handler, eventType, in, answer);
        } finally {
            handedFiles.remove(handle);
        }
    }

    private static ArrayList<Integer> byteRange(int[] range) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int value : range) {
            list.add(value);
        }
        return list;
    }

    /** The signature of the signature field whose widget is the page's annotation (slots 0 and 1), or null. */
    private static PDSignature signatureOf(OpenDoc doc, DM_Event event) throws IOException {
        int pageIndex = (Integer) event.mDatas.getValue(0);
        int annotIndex = (Integer) event.mDatas.getValue(1);
        PDAcroForm form = doc.pdf.getDocumentCatalog().getAcroForm(null);
        if (form == null || !doc.hasPage(pageIndex)) {
            return null;
        }
        List<PDAnnotation> annots = new ArrayList<PDAnnotation>();
        for (PDAnnotation annot : doc.pdf.getPage(pageIndex).getAnnotations()) {
            if (!(annot instanceof PDAnnotationPopup)) {
                annots.add(annot);
            }
        }
        if (annotIndex < 0 || annotIndex >= annots.size()) {
            return null;
        }
        COSDictionary widget = annots.get(annotIndex).getCOSObject();
        for (PDField field : form.getFieldTree()) {
            if (field instanceof PDSignatureField) {
                for (PDAnnotationWidget w : field.getWidgets()) {
                    if (w.getCOSObject() == widget) {
                        return ((PDSignatureField) field).getSignature();
                    }
                }
            }
        }
        return null;
    }

    private static BufferedImage toImage(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        return image;
    }

    // ---------------------------------------------------------------- helpers

    /** The page's size in points as shown: the crop box, width and height swapped by a quarter turn. */
    private static PointF shownSize(PDPage page) {
        PDRectangle crop = page.getCropBox();
        int rotation = page.getRotation();
        if (rotation == 90 || rotation == 270) {
            return new PointF(crop.getHeight(), crop.getWidth());
        }
        return new PointF(crop.getWidth(), crop.getHeight());
    }

    /**
     * PDF page space to the shown page (crop box at the origin, turned clockwise by /Rotate), y up.
     */
    private static Matrix pageMatrix(PDPage page) {
        PDRectangle crop = page.getCropBox();
        float x0 = crop.getLowerLeftX();
        float y0 = crop.getLowerLeftY();
        float w = crop.getWidth();
        float h = crop.getHeight();
        float[] v;
        switch (page.getRotation()) {
            case 90:
                v = new float[] { 0, 1, -y0, -1, 0, w + x0, 0, 0, 1 };
                break;
            case 180:
                v = new float[] { -1, 0, w + x0, 0, -1, h + y0, 0, 0, 1 };
                break;
            case 270:
                v = new float[] { 0, -1, h + y0, 1, 0, -x0, 0, 0, 1 };
                break;
            default:
                v = new float[] { 1, 0, -x0, 0, 1, -y0, 0, 0, 1 };
                break;
        }
        Matrix m = new Matrix();
        m.setValues(v);
        return m;
    }

    private static int render(OpenDoc doc, int pageIndex, Bitmap bitmap, Rect clip, Point origin,
            int size_x, int size_y, int bkColor, boolean thumbnail) {
        Rect area = new Rect(clip);
        if (size_x <= 0 || size_y <= 0 || !area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return ERR_PARAM;
        }
        PointF size = shownSize(doc.pdf.getPage(pageIndex));
        int paper = (bkColor >>> 24) != 0 ? bkColor : 0xFFFFFFFF;
        BufferedImage image = new BufferedImage(area.width(), area.height(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setBackground(new java.awt.Color(paper, true));
            g.translate(origin.x - area.left, origin.y - area.top);
            doc.renderer.setSubsamplingAllowed(thumbnail);
            doc.renderer.renderPageToGraphics(pageIndex, g, size_x / size.x, size_y / size.y,
                    RenderDestination.VIEW);
        } catch (IOException e) {
            return ERR_FORMAT;
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, area.width(), area.height(), null, 0, area.width());
        bitmap.setPixels(pixels, 0, area.width(), area.left, area.top, area.width(), area.height());
        return OK;
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }

    private static void close(PDDocument pdf) {
        try {
            pdf.close();
        } catch (IOException e) {
            // the document is dropped either way
        }
    }

    /** Calls a method of the app's object (declared there or in a superclass) by name, as JNI does. */
    private static Object call(Object target, String name, Class<?>[] types, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(c.getName() + "." + name, e);
            }
        }
        throw new IllegalStateException(target.getClass().getName() + "." + name);
    }

    private static boolean hasField(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                c.getDeclaredField(name);
                return true;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return false;
    }

    /** A field of the app's object by name, null when it has none. */
    private static Object field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(c.getName() + "." + name, e);
            }
        }
        return null;
    }

    /** Sets a field of the app's object (declared there or in a superclass) by name, as JNI does. */
    private static void setField(Object target, String name, Object value) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(c.getName() + "." + name, e);
            }
        }
        throw new IllegalStateException(target.getClass().getName() + "." + name);
    }
}
