/*
 * Keeps one process-wide table from service names to endpoint URLs, plus a cws type that decides
 * whether those URLs are handed out. loadServiceConfig makes a blocking HTTP GET for the config,
 * empties and refills the table, and updates cwsUrl and cwsType; it then runs the callback and
 * posts the type to the stat reporter on the main thread. getUrlInternal and getUrlAsync branch on
 * cwsType: 0 and 1 return the stored URL, 2 and -2 return "", and -1 (nothing loaded yet) loads
 * first. Access to the map is synchronized on the map itself, while cwsType, cwsUrl and hintShown
 * are plain fields written from worker threads.
 */
package com.ralderia.module.connectpdf;

import android.app.Activity;
import android.os.Looper;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.app.logger.FileLogger;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.HttpRequestHelper;
import com.ralderia.app.util.LogUtil;
import com.ralderia.config.ServerConfig;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;
import org.json.JSONTokener;

import static com.ralderia.app.util.CommonUtil.isEmpty;

/**
 * 描述：服务地址管理器
 */
public class ServiceUrlManager {
    /**
     * The type is passed along with the URL so a caller can tell a blocked feature (types 2 and
     * -2, empty URL) from a failed load (type still -1).
     */
    public interface ServiceCallback {
        void onResult(int cwsType, String url);
    }

    private JSONObject serviceJson;
    private HashMap<String, String> serviceUrls = new HashMap<>();
    private String cwsUrl = "";
    /**
     * -1 means no cwsConfig has been read. It stays -1 after a failed or empty response, so each
     * later lookup tries to load again.
     */
    private int cwsType = -1;
    /**
     * True until the cws page has been opened once. openCwsPage clears it, and nothing in this
     * class sets it back, so the page opens at most once per process.
     */
    private boolean hintShown = true;

    private static ServiceUrlManager instance = new ServiceUrlManager();

    /**
     * The user agent is updated on the calling thread before the request is queued. The network
     * call then runs on a worker thread, so callers never block.
     */
    public void fetchServiceList(final String url, final AsyncCallback<Void, Void, Void> callback) {
        ConnectPdfConfig.updateUserAgent();
        AppContext.getInstance().getThreadHelper().runOnWorker(new Runnable() {
            @Override
            public void run() {
                loadServiceConfig(url, callback);
            }
        });
    }

    public String getUrl(String name) {
        return getUrlInternal(name, false, true);
    }

    public String getUrl(String name, boolean refresh) {
        return getUrlInternal(name, refresh, true);
    }

    /**
     * refresh asks for the cws page to be opened when the type is 1 or 2. report passes through to
     * refreshServices, which then runs the beforeRefresh and afterRefresh hooks around the load. A
     * type outside the listed cases leaves the result as "".
     */
    public String getUrlInternal(final String name, final boolean refresh, final boolean report) {
        String getUrl = "";
        switch (cwsType) {
            case -2: //禁止一切活动
                getUrl = "";
                break;
            case 0: //自由功能
                // getServiceUrl returns null for a name missing from the map, so this path can
                // return null rather than "".
                getUrl = getServiceUrl(name);
                break;
            case 2: //收费, 不可试用
                getUrl = "";
                if (refresh) {
                    openCwsPage();
                }
                break;
            case 1: //付费，可试用
                getUrl = getServiceUrl(name);
                if (refresh) {
                    openCwsPage();
                }
                break;
            case -1: {
                // On the main thread, refreshServices only schedules the load. The lookup below
                // then sees the map as it is now, which is empty before the first load, so the
                // result is null.
                refreshServices(report);
                getUrl = getServiceUrl(name);

                if (isMainThread()) {
                    if (isEmpty(getUrl) && cwsType == -1) {

                    }
                } else {
                    if (isEmpty(getUrl) && cwsType == -1 && report) {

                    }

                    // Only off the main thread has the load already finished here, so only there
                    // can a type of 1 or 2 that was just loaded open the cws page.
                    if (refresh && (cwsType == 1 || cwsType == 2)) {
                        openCwsPage();
                    }
                }
                break;
            }
        }
        return getUrl;
    }

    /**
     * In every known state except -1, the callback runs at once on the calling thread. In state -1
     * the config is loaded in the background and the result is posted to the main handler. A null
     * callback is ignored before any work is done.
     */
    public void getUrlAsync(final String name, final ServiceCallback callback, final boolean refresh) {
        if (callback == null) return;

        switch (cwsType) {
            case 0: //自由功能
                callback.onResult(cwsType, getServiceUrl(name));
                break;
            case 2: //收费, 不可试用
                callback.onResult(cwsType, "");
                if (refresh) {
                    openCwsPage();
                }
                break;
            case 1: //付费，可试用
                callback.onResult(cwsType, getServiceUrl(name));
                if (refresh) {
                    openCwsPage();
                }
                break;
            case -2: //禁止一切活动
                callback.onResult(cwsType, "");
                break;
            case -1: {
                AppContext.getInstance().getThreadHelper().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        loadServices(null);
                        final String url = getServiceUrl(name);
                        // An empty URL while the type is still -1 means the load produced no
                        // config, so a connection-error toast is shown.
                        if (isEmpty(url) && cwsType == -1) {
                            AppContext.getInstance().getToastManager().showToast(
                                    AppResource.getStringByName("cpdf_internet_connection_err", R.string.cpdf_internet_connection_err));
                        }

                        AppContext.getInstance().getThreadHelper().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // cwsType is read when the posted task runs, not when it was
                                // posted, so the callback reports the latest type.
                                callback.onResult(cwsType, url);
                            }
                        });

