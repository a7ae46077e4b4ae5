package com.ralderia.view.propertybar.more;

import android.content.Context;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.doc.Tool;

import java.util.ArrayList;

/**
 * The reader's more bar: the items the annotation modules register (MoreItemCallback), shown as
 * rows of views tagged with their item types over the reader's screen; a click goes to the item.
 */
public class MoreBar {
    private final Context context;
    private final ViewGroup host;
    private final LinearLayout view;
    private final ArrayList<MoreItemCallback> items = new ArrayList<MoreItemCallback>();
    private boolean showing;

    public MoreBar(Context context, ViewGroup host) {
        this.context = context;
        this.host = host;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(0xFFEEEEEE);
        view.setVisibility(View.GONE);
    }

    public void registerItem(MoreItemCallback item) {
        items.add(item);
    }

    public void unregisterItem(MoreItemCallback item) {
        items.remove(item);
    }

    public boolean isShowing() {
        return showing;
    }

    public void show(RectF rect, boolean showArrow) {
        view.removeAllViews();
        ArrayList<View> entries = new ArrayList<View>();
        for (final MoreItemCallback item : items) {
            TextView v = new TextView(context);
            Tool tool = item.getTool();
            String label = tool != null ? tool.getDisplayName() : null;
            if (label == null) {
                int res = context.getResources().getIdentifier("morebar_item_" + item.getItemType(), "string", context.getPackageName());
                label = res != 0 ? context.getString(res) : String.valueOf(item.getItemType());
            }
            v.setText(label);
            ArrayList<Integer> icons = tool != null ? tool.getDisplayIcons() : null;
            if (icons != null && !icons.isEmpty()) {
                v.setCompoundDrawablesWithIntrinsicBounds(0, icons.get(0), 0, 0);
            }
            v.setGravity(Gravity.CENTER);
            v.setPadding(12, 8, 12, 8);
            v.setTag(item.getItemType());
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    dismiss();
                    item.onItemClick(item.getItemType());
                }
            });
            entries.add(v);
        }
        wrap(view, entries, host);
        if (view.getParent() == null) {
            host.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        showing = true;
        update(rect);
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
    }

    /** Places the bar above the anchor, given in window coordinates, inside the reader's screen. */
    public void update(RectF rect) {
        if (showing) {
            place(view, host, rect, false);
        }
    }

    /** Adds the entries to the (vertical) layout in rows as wide as the reader's screen, the host. */
    public static void wrap(LinearLayout rows, ArrayList<View> entries, ViewGroup host) {
        int width = host.getWidth() > 0 ? host.getWidth() : host.getResources().getDisplayMetrics().widthPixels;
        LinearLayout row = null;
        int used = 0;
        for (View v : entries) {
            v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            if (row == null || used + v.getMeasuredWidth() > width) {
                row = new LinearLayout(rows.getContext());
                rows.addView(row);
                used = 0;
            }
            row.addView(v);
            used += v.getMeasuredWidth();
        }
    }

    /**
     * Places the bar by the anchor, given in window coordinates, in the host's own coordinates after
     * the bar is measured: below the anchor when asked and it fits there, else above it, and inside the host.
     */
    public static void place(View bar, ViewGroup host, RectF anchor, boolean below) {
        int[] origin = new int[2];
        host.getLocationInWindow(origin);
        bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        float left = Math.min(anchor.left - origin[0], host.getWidth() - bar.getMeasuredWidth());
        float top = anchor.bottom - origin[1];
        if (!below || top + bar.getMeasuredHeight() > host.getHeight()) {
            top = anchor.top - origin[1] - bar.getMeasuredHeight();
        }
        bar.setX(Math.max(0, left));
        bar.setY(Math.max(0, Math.min(top, host.getHeight() - bar.getMeasuredHeight())));
    }

    public void dismiss() {
        showing = false;
        view.setVisibility(View.GONE);
    }
}
