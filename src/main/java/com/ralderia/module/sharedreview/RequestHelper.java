/*
 * Wraps HttpRequestHelper calls so that each one returns the response body as a String and never
 * throws: a null response or any exception gives "". The four base methods each use one
 * HttpRequestHelper verb (get, post, put, delete), and the do* methods below forward to them under
 * the matching verb names. Only the GET path appends its parameter string directly; the others
 * insert a "?" between the URL and the parameters.
 */
package com.ralderia.module.sharedreview;

import com.ralderia.app.common.AppResult;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.HttpRequestHelper;
import com.ralderia.app.util.LogUtil;

public class RequestHelper {
	/**
	 * paramString is appended as it is, so it must carry its own "?" or separator; null means the
	 * bare URL is requested.
	 */
	public String getRequest(String reqUrl,String paramString){
		String resultString ="";
		try {
			String url = null;
			if(paramString != null){	
				url = reqUrl + paramString;
			}else
				url = reqUrl;
			AppLogger.debug("devuser", "Get: "+url);
			// AppResult serves only as a holder here: its mResult field is read back at once and
			// cast to String.
			AppResult appResult = new AppResult();
			appResult.mResult = HttpRequestHelper.get(null, url,null);
			resultString  = (String)appResult.mResult;
			if (resultString!=null) {
				return resultString;
			}else {
				return "";
			}
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + getClass() +e.getMessage() );
			e.printStackTrace();
			// resultString is still "" here, because any throw happens before it is assigned, so a
			// failure returns the same value as a null response.
			return resultString;
		}
	}
	public String getRequestWithKey(String reqUrl,String paramString,String body){
		String resultString ="";
		try {
			AppResult appResult = new AppResult();
			// Sends a POST, not a GET; a null paramString is concatenated as the text "null" after
			// the "?".
			appResult.mResult = HttpRequestHelper.post(null, reqUrl + "?" + paramString,body,null);
			resultString  = (String)appResult.mResult;
			if (resultString!=null) {
				return resultString;
			}else {
				return "";
			}
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + getClass() +e.getMessage() );
			e.printStackTrace();
			return resultString;
		}
	}
	
	/**
	 * Sends through HttpRequestHelper.put with body; returns "" on a null response or failure.
	 */
	public String postRequestWithKey(String reqUrl,String paramString,String body){
		String resultString ="";
		try {
			AppResult appResult = new AppResult();
			appResult.mResult = HttpRequestHelper.put(null, reqUrl + "?" + paramString,body,null);
			resultString  = (String)appResult.mResult;
			if (resultString!=null) {
				return resultString;
			}else {
				return "";
			}
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + getClass() +e.getMessage() );
			e.printStackTrace();
			return resultString;
		}
	}
	
	public String postRequest(String reqUrl,String paramString){
		String resultString ="";
		try {
			AppResult appResult = new AppResult();
			appResult.mResult = HttpRequestHelper.delete(null, reqUrl + "?" + paramString,null);
			resultString  = (String)appResult.mResult;
			if (resultString!=null) {
				return resultString;
			}else {
				return "";
			}
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + getClass() +e.getMessage() );
			e.printStackTrace();
			return resultString;
		}
	}

	/** GET reqUrl + query (the query brings its "?"). */
	public String doGet(String reqUrl, String query) {
		return getRequest(reqUrl, query);
	}

	/** POST reqUrl?query with the body. */
	public String doPost(String reqUrl, String query, String body) {
		return getRequestWithKey(reqUrl, query, body);
	}

	/** PUT reqUrl?query with the body. */
	public String doPut(String reqUrl, String query, String body) {
		return postRequestWithKey(reqUrl, query, body);
	}

	/** DELETE reqUrl?query. */
	public String doDelete(String reqUrl, String query) {
		return postRequest(reqUrl, query);
	}
}
