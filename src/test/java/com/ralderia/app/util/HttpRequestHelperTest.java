package com.ralderia.app.util;

import static org.junit.Assert.assertEquals;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppResult;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestHelperTest {
    private HttpServer server;
    private final List<String> received = new ArrayList<>();
    private String reply = "";
    private int status = 200;
    private final AppResult result = new AppResult();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        AppContext.getInstance().getPreferences().putString(AccountManager.ACCOUNT, AccountManager.KEY_ACCESS_TOKEN, "tok");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String query) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/users" + query;
    }

    @Test
    public void checkedRequestsReachTheServerAndAnExpiredTokenIsCleared() {
        assertEquals("", HttpRequestHelper.get("fcp_users", url(""), result));
        assertEquals(110001, result.mResult);
        assertEquals("", HttpRequestHelper.get("fcp_users", url("?access-token=old"), result));
        assertEquals(210007, result.mResult);
        assertEquals(List.of(), received);

        reply = "{\"ret\":0,\"name\":\"Ann\"}";
        assertEquals(reply, HttpRequestHelper.get("fcp_users", url("?access-token=tok"), result));
        assertEquals(200, result.mResult);
        assertEquals("tok", AccountManager.getInstance().getAccessToken());

        reply = "{\"ret\":210007}";
        assertEquals(reply, HttpRequestHelper.get("fcp_users", url("?access-token=tok"), result));
        assertEquals("", AccountManager.getInstance().getAccessToken());
        assertEquals(List.of("GET /users?access-token=tok", "GET /users?access-token=tok"), received);
    }

    @Test
    public void anErrorStatusIsKeptAndItsExpiredTokenAnswerClearsTheToken() {
        status = 401;
        reply = "{\"ret\":210007}";
        assertEquals(reply, HttpRequestHelper.get("fcp_users", url("?access-token=tok"), result));
        assertEquals(401, result.mResult);
        assertEquals("", AccountManager.getInstance().getAccessToken());
    }

    @Test
    public void aJsonBodyIsCheckedLikeTheQueryAndAnUnreachableServerGives404() {
        String body = "{\"access-token\":\"old\",\"cAppID\":\"app\",\"cState\":\"1\"}";
        assertEquals("", HttpRequestHelper.post("fcp_users_online_state", url(""), body, result));
        assertEquals(210007, result.mResult);
        reply = "{\"ret\":0}";
        assertEquals(reply, HttpRequestHelper.post("fcp_users_online_state", url(""), body.replace("old", "tok"), result));
        assertEquals(List.of("POST /users"), received);

        server.stop(0);
        assertEquals("", HttpRequestHelper.post("fcp_users_online_state", url(""), body.replace("old", "tok"), result));
        assertEquals(404, result.mResult);
    }
}
