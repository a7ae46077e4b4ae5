/*
 * Walks the device's storage roots for certificate files on a background thread and reports each
 * match to an Android Handler. Callers call init first to set the handler and the name filter,
 * then run the object, typically on its own Thread. cancel may be called from another thread, and
 * the walk checks the flag before each step. Directories go onto a list that is drained from the
 * front, so the walk is breadth-first, and hidden entries are skipped. Each matching file is sent
 * as message what 17 with the File as obj, and message 18 follows once the walk completes.
 */
package com.ralderia.security.cert.impl;

import android.os.Handler;
import android.os.Message;

import com.ralderia.app.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CertFileScanner implements Runnable {

    /**
     * Resets the cancel flag so one scanner can be reused. When includeKeystores is true only .pfx
     * and .p12 names match; otherwise .cer matches too.
     */
    public void init(Handler handler, boolean includeKeystores) {
        this.handler = handler;
        mCancelled = false;
        mPFXOnly = includeKeystores;
    }

    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Case-insensitive suffix test: "ID.P12" always matches, while "a.cer" matches only when the
     * filter flag is false.
     */
    private boolean isCertFile(String fileName) {

        return fileName.toLowerCase().endsWith(".pfx") || fileName.toLowerCase().endsWith(".p12")
                || (!mPFXOnly && fileName.toLowerCase().endsWith(".cer"));
    }

    @Override
    public void run() {
        // With no handler there is nothing to report to, so the scan is skipped and message 18 is
        // never sent.
        if (handler == null)
            return;

        List<File> dirs = new ArrayList<File>();

        List<String> rootPaths = AppContext.getInstance().getStorageManager().getRootPaths();
        if (rootPaths != null) {
            for (int i = 0; i < rootPaths.size(); i++) {
                if (mCancelled)
                    return;
                File root = new File(rootPaths.get(i));
                if (root.isDirectory() && !root.isHidden()) {
                    dirs.add(root);
                } else if (root.isFile() && !root.isHidden()) {
                    if (mCancelled)
                        return;
                    if (isCertFile(root.getName())) {
                        Message msg = handler.obtainMessage(17, root);
                        msg.sendToTarget();
                    }
                }
            }
        }

        // Breadth-first walk over the collected directories
        while (dirs.size() > 0) {
            if (mCancelled)
                return;

            // Taking from the front makes the list a queue, so shallower directories are scanned
            // before deeper ones.
            File next = dirs.remove(0);
            File[] files = next.listFiles();

            // listFiles returns null for unreadable or vanished directories, and those are
            // skipped.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (mCancelled)
                        return;
                    if (files[i].isDirectory() && !files[i].isHidden()) {
                        dirs.add(files[i]);
                    } else if (files[i].isFile() && !files[i].isHidden()) {
                        if (mCancelled)
                            return;
                        if (isCertFile(files[i].getName())) {
                            Message msg = handler.obtainMessage(17, files[i]);
                            msg.sendToTarget();
                        }
                    }
                }
            }
        }
        // Reached only when no cancel check returned early, so 18 marks a walk that finished
        // rather than one that was stopped.
        Message msg = handler.obtainMessage(18);
        msg.sendToTarget();
    }

    /**
     * Volatile so that a cancel() call from another thread is seen by the scanning thread.
     */
    private volatile boolean mCancelled;
    private boolean mPFXOnly;
    private Handler handler;
}
