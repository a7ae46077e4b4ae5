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

    /** The left and right groups take their buttons' width and the centre group the rest, instead of a third each. */
    public void fitSidesToButtons() {
        left.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        right.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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
        LinearLayout group = position == TB_Position.Position_LT ? left : position == TB_Position.Position_CENTER ? center : right;
        if (equalWidth) {
            group.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else if (itemSpace > 0 && group.getChildCount() > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = itemSpace;
            group.addView(view, params);
        } else {
            group.addView(view);
        }
    }

    private int itemSpace;

    @Override
    public void setItemSpace(int space) {
        itemSpace = space;
    }

    /** addItem under the name some callers use. */
    public void addView(ToolbarButton item, TB_Position position) {
        addItem(item, position);
    }

    /** Takes every button and any custom view off the bar. */
    public void removeAllItems() {
        left.removeAllViews();
        center.removeAllViews();
        right.removeAllViews();
        if (customView != null) {
            contentView.removeView(customView);
            customView = null;
        }
        left.setVisibility(View.VISIBLE);
        center.setVisibility(View.VISIBLE);
        right.setVisibility(View.VISIBLE);
    }

    private View customView;

    /** Shows the view in place of the bar's groups (removeAllItems brings them back). */
    public void setCustomView(View view) {
        removeAllItems();
        left.setVisibility(View.GONE);
        center.setVisibility(View.GONE);
        right.setVisibility(View.GONE);
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        customView = view;
        contentView.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    private boolean equalWidth;

    /** Buttons added from now on share the width of their group equally. */
    public void setEqualWidth(boolean equalWidth) {
        this.equalWidth = equalWidth;
    }

    @Override
    public void setBackgroundColor(int color) {
        contentView.setBackgroundColor(color);
    }

    @Override
    public void removeItem(ITB_BaseItem item) {
        View view = item.getContentView();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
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
