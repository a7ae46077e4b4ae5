package com.ralderia.annot.fileattachment;

import com.ralderia.doc.model.AbstractAnnotHandler;
import com.ralderia.doc.model.AnnotData;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_UndoItem;
import com.ralderia.doc.model.ToolHandler;
import com.ralderia.view.propertybar.PropertyBar;

import java.util.ArrayList;

/**
 * The handler of file attachments on pages: selects, moves and removes them, and opens the
 * attached file (menu item OPEN). The file to embed goes to the engine in the undo item's slots
 * KEY_FILE_PATH, KEY_FILE_NAME and KEY_FILE_DESC, its icon's name in KEY_ICON.
 */
public class FileAttachmentAnnotHandler extends AbstractAnnotHandler {
    public static final int KEY_FILE_PATH = 22;
    public static final int KEY_FILE_NAME = 23;
    public static final int KEY_FILE_DESC = 24;
    /** The icon names by icon type. */
    static final String[] ICONS = { "Graph", "Paperclip", "PushPin", "Tag" };
    private static final int MENU_OPEN = 6;

    private final FileAttachmentModule module;

    public FileAttachmentAnnotHandler(FileAttachmentModule module) {
        super("FileAttachment");
        this.module = module;
    }

    @Override
    protected ToolHandler getToolHandler() {
        return null;
    }

    @Override
    protected DM_Annot createAnnot(DM_Page page, AnnotData data) {
        FAT_Annot annot = new FAT_Annot(page, data.getType());
        annot.setProperties(data);
        Object name = ((DM_UndoItem) data).mDatas.getValue(KEY_FILE_NAME);
        annot.setFileName(name instanceof String ? (String) name : null);
        return annot;
    }

    @Override
    protected void fillUndoItem(DM_UndoItem undoItem, AnnotData data) {
        super.fillUndoItem(undoItem, data);
        if (data instanceof AttachmentData) {
            AttachmentData file = (AttachmentData) data;
            undoItem.mDatas.setValue(KEY_FILE_PATH, file.getPath());
            undoItem.mDatas.setValue(KEY_FILE_NAME, file.getFileName());
            undoItem.mDatas.setValue(KEY_FILE_DESC, file.getDesc());
            if (file.getIconType() >= 0 && file.getIconType() < ICONS.length) {
                undoItem.mDatas.setValue(KEY_ICON, ICONS[file.getIconType()]);
            }
        } else if (data instanceof DM_UndoItem) {
            for (int key : new int[] { KEY_FILE_PATH, KEY_FILE_NAME, KEY_FILE_DESC }) {
                undoItem.mDatas.setValue(key, ((DM_UndoItem) data).mDatas.getValue(key));
            }
        }
    }

    /** The menu of a selected attachment starts with opening its file. */
    @Override
    protected void showAnnotMenu() {
        super.showAnnotMenu();
        final DM_Annot current = getCurrentAnnot();
        if (current == null) {
            return;
        }
        final PropertyBar.PropertyBarListener others = menuListener;
        ArrayList<Integer> items = new ArrayList<Integer>();
        items.add(MENU_OPEN);
        items.add(MENU_COMMENT);
        if (docView.getDocument().canAddAnnot()) {
            items.add(MENU_DELETE);
        }
        annotMenu.setMenuItems(items);
        annotMenu.setListener(new PropertyBar.PropertyBarListener() {
            @Override
            public void onItemClick(int id) {
                if (id == MENU_OPEN) {
                    annotMenu.dismiss();
                    module.openAttachment(current);
                } else if (others != null) {
                    others.onItemClick(id);
                }
            }
        });
        annotMenu.show(annotMenuRect);
    }
}
