/*
 * Describes one document-operation log record sent through the ConnectRequest machinery. Callers
 * fill the package-private fields directly, and getTableName and openTable name where the record
 * goes, both keyed by fcp_documents_log. toJson then turns the fields into the request body,
 * sending each null string field as an empty string so the server gets the same keys every time.
 */
package com.ralderia.module.connectpdf;

import com.ralderia.app.util.LogUtil;

import org.json.JSONObject;

/**
 * 文件操作日志
 */
class DocumentOperationLog extends ConnectRequest {
  String appId;
  String docId;
  String versionId;
  String userId;
  String startTime;
  String operatorType;
  String operator;
  /**
   * Sent as a nested JSON object under operands; when null the key holds an empty string instead,
   * so the JSON type of this value differs between the two cases.
   */
  JSONObject operands;
  String docName;
  String docPath;
  String docUri;
  /**
   * Written as a number under isCreview with no null handling, so a flag that was never set goes
   * out as 0.
   */
  int creviewFlag;
  String reviewSessionId;
  String revision;

  @Override
  public String getTableName() {
    return "fcp_documents_log";
  }

  @Override
  public String openTable() {
    // Resolves the endpoint through ServiceUrlManager using the same key string that getTableName
    // returns.
    return ServiceUrlManager.getInstance().getUrl("fcp_documents_log");
  }

  @Override
  public String toJson() {
    // JSONObject.put declares a checked JSONException, which is why the whole build is wrapped.
    // Any failure is logged and yields null rather than a partly built body, so callers must
    // handle a null result.
    try {
      JSONObject jsonObject = new JSONObject();
      if (appId != null) {
        jsonObject.put("cAppID", appId);
      } else {
        jsonObject.put("cAppID", "");
      }

      if (docId != null) {
        jsonObject.put("cDocID", docId);
      } else {
        jsonObject.put("cDocID", "");
      }

      if (versionId != null) {
        jsonObject.put("cVersionID", versionId);
      } else {
        jsonObject.put("cVersionID", "");
      }

      if (userId != null) {
        jsonObject.put("cUserID", userId);
      } else {
        jsonObject.put("cUserID", "");
      }

      if (startTime != null) {
        jsonObject.put("startTime", startTime);
      } else {
        jsonObject.put("startTime", "");
      }

      if (operatorType != null) {
        jsonObject.put("operatorType", operatorType);
      } else {
        jsonObject.put("operatorType", "");
      }

      if (operator != null) {
        jsonObject.put("operator", operator);
      } else {
        jsonObject.put("operator", "");
      }

      if (operands != null) {
        jsonObject.put("operands", operands);
      } else {
        jsonObject.put("operands", "");
      }

      if (docName != null) {
        jsonObject.put("docName", docName);
      } else {
        jsonObject.put("docName", "");
      }

      if (docPath != null) {
        jsonObject.put("docPath", docPath);
      } else {
        jsonObject.put("docPath", "");
      }

      if (docUri != null) {
        jsonObject.put("docURI", docUri);
      } else {
        jsonObject.put("docURI", "");
      }

      jsonObject.put("isCreview", creviewFlag);
      if (reviewSessionId != null) {
        jsonObject.put("reviewSessionID", reviewSessionId);
      } else {
        jsonObject.put("reviewSessionID", "");
      }
      return jsonObject.toString();
    } catch (Exception e) {
      LogUtil.e("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
      e.printStackTrace();
      return null;
    }
  }
}
