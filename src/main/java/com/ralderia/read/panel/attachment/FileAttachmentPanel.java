/*
 * Builds the side panel tab that lists the current document's file attachments. It shows both the
 * files embedded at document level and the attachment annotations found on pages. Activating the
 * tab starts a load: document-level files arrive through loadCallback, while page annotations are
 * fetched one page at a time, each page's callback requesting the next, and handed to uiHandler so
 * the list grows in page order. Three lists are shared: pageAnnots caches each page's items,
 * annotList holds them flattened, and documentAnnots holds document-level items, which the adapter
 * places after the page items. Document, page-reload and annotation events reset or patch these
 * lists, and handleTag makes stale page callbacks stop.
 */
package com.ralderia.read.panel.attachment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.annot.fileattachment.FAT_Annot;
import com.ralderia.annot.fileattachment.FileAttachmentModule;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.app.listener.ActivityListener;
import com.ralderia.app.listener.AnnotListener;
import com.ralderia.app.listener.DocumentListener;
import com.ralderia.app.listener.DocumentEventAdapter;
import com.ralderia.app.listener.DocumentStateAdapter;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.PageChangeListener;
import com.ralderia.read.ReaderManager;
import com.ralderia.view.panel.PanelManager;
import com.ralderia.view.panel.PanelTab;
import com.ralderia.view.panel.ViewEvent;

import java.util.ArrayList;

