package com.ralderia.home.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.foxit.mobile.pdf.lite.R;

/**
 * Sort buttons (date, name, size): a tap on the current one turns its direction, a tap on another
 * sorts by it upwards. The order is mode * 2 + (up ? 0 : 1), mode 0 date, 1 name, 2 size.
 */
public class HM_SortView extends LinearLayout {
    public interface SortChangeListener {
        void onSortChangeListener(int sortType);
    }

    private static final int[] TEXTS = {R.string.hm_sort_time, R.string.hm_sort_name, R.string.hm_sort_size};
    private final Button[] buttons = new Button[TEXTS.length];
    private SortChangeListener listener;
    private int order;

    public HM_SortView(Context context) {
        super(context);
        for (int i = 0; i < TEXTS.length; i++) {
            final int mode = i;
            buttons[i] = new Button(context);
            buttons[i].setText(TEXTS[i]);
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOrder(order / 2 == mode ? order ^ 1 : mode * 2);
                    if (listener != null) {
                        listener.onSortChangeListener(order);
                    }
                }
            });
            addView(buttons[i], new LayoutParams(0, -2, 1));
        }
    }

    public void setSortChangeListener(SortChangeListener listener) {
        this.listener = listener;
    }

    public void setOrder(int order) {
        this.order = order;
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setSelected(i == order / 2);
        }
    }
}
