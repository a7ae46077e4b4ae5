package com.ralderia.security.rms.watermark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import com.ralderia.app.util.PdfUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A page, A4 in shape and as large as the view's room allows, showing the watermark's texts where
 * they are laid out. A tap on a text selects it for its editor; a tap elsewhere on the page of an
 * editable watermark asks for a new text there.
 */
public class ReaderView extends View {
    private final List<WatermarkItem> watermarks = new ArrayList<WatermarkItem>();
    private final WatermarkEventHandler eventHandler;
    private final TextPaint textPaint = new TextPaint();
    private final Paint pagePaint = new Paint();
    private float downX;
    private float downY;

    ReaderView(Context context, WatermarkManager manager, List<WatermarkItem> items) {
        super(context);
        eventHandler = new WatermarkEventHandler(manager);
        watermarks.addAll(items);
        textPaint.setAntiAlias(true);
        pagePaint.setColor(Color.WHITE);
    }

    public List<WatermarkItem> getWatermarks() {
        return watermarks;
    }

    WatermarkEventHandler getEventHandler() {
        return eventHandler;
    }

    /** As wide as the view may be, or less where the height it is given is short for that. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = Math.min(width, (int) (MeasureSpec.getSize(heightMeasureSpec) * 210f / 297f));
        }
        setMeasuredDimension(width, Math.round(width * 297f / 210f));
    }

    /**
     * The page's size is known or changed (the keyboard takes room): the texts are laid out on it
     * from their offsets, taken first from where they are on the page as it was, and the selected
     * text's bar follows it.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final WatermarkManager manager = eventHandler.getWatermarkManager();
        if (oldw > 0 && oldh > 0) {
            for (WatermarkItem item : watermarks) {
                manager.savePosition(item);
            }
        }
        manager.setPageSize(w, h, new WatermarkRenderer.SizeCallback() {
            @Override
            public void onReady() {
                for (WatermarkItem item : watermarks) {
                    manager.layoutWatermark(item);
                }
                if (eventHandler.getSelectedItem() != null && eventHandler.getEditor() != null) {
                    eventHandler.getEditor().showPropertyBar();
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), pagePaint);
        WatermarkManager manager = eventHandler.getWatermarkManager();
        for (WatermarkItem item : watermarks) {
            if (item == eventHandler.getSelectedItem() && eventHandler.getEditor() != null) {
                eventHandler.getEditor().draw(canvas, item);
                continue;
            }
            canvas.save();
            canvas.rotate(-item.getRotation(), item.getCenter().x, item.getCenter().y);
            textPaint.setTextSize(item.getFontSize());
            manager.applyFont(textPaint, item.getFontName());
            textPaint.setColor(item.getColor());
            textPaint.setAlpha(PdfUtil.percentToAlpha(item.getTransparency()));
            DynamicLayout layout = new DynamicLayout(manager.shownText(item), textPaint,
                    (int) Math.ceil(Math.max(1, item.getRect().width())), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
            canvas.translate(item.getRect().left, item.getRect().top);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        WatermarkListener editor = eventHandler.getEditor();
        if (editor != null && eventHandler.getSelectedItem() != null
                && editor.onTouch(this, event, event.getActionMasked(), x, y)) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(x - downX) < 20 && Math.abs(y - downY) < 20) {
                    tap(x, y);
                }
                return true;
            default:
                return true;
        }
    }

    private void tap(float x, float y) {
        for (int i = watermarks.size() - 1; i >= 0; i--) {
            if (watermarks.get(i).getRect().contains(x, y)) {
                eventHandler.setSelectedItem(watermarks.get(i));
                invalidate();
                return;
            }
        }
        WatermarkManager manager = eventHandler.getWatermarkManager();
        if (eventHandler.getSelectedItem() != null) {
            eventHandler.setSelectedItem(null);
            invalidate();
            return;
        }
        new WatermarkTextEditDialog(getContext(), new PointF(x, y), new WatermarkItem(), manager, getWidth(), getHeight(),
                new EditResultListener() {
                    @Override
                    public void onResult(WatermarkItem item) {
                        watermarks.add(item);
                        invalidate();
                    }
                }).show();
    }
}
