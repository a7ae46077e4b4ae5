/*
 * Runs a single reader screen. It builds the tool manager, the document manager, the document view
 * and the reader view. It passes lifecycle, key, menu and result callbacks from the tracked
 * activity to registered listeners and to the app event manager. It opens, saves and closes the
 * one current document named by the descriptor field. Opening goes from openDocument through
 * loadDocument, which may first wait for a cloud module to prepare the file, to doLoadDocument.
 * doLoadDocument fetches history parameters on a background thread, calls itself again on the main
 * thread, and then opens through the document manager. Closing ends in saveAndCloseDocument, whose
 * callback records history, clears descriptor and loadParams and may finish the activity.
 * Preferences under dbName keep the last document path and an interaction flag, which together
 * decide whether that document reopens at the next start.
 */
package com.ralderia.read.imp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.DialogManager;
import com.ralderia.app.common.DocumentHelper;
import com.ralderia.app.common.FileReaderBackend;
import com.ralderia.app.common.HistoryManager;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.app.listener.ActivityListener;
import com.ralderia.app.listener.DocumentEventAdapter;
import com.ralderia.app.listener.DocumentStateAdapter;
import com.ralderia.app.listener.IdleListener;
import com.ralderia.app.listener.InactivityListener;
import com.ralderia.app.listener.LifecycleAdapter;
import com.ralderia.app.listener.LifecycleListener;
import com.ralderia.app.listener.NoopIdleListener;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.DocumentManager2;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.ToolManager;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.home.cloud.CloudConfig;
import com.ralderia.home.cloud.CloudConstants;
import com.ralderia.read.PageChangeListener;
import com.ralderia.read.ReaderManager;
import com.ralderia.read.ReaderView;
import com.ralderia.screenshot.ScreenshotListener;
import com.ralderia.screenshot.ScreenshotMonitor;
import com.ralderia.config.ServerConfig;
import com.ralderia.statistic.StatisticAgent;
import com.ralderia.view.dialog.FormDialog;
import com.ralderia.view.dialog.browser.FileBrowserDialog;
import com.ralderia.view.dialog.common.listener.FileBrowserListener;
import com.ralderia.view.event.ViewEvent;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * Acts as the ReaderManager for the reader module and as the InactivityListener that init
 * registers with the event manager. Several callbacks compare a captured source with descriptor by
 * identity, so results for a source that has since been replaced are ignored.
 */
public class ReaderController implements ReaderManager, InactivityListener
{
	/**
	 * The application context, not an activity, is used for toasts and for building the views, so
	 * these do not depend on which activity is currently tracked.
	 */
	private Context appContext;
	
	/**
	 * Receives created, started, stopped, restarted, resumed, paused and destroyed calls. Apart
	 * from onCreate's notice for a replaced activity, these calls go out only for the activity
	 * that readerView currently holds.
	 */
	private ArrayList<LifecycleListener> activityListeners;
	/**
	 * Receives page changes from the document view's scroll listener and display-mode changes from
	 * setDisplayMode.
	 */
	private ArrayList<PageChangeListener> pageListeners;
	/**
	 * Consulted by lifecycleListener before the event manager. For key-down the first listener
	 * that returns true wins, and for menu preparation the first one that returns false vetoes.
	 */
	private ArrayList<ActivityListener> keyListeners;
	private ToolManager toolManager;
	private DocumentManager2 docProvider;
	private DocView docView;
	private ReaderViewImpl readerView;

	/**
	 * The factories receive this controller. docView has to exist before readerView.attachDocView,
	 * because the reader view hosts the document view's container.
	 */
	public ReaderController()
	{
		activityListeners = new ArrayList<LifecycleListener>();
		pageListeners = new ArrayList<PageChangeListener>();
		keyListeners = new ArrayList<ActivityListener>();
		appContext = AppContext.getInstance().getApplicationContext();
		
		toolManager = ToolManager.Factory.create(this);
		docProvider = DocumentManager2.Factory.create(this);
		docView = DocView.ViewFactory.create(this, appContext);
		// The second argument is the negation of the embedded-mode setting, so it is false when
		// the app runs embedded.
		readerView = new ReaderViewImpl(appContext, !AppContext.getInstance().getAppConfig().isEmbeddedMode());
		readerView.attachDocView(docView.getContainer());
	}
	
	/**
	 * Registers listeners on the app-wide event, settings and activity managers and on docView. It
	 * needs the views that the constructor built.
	 */
	@Override
	public void init()
	{
		readerView.setup();
		AppContext.getInstance().getEventManager().addInactivityListener(this);
		// setCurrentAnnot(null) when screen idle
    	AppContext.getInstance().getEventManager().addIdleListener(annotResetListener);
		
    	// add DocumentHelper Listener for server
    	ServerConfig.serverMode = AppContext.getInstance().getSettings().isServerModeEnabled();
    	AppContext.getInstance().getSettings().addListener(new DocumentHelper.Listener()
		{
			@Override
			public void onEvent(int type, Object arg1, Object arg2)
			{
				// Only event type 1 is handled, and arg1 and arg2 are ignored. The flag is read
				// again from settings instead of from the event arguments.
				if (type == 1)
				{
					if (ServerConfig.serverMode != AppContext.getInstance().getSettings().isServerModeEnabled())
						ServerConfig.serverMode = AppContext.getInstance().getSettings().isServerModeEnabled();
				}
			}			
		});
    	
    	// Reacts only when the created activity is the activity manager's current one, so creating
    	// a secondary screen does not trigger a reopen.
    	AppContext.getInstance().getActivityManager().addLifecycleListener(new LifecycleAdapter()
    	{
    		@Override
    		public void onCreated(Activity act, Bundle savedInstanceState)
    		{
    			if (act == AppContext.getInstance().getActivityManager().getCurrentActivity())
    			{
	    			if (AppContext.getInstance().getSettings().isRestoreLastDocumentEnabled()==true )
					{			
						// An empty default path and an interaction count of 0 both make the check
						// below fail, so nothing reopens when nothing was stored.
						final String path = AppContext.getInstance().getPreferences().getString(dbName, restoreDocKey, "");
						int interact = AppContext.getInstance().getPreferences().getInt(dbName, restoreInteractKey, 0);
						
						// Reopens the last document only when the setting is on, the stored file
						// still exists and the user touched it, and when the launch brought no
						// other file. Posting it defers the open until after this onCreated
						// callback returns.
						if( (path.length()>0 && AppFileUtil.isFileExist(path)) && interact>0 )
						{
							AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable()
							{
								@Override
								public void run() 
								{
									if (descriptor == null)
										AppContext.getInstance().getActivityManager().openDocument(path);
								}
							});	
						
						}						
					}	
    			}
    		}
    	});
    	
    	// filePath remembers the title that onDocumentSaving saw, so onDocumentSaved can tell
    	// whether the save moved the document to another title, as a save-as does.
    	AppContext.getInstance().getEventManager().addDocumentStateListener(new DocumentStateAdapter()
    	{
    		String filePath = "";
    		
			@Override
			public void onDocumentSaving(DM_Document doc)
			{
				if( doc != null)
				{
					filePath = doc.getFileDescriptor().title;

					// The history entry is keyed by the descriptor's extra, the save-as target,
					// when one is set, and by the title otherwise. It carries the view state at
					// the moment of saving.
					HistoryManager.HistoryItem historyItem = new HistoryManager.HistoryItem((doc.getFileDescriptor().extra!=null?doc.getFileDescriptor().extra:doc.getFileDescriptor().title),
							doc.getDocumentInfo().title, doc.getDocumentInfo().author,
							doc.getDocumentInfo().subject, doc.getDocumentInfo().creator,
							docView.getViewState());

					AppContext.getInstance().getHistoryManager().updatePageState(true,historyItem, doc.getFileDescriptor());
				}
			}
						
			@Override
			public void onDocumentSaved(DM_Document doc, int code)
			{
				// When the title changed during the save and the stored restore path was the old
				// title, the restore entry follows the document. For example, a restore path of
				// /a.pdf, a save that began at /a.pdf and a new title of /b.pdf store /b.pdf, or
				// store an empty path if /b.pdf does not exist.
				if ( filePath!=null && !filePath.equals(doc.getFileDescriptor().title) )
				{
					final String path = AppContext.getInstance().getPreferences().getString(dbName, restoreDocKey, "");
					
					if( path.length()>0 && AppFileUtil.isFileExist(path) && path.equals(filePath) )
					{
						if( doc.getFileDescriptor().title != null && AppFileUtil.isFileExist(doc.getFileDescriptor().title))
						{
							//save restore document
							AppContext.getInstance().getPreferences().putString(dbName, restoreDocKey, doc.getFileDescriptor().title);
						}
						else
							AppContext.getInstance().getPreferences().putString(dbName, restoreDocKey, "");
					}		
					    		
					
				}
			}
		});
    	
    	// The view's page changes go to the reader's page listeners.
    	docView.addScrollListener(new DocView.ScrollListener()
		{
			// Starts at 0, so the first change is reported with an old page of 0.
			int currentPage = 0;

			@Override
			public void onPageChanged(int newPage)
			{
				int oldPage = currentPage;
				currentPage = newPage;
				// Iterating over a copy lets a listener unregister itself inside the callback
				// without breaking the loop.
				for (PageChangeListener listener : new ArrayList<PageChangeListener>(pageListeners))
					listener.onPageChanged(oldPage, newPage);
			}

			@Override
			public void onPageSelected(int selectedPage)
			{
			}

			@Override
			public void onPageScrolled(int firstPage, int lastPage)
			{
			}
		});
    	
    	// A tap that no tool, handler or touch listener took brings back the bars that auto-hide hid.
    	docView.addActionListener(new DocView.ActionListener()
		{
			@Override
			public void onAction()
			{
				if (!readerView.isToolbarVisible())
					readerView.showToolbar();
			}
		});
    	
