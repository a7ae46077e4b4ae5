/*
 * Base for the file-browser list adapters. It holds the host callback through which subclasses
 * read the item list, selection mode, file actions and context. It also provides a view holder
 * that caches a row's child views and a mapping from a path's extension to an icon. Its
 * position-aware click listeners let a recycled row be rebound by updating a stored position
 * instead of creating new listeners.
 */
package com.ralderia.view.filebrowser.adapter;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.view.filebrowser.FileActionListener;

import java.util.List;

abstract class AbstractFileAdapter extends BaseAdapter {
	/**
	 * Host supplied at construction; subclasses read the item list and the selection state through
	 * it on every call.
	 */
	protected Callback2 callback;
	
	public AbstractFileAdapter(Callback2 callback) {
		this.callback = callback;
	}

	public abstract void reset();
	
	/**
	 * Contract the host implements; onItemCheckChanged returns whether the requested check state
	 * is accepted, and FileListAdapter calls onPathResolved on the main thread after a thumbnail
	 * load succeeds.
	 */
	protected interface Callback2 {
		boolean isSelectionMode();

		void setSelectionMode(boolean selectionMode);

		boolean onItemCheckChanged(boolean isChecked, int position,
								   FileItem item);

		List<FileItem> getItems();

		FileActionListener getFileActions();

		Context getContext();
		
		void onPathResolved(String path);
	}

	
	/**
	 * Child views of one row, stored as the row view's tag so a recycled row skips repeated view
	 * lookups.
	 */
	protected final static class ViewHolder {
		public View searchLayout;
		public TextView searchPath;

		public View commonLayout;
		public CheckBox checkBox;
		public ImageView icon;
		public ImageView favorIcon;
		public TextView nameText;
		public TextView dateText;
		public TextView sizeText;
		public TextView extraText;
		public ImageView favoriteLittleIcon;

		public View funcLayout;
		public ImageView funcIcon;

		public View favoriteLayout;
		public View renameLayout;
		public View shareLayout;
		public View deleteLayout;

		public RelativeLayout rootLayout;
		public ImageView favoriteIcon;

		public TextView fileCountText;
	}
	
	abstract protected void clearSelection();

	/**
	 * Uses the text after the last dot, lowercased: "Report.DOCX" gives "docx" and the doc icon,
	 * while a path with no dot is compared whole, so "README" gets the generic icon. pdf returns
	 * -1 instead of a drawable, which loadThumbnail treats as a request for a rendered thumbnail.
	 */
	public static int getIconResource(String path) {
		int tmpReturnValue = R.drawable._30500_fb_file_other;
		// Common resource
		if (path == null || path.length() == 0) {
			return tmpReturnValue;
		}

		String fileExtName = path.substring(path.lastIndexOf(".") + 1, path.length());
		fileExtName = fileExtName.toLowerCase();
		if (fileExtName==null || fileExtName.length() == 0) {
			return tmpReturnValue;
		}
		else if ("doc".equals(fileExtName) || "docx".equals(fileExtName)) {
			tmpReturnValue = R.drawable._30500_fb_file_doc;
		} 
		else if ("xls".equals(fileExtName)|| "xlsx".equals(fileExtName)) {
			tmpReturnValue = R.drawable._30500_fb_file_xls;
		} 
		else if ("jpg".equals(fileExtName)) {
			tmpReturnValue = R.drawable._30500_fb_file_jpg;
		} 
		else if ("png".equals(fileExtName)) {
			tmpReturnValue = R.drawable._30500_fb_file_png;
		} 
		else if ("txt".equals(fileExtName)) {
			tmpReturnValue = R.drawable._30500_fb_file_txt;
		} 
		else if ("xml".equals(fileExtName)) {
			tmpReturnValue = R.drawable._30500_fb_file_xml;
		} 
		else if ("pdf".equals(fileExtName)) {
			tmpReturnValue = -1;
		} 
		else if ("ppdf".equals(fileExtName)) {
			tmpReturnValue = R.drawable._30500_fb_file_ppdf;
		}
		return tmpReturnValue;
	}

	/**
	 * Registers itself as the view's click listener when constructed; setPosition retargets the
	 * same listener when its row is recycled.
	 */
	protected static abstract class PositionClickListener implements View.OnClickListener {
		private int position;

		PositionClickListener(View view, int pos) {
			view.setOnClickListener(this);
			position = pos;
		}

		void setPosition(int p) {
			position = p;
		}

		int getPosition() {
			return position;
		}
	}

}
