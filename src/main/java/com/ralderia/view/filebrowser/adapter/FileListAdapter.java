/*
 * Binds each item of the host's list to a row view, picking the layout by device type and then
 * showing or hiding row parts by the item's numeric type code. It also uses the item's selection
 * and favourite state and whether a cached copy of a cloud file exists on disk. A row's listeners
 * are created once with its view holder and moved to the new position whenever the row is
 * recycled, and panel actions are forwarded to the host's file actions. At most one row, the
 * selected holder, has its function panel open; setSelectedHolder and clearSelection swap it, and
 * both switch the host's selection mode off. Thumbnails for ofd and pdf files come from a shared
 * loader whose success is posted to the main thread so the host can refresh.
 */
package com.ralderia.view.filebrowser.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.home.cloud.CloudConfig;
import com.ralderia.view.filebrowser.FileItemCallback;

import java.io.File;

public class FileListAdapter extends AbstractFileAdapter {
	private Context context;
	private String accountId;

	/**
	 * Delegates to getItemAt, so a bad position yields null rather than an exception.
	 */
	public Object getItem(int position) {
		return getItemAt(position);
	}
	
	/**
	 * The account id is read once here, when the adapter is built.
	 */
	protected FileListAdapter(Callback2 callback) {
		super(callback);
		context = callback.getContext();
		
		//初始化accountID
		accountId = AppContext.getInstance().getAccountInfo().getAccountId();
	}
	
	/**
	 * Nothing to reset: item data lives in the host's list.
	 */
	public void reset() {
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty.
		return callback.getItems() == null ? 0 : callback.getItems().size();
	}

