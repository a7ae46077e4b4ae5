package com.ralderia.read.panel.annot;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rows of the annotation panel: for each page with annotations a page row (a root node, its
 * type the page index), then the page's annotations in order, each followed by its replies (the
 * nodes whose title is its key) while it is expanded. A row's check box marks it for deletion.
 */
class AnnotAdapter extends BaseAdapter {
    interface ItemCheckListener {
        void onItemSelected(boolean isChecked, PanelTreeNode item);
    }

    interface AnnotDismissListener {
        /** The node's highlight is cleared. */
        void clearHighlight(PanelTreeNode item);
    }

    interface AnnotDeleteCallback {
        void onDeleted(boolean result, PanelTreeNode item);
    }

    private final Context context;
    /** Whether the user owns the document, by page (not read here: every annotation can be checked). */
    private final ArrayList<Boolean> ownerPermissions;
    private final ArrayList<PanelTreeNode> nodes = new ArrayList<PanelTreeNode>();
    private final ArrayList<PanelTreeNode> rows = new ArrayList<PanelTreeNode>();
    private ItemCheckListener checkListener;
    private AnnotDismissListener dismissListener;

    AnnotAdapter(Context context, ArrayList<Boolean> ownerPermissions) {
        this.context = context;
        this.ownerPermissions = ownerPermissions;
    }

    void setNodeListener(ItemCheckListener listener) {
        checkListener = listener;
    }

    void setDismissListener(AnnotDismissListener listener) {
        dismissListener = listener;
    }

    void reload() {
        notifyDataSetChanged();
    }

    void addItem(PanelTreeNode node) {
        if (nodes.contains(node)) {
            nodes.remove(node);
        }
        nodes.add(node);
        link();
    }

    /** Takes the changed values of a listed annotation. */
    void addAnnot(DM_Annot annot) {
        PanelTreeNode node = findItem(annot.getPage().getPageIndex(), annot.getNM());
        if (node != null) {
            node.setHint(annot.getAuthor());
            node.setDescription(annot.getContents());
        }
    }

    void sortItems() {
        Collections.sort(nodes);
        link();
    }

    void removeAnnot(int pageIndex, String nm) {
        PanelTreeNode node = findItem(pageIndex, nm);
        if (node == null) {
            return;
        }
        ArrayList<PanelTreeNode> gone = new ArrayList<PanelTreeNode>();
        collect(node, gone);
        nodes.removeAll(gone);
        link();
    }

    private void collect(PanelTreeNode node, List<PanelTreeNode> into) {
        into.add(node);
        if (node.getChildren() != null) {
            for (PanelTreeNode child : node.getChildren()) {
                collect(child, into);
            }
        }
    }

    PanelTreeNode findItem(int pageIndex, String nm) {
        for (PanelTreeNode node : nodes) {
            if (node.getType() == pageIndex && node.getKey().equals(nm)) {
                return node;
            }
        }
        return null;
    }

    PanelTreeNode findByUid(String uid) {
        for (PanelTreeNode node : nodes) {
            if (node.getKey().equals(uid)) {
                return node;
            }
        }
        return null;
    }

    boolean hasSelection() {
        for (PanelTreeNode node : nodes) {
            if (node.isChecked()) {
                return true;
            }
        }
        return false;
    }

    int getVisibleCount() {
        return nodes.size();
    }

    /** Removes the node's annotation from its page (an undoable removal). */
    void deleteItem(final PanelTreeNode node, final AnnotDeleteCallback callback) {
        DM_Document document = AppContext.getInstance().getReaderManager().getDocView().getDocument();
        document.getPage(node.getType(), new OnResultListener<DM_Page, Void, Void>() {
            @Override
            public void onResult(boolean success, DM_Page page, Void b, Void c) {
                if (!success) {
                    callback.onDeleted(false, node);
                    return;
                }
                page.removeAnnot(node.getKey(), true, false, new DM_Event.EventCallback() {
                    @Override
                    public void onEventFinished(DM_Event event, boolean ok, int errorCode, DM_Page result) {
                        callback.onDeleted(ok, node);
                    }
                }, null);
            }
        });
    }

    void clear() {
        nodes.clear();
        rows.clear();
    }

    /** Replies go under the annotation they reply to; the rows are rebuilt. */
    private void link() {
        for (PanelTreeNode node : nodes) {
            node.clearChildren();
        }
        for (PanelTreeNode node : nodes) {
            PanelTreeNode parent = node.getTitle().length() > 0 ? findItem(node.getType(), node.getTitle()) : null;
            node.setParent(parent);
            if (parent != null) {
                parent.addChild(node);
            }
        }
        rows.clear();
        int page = -1;
        for (PanelTreeNode node : nodes) {
            if (node.getParent() != null) {
                continue;
            }
            if (node.getType() != page) {
                page = node.getType();
                rows.add(new PanelTreeNode(page));
            }
            addRows(node);
        }
    }

    private void addRows(PanelTreeNode node) {
        rows.add(node);
        if (node.isExpanded() && node.getChildren() != null) {
            for (PanelTreeNode child : node.getChildren()) {
                addRows(child);
            }
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < rows.size() ? rows.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PanelTreeNode node = rows.get(position);
        LinearLayout row = new LinearLayout(context);
        row.setPadding(16 + 24 * Math.max(0, node.getDepth()), 8, 16, 8);
        if (node.isRoot()) {
            TextView page = new TextView(context);
            page.setText(context.getString(R.string.rv_panel_annot_page, node.getType() + 1));
            row.addView(page);
            return row;
        }
        CheckBox check = new CheckBox(context);
        check.setFocusable(false);
        check.setChecked(node.isChecked());
        check.setEnabled(node.isEnabled());
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                node.setChecked(isChecked);
                if (checkListener != null) {
                    checkListener.onItemSelected(isChecked, node);
                }
            }
        });
        row.addView(check);
        TextView text = new TextView(context);
        CharSequence contents = node.getDescription();
        text.setText(node.getName() + "  " + node.getHint() + "  " + node.getTime()
                + (contents != null && contents.length() > 0 ? "\n" + contents : ""));
        if (node.isSelected()) {
            text.setBackgroundColor(0x3317A0D8);
        }
        row.addView(text);
        return row;
    }
}
