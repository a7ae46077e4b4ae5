/*
 * Adds circle and square annotation support to the reader. loadModule creates, for each shape, a
 * model registered as an annotation handler and a bar registered as a tool, and adds both bars to
 * the more bar. The bars and models are created with one shared colorListener, which routes
 * property edits to whichever of them is active. Listeners for destroy, document change and keys
 * tie their lifetime to the activity, and unloadModule undoes all of this. Every field stays null
 * until loadModule runs, so no listener here may fire before it.
 */
package com.ralderia.annot.circle;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.app.listener.ActivityListener;
import com.ralderia.app.listener.AnnotChangeListener;
import com.ralderia.app.listener.LifecycleAdapter;
import com.ralderia.app.listener.LifecycleListener;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.doc.Tool;
import com.ralderia.read.ReaderManager;
import com.ralderia.view.propertybar.listener.PropertyChangeListener;
import com.ralderia.view.propertybar.more.MoreItemCallback;

public class CircleAnnotModule implements AppModule {
    /**
     * Compared against the tool manager's current annotation handler to decide whether an edit
     * targets the selected circle annotation.
     */
    private AnnotPropertyModel circleStyle;
    /**
     * Compared against the tool manager's current tool to decide whether an edit targets the
     * circle drawing tool itself.
     */
    private AnnotPropertyBar circlePropertyBar;
    private AnnotPropertyModel squareStyle;
    private AnnotPropertyBar squarePropertyBar;
    /**
     * Both context fields are assigned only in loadModule and are dereferenced without checks by
     * every listener below.
     */
    private AppContext app;
    private ReaderManager reader;
    // Property ids: 1 color, 128 custom color, 2 opacity, 4 line width
    private PropertyChangeListener colorListener = new PropertyChangeListener() {
        @Override
        public void onIntValueChanged(long property, int value){
            // Each shape is resolved on its own. If its bar is the current tool, the bar takes the
            // value. Otherwise, if its model is the current annotation handler, the model takes
            // it, and the bar also takes it only when apply-to-tool is enabled in the settings.
            // For example, with a square annotation selected and apply-to-tool enabled, color
            // 0xFF0000 goes to squareStyle and squarePropertyBar, and circle objects stay
            // untouched.
            if (property == 1L){
                if ( reader.getToolManager().getCurrentTool() == circlePropertyBar){
                    circlePropertyBar.setColor(value);
                } else if(reader.getToolManager().getCurrentAnnotHandler() == circleStyle){
                    circleStyle.setColor(value);
                    if(app.getSettings().isApplyToToolEnabled() ){
                        circlePropertyBar.setColor(value);
                    }
                }

                if ( reader.getToolManager().getCurrentTool() == squarePropertyBar){
                    squarePropertyBar.setColor(value);
                } else if(reader.getToolManager().getCurrentAnnotHandler() == squareStyle){
                    squareStyle.setColor(value);
                    if(app.getSettings().isApplyToToolEnabled() ){
                        squarePropertyBar.setColor(value);
                    }
                }
            } else if ( property == 128L){
                if ( reader.getToolManager().getCurrentTool() == circlePropertyBar){
                    circlePropertyBar.setColor(value);
                    ActionLogger.log("CIRCLE", "CUSTOMCOLOR", value);
                } else if(reader.getToolManager().getCurrentAnnotHandler() == circleStyle){
                    circleStyle.setColor(value);
                    if(app.getSettings().isApplyToToolEnabled() ){
                        circlePropertyBar.setColor(value);
                        ActionLogger.log("CIRCLE", "CUSTOMCOLOR", value);
                    }
                }

                if ( reader.getToolManager().getCurrentTool() == squarePropertyBar){
                    squarePropertyBar.setColor(value);
                    ActionLogger.log("SQUARE", "CUSTOMCOLOR", value);
                } else if(reader.getToolManager().getCurrentAnnotHandler() == squareStyle){
                    squareStyle.setColor(value);
                    if(app.getSettings().isApplyToToolEnabled() ){
                        squarePropertyBar.setColor(value);
                        ActionLogger.log("SQUARE", "CUSTOMCOLOR", value);
                    }
                }
            } else if(property == 2L){
                if ( reader.getToolManager().getCurrentTool() == circlePropertyBar){
                    circlePropertyBar.setOpacity(value);
                } else if(reader.getToolManager().getCurrentAnnotHandler() == circleStyle){
                    circleStyle.setOpacity(value);
                    if(app.getSettings().isApplyToToolEnabled() ){
                        circlePropertyBar.setOpacity(value);
                    }
                }

                if ( reader.getToolManager().getCurrentTool() == squarePropertyBar){
                    squarePropertyBar.setOpacity(value);
                } else if(reader.getToolManager().getCurrentAnnotHandler() == squareStyle){
                    squareStyle.setOpacity(value);
                    if(app.getSettings().isApplyToToolEnabled() ){
                        squarePropertyBar.setOpacity(value);
                    }
                }
            }
        }

        @Override
        public void onFloatValueChanged(long property, float value){
            // Line width arrives through the float callback, so it is handled here rather than in
            // onIntValueChanged, and it follows the same tool-first, then handler, then optional
            // mirror routing.
            if (property == 4L){
                if ( reader.getToolManager().getCurrentTool() == circlePropertyBar){
                    circlePropertyBar.setLineWidth(value);
                } else if(reader.getToolManager().getCurrentAnnotHandler() == circleStyle){
                    circleStyle.setLineWidth(value);
                    if(app.getSettings().isApplyToToolEnabled() ){
                        circlePropertyBar.setLineWidth(value);
                    }
                }

                if ( reader.getToolManager().getCurrentTool() == squarePropertyBar){
                    squarePropertyBar.setLineWidth(value);
                } else if(reader.getToolManager().getCurrentAnnotHandler() == squareStyle){
                    squareStyle.setLineWidth(value);
                    if(app.getSettings().isApplyToToolEnabled() ){
                        squarePropertyBar.setLineWidth(value);
                    }
                }
            }
        }

        @Override
        public void onStringValueChanged(long property, String value){
        }
    };

