/*
 * Describes one request to the document-versions service. getRequestUrl looks up the endpoint in
 * ServiceUrlManager and adds the account's access token as a query parameter when there is one.
 * toJson turns the package-private fields, which callers in this package set directly, into the
 * JSON body. getApiName returns the same service key that getRequestUrl looks up.
 */
package com.ralderia.module.connectpdf;

import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.module.connectpdf.account.AccountManager;

import org.json.JSONObject;

/**
 * Each field holds text as given by the caller. Some JSON keys differ from the field names: docUri
 * is sent as docURI and pageCount as docPageCount.
 */
class DocumentVersionRequest extends ConnectRequest {
    String appId;
    String docId;
    String versionId;
    String parentId;
    String userId;
    String createTime;
    String docName;
    String docPath;
    String docUri;
    String docSize;
    String pageCount;
    String reserved;

    @Override
    public String getApiName() {
        return "fcp_documents_versions";
    }

    @Override
    public String getRequestUrl() {
        String postUrl = "";
        // The token is added only when it is non-empty. With no token the bare service URL is
        // returned, and it carries no query string because ServiceUrlManager strips one when it
        // stores URLs.
        if (!CommonUtil.isEmpty(AccountManager.getInstance().getAccessToken())) {
            // The token is read a second time here rather than kept from the check above, so both
            // reads go through AccountManager.
            postUrl = ServiceUrlManager.getInstance().getUrl("fcp_documents_versions") + "?access-token=" + AccountManager.getInstance().getAccessToken();
        } else {
            postUrl = ServiceUrlManager.getInstance().getUrl("fcp_documents_versions");
        }
        return postUrl;
    }

    @Override
    public String toJson() {
        JSONObject object;
        try {
            // Every key is written whether or not its field is set. A null field becomes an empty
            // string, so the body always has the same eleven keys. For example, a request with
            // only docId set still sends cAppID as "".
            object = new JSONObject();
            if (appId != null) {
                object.put("cAppID", appId);
            } else {
                object.put("cAppID", "");
            }
            if (docId != null) {
                object.put("cDocID", docId);
            } else {
                object.put("cDocID", "");
            }
            if (versionId != null) {
                object.put("cVersionID", versionId);
            } else {
                object.put("cVersionID", "");
            }
            if (parentId != null) {
                object.put("parentID", parentId);
            } else {
                object.put("parentID", "");
            }
            if (userId != null) {
                object.put("cUserID", userId);
            } else {
                object.put("cUserID", "");
            }
            if (createTime != null) {
                object.put("createTime", createTime);
            } else {
                object.put("createTime", "");
            }
            if (docName != null) {
                object.put("docName", docName);
            } else {
                object.put("docName", "");
            }
            if (docPath != null) {
                object.put("docPath", docPath);
            } else {
                object.put("docPath", "");
            }
            if (docUri != null) {
                object.put("docURI", docUri);
            } else {
                object.put("docURI", "");
            }
            if (docSize != null) {
                object.put("docSize", docSize);
            } else {
                object.put("docSize", "");
            }
            if (pageCount != null) {
                object.put("docPageCount", pageCount);
            } else {
                object.put("docPageCount", "");
            }
            return object.toString();
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
