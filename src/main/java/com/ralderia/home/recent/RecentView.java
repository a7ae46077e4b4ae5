package com.ralderia.home.recent;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;

/** The recent files module's content: the file list, or a note while the history is empty. */
public class RecentView extends FrameLayout {
    private final TextView emptyView;
    private View browserView;

    public RecentView(Context context) {
        super(context);
        emptyView = new TextView(context);
        emptyView.setText(R.string.hm_no_recent_file);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(GONE);
        addView(emptyView, new LayoutParams(-1, -1));
    }

    public void setFileBrowserView(View view) {
        if (browserView != null) {
            removeView(browserView);
        }
        browserView = view;
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        addView(view, 0, new LayoutParams(-1, -1));
    }

    public void setEmpty(boolean empty) {
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        if (browserView != null) {
            browserView.setVisibility(empty ? GONE : VISIBLE);
        }
    }

    public boolean isEmpty() {
        return emptyView.getVisibility() == VISIBLE;
    }
}
