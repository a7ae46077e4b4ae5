package com.ralderia.app.common;

/** An out-parameter: callees put their result code or value in mResult. */
public class AppResult {
    public Object mResult;
}
