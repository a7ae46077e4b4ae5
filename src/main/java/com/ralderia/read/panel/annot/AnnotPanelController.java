/*
 * Builds and maintains the list behind an annotation panel. It walks the current document page by
 * page and turns each listable annotation into a PanelTreeNode held by AnnotAdapter, then keeps
 * that list in step with annotation add, modify and remove events and with shared-review change
 * notices. The int mode field coordinates these paths: loadPage chains itself through the pages,
 * reset and user deletion interrupt the chain, and isInScope lets live events touch only pages the
 * walk has already passed, or any page once loading has ended. Checked nodes collect in
 * annotItems; deleteCheckedItems copies them into deletionQueue, and deleteNext removes them one
 * at a time through the adapter. Most list refreshes requested by listeners are posted to a
 * Handler by message type.
 */
package com.ralderia.read.panel.annot;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.app.listener.AnnotListener;
import com.ralderia.app.listener.DocumentListener;
import com.ralderia.app.listener.DocumentStateAdapter;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.module.sharedreview.ReviewManager;
import com.ralderia.module.sharedreview.ShareReviewModule;
import com.ralderia.view.dialog.FormDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers itself with the adapter, so checkbox changes arrive in onItemSelected and highlight
 * dismissals in clearHighlight.
 */
class AnnotPanelController implements View.OnClickListener, AnnotAdapter.ItemCheckListener, AnnotAdapter.AnnotDismissListener
{
	//*************************************** [Vars] ****************************************
	private View rootView;

	/**
	 * Shows shared-review add, modify and delete totals; it is hidden when all three are zero and
	 * on reset.
	 */
	private TextView notifyView;
	/**
	 * Built on first use and reused while its dialog still has an owner activity;
	 * resetAndCloseDialogs drops it so the next deletion builds a fresh one.
	 */
	private FormDialog deleteDialog;
	/**
	 * Non-cancelable spinner shown during a deletion run; dismissDeleteProgress sets it back to
	 * null.
	 */
	private ProgressDialog progressDialog;

	PanelCallback panelCallback;
	/**
	 * Nodes currently checked, kept free of duplicates by onItemSelected; both checkDeleteStatus
	 * and deletion read it.
	 */
	private final List<PanelTreeNode> annotItems;
	/**
	 * Snapshot of annotItems taken when a deletion starts; deleteNext consumes it from the end.
	 */
	private final List<PanelTreeNode> deletionQueue;
	private final AnnotAdapter adapter;
	/**
	 * Uids passed to shouldRemove that had no highlightable node yet; loadPage highlights a
	 * matching annot when it scans it and removes the uid.
	 */
	private final List<String> redundantUids;

	/**
	 * Holds one of the MODE constants; page callbacks, deleteNext and the COMPLETE message branch
	 * on it.
	 */
	private int mode;
	/**
	 * When set, the next page callback only reports the page and stops without listing annots.
	 */
	private boolean skipPages;
	/**
	 * Index of the page most recently requested; live events for pages below it are applied (see
	 * isInScope).
	 */
	private int pageIndex;

	/** Annot flag bit marking a hidden annot. */
	private static final int ANNOT_FLAG_HIDDEN = 2;

	/**
	 * LOAD_PAGE while a page request is pending; CONTINUE_LOADING, set by reset, stops the page
	 * chain; SCOPE_ITEM after a skipped page; END_LOAD after the last page; ERROR on a failed
	 * page; USER_DELETE while a deletion interrupts loading.
	 */
	private static class MODE
	{
		static final int LOAD_PAGE = 1;
		static final int CONTINUE_LOADING = 2;
		static final int SCOPE_ITEM = 3;
		static final int END_LOAD = 4;
		static final int ERROR = 5;
		static final int USER_DELETE = 6;
	}

	/**
	 * ROOT reloads the adapter, REFRESH also notifies panelCallback, SCOPE_ITEM adds the annot
	 * carried in msg.obj, and COMPLETE may report an empty panel.
	 */
	private static class MessageType
	{
		static final int ROOT = 1;
		static final int REFRESH = 2;
		static final int SCOPE_ITEM = 3;
		static final int COMPLETE = 4;
	}

