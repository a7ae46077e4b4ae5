/*
 * Connects the insert-text and replace-text tools to the reader. It creates two
 * InsertTextToolHandler instances, built with modes 1 and 2, and one InsertTextAnnotHandler that
 * is given both. loadModule creates them, registers them, adds them to the more bar and attaches
 * the activity, lifecycle and document listeners; unloadModule removes these and uninitializes the
 * tool handlers. readerContext and the handlers are assigned only in loadModule, so every listener
 * and unloadModule depend on it having run first.
 */
package com.ralderia.annot.inserttext;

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
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.more.MoreItemCallback;

public class InsertTextModule implements AppModule {
	/** The reader the handlers are registered with. */
	private ReaderManager readerContext;

	/** The tool handlers for inserting and replacing text, and the handler of the created annotations. */
	private InsertTextToolHandler insertHandler;
	private InsertTextToolHandler replaceHandler;
	private InsertTextAnnotHandler mixedHandler;


	@Override
	public String getName() {
		return "InsertTextModule";
	}

	@Override
	public boolean loadModule() {
		initHandlers();

		readerContext.getHandlerManager().registerToolHandler(insertHandler);
		readerContext.getHandlerManager().registerToolHandler(replaceHandler);
		readerContext.getHandlerManager().registerAnnotHandler(mixedHandler);
		readerContext.getMainFrame().getMoreBar().registerItem(MoreItemCallback.forTool(insertHandler, 12));
		readerContext.getMainFrame().getMoreBar().registerItem(MoreItemCallback.forTool(replaceHandler, 13));
		readerContext.registerActivityListener(activityListener);
		readerContext.registerLifecycleListener(lifecycleListener);
		AppContext.getInstance().getDocEventManager().addDocChangeListener(documentListener);
		return true;
	}

	/**
	 * Given to all three handlers when they are built; only the int overload acts on a change.
	 */
	private PropertyBar.PropertyChangeListener propertyListener = new PropertyBar.PropertyChangeListener() {
		@Override
		public void onValueChanged(long property, String value) {

		}

		@Override
		public void onValueChanged(long property, float value) {

		}

		// The checks are separate ifs, so one call can reach both a current tool handler and the
		// current annotation handler. When property sync is enabled, an edit to a selected
		// annotation is also copied to both tool handlers. Only custom-color changes made on the
		// tool handlers are logged.
		@Override
		public void onValueChanged(long property, int value) {

			// 1: color, 128: custom color
			if (property == 1 || property == 128) {
				if (readerContext.getHandlerManager().getCurrentToolHandler() == insertHandler) {
					insertHandler.setColor(value);
					if(property == 128)
						ActionLogger.record("InsertText", "CUSTOMCOLOR", value);
				}
				if (readerContext.getHandlerManager().getCurrentAnnotHandler() == mixedHandler) {
					mixedHandler.setColor(property, value);
					if(AppContext.getInstance().getSettings().isPropertySyncEnabled()){
						insertHandler.setColor(value);
						replaceHandler.setColor(value);
					}
				}
				if (readerContext.getHandlerManager().getCurrentToolHandler() == replaceHandler) {
					replaceHandler.setColor(value);
					if(property == 128)
						ActionLogger.record("ReplaceText", "CUSTOMCOLOR", value);
				}	
				return;
			}

			// 2: opacity
			if (property == 2) {
				if (readerContext.getHandlerManager().getCurrentToolHandler() == insertHandler) {
					insertHandler.setOpacity(value);
				}
				if (readerContext.getHandlerManager().getCurrentAnnotHandler() == mixedHandler) {
					mixedHandler.setOpacity(value);
					if(AppContext.getInstance().getSettings().isPropertySyncEnabled()){
						insertHandler.setOpacity(value);
						replaceHandler.setOpacity(value);
					}
				}
				if (readerContext.getHandlerManager().getCurrentToolHandler() == replaceHandler) {
					replaceHandler.setOpacity(value);
				}
			}
		}
	};

	/**
	 * Forwards every tool change to both tool handlers, whichever of them is current.
	 */
	private AnnotChangeListener documentListener = new AnnotChangeListener() {

		@Override
		public void onDocChange(Tool oldTool, Tool newTool) {
			insertHandler.onToolChanged(oldTool, newTool);
			replaceHandler.onToolChanged(oldTool, newTool);
		}
	};

	private ActivityListener activityListener = new ActivityAdapter() {
		@Override
		public boolean onPrepareOptionsMenu(Activity activity) {

			// Returns false while either text tool is current and true otherwise.
			if (readerContext.getHandlerManager().getCurrentToolHandler() == insertHandler || readerContext.getHandlerManager().getCurrentToolHandler() == replaceHandler)
				return false;

			return true;
		}

		@Override
		public void onConfigurationChanged(Activity activity, Configuration newConfig) {
			super.onConfigurationChanged(activity, newConfig);
		}

		@Override
		public void onUserInteraction(Activity activity) {
		}

		@Override
		public void onLanguageChanged(Activity activity) {

		}

		@Override
		public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
			// Only the first key-down of a back press is handled, and returning true reports the
			// key as handled.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				if (readerContext.getHandlerManager().getCurrentToolHandler() == insertHandler || readerContext.getHandlerManager().getCurrentToolHandler() == replaceHandler) {
					// An active text tool is left by clearing the current tool handler.
					readerContext.getHandlerManager().setCurrentToolHandler(null);

					return true;
				} else if (readerContext.getHandlerManager().getCurrentAnnotHandler() == mixedHandler) {
					// Otherwise, when this module's annotation handler is current, back deselects
					// the annotation and switches the reader to state 1.
					readerContext.getAnnotManager().setCurrentAnnot(null, true);
					readerContext.changeState(1);
					return true;
				}

			}
			return false;
		}

		@Override
		public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

		}
	};

	private LifecycleListener lifecycleListener = new LifecycleAdapter() {
		@Override
		public void onCreated(Activity activity, Bundle savedInstanceState) {

		}

		@Override
		public void onStarted(Activity activity) {

		}

		@Override
		public void onRestarted(Activity activity) {

		}

		@Override
		public void onDestroyed(Activity activity) {
			// Only the two tool handlers are told that the activity was destroyed.
			insertHandler.onActivityDestroyed();
			replaceHandler.onActivityDestroyed();
		}
	};

	/**
	 * The annotation handler is given both tool handlers, so they are created before it.
	 */
	private void initHandlers() {
		// context
		readerContext = AppContext.getInstance().getReaderManager();
		// handler
		insertHandler = new InsertTextToolHandler(propertyListener, 1);
		replaceHandler = new InsertTextToolHandler(propertyListener, 2);
		mixedHandler = new InsertTextAnnotHandler(insertHandler, replaceHandler, propertyListener);
		insertHandler.init();
		replaceHandler.init();
	}

	@Override
	public boolean unloadModule() {
		// Undoes the handler and listener registrations of loadModule before the tool handlers are
		// uninitialized.
		readerContext.getHandlerManager().unregisterToolHandler(insertHandler);
		readerContext.getHandlerManager().unregisterToolHandler(replaceHandler);
		readerContext.getHandlerManager().unregisterAnnotHandler(mixedHandler);

		readerContext.unregisterActivityListener(activityListener);
		readerContext.unregisterLifecycleListener(lifecycleListener);

		AppContext.getInstance().getDocEventManager().removeDocChangeListener(documentListener);
		insertHandler.uninit();
		replaceHandler.uninit();
		return true;
	}

}
