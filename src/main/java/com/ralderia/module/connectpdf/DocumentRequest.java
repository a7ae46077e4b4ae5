/*
 * Describes one local document for registration with the connected-document service and serializes
 * it as JSON. ConnectPdfHelper.fillDocumentRequest fills the fields from the open document and the
 * account. toJson maps them to the server's key names. getServerUrl targets the endpoint under the
 * fixed key and adds the user's access token when one exists.
 */
package com.ralderia.module.connectpdf;

import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.module.connectpdf.account.AccountManager;

import java.util.Date;

import org.json.JSONObject;

class DocumentRequest extends ConnectRequest {
    String appId; //使用生成的appId
    /**
     * fillDocumentRequest sets none of docId, parentId or versionId; left null, toJson sends them
     * as empty strings.
     */
    String docId;
    String userId; //填写传入用户ID。
    String parentId; //填写""
    String createTime; //文档创建时间，UTC格式。取本地缓存文件的文档创建日期。
    String docName; //文档名称
    String originalAuthor;
    String originalFilename;
    String versionId;
    String docPath;
    String docUri;
    String docPageCount; //本地缓存文件的文档页数
    String docSize; //本地缓存文件的文档大小
    String locale; //使用环境的locale

    public DocumentRequest() {
    }

    @Override
    public String getServerKey() {
        return "fcp_documents_cpdf";
    }

    @Override
    public String getServerUrl() {
        String userToken = AccountManager.getInstance().getAccessToken();
        // With a token the URL gains a query, e.g. <url>?access-token=abc; a null or empty token
        // gives the plain lookup.
        if (!CommonUtil.isEmpty(userToken)) {
            return ServiceUrlManager.getInstance().getUrl(getServerKey()) + "?access-token=" + userToken;
        }
        return ServiceUrlManager.getInstance().getUrl(getServerKey());
    }

    @Override
    public String toJson() {
        try {
            JSONObject obj = new JSONObject();

            // JSON keys differ from field names: appId goes out as cAppID, userId as cUserID and
            // docUri as docURI. Null becomes "" throughout.
            if (null != appId) {
                obj.put("cAppID", appId);
            } else {
                obj.put("cAppID", "");
            }

            if (null != docId) {
                obj.put("cDocID", docId);
            } else {
                obj.put("cDocID", "");
            }

            if (null != parentId) {
                obj.put("parentID", parentId);
            } else {
                obj.put("parentID", "");
            }

            if (null != userId) {
                obj.put("cUserID", userId);
            } else {
                obj.put("cUserID", "");
            }

            if (null != createTime) {
                obj.put("createTime", createTime);
            } else {
                obj.put("createTime", "");
            }

            if (null != docName) {
                obj.put("docName", docName);
            } else {
                obj.put("docName", "");
            }

            // modifiedTime is the time of serialization, so two calls on one object can send
            // different values.
            obj.put("modifiedTime", CommonUtil.formatTimeDateUtc(new Date()));

            if (null != originalAuthor) {
                obj.put("originalAuthor", originalAuthor);
            } else {
                obj.put("originalAuthor", "");
            }

            if (null != originalFilename) {
                obj.put("originalFilename", originalFilename);
            } else {
                obj.put("originalFilename", "");
            }

            // connectedNotification is always sent empty.
            obj.put("connectedNotification", "");

            if (null != versionId) {
                obj.put("cVersionID", versionId);
            } else {
                obj.put("cVersionID", "");
            }

            if (null != docPath) {
                obj.put("docPath", docPath);
            } else {
                obj.put("docPath", "");
            }

            if (null != docUri) {
                obj.put("docURI", docUri);
            } else {
                obj.put("docURI", "");
            }

            if (null != docSize) {
                obj.put("docSize", docSize);
            } else {
                obj.put("docSize", "");
            }

            if (null != docPageCount) {
                obj.put("docPageCount", docPageCount);
            } else {
                obj.put("docPageCount", "");
            }

            return obj.toString();
        } catch (Exception e) {
            // After logging, any JSON error makes the method return null.
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }
}
