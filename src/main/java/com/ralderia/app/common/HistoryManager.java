/*
 * Keeps the recently opened documents as an in-memory list of HistoryItem objects, mirrored row
 * for row in a database table, and keeps the two in step. Loading reads every row newest _id
 * first, drops rows for local files that no longer exist and older duplicate rows of a path, then
 * sorts the list by last open time. Each change (add, insert, remove, clear, or a rename or delete
 * reported by the path notifier) edits the list and the table together and then calls the single
 * ChangeListener if one is set. Per-document viewer state travels in a ViewState spread over
 * integer and float columns, and a FileReaderBackend found for a path can fill or save an item
 * instead.
 */
package com.ralderia.app.common;

import android.content.ContentValues;
import android.database.Cursor;

import com.ralderia.app.AppContext;
import com.ralderia.app.data.model.BaseItem;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.DocView.ViewState;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.ralderia.view.filebrowser.adapter.FileItem;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class HistoryManager {

    /**
     * Fixed table name shared by every query, insert, update and delete in this class.
     */
    public static final String tableName = getTableName();

    private static final String getTableName() {
        return "history_1_5";
    }

    /**
     * Shared by all methods and by the path listener. getHistory hands out this same list object,
     * and HistoryItem.equals makes contains and remove match paths while ignoring case.
     */
    private final LinkedList<HistoryItem> history = new LinkedList<HistoryItem>();

    /**
     * The table is created with the database left in the open state it was found in: a closed
     * database is opened only for createTable and closed again. The path listener is registered
     * last, after the list has been filled.
     */
    public HistoryManager() {
        if (AppContext.getInstance().getDatabase().isOpen()) {
            createTable();
        } else {
            AppContext.getInstance().getDatabase().open();
            createTable();
            AppContext.getInstance().getDatabase().close();
        }

        loadHistory();
        AppContext.getInstance().getPathNotifier().addListener(pathListener);
    }

    /**
     * Reloads from the table whenever the list is empty, then returns the live list itself, so
     * changes a caller makes to it reach neither the table nor the listener.
     */
    public List<HistoryItem> getHistory() {
        if (history.isEmpty()) {
            loadHistory();
        }
        return history;
    }

    /**
     * Returns false for null. Only the prefix that belongs to the current account type counts, so
     * a path carrying the other type's prefix is handled as a local file.
     */
    private boolean isCloudPath(String path)
    {
        if(null == path)
        {
            return false;
        }

        boolean isCloudFile = false;
        if (!AccountManager.getInstance().isFxNetAccount()) {
            // Foxit cloud file
            if (path.startsWith("1;FoxitCloud;")) {
                isCloudFile = true;
            }
        } else {
            // Foxit FxNet cloud file
            if (path.startsWith("1;FxNetCloud;")) {
                isCloudFile = true;
            }
        }
        return isCloudFile;
    }

    /**
     * Rows come newest _id first, so the first row read for a path is its latest save. Example:
     * rows 7 and 3 both hold /a/x.pdf; row 7 becomes the item and row 3 is queued by _id for
     * deletion.
     */
    private void loadHistory() {
        Cursor cursor = AppContext.getInstance().getDatabase().query(tableName, null, null, null, null, null, "_id desc");
        if (cursor != null) {
            ArrayList<BaseItem> invalids = null;
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex("_path"));
                HistoryItem item = new HistoryItem();

                // Cloud paths skip the file check and are marked not found. For a local path, a
                // present file gives a found item. An absent file with storage available queues
                // the path for deletion and skips the row. With storage unavailable nothing is
                // tested, and the row is kept with the default not-missing flag.
                if (isCloudPath(path)) {
                    item.setNotFound(true);
                } else {
                    File file = new File(path);
                    if (AppFileUtil.isSDAvailable() && file.exists()) {
                        item.setNotFound(false);
                    } else if (AppFileUtil.isSDAvailable()) {
                        if (invalids == null)
                            invalids = new ArrayList<BaseItem>();
                        invalids.add(new BaseItem("_path", path));
                        continue;
                    }
                }

                item.setPath(path);
                item.setAuthor(cursor.getString(cursor.getColumnIndex("_author")));
                item.setCreateTime(cursor.getString(cursor.getColumnIndex("_create_time")));
                item.setLastModifyTime(cursor.getString(cursor.getColumnIndex("_last_modify_time")));
                item.setFileSize(cursor.getString(cursor.getColumnIndex("_file_size")));
                item.setName(cursor.getString(cursor.getColumnIndex("_name")));
                item.setLastOpenTime(cursor.getString(cursor.getColumnIndex("_last_open_time")));
                item.setSubject(cursor.getString(cursor.getColumnIndex("_subject")));
                ViewState viewState = new ViewState();
                // Columns pair with ViewState fields by this fixed mapping, not by their names:
                // fitMode sits in _layout, scrollY in _rotation, pageIndex in _page_height, and so
                // on. addToHistory and insertAt write the same pairs, so a change here must be
                // made in all three places.
                viewState.fitMode = cursor.getInt(cursor.getColumnIndex("_layout"));
                viewState.smoothScroll = (cursor.getInt(cursor.getColumnIndex("_show_image")) == 1);
                viewState.scrollY = cursor.getInt(cursor.getColumnIndex("_rotation"));
                viewState.rotation = cursor.getInt(cursor.getColumnIndex("_fit_mode"));
                viewState.zoom = cursor.getFloat(cursor.getColumnIndex("_scale"));
                viewState.scale = cursor.getFloat(cursor.getColumnIndex("_reflow_scale"));
                viewState.mirrorMode = cursor.getInt(cursor.getColumnIndex("_page_width"));
                viewState.pageIndex = cursor.getInt(cursor.getColumnIndex("_page_height"));
                viewState.pageLayout = cursor.getInt(cursor.getColumnIndex("_page_index"));
                viewState.offsetX = cursor.getInt(cursor.getColumnIndex("_page_start_x"));
                viewState.offsetY = cursor.getInt(cursor.getColumnIndex("_page_start_y"));
                viewState.viewFlags = cursor.getInt(cursor.getColumnIndex("_screen_orientation"));
                item.setViewState(viewState);

                // contains goes through HistoryItem.equals, a case-insensitive path match, so
                // /A/x.pdf and /a/x.pdf count as one entry.
                if (!history.contains(item)) {
                    history.add(item);
                } else {
                    // An older row of a path already kept: only that row goes, by its id.
                    if (invalids == null)
                        invalids = new ArrayList<BaseItem>();
                    invalids.add(new BaseItem("_id", cursor.getString(cursor.getColumnIndex("_id"))));
                }
            }
            cursor.close();

            // compareTo orders by last open time, newest first, so the final list order comes from
            // the timestamps and not from _id.
            Collections.sort(history);
            if (invalids != null)
                removeStale(invalids);
        }
    }

    /**
     * Only one listener is held, and setListener replaces any earlier one.
     */
    private ChangeListener listener;

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Clears whatever listener is set; the argument is never compared with it.
     */
    public void clearListener(ChangeListener l) {
        listener = null;
    }

    /**
     * Calls the listener without a null check, so one must be set first; the other notify points
     * skip the call when none is set.
     */
    public void notifyListener() {
        listener.onChanged();
    }

    /**
     * Uses the document source's title as the lookup path and returns null when the title is null.
     * When a backend is registered for the path, an item missing from the list is created fresh,
     * without being added to the list, and the backend fills it. Without a backend the result is
     * the listed item or null.
     */
    public HistoryItem getHistoryItem(DocumentSource docSource) {
        String path = docSource.title;
        if (path == null)
            return null;

        HistoryItem item = findByPath(path);
        FileReaderBackend backend = AppContext.getInstance().getBackendManager().findItem(path);
        if (backend != null) {
            if (item == null) {
                item = new HistoryItem(path);
            }

            backend.fillHistoryItem(docSource, item);
        }
        return item;
    }

    /**
     * An existing file is looked up by its canonical path, or by the given path if canonicalizing
     * throws. For a missing file the method returns null when storage is unavailable; otherwise it
     * searches for the given path as is. The match uses String.equals, so here, unlike in
     * HistoryItem.equals, case matters.
     */
    public HistoryItem findByPath(String path) {
        HistoryItem item = null;
        if (path != null) {
            File file = new File(path);

            if (file.exists()) {
                try {
                    path = file.getCanonicalPath();
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！"+getClass()+e.getMessage());
                    e.printStackTrace();
                }
            } else if (!AppFileUtil.isSDAvailable()) {
                return item;
            }

            for (Iterator<HistoryItem> iter = history.iterator(); iter.hasNext(); ) {
                item = iter.next();
                if (item.getPath().equals(path)) {
                    return item;
                }
            }

            item = null;
        }

        return item;
    }

    /**
     * Does nothing for a null item or path. A backend registered for the path saves the state its
     * own way; otherwise the item goes through addToHistory, which also moves it to the front.
     */
    public void updatePageState(boolean bReflow, final HistoryItem item, DocumentSource sourceDocument) {
        if (item != null && item.getPath() != null) {
            FileReaderBackend backend = AppContext.getInstance().getBackendManager().findItem(item.getPath());
            if (backend != null) {
                backend.savePageState(bReflow, item.getPath(), item, sourceDocument);
            } else {
                addToHistory(item);
            }
        }
    }

    /**
     * Moves the item to the front of the list. When it is already listed, its rows are deleted
     * first and a fresh row is inserted, so the path ends up with the newest _id, which is the row
     * loadHistory keeps. getViewState must not be null, since every field of it is read here.
     */
    public void addToHistory(HistoryItem item) {
        String path = item.getPath();
        if (history.contains(item)) {
            history.remove(item);
            AppContext.getInstance().getDatabase().delete(tableName, "_path", new String[]{path});
        }

        history.addFirst(item);

        ContentValues vals = new ContentValues();
        vals.put("_path", path);
        vals.put("_name", item.getName());
        vals.put("_create_time", item.getCreateTime());
        vals.put("_last_modify_time", item.getLastModifyTime());
        vals.put("_author", item.getAuthor());
        vals.put("_subject", item.getSubject());
        vals.put("_last_open_time", item.getLastOpenTime());
        vals.put("_file_size", item.getFileSize());
        vals.put("_layout", item.getViewState().fitMode);
        vals.put("_show_image", item.getViewState().smoothScroll ? 1 : 0);
        vals.put("_rotation", item.getViewState().scrollY);
        vals.put("_fit_mode", item.getViewState().rotation);
        vals.put("_scale", item.getViewState().zoom);
        vals.put("_reflow_scale", item.getViewState().scale);
        vals.put("_page_width", item.getViewState().mirrorMode);
        vals.put("_page_height", item.getViewState().pageIndex);
        vals.put("_page_index", item.getViewState().pageLayout);
        vals.put("_page_start_x", item.getViewState().offsetX);
        vals.put("_page_start_y", item.getViewState().offsetY);
        vals.put("_screen_orientation", item.getViewState().viewFlags);
        AppContext.getInstance().getDatabase().insert(tableName, vals);

        if (listener != null)
            listener.onChanged();
    }

    /**
     * Places the item at index and writes a fresh row. An item already listed is removed first and
     * index drops by one: for [A, B, C], insertAt(2, A) leaves [B, C], index becomes 1, and the
     * result is [B, A, C]. An index outside 0..size after that adjustment returns early, with any
     * old entry and row already deleted. Only the in-memory order follows index, since a reload
     * re-sorts by last open time.
     */
    public void insertAt(int index, HistoryItem item) {
        String path = item.getPath();
        if (history.contains(item)) {
            history.remove(item);
            AppContext.getInstance().getDatabase().delete(tableName, "_path", new String[]{path});
            index -= 1;
        }
        if (index < 0 || index > history.size())
            return;

        history.add(index, item);

        ContentValues vals = new ContentValues();
        vals.put("_path", path);
        vals.put("_name", item.getName());
        vals.put("_create_time", item.getCreateTime());
        vals.put("_last_modify_time", item.getLastModifyTime());
        vals.put("_author", item.getAuthor());
        vals.put("_subject", item.getSubject());
        vals.put("_last_open_time", item.getLastOpenTime());
        vals.put("_file_size", item.getFileSize());
        vals.put("_layout", item.getViewState().fitMode);
        vals.put("_show_image", item.getViewState().smoothScroll ? 1 : 0);
        vals.put("_rotation", item.getViewState().scrollY);
        vals.put("_fit_mode", item.getViewState().rotation);
        vals.put("_scale", item.getViewState().zoom);
        vals.put("_reflow_scale", item.getViewState().scale);
        vals.put("_page_width", item.getViewState().mirrorMode);
        vals.put("_page_height", item.getViewState().pageIndex);
        vals.put("_page_index", item.getViewState().pageLayout);
        vals.put("_page_start_x", item.getViewState().offsetX);
        vals.put("_page_start_y", item.getViewState().offsetY);
        vals.put("_screen_orientation", item.getViewState().viewFlags);
        AppContext.getInstance().getDatabase().insert(tableName, vals);

        if (listener != null)
            listener.onChanged();
    }

    /**
     * Searches from the end and removes only the first match found, while the delete removes every
     * row whose _path equals path exactly. The listener is called even when nothing matched.
     */
    public void removeByPath(String path) {
        for (int i = history.size() - 1; i >= 0; i--) {
            HistoryItem item = history.get(i);
            if (item.getPath().equals(path)) {
                history.remove(item);
                break;
            }
        }
        AppContext.getInstance().getDatabase().delete(tableName, "_path", new String[]{path});
        if (listener != null)
            listener.onChanged();
    }

    /**
     * Walks from the end so each removal leaves the indexes still to visit unchanged, deleting
     * each item's rows by path as it goes.
     */
    public void clear() {
        for (int i = history.size() - 1; i >= 0; i--) {
            HistoryItem item = history.get(i);
            history.remove(item);
            AppContext.getInstance().getDatabase().delete(tableName, "_path", new String[]{item.getPath()});
        }
        if (listener != null)
            listener.onChanged();
    }

    /**
     * The listener is called once at the end, after all queued entries have been handled.
     */
    private void removeStale(ArrayList<BaseItem> invalids) {
        // Missing files come by path: the matching in-memory item and its rows are deleted.
        // Older duplicate rows come by _id, which matches no path, so only that row is deleted.
        for (BaseItem invalid : invalids) {
            for (int i = history.size() - 1; i >= 0; i--) {
                HistoryItem item = history.get(i);
                if (item.getPath().equals(invalid.getValue())) {
                    history.remove(item);
                    break;
                }
            }

            AppContext.getInstance().getDatabase().delete(tableName, invalid.getKey(), new String[]{invalid.getValue()});
        }
        if (listener != null)
            listener.onChanged();
    }

    /**
     * Defines the columns that loadHistory reads and the save methods write. The FLOAT types back
     * the getFloat reads of _scale and _reflow_scale, and the INTEGER types back the getInt reads.
     * _id is not listed here, yet loadHistory orders and deletes by it.
     */
    private void createTable() {
        ArrayList<BaseItem> tableColumns = new ArrayList<BaseItem>();
        tableColumns.add(new BaseItem("_path", "VARCHAR"));
        tableColumns.add(new BaseItem("_name", "VARCHAR"));
        tableColumns.add(new BaseItem("_create_time", "VARCHAR"));
        tableColumns.add(new BaseItem("_last_modify_time", "VARCHAR"));
        tableColumns.add(new BaseItem("_author", "VARCHAR"));
        tableColumns.add(new BaseItem("_subject", "VARCHAR"));
        tableColumns.add(new BaseItem("_last_open_time", "VARCHAR"));
        tableColumns.add(new BaseItem("_file_size", "VARCHAR"));
        tableColumns.add(new BaseItem("_page_index", "INTEGER"));
        tableColumns.add(new BaseItem("_page_start_x", "INTEGER"));
        tableColumns.add(new BaseItem("_page_start_y", "INTEGER"));
        tableColumns.add(new BaseItem("_layout", "INTEGER"));
        tableColumns.add(new BaseItem("_show_image", "INTEGER"));
        tableColumns.add(new BaseItem("_rotation", "INTEGER"));
        tableColumns.add(new BaseItem("_fit_mode", "INTEGER"));
        tableColumns.add(new BaseItem("_scale", "FLOAT"));
        tableColumns.add(new BaseItem("_reflow_scale", "FLOAT"));
        tableColumns.add(new BaseItem("_page_width", "INTEGER"));
        tableColumns.add(new BaseItem("_page_height", "INTEGER"));
        tableColumns.add(new BaseItem("_screen_orientation", "INTEGER"));
        AppContext.getInstance().getDatabase().createTable(tableName, tableColumns);
    }

    private PathChangeListener pathListener = new PathChangeListener() {
        @Override
        public void onPathRemoved(String path) {
            // Removes only the last list entry with exactly this path, together with its rows, and
            // notifies only if such an entry was found.
            boolean changed = false;
            for (int i = history.size() - 1; i >= 0; --i) {
                HistoryItem item = history.get(i);
                if (item.getPath().equals(path)) {
                    changed = true;
                    history.remove(i);
                    AppContext.getInstance().getDatabase().delete(tableName, "_path", new String[]{item.getPath()});
                    break;
                }
            }
            if (changed && listener != null) {
                listener.onChanged();
            }
        }

        @Override
        public void onPathChanged(boolean isFolder, String newPath, String oldPath) {
            // A folder event rewrites every stored path under that folder; a file event renames
            // one entry and notifies.
            if (isFolder)
                updateFolderPaths(newPath, oldPath);
            else
                updatePath(newPath, oldPath, true);
        }
    };

    /**
     * Renames the first list entry whose path equals oldPath exactly, both in the list and in
     * every row with that _path. It returns false and leaves the table untouched when no entry
     * matches. The new name is the text after the last '/': /sdcard/a/b.pdf gives b.pdf, and a
     * path with no '/' gives the whole path, since lastIndexOf returns -1.
     */
    private boolean updatePath(String newPath, String oldPath, boolean bNotify) {
        boolean found = false;
        HistoryItem item = null;
        for (Iterator<HistoryItem> iter = history.iterator(); iter.hasNext(); ) {
            item = iter.next();
            if (item.getPath().equals(oldPath)) {
                found = true;
                break;
            }
        }

        if (!found)
            return false;

        ContentValues values = new ContentValues();
        values.put("_path", newPath);
        String newName = newPath.substring(newPath.lastIndexOf("/") + 1, newPath.length());
        values.put("_name", newName);
        AppContext.getInstance().getDatabase().update(tableName, values, "_path", new String[]{oldPath});

        item.setPath(newPath);
        item.setName(newName);

        if (listener != null && bNotify) {
            listener.onChanged();
        }
        return true;
    }

    /**
     * Walks the table rows, not the list, and rewrites each path inside oldFolderPath. Appending
     * '/' to the prefix keeps /sdcard/Doc from matching /sdcard/Docs/x.pdf. Example: with old
     * /sdcard/Docs and new /sdcard/Papers, the row /sdcard/Docs/x.pdf becomes
     * /sdcard/Papers/x.pdf. updatePath changes a row only when the list also holds that path, and
     * it runs here with notification off. The listener is called once if any row matched, and the
     * method returns false only when the query gives no cursor.
     */
    private boolean updateFolderPaths(String newFolderPath, String oldFolderPath) {
        boolean bNotify = false;

        Cursor cursor = AppContext.getInstance().getDatabase().query(tableName, null, null, null, null, null, "_id desc");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String oldFilePath = cursor.getString(cursor.getColumnIndex("_path"));
                if (oldFilePath != null && oldFilePath.startsWith(oldFolderPath + "/")) {
                    AppLogger.debug("AppHistory", "oldFilePath:" + oldFilePath);
                    String newFilePath = newFolderPath + oldFilePath.substring(oldFolderPath.length());
                    AppLogger.debug("AppHistory", "newFilePath:" + newFilePath);
                    updatePath(newFilePath, oldFilePath, false);
                    bNotify = true;
                }
            }
            cursor.close();
        } else {
            return false;
        }

        if (bNotify && listener != null) {
            listener.onChanged();
        }

        return true;
    }

    /**
     * Setters for path, name, size and last open time write both the inherited FileItem field and
     * this class's own copy, and the getters read the copies. Two items are equal when their paths
     * match ignoring case, and the natural order puts the most recently opened first.
     */
    public static final class HistoryItem extends FileItem implements Comparable {
        private String filePath = "";
        private String fileName = "";
        private String lastOpenTime = "";
        private String createTime = "";
        private String modifyTime = "";
        private String fileSize = "";
        private ViewState viewState;
        private DocumentSource document;
        private IAppFileAccess fileAccess = null;
        private String author = "UnKnown";
        private String subject = "UnKnown";
        private boolean missing = false;

        @Override
        public int compareTo(Object another) {
            return compareByLastOpen((HistoryItem) another);
        }

        /**
         * viewState stays null here, so one must be set before addToHistory or insertAt saves the
         * item.
         */
        public HistoryItem() {
            // item type code of history entries
            type = 16777473;
        }

        /**
         * Starts with a fresh ViewState. A positive default fit mode from the settings replaces
         * its initial fitMode; zero or less leaves it alone.
         */
        public HistoryItem(String path) {
            this();
            setPath(path);
            viewState = new ViewState();
            int default_fit_mode = AppContext.getInstance().getSettings().getDefaultFitMode();
            if (default_fit_mode > 0)
                viewState.fitMode = default_fit_mode;
        }

        /**
         * Stamps the inherited lastModifyTime with the current time and uses that moment,
         * formatted, as the last open time, so the new entry sorts first. An existing file gets
         * its canonical path (the raw path if that throws) and a formatted size. A missing file
         * keeps the raw path, is marked missing and keeps an empty size.
         */
        public HistoryItem(String path, String author, String subject, String create_time, String modify_time, final ViewState viewstate) {
            this();
            setAuthor(author);
            setSubject(subject);
            setCreateTime(create_time);
            setLastModifyTime(modify_time);
            lastModifyTime = System.currentTimeMillis();
            setLastOpenTime(CommonUtil.formatTime(lastModifyTime));
            setName(AppFileUtil.getFileName(path));
            createTime = create_time;
            viewState = viewstate;
            File file = new File(path);
            if (file.exists()) {
                try {
                    setPath(file.getCanonicalPath());
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！"+getClass()+e.getMessage());
                    setPath(path);
                    e.printStackTrace();
                }
                setFileSize(AppFileUtil.formatFileSize(file.length()));
                missing = false;
            } else {
                setPath(path);
                missing = true;
            }
        }

        public String getPath() {
            return this.filePath;
        }

        public void setPath(String path) {
            this.path = path;
            this.filePath = path;
        }

        public String getLastOpenTime() {
            return lastOpenTime;
        }

        public void setLastOpenTime(String time) {
            date = time;
            this.lastOpenTime = time;
        }

        public String getName() {
            return fileName;
        }

        public void setName(String name) {
            this.name = name;
            this.fileName = name;
        }

        public String getFileSize() {
            return fileSize;
        }

        public void setFileSize(String size) {
            this.size = size;
            this.fileSize = size;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getLastModifyTime() {
            return modifyTime;
        }

        public void setLastModifyTime(String lastModifyTime) {
            this.modifyTime = lastModifyTime;
        }

        public ViewState getViewState() {
            return viewState;
        }

        public void setViewState(ViewState viewState) {
            this.viewState = viewState;
        }

        public void setNotFound(boolean missing) {
            this.missing = missing;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || !(obj instanceof HistoryItem))
                return false;
            HistoryItem item = (HistoryItem) obj;
            return filePath.equalsIgnoreCase(item.filePath);
        }

        /**
         * Parses both last open times with the shared date-time format and compares the other
         * item's date with this one, so a later time sorts earlier. Text that cannot be parsed,
         * such as the initial empty string, throws ParseException, and the pair then compares as
         * 0.
         */
        public int compareByLastOpen(HistoryItem another) {
            int result = 0;
            try {
                Date date = CommonUtil.getDateTimeFormat().parse(lastOpenTime);
                result = CommonUtil.getDateTimeFormat().parse(another.lastOpenTime).compareTo(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return result;
        }

        public IAppFileAccess getFileAccess() {
            return fileAccess;
        }

        public void setFileAccess(IAppFileAccess fileAccess) {
            this.fileAccess = fileAccess;
        }

        public DocumentSource getDocument() {
            return document;
        }

        public void setDocument(DocumentSource document) {
            this.document = document;
        }
    }

    /**
     * The single callback fired after the list or the table changes.
     */
    public interface ChangeListener {
        public abstract void onChanged();
    }
}
