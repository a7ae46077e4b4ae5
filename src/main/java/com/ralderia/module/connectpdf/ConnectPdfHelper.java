/*
 * Gathers the client-side steps of the connected-document service: filling request objects from
 * the device, the open document and the account; obtaining and storing app credentials; and
 * reading server time. requestAppCredentials posts a ClientRequest, and parseAppCredentials copies
 * the reply into it. saveCredentials stores both values encrypted with the device ID as key, and
 * loadAppId and verifyCredentials read them back with that same key. The pair lives in app
 * preferences under the module name, so every reader depends on the device ID staying unchanged.
 */
package com.ralderia.module.connectpdf;

import android.app.Activity;
import android.os.Handler;

import com.ralderia.app.AppContext;
import com.ralderia.app.util.AppNativeUtil;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.DeviceUtil;
import com.ralderia.app.util.HttpRequestHelper;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.module.connectpdf.account.AccountManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ConnectPdfHelper {
    public static void fillClientRequest(ClientRequest clientRequest) {
        clientRequest.type = "";
        // The device ID is read the same way in saveCredentials, loadAppId and verifyCredentials,
        // where it also serves as the encryption key.
        clientRequest.mobileDeviceId = DeviceUtil.getDeviceId(getCurrentActivity());
        clientRequest.deviceModel = DeviceUtil.getDeviceModel();
        clientRequest.deviceName = DeviceUtil.getDeviceName();
        clientRequest.mac = DeviceUtil.getMacAddress(getCurrentActivity());
        clientRequest.os = "Android";
        clientRequest.productName = "Acme Reader for Android";
        clientRequest.productVendor = "Acme";
        clientRequest.productVersion = "7.5.0718";
        clientRequest.productLanguage = Locale.getDefault().toString();

        clientRequest.locale = Locale.getDefault().toString();
    }

    public static void fillDocumentRequest(DocumentRequest document, DM_Document doc) {
        document.appId = loadAppId();
        document.userId = AccountManager.getInstance().getUserId();
        // createTime falls back from the PDF creation date to its modification date, then to the
        // current time formatted in UTC.
        document.createTime = doc.getDocumentInfo().creationDate;
        if(CommonUtil.isEmpty(document.createTime))
            document.createTime = doc.getDocumentInfo().modDate;
        if(CommonUtil.isEmpty(document.createTime))
            document.createTime = CommonUtil.formatTimeUtc(System.currentTimeMillis());
        document.docName = doc.getDisplayFileName();
        document.locale = Locale.getDefault().toString();
        document.originalAuthor = doc.getDocumentInfo().author;
        document.originalFilename = doc.getDisplayFileName();
        document.docPath = doc.getDisplayFilePath();
        document.docUri = "";
        // Counts and sizes go out as strings built by concatenation, e.g. 12 pages becomes "12".
        document.docPageCount = "" + doc.getPageCount();
        document.docSize = "" + doc.getDocumentInfo().fileSize;

        document.locale = Locale.getDefault().toString();
        document.docPageCount = "" + doc.getPageCount();
        document.docSize = "" + doc.getDocumentInfo().fileSize;
    }

    public static void fillVersionRequest(DocumentVersionRequest version, DM_Document doc) {
        version.appId = loadAppId();
        version.userId = AccountManager.getInstance().getUserId();
        version.createTime = doc.getDocumentInfo().creationDate;
        if(CommonUtil.isEmpty(version.createTime))
            version.createTime = doc.getDocumentInfo().modDate;
        if(CommonUtil.isEmpty(version.createTime))
            version.createTime = CommonUtil.formatTimeUtc(System.currentTimeMillis());
        version.docName = doc.getDisplayFileName();
        version.docPath = doc.getDisplayFilePath();
        version.docUri = "";
        version.pageCount = "" + doc.getPageCount();
        version.docSize = "" + doc.getDocumentInfo().fileSize;
        version.reserved = Locale.getDefault().toString();

        version.pageCount = "" + doc.getPageCount();
        version.docSize = "" + doc.getDocumentInfo().fileSize;
    }

    public static void fillViewRequest(DocumentOperationLog document, DM_Document doc) {
        document.appId = loadAppId();
        document.userId = AccountManager.getInstance().getUserId();
        // startTime is when this request is filled, not when the document was opened.
        document.startTime = CommonUtil.formatTimeUtc(System.currentTimeMillis());
        // With a null doc, docName and docPath keep whatever the request already held.
        if(null != doc) {
            document.docName = doc.getDisplayFileName();
            document.docPath = doc.getDisplayFilePath();
        }
        document.docUri = "";
        document.revision = Locale.getDefault().toString();
    }

    public static void requestAppCredentials(final ClientRequest request, final CTP_ToolHandler.CallBackForGenerateApp callback, final ConnectPdfModule.DocumentCallback listener) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String key = request.getServerKey();
                String url = request.getServerUrl();
                String params = request.toJson();
                // An empty or null reply ends the attempt silently, with no callback and no
                // listener.
                String result = HttpRequestHelper.post(key, url, params, null);
                if(!CommonUtil.isEmpty(result)) {
                    parseAppCredentials(result, request);
                    // A nonzero ret or a reply lacking either value leaves nothing saved, and
                    // neither callback nor listener is called.
                    if (CommonUtil.isEmpty(request.appId) || CommonUtil.isEmpty(request.appCheck)) {
                        return;
                    }
                    saveCredentials(request.appId, request.appCheck);
                    if(callback != null) {
                        // Runs on the worker thread that made the request, unlike the listener
                        // below, which is posted to the main thread.
                        callback.onAppGenerated();
                    }
                    Handler handler = AppContext.getInstance().getThreadManager().getMainHandler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The listener fires only if a document is open when the posted task
                            // runs.
                            if (AppContext.getInstance().getDocumentViewer().getDocumentHolder().getDocument() != null && listener != null)
                                listener.onDocumentReady(AppContext.getInstance().getDocumentViewer().getDocumentHolder().getDocument());
                        }
                    });

                }
            }
        };

        // From the main thread the network work moves to the background; from any other thread it
        // runs inline and blocks the caller.
        if (AppContext.getInstance().getThreadManager().isMainThread())
            AppContext.getInstance().getThreadManager().runInBackground(runnable);
        else
            runnable.run();
    }

    public static void parseAppCredentials(String xmlString, ClientRequest request) {
        try {
            // Parses the text as JSON of the form {"ret":0,"data":[{"appId":..,"appCheck":..}]}
            // and reads only the first element. A non-object top level, an empty array or a
            // missing key throws and is logged. Because appId is assigned first, a reply missing
            // appCheck still updates appId.
            JSONObject jsonParser = (JSONObject) new JSONTokener(xmlString).nextValue();
            int ret = jsonParser.getInt("ret");
            if (ret == 0) {
                JSONArray array = jsonParser.getJSONArray("data");
                JSONObject data = array.getJSONObject(0);
                request.appId = data.getString("appId");
                request.appCheck = data.getString("appCheck");
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void saveCredentials(String appId, String appCheck) {
        // Both values are encrypted before anything is written, so any failure stores neither.
        // This includes a null device ID, which makes encrypt throw.
        String key = DeviceUtil.getDeviceId(getCurrentActivity());
        String target = null;
        String source = null;
        try {
            target = CryptoUtil.encrypt(key, appId);
            source = CryptoUtil.encrypt(key, appCheck);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            e.printStackTrace();
            return;
        }

        AppContext.getInstance().getPreferences().putString(ConnectPdfConfig.getModuleName(), ConnectPdfConfig.appIdKey, target);
        AppContext.getInstance().getPreferences().putString(ConnectPdfConfig.getModuleName(), ConnectPdfConfig.signatureKey, source);
    }

    public static String loadAppId() {
        String source = AppContext.getInstance().getPreferences().getString(ConnectPdfConfig.getModuleName(), ConnectPdfConfig.appIdKey, null);
        String key = DeviceUtil.getDeviceId(getCurrentActivity());
        String target = null;

        // Returns null when nothing was saved or there is no device ID; a decryption failure also
        // yields null after logging.
        if (null == source || null == key) {
            return target;
        }

        try {
            target = CryptoUtil.decrypt(key, source);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            e.printStackTrace();
        }

        return target;
    }

    public static boolean verifyCredentials(ClientRequest request) {
        boolean isValid = false;
        String sourceAppId = AppContext.getInstance().getPreferences().getString(ConnectPdfConfig.getModuleName(), ConnectPdfConfig.appIdKey, null);
        String sourceAppCheck = AppContext.getInstance().getPreferences().getString(ConnectPdfConfig.getModuleName(), ConnectPdfConfig.signatureKey, null);
        if (null == sourceAppId || null == sourceAppCheck) {
            return isValid;
        }

        // Unlike loadAppId, a null device ID is not checked here; the exception it causes is
        // caught below and the method returns false.
        String key = DeviceUtil.getDeviceId(getCurrentActivity());
        String appId = null;
        String appCheck = null;
        try {
            appId = CryptoUtil.decrypt(key, sourceAppId);
            appCheck = CryptoUtil.decrypt(key, sourceAppCheck);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            e.printStackTrace();
            return isValid;
        }

        // Checks appCheck against appId using the embedded constant as the third argument. Only on
        // success is the decrypted appId copied into request; appCheck is never copied.
        isValid = AppNativeUtil.verifyRsaSign(appId, appCheck, "AAAAgNNPpgSbUQwOMPkHGbApapNsQUgS0sPAaxejVQPqM2HXGtm7qDrccF9SFASc1gnC1+IX3kkmKJVlwSZdqvRq0fnQoUApecYu+GXWv0RNE/Z8NKB6SpXkH+FeVAiHCvHmhVfzpoSgLpr6fzhcaLMQL7lqx+r5S3yA+tEHcGzdpjmbAAAAARE=");
        if (isValid) {
            request.appId = appId;
        }

        return isValid;
    }

    public static String fetchServerTime() {
        String time = null;
        String key = "fcp_server_time";
        String url = ServiceUrlManager.getInstance().getUrl(key);
        String result = HttpRequestHelper.get(key, url, null);
        // Returns data[0].time only when the reply parses with ret 0; an empty reply, null data,
        // missing time or parse error all give null.
        if(!CommonUtil.isEmpty(result)) {
            try {
                JSONObject jsonParser = (JSONObject) new JSONTokener(result).nextValue();
                int ret = jsonParser.getInt("ret");
                if (ret == 0) {
                    JSONObject data = null;
                    if (!jsonParser.isNull("data")) {
                        JSONArray array = jsonParser.getJSONArray("data");
                        data = array.getJSONObject(0);
                    }
                    if (data != null && !data.isNull("time")) {
                        time = data.getString("time");
                    }
                }
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
                e.printStackTrace();
            }
        }

        return time;
    }

    public static String getUtcTimestamp() {
        //get UTC Time
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
        // The output is the date, then 24-hour time, in UTC with no zone suffix.
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(System.currentTimeMillis()));
    }

    public static Activity getCurrentActivity() {
        // Prefers the activity held by the document viewer and falls back to the tracker's current
        // activity.
        Activity activity = AppContext.getInstance().getDocumentViewer().getActivityHolder().getActivity();
        if (activity == null)
            activity = AppContext.getInstance().getActivityTracker().getCurrentActivity();
        return activity;
    }


}
