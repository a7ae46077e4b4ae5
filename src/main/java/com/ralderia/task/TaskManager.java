package com.ralderia.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ralderia.app.AppContext;
import com.ralderia.config.ServerConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Requests to the vendor's account server that run on a thread of their own and answer through a
 * Handler.
 */
public class TaskManager {
    public static final int VIP = 10000;
    public static final int NOT_VIP = 10001;
    public static final int VIP_CHECK_FAILED = 10002;

    private static TaskManager instance;

    public static synchronized TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * Asks the server whether the signed-in account is a VIP for the feature. The handler gets
     * VIP (with the data "expire_time"), NOT_VIP, or VIP_CHECK_FAILED when the server can't be
     * reached or answers otherwise. The account's VIP state is recorded before the answer goes out.
     */
    public void checkVip(final Handler handler, final String feature) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain(handler, VIP_CHECK_FAILED);
                try {
                    String userId = AppContext.getInstance().getVipAccount().getUserId();
                    URL url = new URL(ServerConfig.getBaseUrl() + "/api/vip/check?feature="
                            + URLEncoder.encode(feature, "UTF-8") + "&userId=" + URLEncoder.encode(userId, "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        JSONObject answer = new JSONObject(read(connection.getInputStream()));
                        boolean vip = answer.optBoolean("vip");
                        AppContext.getInstance().getVipAccount().setVipUser(vip);
                        msg.what = vip ? VIP : NOT_VIP;
                        Bundle data = new Bundle();
                        data.putString("expire_time", answer.optString("expire_time", ""));
                        msg.setData(data);
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    msg.what = VIP_CHECK_FAILED;
                }
                msg.sendToTarget();
            }
        }, "VipCheck").start();
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
