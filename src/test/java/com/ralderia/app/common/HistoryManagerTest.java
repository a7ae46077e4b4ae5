package com.ralderia.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.HistoryManager.HistoryItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest {
    private final HistoryManager history = AppContext.getInstance().getHistoryManager();

    private static String file(String name) throws Exception {
        File file = new File(AppContext.getInstance().getContext().getFilesDir(), name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file.getPath();
    }

    private static List<String> paths(List<HistoryItem> items) {
        List<String> paths = new ArrayList<>();
        for (HistoryItem item : items) {
            paths.add(item.getPath());
        }
        return paths;
    }

    private static void insertRow(String path, int pageIndex) {
        ContentValues values = new ContentValues();
        values.put("_path", path);
        values.put("_page_height", pageIndex);
        values.put("_last_open_time", "2026-01-01 00:00:00");
        AppContext.getInstance().getDatabase().insert(HistoryManager.tableName, values);
    }

    @Test
    public void recentFilesAreAddedListedRemovedRenamedAndCleared() throws Exception {
        String a = file("a.pdf"), b = file("b.pdf"), c = file("c.pdf");
        history.addToHistory(new HistoryItem(a));
        history.addToHistory(new HistoryItem(b));
        history.addToHistory(new HistoryItem(c));
        assertEquals(List.of(c, b, a), paths(history.getHistory()));

        history.removeByPath(b);
        String renamed = a.replace("a.pdf", "renamed.pdf");
        assertTrue(new File(a).renameTo(new File(renamed)));
        AppContext.getInstance().getPathNotifier().notifyChanged(false, renamed, a);
        assertEquals(List.of(c, renamed), paths(history.getHistory()));
        assertEquals(List.of(c, renamed), paths(new HistoryManager().getHistory()));

        history.clear();
        assertEquals(List.of(), paths(history.getHistory()));
    }

    @Test
    public void loadingKeepsTheNewestRowOfAPathAndDropsMissingFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String a = file("a.pdf"), b = file("b.pdf"), gone = file("gone.pdf");
        insertRow(a, 3);
        insertRow(gone, 1);
        insertRow(b, 5);
        insertRow(a, 9);
        new File(gone).delete();

        List<HistoryItem> loaded = new HistoryManager().getHistory();
        assertEquals(List.of(a, b), paths(loaded));
        assertEquals(9, loaded.get(0).getViewState().pageIndex);
        Cursor rows = AppContext.getInstance().getDatabase().query(HistoryManager.tableName, null, null, null, null, null, null);
        assertEquals(2, rows.getCount());
        rows.close();
    }

    @Test
    public void aRenamedFolderMovesOnlyTheFilesInsideIt() throws Exception {
        String inside = file("docs/x.pdf"), beside = file("docs2/y.pdf");
        history.addToHistory(new HistoryItem(inside));
        history.addToHistory(new HistoryItem(beside));
        String folder = new File(inside).getParent(), papers = new File(folder).getParent() + "/papers";
        AppContext.getInstance().getPathNotifier().notifyChanged(true, papers, folder);
        assertEquals(List.of(beside, papers + "/x.pdf"), paths(history.getHistory()));
    }
}