    	// Tap and scroll return false, so this listener consumes no gesture. onTouch only raises
    	// the restore interaction flag to 1, and only when the document on screen is the stored
    	// restore document. That flag is what later lets canRestoreDocument and the reopen in
    	// onCreated succeed.
    	docView.addTouchListener(new DocView.TouchListener()
		{
			@Override
			public boolean onSingleTap(MotionEvent e) 
			{
				return false;
			}
			
			@Override
			public boolean onScroll(MotionEvent e) {
				return false;
			}
			
			@Override
			public void onTouch(MotionEvent e) 
			{
				String path = AppContext.getInstance().getPreferences().getString(dbName, restoreDocKey, "");
				if( path.length()>0 && AppFileUtil.isFileExist(path))
				{
					DM_Document doc = docView.getDocument();
					if (doc != null && doc.getFileDescriptor() != null && doc.getFileDescriptor().title != null && doc.getFileDescriptor().title.equals(path))
					{
						AppContext.getInstance().getPreferences().putInt(dbName, restoreInteractKey, 1);
					}
				}
			}
		});
    	
    	// Runs on every view event. It picks the red bar-button background while the message box
    	// has unread items and the normal background otherwise.
    	AppContext.getInstance().getEventManager().addDocumentListener(new DocumentEventAdapter()
		{
		
		@Override
		public void onViewEvent(ViewEvent event) 
		{			
			if( readerView.getMessageBox().getUnreadCount() >0 )
			{
					readerView.setBarButtonBackground(AppResource.getResourceId(AppResource.R2.drawable,
							"_50300_rd_bar_circle_red_bg_selector",
							R.drawable._50300_rd_bar_circle_red_bg_selector));
			}
			else	
				readerView.setBarButtonBackground(AppResource.getResourceId(AppResource.R2.drawable,
						"_30500_rd_bar_circle_bg_selector",
						R.drawable._30500_rd_bar_circle_bg_selector));
			
			
		}
    	});
	}
	
	/**
	 * Set up in onCreate for the new activity and released in onDestroy.
	 */
	private ScreenshotMonitor screenshotMonitor;
	/**
	 * Relays activity events in two stages, the keyListeners first and then the event manager.
	 * Key-down and menu preparation can stop early. Results, configuration, keyboard and language
	 * changes reach every listener. User interaction goes only to the event manager.
	 */
	ActivityListener lifecycleListener = new ActivityAdapter()
	{
		@Override
		public boolean onKeyDown(Activity act, int keyCode, KeyEvent event)
		{
			for(ActivityListener listener : keyListeners)
			{
				// A true return consumes the key, so neither later listeners nor the event manager
				// see it.
				if (listener.onKeyDown(act, keyCode, event))
					return true;
			}
			
			return AppContext.getInstance().getEventManager().notifyKeyDown(act, keyCode, event);
		}

		@Override
		public boolean onPrepareOptionsMenu(Activity act)
		{
			for(ActivityListener listener : keyListeners)
			{
				// The polarity is reversed here: one false return vetoes the menu, and the event
				// manager is not asked.
				if (!listener.onPrepareOptionsMenu(act))
					return false;
			}
			
			return AppContext.getInstance().getEventManager().notifyPrepareOptionsMenu(act);
		}

		@Override
		public void onActivityResult(Activity act, int requestCode,
				int resultCode, Intent data)
		{
			for(ActivityListener listener : keyListeners)
			{
				listener.onActivityResult(act, requestCode, 
						resultCode, data);
			}
			
			AppContext.getInstance().getEventManager().notifyActivityResult(act, requestCode, 
					resultCode, data);
		}

		@Override
		public void onConfigurationChanged(Activity act,
				Configuration newConfig)
		{
			for(ActivityListener listener : keyListeners)
			{
				listener.onConfigurationChanged(act, newConfig);
			}
			
			AppContext.getInstance().getEventManager().notifyConfigurationChanged(act, newConfig);
		}

		@Override
		public void onKeyboardChange(boolean visible, int height)
		{
			for(ActivityListener listener : keyListeners)
			{
				listener.onKeyboardChange(visible, height);
			}
			
			AppContext.getInstance().getEventManager().notifyKeyboardChange(visible, height);
		}
		
		// Interaction is not passed to keyListeners, only to the event manager.
		@Override
		public void onUserInteraction(Activity act) 
		{
			AppContext.getInstance().getEventManager().notifyUserInteraction(act);
		}
		
		@Override
		public void onLanguageChanged(Activity act) 
		{
			for(ActivityListener listener : keyListeners)
			{
				listener.onLanguageChanged(act);
			}
			
			AppContext.getInstance().getEventManager().notifyLanguageChanged(act);
		}
	};
	
	/**
	 * Idle can fire before any document is open, hence the null checks before the selected
	 * annotation is cleared with notification.
	 */
	IdleListener annotResetListener = new NoopIdleListener()
	{
		@Override
		public void onIdle()
		{
			if (docView != null)
			{
				if (docView.getDocument() != null)
				{
					if (docView.getDocument().getCurrentAnnot() != null)
						docView.getDocument().setCurrentAnnot(null, true);
				}
				
			}
		}
	};
	
	/**
	 * Applies the same three conditions as the reopen in onCreated, but without checking whether a
	 * document is already open. For example, with the setting on and the stored file present,
	 * interaction 1 gives true, while 0 gives false because the document was opened but never
	 * touched.
	 */
	@Override
	public boolean canRestoreDocument()
	{
		if (AppContext.getInstance().getSettings().isRestoreLastDocumentEnabled()==true )
		{
			
			final String path = AppContext.getInstance().getPreferences().getString(dbName, restoreDocKey, "");
			int interact = AppContext.getInstance().getPreferences().getInt(dbName, restoreInteractKey, 0);
			
			if( (path.length()>0 && AppFileUtil.isFileExist(path)) && interact>0 )
			{
				return true;			
			}
		}	
		return false;
	}
	
	/**
	 * Only records a statistics event. The screenshot path is not used.
	 */
	private ScreenshotListener screenshotListener = new ScreenshotListener()
	{
		@Override
		public void onScreenshot(String path)
		{
			StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "VIEWDOC_SCREENSHOT");
		}
	};
	
	/**
	 * Always returns false, so the touch continues to normal handling. The hook is empty here, and
	 * a subclass can override it.
	 */
	public boolean onTouchEvent(MotionEvent e)
	{
		onTouchHook();
		return false;
	}
	
	public void onTouchHook()
	{
		
	}
	
	/**
	 * No duplicate check is made: a listener added twice is called twice, and each remove takes
	 * out one occurrence. All the register and unregister methods return true unconditionally.
	 */
	@Override
	public boolean registerLifecycleListener(LifecycleListener l)
	{
		activityListeners.add(l);
		return true;
	}

	@Override
	public boolean unregisterLifecycleListener(LifecycleListener l)
	{
		activityListeners.remove(l);
		return true;
	}

	@Override
	public boolean registerPageChangeListener(PageChangeListener l)
	{
		pageListeners.add(l);
		return true;
	}

	@Override
	public boolean unregisterPageChangeListener(PageChangeListener l)
	{
		pageListeners.remove(l);
		return true;
	}
	
	@Override
	public boolean registerActivityListener(ActivityListener l)
	{
		keyListeners.add(l);
		return true;
	}

	@Override
	public boolean unregisterActivityListener(ActivityListener l)
	{
		keyListeners.remove(l);
		return true;
	}
	
	@Override
	public ReaderView getReaderView() 
	{
		return readerView;
	}
	
	@Override
	public ToolManager getToolManager()
	{
		return toolManager;
	}

	@Override
	public DocView getDocView()
	{
		return docView;
	}
	
	@Override
	public DocumentManager2 getDocumentManager()
	{
		return docProvider;
	}

	@Override
	public int getDisplayMode() 
	{
		return displayMode;
	}
	
	/**
	 * Starts at 1. doLoadDocument sets it to 2 when the fit mode is 3, and volume-key handling is
	 * skipped while it is 8.
	 */
	private int displayMode = 1;
	/**
	 * Records an interaction with the event manager first. Listeners are told the old and new mode
	 * even when the two are equal, and the new mode is then passed to notifyFormEvent.
	 */
	@Override
	public void setDisplayMode(int mode)
	{
		AppContext.getInstance().getEventManager().markInteraction();

		int oldMode = displayMode;
		displayMode = mode;
		for(PageChangeListener listener : pageListeners)
		{
			listener.onModeChanged(oldMode, mode);
		}
		AppContext.getInstance().getEventManager().notifyFormEvent(mode);
	}
	
	/**
	 * Clearing loadParams makes the next doLoadDocument look up history again in the background.
	 * Resetting the mode to 1 goes through setDisplayMode, so listeners are notified.
	 */
	void resetLoadState()
	{
		loadParams = null;
		setDisplayMode(1);
	}

	/**
	 * Unlike resetLoadState, this writes the field directly and tells no listener. doLoadDocument
	 * follows it with setDisplayMode, so listeners then see a change from 1.
	 */
	void resetDisplayMode()
	{
		readerView.reset();
		displayMode = 1;
	}
	
	/**
	 * The error code is not used. Every error gets the same generic toast and closes the current
	 * document.
	 */
	@Override
	public void onError(int errorCode) 
	{
		Toast.makeText(appContext, AppResource.getStringByName("error_unknow", R.string.error_unknow), Toast.LENGTH_LONG).show();
		closeCurrentDocument();
	}
	
	public void onCreate(Activity act, Bundle savedInstanceState)
	{
		if (readerView.getActivity() != null && readerView.getActivity() != act)
		{
			for(LifecycleListener listener : activityListeners)
			{
				listener.onDestroyed(readerView.getActivity());
			}
			// The reader's view moves to the new screen: the covered one would show blank, so it goes.
			readerView.getActivity().finish();
		}
		
		// Captured only on the first creation. onResume compares later locales against it.
		if (language == null)
			language = act.getResources().getConfiguration().locale.getLanguage();
		
		// The activity is set before the listeners run, so any listener that asks readerView sees
		// the new activity.
		readerView.setActivity(act);
		
		
		for(LifecycleListener listener : activityListeners)
		{
			listener.onCreated(act, savedInstanceState);
		}
		
		// A progress dialog belongs to the activity it was built for. Dropping it here lets the
		// next showProgress build one for this activity.
		dismissProgress();
		
		// Errors from the screenshot monitor are swallowed, so activity creation continues without
		// screenshot tracking.
		try
		{
			screenshotMonitor = ScreenshotMonitor.getInstance();
			screenshotMonitor.setListener(screenshotListener);
			screenshotMonitor.setActivity(readerView.getActivity());
		}
		catch (Exception e)
		{}
	}
	
	public void onStart(Activity act)
	{
		// Like pause and destroy, start, stop, restart and resume act only for the tracked
		// activity (the one created last), so a covered screen that stops does not take the reader.
		if (readerView.getActivity() == act)
		{
			for(LifecycleListener listener : activityListeners)
			{
				listener.onStarted(act);
			}
		}
	}

	public void onStop(Activity act)
	{
		if (readerView.getActivity() == act)
		{
			for(LifecycleListener listener : activityListeners)
			{
				listener.onStopped(act);
			}
		}
	}

	public void onRestart(Activity act)
	{
		if (readerView.getActivity() == act)
		{
			for(LifecycleListener listener : activityListeners)
			{
				listener.onRestarted(act);
			}
		}
	}

	private String language;
	/**
	 * Listeners are notified first, then the locale is checked, and the reader view is refreshed
	 * last.
	 */
	public void onResume(Activity act)
	{
		if (readerView.getActivity() == act)
		{
			for (LifecycleListener listener : activityListeners)
			{
				listener.onResumed(act);
			}
			
			String newLanguage = act.getResources().getConfiguration().locale.getLanguage();
			// For example, a language that changed from en to de while the screen was hidden is
			// stored, and onLanguageChanged goes through the relay to keyListeners and the event
			// manager.
			if (!language.equals(newLanguage))
			{
				language = newLanguage;
				lifecycleListener.onLanguageChanged(act);
			}
			
			readerView.refreshUi();
		}
	}

	protected void onPause(Activity act)
	{
		if (readerView.getActivity() == act)
		{
			for(LifecycleListener listener : activityListeners)
			{
				listener.onPaused(act);
			}
			
			if (docView.getDocument()!=null)
			{
				 DM_Document.DocumentInfo docInfo = docView.getDocument().getDocumentInfo();
				 // Writes history on pause only for read-only documents, keyed by title rather
				 // than extra. It passes false where the saving and closing paths pass true.
				 if(docInfo != null && docView.getDocument().getFileDescriptor().readOnly)
		            {
		                
		            	HistoryManager.HistoryItem historyItem = new HistoryManager.HistoryItem(
		            			docView.getDocument().getFileDescriptor().title, 
		            			docInfo.title, docInfo.author,
		            			docInfo.subject, docInfo.creator,
		            			docView.getViewState());
		            	AppContext.getInstance().getHistoryManager().updatePageState(false, historyItem, historyItem.getDocument());		            	
		            }
					// In server mode, a modified document that can be written in place is saved to
					// its path on every pause, with no options.
					if( ServerConfig.serverMode==true && docView.getDocument().isModified() && docView.getDocument().canModifyFile())
					{
						
						String path = docView.getDocument().getFileDescriptor().path;
						docProvider.saveDocument(path, null);
						
					}	
			}
		}
	}
	
	protected void onDestroy(Activity act)
	{
		if (readerView.getActivity() == act)
		{
			for(LifecycleListener listener : activityListeners)
			{
				listener.onDestroyed(act);
			}
			
			// Outside server mode the modified flag is cleared first. As a result,
			// releaseDocument's save-as redirect, which requires isModified, does not apply.
			if (descriptor != null)
			{
				if (ServerConfig.serverMode==false)
				{
					if (docView.getDocument() != null)
					{
						docView.getDocument().setModified(false);
					}
				}
				releaseDocument();
			}
			
			screenshotMonitor.release();
			// Afterwards no activity matches the lifecycle checks, and the openDocument variants
			// that check the activity return 9.
			readerView.setActivity(null);
		}
	}

	protected void onActivityResult(Activity act, int requestCode, int resultCode, Intent data)
	{
		if (readerView.getActivity() == act)
		{
			lifecycleListener.onActivityResult(act, requestCode, resultCode, data);
		}
	}

	public void onConfigurationChanged(Activity act, Configuration newConfig)
	{
		if (readerView.getActivity() == act)
		{
			lifecycleListener.onConfigurationChanged(act, newConfig);
		}
	}

	/**
	 * Relayed listeners get the key first. A back press with no repeat asks to close, except when
	 * an RD_ReadActivity reports an outer open; then false lets the activity handle back itself. A
	 * held back key and all other keys go to volume handling, which returns false for them.
	 */
	public boolean onKeyDown(Activity act, int keyCode, KeyEvent event)
	{
		if (readerView.getActivity() == act)
		{
			if (lifecycleListener.onKeyDown(act, keyCode, event))
			{
				return true;
			}
			
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			{
				if (act instanceof RD_ReadActivity 
						&& (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0))
				{
					if (((RD_ReadActivity)act).getIsOuterOpen())
					{
						return false;
					}
				}
				
				requestClose();
				return true;
			}
			
			return handleVolumeKeyDown(act, keyCode, event);
		}
		
		return false;
	}
	
	/**
	 * Returns true for key-up under the same conditions in which key-down acted on a volume key,
	 * so the pair is handled consistently.
	 */
	public boolean onKeyUp(Activity act, int keyCode, KeyEvent event)
	{
		if (readerView.getActivity() == act)
		{
			return canHandleVolumeKey(act, keyCode, event);
		}
		
		return false;
	}
	
	/**
	 * Without a document in the view this returns false and asks no listener.
	 */
	public boolean onPrepareOptionsMenu(Activity act, Menu menu)
	{
		if (readerView.getActivity() == act)
		{
			if (docView.getDocument() != null)
			{
				return lifecycleListener.onPrepareOptionsMenu(act);
			}
		}
		
		return false;
	}
	
	@Override
	public void onInactivity()
	{
		// Hiding is skipped when there is no document, when descriptor does not match the document
		// in view (still loading, or switching behind a save dialog), while progress shows, while
		// the view is busy or while the menu is open. Every path records an interaction, so the
		// inactivity timing starts again.
		if (docView.getDocument() == null || descriptor == null || descriptor != docView.getDocument().getFileDescriptor() 
				|| (progressDialog != null && progressDialog.isShowing()) || readerView.isBusy()
				|| readerView.getMenuDialog().isShowing())
		{
			AppContext.getInstance().getEventManager().markInteraction();			
			return;
		}
		
		if (readerView.isAutoHideEnabled())
		{
			if (readerView.isToolbarVisible())
			{
				readerView.hideToolbar();
			}
			
			AppContext.getInstance().getEventManager().markInteraction();
		}
		else
		{
			AppContext.getInstance().getEventManager().markInteraction();
		}
	}
	
	/**
	 * Starts from a default ViewState and overrides the fit mode only when the setting is above 0.
	 * For example, a setting of 0 keeps the ViewState default, and 3 later leads doLoadDocument to
	 * display mode 2.
	 */
	private DocView.ViewState createLoadOptions()
	{
		DocView.ViewState ret = new DocView.ViewState();
		int fitMode = AppContext.getInstance().getSettings().getDefaultFitMode();
		if (fitMode > 0)
			ret.fitMode = fitMode;
		return ret;
	}
	
	/**
	 * Used when history holds no entry for the file. It pairs the path with the default load
	 * options.
	 */
	private HistoryManager.HistoryItem createLoadParams(String path)
	{
		HistoryManager.HistoryItem ret = new HistoryManager.HistoryItem(path);
		ret.setViewState(createLoadOptions());
		return ret;
	}
	
	/**
	 * Clears the current tool and the selected annotation first. With no descriptor or no activity
	 * it closes at once, and closeCurrentDocument then finishes the activity if there is nothing
	 * to close. A modified document gets the save decision below, and an unmodified one closes in
	 * memory mode.
	 */
	@Override
	public void requestClose()
	{
		if (toolManager.getCurrentTool() != null)
		{
			toolManager.setCurrentTool(null);
		}
		
		if (docView.getDocument() != null)
		{
			if (docView.getDocument().getCurrentAnnot() != null)
				docView.getDocument().setCurrentAnnot(null, true);
		}

		if (descriptor == null || readerView.getActivity() == null)
		{
			closeCurrentDocument();
			return;
		}
		
		if (docView.getDocument() != null && docView.getDocument().isModified())
		{
			// canSaveAs is simply the negation of canSave, and saveAs is true when saving to
			// another file is not allowed.
			boolean canSave = docView.getDocument().canModifyFile(); 
			boolean canSaveAs = !docView.getDocument().canModifyFile();
			boolean saveAs = !docView.getDocument().canSaveAsFile();
			
			final DocumentSource currentSource = descriptor;
			final DM_Document document = docView.getDocument();
			
			// The prompt is reached unless the file is both unwritable and not saveable elsewhere,
			// and only when the license allows editing. For example, a read-only file that allows
			// save-as has canSaveAs true and saveAs false, so the test passes. Every other case
			// discards the edits in the else branch below.
			if (!(canSaveAs && saveAs) && AppContext.getInstance().getLicenseManager().isEditAllowed())
			{
				// Shared-review files without annotation rights lose their edits silently and
				// close in memory mode.
				if (docView.getDocument().isShareReviewFile() && !docView.getDocument().canAddAnnot())
				{
					docView.getDocument().setModified(false);
					docView.getDocument().getFileDescriptor().defaultMode = DocumentSource.MODE_MEMORY;
					closeCurrentDocument();
				}
				else if (ServerConfig.serverMode == true && canSave == true)
				{
					// Server Mode for update to server
					document.getFileDescriptor().defaultMode = DocumentSource.MODE_FILE;
					closeCurrentDocument();
				}
				else
				{
					String[] strings = null;
					// The list has two entries when the file is unwritable or server mode is on,
					// and three otherwise. For example, with two entries, tapping item 0 is mapped
					// to case 1.
					if (canSaveAs || ServerConfig.serverMode == true)
					{
						strings = new String[]{
								AppResource.getStringByName("rv_back_saveas",
										R.string.rv_back_saveas),
								AppResource.getStringByName("rv_back_discard_modify",
										R.string.rv_back_discard_modify)};
					}
					else
					{
						strings = new String[]{
								AppResource.getStringByName("rv_back_save",
										R.string.rv_back_save),
								AppResource.getStringByName("rv_back_saveas",
										R.string.rv_back_saveas),
								AppResource.getStringByName("rv_back_discard_modify",
										R.string.rv_back_discard_modify)};
					}
					
					// Copies canSaveAs into a final local so the click listener can compute the
					// same index shift.
					final boolean tmpSave = canSaveAs;
					AlertDialog.Builder builder = new AlertDialog.Builder(readerView.getActivity());
					builder.setItems(strings, new DialogInterface.OnClickListener()
					{
					    @Override
					    public void onClick(DialogInterface dialog, int item)
						{
					    	// without the "save" entry the indexes are shifted by one
					    	switch (tmpSave || ServerConfig.serverMode ? item + 1 : item)
					    	{
							// MODE_FILE makes saveAndCloseDocument show the saving message and
							// close with a save to the file.
							case 0://save
								document.getFileDescriptor().defaultMode = DocumentSource.MODE_FILE;
								closeCurrentDocument();
								break;
							case 1://save as
								browseSaveAs(document);
								break;
							// Discard: memory mode plus a cleared modified flag, then close.
							case 2:
								document.getFileDescriptor().defaultMode = DocumentSource.MODE_MEMORY;
								document.setModified(false);
								closeCurrentDocument();
								break;
							}

							// Runs after every choice, including save-as, whose browser dialog has
							// already been opened by then.
							dialog.dismiss();
							alertDialog = null;
						}
					    
					    // Starts from the current title's file name, lets getFileDuplicateName
					    // pick a name that is free in dir, and strips the extension for editing.
					    // On OK the extension is chosen from the source: mode 2 gives .ppdf, page
					    // 3 gives .ofd, anything else gives .pdf. For example, dir /sdcard/Docs
					    // and the name report give /sdcard/Docs/report.pdf.
					    void saveAsTo(String dir)
						{
							String defaultFileName = AppFileUtil.getFileName(descriptor.title);
							final String dupFilePath = AppFileUtil.getFileDuplicateName(dir + "/" +defaultFileName);
							defaultFileName = AppFileUtil.getFileNameWithoutExt(dupFilePath);
							
							final FormDialog dialog = new FormDialog(readerView.getActivity());
							dialog.setInvalidChars("[/\\:*?<>|\"\n\t]"); // includes LF/TAB
							dialog.setTitle(AppResource.getStringByName("fx_string_saveas",
									R.string.fx_string_saveas));
							dialog.getMessageView().setVisibility(View.GONE);
							dialog.getInputView().setText(defaultFileName);
							dialog.getInputView().selectAll();
							dialog.show();
							// Opens the soft keyboard on the name field so the preselected name
							// can be typed over at once.
							CommonUtil.showSoftInput2(dialog.getInputView());
							dialog.getOkButton().setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									dialog.dismiss();
									String name = dialog.getInputView().getText().toString();
									String filePath = dir + "/" + name;
									if(currentSource != null && currentSource.mode == 2)
									{
										filePath += ".ppdf";
									}
									else if(currentSource != null && currentSource.page == 3)
									{
										filePath += ".ofd";
									}
									else
									{
										filePath += ".pdf";
									}
									
									File file = new File(filePath);
									// An existing file leads to the replace confirmation instead
									// of being overwritten without notice.
									if (file.exists()) // need replace warning
									{
										confirmReplace(filePath, dir);
									}
									else
									{
										// Stream mode with extra set to the target path is what
										// the close path uses. Its history entry is then keyed by
										// this new path.
										document.getFileDescriptor().defaultMode = DocumentSource.MODE_STREAM;
										document.getFileDescriptor().extra = filePath;
										closeCurrentDocument();
									}
								}
							});
						}
					    
					    // OK keeps the stream mode that browseSaveAs set earlier and only records
					    // the target in extra. Cancel returns to the name dialog in the same
					    // folder.
					    void confirmReplace(final String path, final String dir)
						{
							final FormDialog dialog = new FormDialog(readerView.getActivity());
							dialog.setTitleResource(R.string.fx_string_saveas);
							dialog.getMessageView().setText(R.string.fx_string_filereplace_warning);
							dialog.getInputView().setVisibility(View.GONE);
							dialog.show();
							
							dialog.getOkButton().setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									dialog.dismiss();
									document.getFileDescriptor().extra = path;
									closeCurrentDocument();
								}
							});
							
							dialog.getCancelButton().setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									dialog.dismiss();
									saveAsTo(dir);
								}
							});
						}
					    
					    // Stream mode is set before browsing, so confirmReplace, which does not
					    // set a mode, inherits it. The filter shows readable, non-hidden folders
					    // and files ending in .pdf in any case. Only browser result 4L continues
					    // to naming, and every result dismisses the browser.
					    void browseSaveAs(final DM_Document document)
						{
							document.getFileDescriptor().defaultMode = DocumentSource.MODE_STREAM;
							
							final String root = AppFileUtil.getSDPath();
							final FileBrowserDialog dialog = new FileBrowserDialog(readerView.getActivity(), root);
					    	dialog.setFileFilter(new FileFilter() {
								@Override
								public boolean accept(File file) {
									return !file.isHidden() && file.canRead() && (!file.isFile() || file.getName().toLowerCase().endsWith(".pdf"));
								}
							});
					    	dialog.setTitle(AppResource.getStringByName("fx_string_saveas", R.string.fx_string_saveas));
					    	dialog.setButtons(5L);
					    	dialog.setListener(new FileBrowserListener(){

								@Override
								public void onResult(long btn)
								{
									if (btn == 4L)
									{
										String dir = dialog.getCurrentPath();
										saveAsTo(dir);
									}
									dialog.dismiss();
								}

								@Override
								public void onBackClick()
								{
									
								}
					    	});
					    	dialog.showDialog();
						}
					});
					alertDialog = builder.create();
					// Tapping outside cancels the list without any choice, and the document stays
					// open and modified.
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.show();
				}
			}
			else
			{
				// Edits that may not be saved are dropped, and the document closes in memory mode.
				docView.getDocument().setModified(false);
				docView.getDocument().getFileDescriptor().defaultMode = DocumentSource.MODE_MEMORY;
				closeCurrentDocument();
			}
		}
		else
		{
			// An unmodified document closes in memory mode, so nothing is written.
			if (docView.getDocument() != null)
				docView.getDocument().getFileDescriptor().defaultMode = DocumentSource.MODE_MEMORY;
			closeCurrentDocument();
		}
	}
	
	/**
	 * The current document source, or null when none is open. The close callback clears it once
	 * the close of this source reports back, and the open paths replace it.
	 */
	private DocumentSource descriptor;
	/**
	 * The history parameters for the load in progress. null makes doLoadDocument fetch them in the
	 * background. resetLoadState, showOpenError and the close callback clear it.
	 */
	private HistoryManager.HistoryItem loadParams;
	/**
	 * Closes without saving to the file and without options.
	 */
	@Override
	public void closeDocument(String path)
	{
		saveAndCloseDocument(path, false, null);
	}

    @Override
    public void closeDocument(final String path, final boolean saveToFile)
    {
        saveAndCloseDocument(path, saveToFile, null);
    }
	
	/**
	 * Returns 9 when no activity is tracked and 0 otherwise, including when nothing happens. A
	 * source whose title equals the current one is ignored unless forceReload is set. Otherwise
	 * the old document is released before the new source becomes current and loads. For example,
	 * opening /a.pdf while /a.pdf is current does nothing and returns 0.
	 */
	public int openDocument(DocumentSource targetDescriptor, boolean forceReload)
	{
		int ret = 0;

		if (readerView.getActivity() == null)
		{
			ret = 9;
		}
		else if (descriptor == null || !descriptor.title.equals(targetDescriptor.title) || forceReload)
		{
			if (descriptor != null)
			{
				releaseDocument();
			}
			
			descriptor = targetDescriptor;
			loadDocument(descriptor);
		}
		
		return ret;
	}
	
	/**
	 * Any current document is closed without the modified-document prompt. The new source is keyed
	 * by a generated identifier, carries the argument as its title, is read-only unless savable
	 * and uses page 1.
	 */
	@Override
	public int openDocument(String srcPdfData, boolean savable)
	{
		int ret = 0;
		
		if (readerView.getActivity() == null)
		{
			ret = 9;
		}
		else
		{
			if (descriptor != null)
            {
		        saveAndCloseDocument(descriptor.path, false, null);
            }
	    	descriptor = new DocumentSource();
	    	// path is a generated key, not a file location. The document manager and
	    	// saveAndCloseDocument find the document by it.
	    	descriptor.path = PdfUtil.generateUuid("");
	    	descriptor.title = srcPdfData;
	    	descriptor.readOnly = !savable;
	    	descriptor.page = 1;
	    	loadDocument(descriptor);
		}
		
		return ret;
	}
	
	/**
	 * The new source gets a generated key, is read-only unless AppFileUtil reports a content file,
	 * and takes its page value from the file type. With nothing open this delegates to
	 * openDocument(DocumentSource, boolean). Otherwise a title equal to the current one is ignored
	 * and 0 is returned.
	 */
	@Override
	public int openDocument(String path)
	{
		int ret = 0;
		
		final DocumentSource oldDescriptor = descriptor;
		final DocumentSource newDescriptor = new DocumentSource();
    	newDescriptor.path = PdfUtil.generateUuid("");
    	newDescriptor.title = path;
    	newDescriptor.readOnly = !AppFileUtil.isContentFile(path);
    	newDescriptor.page = AppFileUtil.getFileType(path);
    	
    	if (descriptor == null)
		{
			ret = openDocument(newDescriptor, false);
		}
		else
		{
			if (readerView.getActivity() == null)
			{
				ret = 9;
			}
			else if (descriptor == null || !descriptor.title.equals(path))
			{
				// As in requestClose, the current tool and selected annotation are cleared before
				// the document may be closed.
				if (toolManager.getCurrentTool() != null)
				{
					toolManager.setCurrentTool(null);
				}
				
				if (docView.getDocument() != null)
				{
					if (docView.getDocument().getCurrentAnnot() != null)
						docView.getDocument().setCurrentAnnot(null, true);
				}
				
				// These repeat requestClose's flags under other names: saveas means not writable
				// in place, and cansaveas means saving to another file is not allowed.
				boolean saveas = docView.getDocument() != null && !docView.getDocument().canModifyFile();
				boolean tmpSave = saveas;
				boolean cansaveas = docView.getDocument() != null && !docView.getDocument().canSaveAsFile();
				
				final DM_Document document = docView.getDocument();
				
				if (docView.getDocument() != null && docView.getDocument().isModified())
				{
					if (!(saveas && cansaveas) && AppContext.getInstance().getLicenseManager().isEditAllowed())
					{
						if (docView.getDocument().isShareReviewFile() && !docView.getDocument().canAddAnnot())
						{
							docView.getDocument().setModified(false);
							docView.getDocument().getFileDescriptor().defaultMode = DocumentSource.MODE_MEMORY;
							
							// The old source is still current during this close call, so the
							// closing progress shows for it. If the close result arrives after
							// descriptor is replaced, the callback finds a different descriptor
							// and leaves both it and the activity alone.
							saveAndCloseDocument(descriptor.path, false, null);
							descriptor = newDescriptor;
							loadDocument(newDescriptor);
						}
						else if (ServerConfig.serverMode == true && saveas == false)
						{
							docView.getDocument().getFileDescriptor().defaultMode = DocumentSource.MODE_FILE;
							
							saveAndCloseDocument(descriptor.path, false, null);
							descriptor = newDescriptor;
							loadDocument(newDescriptor);
						}
						else
						{
							// The new source becomes current before the dialog. Each choice then
							// closes oldDescriptor.path while descriptor names another source, so
							// the close shows no progress of its own and does not clear descriptor
							// or finish the activity.
							descriptor = newDescriptor;
							
							String[] strings = null;
							if (tmpSave || ServerConfig.serverMode == true)
							{
								strings = new String[]{
										AppResource.getStringByName("rv_back_saveas",
												R.string.rv_back_saveas),
										AppResource.getStringByName("rv_back_discard_modify",
												R.string.rv_back_discard_modify)};
							}
							else
							{
								strings = new String[]{
										AppResource.getStringByName("rv_back_save",
												R.string.rv_back_save),
										AppResource.getStringByName("rv_back_saveas",
												R.string.rv_back_saveas),
										AppResource.getStringByName("rv_back_discard_modify",
												R.string.rv_back_discard_modify)};
							}
							
							AlertDialog.Builder builder = new AlertDialog.Builder(readerView.getActivity());
							builder.setItems(strings, new DialogInterface.OnClickListener()
							{
							    @Override
							    public void onClick(DialogInterface dialog, int item)
								{
							    	// The same index shift as in requestClose maps the two-entry
							    	// list onto cases 1 and 2.
							    	switch (tmpSave || ServerConfig.serverMode ? item + 1 : item)
							    	{
									case 0://save
										document.getFileDescriptor().defaultMode = DocumentSource.MODE_FILE;
										// Closing the old document first matters, because
										// saveAndCloseDocument clears loadParams and the new load
										// then reads its own history.
										saveAndCloseDocument(oldDescriptor.path, false, null);
										loadDocument(newDescriptor);
										break;
									case 1://save as
										browseSaveAs(document);
										break;
									case 2:
										document.getFileDescriptor().defaultMode = DocumentSource.MODE_MEMORY;
										document.setModified(false);
										saveAndCloseDocument(oldDescriptor.path, false, null);
										loadDocument(newDescriptor);
										break;
									}
									
									dialog.dismiss();
									alertDialog = null;
								}
							    
							    void saveAsTo(String dir)
								{
									// The default save-as name comes from the old document, since
									// descriptor already names the new one.
									String defaultFileName = AppFileUtil.getFileName(oldDescriptor.title);
									final String dupFilePath = AppFileUtil.getFileDuplicateName(dir + "/" +defaultFileName);
									defaultFileName = AppFileUtil.getFileNameWithoutExt(dupFilePath);
									
									final FormDialog dialog = new FormDialog(readerView.getActivity());
									dialog.setInvalidChars("[/\\:*?<>|\"\n\t]"); // includes LF/TAB
									dialog.setTitle(AppResource.getStringByName("fx_string_saveas",
											R.string.fx_string_saveas));
									dialog.getMessageView().setVisibility(View.GONE);
									dialog.getInputView().setText(defaultFileName);
									dialog.getInputView().selectAll();
									dialog.show();
									CommonUtil.showSoftInput2(dialog.getInputView());
									dialog.getOkButton().setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											dialog.dismiss();
											String name = dialog.getInputView().getText().toString();
											String filePath = dir + "/" + name;
											// The extension follows the old source, with the same
											// rules as in requestClose.
											if(oldDescriptor != null && oldDescriptor.mode == 2)
											{
												filePath += ".ppdf";
											}
											else if(oldDescriptor != null && oldDescriptor.page == 3)
											{
												filePath += ".ofd";
											}
											else
											{
												filePath += ".pdf";
											}
											
											File file = new File(filePath);
											if (file.exists()) // need replace warning
											{
												confirmReplace(filePath, dir);
											}
											else
											{
												document.getFileDescriptor().defaultMode = DocumentSource.MODE_STREAM;
												document.getFileDescriptor().extra = filePath;
												saveAndCloseDocument(oldDescriptor.path, false, null);
												loadDocument(newDescriptor);
											}
										}
									});
									
									// Cancelling the name dialog here discards the edits and still
									// moves on to the new document.
									dialog.getCancelButton().setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											dialog.dismiss();
											document.getFileDescriptor().defaultMode = DocumentSource.MODE_MEMORY;
											document.setModified(false);
											saveAndCloseDocument(oldDescriptor.path, false, null);
											loadDocument(newDescriptor);
										}
									});
									// Taps outside do not dismiss the name dialog, so one of its
									// buttons decides.
									dialog.getDialog().setCanceledOnTouchOutside(false);
								}
							    
							    void confirmReplace(final String path, final String dir)
								{
									final FormDialog dialog = new FormDialog(readerView.getActivity());
									dialog.setTitleResource(R.string.fx_string_saveas);
									dialog.getMessageView().setText(R.string.fx_string_filereplace_warning);
									dialog.getInputView().setVisibility(View.GONE);
									dialog.show();
									
									// OK records only the replace target in extra. The stream mode
									// set by browseSaveAs stays in effect for the close.
									dialog.getOkButton().setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											dialog.dismiss();
											document.getFileDescriptor().extra = path;
											saveAndCloseDocument(oldDescriptor.path, false, null);
											loadDocument(newDescriptor);
										}
									});
									dialog.getCancelButton().setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											dialog.dismiss();
											saveAsTo(dir);
										}
									});
									dialog.getDialog().setCanceledOnTouchOutside(false);
								}
							    
							    void browseSaveAs(DM_Document document)
								{
									document.getFileDescriptor().defaultMode = DocumentSource.MODE_STREAM;
									final String root = AppFileUtil.getSDPath();
									final FileBrowserDialog dialog = new FileBrowserDialog(readerView.getActivity(), root);
							    	dialog.setFileFilter(new FileFilter() {
										@Override
										public boolean accept(File file) {
											return !file.isHidden() && file.canRead() && (!file.isFile() || file.getName().toLowerCase().endsWith(".pdf"));
										}
									});
							    	dialog.setTitle(AppResource.getStringByName("fx_string_saveas", R.string.fx_string_saveas));
							    	dialog.setButtons(5L);
							    	dialog.setListener(new FileBrowserListener(){

										@Override
										public void onResult(long btn)
										{
											// Any browser result other than 4L discards the edits
											// and switches to the new document.
											if (btn == 4L)
											{
												String dir = dialog.getCurrentPath();
												saveAsTo(dir);
												dialog.dismiss();
											}
											else
											{
												dialog.dismiss();
												document.getFileDescriptor().defaultMode = DocumentSource.MODE_MEMORY;
												document.setModified(false);
												saveAndCloseDocument(oldDescriptor.path, false, null);
												loadDocument(newDescriptor);
											}
										}
										
										@Override
										public void onBackClick()
										{
											
										}
							    	});
							    	dialog.setCanceledOnTouchOutside(false);
							    	dialog.showDialog();
								}
							});
							alertDialog = builder.create();
							// Taps outside do not dismiss the list; at this point descriptor
							// already names the new source while the old document is still shown.
							alertDialog.setCanceledOnTouchOutside(false);
							alertDialog.show();
						}
					}
					else
					{
						// Edits that may not be saved are dropped before switching documents.
						docView.getDocument().setModified(false);
						docView.getDocument().getFileDescriptor().defaultMode = DocumentSource.MODE_MEMORY;
						saveAndCloseDocument(descriptor.path, false, null);
						descriptor = newDescriptor;
						loadDocument(newDescriptor);
					}
				}
				else
				{
					// The new source is current first: the close of a document that never opened
					// (its password still asked) ends at once, and must not end the screen too.
					descriptor = newDescriptor;
					saveAndCloseDocument(oldDescriptor.path, false, null);
					loadDocument(newDescriptor);
				}
			}
		}
    	
		return ret;
	}
	
	/**
	 * Does nothing without a current descriptor. A modified document that cannot be written in
	 * place but may be saved elsewhere, that belongs to this descriptor and is not already in
	 * stream mode, is redirected to a duplicate-free name in a fixed folder under the SD path. The
	 * tool and annotation are then cleared and the document closed. descriptor itself is cleared
	 * only by the close callback.
	 */
	void releaseDocument()
	{
		DocumentSource oldDescriptor = descriptor;

		if (oldDescriptor == null)
			return;
		
		DM_Document document = docView.getDocument();
		if (document != null && document.isOpened() && document.isModified()
				&& !document.canModifyFile() && document.canSaveAsFile()
				&& document.getFileDescriptor().path.equals(oldDescriptor.path) && oldDescriptor.defaultMode != DocumentSource.MODE_STREAM)
		{
			String dir = AppFileUtil.getSDPath() + "/Foxit";
			String defaultFileName = AppFileUtil.getFileName(descriptor.title);
			String dupFilePath = AppFileUtil.getFileDuplicateName(dir + "/" +defaultFileName);
			document.getFileDescriptor().defaultMode = DocumentSource.MODE_STREAM;
			document.getFileDescriptor().extra = dupFilePath;
		}
		
		if (toolManager.getCurrentTool() != null)
		{
			toolManager.setCurrentTool(null);
		}
		
		if (docView.getDocument() != null)
		{
			if (docView.getDocument().getCurrentAnnot() != null)
				docView.getDocument().setCurrentAnnot(null, true);
		}
		
		saveAndCloseDocument(oldDescriptor.path, false, null);
	}
	
	/**
	 * The save-choice list. The click handlers set it to null once a choice is made.
	 */
	private AlertDialog alertDialog;
	/**
	 * Dismisses every managed dialog first. Documents under either cloud temporary-folder marker
	 * that are modified are synced through their cloud module before the close, which then runs in
	 * the sync callback. With no descriptor the progress is dropped and the activity finishes.
	 */
	private void closeCurrentDocument()
	{
		AppContext.getInstance().getDialogManager().dismissAll();
		
		if (descriptor != null)
		{
			if (descriptor.title.contains("Foxit/FxNet cloud/Tmp/全部文件"))
			{
				// A missing module or an unmodified document skips the sync and closes directly.
				final CloudConfig cloud = (CloudConfig)AppContext.getInstance().getModule("foxit_cloud");
				final DM_Document doc = docProvider.getDocument(descriptor.path);
				if (cloud != null && doc != null && doc.isModified())
				{
					// The key is captured now because descriptor may change before the sync
					// callback runs.
					final String path = descriptor.path;
					cloud.syncDocument(doc, new DM_Event.EventCallback()
					{
						@Override
						public void onEventFinished(DM_Event event, boolean isSuc, int errorCode, DM_Page page)
						{
							saveAndCloseDocument(path, false, null);
						}
					});
				}
				else
					saveAndCloseDocument(descriptor.path, false, null);
			}
			else if (descriptor.title.contains("Foxit/Foxit cloud/Tmp/"))
			{
				final CloudConstants cloud = (CloudConstants)AppContext.getInstance().getModule("cloud");
				final DM_Document doc = docProvider.getDocument(descriptor.path);
				if (cloud != null && doc != null && doc.isModified())
				{
					final String path = descriptor.path;
					cloud.syncDocument(doc, new DM_Event.EventCallback()
					{
						@Override
						public void onEventFinished(DM_Event event, boolean isSuc, int errorCode, DM_Page page)
						{
							saveAndCloseDocument(path, false, null);
						}
					});
				}
				else
					saveAndCloseDocument(descriptor.path, false, null);
			}
			else
				saveAndCloseDocument(descriptor.path, false, null);
		}
		else if (readerView.getActivity() != null)
		{
			dismissProgress();
			readerView.getActivity().finish();
		}
	}
	
	/**
	 * Resets the reader view, makes sure a progress dialog exists and shows it, and then either
	 * waits for a cloud module to prepare the file or loads directly.
	 */
	void loadDocument(final DocumentSource source)
	{
		readerView.reset();
		
		LogUtil.log("fx_pdf_progressdialog",
				"打开文档的时候，progressdialog是否为空呢"
					+ progressDialog);
		
		// This variant is not cancelable but intercepts keys. While it shows, back dismisses it
		// and asks to close. It returns true for every key, so no key reaches the dialog's default
		// handling.
		if (progressDialog == null && readerView.getActivity() != null)
		{
			progressDialog = new ProgressDialog(readerView.getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(final DialogInterface arg0, int keyCode,
						KeyEvent event)
				{
					if(keyCode == KeyEvent.KEYCODE_BACK)
					{
						if(progressDialog != null  && progressDialog.isShowing())
						{
							if(readerView != null && readerView.getActivity() != null && !readerView.getActivity().isFinishing())
							{
								dismissProgress();
							}
							requestClose();
						}
						else
						{
							dismissProgress();
							readerView.getActivity().finish();
						}
					}
					return true;
				}
			});
		}
		
		LogUtil.log("fx_pdf_progressdialog", "打开文档的时候，descriptor" + source);

		// The loading message is set only when the source being loaded is the current one.
		if (source == descriptor && !progressDialog.isShowing() && progressDialog != null)
			progressDialog.setMessage(AppResource.getStringByName("fx_string_loading",
				R.string.fx_string_loading));
		
        //show waiting
        if(readerView != null && readerView.getActivity() != null && !readerView.getActivity().isFinishing())
        {
        	showProgress(null);
        }
        
		// The cloud markers are checked in the current descriptor's title, not in the argument's.
		if (descriptor.title.contains("Foxit/FxNet cloud/Tmp/全部文件"))
		{
			CloudConfig cloudConfig = (CloudConfig) AppContext.getInstance().getModule("foxit_cloud");
			// Re-armed on every load of this kind, so the account toast appears at most once for
			// each failed preparation. The failure runnable clears it.
			cloudLoginHandled = true;
			if (cloudConfig != null)
			{
				// Success continues with doLoadDocument from the callback. Failure, on the UI
				// thread, may show the account toast when no one is logged in, then asks to close
				// and finishes the activity.
				cloudConfig.prepareDocument(source,
						new DM_Event.EventCallback()
						{
							@Override
							public void onEventFinished(DM_Event event,
									boolean isSuc, int errorCode,
									DM_Page page)
							{
								if (isSuc)  //登录过了
								{
									doLoadDocument(source);
								} 
								else //登录错误
								{
									AppContext.getInstance().getThreadManager().runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											LogUtil.log("fx_loginactivity", "打开云文档的时候调用了");
											
											if(cloudLoginHandled)
											{
												cloudLoginHandled = false;
												if (!AppContext.getInstance().getAccountManager().isLoggedIn())
												{
													AppContext.getInstance().getToastManager().show(
															"您查看的云文档内容不属于当前账号，请切换到对应账号后继续阅读");
												}
											}
											
											requestClose();
											//finish new activity
											readerView.getActivity().finish();
										}
									});
								}

							}
						});
				// Returning here stops the direct load below from running as well. Without the
				// module, control falls through to a direct load.
				return;
			}
		}
		else if (descriptor.title.contains("Foxit/Foxit cloud/Tmp/"))
		{
			CloudConstants cloudConfig = (CloudConstants) AppContext.getInstance().getModule("cloud");
			if (cloudConfig != null)
			{
				cloudConfig.prepareDocument(source, new DM_Event.EventCallback()
				{
					@Override
					public void onEventFinished(DM_Event event, boolean isSuc, int errorCode, DM_Page page)
					{
						if (isSuc)
						{
							doLoadDocument(source);
						}
						else
						{
							AppContext.getInstance().getThreadManager().runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// The close is posted to the UI thread, while the login toast
									// is shown straight from the callback.
									AppContext.getInstance().getThreadManager().runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											requestClose();
										}
									});
								}
							});
							AppContext.getInstance().getToastManager().show("您打开的是云文档，请您先登录");
						}
					}
				});
				return;
			}
		}
		
		doLoadDocument(source);
	}
	
	/**
	 * Works in two passes. With loadParams null, a background task fetches the history entry or
	 * builds defaults, lets a matching file backend fill in source fields, and hands a Runnable to
	 * the main handler that calls this method again. The second pass, with loadParams set, opens
	 * the document if the source is still current.
	 */
	void doLoadDocument(final DocumentSource source)
	{
		if (loadParams == null)
		{
			Runnable loadParamsTask = new Runnable()
			{
				@Override
				public void run()
				{
					loadParams = AppContext.getInstance().getHistoryManager().getHistoryItem(source);
					if (loadParams == null)
					{
						loadParams = createLoadParams(source.title);
					}
					
					FileReaderBackend fileBackend = AppContext.getInstance().getFileBackendManager().findItem(source.title); 
					if (fileBackend != null)
					{
						// The backend may replace access, page, cache path, flags, label and mode.
						// A null result leaves the source as it was.
						DocumentSource ds = fileBackend.prepare(source.title, loadParams);
						if (ds != null)
						{
							source.fileAccess = ds.fileAccess;
							source.page = ds.page;
							source.cachePath = ds.cachePath;
							source.flags = ds.flags;
							source.label = ds.label;
							source.mode = ds.mode;
						}
					}
					
					Message msg = new Message();
					msg.obj = new Runnable()
					{
						@Override
						public void run()
						{
							LogUtil.log("fx_file_openfile", "打开文件++++++++descriptor.mFilePath"
									+ source.title
									+ "+++descriptor.mDocOpenPath++++"
									+ source.cachePath);
							
							// A title that is not an existing file stops the load here without an
							// error report.
							if(!new File(source.title).exists())
								return;
							
							String lowerCasePath = new File(source.title).getPath().toLowerCase();
   		                    // Only the suffix is tested, so /a/b.pdf and also /a/b.ppdf count as
   		                    // pdf and load again.
   		                    boolean bRet = lowerCasePath.endsWith("pdf");
   		                    if (bRet)
   		                    {
								doLoadDocument(source);
							}
							else if (lowerCasePath.endsWith("ofd"))
							{
								doLoadDocument(source);
							}
							else
							{
								try {
									readerView.getActivity().finish();
									
									File docFile = new File(source.title);
									Uri myUri = Uri.parse("file://" + docFile.getPath());
		                            
		        					Intent myIntent = new Intent();
		        					myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        					myIntent.setAction(android.content.Intent.ACTION_VIEW);
		        					myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		        					myIntent.setDataAndType(myUri, AppFileUtil.getMIMEType(docFile.getPath()));
		        					AppContext.getInstance().getActivityManager().getCurrentActivity().startActivity(myIntent);
								} catch (Exception e) {
									AppContext.getInstance().getToastManager().show(AppResource.getStringByName("rv_document_open_failed", R.string.rv_document_open_failed));
								}		
							}							
						}
					};
					AppContext.getInstance().getThreadManager().getMainHandler().sendMessage(msg);
				}
			};
			AppContext.getInstance().getThreadManager().runInBackground(loadParamsTask);
		}
		else if (source == descriptor)
		{
			// The mode is reset silently first, so the setDisplayMode below reports a change from
			// 1.
			resetDisplayMode();
			
			if (descriptor.title == null)
				loadParams = null;
			
			DocView.ViewState viewState = createLoadOptions();
			// With view state remembered, the history state replaces the defaults completely. With
			// flags remembered, the history flags are copied on top. For example, state off and
			// flags on give the default fit mode with the stored viewFlags.
			if (AppContext.getInstance().getSettings().isRememberViewState() && loadParams != null)
			{
				viewState = loadParams.getViewState();
			}
			if (AppContext.getInstance().getSettings().isRememberViewFlags() && loadParams != null)
			{
				int viewFlags = loadParams.getViewState().viewFlags;
				viewState.viewFlags = viewFlags;
			}
			// Fit mode 3 selects display mode 2, and any other fit mode selects 1. The same choice
			// is repeated after a successful open.
			if (viewState.fitMode == 3)
			{
				setDisplayMode(2);
			}
			else
			{
				setDisplayMode(1);
			}
			final DocView.ViewState loadViewState = viewState;
			
			docProvider.openDocument(source, new OnResultListener()
			{
				@Override
				public void onResult(boolean isSuc, Object object, Object arg2, Object arg3)
				{
					handleResult(isSuc, (DM_Document)object, (Integer)arg2, (Integer)arg3);
				}

				public void handleResult(boolean isSuc, DM_Document doc, Integer errorCode, Integer errorDetail)
				{
					if (isSuc)
					{
						StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "DOCUMENT_OPENED");
						
						docView.setDocument(doc, loadViewState);
						
						if (loadViewState.fitMode == 3)
						{
							setDisplayMode(2);
						}
						else
						{
							setDisplayMode(1);
						}
						
						// Cleared after a success, so a later password prompt starts with the
						// normal message.
						passwordError = false;
						
						// Stores the opened file as the restore document, or clears the entry when
						// the title is no file. The interaction flag goes back to 0, so the file
						// reopens next time only if onTouch sees the user touch it.
						if (doc.getFileDescriptor().title != null && AppFileUtil.isFileExist(doc.getFileDescriptor().title))
						{
							//save restore document
							AppContext.getInstance().getPreferences().putString(dbName, restoreDocKey, doc.getFileDescriptor().title);
							AppContext.getInstance().getPreferences().putInt(dbName, restoreInteractKey, 0);
						}
						else
						{
							AppContext.getInstance().getPreferences().putString(dbName, restoreDocKey, "");
							AppContext.getInstance().getPreferences().putInt(dbName, restoreInteractKey, 0);
						}
						
						readerView.onDocumentOpened(doc);
					}
					else
					{
						switch (errorCode.intValue())
						{
                        // Code 5 on a page-2 source shows the unsupported toast and the error.
                        // Otherwise, with an activity, the password dialog opens and passwordError
                        // turns true for the next attempt. Either way the method returns before
                        // the progress check at the end.
                        case 5:
                            if(source.page == 2) {
                                Toast.makeText(appContext, AppResource.getStringByName("rv_security_rms_doc_unsupport", R.string.rv_security_rms_doc_unsupport), Toast.LENGTH_LONG).show();
                                showOpenError(source, errorCode.intValue(), errorDetail.intValue());
								break;
                            }
                            if (readerView.getActivity() != null)
                            {
	                            showPasswordDialog(source, errorCode.intValue(), errorDetail.intValue());
	    						if (!passwordError)
	    							passwordError = true;
	    						
	    						AppContext.getInstance().getEventManager().notifyDocumentActionRange(source, errorCode.intValue(), errorDetail.intValue());
                            }
							return;
                        // Codes 100 and 101 behave like code 5 on page-2 sources. Otherwise they
                        // fall through to default, which shows the open-failed toast and the
                        // error.
                        case 100:
                        case 101:
                            if(source.page == 2) {
                                Toast.makeText(appContext, AppResource.getStringByName("rv_security_rms_doc_unsupport", R.string.rv_security_rms_doc_unsupport), Toast.LENGTH_LONG).show();
                                showOpenError(source, errorCode.intValue(), errorDetail.intValue());
                                break;
                            }
						default:
							Toast.makeText(appContext,
								AppResource.getStringByName("rv_document_open_failed",
										R.string.rv_document_open_failed),
								Toast.LENGTH_LONG).show();
							showOpenError(source, errorCode.intValue(), errorDetail.intValue());
							break;
						// Codes 102, 104, 105 and 601 report the error without a toast.
						case 102:
							showOpenError(source, errorCode.intValue(), errorDetail.intValue());
							break;
						case 104:
						case 105:
                        case 601:
                            showOpenError(source, errorCode.intValue(), errorDetail.intValue());
                            break;
						}
						
						passwordError = false;
					}
					
					// Progress is dismissed only if this source is still current.
					if (progressDialog != null && progressDialog.isShowing() &&  source == descriptor )
					{
						try{
							if(readerView != null && readerView.getActivity() != null && !readerView.getActivity().isFinishing())
							{
								dismissProgress();
							}
						}catch(IllegalArgumentException e){
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
	
	/**
	 * When the path is the current source, a progress dialog shows the saving message for file or
	 * stream mode and the closing message otherwise. Unlike the other variants, the dialog created
	 * here is cancelable. The view state is captured before the close, so history stores where the
	 * reader was.
	 */
	void saveAndCloseDocument(final String documentPath, final boolean saveToFile, final AppParams closeOptions)
	{
		if (descriptor != null && descriptor.path.equals(documentPath))
		{
			// show waiting progress dialog
			if (progressDialog == null && readerView.getActivity() != null)
			{
				progressDialog = new ProgressDialog(readerView.getActivity());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(true);
				progressDialog.setIndeterminate(false);
			}

			if (progressDialog != null)
			{
				if (descriptor.defaultMode == DocumentSource.MODE_FILE
						|| descriptor.defaultMode == DocumentSource.MODE_STREAM)
					progressDialog.setMessage(AppResource.getStringByName("fx_string_saving",
							R.string.fx_string_saving));
				else
					progressDialog.setMessage(AppResource.getStringByName("fx_string_closing",
							R.string.fx_string_closing));
				
				//show waiting
		        if(readerView != null && readerView.getActivity() != null && !readerView.getActivity().isFinishing())
		        {
		        	showProgress(null);
		        }
			}
		}

		if (docView.getDocument() != null && docView.getDocument().getFileDescriptor().path.equals(documentPath))
		{
			readerView.onDocumentWillClose(docView.getDocument());
		}

		final DocView.ViewState viewState = docView.getViewState();
		
		// resetLoadState and onCloseRequested below run as soon as closeDocument returns. So when
		// openDocument closes the old file and then loads the new one, loadParams is already null
		// and the new load reads its own history.
		docProvider.closeDocument(documentPath, saveToFile, closeOptions, new OnResultListener()
		{
			@Override
			public void onResult(boolean isSuc, Object object, Object arg2, Object arg3)
			{
				handleResult(isSuc, (DM_Document)object, (Integer)arg2, (Integer)arg3);
			}

			public void handleResult(boolean isSuc, DM_Document doc, Integer errorCode, Integer errorDetail)
			{
				// The progress is dismissed only for the current source and only while the
				// activity is alive.
				if (progressDialog != null && progressDialog.isShowing()
						&& descriptor.path.equals(documentPath))
				{
					if (readerView != null && readerView.getActivity() != null
							&& !readerView.getActivity().isFinishing())
					{
						dismissProgress();
						progressDialog = null;
					}
				}

				if (isSuc)
				{
					// History is keyed by the save-as target in extra when one is set, otherwise
					// by the title, using the view state captured before the close.
					HistoryManager.HistoryItem historyItem = new HistoryManager.HistoryItem(
							(doc.getFileDescriptor().extra!=null?doc.getFileDescriptor().extra:doc.getFileDescriptor().title),
							doc.getDocumentInfo().title, doc.getDocumentInfo().author,
							doc.getDocumentInfo().subject, doc.getDocumentInfo().creator,
							viewState);
					
					AppContext.getInstance().getHistoryManager().updatePageState(true, historyItem,
							doc.getFileDescriptor());
				}
				else if (errorCode.intValue() == 120)
				{
					String errorMsg = AppResource.getStringByName("rv_savedoc_error",
							R.string.rv_savedoc_error);
					AppContext.getInstance().getToastManager().show(errorMsg);
				}

				// The view is cleared only if it still shows the closed document, so a document
				// loaded meanwhile stays.
				if (docView.getDocument() == doc && doc != null)
				{
					readerView.onDocumentClosed(doc);
					docView.setDocument(null, null);
				}

				// Only the close of the current source clears descriptor and loadParams and may
				// finish the activity. Closes started after descriptor was switched skip this.
				if (descriptor != null && descriptor.path.equals(documentPath))
				{
					descriptor = null;
					loadParams = null;
					if (readerView.getActivity() != null && readerView.isFinishOnClose())
					{
						dismissProgress();
						readerView.getActivity().finish();
					}
				}
				
				// The restore entry is cleared when the closed document was the restore document,
				// and also whenever the document manager holds no documents.
				String path = AppContext.getInstance().getPreferences().getString(dbName, restoreDocKey, "");
				
				if( doc != null 
						&& doc.getFileDescriptor()!= null 
						&& doc.getFileDescriptor().title != null 
						&& doc.getFileDescriptor().title.equals(path) )
				{
					AppContext.getInstance().getPreferences().putString(dbName, restoreDocKey, "");
					AppContext.getInstance().getPreferences().putInt(dbName, restoreInteractKey, 0);
					
				}		
				if(docProvider.getCount() == 0)
				{
					AppContext.getInstance().getPreferences().putString(dbName, restoreDocKey, "");
					AppContext.getInstance().getPreferences().putInt(dbName, restoreInteractKey, 0);
				}
			}
		});
		
		resetLoadState();
		readerView.onCloseRequested();
	}
	
	/**
	 * Clears loadParams and reports the failure to the event manager. With a live activity it
	 * dismisses every managed dialog and the progress. The activity finishes when the reader view
	 * finishes on close.
	 */
	public void showOpenError(final DocumentSource source, int errorCode, int errorDetail)
	{
		loadParams = null;
		
		AppContext.getInstance().getEventManager().notifyDocumentActionRange(source, errorCode, errorDetail);
		
		if (readerView != null && readerView.getActivity() != null && !readerView.getActivity().isFinishing()){
			AppContext.getInstance().getDialogManager().dismissAll();
			if (progressDialog != null && progressDialog.isShowing())
			{
				dismissProgress();
			}
		}
		if (readerView.getActivity() != null && readerView.isFinishOnClose())
		{
			dismissProgress();
			readerView.getActivity().finish();
		}
	}
	
	/**
	 * The last typed password, which is also copied onto the source before the retry.
	 */
	private String password = null;
	/**
	 * True while a password prompt follows a failed attempt. For example, a wrong password returns
	 * code 5 again, and the next dialog shows the error message.
	 */
	private boolean passwordError = false;
	private FormDialog passwordDialog = null;
    boolean cloudLoginHandled = true;
	/**
	 * show password dialog
	 */
	private void showPasswordDialog(final DocumentSource source, final int errorCode, final int errorDetail)
	{
		String title = null;
		String message = null;
		
        title = AppResource.getStringByName("rv_password_dialog_title", R.string.rv_password_dialog_title);
        // The wording depends on passwordError, which doLoadDocument sets only after this dialog
        // was first shown for the source.
        message = passwordError 
        		? AppResource.getStringByName("rv_tips_passworld_error", R.string.rv_tips_passworld_error)
        		: AppResource.getStringByName("rv_tips_passworld", R.string.rv_tips_passworld);

        if (passwordDialog != null && passwordDialog.getDialog().isShowing())
            passwordDialog.dismiss();
        passwordDialog = new FormDialog(readerView.getActivity());
        // The message view's tag marks the dialog as handled. OK, Enter, Cancel and Back set it to
        // true before dismissing. A dismissal by any other route (for example
        // DialogManager.dismissAll) leaves it false, and the dismiss callbacks then report the
        // open error, unless another document has replaced this source meanwhile.
        passwordDialog.getMessageView().setTag(false);
        passwordDialog.getDialog().setCanceledOnTouchOutside(false);
        passwordDialog.setTitle(title);
        passwordDialog.getMessageView().setText(message);
        passwordDialog.getInputView().setInputType(0x81);
        
        if (readerView.getActivity() != null && !readerView.getActivity().isFinishing())
        {
	        // Shown through the dialog manager only while the activity is alive. Its dismiss
	        // callback applies the same tag test as the dialog's own dismiss listener.
	        AppContext.getInstance().getDialogManager().showDialog(passwordDialog.getDialog(), new DialogManager.DismissCallback()
			{
				@Override
				public void onDismiss()
				{
					if (!((Boolean) passwordDialog.getMessageView().getTag()) && source == descriptor)
						showOpenError(source, errorCode, errorDetail);
				}
			});
        }
        
        CommonUtil.showSoftInput2(passwordDialog.getInputView());
        
        if (passwordDialog != null)
        {
        	passwordDialog.getInputView().setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// Enter on key-down submits like OK: it marks the dialog handled, stores the
					// password on the source and runs loadDocument again with the same source.
					if(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN)
					{
						passwordDialog.getMessageView().setTag(true);
						passwordDialog.dismiss();
						password = passwordDialog.getInputView().getText().toString();
						source.password = password;
						
						loadDocument(source);
						return true;
					}
					else
						return false;
				}
			});
        }
        passwordDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordDialog.getMessageView().setTag(true);
                passwordDialog.dismiss();
                password = passwordDialog.getInputView().getText().toString();
                source.password = password;
               
                loadDocument(source);
            }
        });
        
        // Cancel reports the open error, clears the NeedImportFDF flag in the EmailReview
        // preferences and resets passwordError.
        passwordDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	passwordDialog.getMessageView().setTag(true);
                passwordDialog.dismiss();
                showOpenError(source, errorCode, errorDetail);
        		AppContext.getInstance().getPreferences().putBoolean("EmailReview", "NeedImportFDF", false);
        		passwordError = false;
            }
        });
        
        // Back marks the dialog handled and cancels it, so the open error comes from the cancel
        // listener rather than from the dismiss check.
        passwordDialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
			{
				if (keyCode  == KeyEvent.KEYCODE_BACK)
				{
					passwordDialog.getMessageView().setTag(true);
					passwordDialog.getDialog().cancel();
	        		AppContext.getInstance().getPreferences().putBoolean("EmailReview", "NeedImportFDF", false);
	        		passwordError = false;
	        		return true;
				}
				
				return false;
			}
			
		});
        
        passwordDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	@Override
        	public void onCancel(DialogInterface dialog) {
            	passwordDialog.getMessageView().setTag(true);
        		showOpenError(source, errorCode, errorDetail);
        		AppContext.getInstance().getPreferences().putBoolean("EmailReview", "NeedImportFDF", false);
            }
        });
        
        passwordDialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
        	@Override
        	public void onDismiss(DialogInterface dialog) {
        		if (!((Boolean) passwordDialog.getMessageView().getTag()) && source == descriptor)
					showOpenError(source, errorCode, errorDetail);
        }
    });
		
	}
	
	/**
	 * Acts only with a document in view and a display mode other than 8, and only on the two
	 * volume keys. Volume-key mode 1 calls setAnimating(true) for up and setRendering(true) for
	 * down. Mode 2 clears the cache for up and recalculates the layout for down. Any other mode
	 * returns false, leaving the key unhandled.
	 */
	boolean handleVolumeKeyDown(Activity act, int keyCode, KeyEvent event)
	{
		boolean result = false;
		DM_Document doc = docView.getDocument();
		
		if (doc != null && getDisplayMode() != 8)
		{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				switch (AppContext.getInstance().getSettings().getVolumeKeyMode())
				{
				case 1:
				{
					if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
						docView.setAnimating(true);
					else
						docView.setRendering(true);
					
					result = true;
					break;
				}
				case 2:
				{
					if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
						docView.clearCache();
					else
						docView.recalculateLayout();
					
					result = true;
					break;
				}
				}
				break;
			}
		}
		
		return result;
	}
	
	/** Consumes the volume key events that handleVolumeKeyDown acts on, without doing anything. */
	boolean canHandleVolumeKey(Activity act, int keyCode, KeyEvent event)
	{
		boolean result = false;
		DM_Document doc = docView.getDocument();
		
		if (doc != null && getDisplayMode() != 8)
		{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				switch(AppContext.getInstance().getSettings().getVolumeKeyMode())
				{
				case 1:
				{
					result = true;
					break;
				}
				case 2:
				{
					result = true;
					break;
				}
				}
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Shared by loading, closing and showProgress. Whichever path creates it first decides its
	 * variant: loadDocument's intercepts back, saveAndCloseDocument's is cancelable and
	 * showProgress's is plain. Setting it to null after dismissal makes the next user build a
	 * dialog for the current activity.
	 */
	private ProgressDialog progressDialog;
	/**
	 * A null message keeps the one set before. The dialog is shown only when it is not already
	 * showing and the activity is not finishing.
	 */
	void showProgress(String largeMsg)
	{
		if (progressDialog == null && readerView.getActivity() != null)
		{
			progressDialog = new ProgressDialog(readerView.getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
		}
		
		if (progressDialog != null)
		{
			if (largeMsg != null)
				progressDialog.setMessage(largeMsg);
			
			if (!progressDialog.isShowing() && readerView !=null && readerView.getActivity() != null && !readerView.getActivity().isFinishing())
			{
				progressDialog.show();
			}
		}
	}

	/**
	 * Dismisses only while the activity is alive and tolerates the IllegalArgumentException thrown
	 * for a window that is already gone. The field is set to null in every case, so a dialog left
	 * on a finishing activity is simply dropped.
	 */
	void dismissProgress()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			try{
				if(readerView != null && readerView.getActivity() != null && !readerView.getActivity().isFinishing())
				{
					progressDialog.dismiss();
				}
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}
			
			progressDialog = null;
		}
		else
			progressDialog = null;
	}

	/**
	 * The preference store and keys for the restore document path and its interaction flag, which
	 * is 0 after an open and 1 once the user has touched that document.
	 */
	String dbName = "db_name_read"; 
	String restoreDocKey = "db_key_restore_doc"; 
    String restoreInteractKey = "db_key_restore_doc_interact";	
}
