/*
 * Binds file-browser list rows from the items a Callback2 supplies, choosing which sub-layouts,
 * icons and action controls to show from each item's numeric type and from whether the callback
 * reports selection mode. A row view is inflated only when no recycled view is given; its
 * ViewHolder keeps PositionClickListener objects as view tags, and getView re-points them to the
 * current position whenever the view is reused. Tapping a row's function icon either forwards the
 * item to the callback's file actions or makes that holder the single selectedHolder, whose action
 * strip is then shown until clearSelection closes it. A native express ad is requested in reset
 * and kept in static fields by onADLoaded. getView places it only in row 0's ad container, and a
 * render failure or a close clears it again and refreshes the list.
 */
package com.ralderia.view.filebrowser.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppMain;
import com.ralderia.app.AppContext;
import com.ralderia.app.util.LogUtil;
import com.ralderia.home.cloud.CloudConfig;
import com.ralderia.home.local.LocalModule;
import com.ralderia.permission.PermissionHelper;
import com.ralderia.statistic.StatisticAgent;
import com.ralderia.statistic.foxit.FoxitConstants;
import com.ralderia.view.filebrowser.FileItemCallback;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.pi.AdData;
import com.qq.e.comm.util.AdError;

import pub.devrel.easypermissions.EasyPermissions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The adapter registers itself as the ad listener when reset builds a NativeExpressAD, so every
 * load, render, click and close callback for that ad arrives in the methods at the end of this
 * class.
 */
class FileListAdapter2 extends AbstractFileAdapter implements NativeExpressAD.NativeExpressADListener {
    private Context context;
    /**
     * Read once in the constructor; later account switches are not reflected here.
     */
    private String accountName; // user
    /**
     * getView rewrites this for each bound item when the user is not a guest. The file-existence
     * checks in the 4097, 65537 and 69633 cases read it, so for a guest it keeps whatever value it
     * held before.
     */
    String localPath = "";
    //广点通原生广告
    private NativeExpressAD nativeAd;
    private boolean adEnabled = false;
    /**
     * The one holder whose action strip (funcLayout) is open. getView compares holders by identity
     * against it to decide between showing the function icon and the strip.
     */
    private ViewHolder selectedHolder;
    /**
     * Static, so a loaded ad is shared by every instance of this adapter. onADLoaded, onRenderFail
     * and onADClosed destroy the previous view before replacing it or nulling it.
     */
    private static NativeExpressADView adView = null;
    private HashMap<NativeExpressADView, Integer> adPositions = new HashMap<>();
    /**
     * Static like adView. The last check in getView reads this flag and hides the ad row when it
     * is false.
     */
    private static boolean adLoaded = false;