	//************************************ [PUBLIC METHODS] ***********************************
	/////////////////////////////// [Public - Constructors] ////////////////////////////////
	/** 默认构造方法*/
	AnnotPanelController(PanelCallback panelCallback, View rootView, ArrayList<Boolean> hasOwnerPermissionList)
	{
		this.panelCallback = panelCallback;
		this.rootView = rootView;

		annotItems = new ArrayList<PanelTreeNode>();
		deletionQueue = new ArrayList<PanelTreeNode>();
		redundantUids = new ArrayList<String>();

		// The owner-permission list goes straight to the adapter; this controller never reads it.
		adapter = new AnnotAdapter(rootView.getContext(), hasOwnerPermissionList);
		adapter.setNodeListener(this);
		adapter.setDismissListener(this);

		setupViews();
		// The no-argument Handler binds to the looper of the thread running the constructor, so
		// every posted message is handled there.
		handler = new Handler()
		{
			/*
			 * (non-Javadoc)
			 * @see android.os.Handler#handleMessage(android.os.Message)
			 */
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case MessageType.ROOT:
						if (adapter != null)
							adapter.reload();
						break;
					case MessageType.REFRESH:
						adapter.notifyDataSetChanged();
						panelCallback.onItemsChanged();
						break;
					case MessageType.SCOPE_ITEM:
					{
						DM_Annot annot = (DM_Annot)msg.obj;
						adapter.addAnnot(annot);
						adapter.notifyDataSetChanged();
					}
					break;
					case MessageType.COMPLETE:
						adapter.notifyDataSetChanged();
						// An empty list is reported only after the page walk has finished; earlier
						// it may simply not have reached the pages with annots.
						if (mode == MODE.END_LOAD)
						{
							if (adapter.getCount() == 0)
								panelCallback.onEmpty();
						}
						break;
					default:
						break;
				}
			}
		};
	}

	public void reloadList()
	{
		handler.sendEmptyMessage(MessageType.ROOT);
	}

	void deleteCheckedItems()
	{
		// Nothing happens, not even a dialog, when the adapter has no checked item.
		if (!adapter.hasSelection())
			return;

		final Activity activity = AppContext.getInstance().getDocManager().getActivityManager().getActivity();

		// Drops a progress dialog left over from an earlier run before a new one may be created.
		dismissDeleteProgress();
		// deleteNext takes items from the end of the queue, so this order decides which node is
		// deleted first.
		Collections.sort(annotItems);

		// Status 1 means a checked item from another reviewer sits under a checked, enabled
		// ancestor, so the user confirms first; checkDeleteStatus is evaluated again for the
		// else-if branch.
		if (checkDeleteStatus() == 1)
		{
			// A dialog whose owner activity is gone is rebuilt against the current activity.
			if (deleteDialog == null || deleteDialog.getDialog().getOwnerActivity() == null)
			{
				deleteDialog = new FormDialog(activity);
				deleteDialog.getMessageView().setText(R.string.rv_panel_annot_delete_tips);
				deleteDialog.setTitle(R.string.cloud_delete_tv);
				deleteDialog.getHintView().setVisibility(View.GONE);
			}

			// The listener is replaced on each call so it always works with the current activity
			// and a fresh snapshot of annotItems.
			deleteDialog.getPositiveButton().setOnClickListener(new View.OnClickListener()
			{
				/*
				 * (non-Javadoc)
				 * @see android.view.View.OnClickListener#onClick(android.view.View)
				 */
				@Override
				public void onClick(View view)
				{
					deleteDialog.dismiss();
					progressDialog = new ProgressDialog(activity);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setCancelable(false);
					progressDialog.setIndeterminate(false);
					progressDialog.setMessage(activity.getString(AppResource.getResourceId(AppResource.R2.string, "rv_panel_annot_deleting", R.string.rv_panel_annot_deleting)));
					progressDialog.show();
					deletionQueue.clear();
					deletionQueue.addAll(annotItems);
					deleteNext();
				}
			});
			deleteDialog.show();
		}
		else if (checkDeleteStatus() == 2)
		{
			AppContext.getInstance().getToastManager().show("Failed...");
		}
		else
		{
			// Status 0: nothing needs confirming, so deletion starts immediately with the same
			// setup as the confirmed path.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setMessage(activity.getString(AppResource.getResourceId(AppResource.R2.string, "rv_panel_annot_deleting", R.string.rv_panel_annot_deleting)));
			progressDialog.show();
			deletionQueue.clear();
			deletionQueue.addAll(annotItems);
			deleteNext();
		}

		adapter.notifyDataSetChanged();
	}

	private boolean isInScope(DM_Page page)
	{
		// Pages already passed by the walk, or any page once loading ended, are in scope; with
		// pageIndex 3 during loading, page 1 qualifies while pages 3 and 5 do not, since the walk
		// will list those itself.
		return (page != null && (page.getPageIndex() < pageIndex || mode == MODE.END_LOAD));
	}

	public void loadPage(final int index)
	{
		// The mode is set before the document check, so even with no document the previous mode is
		// overwritten.
		mode = MODE.LOAD_PAGE;
		pageIndex = index;
		if (AppContext.getInstance().getDocManager().getDocumentManager().getCurrentDocument() == null)
			return;
		AppContext.getInstance().getDocManager().getDocumentManager().getCurrentDocument().getPage(index, new OnResultListener()
		{
			@Override
			public void onResult(boolean success, Object page, Object arg2, Object result)
			{
				onPageResult(success, (DM_Page)page, (Void)arg2, (Void)result);
			}

			public void onPageResult(boolean success, DM_Page page, Void arg2, Void result)
			{
				// The page count is read once per callback and used for both progress reports and
				// the end-of-document check.
				int pageCount = AppContext.getInstance().getDocManager().getDocumentManager().getCurrentDocument().getPageCount();
				if (!success)
				{
					// A failed page ends the chain here; no later page is requested.
					mode = MODE.ERROR;
					panelCallback.onPageChanged(index + 1, pageCount);
					return;
				}

				// The skip path sets SCOPE_ITEM and does not request the next page.
				if (skipPages)
				{
					panelCallback.onPageLoaded(index);
					mode = MODE.SCOPE_ITEM;
					return;
				}

				// A deletion in progress halts the walk here; deleteNext calls loadPage(pageIndex)
				// again once its queue is empty, resuming from this page.
				if (mode == MODE.USER_DELETE)
				{
					panelCallback.onPageLoaded(index);
					return;
				}

				panelCallback.onPageChanged(index + 1, pageCount);
				// Retained for the annot loop and released after it, whether or not any annot was
				// found.
				page.retain();

				final int count = page.getAnnotCount();
				if (count > 0)
				{
					for (int i = 0; i < count; i++)
					{
						DM_Annot annot = page.getAnnot(i);
						if (annot == null)
							continue;

						log("page:" + index + " annot type:" + annot.getType());

						// Filters run in order: hidden flag, panel type, then Group replies; a
						// skipped annot adds no node.
						if ((annot.getFlags() & ANNOT_FLAG_HIDDEN) != 0)
							continue;

						if (!ActionLogger.isPanelAnnotType(annot.getType()))
							continue;

						//Replies of the "Group" type are not listed.
						if (annot.getReplyType() != null && "Group".equalsIgnoreCase(annot.getReplyType()))
							continue;

						//add annot
						PanelTreeNode node = new PanelTreeNode(index, annot.getNM(), annot.getReplyTo());
						// The node is filled the same way as in onAnnotAdded, so nodes from
						// loading and from live additions look alike.
						node.setAuthor(annot.getReplyType());
						node.setHint(annot.getAuthor());
						node.setName(annot.getType());
						node.setDescription(annot.getContents());
						node.setLabel(annot.getCuserId());

						// With no ShareReviewModule or no note for this annot, the date field is
						// the empty string.
						ShareReviewModule shareModule = (ShareReviewModule)AppContext.getInstance().getModule("ShareReviewModule");
						if (shareModule == null)
						{
							node.setDate("");
						}
						else
						{
							String remark = shareModule.getShareNote(annot.getNM());
							if (remark == null)
								node.setDate("");
							else
								node.setDate(remark);
						}

						// Prefers the modified date and falls back to the creation date when
						// formatting yields null or an empty string.
						String pdfTime = PdfUtil.formatPdfDate(annot.getModifiedDate());
						if (pdfTime == null || pdfTime.equals(""))
							pdfTime = PdfUtil.formatPdfDate(annot.getCreationDate());

						node.setTime(pdfTime);
						// These two setters get their raw dates independently, without the
						// fallback above.
						node.setEndDate(PdfUtil.formatPdfDate(annot.getCreationDate()));
						node.setStartDate(PdfUtil.formatPdfDate(annot.getModifiedDate()));

						// Annots from another reviewer are disabled and never expanded; deleteNext
						// later drops disabled nodes instead of deleting them.
						boolean fromOtherReviewer = PdfUtil.isAnnotFromOtherReviewer(AppContext.getInstance().getDocManager().getDocumentManager().getCurrentDocument(), annot);
						node.setEnabled(!fromOtherReviewer);
						node.setExpanded(!fromOtherReviewer && ActionLogger.isExpandableType(annot.getType()));
						node.setEditable(ActionLogger.isEditableType(annot.getType()));

						// Applies a highlight requested through shouldRemove before this annot was
						// listed; the uid is used once and then removed.
						if (redundantUids.size() > 0 && redundantUids.contains(annot.getNM()))
						{
							node.setSelected(true);
							redundantUids.remove(annot.getNM());
						}

						node.setNote(annot.getIntent());
						adapter.addItem(node);
					}
					// Sorting and one notify happen once per page, not once per annot.
					adapter.sortItems();
					adapter.notifyDataSetChanged();
				}
				page.release();

				// Each page callback starts the next page, so one loadPage call walks the whole
				// document; reset sets CONTINUE_LOADING while a page is in flight, which
				// ends the chain.
				if (index < pageCount - 1)
				{
					if (mode != MODE.CONTINUE_LOADING)
						loadPage(index + 1);
				}
				else
				{
					// Reaching the last page, including a one-page document, ends loading and
					// reports progress as 0 of 0.
					mode = MODE.END_LOAD;
					panelCallback.onPageChanged(0, 0);
				}
			}
		});
	}

	public void setSkipPages(boolean skip)
	{
		skipPages = skip;
	}

	public AnnotListener getAnnotListener()
	{
		return annotListener;
	}

	public DocumentListener getDocumentListener()
	{
		return docListener;
	}

	//////////////////////////////// [Public - Monitor Callbacks] ////////////////////////////////
	private AnnotListener annotListener = new AnnotListener()
	{
		/*
		 * (non-Javadoc)
		 * @see com.ralderia.app.listener.AnnotListener#onAnnotSelected(com.ralderia.doc.model.DM_Annot, com.ralderia.doc.model.DM_Annot)
		 */
		@Override
		public void onAnnotReplaced(DM_Annot forward, DM_Annot backward)
		{
		}

		/*
		 * (non-Javadoc)
		 * @see com.ralderia.app.listener.AnnotListener#onAnnotModified(com.ralderia.doc.model.DM_Page, com.ralderia.doc.model.DM_Annot, com.ralderia.app.common.AppParams)
		 */
		@Override
		public void onAnnotModified(DM_Page page, DM_Annot annot, AppParams obj)
		{
			if (page == null || annot == null)
				return;

			log("onAnnotModified:" + page.getPageIndex() + " annot type:" + annot.getType());

			if ((annot.getFlags() & ANNOT_FLAG_HIDDEN) != 0)
				return;

			if (!ActionLogger.isPanelAnnotType(annot.getType()))
				return;

			// Modifications on pages the walk has not reached are ignored, because scanning that
			// page will pick them up.
			if (!isInScope(page))
				return;

			// The annot travels in msg.obj and the adapter receives it on the handler's thread.
			Message msg = Message.obtain();
			msg.what = MessageType.SCOPE_ITEM;
			msg.obj = annot;
			handler.sendMessage(msg);
		}

		/*
		 * (non-Javadoc)
		 * @see com.ralderia.app.listener.AnnotListener#onAnnotDeleted(com.ralderia.doc.model.DM_Page, com.ralderia.doc.model.DM_Annot, com.ralderia.app.common.AppParams)
		 */
		@Override
		public void onAnnotRemoved(DM_Page page, DM_Annot annot, AppParams obj)
		{
			if (page == null || annot == null)
				return;
			log("onAnnotDeleted:" + page.getPageIndex() + " annot type:" + annot.getType());
			log("onAnnotDeleted:" + annot.getNM());
			if (!ActionLogger.isPanelAnnotType(annot.getType()))
				return;

			if ((annot.getFlags() & ANNOT_FLAG_HIDDEN) != 0)
				return;

			if (!isInScope(page))
				return;

			// Iterates from the end because onItemSelected(false, ...) removes from annotItems,
			// and later indices must not shift.
			for (int i = annotItems.size() - 1; i > -1; i--)
			{
				PanelTreeNode item = annotItems.get(i);
				if (item.getKey().equals(annot.getNM()))
				{
					item.setChecked(false);
					onItemSelected(false, item);
				}

				// Also unchecks any node whose ancestor is the removed annot, so replies under it
				// leave the checked set too.
				PanelTreeNode parent = item.getParent();
				while (parent != null)
				{
					if (parent.getKey().equals(annot.getNM()))
					{
						item.setChecked(false);
						onItemSelected(false, item);
						break;
					}
					parent = parent.getParent();
				}
			}

			// Unlike adds and modifications, the removal is applied to the adapter directly; only
			// the refresh is posted.
			adapter.removeAnnot(page.getPageIndex(), annot.getNM());
			adapter.sortItems();
			// COMPLETE, not REFRESH, so removing the last annot after loading ends can trigger
			// onEmpty.
			handler.sendEmptyMessage(MessageType.COMPLETE);
		}

		/*
		 * (non-Javadoc)
		 * @see com.ralderia.app.listener.AnnotListener#onAnnotAdded(com.ralderia.doc.model.DM_Page, com.ralderia.doc.model.DM_Annot, com.ralderia.app.common.AppParams)
		 */
		@Override
		public void onAnnotAdded(DM_Page page, DM_Annot annot, AppParams obj)
		{
			if (page == null || annot == null)
				return;

			if (!ActionLogger.isPanelAnnotType(annot.getType()))
				return;

			if ((annot.getFlags() & ANNOT_FLAG_HIDDEN) != 0)
				return;

			log("onAnnotAdded:" + page.getPageIndex() + " annot type:" + annot.getType());
			log("onAnnotAdded:" + annot.getNM());
			//Replies of the "Group" type are not listed.
			if (annot.getReplyType() != null && "Group".equalsIgnoreCase(annot.getReplyType()))
				return;

			if (!isInScope(page))
				return;

			// An annot already listed for this page and NM is not added again, but the list is
			// still re-sorted and refreshed.
			if (adapter.findItem(page.getPageIndex(), annot.getNM()) == null)
			{
				log("onAnnotAdded:" + annot.getNM());
				PanelTreeNode node = new PanelTreeNode(page.getPageIndex(), annot.getNM(), annot.getReplyTo());
				node.setAuthor(annot.getReplyType());
				node.setHint(annot.getAuthor());
				node.setName(annot.getType());
				node.setDescription(annot.getContents());
				node.setLabel(annot.getCuserId());

				String pdfTime = PdfUtil.formatPdfDate(annot.getModifiedDate());
				if (pdfTime == null || pdfTime.equals(""))
					pdfTime = PdfUtil.formatPdfDate(annot.getCreationDate());

				node.setTime(pdfTime);
				node.setEndDate(PdfUtil.formatPdfDate(annot.getCreationDate()));
				node.setStartDate(PdfUtil.formatPdfDate(annot.getModifiedDate()));

				ShareReviewModule shareModule = (ShareReviewModule)AppContext.getInstance().getModule("ShareReviewModule");
				if (shareModule == null)
				{
					node.setDate("");
				}
				else
				{
					String remark = shareModule.getShareNote(annot.getNM());
					if (remark == null)
						node.setDate("");
					else
						node.setDate(remark);
				}

				boolean fromOtherReviewer = PdfUtil.isAnnotFromOtherReviewer(AppContext.getInstance().getDocManager().getDocumentManager().getCurrentDocument(), annot);
				node.setEnabled(!fromOtherReviewer);
				node.setExpanded(!fromOtherReviewer && ActionLogger.isExpandableType(annot.getType()));
				node.setEditable(ActionLogger.isEditableType(annot.getType()));

				node.setNote(annot.getIntent());

				adapter.addItem(node);
			}

			adapter.sortItems();

			handler.sendEmptyMessage(MessageType.REFRESH);
		}
	};
	private DocumentListener docListener = new DocumentStateAdapter()
	{
		@Override
		public void onDocumentClosing(DM_Document doc)
		{
		}

		@Override
		public void onDocumentOpened(DM_Document doc, int arg1, int errorCode)
		{
			// Only a successful open, with error code 0, clears the panel; closing does nothing
			// here.
			if (errorCode == 0)
				reset();
		}
	};
	private ReviewManager.ChangeListener shareListener = new ReviewManager.ChangeListener()
	{
		@Override
		public void onTotals(int addCount, int modifyCount, int deleteCount)
		{
			// All three counts at zero hide the notice; otherwise each label is followed by its
			// count, for example add:2 modify:0 del:1 in the current language.
			if (addCount == 0 && modifyCount == 0 && deleteCount == 0)
			{
				notifyView.setVisibility(View.GONE);
			}
			else
			{
				Context context = AppContext.getInstance().getDocManager().getActivityManager().getContext();
				String tips = ((String)context.getText(AppResource.getResourceId(AppResource.R2.string, "rv_sharereview_updatepopup_add", R.string.rv_sharereview_updatepopup_add))) + ":" + addCount + " " + ((String)context.getText(AppResource.getResourceId(AppResource.R2.string, "rv_sharereview_updatepopup_modify", R.string.rv_sharereview_updatepopup_modify))) + ":" + modifyCount + " " + ((String)context.getText(AppResource.getResourceId(AppResource.R2.string, "rv_sharereview_updatepopup_del", R.string.rv_sharereview_updatepopup_del))) + ":" + deleteCount;
				notifyView.setText(tips);
				notifyView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public boolean shouldRemove(String uid)
		{
			if (adapter == null)
				return false;

			log("AnnotNew uid:" + uid);
			// A missing or titled node cannot be highlighted now, so its uid is remembered for
			// loadPage and false is returned.
			PanelTreeNode annot = adapter.findByUid(uid);
			if (annot == null || annot.isTitled())
			{
				redundantUids.add(uid);
				log("AnnotNew redundant");
			}
			else
			{
				log("AnnotNew success!");
				// True is returned only when a node was highlighted immediately.
				annot.setSelected(true);
				adapter.notifyDataSetChanged();
				return true;
			}

			return false;
		}

		@Override
		public void onBusyChanged(boolean busy)
		{
			panelCallback.onBusyChanged(busy);
		}
	};

	//////////////////////////////// [Public - Interface Callbacks] ////////////////////////////////
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view)
	{
		// Rapid repeat clicks are dropped before the view id is read.
		if (CommonUtil.isFastClick())
			return;

		int id = view.getId();
	}

	@Override
	public void onItemSelected(boolean isChecked, PanelTreeNode item)
	{
		// Checking adds the node once; unchecking removes it if present.
		if (isChecked)
		{
			if (!annotItems.contains(item))
				annotItems.add(item);
		}
		else
		{
			annotItems.remove(item);
		}

		if (annotItems.size() == 0)
		{
		}
	}

	public void refreshView()
	{
		// Invalidation makes the list view rebuild its rows, not only rebind them.
		adapter.notifyDataSetInvalidated();
	}

	public boolean jumpToItem(int position)
	{
		boolean ret = false;

		// A position with no item returns false without any side effect.
		PanelTreeNode item = (PanelTreeNode)adapter.getItem(position);
		if (item == null)
			return ret;

		// Tapping a highlighted node clears its highlight through clearHighlight.
		if (item.isSelected())
			clearHighlight(item);

		// Only top-level, non-root nodes trigger a jump and return true; an empty key still
		// returns true without jumping.
		if (!item.isRoot() && item.isTopLevel())
		{
			if (!CommonUtil.isEmpty(item.getKey()))
				AppContext.getInstance().getDocManager().getDocumentManager().getCurrentDocument().jumpToAnnot(item.getType(), item.getKey());

			ret = true;
		}
		return ret;
	}

	//********************************* [PRIVATE VARS/METHODS] ********************************
	/////////////////////////////////////// [Vars] //////////////////////////////////////
	void log(Object msg)
	{
		// All debug output of this controller goes under one tag.
		AppLogger.debug("RD_AnnotPanel", msg.toString());
	}

	private Handler handler;

	/////////////////////////////// [Private - Setup Methods] ////////////////////////////////
	/** 初始化View*/
	private void setupViews()
	{
		// Returning true consumes touches that reach the root view so they are not handed to views
		// beneath the panel.
		rootView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				return true;
			}
		});

		notifyView = (TextView)rootView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rv_panel_annot_notify", R.id.rv_panel_annot_notify));
		notifyView.setVisibility(View.GONE);
		// The review manager reports totals and highlight requests to shareListener from here on.
		ReviewManager.getInstance().setChangeListener(shareListener);
	}

	/////////////////////////// [Private - Action Handlers] ////////////////////////////////
	private void dismissDeleteProgress()
	{
		if (progressDialog != null)
		{
			// Closed through the app dialog manager and then forgotten, so repeated calls do
			// nothing.
			AppContext.getInstance().getDialogManager().dismissDialog(progressDialog);
			progressDialog = null;
		}
	}

	private void deleteNext()
	{
		int size = deletionQueue.size();
		log("delete size:" + size);
		// An empty queue ends the run: loading resumes if it was interrupted, the spinner closes
		// and an empty list is reported.
		if (size == 0)
		{
			if (mode == MODE.USER_DELETE)
				loadPage(pageIndex);

			dismissDeleteProgress();
			if (adapter.getVisibleCount() == 0)
			{
				panelCallback.onEmpty();
			}

			adapter.notifyDataSetChanged();
			return;
		}

		// Marks an interrupted load so the pending page callback stops the chain; a finished load
		// keeps END_LOAD.
		if (mode != MODE.END_LOAD)
			mode = MODE.USER_DELETE;

		if (AppContext.getInstance().getDocManager().getDocumentManager().getCurrentDocument() == null)
			return;

		if (AppContext.getInstance().getDocManager().getToolManager().getCurrentToolHandler() != null)
		{
			// The eraser tool is switched off before deleting.
			if ("EraserToolHandler".equals(AppContext.getInstance().getDocManager().getToolManager().getCurrentToolHandler().getName()))
				AppContext.getInstance().getDocManager().getToolManager().setCurrentTool(null);
		}

		// While the document still has modify tasks, the same step is retried every 500 ms without
		// touching the queue.
		if (AppContext.getInstance().getDocManager().getDocumentManager().getCurrentDocument().haveModifyTasks())
		{
			AppContext.getInstance().getReader().getMainFrame().getContentView().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					deleteNext();
				}
			}, 500);
			return;
		}

		// Takes the last queued item, the greatest after the sort in deleteCheckedItems.
		PanelTreeNode item = deletionQueue.get(size - 1);
		// Null and root entries are dropped without any deletion call.
		if (item == null || item.isRoot())
		{
			deletionQueue.remove(item);
			deleteNext();
			return;
		}
		else if (!item.isEnabled())
		{
			// Disabled nodes, annots from other reviewers, are unchecked and dropped instead of
			// being deleted.
			item.setChecked(false);
			onItemSelected(false, item);
			deletionQueue.remove(item);
			deleteNext();
			return;
		}

		// The next step starts only from the callback, so deletions run strictly one after
		// another.
		adapter.deleteItem(item, new AnnotAdapter.AnnotDeleteCallback()
		{
			@Override
			public void onDeleted(boolean result, PanelTreeNode item)
			{
				if (result)
				{
					deletionQueue.remove(item);
					onItemSelected(false, item);
					deleteNext();
				}
				else
				{
					// On failure the spinner closes and the remaining items stay in the queue.
					dismissDeleteProgress();
				}
			}
		});
	}

	// 0: delete directly, 1: ask for confirmation first, 2: deletion not allowed
	private int checkDeleteStatus()
	{
		int status = 0;
		// Only shared-review files that are not email reviews can yield status 1 or 2; other
		// documents always return 0.
		if (AppContext.getInstance().getDocManager().getDocumentManager().getCurrentDocument().isShareReviewFile() && !AppContext.getInstance().getDocManager().getDocumentManager().getCurrentDocument().isEmailReviewFile())
		{
			for (PanelTreeNode item : annotItems)
			{
				if (!item.isEnabled())
				{
					// A disabled item starts at 2; with no parent at all it stays 2.
					PanelTreeNode parent = item.getParent();
					status = 2;
					while (parent != null)
					{
						// The first checked, enabled ancestor turns the status to 1; for example,
						// another reviewer's reply under the user's own checked note gives 1.
						if (parent.isChecked() && parent.isEnabled())
						{
							status = 1;
							break;
						}
						else
						{
							status = 2;
							parent = parent.getParent();
						}
					}
					AppLogger.info("==/checkDeleteStatus", "status" + status);
					// A 2 stops the scan; otherwise a later disabled item may overwrite an earlier
					// 1.
					if (status == 2)
						break;
				}
			}
		}
		return status;
	}

	public void resetAndCloseDialogs()
	{
		// reset also stops any page chain in flight by setting CONTINUE_LOADING.
		reset();

		dismissDeleteProgress();
		// Forces the next deletion to build a new confirmation dialog.
		deleteDialog = null;
	}

	public int getItemCount()
	{
		return adapter.getCount();
	}

	public int getMode()
	{
		// Returns one of the MODE values, for example END_LOAD once every page has been scanned.
		return mode;
	}

	public BaseAdapter getAdapter()
	{
		return adapter;
	}

	public void reset()
	{

		notifyView.setVisibility(View.GONE);
		panelCallback.onItemsChanged();
		// A page callback still pending sees this mode and does not request the next page.
		mode = MODE.CONTINUE_LOADING;
		skipPages = false;
		pageIndex = 0;
		// Checked nodes and pending highlight uids are dropped along with the list; deletionQueue
		// is left as it is.
		annotItems.clear();
		redundantUids.clear();

		adapter.clear();
		adapter.notifyDataSetChanged();

	}

	@Override
	public void clearHighlight(PanelTreeNode item)
	{
		// Removes the uid from the review manager as well as the node's selected state.
		ReviewManager.getInstance().removeItem(item.getKey());
		item.setSelected(false);
		adapter.notifyDataSetChanged();
	}

	public void clear()
	{
		// Same effect as reset; dialogs are left as they are.
		reset();
	}
}
