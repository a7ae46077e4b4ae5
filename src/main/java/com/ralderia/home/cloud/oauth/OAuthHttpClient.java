/*
 * Static helpers that each send one blocking HTTP request over HttpURLConnection, with 10-second
 * connect and read timeouts, and always disconnect in a finally block. Every method follows the
 * same path: open the connection, set the method and any headers, write any body, read the status,
 * then read the response body line by line into one string. Results come back in two styles.
 * postJson, httpGet and getWithHeaders return the body or null, while getWithHeadersAndResult,
 * getWithResultMap and postWithHeaders return "" and put the status under "code" and the body
 * under "meg" in a map the caller supplies. deleteWithHeaders turns the status into an int code.
 */
package com.ralderia.home.cloud.oauth;

import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class OAuthHttpClient {

    /**
     * Sends json as the POST body. Returns the response body on 200, the marker "invalid_grant" on
     * 401, and null for any other status or on an I/O error.
     */
    public static String postJson(String url, String json) {

        HttpURLConnection urlConnection = null;

        try {
            URL requestUrl = new URL(url);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            // setDoOutput(true) has to come before getOutputStream, which otherwise refuses to
            // hand out a writable body stream.
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("POST");

            OutputStream out = urlConnection.getOutputStream();
            // getBytes() with no argument encodes the text with the platform default charset.
            out.write(json.getBytes());
            out.flush();
            // Closing the stream finishes the body. getResponseCode below then sends the request
            // and blocks until the status arrives or the read timeout runs out.
            out.close();

            // 请求返回的状态
            int responseCode = urlConnection.getResponseCode();
            // 401 means the grant is no longer valid
            if (responseCode == 401) {
                return "invalid_grant";
            }
            // errorStream holds the normal response stream. HttpURLConnection throws IOException
            // from getInputStream for statuses of 400 and above, so those responses end in the
            // catch and return null without reaching the else branch.
            InputStream errorStream = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(errorStream));
            StringBuffer buffer = new StringBuffer();
            String line = null;
            // readLine strips line terminators, so a body sent as the lines "{" and "}" comes back
            // as "{}".
            while ((line = reader.readLine()) != null)
                buffer.append(line);
            // A 2xx status other than 200, such as 201, is read in full but still yields null;
            // only 200 returns the body.
            if (responseCode == HttpURLConnection.HTTP_OK) {

                return buffer.toString();

            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // urlConnection stays null only when the URL cannot be parsed or opened, so this check
            // keeps finally from throwing on that path.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Plain GET with no extra headers. Returns the body for 200 or 201, and null for other
     * statuses and for any exception, including a 4xx/5xx status that makes getInputStream throw.
     */
    public static String httpGet(final String urlPath) {

        HttpURLConnection urlConnection = null;

        try {
            URL requestUrl = new URL(urlPath);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("GET");
            // 请求返回的状态
            int responseCode = urlConnection.getResponseCode();

            InputStream errorStream = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(errorStream));
            StringBuffer buffer = new StringBuffer();
            String line = null;
            while ((line = reader.readLine()) != null)
                buffer.append(line);

            // Unlike postJson, 201 is accepted here as well as 200.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                return buffer.toString();

            } else {
                return null;
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * GET with caller headers. The outcome travels in result: "code" holds the status as a decimal
     * string and "meg" holds the body, but only for 200. The return value is "" after a handled
     * response and null after any exception, so callers test for null first and then read the map.
     * headers must not be null, because its keys are iterated without a check.
     */
    public static String getWithHeadersAndResult(String urlPath, Map<String, String> headers, Map<String, String> result) {
        HttpURLConnection urlConnection = null;
        try {
            URL requestUrl = new URL(urlPath);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("GET");

            // Each entry becomes a request property, which must happen before getResponseCode
            // connects. setRequestProperty replaces any earlier value for the same key.
            Iterator<String> iterator = headers.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = headers.get(key);
                urlConnection.setRequestProperty(key, value);
            }

            // 请求返回的状态
            int responseCode = urlConnection.getResponseCode();
            // A 401 returns before the body stream is touched, since opening it would throw for
            // that status. The map then holds "code"="401" and no "meg".
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                result.put("code", String.valueOf(responseCode));
                return "";
            }
            AppLogger.debug("mira", String.format("RETRIEVE: %d", responseCode));

            InputStream errorStream = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(errorStream));
            StringBuffer buffer = new StringBuffer();
            String line = null;
            // "code" is stored only after getInputStream succeeds. For a status such as 404 the
            // stream call above throws first, so the map gets no "code" and the method returns
            // null.
            result.put("code", String.valueOf(responseCode));

            while ((line = reader.readLine()) != null)
                buffer.append(line);
            // A 2xx other than 200 leaves only "code" in the map; for example, 201 gives
            // {"code":"201"}.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                result.put("meg", buffer.toString());
            }
            return "";
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Handles headers the same way as getWithHeadersAndResult but returns the body directly: the
     * text for 200 or 201, otherwise null. Exceptions are logged without a stack trace and also
     * give null.
     */
    public static String getWithHeaders(String urlPath, Map<String, String> headers) {
        HttpURLConnection urlConnection = null;
        try {
            URL requestUrl = new URL(urlPath);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("GET");

            Iterator<String> iterator = headers.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = headers.get(key);
                urlConnection.setRequestProperty(key, value);
            }

            // 请求返回的状态
            int responseCode = urlConnection.getResponseCode();

            InputStream errorStream = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(errorStream));
            StringBuffer buffer = new StringBuffer();
            String line = null;

            while ((line = reader.readLine()) != null)
                buffer.append(line);
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                return buffer.toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * GET without headers that reports through result. Unlike getWithHeadersAndResult, "code" is
     * stored right after the status is read, so a 404 still leaves {"code":"404"} in the map even
     * though the following getInputStream throws and the method returns null.
     */
    public static String getWithResultMap(String urlPath, Map<String, String> result) {
        HttpURLConnection urlConnection = null;

        try {
            URL requestUrl = new URL(urlPath);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("GET");
            // 请求返回的状态
            int responseCode = urlConnection.getResponseCode();

            result.put("code", String.valueOf(responseCode));
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return "";
            }

            InputStream errorStream = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(errorStream));
            StringBuffer buffer = new StringBuffer();
            String line = null;

            while ((line = reader.readLine()) != null)
                buffer.append(line);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                result.put("meg", buffer.toString());
            }
            return "";
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * POST with optional headers (null skips them) and a body taken from param. "code" is set once
     * the status is read, and "meg" is set only for 200 or 201. Returns "" after a response and
     * null on any exception, including a null param.
     */
    public static String postWithHeaders(String urlPath, String param, Map<String, String> headers, Map<String, String> result) {
        HttpURLConnection urlConnection = null;

        try {
            URL requestUrl = new URL(urlPath);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("POST");
            if (headers != null) {
                Iterator<String> iterator = headers.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = headers.get(key);
                    urlConnection.setRequestProperty(key, value);
                }
            }

            OutputStream oos = urlConnection.getOutputStream();
            oos.write(param.getBytes());
            oos.flush();
            oos.close();

            // 请求返回的状态
            int responseCode = urlConnection.getResponseCode();
            result.put("code", String.valueOf(responseCode));
            // The body stream is opened only for 200 or 201, so error statuses, for which
            // getInputStream would throw, still return "". For example, a 400 leaves
            // {"code":"400"}.
            if (responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK) {
                InputStream errorStream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(errorStream));
                StringBuffer buffer = new StringBuffer();
                String line = null;
                while ((line = reader.readLine()) != null)
                    buffer.append(line);
                result.put("meg", buffer.toString());
            }
            return "";
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Sends DELETE with optional headers and reads no response body; only the status is used. Only
     * 204 counts as success, so a server that answers 200 is reported as 8.
     */
    public static int deleteWithHeaders(String urlPath, Map<String, String> headers) {
        HttpURLConnection urlConnection = null;
        try {
            URL requestUrl = new URL(urlPath);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("DELETE");

            if (headers != null) {
                Iterator<String> iterator = headers.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = headers.get(key);
                    urlConnection.setRequestProperty(key, value);
                }
            }

            // 0 on success, 13 when unauthorized, 8 on any other failure
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                return 0;
            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return 13;
            } else {
                return 8;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 8;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
