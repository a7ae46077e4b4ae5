package com.ralderia.security.rms.watermark;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralderia.security.rms.template.Template;

/**
 * The watermark editing screen: the page with the watermark's texts, and at its bottom the
 * setting panels of the text selected. Back keeps the watermark as edited (its texts' places as
 * offsets again) with what it was edited for, and leaves the screen.
 */
public class WatermarkView {
    private final Activity activity;
    private final WatermarkSettings watermark;
    private final Template template;
    private final ReaderView readerView;
    private final FrameLayout contentView;

    public WatermarkView(Activity activity, WatermarkSettings watermark, Template template) {
        this.activity = activity;
        this.watermark = watermark;
        this.template = template;
        readerView = new ReaderView(activity, new WatermarkManager(), watermark.getItems());
        LinearLayout panels = new LinearLayout(activity);
        panels.setOrientation(LinearLayout.VERTICAL);
        panels.setBackgroundColor(0xFFEEEEEE);
        readerView.getEventHandler().setEditor(new WatermarkEditor(readerView, panels));
        contentView = new FrameLayout(activity);
        contentView.addView(readerView);
        contentView.addView(panels, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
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
