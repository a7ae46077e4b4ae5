/*
 * Lets the user attach a file from device storage as a file-attachment annotation, either at a
 * tapped page position or, through startFileSelection, as a page-less attachment for the
 * attachment panel. A touch-down converts the point to PDF page space, clamps it and opens a file
 * browser with a size limit. The browser's listener stores the chosen path (and, for panel adds, a
 * de-duplicated name) in the filePath and fileName fields. addAnnotOnPage or addAttachment then
 * reads those fields to build a FAT_Annot and its undo item and posts an add event to the document
 * manager. Page adds also use the colour, opacity and icon set by setAnnotParams, and importAnnot
 * rebuilds an annotation from AnnotData along the same event path.
 */
package com.ralderia.annot.fileattachment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.AnnotData;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReaderManager;
import com.ralderia.read.panel.attachment.AnnotItem;
import com.ralderia.read.panel.attachment.FileAttachmentPanel;
import com.ralderia.view.dialog.browser.FileBrowserDialog;
import com.ralderia.view.dialog.common.listener.FileBrowserListener;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class FileAttachmentTool implements Tool {
    /**
     * Byte caps for one attached file: 10 MiB (10,485,760) for review documents and 500 MiB
     * (524,288,000) otherwise. Both fit in an int, which the (int) file.length() casts rely on
     * once a file has passed the size check.
     */
    private final int shareFileSizeLimit = 10 * 1024 * 1024;
    private final int fileSizeLimit = 500 * 1024 * 1024;
    /**
     * Chosen each time the picker opens and read by the picker listener's size check; it also
     * supplies the megabyte figure shown in the toast.
     */
    private int maxFileSize;
    private ReaderManager pdfView;
    private Context context;
    /**
     * Produces a fourteen-digit local timestamp, a dot and an RFC 822 zone offset. Callers prefix
     * "D:" to form the file modification string stored on the annotation.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.Z");
    protected String displayName;
    protected ArrayList<Integer> displayIcons = new ArrayList<Integer>();
    private FileBrowserDialog fileBrowser;
    /**
     * Written only on the panel path (isAddAnnot), before addAttachment runs. Page adds take the
     * name from the file itself instead.
     */
    private String fileName;
    /**
     * Path of the most recently confirmed file. It is overwritten on every confirm, even when the
     * size check then rejects the file.
     */
    private String filePath;

    /**
     * Annotation style for page adds, supplied by setAnnotParams. colorIndex passes through
     * PdfUtil.swapRedBlue before it reaches the annotation, and iconIndex fills the same
     * constructor argument that importAnnot fills with the icon type.
     */
    private int colorIndex;
    private int opacity;
    private int iconIndex;

    /**
     * Captures the shared reader and context once. The display name and the single prompt icon are
     * looked up by resource name, with the compiled R id passed alongside.
     */
    public FileAttachmentTool() {
        pdfView = AppContext.getInstance().getReader();
        context = AppContext.getInstance().getContext();
        displayName = AppResource.getStringByName("fx_string_fileattachment", R.string.fx_string_fileattachment);
        displayIcons.add(AppResource.getResourceId(AppResource.R2.drawable, "_50200_annot_tool_prompt_fileattachment", R.drawable._50200_annot_tool_prompt_fileattachment));
    }

    @Override
    public String getName() {
        return "FileAttachmentTool";
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return displayIcons;
    }

    /**
     * Nothing is prepared or torn down here; the size limit and the browser are reset each time
     * the picker opens, and filePath is replaced on each confirm.
     */
    @Override
    public void onActivate() {
    }

    @Override
    public void onDeactivate() {
    }

    @Override
    public boolean onTouchEvent(PageView currentPageView, MotionEvent event, int eventAction, PointF point) {
        // A damaged page rejects the tool on the first touch: the user sees a toast and the tool
        // is deselected.
        if ((currentPageView.getPage()).isDamaged() && eventAction == MotionEvent.ACTION_DOWN) {
            CommonUtil.showDocumentDamagedToast(context);
            AppContext.getInstance().getReader().getDocManager().setCurrentTool(null);
            return true;
        }
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                // Converts the view point to PDF coordinates in place, so the clamping and the
                // later rectangle work in page space. The caller's PointF is modified.
                currentPageView.toPdfPoint(point);
                // The whole view rectangle, converted to PDF space, gives the page bounds used for
                // clamping.
                RectF pageRect = new RectF(0, 0, currentPageView.getWidth(), currentPageView.getHeight());
                currentPageView.toPdfRect(pageRect);
                AppLogger.debug("fatdev", "FAT touch add: (x,y) : " + point.x + " " + point.y + "(pageRect)  " + pageRect.left + " " + pageRect.top + " " + pageRect.right + " " + pageRect.bottom);
                // Clamping keeps the 20 x 24 icon rectangle built later (x to x + 20, y down to y
                // − 24) on the page. x stays between pageRect.left and pageRect.right − 20, and y
                // between 24 and pageRect.top, so y − 24 never drops below zero. For example, a
                // point mapped to (590, 10) on a page whose right edge is 600 becomes (580, 24),
                // giving the rectangle (580, 24, 600, 0).
                if (point.x < pageRect.left) {
                    point.x = pageRect.left;
                }
                if (point.x > pageRect.right - 20) {
                    point.x = pageRect.right - 20;
                }
                if (point.y < 24) {
                    point.y = 24;
                }
                if (point.y > pageRect.top) {
                    point.y = pageRect.top;
                }
                AppLogger.debug("fatdev", "FAT touch add -> ( x, y)" + point.x + " " + point.y);
                // Nothing is added yet; the annotation is created only after the user confirms a
                // file in the browser.
                showFilePicker(currentPageView, point, false, null, null);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
        // Every event is reported as consumed, including moves and ups, which do nothing.
        return true;
    }

    @Override
    public boolean onTouchEvent(DocView currentPageView, MotionEvent event, int eventAction, PointF point) {
        return false;
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
    }

    @Override
    public void onDraw(DocView pageView, Canvas canvas) {
    }

    @Override
    public int handleEventFromJni(int eventType, AppParams eventParam, AppParams resultParam) {
        return 0;
    }

    /**
     * The values are read when addAnnotOnPage builds an annotation, so they affect every later
     * tap-driven add.
     */
    public void setAnnotParams(int color, int opacity, int iconIndex) {
        this.colorIndex = color;
        this.opacity = opacity;
        this.iconIndex = iconIndex;
    }

    /**
     * Back only deselects the tool while it is the current one; otherwise the key is left
     * unconsumed.
     */
    public boolean handleBackKey(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if ((AppContext.getInstance().getReader().getDocManager().getCurrentTool()) == this) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                AppContext.getInstance().getReader().getDocManager().setCurrentTool(null);
                consumed = true;
            }
        }
        return consumed;
    }

    public boolean isInactive() {
        return (AppContext.getInstance().getReader().getDocManager().getCurrentTool()) != this;
    }

    /**
     * Panel-side add. The annotation has no page or rectangle; its contents and file name use the
     * possibly de-duplicated fileName, while its path keeps the real file location. When the
     * posted event finishes, the callback receives the success flag and the annotation but not the
     * error code. The undo item is built for the event but is not added to the document here.
     */
    private void addAttachment(final FileAttachmentPanel.AttachmentCallback callback) {
        final FAT_Annot annot = new FAT_Annot(null, "FileAttachment", null, 0, -1);
        File file = new File(filePath);
        annot.setContents(fileName);
        annot.setPath(filePath);
        annot.setFileName(fileName);
        // The int cast holds because any file reaching this point passed the size check, so it is
        // at most 500 MiB.
        annot.setFileSize((int) file.length());
        Calendar begin = Calendar.getInstance();
        long modifyDate = file.lastModified();
        begin.setTimeInMillis(modifyDate);
        // Uses the file's own last-modified time rather than the current time, formatted as "D:"
        // plus the timestamp pattern.
        annot.setModification("D:" + dateFormat.format(modifyDate));
        final FAT_AddUndoItem undoItem = new FAT_AddUndoItem();
        undoItem.setCurrentValue(annot);
        undoItem.mPath = annot.getPath();
        undoItem.mFileName = annot.getFileName();
        undoItem.mIconType = annot.getIconType();
        FAT_AddEvent event = new FAT_AddEvent(undoItem);
        DM_Document document = AppContext.getInstance().getReader().getDocViewer().getDocument();
        pdfView.getDocManager().postEvent(2, "FileAttachment", event, document, new DM_Event.EventCallback() {
            @Override
            public void onEventFinished(DM_Event oEvent, boolean succeed, int errorCode, DM_Page oPage) {
                callback.onAttachmentAdded(succeed, annot, null);
            }
        });
    }

    /**
     * Page-side add. It builds the annotation at rectF on the touched page using the current
     * style, the document's author name, the current PDF date for both creation and modification,
     * and a fresh UUID as its NM, then posts the add event. The page is retained only for the
     * synchronous part and released at the end. The asynchronous callback works on the page it is
     * handed and retains that page for its own duration.
     */
    private void addAnnotOnPage(PageView pageView, final RectF rectF, final DM_Event.EventCallback callback) {
        final DM_Page oPage = pageView.getPage();
        oPage.retain();
        final FAT_Annot annot = new FAT_Annot(
                oPage,
                "FileAttachment",
                new DM_RectF(rectF.left, rectF.top, rectF.right, rectF.bottom),
                PdfUtil.swapRedBlue(colorIndex),
                iconIndex);
        final String author = ActionLogger.getAuthorName(AppContext.getInstance().getReader().getDocViewer().getDocument());
        final String annotDate = PdfUtil.currentPdfDate();
        final String uuid = PdfUtil.generateUuid(null);
        File file = new File(filePath);
        annot.setNM(uuid);
        annot.setSubject("FileAttachment");
        annot.setFlags(4);
        annot.setAuthor(author);
        // Contents and file name come from the file itself; the fileName field is not used on this
        // path.
        annot.setContents(file.getName());
        annot.setModifiedDate(annotDate);
        annot.setCreationDate(annotDate);
        annot.setOpacity(opacity);
        annot.setPath(filePath);
        annot.setFileName(file.getName());
        annot.setFileSize((int) file.length());
        annot.setDesc("");
        Calendar begin = Calendar.getInstance();
        long modifyDate = file.lastModified();
        begin.setTimeInMillis(modifyDate);
        annot.setModification("D:" + dateFormat.format(modifyDate));
        final FAT_AddUndoItem undoItem = new FAT_AddUndoItem();
        undoItem.setCurrentValue(annot);
        undoItem.mFileName = annot.getFileName();
        undoItem.mPath = annot.getPath();
        undoItem.mIconType = annot.getIconType();
        undoItem.mFileDesc = annot.getDesc();
        FAT_AddEvent event = new FAT_AddEvent(undoItem);
        final DM_Document document = AppContext.getInstance().getReader().getDocViewer().getDocument();

        // Assign cpdf Cuser and undo Cuser
        PdfUtil.assignCpdfCuserId(pdfView.getDocViewer().getDocument(), annot);
        PdfUtil.assignUndoCuserId(pdfView.getDocViewer().getDocument(), undoItem, false);

        pdfView.getDocManager().postEvent(2, "FileAttachment", event, document, new DM_Event.EventCallback() {
            @Override
            public void onEventFinished(DM_Event oEvent, boolean succeed, int errorCode, DM_Page page) {
                page.retain();
                // The annotation is attached to the page model, the document flagged modified and
                // the undo item recorded only on success. A failed post changes none of these.
                if (succeed) {
                    page.addedAnnot(annot, null);
                    document.setModified(true);
                    document.addUndoItem(undoItem);
                    // With the FileAttachmentAnnot setting off (the default here), one add
                    // deselects the tool and switches the reader to state 4. With it on, the tool
                    // stays active for further taps.
                    if (!AppContext.getInstance().getSettings().getBoolean("FileAttachmentAnnot", false)) {
                        pdfView.getDocManager().setCurrentTool(null);
                        pdfView.changeState(4);
                    }
                    // The refresh targets the view for the undo item's page index. If that page
                    // has no view, nothing is redrawn and the callback is not called.
                    PageView pageView = AppContext.getInstance().getReader().getDocViewer().getPageView(undoItem.mPageIndex);
                    if (pageView != null) {
                        renderPageRect(pageView, rectF, callback);
                    }
                }
                page.release();
            }
        });
        oPage.release();
    }

    /**
     * Redraws only the area of rect, which is given in PDF space. The rect is mapped to view
     * coordinates and rounded outward to whole pixels, so 10.2–30.7 becomes 10–31 and the edges
     * are not clipped. A null rect skips the redraw and reports success at once with a null page.
     */
    private void renderPageRect(final PageView pageView, RectF rect, final DM_Event.EventCallback callback) {
        if (rect == null) {
            if (callback != null) {
                callback.onEventFinished(null, true, 0, null);
            }
            return;
        }
        RectF pageV = new RectF();
        pageV.set(rect);
        pageView.toViewRect(pageV);
        Rect pageR = new Rect();
        pageV.roundOut(pageR);
        pageView.refresh(pageR, true, false, new DM_Event.EventCallback() {
            @Override
            public void onEventFinished(DM_Event oEvent, boolean succeed, int errorCode, DM_Page oPage) {
                // The caller's callback fires only when the refresh supplies a page, and that page
                // is retained across the call.
                if (oPage != null) {
                    oPage.retain();
                    if (callback != null) {
                        callback.onEventFinished(oEvent, succeed, errorCode, oPage);
                    }
                    oPage.release();
                }
            }
        });
    }

    /**
     * Recreates an annotation from stored data; annotData must be an AttachmentData, or the cast
     * throws ClassCastException. Unlike page adds, the page index comes from the data, needUndo
     * decides whether an undo item is recorded, refresh is forwarded to the event post, and params
     * reach the page's addedAnnot. The callback receives the event result on failure, when the
     * page has no view, or after the redraw.
     */
    public void importAnnot(final boolean needUndo, AnnotData annotData, final DM_RectF rect, final boolean refresh, final DM_Event.EventCallback callback, final AppParams params) {
        AttachmentData FATdata = AttachmentData.class.cast(annotData);
        final FAT_Annot annot = new FAT_Annot(null, "FileAttachment", rect, annotData.getColor(), FATdata.getIconType());
        // Common properties are copied first and the attachment-specific fields are set
        // afterwards, so contents ends up as the file name whatever setProperties wrote.
        annot.setProperties(annotData);
        annot.setPath(FATdata.getPath());
        annot.setFileName(FATdata.getFileName());
        annot.setFileSize(FATdata.getFileSize());
        annot.setContents(FATdata.getFileName());
        annot.setModification(FATdata.getModification());
        annot.setDesc(FATdata.getDesc());
        final FAT_AddUndoItem undoItem = new FAT_AddUndoItem();
        undoItem.setCurrentValue(annot);
        undoItem.mPageIndex = annotData.getPageIndex();
        undoItem.mIconType = annot.getIconType();
        undoItem.mPath = annot.getPath();
        undoItem.mFile_creation = annot.getCreation();
        undoItem.mFile_modification = annot.getModification();
        undoItem.mFileName = annot.getFileName();
        undoItem.mFileDesc = annot.getDesc();
        FAT_AddEvent event = new FAT_AddEvent(undoItem);
        final DM_Document document = AppContext.getInstance().getReader().getDocViewer().getDocument();
        pdfView.getDocManager().postEvent(2, "FileAttachment", event, document, refresh, new DM_Event.EventCallback() {
            @Override
            public void onEventFinished(DM_Event oEvent, boolean succeed, int errorCode, DM_Page oPage) {
                oPage.retain();
                if (succeed) {
                    oPage.addedAnnot(annot, params);
                    document.setModified(true);
                    if (needUndo) {
                        document.addUndoItem(undoItem);
                    }
                    PageView pageView = AppContext.getInstance().getReader().getDocViewer().getPageView(undoItem.mPageIndex);
                    if (pageView != null) {
                        renderPageRect(pageView, rect.toRectF(), callback);
                    } else {
                        if (callback != null) {
                            callback.onEventFinished(oEvent, succeed, errorCode, oPage);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onEventFinished(oEvent, succeed, errorCode, oPage);
                    }
                }
                oPage.release();
            }
        });
    }

    /**
     * Opens at most one browser at a time; if one is already showing, the call does nothing. point
     * is copied so later changes to the caller's PointF do not move the annotation. A null point
     * (the panel path) leaves the copy at (0, 0), which that path never reads.
     */
    private void showFilePicker(final PageView pageView, final PointF point, final boolean isAddAnnot,
                                final ArrayList<AnnotItem> items, final FileAttachmentPanel.AttachmentCallback callback) {
        if (fileBrowser == null || !fileBrowser.isShowing()) {
            final PointF upPoint = new PointF();
            if (point != null) {
                upPoint.set(point.x, point.y);
            }
            AppLogger.debug("fatdev", "touch !! " + upPoint.x + ", " + upPoint.y);
            maxFileSize = fileSizeLimit;
            // The 10 MiB limit applies to every share-review document and to page adds on a cpdf
            // review file. Panel adds to a cpdf review file (isAddAnnot true) keep the 500 MiB
            // limit.
            if (pdfView.getDocViewer().getDocument().isShareReviewFile()
                    || (pdfView.getDocViewer().getDocument().isCpdfReviewFile() && !isAddAnnot)) {
                maxFileSize = shareFileSizeLimit;
            }
            AppLogger.debug("fatdev", "Max file size: " + maxFileSize);
            fileBrowser = new FileBrowserDialog(pdfView.getMainFrame().getActivity(), AppFileUtil.getSDPath());
            fileBrowser.setFileFilter(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Hidden and unreadable entries are left out of the listing.
                    if (pathname.isHidden() || !pathname.canRead()) {
                        return false;
                    }
                    return true;
                }
            });
            fileBrowser.setTitle(AppResource.getStringFromContext(AppContext.getInstance().getContext(), "rv_emailreview_filebrowser_title",
                    R.string.rv_emailreview_filebrowser_title));
            fileBrowser.setButtons(5L);
            // Button 4L is the one whose result triggers the attach below, and it starts disabled.
            fileBrowser.setButtonEnabled(false, 4L);
            fileBrowser.setListener(new FileBrowserListener() {
                @Override
                public void onResult(long button) {
                    if (button == 4L) {
                        // Only the first selected file is used.
                        filePath = fileBrowser.getSelectedFiles().get(0).path;
                        if (filePath != null && filePath.length() >= 1) {
                            // check file size
                            File file = new File(filePath);
                            // An oversized file shows a toast naming the limit in megabytes (10 or
                            // 500, from integer division) and keeps the browser open so the user
                            // can choose another file.
                            if (file.length() > maxFileSize) {
                                String msg = String.format(AppResource.getStringByName("annot_fat_filesizelimit_meg", R.string.annot_fat_filesizelimit_meg), maxFileSize / 1024 / 1024);
                                Toast.makeText(pdfView.getMainFrame().getActivity(), msg, Toast.LENGTH_SHORT).show();
                            } else {
                                // make the name unique among the existing attachments
                                if (isAddAnnot) {
                                    fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                                    // Appends "-Copy" before the last dot until no existing item
                                    // has the name. For example, report.pdf becomes
                                    // report-Copy.pdf, then report-Copy-Copy.pdf; notes, which has
                                    // no dot, becomes notes-Copy; and .profile becomes
                                    // -Copy.profile. items must not be null on this path.
                                    while (containsFileName(items, fileName)) {
                                        // name-Copy.extension_name
                                        int dot = fileName.lastIndexOf('.');
                                        String name = dot < 0 ? fileName + "-Copy"
                                                : fileName.substring(0, dot) + "-Copy" + fileName.substring(dot);
                                        fileName = name;
                                    }
                                }
                                fileBrowser.dismiss();
                                if (isAddAnnot) {
                                    addAttachment(callback);
                                } else {
                                    // Icon rectangle in PDF space, 20 units wide from x and 24
                                    // units tall below y, so its top field is larger than its
                                    // bottom. The earlier touch clamping keeps it on the page.
                                    final RectF downRect = new RectF(upPoint.x, upPoint.y, upPoint.x + 20, upPoint.y - 24);
                                    AppLogger.debug("fatdev", "FAT touch add -> (rect) " + downRect.left + ", " + downRect.top + ", " + downRect.right + ", " + downRect.bottom);
                                    addAnnotOnPage(pageView, downRect, null);
                                }
                            }
                        }
                    } else if (button == 1L) {
                        // Button 1L only closes the browser, without adding anything.
                        fileBrowser.dismiss();
                    }
                }

                @Override
                public void onBackClick() {
                }
            });
            fileBrowser.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The dialog consumes every key; Back closes it and other keys do nothing.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        fileBrowser.dismiss();
                    }
                    return true;
                }
            });
            fileBrowser.showDialog();
        }
    }

    /**
     * Linear scan with a case-sensitive exact match against each item's fileName.
     */
    private boolean containsFileName(ArrayList<AnnotItem> items, String name) {
        boolean contains = false;
        for (AnnotItem item : items) {
            if (item.fileName.equals(name)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Panel entry point with no page or point. isAddAnnot is true, so the name is de-duplicated
     * against items and the result reaches callback through addAttachment.
     */
    public void startFileSelection(ArrayList<AnnotItem> items, FileAttachmentPanel.AttachmentCallback callback) {
        showFilePicker(null, null, true, items, callback);
    }
}