public class FileAttachmentPanel implements AppModule{

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				// add results
				int curPageIndex = msg.arg1;
				// arg1 carries the page index, and the page's cached list is appended whole, so
				// annotList matches page order only because the chain in loadPageAnnots sends
				// pages one after another.
				ArrayList<AnnotItem> pageResults = pageAnnots
						.get(curPageIndex);
				if (pageResults != null)
					for (AnnotItem item : pageResults)
						annotList.add(item);
				// Elsewhere this class passes 0 after inserting and 1 after removing an item at a
				// given position; here -1 and 0 follow a whole page being appended.
				annotAdapter.onItemChanged(-1, 0);
				annotAdapter.notifyDataSetChanged();
			}
				break;

			case 1: {
				// The empty text is hidden here only when document-level files exist; page results
				// hide it themselves in loadPageAnnots.
				if (documentAnnots.size() > 0)
					emptyText.setVisibility(View.GONE);
				// This records that the document-level pass finished; loadState is set separately
				// by the page chain.
				loadPhase = stateLoaded;
				annotAdapter.notifyDataSetChanged();
			}
				break;
			}
		}
	};
	/**
	 * Cancellation token for page loading. A new UUID is set when the current document opens or
	 * its pages reload and an empty string when it closes, so callbacks that captured an older
	 * value stop without touching the lists.
	 */
	private String handleTag;
	
	/**
	 * Receives the document-level attachments as string lists read by position: 0 file name, 1
	 * description, 2 modification, 3 size. Each becomes a FAT_Annot with icon type -1 wrapped in
	 * an AnnotItem and appended to documentAnnots, then a single what=1 message is sent for the
	 * whole batch.
	 */
	private AttachmentCallback loadCallback = new AttachmentCallback()
	{
		@Override
		public void onAttachmentsLoaded(ArrayList<ArrayList<String>> attachments) {
			for (ArrayList<String> attachment : attachments)
			{
				FAT_Annot fATAnnot = new FAT_Annot(null, "FileAttachment");
				fATAnnot.setIconType(-1);
				fATAnnot.setFileName(attachment.get(0));
				fATAnnot.setDesc(attachment.get(1));
				fATAnnot.setModification(attachment.get(2));
				// Integer.parseInt throws NumberFormatException if the size string is not a decimal
				// integer, which would abort the rest of this batch.
				fATAnnot.setFileSize(Integer.parseInt(attachment.get(3)));
				AnnotItem item = new AnnotItem(fATAnnot);
				documentAnnots.add(item);
				// Only the item at index 0 is flagged as first in its group; for example, with two
				// files already listed the new one lands at index 2 and stays unflagged.
				int index = documentAnnots.indexOf(item); 
				if (index == 0)
					item.isFirstInGroup = true;
			}
			Message msgUI = new Message();
			msgUI.what = 1;
			uiHandler.sendMessage(msgUI);
		}
		@Override
		public void onAttachmentAdded(boolean successed, DM_Annot annot, String path) {
		}
	};
	
	private ViewEvent panelTab;
	private PanelManager panelManager;
	private Context context;
	private ListView listView;
	private FrameLayout topBarView;
	private RelativeLayout topBar;
	private TextView titleView;
	private TextView addButton;
	private ImageView closeButton;
	private ReaderManager reader;
	private TextView emptyText;
	private RelativeLayout contentView;
	private LinearLayout listContainer;
	/**
	 * Callback pair used with FileAttachmentModule: loadDocumentAttachments reports through
	 * onAttachmentsLoaded and addAttachment through onAttachmentAdded; each implementation in this
	 * class fills in only the method its call needs.
	 */
	public interface AttachmentCallback
	{
		public void onAttachmentsLoaded(ArrayList<ArrayList<String>> attachments);
		public void onAttachmentAdded(boolean successed, DM_Annot annot, String path);
	}

	/**
	 * Cache of each page's attachment items keyed by page index, filled in page order by
	 * loadPageAnnots and patched by annotation events; annotList is these lists joined in page
	 * order, so an index in annotList can be computed from the sizes here.
	 */
	private SparseArray<ArrayList<AnnotItem>> pageAnnots = new SparseArray<ArrayList<AnnotItem>>();
	private ArrayList<AnnotItem> annotList = new ArrayList<AnnotItem>();
	/**
	 * Document-level attachments; the adapter positions them after all of annotList, so an item's
	 * adapter position is its index plus annotList.size().
	 */
	private ArrayList<AnnotItem> documentAnnots = new ArrayList<AnnotItem>();
	
	private AnnotAdapter annotAdapter;
	/**
	 * Removals requested from a list row go through removeAttachment, where the string is matched
	 * against document-level file names.
	 */
	AnnotAdapter.RemoveCallback mRemoveListener = new AnnotAdapter.RemoveCallback() {
		@Override
		public void onRemove(String annotNM) {
			removeAttachment(annotNM);
		}
	};

	/**
	 * Set when a touch-down only cleared a row selection, so that the matching up or cancel event
	 * is consumed as well.
	 */
	private boolean touching;
	
	private DocumentListener documentListener = new DocumentStateAdapter(){
		public void onDocumentOpened(DM_Document doc, int beforeState, int currentState) {
			// Only events for the document currently shown reset the panel.
			if (doc != null && reader.getDocumentManager().getCurrentDocument() == doc) {
				loadState = stateIdle;
				loadPhase = 0;
				// The add button is enabled only when the document allows content and file
				// changes, is not a cloud reading file, and its descriptor's page field is not 3;
				// otherwise it is disabled and greyed.
				if (doc.canModifyContents()
						&& doc.canModifyFile() && !doc.isCloudReadingFile() && 
						doc.getFileDescriptor().page !=3) {
						addButton.setEnabled(true);
						addButton.setTextColor(AppContext.getInstance().getContext().getResources()
								.getColor(R.color.ui_color_white));
					} else {
						addButton.setEnabled(false);
						addButton.setTextColor(AppContext.getInstance().getContext()
								.getResources()
								.getColor(R.color.ui_color_grey_ffb1b1b1));
					}

				emptyText.setVisibility(View.VISIBLE);
				
				// All three lists are emptied and loadState returns to stateIdle, so the next
				// activation of the tab loads the newly opened document from scratch.
				pageAnnots.clear();
				annotList.clear();
				documentAnnots.clear();

				annotAdapter.clear();
				
				// A fresh tag makes any page chain still running for the previous document return
				// at its next check.
				handleTag = PdfUtil.generateUuid(null);
			}
		}
					
		public void onDocWillClose(DM_Document doc) {
		}

		@Override
		public void onDocumentAction(DocumentSource source) {
		}
		
		// Unlike an open, this resets only the load state and the tag; the lists are left as they
		// are.
		public void onDocumentRangeRemoved(DM_Document doc, int beforeState, int currentState) {
			if (reader.getDocumentManager().getCurrentDocument() == doc) {
				loadState = stateIdle;
				loadPhase = 0;

				handleTag = "";
			}
		}
	};
	
	/**
	 * Only the language change does work, reloading the empty-panel text from resources;
	 * onPrepareOptionsMenu returns true and onKeyDown returns false, so key presses are not
	 * consumed here.
	 */
	private ActivityListener activityListener = new ActivityAdapter(){
		@Override
		public void onUserInteraction(Activity activity) {
		}

		@Override
		public boolean onPrepareOptionsMenu(Activity activity) {
			return true;
		}

		@Override
		public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
			return false;
		}
		
		@Override
		public void onConfigurationChanged(Activity activity,
				Configuration newConfig) {
		}

		@Override
		public void onActivityResult(Activity activity, int requestCode,
				int resultCode, Intent data) {
		}

		@Override
		public void onLanguageChanged(Activity activity) {
			emptyText.setText(AppContext.getInstance().getContext().getResources().getString(AppResource.getResourceId(AppResource.R2.string, "rv_panel_attachment_noinfo", R.string.rv_panel_attachment_noinfo)));
		}
	};

	@Override
	public String getName()
	{
		return "FileAttachmentPanel";
	}
	
	/**
	 * Creates the adapter over annotList and documentAnnots before initViews binds it to the list
	 * view and adds the tab, then registers the document, activity, page-mode and annotation
	 * listeners, which all use those views and the adapter.
	 */
	@Override
	public boolean loadModule() {
		reader = AppContext.getInstance().getReader();
		panelManager = reader.getMainFrame().getPanelManager();
		context = AppContext.getInstance().getContext();
		
		annotAdapter = new AnnotAdapter(context, mRemoveListener);
		annotAdapter.setData(annotList, documentAnnots);
		AppContext.getInstance().getEventManager().addAnnotListener(annotEventListener);
		initViews();

		AppContext.getInstance().getEventManager().addDocumentStateListener(documentListener);
		reader.registerActivityListener(activityListener);
		reader.registerPageChangeListener(toolStateListener);
		AppContext.getInstance().getEventManager().addDocumentStateListener(documentStateListener);
		return true;
	}
	/**
	 * Removes the tab and the five listeners that loadModule registers directly.
	 */
	@Override
	public boolean unloadModule() {
		panelManager.removePanel(panelTab);
		AppContext.getInstance().getEventManager().removeAnnotListener(annotEventListener);
		AppContext.getInstance().getEventManager().removeDocumentStateListener(documentListener);
		reader.unregisterActivityListener(activityListener);
		reader.unregisterPageChangeListener(toolStateListener);
		AppContext.getInstance().getEventManager().removeDocumentStateListener(documentStateListener);
		return true;
	}
	
	/**
	 * Inflates the top bar from its layout and builds the content area in code: a white
	 * RelativeLayout holding the centred empty text, with a vertical container for the list view
	 * added after it. It then wraps both in a PanelTab of type 4 and adds the tab to the panel
	 * manager.
	 */
	private void initViews()
	{
		LayoutInflater inflater = LayoutInflater.from(AppContext.getInstance().getContext());
		topBarView = (FrameLayout) inflater.inflate(
				AppResource.getResourceId(AppResource.R2.layout,
						"_50200_panel_attachment_topbar",
						R.layout._50200_panel_attachment_topbar), null, false);

		topBar = (RelativeLayout) topBarView
				.findViewById(R.id.panel_attachment_topbar);
		titleView = (TextView) topBarView
				.findViewById(R.id.panel_attachment_topbar_title);
		closeButton = (ImageView) topBarView
				.findViewById(R.id.panel_attachment_topbar_close);
		addButton = (TextView) topBarView
				.findViewById(R.id.panel_attachment_topbar_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// isFastClick debounces repeated taps, and any selected row is cleared before the
				// module's add flow starts.
				if (!CommonUtil.isFastClick()) {
					int index = annotAdapter.getSelectedPosition();
					if (index >= 0)
						annotAdapter.resetSelection(index);
					addAttachment();
				}
			}
		});
	// On tablets the close button is hidden, the bar takes the tablet toolbar height and the close
	// button gets the tablet left margin. On phones the close button shows and the title is
	// vertically centred with a 70 dp left margin.
	if (AppContext.getInstance().getDisplay().isPad())
		{
			closeButton.setVisibility(View.GONE);
			FrameLayout.LayoutParams topbarParams = (FrameLayout.LayoutParams) topBar
					.getLayoutParams();
			topbarParams.height = (int) context
					.getResources()
					.getDimension(
							AppResource
									.getResourceId(
											AppResource.R2.dimen,
											"ux_toolbar_height_pad",
											R.dimen.ux_toolbar_height_pad));
			topBar.setLayoutParams(topbarParams);

			RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) closeButton
					.getLayoutParams();
			titleParams
					.setMargins(
							(int) context
									.getResources()
									.getDimension(
											AppResource
													.getResourceId(
															AppResource.R2.dimen,
															"ux_horz_left_margin_pad",
															R.dimen.ux_horz_left_margin_pad)),
							titleParams.topMargin, titleParams.rightMargin,
							titleParams.bottomMargin);
			closeButton.setLayoutParams(titleParams);
		}
		
		else
		{
			closeButton.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleView
					.getLayoutParams();
			// Passing 0 as the rule's subject clears CENTER_IN_PARENT, so the left margin set
			// below takes effect.
			titleParams.addRule(RelativeLayout.CENTER_IN_PARENT,
					0);
			titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
			titleParams.leftMargin = AppContext.getInstance().getDisplay().dp2px(70.0F);
			titleView.setLayoutParams(titleParams);
		}
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppContext.getInstance().getReader().getMainFrame().hidePanel();
			}
		});

		contentView = new RelativeLayout(context);
		contentView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		contentView.setBackgroundResource(AppResource.getResourceId(
				AppResource.R2.color, "ui_color_white", R.color.ui_color_white));
		emptyText = new TextView(context);
		RelativeLayout.LayoutParams rlp0 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp0.addRule(RelativeLayout.CENTER_IN_PARENT);
		emptyText.setLayoutParams(rlp0);
		emptyText.setGravity(Gravity.CENTER);
		emptyText.setText(context.getResources().getString(AppResource
				.getResourceId(AppResource.R2.string,
						"rv_panel_attachment_noinfo",
						R.string.rv_panel_attachment_noinfo)));
		emptyText.setTextColor(context.getResources().getColor(
				R.color.ui_color_grey_ff212121));
		emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
				.getResources().getDimension(R.dimen.ux_text_height_body2));
		emptyText.setVisibility(View.VISIBLE);
		contentView.addView(emptyText);

		listContainer = new LinearLayout(context);
		listContainer.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		listContainer.setOrientation(LinearLayout.VERTICAL);
		contentView.addView(listContainer);

		listView = new ListView(context);
		listView.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setCacheColorHint(context.getResources().getColor(AppResource.getResourceId(AppResource.R2.color, "ui_color_translucent", R.color.ui_color_translucent)));
		listView.setDivider(context.getResources().getDrawable(AppResource.getResourceId(AppResource.R2.color, "ui_color_grey_ffe1e1e1", R.color.ui_color_grey_ffe1e1e1)));
		listView.setDividerHeight(1);
		listView.setFastScrollEnabled(false);
		listView.setFocusable(false);
		listContainer.addView(listView);
		
		listView.setAdapter(annotAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row taps go to the adapter, which holds the selection that the touch listener
				// and the add button clear.
				annotAdapter.onItemClick(position);
			}
		});
		
		// Returning true consumes the event so the list view does not see it, which means a tap
		// while a row is selected only clears the selection. A down with a selection clears it,
		// sets touching and is consumed; a down without one falls through, finds touching false
		// and returns false. An up or cancel after a consumed down resets touching and is
		// consumed, and moves return false.
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				switch(MotionEventCompat.getActionMasked(event)) {
				case MotionEvent.ACTION_DOWN: {
					int index = annotAdapter.getSelectedPosition();
					if (index != -1) {
						annotAdapter.resetSelection(index);
						touching = true;
						break;
					}
				}
					// nothing selected: falls through
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					if (touching) {
						touching = false;
						break;
					}
					// not consumed: falls through
				default:
					result = false;
					break;
				}
				return result;
			}
			
		});
		
		// The 4 given here is the panel type that onPanelStateChanged and the page mode listener
		// look up.
		panelTab = new PanelTab(
				AppResource.getResourceId(AppResource.R2.drawable,
						"_50200_panle_tabimg_attachment_seletor",
						R.drawable._50200_panle_tabimg_attachment_seletor),
				topBarView, contentView, 4) {
			@Override
			public void onActivated() {
				super.onActivated();
				AppLogger.debug("jdoe","FAT12 Attachment panel activated!");
				// Loading starts only from stateIdle, which the document open, close and page
				// reload handlers restore. Activating the panel again while loading or after
				// loading does not rescan.
				if (loadState == stateIdle
						&& AppContext.getInstance().getReader().getDocumentManager().getCurrentDocument() != null) {
					loadAttachments();
				}
			}

			@Override
			public void onDeactivated() {
				super.onDeactivated();
			}
		};
		panelManager.addPanel(panelTab);

		AppContext.getInstance().getEventManager().addDocumentListener(new DocumentEventAdapter() {

			public void onDocSavedAs(final DM_Document doc, final String path) {
			}

			public void onDocPropertiesChanged(final DM_Document doc) {
			}

			public void onDocDecrypted(final DM_Document doc) {
			}

			public void onDocEncrypted(final DM_Document doc) {
			}

			public void onDocLayoutChanged(final DM_Document doc) {
			}

			public void onDocSaveFinished(final DM_Document doc, final boolean isSucceed) {
			}

			public void onDocRenamed(final DM_Document doc, final String newName, final String oldName) 
			{
			}

			public void onDocChanged(final DM_Document doc) {
			}

			public void onModifiedChanged(final DM_Document doc, final int beforeModified, final int afterModified)
			{
			}

			public void onPageRemoved(final DM_Document doc, final int pageIndex) 
			{
			}

			public void onDocReloaded(final DM_Document doc) {
			}

			public void onDocDeactivated(final DM_Document doc) {
			}

			public void onDocActivated(final DM_Document doc) {
			}

			public void onPageInserted(final DM_Document doc, final DM_Page newPage) 
			{
			}

			public void onCurrentPageChanged(final DM_Document doc, final int currentIndex) 
			{
			}

			public void onPageInvalidated(final DM_Document doc, final int pageIndex, final RectF rectF) 
			{
			}

			public void onPageChanged(final DM_Document doc, final int pageIndex) 
			{
			}

			public void onPageMoved(DM_Document pDoc, int nSrcIndex, int nDstIndex) {
			}

			public void onPagesCopied(DM_Document pDoc, int nStartPage, int nEndPage) {
			}

			public void onPanelStateChanged(final ViewEvent ev) {
				int id = ev.getType();
				// For events of the same type 4 as this tab, the event's selected flag is copied
				// to the panel manager.
				if(id == 4){
					if(ev.isSelected()){
						panelManager.setPanelSelected(4, true);
					}else{
						panelManager.setPanelSelected(4, false);
					}

				}
			}

			public void onTextRecognized(final DM_Document doc, final String recoginzedText, final int progress) 
			{
			}

			public void onPagesReloaded(DM_Document pDoc, int nStartPage, int nEndPage) {
			}

			public void onAnnotTargeted(DM_Document pDoc, DM_Annot pTargetAnnot) {
			}

			public void onBatchStateChanged(DM_Document pDoc, boolean bStart) {
			}

			public void onPageRectChanged(DM_Document pDoc, int nPageIndex, DM_RectF rect) {
			}

			public void onPageRotated(DM_Document pDoc, int nPageIndex, boolean bRotateCCW,
					boolean bUpdateThumb) {
			}

			public void onPageRegionChanged(DM_Document pDoc, int nPageIndex, RectF rect, int rotation) {
			}
		});
	}
	
	/**
	 * Runs only when the FileAttachmentAnnot module is registered, giving it the current
	 * document-level list. On success the document is marked modified and the new item is appended
	 * to documentAnnots; with 5 page items and 2 files already listed, it lands at index 2 and the
	 * adapter is told of an insert at position 7.
	 */
	private void addAttachment()
	{
		AppModule module = AppContext.getInstance().getModule("FileAttachmentAnnot");
		if (module != null)
		{
			FileAttachmentModule fATModule = (FileAttachmentModule)module;
			fATModule.addAttachment(documentAnnots,  new AttachmentCallback(){
				@Override
				public void onAttachmentsLoaded(ArrayList<ArrayList<String>> attachments) {
				}

				@Override
				public void onAttachmentAdded(boolean successed, DM_Annot annot, String path) {
					if (successed)
					{
						AppContext.getInstance().getReader().getDocumentManager().getCurrentDocument().setModified(true);
						AnnotItem item = new AnnotItem(annot);
						documentAnnots.add(item);
						int index = documentAnnots.indexOf(item); 
						if (index == 0)
							item.isFirstInGroup = true;
						annotAdapter.onItemChanged(0, documentAnnots.indexOf(item) + annotList.size());
						annotAdapter.notifyDataSetChanged();
						emptyText.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Progress of the page chain: stateIdle until an activation starts a load, stateLoading while
	 * pages are fetched, stateLoaded once the chain reaches its end.
	 */
	private int loadState;
	private int loadPhase;
	private final int stateIdle = 0;
	private final int stateLoading = 1;
	private final int stateLoaded = 2;
	
	/**
	 * Captures handleTag once for the whole run and asks the FileAttachmentAnnot module, when
	 * present, for document-level files. It then starts the page chain at page 0 with the page
	 * count read now, so pages added later are not scanned by this run.
	 */
	private void loadAttachments()
	{
		loadState = stateLoading;
		
		loadPhase = 1;

		AppLogger.debug("jdoe", "++ load Attachment start...  ");
		final String tag = handleTag;
		
		if (!tag.equals(handleTag)) {
			return; // Canceled.
		}
		DM_Document document = AppContext.getInstance().getReader().getDocumentManager().getCurrentDocument();
		// A current document is required; onActivated checks for one before calling.
		int nPageCount = document.getPageCount();

		if (!tag.equals(handleTag)) {
			return; // Canceled.
		}
		
		// Load the attachments embedded in the document
		AppModule module = AppContext.getInstance().getModule("FileAttachmentAnnot");
		if (module != null)
		{
			FileAttachmentModule fATModule = (FileAttachmentModule)module;
			fATModule.loadDocumentAttachments(loadCallback);
		}

		loadPageAnnots(0, nPageCount, tag);
	}
	
	/**
	 * Requests one page asynchronously. Its callback collects the page's FileAttachment
	 * annotations, caches them under the page index and posts a what=0 message; only then does it
	 * request the next page, so pages are processed strictly one after another. The chain ends
	 * after index pageCount - 1, or once the current document is gone or no longer opened, and
	 * then sets loadState to stateLoaded; a changed handleTag ends it at any check without
	 * touching loadState.
	 */
	private void loadPageAnnots(final int curPageIndex, final int pageCount,
			final String tag) {
		if (!tag.equals(handleTag)) {
			AppLogger.debug("jdoe", "++ mHandleTag changed");
			return; // Canceled.
		}
		AppLogger.debug("jdoe", "++ getpage.. " + curPageIndex);
		AppContext.getInstance()
				.getReader()
				.getDocumentManager()
				.getCurrentDocument()
				.getPage(curPageIndex,
						new AsyncCallback<DM_Page, Void, Void>() {
							@Override
							public void onResult(final boolean arg0,
									final DM_Page arg1, final Void arg2,
									final Void arg3) {
								onPageLoaded(arg0, arg1, arg2, arg3);
							}

							@Override
							public void setTag(long arg0) {
							}

							public void onPageLoaded(boolean success,
									DM_Page page, Void strings, Void integer) {

								AppLogger.debug("jdoe", "++ getpage callback");

								// page
								ArrayList<AnnotItem> results = new ArrayList<AnnotItem>();
								// A failed page load still leads to an empty list being cached, so
								// later index arithmetic sees an entry for every page up to this
								// one.
								if (success) {
									// The page is retained while its annotations are read and
									// released afterwards; null entries are skipped, and only the
									// first match on the page is flagged as first in its group.
									page.retain();
									int count = page.getAnnotCount();
									for (int j = 0; j < count; j++) {
										DM_Annot annot = page.getAnnot(j);
										if (annot == null)
											continue;
										if (annot.getType().equals("FileAttachment")) {
											AnnotItem item = new AnnotItem(
													annot);
											results.add(item);
											int index = results.indexOf(item);
											if (index == 0)
												item.isFirstInGroup = true;
										}
									}
									page.release();
								}

								// The tag is checked again after the page work because the
								// document may have been reopened or reloaded while the page was
								// loading.
								if (!tag.equals(handleTag)) {
									AppLogger.debug("jdoe",
											"++ mHandleTag changed");
									return; // Canceled.
								}

								if (results.size() > 0)
									emptyText.setVisibility(View.GONE);

								// refresh
								Message msgUI = new Message();
								msgUI.what = 0;

								if (!tag.equals(handleTag)) {
									AppLogger.debug("jdoe",
											"++ mHandleTag changed");
									return; // Canceled.
								}

								{ // Update cache.
									// The cache entry is written before the message is sent, since
									// the handler reads pageAnnots by the index in arg1.
									pageAnnots.put(curPageIndex, results);
									msgUI.arg1 = curPageIndex;
									uiHandler.sendMessage(msgUI);
								}

								AppLogger.debug("jdoe", "++ <recall search>");
								// For example, with 3 pages the chain runs for indexes 0, 1 and 2
								// and sets stateLoaded after index 2.
								if (curPageIndex < pageCount - 1
										&& AppContext.getInstance().getReader().getDocumentManager().getCurrentDocument() != null
										&& AppContext.getInstance().getReader().getDocumentManager().getCurrentDocument()
												.isOpened()) {
									loadPageAnnots(curPageIndex + 1,
											pageCount, tag);
								} else {
									loadState = stateLoaded;
									return;
								}
							}
						});
	}

	/**
	 * Sums cached item counts for pages 0 through pageIndex inclusive, so every one of those pages
	 * must already be cached; for example, pages holding 2, 3 and 2 items give 7 for page 2.
	 */
	private int countAnnotsUpTo(int pageIndex)
	{
		int total = 0;
		for (int i = 0; i <= pageIndex; i ++)
		{
			total += pageAnnots.get(i).size();
		}
		return total;
	}
	
	/**
	 * Sums the counts of pages before pageIndex, which is annotList's index of that page's first
	 * item; for example, 2 and 3 items on pages 0 and 1 give 5 for page 2. It stops at the first
	 * page not yet cached and returns 0 for page 0.
	 */
	private int countAnnotsBefore(int pageIndex)
	{
		int total = 0;
		pageIndex --;
		if (pageIndex >= 0)
		{
			for (int i = 0; i <= pageIndex && pageAnnots.get(i) != null; i ++)
			{
				total += pageAnnots.get(i).size();
			}
		}
		return total;
	}
	
	/**
	 * True when there are no document-level items and none of the page lists looked up by indexes
	 * 0 to pageAnnots.size() - 1 has items.
	 */
	private boolean isEmpty()
	{
		boolean isEmpty = (documentAnnots.size() <= 0);
		int count = pageAnnots.size();
		for (int i = 0; i < count; i ++)
		{
			if (pageAnnots.get(i).size() > 0)
			{
				isEmpty = false;
				break;
			}
		}
		return isEmpty;
	}
	
	/**
	 * Removes the item with the given NM from its page list and the matching row from annotList.
	 * The row's index is the count of items on earlier pages plus the item's place on its page:
	 * with 5 items before page 2 and the match at j = 1, index 6 is removed. Nothing changes when
	 * the page index is not below pageAnnots.size() or no item matches.
	 */
	private void removeAnnot(int pageIndex, String annotNM) {
		
		int preCount = countAnnotsBefore(pageIndex);
		
		if (pageIndex < pageAnnots.size()) {
			ArrayList<AnnotItem> array = pageAnnots.get(pageIndex);

			int size = array.size();
			int j = 0;
			while (j < size) {
				AnnotItem item = array.get(j);
				if (item.nm.equals(annotNM)) {
					preCount += j;
					array.remove(j);
					if (array.size() > 0)
						array.get(0).isFirstInGroup = true;
					break;
				}
				j++;
			}
			// j equals size only when the loop ran out without a match.
			if (j == size)
				return;

			annotList.remove(preCount);
			annotAdapter.onItemChanged(1, preCount);
			annotAdapter.notifyDataSetChanged();
			
			if (isEmpty())
				emptyText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Removes the first document-level item whose file name matches and reports a removal at its
	 * position after the page items. It then flags the new first item and shows the empty text if
	 * nothing is left. Breaking right after the removal keeps the for-each iterator from being
	 * used on the changed list.
	 */
	private void removeAttachment(String fileName)
	{
		for (AnnotItem item : documentAnnots)
		{
			if (item.fileName.equals(fileName))
			{
				// The position is taken before removal; for example, with 4 page items and the
				// match at index 1, position 5 is reported.
				int index = documentAnnots.indexOf(item);
				documentAnnots.remove(item);
				annotAdapter.onItemChanged(1, index + annotList.size());
				break;
			}
		}
		
		if (documentAnnots.size() > 0)
			documentAnnots.get(0).isFirstInGroup = true;

		annotAdapter.notifyDataSetChanged();
		
		if (isEmpty())
			emptyText.setVisibility(View.VISIBLE);
	}
	/**
	 * On a mode change whose old index is 2, the tab of type 4 is removed if present; for any
	 * other old index it is added back, but only when the panel manager has no panel of that type.
	 */
	private PageChangeListener toolStateListener = new PageChangeListener(){

		@Override
		public void onModeChanged(int newPageIndex, int oldPageIndex)
		{
			if (oldPageIndex == 2)
			{
				if (AppContext.getInstance().getReader().getMainFrame().getPanelManager().getPanel(4) != null)
					AppContext.getInstance().getReader().getMainFrame().getPanelManager().removePanel(panelTab);
			}
			else
			{
				if (AppContext.getInstance().getReader().getMainFrame().getPanelManager().getPanel(4) == null)
					AppContext.getInstance().getReader().getMainFrame().getPanelManager().addPanel(panelTab);
			}
		}
		
	};
	
	/**
	 * Keeps the lists in step with annotation edits made after loading; only FileAttachment
	 * annotations are handled.
	 */
	private AnnotListener annotEventListener = new AnnotListener()
	{
		@Override
		public void onAnnotAdded(DM_Page page, DM_Annot annot, AppParams params) {
			if (annot.getType().equals("FileAttachment")) 
			{
				emptyText.setVisibility(View.GONE);
				int pageIndex = page.getPageIndex();
				AnnotItem item = new AnnotItem(annot);
				// A page annotation goes to the end of its page's cached list and into annotList
				// just after all items of earlier pages and the same page. With pages 0 to 2
				// holding 2, 3 and 2 items after the add, countAnnotsUpTo gives 7 and the item is
				// inserted at index 6. Pages not yet cached, at or past pageAnnots.size(), are
				// skipped.
				if (item.isPageAnnot)
				{
					if (pageIndex < pageAnnots.size())
					{
						ArrayList<AnnotItem> array = pageAnnots.get(pageIndex);
						
						array.add(item);
						int index = array.indexOf(item); 
						if (index == 0)
							item.isFirstInGroup = true;
						int preCount = countAnnotsUpTo(pageIndex);
						annotList.add(preCount - 1, item);
						
						annotAdapter.onItemChanged(0, preCount - 1);
						annotAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					// Other FileAttachment annotations are treated as document-level and are
					// reported to the adapter after the page items.
					documentAnnots.add(item);
					int index = documentAnnots.indexOf(item); 
					if (index == 0)
						item.isFirstInGroup = true;
					annotAdapter.onItemChanged(0, documentAnnots.indexOf(item) + annotList.size());
					annotAdapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		public void onAnnotRemoved(DM_Page page, DM_Annot annot, AppParams params) {
			if (annot.getType().equals("FileAttachment")) 
			{
				// The item is built only to read isPageAnnot and fileName, which choose between
				// the page path and the document-level removal path.
				AnnotItem item = new AnnotItem(annot);
				if (item.isPageAnnot)
				{
					int pageIndex = page.getPageIndex();
					String annotNM = annot.getNM();
					removeAnnot(pageIndex, annotNM);
				}
				else
					removeAttachment(item.fileName);
			}
		}

		@Override
		public void onAnnotModified(DM_Page page, DM_Annot annot, AppParams params) {
		}
		
		@Override
		public void onAnnotReplaced(DM_Annot annot, DM_Annot before) {
		}
		
	};
	
	/**
	 * A pages-loaded event with mode 0 clears every list as a document open does, refreshes the
	 * adapter and issues a new tag so that running page chains stop. The annotAdapter check skips
	 * events that arrive before the adapter exists.
	 */
	private DocumentListener documentStateListener = new DocumentStateAdapter()
	{
		@Override
		public void onDocumentSaved(DM_Document pDoc, int code) {
		}

		@Override
		public void onDocumentPagesLoaded(DM_Document pDoc, int nStartPage, int nEndPage, int mode) {
			if (mode == 0 && annotAdapter != null)
			{
				pageAnnots.clear();
				annotList.clear();
				documentAnnots.clear();

				annotAdapter.clear();
				emptyText.setVisibility(View.VISIBLE);
				annotAdapter.notifyDataSetChanged();
				loadState = stateIdle;
				loadPhase = 0;
				handleTag = PdfUtil.generateUuid(null);
			}
		}
	};
}
