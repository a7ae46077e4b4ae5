package com.ralderia.home.local;

import android.os.Handler;

import com.ralderia.app.AppContext;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.view.filebrowser.adapter.FileCopyUtil;
import com.ralderia.view.filebrowser.adapter.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The local files module's background work; each reports to the module's handler: 11002 a batch
 * of found PDFs (FileItem[]), 11008 the scan's end, 11003 copied, 11004 moved, 11005 deleted (obj
 * Boolean: all went well).
 */
public class FileListHelper {
    public static final int MSG_PDF_BATCH = 11002;
    public static final int MSG_COPIED = 11003;
    public static final int MSG_MOVED = 11004;
    public static final int MSG_DELETED = 11005;
    public static final int MSG_SCAN_DONE = 11008;

    /** Finds the PDF files on the storage. */
    public static class PdfScanner {
        private static final int BATCH = 20;
        private static volatile int scanId;

        public static void start(final Handler handler, final FavoriteStore favorites) {
            final int id = ++scanId;
            AppContext.getInstance().getThreadManager().runInBackground(new Runnable() {
                @Override
                public void run() {
                    List<FileItem> batch = new ArrayList<>();
                    walk(new File(AppFileUtil.getSDPath()), id, handler, favorites, batch);
                    if (id == scanId) {
                        if (!batch.isEmpty()) {
                            handler.obtainMessage(MSG_PDF_BATCH, batch.toArray(new FileItem[0])).sendToTarget();
                        }
                        handler.sendEmptyMessage(MSG_SCAN_DONE);
                    }
                }
            });
        }

        private static void walk(File folder, int id, Handler handler, FavoriteStore favorites, List<FileItem> batch) {
            File[] files = folder.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (id != scanId) {
                    return;
                }
                if (file.isHidden() || !file.canRead()) {
                    continue;
                }
                if (file.isDirectory()) {
                    walk(file, id, handler, favorites, batch);
                } else if (file.getName().toLowerCase().endsWith(".pdf")) {
                    FileItem item = new FileItem();
                    item.path = file.getPath();
                    item.parentPath = file.getParent();
                    item.name = file.getName();
                    item.date = CommonUtil.formatTime(file.lastModified());
                    item.lastModifyTime = file.lastModified();
                    item.size = AppFileUtil.formatFileSize(file.length());
                    item.length = file.length();
                    item.type = android.R.attr.label;
                    item.isFavorite = favorites.isFavorite(file.getPath());
                    batch.add(item);
                    if (batch.size() == BATCH) {
                        handler.obtainMessage(MSG_PDF_BATCH, batch.toArray(new FileItem[0])).sendToTarget();
                        batch.clear();
                    }
                }
            }
        }

        /** A running scan sends nothing more. */
        public static void stop() {
            scanId++;
        }
    }

    public static class DeleteTask {
        public static void deleteFile(Handler handler, FileItem item) {
            List<FileItem> items = new ArrayList<>();
            items.add(item);
            deleteFiles(handler, items);
        }

        public static void deleteFiles(final Handler handler, List<FileItem> items) {
            final List<FileItem> list = new ArrayList<>(items);
            AppContext.getInstance().getThreadManager().runInBackground(new Runnable() {
                @Override
                public void run() {
                    boolean ok = true;
                    for (FileItem item : list) {
                        if (FileCopyUtil.deleteFile(item.path)) {
                            AppContext.getInstance().getPathNotifier().notifyRemoved(item.path);
                        } else {
                            ok = false;
                        }
                    }
                    handler.obtainMessage(MSG_DELETED, ok).sendToTarget();
                }
            });
        }
    }

    /** Copies into the folder; an entry of the same name there is replaced. */
    public static class CopyTask {
        public static void copy(final Handler handler, List<FileItem> items, final String folder) {
            final List<FileItem> list = new ArrayList<>(items);
            AppContext.getInstance().getThreadManager().runInBackground(new Runnable() {
                @Override
                public void run() {
                    boolean ok = true;
                    for (FileItem item : list) {
                        File target = new File(folder, item.name);
                        if (target.equals(new File(item.path))) {
                            continue;
                        }
                        if (target.exists()) {
                            FileCopyUtil.deleteFile(target);
                        }
                        ok &= FileCopyUtil.copyFile(new File(item.path), target);
                    }
                    handler.obtainMessage(MSG_COPIED, ok).sendToTarget();
                }
            });
        }
    }

    /** Moves into the folder (replacing an entry of the same name); the app hears of each new path. */
    public static class MoveTask {
        public static void move(final Handler handler, List<FileItem> items, final String folder) {
            final List<FileItem> list = new ArrayList<>(items);
            AppContext.getInstance().getThreadManager().runInBackground(new Runnable() {
                @Override
                public void run() {
                    boolean ok = true;
                    for (FileItem item : list) {
                        File source = new File(item.path);
                        File target = new File(folder, item.name);
                        if (target.equals(source)) {
                            continue;
                        }
                        if (target.exists()) {
                            FileCopyUtil.deleteFile(target);
                        }
                        boolean folderMoved = source.isDirectory();
                        boolean moved = source.renameTo(target)
                                || FileCopyUtil.copyFile(source, target) && FileCopyUtil.deleteFile(source);
                        if (moved) {
                            AppContext.getInstance().getPathNotifier().notifyChanged(folderMoved, target.getPath(), source.getPath());
                        }
                        ok &= moved;
                    }
                    handler.obtainMessage(MSG_MOVED, ok).sendToTarget();
                }
            });
        }
    }
}
