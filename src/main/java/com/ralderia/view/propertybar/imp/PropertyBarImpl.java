package com.ralderia.view.propertybar.imp;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.more.MoreBar;

import java.util.ArrayList;

/**
 * The property bar as a view over the reader's screen: menu items (TextViews tagged with their
 * ids) or property values (tagged with the value: colours, opacities in percent, icon types 1-7),
 * in rows as wide as the screen. The reader makes one (getPropertyBar); getInstance is that one.
 */
public class PropertyBarImpl implements PropertyBar {
    private static PropertyBarImpl instance;

    private final Context context;
    private final ViewGroup host;
    /** Where the document view is laid out: the rects given are in its coordinates. */
    private final View docArea;
    private final LinearLayout view;
    private final LinearLayout itemRows;
    private final LinearLayout propertyRows;
    private ArrayList<Integer> items = new ArrayList<Integer>();
    private final java.util.Map<Integer, String> itemTexts = new java.util.HashMap<Integer, String>();
    private final java.util.Map<Long, Integer> selectedValues = new java.util.HashMap<Long, Integer>();
    private PropertyBarListener barListener;
    private PropertyChangeListener changeListener;
    private int[] colors = COLORS;
    private long properties;
    private boolean showing;

    public PropertyBarImpl(Context context, ViewGroup host, View docArea) {
        this.context = context;
        this.host = host;
        this.docArea = docArea;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(0xFFEEEEEE);
        itemRows = new LinearLayout(context);
        itemRows.setOrientation(LinearLayout.VERTICAL);
        propertyRows = new LinearLayout(context);
        propertyRows.setOrientation(LinearLayout.VERTICAL);
        view.addView(itemRows);
        view.addView(propertyRows);
        view.setVisibility(View.GONE);
        instance = this;
    }

    public static PropertyBarImpl getInstance() {
        return instance;
    }

    /** The bar's view (shown over the reader's screen while the bar shows). */
    public View getContentView() {
        return view;
    }

    @Override
    public void setItems(ArrayList<Integer> itemIds) {
        items = new ArrayList<Integer>(itemIds);
        properties = 0;
    }

    @Override
    public void setItemText(int id, String text) {
        itemTexts.put(id, text);
    }

    @Override
    public void setMenuItems(ArrayList<Integer> itemIds) {
        setItems(itemIds);
    }

    @Override
    public void setListener(PropertyBarListener listener) {
        barListener = listener;
    }

    @Override
    public void setPropertyBarListener(PropertyBarListener listener) {
        barListener = listener;
    }

    @Override
    public void setPropertyChangeListener(PropertyChangeListener listener) {
        changeListener = listener;
    }

    @Override
    public void setColors(int[] colors) {
        this.colors = colors;
    }

    @Override
    public void setProperty(long property, int value) {
        Integer old = selectedValues.put(property, value);
        if (old != null && old != value) {
            View previous = propertyRows.findViewWithTag(property + ":" + old);
            if (previous != null) {
                previous.setSelected(false);
            }
        }
        View current = propertyRows.findViewWithTag(property + ":" + value);
        if (current != null) {
            current.setSelected(true);
        }
    }

    @Override
    public void setProperties(long properties) {
        this.properties = properties;
        items = new ArrayList<Integer>();
    }

    @Override
    public void setArrowVisible(boolean visible) {
    }

    @Override
    public void show(RectF rect) {
        build();
        place(rect);
        view.setVisibility(View.VISIBLE);
        showing = true;
    }

    @Override
    public void show(RectF rect, boolean showArrow) {
        show(rect);
    }

    @Override
    public void update(RectF rect) {
        if (showing) {
            place(rect);
        }
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    @Override
    public void setVisible(boolean visible) {
        view.setVisibility(visible && showing ? View.VISIBLE : View.GONE);
    }

    @Override
    public void dismiss() {
        showing = false;
        view.setVisibility(View.GONE);
    }

    private void build() {
        itemRows.removeAllViews();
        propertyRows.removeAllViews();
        ArrayList<View> entries = new ArrayList<View>();
        for (final int id : items) {
            TextView item = label(itemLabel(id));
            item.setTag(id);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (barListener != null) {
                        barListener.onItemClick(id);
                    }
                }
            });
            entries.add(item);
        }
        MoreBar.wrap(itemRows, entries, host);
        if ((properties & PROPERTY_COLOR) != 0) {
            int[] values = colors;
            propertyRows.addView(row(PROPERTY_COLOR, values, true));
        }
        if ((properties & PROPERTY_OPACITY) != 0) {
            propertyRows.addView(row(PROPERTY_OPACITY, OPACITIES, false));
        }
        if ((properties & PROPERTY_LINEWIDTH) != 0) {
            propertyRows.addView(row(PROPERTY_LINEWIDTH, new int[] { 1, 2, 4, 8, 12 }, false));
        }
        if ((properties & PROPERTY_ICONTYPE) != 0) {
            propertyRows.addView(row(PROPERTY_ICONTYPE, new int[] { 1, 2, 3, 4, 5, 6, 7 }, false));
        }
    }

    private LinearLayout row(final long property, int[] values, boolean swatches) {
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        ArrayList<View> entries = new ArrayList<View>();
        for (final int value : values) {
            TextView v = label(swatches ? "  " : String.valueOf(value));
            if (swatches) {
                v.setBackgroundColor(value);
            }
            v.setTag(property + ":" + value);
            Integer selectedValue = selectedValues.get(property);
            v.setSelected(selectedValue != null && selectedValue == value);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (changeListener == null) {
                        return;
                    }
                    if (property == PROPERTY_LINEWIDTH) {
                        changeListener.onValueChanged(property, (float) value);
                    } else {
                        changeListener.onValueChanged(property, value);
                    }
                }
            });
            entries.add(v);
        }
        MoreBar.wrap(rows, entries, host);
        return rows;
    }

    private TextView label(String text) {
        TextView v = new TextView(context);
        v.setText(text);
        v.setPadding(12, 8, 12, 8);
        return v;
    }

    /** The item's name: the text set for it, else the string propertybar_item_<id>, else the id. */
    private String itemLabel(int id) {
        if (itemTexts.containsKey(id)) {
            return itemTexts.get(id);
        }
        int res = context.getResources().getIdentifier("propertybar_item_" + id, "string", context.getPackageName());
        return res != 0 ? context.getString(res) : String.valueOf(id);
    }

    /** Places the bar below the anchor, given in the document view's coordinates, or above it where it does not fit below, inside the reader's screen. */
    private void place(RectF rect) {
        if (view.getParent() == null) {
            host.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        int[] origin = new int[2];
        docArea.getLocationInWindow(origin);
        RectF anchor = new RectF(rect);
        anchor.offset(origin[0], origin[1]);
        MoreBar.place(view, host, anchor, true);
        view.bringToFront();
    }
}
