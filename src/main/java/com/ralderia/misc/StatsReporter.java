/*
 * Sends two usage reports to servers over HTTP using xUtils. reportUserInfo posts the signed-in
 * user id, and reportReadingLog sends a GET with details of an opened file. Each report runs on a
 * new thread, and its callbacks ignore every outcome. A failed or slow request therefore changes
 * nothing in the app, and callers get no result back. Exceptions are logged, not thrown, so both
 * methods are fire-and-forget.
 */
package com.ralderia.misc;

import com.ralderia.app.AppContext;
import com.ralderia.app.util.AppStoreUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.common.ConfigManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class StatsReporter {
    public static void reportUserInfo() {
        try {
            // The request is built off the calling thread because it reads account and config
            // values and performs network setup.
            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestParams params = AppStoreUtil.createRequestParams(ConfigManager.getString("url_protocol") + "://" + ConfigManager.getString("url_ip") + "/" + ConfigManager.getString("url_newlogin_postuserinfo"));
                        params.addParameter("userId", AppContext.getInstance().getAccountInfo().getUserId());
                        params.setConnectTimeout(6000);
                        // handleResult receives the response body but does nothing, and the error,
                        // cancel and finish callbacks are empty, so the server reply is discarded.
                        x.http().post(params, new Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                handleResult(result);
                            }

                            public void handleResult(String response) {
                            }

                            @Override
                            public void onError(Throwable throwable, boolean b) {

                            }

                            @Override
                            public void onCancelled(Callback.CancelledException e) {

                            }

                            @Override
                            public void onFinished() {

                            }
                        });
                    } catch (Exception e1) {
                        LogUtil.log("Exception","报错啦1！！！"+getClass()+e1.getMessage());
                        e1.printStackTrace();
                    }
                }
            }.start();
        } catch (Exception e) {
            LogUtil.log("Exception","报错啦1！！！"+e.getMessage());
        }
    }

    public static void reportReadingLog(final File file) {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestParams params = AppStoreUtil.createRequestParams("http://wap.pdfapp.example/wapReadingLog");
                        // Parameters are added in order inside their own try, so a failure skips
                        // only the remaining parameters and the request is still sent. For
                        // example, a null file fails at file.exists() after openTime has been
                        // added, and the GET goes out with just the time.
                        try {
                            params.addParameter("openTime",
                                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date().getTime()));
                            // fileSize is in whole kilobytes by integer division: a 2047-byte file
                            // reports 1. A file that does not exist sends no name or size.
                            if (file.exists()) {
                                params.addParameter("fileName",
                                        file.getName());
                                params.addParameter("fileSize",
                                        file.length() / 1024);
                            }
                            params.addParameter("agent", AppContext.getInstance().getAgentString(AppContext.getInstance().getAgentInfo()));
                            // Keeps the text after the first colon: "x:2.1" sends "2.1". A version
                            // string with no colon throws an index error, which is caught above,
                            // so appVersion is simply left out.
                            params.addParameter("appVersion",
                                    AppContext.getInstance().getVersionInfo().split(":")[1]);
                        } catch (Exception e) {
                            LogUtil.log("Exception","报错啦1！！！"+getClass()+e.getMessage());
                        }

                        params.setConnectTimeout(6000);
                        x.http().get(params, new Callback.CommonCallback<String>() {

                            @Override
                            public void onSuccess(String result) {
                                handleResult(result);
                            }

                            public void handleResult(String response) {

                            }

                            @Override
                            public void onError(Throwable throwable, boolean b) {

                            }

                            @Override
                            public void onCancelled(Callback.CancelledException e) {

                            }

                            @Override
                            public void onFinished() {

                            }
                        });
                    } catch (Exception e) {
                        LogUtil.log("Exception","报错啦1！！！"+getClass()+e.getMessage());
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (Exception e) {
            LogUtil.log("Exception","报错啦1！！！"+e.getMessage());
        }
    }
}
