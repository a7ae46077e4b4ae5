package com.ralderia.view.toolbar.imp;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;

/** A horizontal bar with a left, a centre and a right group of buttons. */
public class BaseBarImpl implements ITB_BaseBar {
    private final LinearLayout contentView;
    private final LinearLayout left;
    private final LinearLayout center;
    private final LinearLayout right;

    public BaseBarImpl(Context context) {
        contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.HORIZONTAL);
        contentView.setGravity(Gravity.CENTER_VERTICAL);
        contentView.setBackgroundColor(0xFFF5F5F5);
        left = group(context, Gravity.START | Gravity.CENTER_VERTICAL);
        center = group(context, Gravity.CENTER);
        right = group(context, Gravity.END | Gravity.CENTER_VERTICAL);
    }

    private LinearLayout group(Context context, int gravity) {
        LinearLayout group = new LinearLayout(context);
        group.setGravity(gravity);
        contentView.addView(group, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return group;
    }

    /** The bar's view; the reader puts its own controls in it too. */
    public LinearLayout getContentView() {
        return contentView;
    }

    @Override
    public void addItem(ITB_BaseItem item, TB_Position position) {
        View view = item.getContentView();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        (position == TB_Position.Position_LT ? left : position == TB_Position.Position_CENTER ? center : right).addView(view);
    }

    @Override
    public void removeItem(ITB_BaseItem item) {
        View view = item.getContentView();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    public void removeAllItems() {
        left.removeAllViews();
        center.removeAllViews();
        right.removeAllViews();
    }

    @Override
    public void removeItemByTag(int tag) {
        for (LinearLayout group : new LinearLayout[] { left, center, right }) {
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                if (Integer.valueOf(tag).equals(group.getChildAt(i).getTag())) {
                    group.removeViewAt(i);
                }
            }
        }
    }
}
