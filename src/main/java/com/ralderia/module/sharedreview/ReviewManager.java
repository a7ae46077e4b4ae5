/*
 * Keeps a singleton list of review items fed by ShareReviewModule events, each tagged 1 (changed),
 * 2 (added) or 3 (deleted) and carrying a count. The module's callbacks add, merge or prune items,
 * and onUpdateTotals or removeItem sum the counts per type and push them to the ChangeListener
 * and, if set, the TotalsListener. The ChangeListener decides through shouldRemove which changed
 * or added entries drop out.
 */
package com.ralderia.module.sharedreview;

import java.util.ArrayList;

public class ReviewManager {
	public interface ChangeListener {
		public boolean shouldRemove(String fileName);

		public void onTotals(int change, int add, int delete);
		
		public void onBusyChanged(boolean isNetworkBusy);
	}
	
	protected interface TotalsListener {
		public void onTotalsChanged(int change, int add, int delete);
	}

	private TotalsListener totalsListener;
	/**
	 * Instance field initializers run before this body, so eventListener and items already exist
	 * when the listener is registered.
	 */
	private ReviewManager() {
		ShareReviewModule.setListener(eventListener);
	}
	private static ReviewManager instance = new ReviewManager();
	private ChangeListener changeListener;
	private ArrayList<ReviewItem> items = new ArrayList<ReviewItem>();
	private ShareReviewModule.Listener eventListener = new ShareReviewModule.Listener() {
		@Override
		public void onFileChanged(String filename) {
			// Each change event appends a fresh item without merging, so two changes to one file
			// count as 2.
			ReviewItem item = new ReviewItem();
			item.fileName = filename;
			item.type = 1;
			item.count = 1;
			items.add(item);
		}

		@Override
		public void onFileAdded(String filename) {
			for (ReviewItem temp: items)
				if (temp.fileName.equals(filename) && temp.type == 2) {
					temp.count++;
					return;
				}
			ReviewItem item = new ReviewItem();
			item.fileName = filename;
			item.type = 2;
			item.count = 1;
			items.add(item);
		}

		@Override
		public void onFileDeleted(String filename) {
			// Walking backwards keeps the indices valid while removing; every earlier entry for
			// the file is dropped, leaving a single deleted record with count 1.
			for (int i = items.size() - 1; i >= 0; i--) {
				ReviewItem temp = items.get(i);
				if (temp.fileName.equals(filename)) {
					items.remove(temp);
				}
			}
			ReviewItem item = new ReviewItem();
			item.fileName = filename;
			item.type = 3;
			item.count = 1;
			items.add(item);
		}

		@Override
		public void onReset() {
			clearItems();
		}

		@Override
		public void onBusyChanged(boolean isNetworkBusy) {
			if (changeListener != null)
				changeListener.onBusyChanged(isNetworkBusy);
		}

		@Override
		public void onUpdateTotals() {
			if (changeListener != null) {
				int add = 0;
				int change = 0;
				int delete = 0;
				ReviewItem item = null;
				// Deleted items are counted without asking shouldRemove. Example: items [changed
				// a, added b count 2, deleted c] with shouldRemove false give onTotals(1, 2, 1);
				// if shouldRemove(b) is true, b is removed and the totals become (1, 0, 1).
				for (int i = items.size() - 1; i >= 0; i--) {
					item = items.get(i);
					if (item == null)
						continue;
					if (item.type == 1) {
						if (changeListener.shouldRemove(item.fileName)) {
							items.remove(i);
							continue;
						}
						change += item.count;
					}
					else if (item.type == 2) {
						if (changeListener.shouldRemove(item.fileName)) {
							items.remove(i);
							continue;
						}
						add += item.count;
					}
					else if (item.type == 3) {
						delete += item.count;
					}
				}
				changeListener.onTotals(change, add, delete);
				if (totalsListener != null)
					totalsListener.onTotalsChanged(change, add, delete);
			}
		}



		@Override
		public void onClearDeleted() {
			for (int i = items.size() - 1; i >= 0; i--) {
				ReviewItem temp = items.get(i);
				if (temp.type == 3) {
					items.remove(temp);
				}
			}
		}};

	private void clearItems(){
		items.clear();
	}
	public static ReviewManager getInstance() {
		return instance;
	}

	protected void setTotalsListener(TotalsListener listener) {
		this.totalsListener = listener;
	}

	public void removeItem(String fileName) {
		for (int i = items.size() - 1; i >= 0; i--) {
			ReviewItem item = items.get(i);
			if (item.fileName.equals(fileName)) {
				items.remove(item);
			}
		}
		// Totals are pushed only when both listeners are set; shouldRemove is called but its
		// result is ignored, so no item is pruned here.
		if (totalsListener != null) {
			if (changeListener != null) {
				int add = 0;
				int change = 0;
				int delete = 0;
				for (ReviewItem item: items) {
					if (item.type == 1) {
						changeListener.shouldRemove(item.fileName);
						change += item.count;
					}
					else if (item.type == 2) {
						changeListener.shouldRemove(item.fileName);
						add += item.count;
					}
					else if (item.type == 3) {
						delete += item.count;
					}
				}
				changeListener.onTotals(change, add, delete);
				if (totalsListener != null)
					totalsListener.onTotalsChanged(change, add, delete);
			}
		}
	}

	public void setChangeListener(ChangeListener changeListener) {
		this.changeListener = changeListener;
	}


}
