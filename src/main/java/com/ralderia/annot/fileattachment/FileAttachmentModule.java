package com.ralderia.annot.fileattachment;

import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.util.MimeUtil;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.read.ReaderManager;
import com.ralderia.read.panel.attachment.AnnotItem;
import com.ralderia.read.panel.attachment.FileAttachmentPanel;
import com.ralderia.view.propertybar.more.MoreItemCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * File attachments: registers the attachment tool and the handler of attachments on pages, and
 * reads, adds, removes and opens the document's own attachments through the engine (events to
 * "FileAttachment": LIST answers in slot 1 a list of [name, description, modification date, size];
 * REMOVE removes the one named in slot 1; EXTRACT writes the file of the attachment named in slot
 * 1, or of the page attachment the event names, to the path in slot 2).
 */
public class FileAttachmentModule implements AppModule {
    public static final int LIST = 5;
    public static final int REMOVE = 6;
    public static final int EXTRACT = 7;

    private ReaderManager reader;
    private FileAttachmentTool tool;
    private FileAttachmentAnnotHandler handler;

    @Override
    public String getName() {
        return "FileAttachmentAnnot";
    }

    @Override
    public boolean loadModule() {
        reader = AppContext.getInstance().getReaderManager();
        tool = new FileAttachmentTool();
        handler = new FileAttachmentAnnotHandler(this);
        reader.getToolManager().registerTool(tool);
        reader.getToolManager().registerAnnotHandler(handler);
        reader.getMainFrame().getMoreBar().registerItem(MoreItemCallback.forTool(tool, 14));
        return true;
    }

    @Override
    public boolean unloadModule() {
        reader.getToolManager().unregisterTool(tool);
        reader.getToolManager().unregisterAnnotHandler(handler);
        return true;
    }

    private static String baseName(String name) {
        return name == null ? null : new File(name).getName();
    }

    private void send(DM_Event event, DM_Event.EventCallback callback) {
        reader.getAnnotManager().sendEvent(2, "FileAttachment", event, reader.getDocView().getDocument(), callback);
    }

    /** The document's own attachments, to the callback's onAttachmentsLoaded. */
    public void loadDocumentAttachments(final FileAttachmentPanel.AttachmentCallback callback) {
        DM_Event event = new DM_Event();
        event.mType = LIST;
        send(event, new DM_Event.EventCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onEventFinished(DM_Event event, boolean success, int errorCode, DM_Page page) {
                Object list = event.mDatas.getValue(1);
                callback.onAttachmentsLoaded(success && list != null ? (ArrayList<ArrayList<String>>) list : new ArrayList<ArrayList<String>>());
            }
        });
    }

    /** Asks for a file and attaches it to the document (a name the items do not have yet). */
    public void addAttachment(ArrayList<AnnotItem> items, FileAttachmentPanel.AttachmentCallback callback) {
        tool.startFileSelection(items, callback);
    }

    /** Removes the document's attachment of this name. */
    public void removeAttachment(String fileName, DM_Event.EventCallback callback) {
        DM_Event event = new DM_Event() {
            @Override
            public boolean isModifyDocument() {
                return true;
            }
        };
        event.mType = REMOVE;
        event.mDatas.setValue(1, fileName);
        final DM_Document document = reader.getDocView().getDocument();
        send(event, new DM_Event.EventCallback() {
            @Override
            public void onEventFinished(DM_Event e, boolean success, int errorCode, DM_Page page) {
                if (success) {
                    document.setModified(true);
                }
                if (callback != null) {
                    callback.onEventFinished(e, success, errorCode, page);
                }
            }
        });
    }

    /** Writes the file of a page attachment (an annotation) or of a document attachment (no page) to the cache and opens it. */
    public void openAttachment(DM_Annot attachment) {
        String name = attachment instanceof FAT_Annot ? ((FAT_Annot) attachment).getFileName() : null;
        final File file = new File(AppContext.getInstance().getContext().getCacheDir(),
                "attachments/" + (attachment.getPage() != null ? attachment.getNM() + "/" : "") + baseName(name));
        file.getParentFile().mkdirs();
        DM_Event event = new DM_Event();
        event.mType = EXTRACT;
        if (attachment.getPage() != null) {
            event.mNM = attachment.getNM();
            event.mPageIndex = attachment.getPage().getPageIndex();
        } else {
            event.mDatas.setValue(1, name);
        }
        event.mDatas.setValue(2, file.getPath());
        send(event, new DM_Event.EventCallback() {
            @Override
            public void onEventFinished(DM_Event e, boolean success, int errorCode, DM_Page page) {
                if (success && reader.getMainFrame().getActivity() != null) {
                    MimeUtil.openFile(reader.getMainFrame().getActivity(), file.getPath());
                }
            }
        });
    }

    /** Writes the file of a page attachment to the cache and gives the annotation its path (the shared review sends the file). */
    public void loadAttachment(final DM_Annot attachment, final DM_Event.EventCallback callback) {
        final File file = new File(AppContext.getInstance().getContext().getCacheDir(),
                "attachments/" + attachment.getNM() + "/" + baseName(((FAT_Annot) attachment).getFileName()));
        file.getParentFile().mkdirs();
        DM_Event event = new DM_Event();
        event.mType = EXTRACT;
        event.mNM = attachment.getNM();
        event.mPageIndex = attachment.getPage().getPageIndex();
        event.mDatas.setValue(2, file.getPath());
        send(event, new DM_Event.EventCallback() {
            @Override
            public void onEventFinished(DM_Event e, boolean success, int errorCode, DM_Page page) {
                if (success) {
                    ((FAT_Annot) attachment).setPath(file.getPath());
                }
                callback.onEventFinished(e, success, errorCode, page);
            }
        });
    }
}
