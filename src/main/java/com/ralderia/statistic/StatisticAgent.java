package com.ralderia.statistic;

import android.content.Context;

import com.ralderia.app.logger.AppLogger;

import java.util.HashMap;

/** Counts the app's usage events (buttons used, shares) and writes each to the log. */
public class StatisticAgent {
    private static final StatisticAgent instance = new StatisticAgent();

    private final HashMap<String, Integer> counts = new HashMap<String, Integer>();

    public static StatisticAgent getInstance() {
        return instance;
    }

    public synchronized void onEvent(Context context, String event) {
        Integer count = counts.get(event);
        counts.put(event, count == null ? 1 : count + 1);
        AppLogger.info("Statistic", event);
    }

    /** The connected-document service's kind of use (cwsConfig.type) at this start. */
    public void report(int type) {
        onEvent(null, "CPDF_CWS_TYPE_" + type);
    }

    public void onShareToMail(Context context, String appName) {
        onEvent(context, "SHARE_TO_MAIL " + appName);
    }

    public void onShareToEvernote(Context context) {
        onEvent(context, "SHARE_TO_EVERNOTE");
    }
}