    private LifecycleListener activityListener = new LifecycleAdapter(){
        @Override
        public void onDestroyed(Activity activity) {
            // These null checks let onDestroyed run safely even if loadModule never created the
            // bars.
            if (null != circlePropertyBar){
                circlePropertyBar.release();				
            }
            if (null != squarePropertyBar){
                squarePropertyBar.release();				
            }
        }

		@Override
		public void onStarted(Activity activity) {}

		@Override
		public void onRestarted(Activity activity) {}

		@Override
		public void onCreated(Activity activity, Bundle savedInstanceState) {}
    };

    private AnnotChangeListener docChangeListener = new AnnotChangeListener(){
        @Override
        public void onDocChange(Tool last, Tool newOne){
            // This has no null guard, so it depends on the listener being added only after
            // loadModule has built both bars.
            circlePropertyBar.onToolChanged(last, newOne);
            squarePropertyBar.onToolChanged(last, newOne);
        }
    };

    ActivityListener keyListener = new ActivityAdapter(){
        @Override
        public void onUserInteraction(Activity activity) {
        }

        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
            // Returns false while either shape tool is active and true otherwise. A circle or
            // square annotation that is only selected does not change the result.
            if (reader.getToolManager().getCurrentTool() == circlePropertyBar || reader.getToolManager().getCurrentTool() == squarePropertyBar){
                return false;
            }

            return true;
        }

        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            // Only the first back press is handled, since held-key repeats have a nonzero repeat
            // count. An active shape tool is exited first by clearing the current tool. Failing
            // that, a selected circle or square annotation is deselected. Returning true consumes
            // the key, and false leaves it to other listeners.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if(reader.getToolManager().getCurrentTool() == circlePropertyBar || reader.getToolManager().getCurrentTool() == squarePropertyBar){
                    reader.getToolManager().setCurrentTool(null);
                    return true;
                }

                if (reader.getToolManager().getCurrentAnnotHandler() == circleStyle || reader.getToolManager().getCurrentAnnotHandler() == squareStyle){
                    // This path is reached only when no shape tool is active, so a press cannot
                    // both exit the tool and deselect the annotation.
                    reader.getDocManager().getCurrentDocument().setCurrentAnnot(null, true);
                    return true;
                }
            }
            return false;
        }

		@Override
        public void onConfigurationChanged(Activity activity,
                       Configuration newConfig) {}

		@Override
        public void onLanguageChanged(Activity activity) {}

		@Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode,
                     Intent data) {}
    };

    @Override
    public String getName() {
        return "CircleAnnot";
    }
    
    @Override
    public boolean loadModule(){
        // The reader must be fetched first because every model and bar constructor below takes it.
        reader = AppContext.getInstance().getReader();
        app = AppContext.getInstance();

        // 112: circle, 113: square
        circleStyle = new AnnotPropertyModel(reader,colorListener, 112);
        circlePropertyBar = new AnnotPropertyBar(reader, colorListener, 112);
        squareStyle = new AnnotPropertyModel(reader,colorListener, 113);
        squarePropertyBar = new AnnotPropertyBar(reader,colorListener, 113);

        // Models are registered as annotation handlers and bars as tools, matching the comparisons
        // the listeners make.
        reader.getToolManager().registerAnnotHandler(circleStyle);
        reader.getToolManager().registerTool(circlePropertyBar);
        reader.getToolManager().registerAnnotHandler(squareStyle);
        reader.getToolManager().registerTool(squarePropertyBar);
        // Each bar is exposed as an item in the more bar.
        reader.getMainFrame().getMoreBar().registerItem(MoreItemCallback.forTool(circlePropertyBar, 5));
        reader.getMainFrame().getMoreBar().registerItem(MoreItemCallback.forTool(squarePropertyBar, 6));
        
        // The bars are initialized only after they are registered with the tool manager and the
        // more bar.
        circlePropertyBar.initialize();
        squarePropertyBar.initialize();
        // Listeners are attached last, so every field they read is already set when they can first
        // fire.
        reader.registerLifecycleListener(activityListener);
        AppContext.getInstance().getEventManager().addDocChangeListener(docChangeListener);
        
        reader.registerActivityListener(keyListener);

        return true;
    }

    @Override
    public boolean unloadModule(){
        // Each bar is cancelled and released before any bar or model is destroyed. The destroys
        // run in the reverse of creation order, square before circle.
        circlePropertyBar.cancel();
        circlePropertyBar.release();
        squarePropertyBar.cancel();
        squarePropertyBar.release();
        squarePropertyBar.destroy();
        circlePropertyBar.destroy();
        squareStyle.destroy();
        circleStyle.destroy();

        // Handlers and tools are unregistered only after their objects are destroyed.
        reader.getToolManager().unregisterAnnotHandler(circleStyle);
        reader.getToolManager().unregisterTool(circlePropertyBar);
        reader.getToolManager().unregisterAnnotHandler(squareStyle);
        reader.getToolManager().unregisterTool(squarePropertyBar);
        
        // Detaching all three listeners keeps them from reaching the released bars after unload.
        reader.unregisterLifecycleListener(activityListener);
        reader.unregisterActivityListener(keyListener);
        AppContext.getInstance().getEventManager().removeDocChangeListener(docChangeListener);

        // Like loadModule, this reports success without any failure path.
        return true;
    }
}
