/*
 * Provides connectivity checks and bare HttpURLConnection calls that take caller-supplied headers
 * and report the status in AppResult.mResult. openConnection here sets only the method and
 * 10-second timeouts. readResponse always reads getInputStream, which throws for statuses of 400
 * or more. Those failures reach the callers' catch blocks, which set mResult to 404 and return "".
 */
package com.ralderia.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralderia.app.common.AppResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class NetworkUtil {

	public NetworkUtil() {
	}

	public static boolean isAnyNetworkConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);

		// Counts only mobile, Wi-Fi and WiMAX, and null-checks each type's info before calling
		// isConnected.
		boolean bMobile = (connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connectivity
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected());
		boolean bWiFi = (connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connectivity
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected());
		boolean bWimax = (connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null && connectivity
				.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected());

		return bMobile || bWiFi || bWimax;
	}

	public static boolean isWifiAvailable(Context context) {
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo info = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (info != null) {
					// isAvailable reports that Wi-Fi connectivity is possible, which can be true
					// while not connected. A null context, manager or info gives false.
					return info.isAvailable();
				}
			}
		}
		return false;
	}

	/**
	 * URLEncoder uses form encoding, which turns spaces into "+", so replacing "+" gives
	 * path-style %20. A literal "+" is already %2B, so "a b+c" becomes "a+b%2Bc" and then
	 * "a%20b%2Bc".
	 */
	public static String urlEncode(String str) {
		try {
			str = URLEncoder.encode(str, "UTF-8");
			str = str.replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// keep the unencoded value
		}
		return str;
	}

	static HttpURLConnection openConnection(String method, String targetUrl)
			throws IOException {
		URL url = new URL(targetUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		return conn;
	}

	static String readResponse(HttpURLConnection conn, AppResult result)
			throws IOException {

		int responseCode = conn.getResponseCode();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				conn.getInputStream()));
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[1024];

		int len = 0;
		while ((len = reader.read(buf, 0, buf.length)) > 0) {
			sb.append(buf, 0, len);
		}
		// The status is stored only after the body is fully read, so a failure while reading
		// leaves mResult to the caller's catch.
		if (result != null)
			result.mResult = responseCode;
		if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
			return "";
		} else {
			return sb.toString();
		}

	}

	/**
	 * Headers are applied before readResponse connects, because the connection rejects request
	 * properties once connected. A null map adds none.
	 */
	public static String httpGet(String targetUrl,
			Map<String, String> headers, AppResult result) {
		String ret = "";
		HttpURLConnection conn = null;
		try {
			conn = openConnection("GET", targetUrl);
			if (headers != null) {
				for (String key : headers.keySet()) {
					conn.setRequestProperty(key, headers.get(key));
				}
			}
			ret = readResponse(conn, result);
		} catch (Exception ex) {
			LogUtil.error("Exception", "报错啦1！！！" + ex.getMessage());
			ex.printStackTrace();
			if (result != null)
				result.mResult = HttpURLConnection.HTTP_NOT_FOUND;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return ret;
	}

	public static String httpPost(String targetUrl, String param,
			Map<String, String> headers, AppResult result) {
		String ret = "";
		HttpURLConnection conn = null;
		try {
			conn = openConnection("POST", targetUrl);
			conn.setDoOutput(true);
			if (headers != null) {
				for (String key : headers.keySet()) {
					conn.setRequestProperty(key, headers.get(key));
				}
			}

			// Written with the platform default charset, and only when non-empty.
			if (param != null && param.length() > 0) {
				OutputStream os = conn.getOutputStream();
				os.write(param.getBytes());
				os.flush();
				os.close();
			}

			ret = readResponse(conn, result);

		} catch (Exception ex) {
			LogUtil.error("Exception", "报错啦1！！！" + ex.getMessage());
			ex.printStackTrace();
			if (result != null)
				result.mResult = HttpURLConnection.HTTP_NOT_FOUND;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return ret;
	}

	public static String post(String targetUrl, InputStream is,
			Map<String, String> headers, AppResult result) {
		return httpPostStream(targetUrl, is, headers, result);
	}

	/**
	 * Copies is in 1 KB chunks until read returns -1 and never closes it, so the caller keeps
	 * ownership of the stream. A null stream sends no body.
	 */
	public static String httpPostStream(String targetUrl, InputStream is,
			Map<String, String> headers, AppResult result) {
		String ret = "";
		HttpURLConnection conn = null;
		try {
			conn = openConnection("POST", targetUrl);
			conn.setDoOutput(true);
			if (headers != null) {
				for (String key : headers.keySet()) {
					conn.setRequestProperty(key, headers.get(key));
				}
			}

			if (is != null) {
				OutputStream os = conn.getOutputStream();
				byte[] buf = new byte[1024];
				int len = 0;
				while ((len = is.read(buf)) != -1) {
					os.write(buf, 0, len);
				}
				os.flush();
				os.close();
			}

			ret = readResponse(conn, result);

		} catch (Exception ex) {
			LogUtil.error("Exception", "报错啦1！！！" + ex.getMessage());
			ex.printStackTrace();
			if (result != null)
				result.mResult = HttpURLConnection.HTTP_NOT_FOUND;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return ret;
	}

}