    /**
     * Handed to ThumbnailLoader by loadThumbnail. A thumbnail that finishes later is reported
     * here, and the path is posted to the main handler so that callback.onPathResolved, which can
     * touch views, runs on the UI thread. Failed loads are ignored and the placeholder icon stays.
     */
    private FileItemCallback iconLoadCallback = new FileItemCallback() {
        @Override
        public void onResult(boolean success, final String path) {
            if (success) {
                AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPathResolved(path);
                    }
                });
            }
        }
    };

    @Override
    public Object getItem(int position) {
        // Goes through getFileItem, so a bad position yields null instead of an exception.
        return getFileItem(position);
    }

    protected FileListAdapter2(Callback2 callback) {
        super(callback);
        // The context is taken from the callback and later used for inflating rows, checking
        // permissions and loading drawables.
        this.context = callback.getContext();
        accountName = AppContext.getInstance().getAccountManager().getAccountName();
        LogUtil.log("fx_ad","执行了一次");
    }

    @Override
    public int getCount() {
        // A null item list counts as an empty list, so the ListView shows no rows instead of
        // failing.
        return callback.getItems() == null ? 0 : callback.getItems().size();
    }

    /**
     * Catches any Throwable from the list access, such as a null list or an index past the end,
     * and returns null. Every caller in this class therefore checks the result for null before
     * using it.
     */
    public FileItem getFileItem(int position) {
        FileItem item = null;
        try {
            item = callback.getItems().get(position);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types: 1 for items of type 269488144, and 0 for every other item, including a
        // null one. For example, an item of type 257 maps to 0.
        return (getFileItem(position) == null || getFileItem(position).type != 269488144)  ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Guards against a position past the current list size. When the position is out of range
        // or the item is null, the incoming convertView is returned unchanged, and that value may
        // be null.
        if (position <= callback.getItems().size() - 1) {
            final FileItem item = callback.getItems().get(position);
            if (item != null) {
                ViewHolder holder;
                View view;
                // This branch runs with no recycled view: it inflates the pad or phone layout,
                // caches the sub-views in a new holder and creates one listener per clickable
                // view. Each listener is stored as its view's tag so that the reuse branch below
                // can find it and update its position.
                if (convertView == null) {
                    final ViewHolder newHolder = new ViewHolder();
                    holder = newHolder;
                    if (AppContext.getInstance().getDisplayManager().isPad()) {
                        view = View.inflate(context, R.layout._30500_fb_file_item_pad, null);
                    } else {
                        view = View.inflate(context, R.layout._30500_fb_file_item_phone, null);
                    }

                    holder.searchLayout = view.findViewById(R.id.fb_item_search_layout);
                    holder.searchPath = (TextView) view.findViewById(R.id.fb_item_search_path);

                    holder.rootLayout = (RelativeLayout) view.findViewById(R.id.fb_item_ad_layout);//广告布局
                    holder.extraText = (TextView) view.findViewById(R.id.fb_item_ad_vip);//广告跳过

                    holder.commonLayout = view.findViewById(R.id.fb_item_common_layout);
                    holder.checkBox = (CheckBox) view.findViewById(R.id.fb_item_checkbox);
                    holder.icon = (ImageView) view.findViewById(R.id.fb_item_icon);
                    holder.favorIcon = (ImageView) view.findViewById(R.id.fb_item_favor);
                    holder.nameText = (TextView) view.findViewById(R.id.fb_item_name);
                    holder.dateText = (TextView) view.findViewById(R.id.fb_item_date);
                    holder.sizeText = (TextView) view.findViewById(R.id.fb_item_size);
                    holder.funcIcon = (ImageView) view.findViewById(R.id.fb_item_func);
                    holder.funcLayout = view.findViewById(R.id.fb_item_func_layout);
                    holder.favoriteLayout = view.findViewById(R.id.fb_item_favorite_layout);
                    holder.renameLayout = view.findViewById(R.id.fb_item_rename_layout);
                    holder.shareLayout = view.findViewById(R.id.fb_item_share_layout);
                    holder.deleteLayout = view.findViewById(R.id.fb_item_delete_layout);
                    holder.favoriteIcon = (ImageView) view.findViewById(R.id.fb_item_favorite);
                    holder.favoriteLittleIcon = (ImageView) view.findViewById(R.id.fb_item_favorite_little);
                    holder.fileCountText = (TextView) view.findViewById(R.id.fb_item_filecount);

                    // Favorites the item directly and, unlike the strip buttons below, leaves the
                    // current selection open.
                    holder.favorIcon.setTag(new PositionClickListener(holder.favorIcon, position) {
                        @Override
                        public void onClick(View v) {
                            if (callback.getFileActions() != null) {
                                callback.getFileActions().onFavorite(getFileItem(getPosition()));
                            }
                        }
                    });

                    // The strip buttons each run their file action and then close the strip
                    // through clearSelection, which also turns off selection mode on the callback.
                    holder.favoriteLayout.setTag(new PositionClickListener(holder.favoriteLayout, position) {
                        @Override
                        public void onClick(View v) {
                            if (callback.getFileActions() != null) {
                                callback.getFileActions().onFavorite(getFileItem(getPosition()));
                                clearSelection();
                            }
                        }
                    });

                    holder.renameLayout.setTag(new PositionClickListener(holder.renameLayout, position) {
                        @Override
                        public void onClick(View v) {
                            if (callback.getFileActions() != null) {
                                callback.getFileActions().onRename(getFileItem(getPosition()));
                                clearSelection();
                            }
                        }
                    });

                    holder.shareLayout.setTag(new PositionClickListener(holder.shareLayout, position) {
                        @Override
                        public void onClick(View v) {
                            if (callback.getFileActions() != null) {
                                callback.getFileActions().onShare(getFileItem(getPosition()));
                                clearSelection();
                            }
                        }
                    });

                    holder.deleteLayout.setTag(new PositionClickListener(holder.deleteLayout, position) {
                        @Override
                        public void onClick(View v) {
                            if (callback.getFileActions() != null) {
                                callback.getFileActions().onDelete(getFileItem(getPosition()));
                                clearSelection();
                            }
                        }
                    });

                    // The item type decides the outcome. Types 65552, 65537, 69648, 69633, 4112,
                    // 4097 and 16 close any selection and go to onItemFuncClick. Types 1, 257 and
                    // 256 close it and go to onLocalItemFuncClick. Any other type, or a null item,
                    // opens this row's action strip through selectHolder.
                    holder.funcIcon.setTag(new PositionClickListener(holder.funcIcon, position) {
                        @Override
                        public void onClick(View v) {
                            if (getFileItem(getPosition()) != null && (65552 == getFileItem(getPosition()).type || 65537 == getFileItem(getPosition()).type
                                    || 69648 == getFileItem(getPosition()).type || 69633 == getFileItem(getPosition()).type
                                    || 4112 == getFileItem(getPosition()).type || 4097 == getFileItem(getPosition()).type
                                    || 16 == getFileItem(getPosition()).type)) {
                                clearSelection();
                                if (callback.getFileActions() != null) {
                                    callback.getFileActions().onItemFuncClick(getFileItem(getPosition()));
                                }
                            } else if (getFileItem(getPosition()) != null && (1 == getFileItem(getPosition()).type || 257 == getFileItem(getPosition()).type
                                    || 256 == getFileItem(getPosition()).type)) {
                                clearSelection();
                                if (callback.getFileActions() != null) {
                                    callback.getFileActions().onLocalItemFuncClick(getFileItem(getPosition()));
                                }
                            } else {
                                // newHolder is the holder captured when the view was created. The
                                // view keeps the same holder when it is recycled, so the strip
                                // opens on whatever row the view currently shows.
                                selectHolder(newHolder);
                            }
                        }
                    });

                    // By the time onClick runs, the click has already toggled the box. The
                    // callback may refuse the change, and in that case the box is reset to the
                    // item's stored checked flag.
                    holder.checkBox.setTag(
                            new PositionClickListener(holder.checkBox, position) {
                                @Override
                                public void onClick(View v) {
                                    FileItem item = getFileItem(getPosition());
                                    // Example: the box was unchecked and the user taps it, so
                                    // isChecked is true. If onItemCheckChanged returns false,
                                    // setChecked(item.checked) puts it back to unchecked. With a
                                    // null item, it falls back to the opposite of the new state.
                                    if (((CompoundButton) v).isChecked()) {
                                        if (callback.onItemCheckChanged(true, getPosition(), item))
                                            ((CompoundButton) v).setChecked(true);
                                        else
                                            ((CompoundButton) v).setChecked(item != null ? item.checked : false); //恢复原来的值，不要设置成false
                                    } else {
                                        if (callback.onItemCheckChanged(false, getPosition(), item))
                                            ((CompoundButton) v).setChecked(false);
                                        else
                                            ((CompoundButton) v).setChecked(item != null ? item.checked : true);//恢复原来的值，不要设置成true
                                    }
                                }
                            });

                    // The skip label in the ad container records a statistics event, then asks the
                    // file actions to skip the ad.
                    holder.extraText.setTag(new PositionClickListener(holder.extraText, position) {
                        @Override
                        public void onClick(View v) {
                            LogUtil.log("fx_ad","vip去广告点击的时候，当前的postion是多少呢++++++++++" + position);
                            StatisticAgent.getInstance().onEvent(AppContext.getInstance().getContext(), "TECENTCONTENTAD_SKIP_CLICK");
                            if (callback.getFileActions() != null) {
                                callback.getFileActions().onSkipAd();
                            }
                        }
                    });

                    view.setTag(holder);
                    convertView = view;
                } else {
                    // This branch runs on reuse. The holder comes from the view tag, and each
                    // stored listener is re-pointed to the new position so that clicks act on the
                    // item now shown rather than the one the view was built for.
                    holder = (ViewHolder) convertView.getTag();
                    if (holder != null && holder.favorIcon != null && holder.favorIcon.getTag() != null) {
                        ((PositionClickListener) holder.favorIcon.getTag()).setPosition(position);
                        ((PositionClickListener) holder.favoriteLayout.getTag()).setPosition(position);
                        ((PositionClickListener) holder.renameLayout.getTag()).setPosition(position);
                        ((PositionClickListener) holder.shareLayout.getTag()).setPosition(position);
                        ((PositionClickListener) holder.deleteLayout.getTag()).setPosition(position);
                        ((PositionClickListener) holder.funcIcon.getTag()).setPosition(position);
                        ((PositionClickListener) holder.checkBox.getTag()).setPosition(position);
                    }
                    //广告
                    if (holder != null && holder.extraText != null && holder.extraText.getTag() != null) {
                        ((PositionClickListener) holder.extraText.getTag()).setPosition(position);
                    }
                    // A recycled view that carried the open strip now shows a different item, so
                    // the selection is dropped instead of moving to the wrong row.
                    if (holder == selectedHolder) {
                        clearSelection();
                    }
                }

                // A null name is shown as an empty string.
                String name = item.name == null ? "" : item.name;
                // Type 16781313 is the search-result type (see the case label below): the first
                // match of item.pattern in the name is coloured. When the TextView's current text
                // is a SpannableStringBuilder, it is cleared of spans and text and refilled rather
                // than replaced.
                if (item.type == 16781313) {
                    CharSequence charSequence = holder.nameText.getText();
                    SpannableStringBuilder builder;
                    String tmp = name.toLowerCase();
                    if (charSequence != null && charSequence instanceof SpannableStringBuilder) {
                        builder = (SpannableStringBuilder) charSequence;
                        builder.clearSpans();
                        builder.clear();
                        builder.append(name);
                    } else {
                        builder = new SpannableStringBuilder(name);
                    }
                    String pattern = item.pattern;
                    if (pattern != null && pattern.length() > 0) {
                        // Only the name is lower-cased, so matching ignores case only when the
                        // pattern is already lower case. Example: name "Report.PDF" with pattern
                        // "pdf" gives tmp "report.pdf" and index 7, so the span covers characters
                        // 7 to 10, which is "PDF".
                        int index = tmp.indexOf(pattern);
                        if (index != -1) {
                            builder.setSpan(new ForegroundColorSpan(AppContext.getInstance().getContext().getResources().getColor(R.color.ui_color_blue_ff179cd8)),
                                    index, index + pattern.length(),
                                    SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                    }
                    holder.nameText.setText(builder);
                } else if (item.type == 269488144) {
                    // Rows of type 269488144 show no name. Their content comes from the ad block
                    // further down.
                    holder.nameText.setText("");
                } else {
                    holder.nameText.setText(name);
                }
                holder.sizeText.setText(item.size == null ? "" : item.size);
                holder.dateText.setText(item.date == null ? "" : item.date);

                //是否在编辑模式中
                if (callback.isSelectionMode()) {
                    if (item.type == 1 || item.type == 257) {
                        setViewVisible(holder.favorIcon, true);
                        if (item.isFavorite) holder.favorIcon.setImageResource(R.drawable._30500_fb_favorite_edit);
                        else holder.favorIcon.setImageResource(R.drawable._30500_fb_unfavorite);
                    } else {
                        setViewVisible(holder.favorIcon, false);
                    }

                    if (item.type != 256) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.checkBox.setChecked(item.checked);
                    } else {
                        holder.checkBox.setVisibility(View.GONE);
                    }
                } else {
                    setViewVisible(holder.favorIcon, false);
                    holder.checkBox.setVisibility(View.GONE);
                }

                // Clears any background that loadThumbnail may have put on this recycled icon for
                // an earlier item.
                holder.icon.setBackgroundDrawable(null);
                // Outside selection mode, exactly one of these is true: the selected row shows its
                // strip and every other row shows its function icon. In selection mode, both are
                // false.
                boolean hasFunc = !callback.isSelectionMode() && selectedHolder != holder;
                boolean hasFuncLayout = !callback.isSelectionMode() && selectedHolder == holder;

                if (!AppContext.getInstance().getAccountManager().isGuest()) {
                    // Example: with account "acct" and item path "/a.pdf", this gives
                    // CloudConfig.BASE_DIR + "Tmp/全部文件/acct/a.pdf". The type cases below check
                    // whether that local copy exists.
                    localPath = CloudConfig.BASE_DIR + "Tmp/全部文件/" + AppContext.getInstance().getAccountManager().getAccountName() + item.path;
                }

                // Each case sets the visibility of the sub-views it relies on, because the holder
                // may last have been bound to an item of another type. Sub-views a case leaves
                // alone keep their earlier state.
                switch (item.type) {
                    // Types 0, 16, 65552 and 1048592 use the folder icon and show the file count
                    // instead of a size. Only 16 and 65552 can show the function controls.
                    case 0:
                        setViewVisible(holder.searchLayout, false);
                        setViewVisible(holder.commonLayout, true);
                        setViewVisible(holder.sizeText, false);
                        setViewVisible(holder.funcIcon, false);
                        setViewVisible(holder.funcLayout, false);
                        holder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
                        setViewVisible(holder.favoriteLittleIcon, false);
                        setViewVisible(holder.fileCountText, true);
                        holder.fileCountText.setText(item.fileCount + "");
                        holder.icon.setImageResource(R.drawable._30500_fb_file_dir);
                        break;
                    case 16:
                        setViewVisible(holder.searchLayout, false);
                        setViewVisible(holder.commonLayout, true);
                        setViewVisible(holder.sizeText, false);
                        setViewVisible(holder.funcIcon, hasFunc);
                        setViewVisible(holder.funcLayout, hasFuncLayout);
                        setViewVisible(holder.favoriteLayout, false);
                        setViewVisible(holder.shareLayout, false);
                        holder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
                        setViewVisible(holder.favoriteLittleIcon, false);
                        setViewVisible(holder.fileCountText, true);
                        holder.fileCountText.setText(item.fileCount + "");
                        holder.icon.setImageResource(R.drawable._30500_fb_file_dir);
                        break;
                    // Type 256 swaps the whole common layout for the search layout, which shows
                    // only the item's path.
                    case 256:
                        setViewVisible(holder.searchLayout, true);
                        setViewVisible(holder.commonLayout, false);
                        holder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
                        setViewVisible(holder.favoriteLittleIcon, false);
                        holder.searchPath.setText(item.path == null ? "" : item.path);
                        setViewVisible(holder.fileCountText, false);
                        break;
                    // Type 257 shows the function controls and reflects the favourite flag in both
                    // the strip icon and the small badge.
                    case 257:
                        setViewVisible(holder.searchLayout, false);
                        setViewVisible(holder.commonLayout, true);
                        setViewVisible(holder.sizeText, true);
                        setViewVisible(holder.funcIcon, hasFunc);
                        setViewVisible(holder.funcLayout, hasFuncLayout);
                        loadThumbnail(holder.icon, item.path);

                        if (item.isFavorite) holder.favoriteIcon.setImageResource(R.drawable._30500_fb_func_favorite);
                        else holder.favoriteIcon.setImageResource(R.drawable._30500_fb_func_unfavorite);
                        holder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
                        setViewVisible(holder.favoriteLittleIcon, item.isFavorite);
                        setViewVisible(holder.fileCountText, false);
                        break;
                    case 4097: {
                        setViewVisible(holder.searchLayout, false);
                        setViewVisible(holder.commonLayout, true);
                        setViewVisible(holder.sizeText, true);
                        // An upload value of 65553 hides both function controls whatever hasFunc
                        // and hasFuncLayout say. The same rule appears in the 4112, 69633 and
                        // 69648 cases.
                        if (item.upload == 65553) {
                            setViewVisible(holder.funcIcon, false);
                            setViewVisible(holder.funcLayout, false);
                        } else {
                            setViewVisible(holder.funcIcon, hasFunc);
                            setViewVisible(holder.funcLayout, hasFuncLayout);
                        }
                        setViewVisible(holder.favoriteLayout, false);
                        setViewVisible(holder.shareLayout, false);
                        // The small badge uses the download-success drawable and is shown only
                        // when localPath names an existing regular file. It stays hidden for a
                        // directory or a missing path.
                        File localFile = new File(localPath);
                        if (localFile.isDirectory() || !localFile.exists()) {
                            setViewVisible(holder.favoriteLittleIcon, false);
                            holder.favoriteLittleIcon.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
                        } else {
                            setViewVisible(holder.favoriteLittleIcon, true);
                            holder.favoriteLittleIcon.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
                        }
                        setViewVisible(holder.fileCountText, false);
                        loadThumbnail(holder.icon, item.path);
                        break;
                    }
                    case 4112:
                        setViewVisible(holder.searchLayout, false);
                        setViewVisible(holder.commonLayout, true);
                        setViewVisible(holder.sizeText, false);
                        if (item.upload == 65553) {
                            setViewVisible(holder.funcIcon, false);
                            setViewVisible(holder.funcLayout, false);
                        } else {
                            setViewVisible(holder.funcIcon, hasFunc);
                            setViewVisible(holder.funcLayout, hasFuncLayout);
                        }
                        setViewVisible(holder.favoriteLayout, false);
                        setViewVisible(holder.shareLayout, false);
                        holder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
                        setViewVisible(holder.favoriteLittleIcon, false);
                        setViewVisible(holder.fileCountText, false);
                        holder.icon.setImageResource(R.drawable._30500_fb_file_dir);
                        break;
                    case 65537: {
                        setViewVisible(holder.searchLayout, false);
                        setViewVisible(holder.commonLayout, true);
                        setViewVisible(holder.sizeText, true);
                        setViewVisible(holder.funcIcon, hasFunc);
                        setViewVisible(holder.funcLayout, hasFuncLayout);
                        setViewVisible(holder.favoriteLayout, false);
                        setViewVisible(holder.shareLayout, false);
                        File localFile = new File(localPath);
                        if (localFile.isDirectory() || !localFile.exists()) {
                            setViewVisible(holder.favoriteLittleIcon, false);
                            holder.favoriteLittleIcon.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
                        } else {
                            setViewVisible(holder.favoriteLittleIcon, true);
                            holder.favoriteLittleIcon.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
                        }
                        setViewVisible(holder.fileCountText, false);
                        // This forces the checkbox visible even outside selection mode, overriding
                        // the GONE set earlier in this method.
                        holder.checkBox.setVisibility(View.VISIBLE);
                        loadThumbnail(holder.icon, item.path);
                        break;
                    }
                    case 65552:
                        setViewVisible(holder.searchLayout, false);
                        setViewVisible(holder.commonLayout, true);
                        setViewVisible(holder.sizeText, false);
                        setViewVisible(holder.funcIcon, hasFunc);
                        setViewVisible(holder.funcLayout, hasFuncLayout);
                        setViewVisible(holder.favoriteLayout, false);
                        setViewVisible(holder.shareLayout, false);
                        holder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
                        setViewVisible(holder.favoriteLittleIcon, false);
                        setViewVisible(holder.fileCountText, true);
                        holder.fileCountText.setText(item.fileCount + "");
                        // INVISIBLE rather than GONE: the checkbox is hidden but still takes up
                        // its space in the row.
                        holder.checkBox.setVisibility(View.INVISIBLE);
                        holder.icon.setImageResource(R.drawable._30500_fb_file_dir);
                        break;
                    case 69633: {
                        setViewVisible(holder.searchLayout, false);
                        setViewVisible(holder.commonLayout, true);
                        setViewVisible(holder.sizeText, true);
                        if (item.upload == 65553) {
                            setViewVisible(holder.funcIcon, false);
                            setViewVisible(holder.funcLayout, false);
                        } else {
                            setViewVisible(holder.funcIcon, hasFunc);
                            setViewVisible(holder.funcLayout, hasFuncLayout);
                        }
                        setViewVisible(holder.favoriteLayout, false);
                        setViewVisible(holder.shareLayout, false);
                        File localFile = new File(localPath);
                        if (localFile.isDirectory() || !localFile.exists()) {
                            setViewVisible(holder.favoriteLittleIcon, false);
                            holder.favoriteLittleIcon.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
                        } else {
                            setViewVisible(holder.favoriteLittleIcon, true);
                            holder.favoriteLittleIcon.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
                        }
                        setViewVisible(holder.fileCountText, false);
                        loadThumbnail(holder.icon, item.path);
                        break;
                    }
                    case 69648:
                        setViewVisible(holder.searchLayout, false);
                        setViewVisible(holder.commonLayout, true);
                        setViewVisible(holder.sizeText, false);
                        if (item.upload == 65553) {
                            setViewVisible(holder.funcIcon, false);
                            setViewVisible(holder.funcLayout, false);
                        } else {
                            setViewVisible(holder.funcIcon, hasFunc);
                            setViewVisible(holder.funcLayout, hasFuncLayout);
                        }
                        setViewVisible(holder.favoriteLayout, false);
                        setViewVisible(holder.shareLayout, false);
                        holder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
                        setViewVisible(holder.favoriteLittleIcon, false);
                        setViewVisible(holder.fileCountText, false);
                        holder.icon.setImageResource(R.drawable._30500_fb_file_dir);
                        break;
                    // Type 1048577 shows the size and a thumbnail, but never the function controls
                    // or the favourite badge.
                    case 1048577:
                        setViewVisible(holder.searchLayout, false);
                        setViewVisible(holder.commonLayout, true);
                        setViewVisible(holder.sizeText, true);
                        setViewVisible(holder.funcIcon, false);
                        setViewVisible(holder.funcLayout, false);
                        setViewVisible(holder.favoriteLayout, false);
                        setViewVisible(holder.shareLayout, false);
                        setViewVisible(holder.fileCountText, false);
                        holder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
                        setViewVisible(holder.favoriteLittleIcon, false);
                        loadThumbnail(holder.icon, item.path);
                        break;
                    case 1048592:
                        setViewVisible(holder.searchLayout, false);
                        setViewVisible(holder.commonLayout, true);
                        setViewVisible(holder.sizeText, false);
                        setViewVisible(holder.funcIcon, false);
                        setViewVisible(holder.funcLayout, false);
                        holder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
                        setViewVisible(holder.favoriteLittleIcon, false);
                        setViewVisible(holder.fileCountText, true);
                        holder.fileCountText.setText(item.fileCount + "");
                        holder.icon.setImageResource(R.drawable._30500_fb_file_dir);
                        break;
                    // Type 16777473 keeps the function controls but hides the favourite, rename
                    // and share buttons in its strip.
                    case 16777473:
                        setViewVisible(holder.searchLayout, false);
                        setViewVisible(holder.commonLayout, true);
                        setViewVisible(holder.sizeText, true);
                        setViewVisible(holder.funcIcon, hasFunc);
                        setViewVisible(holder.funcLayout, hasFuncLayout);
                        setViewVisible(holder.favoriteLayout, false);
                        setViewVisible(holder.renameLayout, false);
                        setViewVisible(holder.shareLayout, false);
                        holder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
                        setViewVisible(holder.favoriteLittleIcon, false);
                        setViewVisible(holder.fileCountText, false);
                        loadThumbnail(holder.icon, item.path);
                        break;
                    case 16781313://文件搜索
                        setViewVisible(holder.searchLayout, false);
                        setViewVisible(holder.commonLayout, true);
                        setViewVisible(holder.sizeText, true);
                        setViewVisible(holder.funcIcon, false);
                        setViewVisible(holder.funcLayout, false);
                        holder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
                        setViewVisible(holder.favoriteLittleIcon, false);
                        setViewVisible(holder.fileCountText, false);
                        loadThumbnail(holder.icon, item.path);
                        break;
                    // The framework attribute constant android.R.attr.label is used as a type
                    // value. Its rows always show the favour icon with the edit drawable, whatever
                    // the selection mode.
                    case android.R.attr.label:
                        setViewVisible(holder.searchLayout, false);
                        setViewVisible(holder.commonLayout, true);
                        setViewVisible(holder.sizeText, true);
                        setViewVisible(holder.funcIcon, false);
                        setViewVisible(holder.funcLayout, false);
                        loadThumbnail(holder.icon, item.path);
                        setViewVisible(holder.favorIcon, true);
                        holder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
                        setViewVisible(holder.favoriteLittleIcon, item.isFavorite);
                        setViewVisible(holder.fileCountText, false);
                        holder.favorIcon.setImageResource(R.drawable._30500_fb_favorite_edit);
                        break;
                    // Ad-type rows get no file content. Only the ad block below affects them.
                    case 269488144:
                        break;
                    // Every other type gets the full strip, with favourite and share shown. The
                    // strip's favourite drawable and the small badge follow isFavorite.
                    default:
                        setViewVisible(holder.searchLayout, false);
                        setViewVisible(holder.commonLayout, true);
                        setViewVisible(holder.sizeText, true);
                        setViewVisible(holder.funcIcon, hasFunc);
                        setViewVisible(holder.funcLayout, hasFuncLayout);
                        setViewVisible(holder.favoriteLayout, true);
                        if (item.isFavorite) holder.favoriteIcon.setImageResource(R.drawable._30500_fb_func_favorite);
                        else holder.favoriteIcon.setImageResource(R.drawable._30500_fb_func_unfavorite);
                        holder.favoriteLittleIcon.setImageResource(R.drawable._30500_fb_favorite_little);
                        setViewVisible(holder.favoriteLittleIcon, item.isFavorite);
                        setViewVisible(holder.shareLayout, true);
                        setViewVisible(holder.fileCountText, false);
                        loadThumbnail(holder.icon, item.path);
                        break;
                }

                if (holder.rootLayout != null) {
                    //展示广告
                    if (holder.rootLayout.getChildCount() > 0) {
                        // The container is emptied first so that a recycled row does not keep an
                        // ad or a skip label from the row it showed before.
                        holder.rootLayout.removeAllViews();
                    }
                    if (adView != null && nativeAd != null) {
                        if (position == 0) { //只有第一个位置才添加广告
                            // The ad is attached only when ads are allowed and currently shown,
                            // the user is not a VIP, and the configured ad source equals
                            // FoxitConstants.AD_SOURCE_GDT. Otherwise the container is hidden.
                            if (AppContext.getInstance().getAdConfig().isAdAllowed() && AppContext.getInstance().getAdConfig().isShowAd() && !AppContext.getInstance().getAccountManager().isVip() && FoxitConstants.AD_SOURCE_GDT.equals(AppContext.getInstance().getAdConfig().getAdSource())) {
                                // A view can have only one parent, and addView throws
                                // IllegalStateException for a view that already has one. Clearing
                                // the old parent therefore detaches the shared ad, together with
                                // anything else in that parent, before it moves here.
                                ViewGroup adParent = (ViewGroup) adView.getParent();
                                if (adParent != null) {
                                    adParent.removeAllViews();
                                }
                                holder.rootLayout.addView(adView);
                                // The skip label is added after the ad, so as the later child it
                                // is drawn on top of it.
                                holder.rootLayout.addView(holder.extraText);
                                // Rendering is posted to the current activity's UI thread.
                                // onRenderSuccess or onRenderFail reports the outcome.
                                AppContext.getInstance().getActivityManager().getCurrentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adView.render();
                                    }
                                });
                                Log.i("fx_ad", "onADLoaded" + ", video info: " + describeAd(adView) + "当前的位置是哪个：====" + position);
                                setViewVisible(holder.rootLayout, true);
                            } else {
                                if (holder.rootLayout.getChildCount() > 0) {
                                    holder.rootLayout.removeAllViews();
                                }
                                LogUtil.log("fx_update","fx_update++++++++++0");
                                setViewVisible(holder.rootLayout, false);
                            }
                        } else {
                            if (holder.rootLayout.getChildCount() > 0) {
                                holder.rootLayout.removeAllViews();
                            }
                            LogUtil.log("fx_update","fx_update++++++++++1");
                            setViewVisible(holder.rootLayout, false);
                        }
                    } else {
                        if (holder.rootLayout.getChildCount() > 0) {
                            holder.rootLayout.removeAllViews();
                        }
                        LogUtil.log("fx_update","fx_update++++++++++2");
                        setViewVisible(holder.rootLayout, false);
                    }

                    // 广告没加载上来也必须置为false
                    if (!(adLoaded && AppContext.getInstance().getAdConfig().isShowAd())) {
                        if (holder.rootLayout.getChildCount() > 0) {
                            holder.rootLayout.removeAllViews();
                        }
                        LogUtil.log("fx_update","fx_update++++++++++3");
                        setViewVisible(holder.rootLayout, false);
                    }
                }
            }
        }
        // On a fresh inflate this is the new view. On reuse, it is the recycled view it was given.
        return convertView;
    }

    /**
     * Takes the text after the last dot, lower-cased, and compares it with "ofd". Example:
     * "docs/a.OFD" gives "ofd" and returns true. A path with no dot makes lastIndexOf return -1,
     * so the whole path is compared.
     */
    public static boolean isOfdFile(String filePath) {
        String fileType = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length()).toLowerCase();
        return fileType != null && fileType.length() != 0 && "ofd".equals(fileType);
    }

    /**
     * OFD files try the thumbnail cache and fall back to the OFD icon. For other files,
     * getIconResource returning -1 means the file gets a thumbnail, with the PDF icon as the
     * placeholder. Any other value is used directly as the icon. A thumbnail that is not ready yet
     * is reported later through iconLoadCallback.
     */
    private void loadThumbnail(ImageView icon, String path) {
        if (FileListAdapter2.isOfdFile(path)) {
            Bitmap bitmap = ThumbnailLoader.getInstance().getThumbnail(path, iconLoadCallback);
            if (bitmap != null) {
                // A real thumbnail is framed by the PDF background drawable. getView clears that
                // background again before binding the next item.
                icon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable._9_30500_fb_file_pdf_bg));
                icon.setImageBitmap(bitmap);
            } else {
                icon.setImageResource(R.drawable._30800_fb_file_ofd);
            }
            return;
        }
        int resId = getIconResource(path);
        if (resId == -1) {

            Bitmap bitmap = ThumbnailLoader.getInstance().getThumbnail(path, iconLoadCallback);
            if (bitmap == null) {
                icon.setImageResource(R.drawable._30500_fb_file_pdf);
            } else {
                icon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable._9_30500_fb_file_pdf_bg));
                icon.setImageBitmap(bitmap);
            }
        } else {
            icon.setImageResource(resId);
        }
    }

    /**
     * Closes the previously open strip, if any, before opening this one, so at most one row shows
     * its strip. It then puts the callback into selection mode.
     */
    private void selectHolder(ViewHolder viewHolder) {
        if (selectedHolder != null) {
            selectedHolder.funcLayout.setVisibility(View.GONE);
            selectedHolder.funcIcon.setVisibility(View.VISIBLE);
        }
        viewHolder.funcLayout.setVisibility(View.VISIBLE);
        viewHolder.funcIcon.setVisibility(View.GONE);
        selectedHolder = viewHolder;
        callback.setSelectionMode(true);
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
     * Uses GONE rather than INVISIBLE, so hidden views give up their space. Null views are
     * skipped.
     */
    private void setViewVisible(View view, boolean show) {
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Delegates to ThumbnailLoader with the caller's own callback instead of iconLoadCallback.
     */
    public void requestIcon(String path, FileItemCallback callback) {
        ThumbnailLoader.getInstance().requestThumbnail(path, callback);
    }

    //广点通原生广告  刷新广告展示：通过 NativeExpressAD 的 loadAD 方法即可。
    @Override
    public void reset() {
        try {
            if (nativeAd == null) {
                if (EasyPermissions.hasPermissions(context, PermissionHelper.REQUIRED_PERMISSIONS)) {
                    Log.w("fx_ad", "第一次获取到的广告");
                    nativeAd = new NativeExpressAD(AppContext.getInstance().getActivityManager().getCurrentActivity(), new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                            "YOUR_GDT_APP_ID",
                            "YOUR_GDT_POS_ID",
                            this);
                    nativeAd.loadAD(1);
                    AppMain.instance.initialized = false;
                }
            } else {
                Log.w("fx_ad", "第二次获取到的广告");
                if (AppMain.instance.initialized) {
                    Log.w("fx_ad", "第三次获取到的广告");
                    AppMain.instance.initialized = false;
                    nativeAd = new NativeExpressAD(AppContext.getInstance().getActivityManager().getCurrentActivity(), new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                            "YOUR_GDT_APP_ID",
                            "YOUR_GDT_POS_ID",
                            this);
                    nativeAd.loadAD(1);
                }
            }
        } catch (NumberFormatException e) {
            Log.w("fx_ad", "ad size invalid.");
        }
    }

    /**
     * Builds a log string from the ad's bound data, or returns null when either the view or its
     * data is missing. Pattern type 2 also appends the video player's state through describeVideo.
     */
    private String describeAd(NativeExpressADView ad) {
        if (ad == null) {
            return null;
        }
        AdData adData = ad.getBoundData();
        if (adData != null) {
            StringBuilder info = new StringBuilder();
            info.append("title:").append(adData.getTitle()).append(",")
                    .append("desc:").append(adData.getDesc()).append(",")
                    .append("patternType:").append(adData.getAdPatternType());
            if (adData.getAdPatternType() == 2) {
                info.append(", video info: ").append(describeVideo(adData.getProperty(AdData.VideoPlayer.class)));
            }
            return info.toString();
        }
        return null;
    }

    /**
     * Formats the state, duration and current position as {state:..,duration:..,position:..}, or
     * returns null when there is no player.
     */
    private String describeVideo(AdData.VideoPlayer videoPlayer) {
        if (videoPlayer == null) {
            return null;
        } else {
            StringBuilder videoInfo = new StringBuilder();
            videoInfo.append("{state:")
                    .append(videoPlayer.getVideoState()).append(",")
                    .append("duration:")
                    .append(videoPlayer.getDuration()).append(",")
                    .append("position:")
                    .append(videoPlayer.getCurrentPosition())
                    .append("}");
            return videoInfo.toString();
        }
    }

    @Override
    public void onNoAD(AdError error) {

    }

    @Override
    public void onADLoaded(List<NativeExpressADView> adList) {
        Log.i("fx_ad", "onADLoaded");
        // 释放前一个展示的NativeExpressADView的资源
        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        adView = adList.get(0);

        AppContext.getInstance().getAdConfig().setAdClosedDate("");

        StatisticAgent.getInstance().onEvent(AppContext.getInstance().getContext(), "TECENTCONTENTAD_SHOW");
        adLoaded = true;
        notifyDataSetChanged();
    }

    @Override
    public void onRenderFail(NativeExpressADView adView) {
        Log.i("fx_ad", "onRenderFail");
        adLoaded = false;
        // 释放前一个展示的NativeExpressADView的资源
        if (FileListAdapter2.adView != null) {
            FileListAdapter2.adView.destroy();
            FileListAdapter2.adView = null;
        }
        nativeAd = null;
    }

    @Override
    public void onRenderSuccess(NativeExpressADView adView) {
        Log.i("fx_ad", "onRenderSuccess");
    }

    @Override
    public void onADExposure(NativeExpressADView adView) {
        Log.i("fx_ad", "onADExposure");
    }

    @Override
    public void onADClicked(NativeExpressADView adView) {
        Log.i("fx_ad", "onADClicked");
        // Only records a click event. Navigation is left to the ad SDK.
        StatisticAgent.getInstance().onEvent(AppContext.getInstance().getContext(), "TECENTCONTENTAD_CLICK");
    }

    @Override
    public void onADClosed(NativeExpressADView adView) {
        AppContext.getInstance().getAdConfig().setShowAd(false);
        adLoaded = false;
        notifyDataSetChanged();
        java.text.SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        java.util.Date now = new Date();
        String date = formatter.format(now);
        AppContext.getInstance().getAdConfig().setAdClosedDate(date);

        LogUtil.log("fx_ad","广告关闭了+++++++++++++++++++++++++++");
        ((LocalModule) AppContext.getInstance().getModule("local")).onAdRemoved();

        if (FileListAdapter2.adView != null) {
            FileListAdapter2.adView.destroy();
            FileListAdapter2.adView = null;
        }
        notifyDataSetChanged();
        notifyDataSetInvalidated();

        LogUtil.log("fx_ad", "nativeExpressADView设置为null");
    }

    @Override
    public void onADLeftApplication(NativeExpressADView adView) {
        Log.i("fx_ad", "onADLeftApplication");
    }

    @Override
    public void onADOpenOverlay(NativeExpressADView adView) {
        Log.i("fx_ad", "onADOpenOverlay");
    }

    @Override
    public void onADCloseOverlay(NativeExpressADView adView) {
        Log.i("fx_ad", "onADCloseOverlay");
    }
}
