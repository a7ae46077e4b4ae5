package com.ralderia.home.local;

import android.os.Handler;

import com.ralderia.app.AppContext;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.config.FileTypes;

import java.io.File;

/**
 * Searches the storage for files whose name holds the keyword (case ignored), in the background:
 * each hit goes to the handler as message 11001 (obj the File, arg1 the search's id). A new
 * search or stop() makes the running one's later hits stale (they carry an old id).
 */
public class SearchHelper {
    public static final int MSG_FOUND = 11001;

    private Handler handler;
    private volatile int searchId;
    private volatile String keyword;

    public void start(Handler handler) {
        this.handler = handler;
        searchId++;
        keyword = null;
    }

    public void search(String text) {
        final int id = ++searchId;
        keyword = text;
        if (text == null || text.length() == 0 || handler == null) {
            return;
        }
        final String lower = text.toLowerCase();
        final Handler target = handler;
        AppContext.getInstance().getThreadManager().runInBackground(new Runnable() {
            @Override
            public void run() {
                walk(new File(AppFileUtil.getSDPath()), lower, id, target);
            }
        });
    }

    private void walk(File folder, String lower, int id, Handler target) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (id != searchId) {
                return;
            }
            if (file.isHidden() || !file.canRead()) {
                continue;
            }
            if (file.isDirectory()) {
                walk(file, lower, id, target);
            } else if (file.getName().toLowerCase().contains(lower) && FileTypes.isSupported(file.getName())) {
                target.obtainMessage(MSG_FOUND, id, 0, file).sendToTarget();
            }
        }
    }

    public void stop() {
        searchId++;
        keyword = null;
    }

    public String getKeyword() {
        return keyword;
    }

    public int getSearchId() {
        return searchId;
    }
}
