/*
 * Shows the items of a FileDataSource in an Android ListView and tracks which of them are
 * selected. It keeps the selection state (checkedItems, two counters and the allChecked flag)
 * matched to each item's checked field, and reports every change through
 * dataSource.onCheckStateChanged. Row clicks either toggle a check through adapterCallback or go
 * to the data source. Before the data source handles a click on an item whose type has bit 0x10
 * set, the first visible position is pushed so setFilter can restore it later. Adapters get their
 * context, items, mode and row-button handlers from adapterCallback, and most changes end in
 * refresh(true), which notifies the adapter and removes duplicate items from the data source's
 * list in place.
 */
package com.ralderia.view.filebrowser.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.view.filebrowser.FB_FileDisplayStyle;
import com.ralderia.view.filebrowser.FileActionListener;
import com.ralderia.view.filebrowser.FileBrowserView;
import com.ralderia.view.filebrowser.FileDataSource;
import com.ralderia.view.filebrowser.FileEventListener;
import com.ralderia.view.filebrowser.FileExtra;
import com.ralderia.view.filebrowser.FileItemCallback;
import com.ralderia.view.filebrowser.FileItemListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Stack;

public class FileListView implements FileBrowserView {
    private Context context;
    private ListView listView;
    private FileDataSource dataSource;
    private FileExtra fileExtra;
    private AbstractFileAdapter adapter;

    /**
     * Passed to onCheckStateChanged. onItemCheckChanged picks which counter to change by bit 1 of
     * the item type, and setSelectionMode, toggleSelectAll and clearSelection reset both to zero.
     */
    private int selectedFileCount;
    private int selectedFolderCount;
    /**
     * Items in the order they were checked. getCheckedItems returns this same list, so callers see
     * later changes to it.
     */
    private final List<FileItem> checkedItems = new ArrayList<FileItem>();

    private boolean selectionMode;
    private boolean allChecked;
    /**
     * While true, a touch-down clears the adapter's selection and swallows the whole gesture. Only
     * the callback's setSelectionMode writes it, setting it false.
     */
    private boolean pendingRefresh;
    /**
     * Holds first-visible positions pushed before a click is handed to the data source. setFilter
     * pops one when the new filter text is a prefix of the old one.
     */
    private final Stack<Integer> scrollPositionStack = new Stack<Integer>();
    private String filterText;
    private FileItemListener listener;

    /**
     * When true, checking a new item unchecks the earlier one and takes its place in checkedItems.
     */
    private boolean singleSelect = false;
    /**
     * Set when a touch-down is swallowed, so that the matching ACTION_UP or ACTION_CANCEL is
     * swallowed too.
     */
    private boolean touchConsumed;
    private String currentPath;
    private final FileComparator comparator = new FileComparator();
    private FileEventListener eventListener;

    /**
     * The list view must exist before setDisplayStyle, because that method calls
     * listView.setAdapter.
     */
    public FileListView(Context context, FileDataSource dataSource) {
        this.context = context;
        this.dataSource = dataSource;

        initListView();
        setDisplayStyle(FB_FileDisplayStyle.List);
    }

