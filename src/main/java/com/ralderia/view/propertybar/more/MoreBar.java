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
        // the entries wrap into rows as wide as the reader's screen
        int width = host.getWidth() > 0 ? host.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        LinearLayout row = null;
        int used = 0;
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
            v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            if (row == null || used + v.getMeasuredWidth() > width) {
                row = new LinearLayout(context);
                view.addView(row);
                used = 0;
            }
            row.addView(v);
            used += v.getMeasuredWidth();
        }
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
            int[] origin = new int[2];
            host.getLocationInWindow(origin);
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            float left = Math.min(rect.left - origin[0], host.getWidth() - view.getMeasuredWidth());
            view.setX(Math.max(0, left));
            view.setY(Math.max(0, rect.top - origin[1] - view.getMeasuredHeight()));
        }
    }

    public void dismiss() {
        showing = false;
        view.setVisibility(View.GONE);
    }
}
