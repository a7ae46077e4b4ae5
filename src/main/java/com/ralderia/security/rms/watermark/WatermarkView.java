package com.ralderia.security.rms.watermark;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.ralderia.security.rms.template.Template;

/**
 * The watermark editing screen: the page with the watermark's texts. Back keeps the watermark as
 * edited (its texts' places as offsets again) with what it was edited for, and leaves the screen.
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
        readerView.getEventHandler().setEditor(new WatermarkEditor(readerView));
        contentView = new FrameLayout(activity);
        contentView.addView(readerView);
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
