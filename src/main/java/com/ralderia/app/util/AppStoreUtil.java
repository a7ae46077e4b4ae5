/*
 * Builds xUtils request parameters for the app store endpoints and tags every request with device,
 * app version and channel fields plus fixed headers; it also picks a membership page address by
 * distribution channel. createRequestParams sets the same parameter keys and headers on all three
 * paths. Real values are used when package info is read, and empty strings are used when the info
 * is null or any step throws. The static fields are written only on the successful path and read
 * only inside that same call.
 */
package com.ralderia.app.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ralderia.app.AppContext;
import com.ralderia.config.ServerConfig;
import com.ralderia.module.connectpdf.account.UserInfoStore;

import java.lang.reflect.Field;

import org.xutils.http.RequestParams;

public class AppStoreUtil {
    /*地址*/
    public static final String appDetailUrl = ServerConfig.getBaseUrl() + "/appstore/app-detail";   // 网络入口
    public static final String myAppsUrl = ServerConfig.getBaseUrl() + "/api/appstore/app/my";     // 网络入口
    /*请求参数*/
    static String versionName;
    static String versionCode;
    static String deviceModel;
    static String deviceManufacturer;
    static String androidRelease;

    public static RequestParams createRequestParams(String url) {
        RequestParams params = new RequestParams(url);
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package; that, like any
            // other failure in this block, goes to the catch branch, which sends empty device and
            // version fields.
            PackageInfo p_info = AppContext.getInstance().getContext().getPackageManager().getPackageInfo(
                    AppContext.getInstance().getContext().getPackageName(), PackageManager.GET_ACTIVITIES);
            if (p_info != null) {
                // A missing versionName is sent as the literal text "null", not as an empty value.
                if (p_info.versionName == null) {
                    versionName = "null";
                } else {
                    versionName = p_info.versionName;
                }
                // The int code is turned into text, so 42 becomes "42".
                versionCode = p_info.versionCode + "";

                // MODEL and MANUFACTURER are read through reflection; because both are static
                // fields, the object passed to get is ignored, and a null value would throw in
                // toString and send the request to the catch branch.
                Field model =  Build.class.getDeclaredField("MODEL");
                model.setAccessible(true);
                Field manufacturer =  Build.class.getDeclaredField("MANUFACTURER");
                manufacturer.setAccessible(true);

                deviceModel = model.get(Build.class).toString();
                deviceManufacturer = manufacturer.get(Build.class).toString();
                androidRelease = Build.VERSION.RELEASE;

                params.addParameter("model", (Object) deviceModel);
                params.addParameter("manufacture", (Object) deviceManufacturer);
                // The device id and the channel are added on every path, so the server gets them
                // even when version data is missing.
                params.addParameter("deviceUniqueId", (Object) UserInfoStore.createDeviceId(AppContext.getInstance().getContext()));

                params.addParameter("versionName", (Object) versionName);
                params.addParameter("versionCode", (Object) versionCode);
                params.addParameter("androidSystem", (Object) androidRelease);
                params.addParameter("system", (Object) "Android");
                params.addParameter("agent", (Object) AppContext.getInstance().getChannel(AppContext.getInstance().getContext()));

                // The channel is repeated inside the cookie header, and the body is declared
                // form-encoded.
                params.setHeader("User-agent", "Android");
                params.setHeader("Cookie", "product_name=Sample_Viewer_Android;agent=" + AppContext.getInstance().getChannel(AppContext.getInstance().getContext()));
                params.setHeader("Content-Type", "application/x-www-form-urlencoded");

            } else {
                // Null package info gets the same keys with empty values, so the request keeps a
                // fixed shape.
                params.addParameter("model", (Object) "");
                params.addParameter("manufacture", (Object) "");
                params.addParameter("deviceUniqueId", (Object) UserInfoStore.createDeviceId(AppContext.getInstance().getContext()));

                params.addParameter("versionName", (Object) "");
                params.addParameter("versionCode", (Object) "");
                params.addParameter("androidSystem", (Object) "");
                params.addParameter("system", (Object) "Android");
                params.addParameter("agent", (Object) AppContext.getInstance().getChannel(AppContext.getInstance().getContext()));

                params.setHeader("User-agent", "Android");
                params.setHeader("Cookie", "product_name=Sample_Viewer_Android;agent=" + AppContext.getInstance().getChannel(AppContext.getInstance().getContext()));
                params.setHeader("Content-Type", "application/x-www-form-urlencoded");
            }
        } catch (Exception e) {
            // Any exception, from the package lookup or from reflection, is logged. The request is
            // still returned with empty device and version fields instead of failing.
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            e.printStackTrace();
            params.addParameter("model", (Object) "");
            params.addParameter("manufacture", (Object) "");
            params.addParameter("deviceUniqueId", (Object) UserInfoStore.createDeviceId(AppContext.getInstance().getContext()));

            params.addParameter("versionName", (Object) "");
            params.addParameter("versionCode", (Object) "");
            params.addParameter("androidSystem", (Object) "");
            params.addParameter("system", (Object) "Android");
            params.addParameter("agent", (Object) AppContext.getInstance().getChannel(AppContext.getInstance().getContext()));

            params.setHeader("User-agent", "Android");
            params.setHeader("Cookie", "product_name=Sample_Viewer_Android;agent=" + AppContext.getInstance().getChannel(AppContext.getInstance().getContext()));
            params.setHeader("Content-Type", "application/x-www-form-urlencoded");
        }
        return params;
    }

    /**
     * Reads the channel and returns one of three addresses: the first channel value gets the
     * current user's id appended as the userId query value, the second gets its own fixed page,
     * and every other channel, including null, gets the default page.
     */
    public static String getVipUrl() {
        if ("ydmm".equals(AppContext.getInstance().getChannel(AppContext.getInstance().getContext())))
            return "http://203.0.113.10:8080/WebProject/vendor/toIndex?userId=" + AppContext.getInstance().getUserInfo().getUserId();
        else if ("huawei".equals(AppContext.getInstance().getChannel(AppContext.getInstance().getContext()))) {
            return "http://wap.vendor.example/vip?channel=huawei";
        } else {
            return "http://wap.vendor.example/vip?channel=other";
        }
    }
}
