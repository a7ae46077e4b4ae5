/*
 * Sends JSON requests to the service endpoints after local checks. The public get, post and put go
 * through request, which rejects an empty URL, a call missing its endpoint's required parameters
 * (looked up by the endpoint key passed as uri), or an access token that differs from the one
 * AccountManager holds. Only then does it call doGet, doPost or doPut, which open a connection via
 * openConnection, read it with readResponse and report the HTTP status in AppResult.mResult. A
 * reply whose JSON "ret" is 210007 or 100007 clears the stored token, while delete skips every
 * check.
 */
package com.ralderia.app.util;

import com.ralderia.app.common.AppResult;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.logger.FileLogger;
import com.ralderia.module.connectpdf.ConnectPdfConfig;
import com.ralderia.module.connectpdf.account.AccountManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class HttpRequestHelper {

	/**
	 * Builds an unconnected HttpURLConnection with 10-second connect and read timeouts and the
	 * shared headers: JSON content type, config parameters in X-connectedpdf-UA, the locale in
	 * Accept-Language, and a User-Agent only when the config has a non-empty one. Headers must be
	 * set here, because a connection rejects new request properties once it is connected.
	 */
	static HttpURLConnection openConnection(String method, String targetUrl)
			throws IOException {
		URL url = new URL(targetUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("X-connectedpdf-UA",
				ConnectPdfConfig.buildParams());

		if (!CommonUtil.isEmpty(ConnectPdfConfig.getUserAgent()))
			conn.setRequestProperty("User-Agent",
					ConnectPdfConfig.getUserAgent());

		conn.setRequestProperty("Accept-Language",
				ConnectPdfConfig.getLocaleValue());
		return conn;
	}

	/**
	 * Reads the whole body as text and records the status in result.mResult. Statuses of 400 or
	 * more are read from the error stream, since getInputStream throws for them, and a null stream
	 * returns "" with the status still recorded. A 404 returns "" even if a body was read, so only
	 * mResult tells it apart from an empty 200 reply.
	 */
	static String readResponse(HttpURLConnection conn, AppResult result)
			throws IOException {
		int responseCode = conn.getResponseCode();
		if (result != null)
			result.mResult = responseCode;
		InputStream in = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? conn
				.getErrorStream() : conn.getInputStream();
		if (in == null)
			return "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[1024];

		int len = 0;
		// read returns -1 at end of stream, which ends the loop. Characters are decoded with the
		// platform default charset.
		while ((len = reader.read(buf, 0, buf.length)) > 0) {
			sb.append(buf, 0, len);
		}

		if (result != null)
			result.mResult = responseCode;
		if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
			return "";
		} else {
			return sb.toString();
		}
	}

	/**
	 * Per-method tables from endpoint key to required parameter names. Each is built on the first
	 * lookup for its method and then reused.
	 */
	static HashMap<String, String[]> getRequiredParams = null;
	static HashMap<String, String[]> postRequiredParams = null;
	static HashMap<String, String[]> putRequiredParams = null;

	/**
	 * Any IOException, such as a failed connect or a timeout, is printed and reported as 404 with
	 * an empty result. The connection is disconnected on every path.
	 */
	private static String doGet(String targetUrl, AppResult result) {
		String res = "";
		HttpURLConnection conn = null;
		try {
			conn = openConnection("GET", targetUrl);
			res = readResponse(conn, result);
		} catch (IOException e) {
			e.printStackTrace();
			if (result != null)
				result.mResult = HttpURLConnection.HTTP_NOT_FOUND;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return res;
	}

	/**
	 * Follows doGet and adds a body. The URL goes to the file log, and param is written with the
	 * platform default charset only when non-empty, so a null or empty param sends a POST without
	 * a body.
	 */
	private static String doPost(String targetUrl, String param,
			AppResult result) {
		FileLogger.writeLog("httpPostRequst", targetUrl);

		String res = "";
		HttpURLConnection conn = null;
		try {
			conn = openConnection("POST", targetUrl);

			// setDoOutput must precede getOutputStream, and the body must be closed before
			// readResponse asks for the status, which sends the request.
			conn.setDoOutput(true);
			if (param != null && param.length() > 0) {
				OutputStream os = conn.getOutputStream();
				os.write(param.getBytes());
				os.flush();
				os.close();
			}
			res = readResponse(conn, result);

		} catch (IOException e) {
			e.printStackTrace();
			if (result != null)
				result.mResult = HttpURLConnection.HTTP_NOT_FOUND;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return res;
	}

	/**
	 * Mirrors doPost with the PUT verb, logging through AppLogger.debug instead of the file log.
	 */
	private static String doPut(String targetUrl, String param, AppResult result) {
		AppLogger.debug("httpRequest", targetUrl);

		String res = "";
		HttpURLConnection conn = null;
		try {
			conn = openConnection("PUT", targetUrl);

			conn.setDoOutput(true);
			if (param != null && param.length() > 0) {
				OutputStream os = conn.getOutputStream();
				os.write(param.getBytes());
				os.flush();
				os.close();
			}
			res = readResponse(conn, result);

		} catch (IOException e) {
			e.printStackTrace();
			if (result != null)
				result.mResult = HttpURLConnection.HTTP_NOT_FOUND;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return res;
	}

	/**
	 * Enables output but writes no body, then reads the reply as doGet does.
	 */
	private static String doDelete(String targetUrl, AppResult result) {
		String res = "";
		HttpURLConnection conn = null;
		try {
			conn = openConnection("DELETE", targetUrl);
			conn.setDoOutput(true);
			res = readResponse(conn, result);
		} catch (IOException e) {
			e.printStackTrace();
			if (result != null)
				result.mResult = HttpURLConnection.HTTP_NOT_FOUND;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return res;
	}

	/**
	 * Splits the text after the first "?" into raw, undecoded pairs, keeping only those with
	 * exactly one "=" and a non-empty key and value. For "h/p?a=1&b=&c&d=1=2" the result is {a=1}:
	 * "b=" splits into one element, "c" has no "=", and "d=1=2" splits into three. A "?" at index
	 * 0 or at the end gives an empty map, and a repeated key keeps its last value.
	 */
	public static HashMap<String, String> parseQuery(String url) {
		HashMap<String, String> paramsCaches = new HashMap<String, String>();
		int pos = url.indexOf("?");
		if (pos > 0 && pos < url.length() - 1) {
			for (String pair : url.substring(pos + 1).split("&")) {
				String[] keyValue = pair.split("=");
				if (keyValue.length == 2
						&& !CommonUtil.isEmpty(keyValue[0])
						&& !CommonUtil.isEmpty(keyValue[1]))
					paramsCaches.put(keyValue[0], keyValue[1]);
			}
		}
		return paramsCaches;
	}

	// Names of the parameters an endpoint requires for the given HTTP method.
	static String[] lookupRequiredParams(String method, String uri) {
		// Returns null for an empty uri, for a key missing from the table, and for a key mapped to
		// null such as POST "fcp_messages_polling". checkRequiredParams reads every null as
		// nothing required. For example, POST "fcp_users_access_token" gives {"email",
		// "password"}.
		if (CommonUtil.isEmpty(uri))
			return null;
		HashMap<String, String[]> caches = new HashMap<String, String[]>();
		// Any other method, DELETE included, leaves caches as a new empty map, so the lookup
		// returns null.
		switch (method) {
		case "GET":
			if (getRequiredParams == null) {
				getRequiredParams = new HashMap<String, String[]>();

				getRequiredParams.put("fcp_server_time", null);
				getRequiredParams.put(
						"fcp_users",
						new String[] { "access-token" });
				getRequiredParams.put("fcp_server_option_config", null);
				getRequiredParams.put(
						"fcp_messages_polling_config",
						new String[] { "access-token" });
				getRequiredParams
						.put("fcp_documents_version_notification",
								new String[] {
										"access-token",
										"cDocID", "cVersionID", "latest" });
				getRequiredParams.put("fcp_documents_share_review", null);
				getRequiredParams.put(
						"fcp_users",
						new String[] { "access-token" });
				getRequiredParams
						.put("fcp_documents_appe_doc_permission",
								new String[] {
										"access-token",
										"cDocID" });
				getRequiredParams
						.put("fcp_documents_versions",
								new String[] {
										"access-token",
										"cVersionID" });
				getRequiredParams.put("fcp_documents",
						new String[] { "cDocID" });
				getRequiredParams.put("fcp_request_permission", new String[] {
						"access-token", "docId",
						"permission" });
				getRequiredParams
						.put("fcp_documents_drm_acl",
								new String[] {
										"access-token",
										"cDocID" });
				getRequiredParams
						.put("fcp_documents_drm",
								new String[] {
										"access-token",
										"cDocID" });
				getRequiredParams
						.put("fcp_users_device_info",
								new String[] { "access-token" });
				getRequiredParams
						.put("fcp_message_notification",
								new String[] { "access-token" });
				getRequiredParams
						.put("Internal_FoxitIapBuy",
								new String[] { "access-token" });
			}
			caches = getRequiredParams;
			break;
		case "POST":
			if (postRequiredParams == null) {
				postRequiredParams = new HashMap<String, String[]>();
				postRequiredParams.put("fcp_server_client_id", null);
				postRequiredParams
						.put("fcp_users_online_state",
								new String[] {
										"access-token",
										"cAppID",
										"cState" });
				postRequiredParams.put("fcp_users_access_token", new String[] {
						"email", "password" });
				postRequiredParams.put("fcp_messages_polling", null);
				postRequiredParams
						.put("fcp_documents_cpdf",
								new String[] {
										"access-token",
										"cAppID",
										"cDocID", "createTime", "docName",
										"modifiedTime", "cVersionID",
										"docSize", "docPageCount" });
				postRequiredParams
						.put("fcp_documents_appe_doc_permission",
								new String[] {
										"access-token",
										"cDocID", "newVersion", "review" });
				postRequiredParams
						.put("fcp_documents_log",
								new String[] {
										"cAppID",
										"cDocID", "cVersionID", "startTime",
										"operatorType", "operator", "docName" });
				postRequiredParams
						.put("fcp_users_new_user", new String[] { "email",
								"password" });
				postRequiredParams.put("fcp_documents", new String[] {
						"cAppID", "cDocID",
						"createTime", "docName", "modifiedTime" });
				postRequiredParams
						.put("fcp_documents_versions",
								new String[] {
										"access-token",
										"cAppID",
										"cDocID", "cVersionID", "docName",
										"docSize", "docPageCount" });
				postRequiredParams
						.put("fcp_documents_drm",
								new String[] {
										"access-token",
										"cAppID",
										"cDocID", "contentKey" });
				postRequiredParams.put("fcp_send_ga_event", new String[] {
						"eventName", });
			}
			caches = postRequiredParams;
			break;
		case "PUT":
			if (putRequiredParams == null) {
				putRequiredParams = new HashMap<String, String[]>();
				putRequiredParams
						.put("fcp_users_password",
								new String[] {
										"access-token",
										"old_password", "new_password" });
				putRequiredParams
						.put("fcp_messages",
								new String[] {
										"access-token",
										"msgType", "id" });
				putRequiredParams
						.put("fcp_documents_versions",
								new String[] {
										"access-token",
										"cVersionID" });
				putRequiredParams
						.put("fcp_users",
								new String[] { "access-token" });
			}
			caches = putRequiredParams;
			break;
		}
		return caches.get(uri);
	}

	// A required parameter counts as present if it is set in the URL query or in the JSON body.
	static boolean checkRequiredParams(String method, String uri,
			String targetUrl, String args) {
		// Collects each required name whose query value is missing or empty. It then strikes off
		// names that the JSON body holds as non-empty strings, and any name left makes the result
		// false. For GET "fcp_documents", either "?cDocID=7" or a body of {"cDocID":"7"} passes.
		boolean result = true;
		String[] keys = lookupRequiredParams(method, uri);
		ArrayList<String> nullKeys = new ArrayList<String>();
		if (keys != null && keys.length > 0) {
			HashMap<String, String> urlArgs = parseQuery(targetUrl);
			for (int index = 0; index < keys.length; ++index) {
				if (CommonUtil.isEmpty(urlArgs.get(keys[index])))
					nullKeys.add(keys[index]);
			}
		}
		if (nullKeys.size() > 0) {
			if (!CommonUtil.isEmpty(args)) {
				try {
					JSONObject data = new JSONObject(args);
					// Walks backwards so that remove(index) only shifts entries already checked.
					for (int index = nullKeys.size() - 1; index >= 0; --index) {
						if (data.has(nullKeys.get(index))
								&& !CommonUtil.isEmpty(data
										.getString(nullKeys.get(index)))) {
							nullKeys.remove(index);
						}
					}
				} catch (Exception ex) {
					// A body that is not JSON lands here, so the collected names stay and the
					// check fails.
					LogUtil.error("Exception", "报错啦1！！！" + ex.getMessage());
					ex.printStackTrace();
				}
			}
			if (nullKeys.size() > 0)
				result = false;
		}
		return result;
	}

	/**
	 * An "access-token" in the query or in the JSON body must be non-empty and equal to
	 * AccountManager's current token. Where no token appears, that place passes, and a body that
	 * fails to parse is logged without failing the check.
	 */
	static boolean checkAccessToken(String targetUrl, String args) {
		HashMap<String, String> urlArgs = parseQuery(targetUrl);
		if (urlArgs.containsKey("access-token")) {
			String token = urlArgs
					.get("access-token");
			String accessToken = AccountManager.getInstance().getAccessToken();
			if (CommonUtil.isEmpty(token) || !CommonUtil.isEqual(token, accessToken))
				return false;
		}

		if (!CommonUtil.isEmpty(args)) {
			try {
				JSONObject data = new JSONObject(args);
				if (data.has("access-token")) {
					String token = data
							.getString("access-token");
					String accessToken = AccountManager.getInstance().getAccessToken();
					if (CommonUtil.isEmpty(token)
							|| !CommonUtil.isEqual(token, accessToken))
						return false;
				}
			} catch (Exception ex) {
				LogUtil.error("Exception", "报错啦1！！！" + ex.getMessage());
				ex.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Stops at the first failed check and returns "". An empty URL or a missing parameter sets
	 * mResult to 110001, and a token mismatch sets 210007. Otherwise the call runs against a local
	 * AppResult, whose status is copied into appResult when one is given.
	 */
	private static String request(String method, String uri, String targetUrl,
			String param, AppResult appResult) {
		if (CommonUtil.isEmpty(targetUrl)) {
			AppLogger.warn("HTTP ERROR", "--- ### HTTP BAD REQUEST "
					+ method
					+ ": NULL url \n"
					+ "url = \n"
					+ "data = " + param);
			if (appResult != null)
				appResult.mResult = 110001;
		} else if (!checkRequiredParams(method, uri, targetUrl, param)) {
			AppLogger.warn("HTTP ERROR", "--- ### HTTP BAD REQUEST "
					+ method + ": Wrong param \n" + "url = " + targetUrl + "\n"
					+ "data = " + param);
			if (appResult != null)
				appResult.mResult = 110001;
		} else if (!checkAccessToken(targetUrl, param)) {
			AppLogger.warn("HTTP ERROR", "--- ### HTTP BAD REQUEST "
					+ method + ": Wrong Token \n" + "url = " + targetUrl + "\n"
					+ "data = " + param);
			if (appResult != null)
				appResult.mResult = 210007;
		} else {
			String res = "";
			AppResult result = new AppResult();
			// Only GET, POST and PUT are dispatched, so any other method leaves res as "".
			switch (method) {
			case "GET":
				res = doGet(targetUrl, result);
				break;
			case "POST":
				res = doPost(targetUrl, param, result);
				break;
			case "PUT":
				res = doPut(targetUrl, param, result);
				break;
			default:
				break;
			}
			if (appResult != null)
				appResult.mResult = result.mResult;
			// Inspects only a non-empty JSON reply with a non-null "ret". A ret of 210007 or
			// 100007 is logged as an expired token, and the token is cleared from AccountManager.
			// A non-JSON body is logged and returned unchanged.
			if (!CommonUtil.isEmpty(uri) && !CommonUtil.isEmpty(res)) {
				try {
					JSONObject bodyObj = new JSONObject(res);
					if (!bodyObj.isNull("ret")) {
						int ret = bodyObj.getInt("ret");
						if (ret == 210007
								|| ret == 100007) {
							AppLogger
									.warn("HTTP ERROR", "--- ### HTTP BAD REQUEST "
											+ method
											+ ": Expired token \n"
											+ "url = "
											+ targetUrl
											+ "\n"
											+ "data = "
											+ param);
							// clear token
							AccountManager.getInstance().clearAccessToken();
						}
					}
				} catch (Exception ex) {
					LogUtil.error("Exception", "报错啦1！！！" + ex.getMessage());
				}
			}
			return res;
		}

		return "";
	}

	public static String get(String uri, String targetUrl, AppResult appResult) {
		return request("GET", uri, targetUrl, null, appResult);
	}

	public static String post(String uri, String targetUrl, String param,
			AppResult appResult) {
		return request("POST", uri, targetUrl, param, appResult);
	}

	public static String put(String uri, String targetUrl, String param,
			AppResult appResult) {
		return request("PUT", uri, targetUrl, param, appResult);
	}

	/**
	 * Goes straight to doDelete with no URL, parameter or token check, and ignores uri.
	 */
	public static String delete(String uri, String targetUrl,
			AppResult appResult) {
		return doDelete(targetUrl, appResult);
	}
}
