package com.ralderia.doc.model;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.read.ReaderManager;
import com.ralderia.view.toolbar.ITB_BaseItem;

/**
 * Base of the tools that create annotations: a name (the tool's key in the ToolManager), the
 * annotation type it makes, and its style, kept under the tool's settings name (its name):
 * colour (Android colour), opacity (percent) and line thickness (points).
 */
public abstract class AnnotTool implements ToolHandler {
    protected final String name;
    protected final String type;
    /** The group the tool's settings are kept under (ActionLogger.readInt/writeInt). */
    protected final String settings;
    protected int color;
    protected int opacity;
    protected float thickness;
    protected ReaderManager appHost;
    protected DocView docViewer;
    /** The tool's item on the create toolbar, if it shows one. */
    protected ITB_BaseItem toolItem;

    public AnnotTool(String name, String type) {
        this.name = name;
        this.type = type;
        this.settings = name;
        appHost = AppContext.getInstance().getReaderManager();
        docViewer = appHost.getDocView();
        color = ActionLogger.readInt(settings, "Color", 0xFFFF0000);
        opacity = ActionLogger.readInt(settings, "Opacity", 100);
        thickness = ActionLogger.readInt(settings, "Thickness", 2);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /** The annotation type id of the tool's kind. */
    protected abstract long getAnnotType();

    /** The paint of what the tool draws: its colour, opacity and thickness at the page's zoom. */
    protected void setPaintProperties(PageView pageView, Paint paint) {
        paint.setColor(color);
        paint.setAlpha(PdfUtil.percentToAlpha(opacity));
        paint.setStrokeWidth(pageView.toViewSize(thickness));
    }

    public void setColor(int color) {
        this.color = color;
        ActionLogger.writeInt(settings, "Color", color);
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
        ActionLogger.writeInt(settings, "Opacity", opacity);
    }

    public void setThickness(float thickness) {
        this.thickness = thickness;
        ActionLogger.writeInt(settings, "Thickness", Math.round(thickness));
    }

    /** Closes what the tool shows besides the page (its property bar). */
    public void releaseTool() {
        appHost.getMainFrame().getPropertyBar().dismiss();
    }

    public boolean isActive() {
        return appHost.getToolManager().getCurrentTool() == this;
    }

    @Override
    public void onActivate() {
    }

    @Override
    public void onDeactivate() {
        releaseTool();
    }

    @Override
    public boolean onTouchEvent(DocView docView, MotionEvent motionEvent, int index, PointF pointF) {
        return false;
    }

    @Override
    public void onDraw(DocView docView, Canvas canvas) {
    }

    @Override
    public int handleEventFromJni(int eventType, AppParams paramNormal, AppParams paramCallback) {
        return 0;
    }

    public void onPageChanged(int oldPageIndex, int newPageIndex) {
    }

    /** The options menu is shown only while the tool is not active. */
    public boolean onPrepareOptionsMenu() {
        return !isActive();
    }

    /** Back leaves the active tool. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && isActive()) {
            appHost.getToolManager().setCurrentTool(null);
            return true;
        }
        return false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
