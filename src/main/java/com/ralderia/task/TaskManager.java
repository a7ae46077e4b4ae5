package com.ralderia.task;

import android.os.Handler;

import com.ralderia.app.AppContext;

/**
 * Asks the VIP service about the signed-in account. The handler hears 10000 (a member, with
 * "expire_time" in the message's data), 10001 (not a member) or 10002 (no answer). The VIP service
 * is not part of this build: every check answers 10001, so no one becomes a member by itself.
 */
public class TaskManager {
    public static final int VIP = 10000;
    public static final int NOT_VIP = 10001;
    public static final int NO_ANSWER = 10002;

    private static final TaskManager instance = new TaskManager();

    public static TaskManager getInstance() {
        return instance;
    }

    /** method names the paid feature asked about ("pdfnew", "pdfmerge", "pdfio" ...). */
    public void checkVip(final Handler handler, String method) {
        AppContext.getInstance().getThreadManager().runInBackground(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(NOT_VIP);
            }
        });
    }
}
