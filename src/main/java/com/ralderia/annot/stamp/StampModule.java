/*
 * Wires the stamp feature into the reader. loadModule creates a StampHandler tool and a
 * StampController annotation handler, links them, registers both with the tool manager, adds the
 * tool to the more bar and subscribes to tool changes and activity events. unloadModule
 * unregisters the tool, the handler and both listeners. The back key first leaves the stamp tool,
 * or else deselects a stamp annotation being handled.
 */
package com.ralderia.annot.stamp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.app.listener.ActivityListener;
import com.ralderia.app.listener.AnnotChangeListener;
import com.ralderia.doc.Tool;
import com.ralderia.read.ReaderManager;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.more.MoreItemCallback;

public class StampModule implements AppModule, PropertyBar.PropertyChangeListener
{
	private ReaderManager reader;
	private Context context;
	private AppContext app;

	private PropertyBar propertyBar;

	private StampHandler stampHandler;
	private StampController stampController;
	
	public StampModule()
	{
	}

	@Override
	public String getName()
	{
		return "StampAnnot";
	}

	@Override
	public boolean loadModule()
	{
		app = AppContext.getInstance();
		reader = AppContext.getInstance().getReader();
		context = app.getContext();
		// The module becomes the property bar's change listener, though its onValueChanged methods
		// ignore every value.
		propertyBar = reader.getMainFrame().getPropertyBar();
		propertyBar.setPropertyChangeListener(this);

		stampHandler = new StampHandler();
		stampController = new StampController(this);
		// The controller receives the handler before either is registered, and initialize runs
		// only after all registrations.
		stampController.setStampHandler(stampHandler);
		reader.getToolManager().registerTool(stampHandler);
		reader.getToolManager().registerAnnotHandler(stampController);
		reader.getMainFrame().getMoreBar().registerItem(MoreItemCallback.forTool(stampHandler, 11));
		AppContext.getInstance().getEventManager().addDocChangeListener(docChangeListener);
		
		reader.registerActivityListener(keyListener);
		
		stampHandler.initialize();
		return true;
	}

	@Override
	public boolean unloadModule()
	{
		reader.getToolManager().unregisterTool(stampHandler);
		reader.getToolManager().unregisterAnnotHandler(stampController);
		
		reader.unregisterActivityListener(keyListener);
		AppContext.getInstance().getEventManager().removeDocChangeListener(docChangeListener);
		
		return false;
	}

	private AnnotChangeListener docChangeListener = new AnnotChangeListener()
	{
		@Override
		public void onDocChange(Tool oldTool, Tool currentTool)
		{
			// Each tool change, old and new, goes to the stamp handler.
			stampHandler.onToolChanged(oldTool, currentTool);
		}
	};
	
	private ActivityListener keyListener = new ActivityAdapter()
	{
		@Override
		public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
		{
			
		}
		@Override
		public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event)
		{
			// Only the first back press, not key repeats, is handled; the event is consumed when
			// it leaves the stamp tool or deselects an annotation, and passed on otherwise.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			{
				if (reader.getToolManager().getCurrentTool() == stampHandler)
				{
					reader.getToolManager().setCurrentTool(null);
					return true;
				}
				else if (reader.getToolManager().getCurrentAnnotHandler() == stampController)
				{
					// With the stamp controller active, the current annotation is cleared and the
					// reader state is set to 1.
					reader.getDocViewer().getDocument().setCurrentAnnot(null, true);
					reader.setState(1);
					return true;
				}
			}
			return false;
		}
		@Override
		public void onConfigurationChanged(Activity activity, Configuration configuration)
		{
		}
		@Override
		public void onLanguageChanged(Activity activity)
		{
		}
		@Override
		public boolean onPrepareOptionsMenu(Activity activity)
		{
			// The options menu is suppressed while the stamp tool is active.
			return !(reader.getToolManager().getCurrentTool() == stampHandler);
		}
		@Override
		public void onUserInteraction(Activity activity)
		{
		}
	};

	/**
	 * Property changes are accepted but have no effect on stamps.
	 */
	@Override
	public void onValueChanged(long property, int value)
	{	
	}

	@Override
	public void onValueChanged(long property, float value)
	{
	}

	@Override
	public void onValueChanged(long property, String value)
	{
	}

}
