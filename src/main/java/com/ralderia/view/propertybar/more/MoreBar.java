package com.ralderia.view.propertybar.more;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The reader's more bar: the items the annotation modules register (MoreItemCallback), shown as a
 * row of views tagged with their item types over the reader's screen; a click goes to the item.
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
        for (final MoreItemCallback item : items) {
            TextView v = new TextView(context);
            int res = context.getResources().getIdentifier("morebar_item_" + item.getItemType(), "string", context.getPackageName());
            v.setText(res != 0 ? context.getString(res) : String.valueOf(item.getItemType()));
            v.setPadding(12, 8, 12, 8);
            v.setTag(item.getItemType());
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    dismiss();
                    item.onItemClick(item.getItemType());
                }
            });
            view.addView(v);
        }
        if (view.getParent() == null) {
            host.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        showing = true;
        update(rect);
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
    }

    public void update(RectF rect) {
        if (showing) {
            view.setX(Math.max(0, rect.left));
            view.setY(Math.max(0, rect.top - view.getHeight()));
        }
    }

    public void dismiss() {
        showing = false;
        view.setVisibility(View.GONE);
    }
}
