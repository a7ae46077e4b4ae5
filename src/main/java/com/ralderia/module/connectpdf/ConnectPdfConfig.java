/*
 * Holds the fixed client identity values and the strings derived from them for server calls: a
 * locale tag, a parenthesised parameter string, a query string, an API path and a user agent. The
 * locale is read from the app context's current configuration on every call. The user agent is
 * cached in a static field that is filled on the main thread. getUserAgent schedules that fill and
 * returns whatever is cached so far.
 */
package com.ralderia.module.connectpdf;

import android.os.Handler;
import android.webkit.WebView;

import com.ralderia.app.AppContext;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.DeviceInfo;
import com.ralderia.app.util.TextBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ConnectPdfConfig {
    /**
     * Computed once when the class is loaded and never refreshed, unlike getLocale().
     */
    public static final String appKey = DeviceInfo.getLocaleTag();

    public static String userAgent = null;
    /**
     * Preference keys, under the module name from getModuleName(), for the encrypted values
     * written by ConnectPdfHelper.saveCredentials.
     */
    public static String appIdKey = "appID";    //AppID,
    public static String signatureKey = "signature";

    public static String tableHttpRequest = "ctp_table_http_request";
    public static String columnNameUrl = "ctp_table_column_name_url";
    public static String columnNameData = "ctp_table_column_name_data";
    public static String columnNameEveryTime = "ctp_table_column_name_every_time";

    public static String getLocale() {
        // Joins language and country with a hyphen, e.g. "en-US"; a locale with no country gives
        // "en-".
        return AppContext.getInstance().getContext().getResources().getConfiguration().locale.getLanguage() + "-" + AppContext.getInstance().getContext().getResources().getConfiguration().locale.getCountry();
    }

    public static String buildParams() {
        String al = ConnectPdfConfig.getLocale();
        String cv = "2.0.0.0";
        String an = "Acme Reader for Android";
        String av = "7.5.0718";

        TextBuilder text = new TextBuilder();
        text.appendText("al(").appendText(al).appendText(");");
        text.appendText("cv(").appendText(cv).appendText(");");
        text.appendText("an(").appendText(an).appendText(");");
        text.appendText("av(").appendText(av).appendText(")");

        return text.toString();
    }

    public static String buildQueryString() {
        String al = ConnectPdfConfig.getLocale();
        String cv = "2.0.0.0";
        String an = "Acme Reader for Android";
        String av = "7.5.0718";

        TextBuilder text = new TextBuilder();
        text.appendText("al=").appendText(al);
        text.appendText("&cv=").appendText(cv);

        try {
            // Form encoding turns spaces into '+', which is rewritten as %20, so each space in the
            // name becomes %20; UTF-8 is always supported, so the catch never leaves the name raw
            // in practice.
            an = URLEncoder.encode(an, "UTF-8");
            an = an.replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // No need to handle this exception
        }
        text.appendText("&an=").appendText(an);

        text.appendText("&av=").appendText(av);

        return text.toString();
    }

    public static String buildApiPath() {
        String al = ConnectPdfConfig.getLocale();
        String cv = "2.0.0.0";
        String an = "Acme Reader for Android";
        String av = "7.5.0718";

        TextBuilder text = new TextBuilder();
        text.appendText("/").appendText(cv);

        try {
            an = URLEncoder.encode(an, "UTF-8");
            an = an.replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // no need to catch any exception
        }
        text.appendText("/").appendText(an);

        text.appendText("/").appendText(av);
        text.appendText("/").appendText(al);
        text.appendText("/").appendText("cpdfApi.json");

        return text.toString();
    }

    public static void updateUserAgent() {
        // A throwaway WebView is created only to read the default user agent and is destroyed at
        // once; Android requires this on the main thread.
        WebView webView = new WebView(AppContext.getInstance().getContext());
        String agent = webView.getSettings().getUserAgentString();
        webView.destroy();

        if (CommonUtil.isEmpty(agent)) {
            return;
        }
        // keep everything up to and including the last ")"
        agent = agent.substring(0, agent.lastIndexOf(")") + 1);
        String locale = ConnectPdfConfig.getLocale();
        // The line above keeps text up to the last ")"; with no ")" lastIndexOf gives -1 and the
        // agent becomes empty. This step drops the lowercased locale token, e.g. "Android 10;
        // en-us; X)" becomes "Android 10; X)".
        if (agent.contains(" " + locale.toLowerCase() + ";")) {
            agent = agent.replace(" " + locale.toLowerCase() + ";", "");
        }
        String vendor = "Acme Reader for Android".replace(" ", "_");
        String sdkVersion = "2.0.0.0";
        String version = "7.5.0718";

        TextBuilder text = new TextBuilder();

        text.appendText("CPDF").appendText("/").appendText(sdkVersion).appendText(" ").appendText(agent).appendText(" ").appendText(vendor).appendText("/").appendText(version);
        userAgent = text.toString();
    }

    public static String getUserAgent() {
        // Before the posted task has run, this returns null, and each such call posts another
        // refresh; later calls return the cached string.
        if (CommonUtil.isEmpty(userAgent)) {
            Handler handler = AppContext.getInstance().getThreadManager().getMainHandler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateUserAgent();
                }
            });
        }
        return userAgent;
    }

    public static String getLocaleValue() {
        return ConnectPdfConfig.getLocale();
    }

    public static String getModuleName() {
        return "connectpdf";
    }
}