	/**
	 * Any failure, such as a null list or an out-of-range index, is printed and turned into null,
	 * so callers must handle a null result.
	 */
	public FileItem getItemAt(int position) {
		FileItem item = null;
		try{
			item = callback.getItems().get(position);			
		
		}catch(Throwable e){
			e.printStackTrace();
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the row, not the file, when the list
		// changes.
		return position;
	}

	/**
	 * Cache path for the row being bound. As a field it keeps its last value between calls and is
	 * reassigned only when the cloud tab is active.
	 */
	String tmpPath = "";
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reads the list directly rather than through getItemAt, so a bad position throws here,
		// and a null entry is rejected explicitly.
		FileItem item = callback.getItems().get(position);
		if (item == null) {
			throw new NullPointerException("item == null");
		}

		ViewHolder viewHolder = null;
		View itemView = null;

		// New row: inflate, cache the child views and attach the listeners once. Each listener is
		// stored as its own view's tag so the recycled branch below can find it and update its
		// position.
		if (convertView == null) { // 控件还不存在
			// Final because the function-icon listener captures it to open this row's own panel.
			final ViewHolder holder = new ViewHolder();
			// Both the pad and the phone layout must contain every id looked up below.
			if (AppContext.getInstance().getDeviceInfo().isPad()) {
				itemView = View.inflate(context, R.layout._30500_fb_file_item_pad, null);
			} else {
				itemView = View.inflate(context, R.layout._30500_fb_file_item_phone, null);
			}

			holder.searchLayout = itemView.findViewById(R.id.fb_item_search_layout);
			holder.searchPath = (TextView) itemView.findViewById(R.id.fb_item_search_path);

			holder.commonLayout = itemView.findViewById(R.id.fb_item_common_layout);
			holder.checkBox = (CheckBox) itemView.findViewById(R.id.fb_item_checkbox);
			holder.icon = (ImageView) itemView.findViewById(R.id.fb_item_icon);
			holder.favorIcon = (ImageView) itemView.findViewById(R.id.fb_item_favor);
			holder.nameText = (TextView) itemView.findViewById(R.id.fb_item_name);
			holder.dateText = (TextView) itemView.findViewById(R.id.fb_item_date);
			holder.sizeText = (TextView) itemView.findViewById(R.id.fb_item_size);
			holder.funcIcon = (ImageView) itemView.findViewById(R.id.fb_item_func);
			holder.funcLayout = itemView.findViewById(R.id.fb_item_func_layout);
			holder.favoriteLayout = itemView.findViewById(R.id.fb_item_favorite_layout);
			holder.renameLayout = itemView.findViewById(R.id.fb_item_rename_layout);
			holder.shareLayout = itemView.findViewById(R.id.fb_item_share_layout);
			holder.deleteLayout = itemView.findViewById(R.id.fb_item_delete_layout);
			holder.favoriteIcon = (ImageView) itemView.findViewById(R.id.fb_item_favorite);
			holder.favoriteLittleIcon = (ImageView) itemView.findViewById(R.id.fb_item_favorite_little);
			holder.fileCountText = (TextView) itemView.findViewById(R.id.fb_item_filecount);

			// Favourite button; unlike the panel actions below, it leaves any open panel as it is.
			holder.favorIcon.setTag(new PositionClickListener(holder.favorIcon, position) {
				@Override
				public void onClick(View v) {
					if (callback.getFileActions() != null) {
						callback.getFileActions().onFavorite(getItemAt(getPosition()));
					}

				}
			});

			// Panel actions pass the item at the listener's current position to the host and, when
			// the host has actions, then close the panel.
			holder.favoriteLayout.setTag(new PositionClickListener(holder.favoriteLayout, position) {
				@Override
				public void onClick(View v) {
					if (callback.getFileActions() != null) {
						callback.getFileActions().onFavorite(getItemAt(getPosition()));
						clearSelection();
					}

				}
			});

			holder.renameLayout.setTag(new PositionClickListener(holder.renameLayout, position) {
				@Override
				public void onClick(View v) {
					if (callback.getFileActions() != null) {
						callback.getFileActions().onRename(getItemAt(getPosition()));
						clearSelection();
					}
				}
			});

			holder.shareLayout.setTag(new PositionClickListener(holder.shareLayout, position) {
				@Override
				public void onClick(View v) {
					if (callback.getFileActions() != null) {
						callback.getFileActions().onShare(getItemAt(getPosition()));
						clearSelection();
					}
				}
			});

			holder.deleteLayout.setTag(new PositionClickListener(holder.deleteLayout, position) {
				@Override
				public void onClick(View v) {
					if (callback.getFileActions() != null) {
						callback.getFileActions().onDelete(getItemAt(getPosition()));
						clearSelection();
					}
				}
			});

			holder.funcIcon.setTag(new PositionClickListener(holder.funcIcon, position) {
				@Override
				public void onClick(View v) {

					// The first set of type codes goes to onItemFuncClick and the second to
					// onLocalItemFuncClick, each after closing any open panel. Any other type, or
					// a null item, opens this row's own function panel instead.
					if (getItemAt(getPosition()) != null && (
						    65552==getItemAt(getPosition()).type
							||65537==getItemAt(getPosition()).type
						    ||69648==getItemAt(getPosition()).type
							||69633==getItemAt(getPosition()).type
							||4112==getItemAt(getPosition()).type
							||4097==getItemAt(getPosition()).type
							||16==getItemAt(getPosition()).type)) {
						clearSelection();
						if (callback.getFileActions() != null) {
							callback.getFileActions().onItemFuncClick(getItemAt(getPosition()));
						}
					} else if(getItemAt(getPosition()) != null && (1 == getItemAt(getPosition()).type || 257 == getItemAt(getPosition()).type || 256 == getItemAt(getPosition()).type)){
						clearSelection();
						if (callback.getFileActions() != null) {
							callback.getFileActions().onLocalItemFuncClick(getItemAt(getPosition()));
						}
					}else {
						setSelectedHolder(holder);
					}

				}
			});

			holder.checkBox.setTag(new PositionClickListener(holder.checkBox, position) {
				@Override
				public void onClick(View v) {
					FileItem tmpItem = getItemAt(getPosition());
					// The click has already toggled the box, so the host is asked to accept the
					// new state. On refusal the box is reset to the item's stored checked flag:
					// ticking an unchecked item that the host rejects leaves it unticked. A null
					// item falls back to the state before the click.
					if (((CompoundButton) v).isChecked()) {
						if (callback.onItemCheckChanged(true, getPosition(), tmpItem)) {
							((CompoundButton) v).setChecked(true);
						} else {
							((CompoundButton) v).setChecked(tmpItem != null ? tmpItem.checked : false);
						}
					}
					else {
						if (callback.onItemCheckChanged(false, getPosition(), tmpItem)) {
							((CompoundButton) v).setChecked(false);
						} else {
							((CompoundButton) v).setChecked(tmpItem != null ? tmpItem.checked : true);
						}
					}
				}
			});

			// The holder becomes the row's tag, which the recycled branch relies on.
			itemView.setTag(holder);
			viewHolder = holder;
		} else {
			itemView = convertView;
			// Recycled row: every listener is then pointed at the new position so clicks act on
			// the item now shown.
			viewHolder = (ViewHolder) itemView.getTag();

			((PositionClickListener) viewHolder.favorIcon.getTag()).setPosition(position);
			((PositionClickListener) viewHolder.favoriteLayout.getTag()).setPosition(position);
			((PositionClickListener) viewHolder.renameLayout.getTag()).setPosition(position);
			((PositionClickListener) viewHolder.shareLayout.getTag()).setPosition(position);
			((PositionClickListener) viewHolder.deleteLayout.getTag()).setPosition(position);
			((PositionClickListener) viewHolder.funcIcon.getTag()).setPosition(position);
			((PositionClickListener) viewHolder.checkBox.getTag()).setPosition(position);

			// The open panel belonged to the row's previous item, so it is closed rather than
			// carried over.
			if (viewHolder == selectedHolder) {
				clearSelection();
			}
		}

		// In selection mode the checkbox appears, showing the item's checked flag, only for types
		// other than 256, 16 and 0; outside it the checkbox is gone. The favourite button is
		// hidden either way, and only the android.R.attr.label case shows it again.
		if (callback.isSelectionMode()) {
			setViewVisible(viewHolder.favorIcon, false);
			if((256 == item.type) || (16 == item.type) || (0 == item.type) ){
				viewHolder.checkBox.setVisibility(View.GONE);
			}else {
				viewHolder.checkBox.setVisibility(View.VISIBLE);
				viewHolder.checkBox.setChecked(item.checked);
			}
		}
		else {
			setViewVisible(viewHolder.favorIcon, false);
			viewHolder.checkBox.setVisibility(View.GONE);
		}

		// Removes any thumbnail frame a recycled row carries; loadThumbnail sets it again only
		// when a bitmap is shown.
		viewHolder.icon.setBackgroundDrawable(null);

		// True only outside selection mode and for the selected holder. A recycled selected holder
		// was cleared above, so a rebound row starts with its panel closed.
		boolean funcVisible = !callback.isSelectionMode() && selectedHolder == viewHolder;
		//云文件路径的赋值
		if(!AppContext.getInstance().getAccountInfo().isLocalFileTab()){
			// Cache location of a cloud item: the cloud root, a fixed subfolder, the current
			// account id and the item's path, concatenated as they are.
			tmpPath = CloudConfig.ROOT_PATH+("Tmp/全部文件/")+AppContext.getInstance().getAccountInfo().getAccountId()+item.path;
		}
		
		// Each case sets only the parts it uses; parts a case leaves alone keep the state from
		// earlier binds of the same row. Cases 0, 16, 4112, 65552, 69648 and 1048592 show the
		// folder icon, and the other cases load a thumbnail or an extension icon.
		switch (item.type) {
		case 0:
			setViewVisible(viewHolder.searchLayout, false);
			setViewVisible(viewHolder.commonLayout, true);
			setViewVisible(viewHolder.sizeText, false);
			setViewVisible(viewHolder.funcIcon, false);
			setViewVisible(viewHolder.funcLayout, false);
			viewHolder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
			setViewVisible(viewHolder.favoriteLittleIcon, false);
			setViewVisible(viewHolder.fileCountText, true);
			viewHolder.fileCountText.setText( item.fileCount + "");
			viewHolder.icon.setImageResource(R.drawable._30500_fb_file_dir);
			break;
		case 16:
			setViewVisible(viewHolder.searchLayout, false);
			setViewVisible(viewHolder.commonLayout, true);
			setViewVisible(viewHolder.sizeText, false);
			setViewVisible(viewHolder.funcIcon, false);
			setViewVisible(viewHolder.funcLayout, funcVisible);
			setViewVisible(viewHolder.favoriteLayout, false);
			//隐藏分享
			setViewVisible(viewHolder.shareLayout, false);
			viewHolder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
			setViewVisible(viewHolder.favoriteLittleIcon, false);
			setViewVisible(viewHolder.fileCountText, true);
			viewHolder.fileCountText.setText( item.fileCount + "");
			viewHolder.icon.setImageResource(R.drawable._30500_fb_file_dir);
			break;
		case 4097:
			setViewVisible(viewHolder.searchLayout, false);
			setViewVisible(viewHolder.commonLayout, true);
			setViewVisible(viewHolder.sizeText, true);
			// An upload value of 65553 keeps the panel closed even on the selected row.
			if(item.upload == 65553){
				setViewVisible(viewHolder.funcIcon,   false);
				setViewVisible(viewHolder.funcLayout,false);
			}else{
				setViewVisible(viewHolder.funcIcon,   false);
				setViewVisible(viewHolder.funcLayout, funcVisible);
			}
			setViewVisible(viewHolder.favoriteLayout, false);
			setViewVisible(viewHolder.shareLayout, true);
			//文件的未下载判断
			File tmpFile = new File(tmpPath);
			if(!tmpFile.isDirectory() && tmpFile.exists() ){
				setViewVisible(viewHolder.favoriteLittleIcon, true);
				viewHolder.favoriteLittleIcon.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);//完成下载提示
			} else {
				setViewVisible(viewHolder.favoriteLittleIcon, false);
				viewHolder.favoriteLittleIcon.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
			}
			setViewVisible(viewHolder.fileCountText, false);
			loadThumbnail(viewHolder.icon, item.path);
			break;
		case 4112:
			setViewVisible(viewHolder.searchLayout, false);
			setViewVisible(viewHolder.commonLayout, true);
			setViewVisible(viewHolder.sizeText, false);
			if(item.upload == 65553){
				setViewVisible(viewHolder.funcIcon,   false);
				setViewVisible(viewHolder.funcLayout,false);
			}else{
				setViewVisible(viewHolder.funcIcon,   false);
				setViewVisible(viewHolder.funcLayout, funcVisible);
			}
			setViewVisible(viewHolder.favoriteLayout, false);
			setViewVisible(viewHolder.shareLayout, true);
			viewHolder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
			setViewVisible(viewHolder.favoriteLittleIcon, false);
			setViewVisible(viewHolder.fileCountText, false);
			viewHolder.icon.setImageResource(R.drawable._30500_fb_file_dir);
			break;
		case 65537:
			setViewVisible(viewHolder.searchLayout, false);
			setViewVisible(viewHolder.commonLayout, true);
			setViewVisible(viewHolder.sizeText, true);
			setViewVisible(viewHolder.funcIcon,   false);
			setViewVisible(viewHolder.funcLayout, funcVisible);
			setViewVisible(viewHolder.favoriteLayout, false);
			//隐藏分享
			setViewVisible(viewHolder.shareLayout, false);
			//文件的未下载判断
			File cacheFile = new File(tmpPath);
			if(!cacheFile.isDirectory() && cacheFile.exists() ){
				setViewVisible(viewHolder.favoriteLittleIcon, true);
				viewHolder.favoriteLittleIcon.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);//完成下载提示
			} else {
				setViewVisible(viewHolder.favoriteLittleIcon, false);
				viewHolder.favoriteLittleIcon.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
			}
			setViewVisible(viewHolder.fileCountText, false);
			// Forces the checkbox visible whatever the selection-mode check above decided.
			viewHolder.checkBox.setVisibility(View.VISIBLE);
			loadThumbnail(viewHolder.icon, item.path);
			break;
		case 69648:
			setViewVisible(viewHolder.searchLayout, false);
			setViewVisible(viewHolder.commonLayout, true);
			setViewVisible(viewHolder.sizeText, false);
			if(item.upload == 65553){
				setViewVisible(viewHolder.funcIcon,   false);
				setViewVisible(viewHolder.funcLayout,false);
			}else{
				setViewVisible(viewHolder.funcIcon,   false);
				setViewVisible(viewHolder.funcLayout, funcVisible);
			}
			setViewVisible(viewHolder.favoriteLayout, false);
			//隐藏分享
			setViewVisible(viewHolder.shareLayout, false);
			viewHolder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
			setViewVisible(viewHolder.favoriteLittleIcon, false);
			setViewVisible(viewHolder.fileCountText, false);
			viewHolder.icon.setImageResource(R.drawable._30500_fb_file_dir);
			break;
		case 69633:
			setViewVisible(viewHolder.searchLayout, false);
			setViewVisible(viewHolder.commonLayout, true);
			setViewVisible(viewHolder.sizeText, true);
			if(item.upload == 65553){
				setViewVisible(viewHolder.funcIcon,   false);
				setViewVisible(viewHolder.funcLayout,false);
			}else{
				setViewVisible(viewHolder.funcIcon,   false);
				setViewVisible(viewHolder.funcLayout, funcVisible);
			}
			setViewVisible(viewHolder.favoriteLayout, false);
			//隐藏分享
			setViewVisible(viewHolder.shareLayout, false);
			//文件的未下载判断
			File fileCached = new File(tmpPath);
			if(!fileCached.isDirectory() && fileCached.exists() ){
				setViewVisible(viewHolder.favoriteLittleIcon, true);
				viewHolder.favoriteLittleIcon.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);//完成下载提示
			} else {
				setViewVisible(viewHolder.favoriteLittleIcon, false);
				viewHolder.favoriteLittleIcon.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
			}
			setViewVisible(viewHolder.fileCountText, false);
			loadThumbnail(viewHolder.icon, item.path);
			break;
		case 65552:
			setViewVisible(viewHolder.searchLayout, false);
			setViewVisible(viewHolder.commonLayout, true);
			setViewVisible(viewHolder.sizeText, false);
			setViewVisible(viewHolder.funcIcon, false);
			setViewVisible(viewHolder.funcLayout, funcVisible);
			setViewVisible(viewHolder.favoriteLayout, false);
			//隐藏分享
			setViewVisible(viewHolder.shareLayout, false);
			viewHolder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
			setViewVisible(viewHolder.favoriteLittleIcon, false);
			setViewVisible(viewHolder.fileCountText, true);
			viewHolder.fileCountText.setText(item.fileCount + "");
			// INVISIBLE rather than GONE keeps the checkbox's space, so the row stays aligned with
			// rows that show one.
			viewHolder.checkBox.setVisibility(View.INVISIBLE);
			viewHolder.icon.setImageResource(R.drawable._30500_fb_file_dir);
			break;
		case 16781313:
			setViewVisible(viewHolder.searchLayout, false);
			setViewVisible(viewHolder.commonLayout, true);
			setViewVisible(viewHolder.sizeText, true);
			setViewVisible(viewHolder.funcIcon, false);
			setViewVisible(viewHolder.funcLayout, false);
			setViewVisible(viewHolder.fileCountText, false);
			viewHolder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
			setViewVisible(viewHolder.favoriteLittleIcon, false);
			loadThumbnail(viewHolder.icon, item.path);
			break;
		case 16777473:
			setViewVisible(viewHolder.searchLayout, false);
			setViewVisible(viewHolder.commonLayout, true);
			setViewVisible(viewHolder.sizeText, true);
			setViewVisible(viewHolder.funcIcon, false);
			setViewVisible(viewHolder.funcLayout, funcVisible);
			setViewVisible(viewHolder.favoriteLayout, false);
			// Rename is hidden as well for this type.
			setViewVisible(viewHolder.renameLayout, false);
			//隐藏分享
			setViewVisible(viewHolder.shareLayout, false);
			viewHolder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
			setViewVisible(viewHolder.favoriteLittleIcon, false);
			setViewVisible(viewHolder.fileCountText, false);
			loadThumbnail(viewHolder.icon, item.path);
			break;
		case 256:
			// Search header row: only the search layout with the item's path is shown.
			setViewVisible(viewHolder.searchLayout, true);
			setViewVisible(viewHolder.commonLayout, false);
			viewHolder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
			setViewVisible(viewHolder.favoriteLittleIcon, false);
			viewHolder.searchPath.setText(item.path == null ? "" : item.path);
			setViewVisible(viewHolder.fileCountText, false);
			break;
		case 257:
			setViewVisible(viewHolder.searchLayout, false);
			setViewVisible(viewHolder.commonLayout, true);
			setViewVisible(viewHolder.sizeText, true);
			setViewVisible(viewHolder.funcIcon, false);
			setViewVisible(viewHolder.funcLayout, funcVisible);
			loadThumbnail(viewHolder.icon, item.path);
			// The favourite icon image set here and in the default case does not show, since that
			// view is hidden after the switch.
			if (item.isFavorite) {
				viewHolder.favoriteIcon.setImageResource(R.drawable._30500_fb_func_favorite);
			} else {
				viewHolder.favoriteIcon.setImageResource(R.drawable._30500_fb_func_unfavorite);
			}
			viewHolder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
			setViewVisible(viewHolder.favoriteLittleIcon, item.isFavorite);
			setViewVisible(viewHolder.fileCountText, false);
			break;
		case 1048577:
			setViewVisible(viewHolder.searchLayout, false);
			setViewVisible(viewHolder.commonLayout, true);
			setViewVisible(viewHolder.sizeText, true);
			setViewVisible(viewHolder.funcIcon, false);
			setViewVisible(viewHolder.funcLayout, false);
			setViewVisible(viewHolder.favoriteLayout, false);
			setViewVisible(viewHolder.shareLayout, false);
			setViewVisible(viewHolder.fileCountText, false);
			viewHolder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
			setViewVisible(viewHolder.favoriteLittleIcon, false);
			loadThumbnail(viewHolder.icon, item.path);
			break;
		case 1048592:
			setViewVisible(viewHolder.searchLayout, false);
			setViewVisible(viewHolder.commonLayout, true);
			setViewVisible(viewHolder.sizeText, false);
			setViewVisible(viewHolder.funcIcon, false);
			setViewVisible(viewHolder.funcLayout, false);
			viewHolder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
			setViewVisible(viewHolder.favoriteLittleIcon, false);
			setViewVisible(viewHolder.fileCountText, true);
			viewHolder.fileCountText.setText(item.fileCount + "");
			viewHolder.icon.setImageResource(R.drawable._30500_fb_file_dir);
			break;
		// Matches the value of the platform attribute constant. This is the only case that shows
		// the favourite-edit button.
		case android.R.attr.label:
			setViewVisible(viewHolder.searchLayout, false);
			setViewVisible(viewHolder.commonLayout, true);
			setViewVisible(viewHolder.sizeText, true);
			setViewVisible(viewHolder.funcIcon, false);
			setViewVisible(viewHolder.funcLayout, false);
			loadThumbnail(viewHolder.icon, item.path);
			setViewVisible(viewHolder.favorIcon,true);
			viewHolder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
			setViewVisible(viewHolder.favoriteLittleIcon, item.isFavorite);
			viewHolder.favorIcon.setImageResource(R.drawable._30500_fb_favorite_edit);
			setViewVisible(viewHolder.fileCountText, false);
			break;
		// Any other type gets the full panel with favourite, rename and share.
		default:
			setViewVisible(viewHolder.searchLayout, false);
			setViewVisible(viewHolder.commonLayout, true);
			setViewVisible(viewHolder.sizeText, true);
			setViewVisible(viewHolder.funcIcon, false);
			setViewVisible(viewHolder.funcLayout, funcVisible);
			
			setViewVisible(viewHolder.favoriteLayout, true);
			setViewVisible(viewHolder.renameLayout, true);
			if (item.isFavorite) {
				viewHolder.favoriteIcon.setImageResource(R.drawable._30500_fb_func_favorite);
			} else {
				viewHolder.favoriteIcon.setImageResource(R.drawable._30500_fb_func_unfavorite);
			}
			
			viewHolder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
			setViewVisible(viewHolder.favoriteLittleIcon, item.isFavorite);
			setViewVisible(viewHolder.shareLayout, true);
			setViewVisible(viewHolder.fileCountText, false);
			loadThumbnail(viewHolder.icon, item.path);
			break;
		}

		
		String nameTextFile = "";
		if (item.name == null) {
			nameTextFile = "";
		}else {
			nameTextFile = item.name;
		}
		// For type 16781313, the first match of item.pattern in the name is coloured. The search
		// runs on the lowercased name and the range is applied to the original text: name
		// "Report.pdf" with pattern "port" gives index 2, so characters 2 to 5 are coloured.
		if (item.type == 16781313) {
			CharSequence text = viewHolder.nameText.getText();
			String tmpValue = nameTextFile.toLowerCase();
			SpannableStringBuilder style = null;

			// Reuses the builder already held by the TextView, clearing its old spans and text,
			// instead of allocating one for every bind.
			if (null == text || !(text instanceof SpannableStringBuilder)) {
				style = new SpannableStringBuilder(nameTextFile);
			} else {
				style = (SpannableStringBuilder) text;
				style.clearSpans();
				style.clear();
				style.append(nameTextFile);
			}

			String tmpStr = item.pattern;
			if (tmpStr != null && tmpStr.length() > 0) {
				int index = -1;
				// A start index of -1 searches from the beginning, as 0 would.
				index = tmpValue.indexOf(tmpStr, index);
				if (index != -1) {
					style.setSpan(new ForegroundColorSpan(AppContext.getInstance().getContext()
							.getResources().getColor(R.color.ui_color_blue_ff179cd8)), index,
							index + tmpStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}
			viewHolder.nameText.setText(style);
		}
		else {
			viewHolder.nameText.setText(nameTextFile);
		}
		viewHolder.sizeText.setText(item.size == null ? "" : item.size);
		viewHolder.dateText.setText(item.date == null ? "" : item.date);

		// Hidden on every row, whatever image the switch set.
		viewHolder.favoriteIcon.setVisibility(View.GONE);

		return itemView;
	}

	/**
	 * Compares the text after the last dot, lowercased, with "ofd", so "a.OFD" returns true. path
	 * must not be null.
	 */
	public static boolean isOfdFile(String path) {
		String fileExtName = path.substring(path.lastIndexOf(".") + 1, path.length());
		fileExtName = fileExtName.toLowerCase();
		if (fileExtName==null || fileExtName.length() == 0 || fileExtName.equals("")) {
			return false;
		}
		if (fileExtName.equals("ofd") ) {
			return true;
		}
		return false;
	}

	/**
	 * 加载缩略图
	 */
	private void loadThumbnail(ImageView view, String path) {
		// ofd and pdf paths ask the shared loader for a bitmap, passing downloadListener, and show
		// a placeholder until one exists; a bitmap is drawn over the pdf background frame. Any
		// other path gets its extension icon.
		int iconResId;
		if (isOfdFile(path)) {
			Bitmap bitmap = ThumbnailLoader.getInstance().getThumbnail(path, downloadListener);
			if (null != bitmap) {
				view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable._9_30500_fb_file_pdf_bg));
				view.setImageBitmap(bitmap);
			} else {
				view.setImageResource(R.drawable._30800_fb_file_ofd);
			}

		} else {
			iconResId = getIconResource(path);
			if (iconResId == -1) {
				Bitmap bitmap = ThumbnailLoader.getInstance().getThumbnail(path, downloadListener);
				if (bitmap == null) {
					view.setImageResource(R.drawable._30500_fb_file_pdf); // set place holder
				} else {
					view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable._9_30500_fb_file_pdf_bg));
					view.setImageBitmap(bitmap);
				}
			} else {
				view.setImageResource(iconResId);
			}
		}
	}
	
	/**
	 * Forwards to the shared loader with the caller's callback, unlike loadThumbnail, which always
	 * uses downloadListener.
	 */
	public void requestThumbnail(String path, FileItemCallback cb) {
		ThumbnailLoader.getInstance().requestThumbnail(path, cb);
	}
	
	/**
	 * Posts a success to the main-thread handler before telling the host, so the host's refresh
	 * runs on the UI thread; failures are dropped.
	 */
	private FileItemCallback downloadListener = new FileItemCallback() {
		@Override
		public void onResult(boolean isSucess, final String path) {
			if (isSucess) {
				final Handler handler = AppContext.getInstance().getThreadManager().getMainHandler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onPathResolved(path);
					}
				});
			}
		}
	};

	/**
	 * Holder whose function panel is open, or null. It is a recycled view holder, not an item,
	 * which is why rebinding a row compares against it.
	 */
	private ViewHolder selectedHolder;

	/**
	 * Closes the previous panel first so at most one stays open, then opens this holder's panel in
	 * place of its function icon.
	 */
	private void setSelectedHolder(ViewHolder holder) {
		if (selectedHolder != null) {
			selectedHolder.funcLayout.setVisibility(View.GONE);
			selectedHolder.funcIcon.setVisibility(View.VISIBLE);
		}
		holder.funcLayout.setVisibility(View.VISIBLE);
		holder.funcIcon.setVisibility(View.GONE);
		selectedHolder = holder;
		callback.setSelectionMode(false);
	}

	@Override
	public void clearSelection() {
		if (selectedHolder != null) {
			selectedHolder.funcLayout.setVisibility(View.GONE);
			selectedHolder.funcIcon.setVisibility(View.VISIBLE);
		}
		selectedHolder = null;
		callback.setSelectionMode(false);
	}

	/**
	 * Hidden views use GONE, so they take no layout space.
	 */
	private void setViewVisible(View view, boolean visibilityFlag) {
		view.setVisibility(visibilityFlag ? View.VISIBLE : View.GONE);
	}
}
