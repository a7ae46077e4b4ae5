/*
 * Serializes device and product details as the JSON body sent to obtain app credentials.
 * ConnectPdfHelper.fillClientRequest fills the package-private fields and requestAppCredentials
 * posts toJson() to the URL under getServerKey(). parseAppCredentials then writes the returned
 * appId and appCheck back into the same object.
 */
package com.ralderia.module.connectpdf;

import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.LogUtil;

import org.json.JSONObject;

/**
 * A mutable holder with no validation; any serialized field left null is sent as an empty string.
 */
class ClientRequest extends ConnectRequest {
    String type; //填写""
    String mobileDeviceId;
    String deviceModel;
    String deviceName;
    String mac; //mac address
    String os;
    String productName;
    String productVendor;
    String productVersion;
    String productLanguage;
    String locale;
    /**
     * toJson does not send these. parseAppCredentials fills both from the server reply, and
     * verifyCredentials sets appId once a stored pair passes its check.
     */
    String appCheck;
    String appId;

    public ClientRequest() {
    }

    @Override
    public String getServerKey() {
        return "fcp_server_client_id";
    }

    @Override
    public String getServerUrl() {
        // The URL is looked up by the fixed key on every call, so it follows whatever
        // ServiceUrlManager maps that key to at the time.
        return ServiceUrlManager.getInstance().getUrl(getServerKey());
    }

    @Override
    public String toJson() {
        try {
            JSONObject obj = new JSONObject();

            // All ten serialized fields follow one rule: null becomes "" so the key is always
            // present, e.g. an unset mac yields "mac":"".
            if (null != type) {
                obj.put("type", type);
            } else {
                obj.put("type", "");
            }

            if (null != mobileDeviceId) {
                obj.put("mobileDeviceId", mobileDeviceId);
            } else {
                obj.put("mobileDeviceId", "");
            }

            if (null != deviceModel) {
                obj.put("deviceModel", deviceModel);
            } else {
                obj.put("deviceModel", "");
            }

            if (null != deviceName) {
                obj.put("deviceName", deviceName);
            } else {
                obj.put("deviceName", "");
            }

            if (null != mac) {
                obj.put("mac", mac);
            } else {
                obj.put("mac", "");
            }

            if (null != os) {
                obj.put("os", os);
            } else {
                obj.put("os", "");
            }

            if (null != productName) {
                obj.put("productName", productName);
            } else {
                obj.put("productName", "");
            }

            if (null != productVendor) {
                obj.put("productVendor", productVendor);
            } else {
                obj.put("productVendor", "");
            }

            if (null != productVersion) {
                obj.put("productVersion", productVersion);
            } else {
                obj.put("productVersion", "");
            }

            if (null != productLanguage) {
                obj.put("productLanguage", productLanguage);
            } else {
                obj.put("productLanguage", "");
            }

            AppLogger.info("--CTP_AppID", obj.toString());

            return obj.toString();
        } catch (Exception e) {
            // Any JSON failure is logged, and the method falls through to return null rather than
            // a partial object.
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }
}