                        if (refresh && (cwsType == 1 || cwsType == 2)) {
                            openCwsPage();
                        }
                    }
                });
                break;
            }
            // Covers any other type the server sends, such as 3, which gets an empty URL.
            default:
                callback.onResult(cwsType, "");
                break;
        }
    }

    void loadServices(AsyncCallback<Void, Void, Void> callback) {
        // Always loads from the default server, unlike fetchServiceList, which takes its own URL.
        String serverUrl = ServerConfig.getDefaultUrl();
        loadServiceConfig(serverUrl, callback);
    }

    /**
     * Blocking; it must run off the main thread. The map is emptied before the request, so if the
     * response is empty the method returns with an empty map and skips both the callback and the
     * type report.
     */
    void loadServiceConfig(String server, AsyncCallback<Void, Void, Void> callback) {
        if (isEmpty(server)) {
            server = ServerConfig.getDefaultUrl();
        }

        synchronized (serviceUrls) {
            serviceUrls.clear();
        }
        String requestUrl = server + ConnectPdfConfig.buildApiPath();
        String result = HttpRequestHelper.get(null, requestUrl, null);
        if (isEmpty(result)) {
            return;
        }

        try {
            JSONTokener jres = new JSONTokener(result);
            JSONObject mainJsonObj = (JSONObject) jres.nextValue();

            // If cwsConfig is absent, the previous cwsUrl and cwsType are kept. If it lacks url or
            // type, the exception skips the url block as well, which leaves the map empty.
            if (!mainJsonObj.isNull("cwsConfig")) {
                JSONObject cwsJsonObj = mainJsonObj.getJSONObject("cwsConfig");
                cwsUrl = cwsJsonObj.getString("url");
                cwsType = cwsJsonObj.getInt("type");
            }

            if (!mainJsonObj.isNull("url")) {
                serviceJson = mainJsonObj.getJSONObject("url");
                Iterator iter = serviceJson.keys();
                while (iter.hasNext()) {
                    String key = String.valueOf(iter.next());
                    // Each value is cast to String, so a non-string value throws and ends the
                    // loop. Keys stored before it stay in the map.
                    String value = (String)serviceJson.get(key);
                    // The query string is cut off, so "a/b?c=d" is stored as "a/b". Callers such
                    // as DocumentVersionRequest add their own parameters.
                    if (!isEmpty(value) && value.contains("?")) {
                        value = value.substring(0, value.indexOf("?"));
                    }
                    synchronized (serviceUrls) {
                        serviceUrls.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            if (e.getMessage() != null)
                FileLogger.writeLog("getServiceList_Err:", e.getMessage());
        }
        // This runs after a parse failure too, so the callback fires and the current type is
        // reported even when the map is empty.
        if (callback != null) {
            callback.onResult(true, null, null, null);
        }
        reportType(cwsType);

    }

    public static boolean isMainThread() {
        // True only on the UI thread, because that is the thread whose looper is the main looper.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private String getServiceUrl(String name) {
        synchronized (serviceUrls) {
            return serviceUrls.get(name);
        }
    }

    public static ServiceUrlManager getInstance() {
        return instance;
    }

    private ServiceUrlManager() {}

    /**
     * On the main thread the load is only queued and this returns at once. On any other thread the
     * load completes before returning, which lets getUrlInternal read the new values.
     */
    private void refreshServices(boolean report) {
        if (isMainThread()) {
            AppContext.getInstance().getThreadHelper().runInBackground(new Runnable() {
                @Override
                public void run() {
                    loadServices(null);
                }
            });
        } else {
            if (report) {
                beforeRefresh();
            }
            loadServices(null);
            if (report) {
                afterRefresh();
            }
        }
    }

    private void beforeRefresh() {
    }

    private void afterRefresh() {
    }

    /**
     * Does nothing when the page was already opened or no cwsUrl has been loaded. The flag is
     * cleared here on the calling thread, before the open is posted to the main handler.
     */
    private void openCwsPage() {
        if (!hintShown || isEmpty(cwsUrl))
            return;

        hintShown = false;
        AppContext.getInstance().getThreadHelper().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Activity activity = AppContext.getInstance().getMainFrame().getTopActivity();
                // Falls back to the application context when no activity is on top.
                CommonUtil.openUrl(activity == null ? AppContext.getInstance().getApplicationContext() : activity, cwsUrl);
            }
        });
    }

    private void reportType(final int type) {
        // Posted to the main handler so the report runs on the UI thread, whichever thread loaded
        // the config.
        AppContext.getInstance().getThreadHelper().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                AppContext.getInstance().getStatReporter().report(type);
            }
        });
    }
}
