/*
 * Exposes native calls to JavaScript running in a WebView: the page calls DispatchFun with a
 * function name and one string parameter and gets back a string, usually "True" or "False". An
 * optional dialog, set through the constructor or setDialog, is dismissed when the page asks to
 * close it or asks to open the file already shown. Document state comes from the app's current
 * document, and new reader screens are started from ConnectPdfHelper's current activity.
 */
package com.ralderia.module.connectpdf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.ralderia.app.AppContext;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.imp.RD_ReadActivity;

import java.io.File;

public class JsBridge {
  private Dialog dialog;

  public JsBridge() {
  }

  public JsBridge(Dialog dialog) {
    this.dialog = dialog;
  }

  public void setDialog(Dialog dialog) {
    this.dialog = dialog;
  }

  @JavascriptInterface
  public String DispatchFun(String strJsonRequest, String strFunName, String strParam) {
    String result = "";
    if (CommonUtil.isEmpty(strFunName)) {
      return result;
    }
    switch (strFunName) {
      case "IsFileExist":
        if (CommonUtil.isEmpty(strParam)) {
          result = "False";
        } else {
          AppLogger.info("file", strParam);
          boolean isExist = fileExists(strParam);
          result = isExist ? "True" : "False";
        }
        break;
      case "GetVersionID":
        DM_Document document = AppContext.getInstance().getDocModule().getDocProvider().getCurrentDocument();
        // Answers an empty string when no document is open.
        result = document != null ? document.getCpdfVersionId() : "";
        break;
      case "Embedded_Ph_Rd":
        result = "True";
        break;
      case "OpenFile":
        // With a document open, the requested path is compared to the current document's title: a
        // match only closes the dialog, and anything else is handed to the reader. With none open,
        // a fresh reader activity is started. All three branches report True.
        if (AppContext.getInstance().getDocModule().getDocProvider().getCurrentDocument() != null) {
          boolean isCurrentFile = isCurrentFile(strParam);
          if (isCurrentFile) {
            if (dialog != null) {
              dialog.dismiss();
            }
          } else {
            AppContext.getInstance().getReader().openDocument(strParam);
          }
        } else {
          openReader(strParam);
        }
        result = "True";
        break;
      case "CloseBrowserDialog":
        if (dialog != null) {
          dialog.dismiss();
        }
        result = "True";
        break;
    }
    return result;
  }

  @JavascriptInterface
  public String openUrlInBrowser(String url) {
    CommonUtil.openUrl(ConnectPdfHelper.getCurrentActivity(), url);
    return "";
  }

  private boolean isCurrentFile(String path) {
    DM_Document document = AppContext.getInstance().getDocModule().getDocProvider().getCurrentDocument();
    // Compares against the file descriptor's title exactly, with no path normalisation, so two
    // differently written paths to the same file count as different.
    return document != null && path.equals(document.getFileDescriptor().title);
  }

  private boolean fileExists(String path) {
    boolean isExist = false;
    if (CommonUtil.isEmpty(path)) {
      return false;
    }

    // File.exists can throw, for example a SecurityException; that is logged and the method
    // answers false.
    try {
      File file = new File(path);
      if (file.exists()) {
        isExist = true;
      }

    } catch (Exception e) {
      LogUtil.e("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
    }

    return isExist;
  }

  private boolean openReader(String path) {

    Intent intent = new Intent();
    // The path travels as the filePath extra; the method always returns true and DispatchFun
    // ignores that value.
    intent.putExtra("filePath", path);
    Activity activity = ConnectPdfHelper.getCurrentActivity();
    intent.setClass(activity, RD_ReadActivity.class);
    activity.startActivity(intent);
    return true;
  }

}
