/*
 * Adds strikeout markup to the reader by creating a StrikeoutTool and a StrikeoutBar and
 * registering them with the tool manager, plus lifecycle, page, activity, document and
 * annotation-change listeners. loadModule must run before any callback arrives, because the
 * listeners act on the tool and bar it creates; unloadModule undoes each registration and releases
 * both objects. The module keeps the tool's default color and opacity and saves them through
 * ActionLogger, restoring them on the next load. Property-bar edits change the tool defaults when
 * the tool is current, or the selected annotation through the bar when the bar is the current
 * handler.
 */
package com.ralderia.annot.textmarkup.strikeout;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.app.listener.ActivityListener;
import com.ralderia.app.listener.AnnotChangeListener;
import com.ralderia.app.listener.DocumentListener;
import com.ralderia.app.listener.DocumentStateAdapter;
import com.ralderia.app.listener.LifecycleAdapter;
import com.ralderia.app.listener.LifecycleListener;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReaderManager;
import com.ralderia.read.PageChangeListener;
import com.ralderia.view.propertybar.PropertyBar;

public class StrikeoutModule implements AppModule {
    private final int toolId = 10016;
    protected ReaderManager readManager;
    private StrikeoutTool strikeoutTool;
    private StrikeoutBar strikeoutBar;
    /**
     * Default tool color and opacity shared by load, unload and the listeners; opacity holds the
     * output of PdfUtil.percentToAlpha, not the raw percent from the property bar.
     */
    private int color;
    private int opacity;

    @Override
    public String getName() {
        return "StrikeOutModule";
    }

    @Override
    public boolean loadModule() {
        // Must be set before anything below, since every registration and the listeners go through
        // it.
        readManager = AppContext.getInstance().getReaderManager();
        strikeoutBar = new StrikeoutBar();
        strikeoutTool = new StrikeoutTool();

        strikeoutBar.setTool(strikeoutTool);

        // Bar and tool share one listener, so edits from either side take the same routing in
        // onValueChanged.
        strikeoutBar.setPropertyChangeListener(propertyListener);
        strikeoutTool.setPropertyChangeListener(propertyListener);

        readManager.getToolManager().registerAnnotHandler(strikeoutBar);
        readManager.getToolManager().registerTool(strikeoutTool);
        AppContext.getInstance().getDocumentManager().registerDocumentListener(documentListener);

        readManager.registerLifecycleListener(activityListener);
        readManager.registerPageChangeListener(pageListener);
        readManager.registerActivityListener(activityHandler);
        AppContext.getInstance().getDocumentManager().registerAnnotChangeListener(pageChangeListener);

        // A stored value of 0 is treated as unset and replaced by a default below.
        color = ActionLogger.readInt("Strikeout", "Color");
        opacity = ActionLogger.readInt("Strikeout", "Opacity");
        if (color == 0) {
            color = PropertyBar.COLORS[0];
        }
        if (opacity == 0) {
            opacity = 255;
        }
        strikeoutTool.setProperties(color, opacity);
        return true;
    }


    @Override
    public boolean unloadModule() {
        // The tool is reset while it is still registered with the tool manager.
        strikeoutTool.reset();
        readManager.unregisterLifecycleListener(activityListener);
        readManager.unregisterActivityListener(activityHandler);
        readManager.unregisterPageChangeListener(pageListener);
        AppContext.getInstance().getDocumentManager().unregisterDocumentListener(documentListener);

        readManager.getToolManager().unregisterAnnotHandler(strikeoutBar);
        readManager.getToolManager().unregisterTool(strikeoutTool);
        AppContext.getInstance().getDocumentManager().unregisterAnnotChangeListener(pageChangeListener);

        // Released only after the tool manager no longer holds them.
        strikeoutBar.release();
        strikeoutTool.release();
        // Written last, so the values saved are the final ones after any edits made during the
        // session.
        ActionLogger.writeInt("Strikeout", "Opacity", opacity);
        ActionLogger.writeInt("Strikeout", "Color", color);
        return true;
    }

    /**
     * Field initializers run when the module is constructed, so these listener objects exist
     * before loadModule registers them, but their bodies use strikeoutTool and strikeoutBar, which
     * stay null until loadModule runs.
     */
    private LifecycleListener activityListener = new LifecycleAdapter() {
        @Override
        public void onDestroyed(final Activity activity) {
            // Same keys that loadModule reads, so the next load restores these values.
            ActionLogger.writeInt("Strikeout", "Opacity", opacity);
            ActionLogger.writeInt("Strikeout", "Color", color);
        }

        @Override
        public void onResumed(Activity activity) {
        }

        @Override
        public void onPaused(Activity activity) {
        }

        @Override
        public void onCreated(Activity activity, Bundle savedInstanceState) {
        }
    };

