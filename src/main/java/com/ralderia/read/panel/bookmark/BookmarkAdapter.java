/*
 * Shows bookmark rows from a database cursor in a list, building each row directly in getView
 * instead of through newView and bindView. Each row's text comes from cursor column 1 and its
 * trimmed time text from column 2. Two Boolean lists passed in by the caller and indexed by row
 * position decide whether the row shows its label or its edit box, and whether its rename/delete
 * panel is open. Taps on that panel close it, clear the matching flag in the shared list, and
 * report the position to the BookmarkActionListener.
 */
package com.ralderia.read.panel.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.util.AppResource;

import java.util.ArrayList;

public class BookmarkAdapter extends CursorAdapter {
	private Context context;
	private AppContext appInstance;
	private BookmarkActionListener listener;
	/**
	 * These are the caller's own list objects, so writes made here (closing the panel) are seen by
	 * the caller. Both must hold an entry for every row position, or get(position) throws.
	 */
	private ArrayList<Boolean> moreVisible, contentVisible;
	private LayoutInflater inflater;

	/**
	 * The inflater is fetched once here and reused for every new row view.
	 */
	public BookmarkAdapter(Context context, Cursor c, RelativeLayout parent, ArrayList<Boolean> contentVisible,
			ArrayList<Boolean> moreVisible, BookmarkActionListener listener) {
		super(context, c);
		this.context = context;
		this.contentVisible = contentVisible;
		this.moreVisible = moreVisible;
		this.listener = listener;
		this.appInstance = AppContext.getInstance();
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row view is built only when the list has no recycled view to offer. Its child
		// views are looked up once and cached in a ViewHolder stored as the view's tag, so
		// recycled rows skip the findViewById calls.
		if (convertView == null) {
			holder = new ViewHolder();

			// Each resource id is resolved through AppResource.getResourceId from a name plus the
			// compiled R id.
			convertView = inflater.inflate(AppResource.getResourceId(AppResource.R2.layout, "_30500_rd_bookmark_item", R.layout._30500_rd_bookmark_item), null);
			holder.content = (TextView) convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rd_bookmark_item_content", R.id.rd_bookmark_item_content));
			holder.contentEdit = (EditText) convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rd_bookmark_item_content_edit", R.id.rd_bookmark_item_content_edit));
			holder.date = (TextView) convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rd_bookmark_item_date", R.id.rd_bookmark_item_date));

			holder.more = (ImageView) convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rd_panel_item_more", R.id.rd_panel_item_more));
			holder.moreView = (LinearLayout) convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rd_bookmark_item_moreView", R.id.rd_bookmark_item_moreView));
			holder.renameLayout = (LinearLayout) convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rd_bookmark_item_ll_rename", R.id.rd_bookmark_item_ll_rename));
			holder.rename = (ImageView) convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rd_bookmark_item_rename", R.id.rd_bookmark_item_rename));
			holder.renameText = (TextView) convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rd_bookmark_item_tv_rename", R.id.rd_bookmark_item_tv_rename));
			holder.deleteLayout = (LinearLayout) convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rd_bookmark_item_ll_delete", R.id.rd_bookmark_item_ll_delete));
			holder.delete = (ImageView) convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rd_bookmark_item_delete", R.id.rd_bookmark_item_delete));
			holder.deleteText = (TextView) convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rd_bookmark_item_tv_delete", R.id.rd_bookmark_item_tv_delete));

			// Pad and phone layouts differ only in the dimension resources used for row height,
			// left padding and the right padding of the more button. The row was inflated with a
			// null root, so its layout params are set here explicitly.
			if (AppContext.getInstance().getDeviceInfo().isPad()) {
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) this.context.getResources().getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_list_item_height_2l_pad", R.dimen.ux_list_item_height_2l_pad))));
				convertView.setPadding((int) context.getResources().getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad)), 0, 0, 0);
				int rightMargin = (int) this.context.getResources().getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_right_margin_pad", R.dimen.ux_horz_right_margin_pad));
				holder.more.setPadding(holder.more.getPaddingLeft(), holder.more.getPaddingTop(), rightMargin, holder.more.getPaddingBottom());
			} else {
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) this.context.getResources().getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_list_item_height_2l_phone", R.dimen.ux_list_item_height_2l_phone))));
				convertView.setPadding((int) context.getResources().getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone)), 0, 0, 0);
				int rightMargin = (int) this.context.getResources().getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_right_margin_phone", R.dimen.ux_horz_right_margin_phone));
				holder.more.setPadding(holder.more.getPaddingLeft(), holder.more.getPaddingTop(), rightMargin, holder.more.getPaddingBottom());
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The adapter's cursor is moved to this row before reading. Column 1 is the label and
		// column 2 the time text.
		Cursor mCursor = getCursor();
		mCursor.moveToPosition(position);
		holder.content.setText(mCursor.getString(1));
		// Text of three or more characters loses its last three characters, so a 19-character
		// value is shown as its first 16. Null, empty or shorter text is shown unchanged.
		if (mCursor.getString(2) != null && !"".equals(mCursor.getString(2)) && mCursor.getString(2).length() >= 3) {
			holder.date.setText(mCursor.getString(2).substring(0, mCursor.getString(2).length() - 3));
		} else {
			holder.date.setText(mCursor.getString(2));
		}
		// A true flag shows the plain label; false swaps in the edit box for renaming.
		if (contentVisible.get(position)) {
			holder.content.setVisibility(View.VISIBLE);
			holder.contentEdit.setVisibility(View.GONE);
		} else {
			holder.content.setVisibility(View.GONE);
			holder.contentEdit.setVisibility(View.VISIBLE);
		}

		if (moreVisible.get(position)) {
			holder.moreView.setVisibility(View.VISIBLE);
		} else {
			holder.moreView.setVisibility(View.GONE);
		}
		// Listeners are attached again on every call, so a recycled view always reports the
		// position it is showing now rather than the one it was built for.
		holder.more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.showMoreMenu(position);
			}
		});

		// The icon and its label run the same steps. The click view's parent is the row's
		// LinearLayout, and that layout's parent is the panel being hidden, so both casts depend
		// on this nesting. The flag is cleared before the listener is called, so a refresh it
		// triggers sees the panel as closed.
		holder.rename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout parent = (LinearLayout) v.getParent();
				LinearLayout moreLayout = (LinearLayout) parent.getParent();
				moreLayout.setVisibility(View.GONE);
				moreVisible.set(position, false);
				listener.onRename(position);
			}
		});

		holder.renameText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout parent = (LinearLayout) v.getParent();
				LinearLayout moreLayout = (LinearLayout) parent.getParent();
				moreLayout.setVisibility(View.GONE);
				moreVisible.set(position, false);
				listener.onRename(position);
			}
		});

		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout parent = (LinearLayout) v.getParent();
				LinearLayout moreLayout = (LinearLayout) parent.getParent();
				moreLayout.setVisibility(View.GONE);
				moreVisible.set(position, false);
				listener.onDelete(position);
			}
		});

		holder.deleteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout parent = (LinearLayout) v.getParent();
				LinearLayout moreLayout = (LinearLayout) parent.getParent();
				moreLayout.setVisibility(View.GONE);
				moreVisible.set(position, false);
				listener.onDelete(position);
			}
		});

		// The touch listener claims the gesture on ACTION_DOWN and marks the layout pressed, so
		// the later UP or CANCEL reaches it and clears the pressed state. It returns false for
		// those later events.
		holder.renameLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setPressed(true);
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setPressed(false);
				}
				return false;
			}
		});

		holder.deleteLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setPressed(true);
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setPressed(false);
				}
				return false;
			}
		});

		// The panel's layout params must be RelativeLayout params. Its height is reset to
		// MATCH_PARENT on each call, so it fills the row's height.
		RelativeLayout.LayoutParams paramsMore = (RelativeLayout.LayoutParams) holder.moreView.getLayoutParams();
		paramsMore.height = ViewGroup.LayoutParams.MATCH_PARENT;
		holder.moreView.setLayoutParams(paramsMore);
		return convertView;
	}

	public void reset() {
	}

	@Override
	protected void init(Context context, Cursor c, boolean autoRequery) {
		super.init(context, c, autoRequery);
	}

	/**
	 * getCount and the accessors below defer to CursorAdapter, so the count is the cursor's row
	 * count. Both visibility lists must be at least that long.
	 */
	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	/**
	 * The base method swaps in the new cursor. The caller must resize the visibility lists to
	 * match the new cursor's rows.
	 */
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
	}

	/**
	 * The listener receives the row position, not a bookmark id, so it has to read the matching
	 * cursor row itself.
	 */
	interface BookmarkActionListener {
		void showMoreMenu(int position);

		void onRename(int position);

		void onDelete(int position);
	}

	/**
	 * Holds the child views of one inflated row. It is attached as the row's tag and read back
	 * when the row is recycled.
	 */
	static class ViewHolder {
		public TextView content;
		public EditText contentEdit;
		public TextView date;
		public ImageView more;
		public LinearLayout moreView;
		public LinearLayout renameLayout;
		public ImageView rename;
		public TextView renameText;
		public LinearLayout deleteLayout;
		public ImageView delete;
		public TextView deleteText;
	}
}
