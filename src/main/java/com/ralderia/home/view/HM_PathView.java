package com.ralderia.home.view;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/** The path bar of the folder list: one button per folder of the path; a tap opens that folder. */
public class HM_PathView {
    public interface pathChangedListener {
        void onPathChanged(String curPath);
    }

    private final Context context;
    private final HorizontalScrollView contentView;
    private final LinearLayout segments;
    private pathChangedListener listener;
    private String curPath;

    public HM_PathView(Context context) {
        this.context = context;
        contentView = new HorizontalScrollView(context);
        segments = new LinearLayout(context);
        contentView.addView(segments);
    }

    public void setPathChangedListener(pathChangedListener listener) {
        this.listener = listener;
    }

    /** Shows the path (null: the storage volumes, no segments). */
    public void setPath(String path) {
        curPath = path;
        segments.removeAllViews();
        if (path == null) {
            return;
        }
        StringBuilder prefix = new StringBuilder();
        for (String name : path.split(File.separator)) {
            if (name.length() == 0) {
                continue;
            }
            prefix.append(File.separator).append(name);
            final String segmentPath = prefix.toString();
            TextView segment = new TextView(context);
            segment.setText(name + " >");
            segment.setPadding(8, 8, 8, 8);
            segment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPathChanged(segmentPath);
                    }
                }
            });
            segments.addView(segment);
        }
    }

    public String getCurPath() {
        return curPath;
    }

    public View getContentView() {
        return contentView;
    }
}