    /**
     * Every callback here has an empty body; the object is still registered on load and
     * unregistered on unload.
     */
    private DocumentListener documentListener = new DocumentStateAdapter() {
        @Override
        public void onDocumentAction(DocumentSource documentSource) {
        }

        @Override
        public void onDocumentClosing(DM_Document document) {

        }

        @Override
        public void onDocumentOpened(DM_Document document, int errCode, int state) {

        }

        @Override
        public void onDocumentRangeRemoved(DM_Document document, int prevDocState, int docState) {

        }
    };

    private PageChangeListener pageListener = new PageChangeListener() {
        @Override
        public void onPageChanged(int oldIndex, int newIndex) {
            // The old and new indices are not passed on; the tool is only told that the page
            // changed.
            strikeoutTool.onPageChanged();
        }
    };

    private ActivityListener activityHandler = new ActivityAdapter() {
        @Override
        public void onLanguageChanged(Activity activity) {
        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
            // Configuration changes reach the tool only while it is the active tool, so an
            // inactive strikeout tool ignores them.
            if (AppContext.getInstance().getReaderManager().getToolManager().getCurrentTool() == strikeoutTool) {
                strikeoutTool.onConfigurationChanged(newConfig);
            }
        }

        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
            return strikeoutTool.onPrepareOptionsMenu();
        }

        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            // Short-circuit or: the bar sees the key only when the tool did not consume it.
            return strikeoutTool.onKeyDown(keyCode, event) || strikeoutBar.onKeyDown(keyCode, event);
        }
    };

    private AnnotChangeListener pageChangeListener = new AnnotChangeListener() {
        @Override
        public void onDocChange(Tool oldTool, Tool newTool) {
            // Forwards both the previous and the new tool unchanged.
            strikeoutTool.onAnnotChanged(oldTool, newTool);
        }
    };

    // Property ids: 1 = color, 2 = opacity, 128 = custom color.
    // Calling onDestroyed(null) persists the current settings.
    private PropertyBar.PropertyChangeListener propertyListener = new PropertyBar.PropertyChangeListener() {
        @Override
        public void onValueChanged(long property, int value) {
            // Each id is handled in one of two modes: the strikeout tool is current, or the
            // strikeout bar is the current annotation handler; if neither holds, the value is
            // dropped.
            if (property == 1L) {
                // Tool mode updates the stored default, pushes it into the tool and saves it right
                // away.
                if (AppContext.getInstance().getReaderManager().getToolManager().getCurrentTool() == strikeoutTool) {
                    color = value;
                    strikeoutTool.setProperties(color, opacity);
                    activityListener.onDestroyed(null);
                } else if (AppContext.getInstance().getReaderManager().getToolManager().getCurrentAnnotHandler() == strikeoutBar) {
                    // Handler mode changes the annotation through the bar; the tool defaults
                    // follow only when the sync setting is on.
                    strikeoutBar.setColor(value);
                    if (AppContext.getInstance().getSettings().isSyncToolProperties()) {
                        color = value;
                        strikeoutTool.setProperties(color, opacity);
                        activityListener.onDestroyed(null);
                    }
                }
            } else if (property == 2L) {
                if (AppContext.getInstance().getReaderManager().getToolManager().getCurrentTool() == strikeoutTool) {
                    // The bar sends a percent, converted here before storing, so opacity always
                    // holds the converted value.
                    opacity = PdfUtil.percentToAlpha(value);
                    strikeoutTool.setProperties(color, opacity);
                    activityListener.onDestroyed(null);
                } else if (AppContext.getInstance().getReaderManager().getToolManager().getCurrentAnnotHandler() == strikeoutBar) {
                    // The bar receives the converted value too, the same one the tool would get.
                    strikeoutBar.setOpacity(PdfUtil.percentToAlpha(value));
                    if (AppContext.getInstance().getSettings().isSyncToolProperties()) {
                        opacity = PdfUtil.percentToAlpha(value);
                        strikeoutTool.setProperties(color, opacity);
                        activityListener.onDestroyed(null);
                    }
                }
            } else if (property == 128L) {
                if (AppContext.getInstance().getReaderManager().getToolManager().getCurrentTool() == strikeoutTool) {
                    color = value;
                    strikeoutTool.setProperties(color, opacity);
                    activityListener.onDestroyed(null);
                    // Only a custom color is also saved under its own key, on top of the normal
                    // color key.
                    ActionLogger.writeInt("Strikeout", "CUSTOMCOLOR", value);
                } else if (AppContext.getInstance().getReaderManager().getToolManager().getCurrentAnnotHandler() == strikeoutBar) {
                    strikeoutBar.setColor(value);
                    if (AppContext.getInstance().getSettings().isSyncToolProperties()) {
                        color = value;
                        strikeoutTool.setProperties(color, opacity);
                        activityListener.onDestroyed(null);
                        ActionLogger.writeInt("Strikeout", "CUSTOMCOLOR", value);
                    }
                }
            }
        }

        @Override
        public void onValueChanged(long property, String value) {
        }

        @Override
        public void onValueChanged(long property, float value) {
        }
    };

}