    private void initListView() {
        listView = new ListView(context);
        // -1 is MATCH_PARENT, so the list fills its parent in both directions.
        listView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        listView.setCacheColorHint(context.getResources().getColor(R.color.ui_color_translucent));
        listView.setDivider(new ColorDrawable(context.getResources().getColor(R.color.ui_color_grey_ffe1e1e1)));
        // The one-dp divider is converted to pixels for the current display.
        listView.setDividerHeight(AppContext.getInstance().getDisplay().dp2px(1.0F));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AbstractFileAdapter adapter = (AbstractFileAdapter) parent.getAdapter();

                if (adapter != null) {
                    FileItem item = (FileItem) adapter.getItem(position);

                    if (item != null) {
                        // In selection mode, type 65552 skips this branch and is handled as a
                        // plain click below. Type 256 is ignored entirely.
                        if (selectionMode && item.type != 65552) {
                            if (item.type == 256) {
                                return;
                            }

                            // Non-zero types with bit 0x10 clear flip their check. For example, a
                            // type-1 item with checked false calls onItemCheckChanged(true, ...).
                            if ((item.type & 0x10) == 0 && item.type != 0) {
                                adapterCallback.onItemCheckChanged(!item.checked, position, item);
                            } else {
                                // 文件夹不可选中
                                int firstPosition = listView.getFirstVisiblePosition();
                                // Saving the scroll position before the data source acts lets a
                                // later setFilter scroll back to it.
                                scrollPositionStack.push(firstPosition);
                                dataSource.onItemClick(view, item);
                            }
                        } else {
                            // Outside selection mode, every item goes to dataSource.onItemClick.
                            // Only types with bit 0x10 set save the scroll position first.
                            if ((item.type & 0x10) != 0) {
                                int firstPosition = listView.getFirstVisiblePosition();
                                scrollPositionStack.push(firstPosition);
                            }

                            dataSource.onItemClick(view, item);
                        }
                    }
                }
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (MotionEventCompat.getActionMasked(event)) {
                    case MotionEvent.ACTION_DOWN:
                        // The down event is consumed and touchConsumed is set, so the ListView
                        // never sees a partial gesture.
                        if (pendingRefresh) {
                            adapter.clearSelection();
                            touchConsumed = true;
                            return true;
                        }
                        // fall through
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A down without pendingRefresh also lands here. touchConsumed is false
                        // then, so the event passes through. After a swallowed down, the next up
                        // or cancel is swallowed and the flag is reset for the next gesture.
                        if (touchConsumed) {
                            touchConsumed = false;
                            return true;
                        }
                        return false;
                }
                return false;
            }
        });
    }

    @Override
    public View getView() {
        return listView;
    }

    /**
     * Each branch re-attaches the current adapter when it passes the instanceof check, and
     * otherwise builds a new one around the shared adapterCallback. Selection state therefore
     * lives in this class and the data source, not in the adapter.
     */
    public void setDisplayStyle(FB_FileDisplayStyle style) {
        switch (style) {
            case Thumb:
                if (adapter != null && adapter instanceof ThumbAdapter) {
                    listView.setAdapter(adapter);
                } else {
                    adapter = new ThumbAdapter(adapterCallback);
                    listView.setAdapter(adapter);
                }
                break;
            case List:
            default:
                if (adapter != null && adapter instanceof FileListAdapter2) {
                    listView.setAdapter(adapter);
                } else {
                    adapter = new FileListAdapter(adapterCallback);
                    listView.setAdapter(adapter);
                }
                break;
        }
    }

    @Override
    public FileExtra getFileExtra() {
        // Created on first use; every later call returns the same instance.
        if (fileExtra == null) {
            fileExtra = new FileExtra();
        }
        return fileExtra;
    }

    @Override
    public void setSelectionMode(boolean selectionMode) {
        // Leaving selection mode unchecks every item in the data source. Entering it keeps
        // existing checks, but both counters are zeroed and the listener is told nothing is
        // checked either way.
        this.selectionMode = selectionMode;
        if (!selectionMode) {
            checkedItems.clear();

            for (FileItem item : dataSource.getItems()) {
                item.checked = false;
            }
        }
        selectedFileCount = 0;
        selectedFolderCount = 0;
        dataSource.onCheckStateChanged(false, 0, 0);
        refresh(true);
    }

    @Override
    public void setFilter(String filterTxt) {
        // True only when both texts are non-empty, they differ, and the new text is a prefix of
        // the old one. For example, "report" to "rep" gives true, while "rep" to "report" gives
        // false.
        boolean isNarrowing = false;
        if (!CommonUtil.isEmpty(filterTxt) &&
                !CommonUtil.isEmpty(filterText)) {
            isNarrowing = !filterText.equals(filterTxt) && filterText.startsWith(filterTxt);
        }
        filterText = filterTxt;
        // The filter is applied here, and refresh(true) then skips applying it a second time.
        dataSource.applyFilter(filterTxt);
        refresh(true);
        if (isNarrowing && !scrollPositionStack.empty()) {
            listView.setSelection(scrollPositionStack.pop());
        } else {
            listView.setSelection(0);
        }
        // Any filter change drops the current selection.
        clearSelection();
    }

    @Override
    public void toggleSelectAll() {
        // When allChecked is false, items with type bit 1 set are checked and counted, and other
        // items are unchecked except type 256. When it is true, every item is unchecked and
        // checkedItems stays empty. For types 1, 1 and 16, this gives selectedFileCount 2, two
        // checked items, and the third item unchecked.
        checkedItems.clear();
        List<FileItem> list = dataSource.getItems();
        selectedFileCount = 0;
        selectedFolderCount = 0;
        for (FileItem item : list) {
            if (!allChecked) {
                if ((item.type & 1) != 0) {
                    selectedFileCount++;
                    checkedItems.add(item);
                    item.checked = !allChecked;
                    continue;
                }
                if (item.type != 256) {
                    item.checked = false;  // 文件夹设置为未选中而已
                }
                continue;
            }
            item.checked = false;
        }

        // The listener gets the new state, !allChecked, before the flag itself is flipped.
        dataSource.onCheckStateChanged(!allChecked, selectedFolderCount, selectedFileCount);
        allChecked = !allChecked;
        refresh(true);
    }

    @Override
    public String getFilter() {
        // Never returns null; an unset filter reads as an empty string.
        return filterText == null ? "" : filterText;
    }

    @Override
    public void refresh(boolean ignoreFilter) {
        // Exceptions from either step are caught and dropped, so refresh never throws to its
        // callers.
        try {
            // Locks on the class object, so this block is serialized across all instances.
            synchronized (FileListView.class) {
                LogUtil.debug("fx_filelist_CRE_FILEBROWSER", "CRE_FILEBROWSER文件大小是" + dataSource.getItems().size());
                // Passing false re-applies the stored filterText before the adapter is notified.
                if (!ignoreFilter) {
                    dataSource.applyFilter(filterText);
                }
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();


                // The LinkedHashSet drops duplicates by equals and keeps first-occurrence order.
                // The list is then refilled in place, so anyone holding that list object sees the
                // result, and the adapter is notified again.
                LinkedHashSet<FileItem> temp = new LinkedHashSet<FileItem>(dataSource.getItems().size());
                temp.addAll(dataSource.getItems());
                dataSource.getItems().clear();
                dataSource.getItems().addAll(temp);
            }

            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();

        } catch (Exception e) {
        }
    }

    @Override
    public List<FileItem> getCheckedItems() {
        return checkedItems;
    }

    @Override
    public void clearSelection() {
        // Only items in checkedItems are unchecked before the list is emptied. allChecked is also
        // reset, so the next toggleSelectAll checks rather than unchecks.
        for (FileItem item : checkedItems) {
            item.checked = false;
        }
        checkedItems.clear();
        selectedFileCount = 0;
        selectedFolderCount = 0;
        allChecked = false;
        dataSource.onCheckStateChanged(allChecked, selectedFolderCount, selectedFileCount);
    }

    @Override
    public void setListener(FileItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadPath(String path) {
        // The path is stored before loading. refresh(true) then shows the newly loaded items
        // without re-applying the stored filter.
        currentPath = path;
        dataSource.loadPath(path);
        dataSource.onPathChanged(path);
        refresh(true);
    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    @Override
    public FileComparator getComparator() {
        return comparator;
    }

    @Override
    public void setFileEventListener(FileEventListener listener) {
        this.eventListener = listener;
    }

    /** The rows' buttons, handed on to the item listener and the event listener. */
    private final FileActionListener actions = new FileActionListener() {
        @Override
        public void onFavorite(FileItem item) {
            if (listener != null) {
                listener.onFavoriteClick(item);
            }
        }

        @Override
        public void onRename(FileItem item) {
            // Rename, share and delete notify both listeners, the item listener first. Favorite,
            // the menu actions and skip-ad notify only the item listener, and each listener may be
            // null.
            if (listener != null) {
                listener.onRenameClick(item);
            }
            if (eventListener != null) {
                eventListener.onItemRenamed(item);
            }
        }

        @Override
        public void onShare(FileItem item) {
            if (listener != null) {
                listener.onShareClick(item);
            }
            if (eventListener != null) {
                eventListener.onItemShared(item);
            }
        }

        @Override
        public void onDelete(FileItem item) {
            if (listener != null) {
                listener.onDeleteClick(item);
            }
            if (eventListener != null) {
                eventListener.onItemRemoved(item);
            }
        }

        @Override
        public void onItemFuncClick(FileItem item) {
            if (listener != null) {
                listener.onFolderMenuClick(item);
            }
        }

        @Override
        public void onLocalItemFuncClick(FileItem item) {
            if (listener != null) {
                listener.onFileMenuClick(item);
            }
        }

        @Override
        public void onSkipAd() {
            if (listener != null) {
                listener.onVipClick();
            }
        }
    };

    @Override
    public void refreshItemIcon(String path, FileItemCallback cb) {
        // Only a FileListAdapter can request a thumbnail. With any other adapter this does
        // nothing, and cb is never called.
        if (adapter != null && adapter instanceof FileListAdapter) {
            ((FileListAdapter) adapter).requestThumbnail(path, cb);
        }
    }

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor's setDisplayStyle passes it to a new adapter.
     */
    private AbstractFileAdapter.Callback2 adapterCallback = new AbstractFileAdapter.Callback2() {
        @Override
        public boolean onItemCheckChanged(boolean isCheck, int position, FileItem item) {
            if (item == null) {
                return false;
            }
            // isDir depends only on bit 0x10, because the masked-by-zero term is always zero.
            boolean isDir = (item.type & 0x10) != 0 || (item.type & 0) != 0;
            if (!isDir) {
                if (isCheck) {
                    //文件单选
                    if (singleSelect) {
                        if (checkedItems.size() >= 1 && !checkedItems.contains(item)) {
                            checkedItems.get(0).checked = false;
                            checkedItems.clear();
                            checkedItems.add(item);
                        }
                    }

                    if (!checkedItems.contains(item)) {
                        checkedItems.add(item);
                    }
                    // Bit 1 of the type chooses the counter: set adds to the file count, clear
                    // adds to the folder count.
                    if ((item.type & 1) != 0) {
                        selectedFileCount++;
                    } else {
                        selectedFolderCount++;
                    }
                } else {
                    // Counters drop only when the item was actually in the list, so unchecking an
                    // item that is not in it leaves the counts unchanged.
                    if (checkedItems.remove(item)) {
                        if ((item.type & 1) != 0) {
                            selectedFileCount--;
                        } else {
                            selectedFolderCount--;
                        }
                    }
                }
                item.checked = isCheck;

                int checkedItemsLength = checkedItems.size();
                // For type 257, type-256 items count toward all-checked. With 10 items, 3 of them
                // type 256, and 7 checked, 3 + 7 == 10 sets allChecked.
                if (item.type == 257) {
                    int historyCount = 0;
                    for (FileItem fileItem : getItems()) {
                        if (fileItem.type == 256) {
                            historyCount++;
                        }
                    }

                    allChecked = historyCount + checkedItemsLength == dataSource.getItems().size();
                } else {
                    allChecked = checkedItemsLength == dataSource.getItems().size();
                }

                // The view is refreshed before the data source hears the new counts.
                refresh(true);
                dataSource.onCheckStateChanged(allChecked, selectedFolderCount, selectedFileCount);
            } else {
                // Items with bit 0x10 are forced unchecked and are not added to the selection. The
                // method still returns true, and false only for a null item.
                item.checked = false;
            }

            return true;
        }

        @Override
        public FileActionListener getFileActions() {
            return actions;
        }

        @Override
        public boolean isSelectionMode() {
            return selectionMode;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public List<FileItem> getItems() {
            return dataSource.getItems();
        }

        @Override
        public void setSelectionMode(boolean selectionMode) {
            // Only clears pendingRefresh, which restores normal touch handling. The selectionMode
            // field is changed only by the outer setSelectionMode.
            pendingRefresh = false;
        }

        @Override
        public void onPathResolved(String path) {
            // A null or empty path is ignored.
            if (path == null || path.length() == 0) {
                return;
            }
            // re-bind the visible row whose path has been resolved
            int firstPosition = listView.getFirstVisiblePosition();
            int lastPosition = listView.getLastVisiblePosition();

            // Only visible rows are scanned. The child index is position minus the first visible
            // position, because ListView keeps children only for rows on screen. Passing that
            // child back to getView re-binds it in place, and only the first matching row is
            // updated.
            for (int position = firstPosition; position <= lastPosition; position++) {
                FileItem item = FileItem.class.cast(listView.getItemAtPosition(position));
                if (item != null && path.equals(item.path)) {
                    View view = listView.getChildAt(position - firstPosition);
                    adapter.getView(position, view, listView);
                    break;
                }
            }
        }
    };
}
