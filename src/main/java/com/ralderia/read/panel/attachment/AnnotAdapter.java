package com.ralderia.read.panel.attachment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.annot.fileattachment.FileAttachmentModule;
import com.ralderia.app.AppContext;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;

import java.util.ArrayList;

/**
 * The rows of the attachments panel: the page attachments, then the document's. A click selects a
 * row, which then offers to open its file or remove it.
 */
class AnnotAdapter extends BaseAdapter {
    /** A document attachment was removed (by its file name). */
    interface RemoveCallback {
        void onRemove(String fileName);
    }

    private final Context context;
    private final RemoveCallback removeCallback;
    private ArrayList<AnnotItem> pageItems = new ArrayList<AnnotItem>();
    private ArrayList<AnnotItem> documentItems = new ArrayList<AnnotItem>();
    private int selected = -1;

    AnnotAdapter(Context context, RemoveCallback removeCallback) {
        this.context = context;
        this.removeCallback = removeCallback;
    }

    void setData(ArrayList<AnnotItem> pageItems, ArrayList<AnnotItem> documentItems) {
        this.pageItems = pageItems;
        this.documentItems = documentItems;
    }

    /** A row was added (op 0) or removed (op 1) at the position, or rows were added (-1): the selection is dropped. */
    void onItemChanged(int op, int position) {
        selected = -1;
    }

    void clear() {
        selected = -1;
        notifyDataSetChanged();
    }

    int getSelectedPosition() {
        return selected;
    }

    void resetSelection(int position) {
        if (selected == position) {
            selected = -1;
            notifyDataSetChanged();
        }
    }

    void onItemClick(int position) {
        selected = selected == position ? -1 : position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pageItems.size() + documentItems.size();
    }

    @Override
    public AnnotItem getItem(int position) {
        return position < pageItems.size() ? pageItems.get(position) : documentItems.get(position - pageItems.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private FileAttachmentModule module() {
        return (FileAttachmentModule) AppContext.getInstance().getModule("FileAttachmentAnnot");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final AnnotItem item = getItem(position);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(16, 8, 16, 8);
        if (item.isFirstInGroup) {
            TextView group = new TextView(context);
            group.setText(item.isPageAnnot ? context.getString(R.string.rv_panel_annot_page, item.pageIndex + 1)
                    : context.getString(R.string.rv_panel_attachment_document));
            row.addView(group);
        }
        TextView name = new TextView(context);
        name.setText(item.fileName + (item.desc != null && item.desc.length() > 0 ? "\n" + item.desc : ""));
        row.addView(name);
        if (position == selected) {
            LinearLayout actions = new LinearLayout(context);
            Button open = new Button(context);
            open.setText(R.string.rv_panel_attachment_open);
            open.setFocusable(false);
            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    module().openAttachment(item.annot);
                }
            });
            actions.addView(open);
            Button remove = new Button(context);
            remove.setText(R.string.rv_panel_attachment_remove);
            remove.setFocusable(false);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selected = -1;
                    if (item.isPageAnnot) {
                        item.annot.getPage().removeAnnot(item.annot, true, false, null, null);
                    } else {
                        module().removeAttachment(item.fileName, new DM_Event.EventCallback() {
                            @Override
                            public void onEventFinished(DM_Event event, boolean success, int errorCode, DM_Page page) {
                                if (success) {
                                    removeCallback.onRemove(item.fileName);
                                }
                            }
                        });
                    }
                }
            });
            actions.addView(remove);
            row.addView(actions);
        }
        return row;
    }
}
