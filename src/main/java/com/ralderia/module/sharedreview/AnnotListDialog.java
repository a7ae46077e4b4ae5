package com.ralderia.module.sharedreview;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The review's list: the document's review info (name, path, sent date, deadline, state) above
 * its reviewers, the initiator marked, with the count of their annotations where it is known.
 */
public class AnnotListDialog extends Dialog {
    /** Mode bit: the document's review info is shown above the reviewers. */
    public static final int MODE_DOC_INFO = 0x1;

    private ArrayList<AnnotItem> items = new ArrayList<AnnotItem>();
    private ArrayList<String> docInfo = new ArrayList<String>();
    private int mode;
    final TextView infoView;
    final ListView listView;

    public AnnotListDialog(Activity activity) {
        super(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        infoView = new TextView(activity);
        listView = new ListView(activity);
        root.addView(infoView);
        root.addView(listView);
        setContentView(root);
    }

    public void setItems(ArrayList<AnnotItem> items) {
        this.items = items;
    }

    public void setAuthorList(ArrayList<AnnotItem> items) {
        setItems(items);
    }

    /** [name, path, sent date, deadline, state]. */
    public void setDocInfo(ArrayList<String> docInfo) {
        this.docInfo = docInfo;
    }

    public void setLinkList(ArrayList<String> docInfo) {
        setDocInfo(docInfo);
    }

    /** Sets (or clears) the mode bits. */
    public void setMode(int bits, boolean set) {
        mode = set ? mode | bits : mode & ~bits;
    }

    public void setOption(int bits, boolean set) {
        setMode(bits, set);
    }

    public void showDialog() {
        if (docInfo.size() > 0) {
            setTitle(docInfo.get(0));
        }
        StringBuilder info = new StringBuilder();
        if ((mode & MODE_DOC_INFO) != 0) {
            for (int i = 1; i < docInfo.size(); i++) {
                if (docInfo.get(i) != null && docInfo.get(i).length() > 0) {
                    info.append(info.length() > 0 ? "\n" : "").append(docInfo.get(i));
                }
            }
        }
        infoView.setText(info);
        ArrayList<String> rows = new ArrayList<String>();
        for (AnnotItem item : items) {
            String who = item.name != null && item.name.length() > 0 ? item.name + " <" + item.email + ">" : item.email;
            rows.add(who + (item.isInitiator ? " *" : "") + (item.count != null ? "  " + item.count : ""));
        }
        listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, rows));
        show();
    }
}
