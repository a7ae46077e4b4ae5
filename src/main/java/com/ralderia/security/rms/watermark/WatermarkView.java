package com.ralderia.security.rms.watermark;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralderia.security.rms.template.Template;

/**
 * The watermark editing screen: the page with the watermark's texts, and below it the setting
 * panels of the text selected, in an area of their own that scrolls. Back keeps the watermark as
 * edited (its texts' places as offsets again) with what it was edited for, and leaves the screen.
 */
public class WatermarkView {
    private final Activity activity;
    private final WatermarkSettings watermark;
    private final Template template;
    private final ReaderView readerView;
    private final LinearLayout contentView;

    public WatermarkView(Activity activity, WatermarkSettings watermark, Template template) {
        this.activity = activity;
        this.watermark = watermark;
        this.template = template;
        readerView = new ReaderView(activity, new WatermarkManager(), watermark.getItems());
        LinearLayout panels = new LinearLayout(activity);
        panels.setOrientation(LinearLayout.VERTICAL);
        readerView.getEventHandler().setEditor(new WatermarkEditor(readerView, panels));
        ScrollView panelArea = new ScrollView(activity) {
            /** The panels as high as all their rows: measured without a bound, a list shows one. */
            @Override
            protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
                child.measure(getChildMeasureSpec(widthSpec, widthUsed, child.getLayoutParams().width),
                        MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST));
            }
        };
        panelArea.addView(panels);
        // the page above, the panels below it in a third of the screen; beside the page the
        // screen takes the touches, so none reaches the reader under it
        contentView = new LinearLayout(activity);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setGravity(Gravity.CENTER_HORIZONTAL);
        contentView.setBackgroundColor(0xFFEEEEEE);
        contentView.setClickable(true);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.addView(readerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2));
        contentView.addView(panelArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    public View getContentView() {
        return contentView;
    }

    public void onBackPressed() {
        readerView.getEventHandler().setSelectedItem(null);
        WatermarkManager manager = readerView.getEventHandler().getWatermarkManager();
        for (WatermarkItem item : readerView.getWatermarks()) {
            manager.savePosition(item);
        }
        watermark.setItems(readerView.getWatermarks());
        template.saveWatermark(watermark);
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager().popBackStack();
        } else {
            activity.finish();
        }
    }
}
