/*
 * Stand-in for the connected-document service, which can't be had: a small HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver) that answers the fcp_* services the app calls, with
 * their state kept in memory: the service list (cpdfApi.json), accounts by access token, app
 * registrations, documents with their owner and versions (a stored version's PDF at its link),
 * operation logs, DRM content keys and
 * access lists per user, the server time, messages waiting for each account until they are
 * marked delivered, and shared reviews of documents (their sessions, who joined, and each
 * reviewer's annotations as XFDF items with their times, deletions kept as flags), and the app store's
 * entries of each account. Tests start it and point ServerConfig's server URL at it (system property
 * server.url).
 */
package com.ralderia.module.connectpdf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectedPdfServer {
    /** The services the list names; each is served under /svc/<name>. */
    static final String[] SERVICES = {"fcp_server_client_id", "fcp_documents_cpdf", "fcp_documents_versions",
            "fcp_documents_log", "fcp_documents_appe_doc_permission", "fcp_documents", "fcp_users",
            "fcp_server_time", "fcp_documents_version_notification", "fcp_documents_share_review",
            "fcp_messages_polling", "fcp_messages", "fcp_messages_polling_config", "fcp_server_option_config",
            "fcp_documents_drm", "fcp_documents_drm_acl", "fcp_access_control", "fcp_access_view",
            "fcp_access_homepage", "fcp_documents_share_review_list", "fcp_documents_share_review_annot",
            "fcp_documents_share_review_participant", "fcp_document_creivew"};

    public static class User {
        public final String id, email, firstName, lastName;

        User(String id, String email, String firstName, String lastName) {
            this.id = id;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
        }
    }

    public static class Document {
        public String id, ownerId, name;
        public final List<String> versions = new ArrayList<>();
        public final Map<String, String> versionTitles = new HashMap<>();
        /** The PDFs of the versions the service stores, served at their version notice's link. */
        public final Map<String, byte[]> files = new HashMap<>();
        public String contentKey;
        /** Access list: user id to {permission, offline, offlineDuration, multipleDevice, onlineDuration, isRevoke}. */
        public final Map<String, JSONObject> acl = new HashMap<>();
    }

    /** A shared review of a document: who takes part (user id to joined 1/0) and the annotations by name. */
    public static class Review {
        public String sessionId, docId, ownerId;
        /** The owner ended the review (shareState 1); an open one is 0. */
        public boolean ended;
        public final Map<String, Integer> participants = new LinkedHashMap<>();
        /** Each {annotName, cUserID, item, createTime, updateTime, delFlag}. */
        public final Map<String, JSONObject> annots = new LinkedHashMap<>();
    }

    private final HttpServer server;
    public final Map<String, Review> reviews = new LinkedHashMap<>();
    /** cwsConfig.type of the service list: 0 free, 1 paid with trial, 2 paid, -2 nothing allowed. */
    public volatile int cwsType = 0;
    public final Map<String, User> usersByToken = new HashMap<>();
    public final Map<String, Document> documents = new LinkedHashMap<>();
    public final List<JSONObject> logs = new ArrayList<>();
    public final List<String> apps = new ArrayList<>();
    /** Messages waiting per user id: each {type (102/103/105), item}. */
    public final Map<String, List<JSONObject>> messages = new HashMap<>();
    public final List<String> delivered = new ArrayList<>();
    public final List<String> requests = new ArrayList<>();
    /** The account's cloud drive (a CmisDriveServer of repository "fxcld") that the list names as fcp_repository, or null. */
    public volatile com.ralderia.home.cloud.CmisDriveServer repository;
    /** The app store's entries of each user id (/api/appstore/app/my): {id, name, subtitle, hot, icons}. */
    public final Map<String, JSONArray> myApps = new HashMap<>();

    public ConnectedPdfServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void reset() {
        cwsType = 0;
        usersByToken.clear();
        documents.clear();
        logs.clear();
        apps.clear();
        messages.clear();
        delivered.clear();
        requests.clear();
        reviews.clear();
        myApps.clear();
    }

    public synchronized Review addReview(String sessionId, String docId, String ownerId) {
        Review review = new Review();
        review.sessionId = sessionId;
        review.docId = docId;
        review.ownerId = ownerId;
        reviews.put(sessionId, review);
        return review;
    }

    /** The reviewer's annotation (an XFDF item "<item>...</item>") is on the server, new or changed now. */
    public synchronized void putReviewAnnot(String sessionId, String userId, String name, String item) throws Exception {
        Review review = reviews.get(sessionId);
        JSONObject old = review.annots.get(name);
        String now = now();
        review.annots.put(name, new JSONObject().put("annotName", name).put("cUserID", userId).put("item", item)
                .put("createTime", old != null ? old.getString("createTime") : now).put("updateTime", now).put("delFlag", "0"));
    }

    private static String now() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date());
    }

    public synchronized User addUser(String token, String id, String email, String firstName, String lastName) {
        User user = new User(id, email, firstName, lastName);
        usersByToken.put(token, user);
        return user;
    }

    public synchronized Document addDocument(String docId, String versionId, String ownerId) {
        Document doc = new Document();
        doc.id = docId;
        doc.ownerId = ownerId;
        doc.versions.add(versionId);
        documents.put(docId, doc);
        return doc;
    }

    /** A message of the given type (102, 103, 105) waiting for the user; item carries its _id. */
    public synchronized void addMessage(String userId, int type, JSONObject item) throws Exception {
        messages.computeIfAbsent(userId, k -> new ArrayList<>()).add(new JSONObject().put("type", type).put("item", item));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String body = read(exchange.getRequestBody());
        requests.add(method + " " + path.substring(path.lastIndexOf('/') + 1));
        if (path.startsWith("/files/")) {
            // a stored version's PDF, for a known account's token
            Document doc = documents.get(query.get("cDocID"));
            byte[] file = doc == null || !usersByToken.containsKey(query.get("access_token")) ? null
                    : doc.files.get(path.substring("/files/".length()).replace(".pdf", ""));
            exchange.sendResponseHeaders(file != null ? 200 : 404, file != null ? file.length : -1);
            if (file != null) {
                exchange.getResponseBody().write(file);
            }
            exchange.close();
            return;
        }
        String reply;
        try {
            if (path.endsWith("/cpdfApi.json")) {
                reply = serviceList();
            } else {
                String name = path.substring(path.lastIndexOf('/') + 1);
                reply = answer(method, name, query, body.isEmpty() ? new JSONObject() : new JSONObject(body)).toString();
            }
        } catch (Exception e) {
            reply = "{\"ret\":500,\"message\":\"" + e + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String serviceList() throws Exception {
        JSONObject urls = new JSONObject();
        for (String name : SERVICES) {
            urls.put(name, url() + "/svc/" + name + "?from=list");
        }
        if (repository != null) {
            urls.put("fcp_repository", repository.url());
        }
        return new JSONObject().put("cwsConfig", new JSONObject().put("url", url() + "/cws").put("type", cwsType))
                .put("url", urls).toString();
    }

    private JSONObject answer(String method, String name, Map<String, String> q, JSONObject body) throws Exception {
        User user = usersByToken.get(q.get("access-token"));
        Document doc = documents.get(q.containsKey("cDocID") ? q.get("cDocID") : body.optString("cDocID"));
        switch (method + " " + name) {
            case "POST fcp_server_client_id":
                apps.add(body.getString("mobileDeviceId"));
                return ok(new JSONArray().put(new JSONObject().put("appId", "app-" + apps.size()).put("appCheck", "check-" + apps.size())));
            case "POST fcp_documents_cpdf":
                if (user == null) {
                    return error(210007, "TOKEN_ERROR");
                }
                Document added = addDocument(body.getString("cDocID"), body.getString("cVersionID"), user.id);
                added.name = body.getString("docName");
                return ok(new JSONArray());
            case "POST fcp_documents_versions":
                if (user == null || doc == null) {
                    return error(1, "NO_DOCUMENT");
                }
                doc.versions.add(body.getString("cVersionID"));
                return ok(new JSONArray());
            case "POST fcp_documents_log":
                logs.add(body);
                return ok(new JSONArray());
            case "GET fcp_documents":
                return doc == null ? error(1, "NO_DOCUMENT") : ok(new JSONArray().put(new JSONObject().put("cUserID", doc.ownerId)));
            case "GET fcp_users":
                for (User u : usersByToken.values()) {
                    if (u.id.equals(q.get("cUserID"))) {
                        return ok(new JSONArray().put(new JSONObject().put("userEmail", u.email)
                                .put("firstname", u.firstName).put("lastname", u.lastName)
                                .put("fullname", u.firstName + " " + u.lastName)));
                    }
                }
                return error(1, "NO_USER");
            case "GET fcp_server_time":
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                return ok(new JSONArray().put(new JSONObject().put("time", fmt.format(new Date()))));
            case "GET fcp_documents_appe_doc_permission":
                return doc == null || user == null ? error(1, "NO_DOCUMENT")
                        : ok(new JSONObject().put("newVersion", user.id.equals(doc.ownerId) ? 1 : 0));
            case "GET fcp_documents_drm":
                // the key goes to the owner and to those on the document's access list
                if (doc == null || user == null || doc.contentKey == null
                        || !(user.id.equals(doc.ownerId) || doc.acl.containsKey(user.id))) {
                    return error(110002, "NO_PERMISSION");
                }
                return ok(new JSONArray().put(new JSONObject().put("contentKey", doc.contentKey)));
            case "GET fcp_documents_drm_acl":
                if (doc == null || user == null) {
                    return error(1, "NO_DOCUMENT");
                }
                JSONArray acl = new JSONArray();
                if (doc.acl.containsKey(user.id)) {
                    acl.put(doc.acl.get(user.id));
                }
                return ok(acl);
            case "GET fcp_documents_version_notification": {
                if (doc == null || user == null) {
                    return error(1, "NO_DOCUMENT");
                }
                String latest = doc.versions.get(doc.versions.size() - 1);
                JSONArray newer = new JSONArray();
                if (!latest.equals(q.get("cVersionID"))) {
                    // a stored version is the service's own (serverType 1): its link gives the PDF
                    newer.put(new JSONObject().put("cVersionID", latest).put("serverType", doc.files.containsKey(latest) ? 1 : 0)
                            .put("updateMessage", "Version \"" + doc.versionTitles.getOrDefault(latest, latest) + "\" of " + doc.name + " is available.")
                            .put("fileLink", url() + "/files/" + latest + ".pdf?cDocID=" + doc.id));
                }
                return ok(newer);
            }
            case "POST fcp_messages_polling":
                return poll(body.getJSONArray("parameterList"));
            case "PUT fcp_messages":
                delivered.add(body.getString("id"));
                for (List<JSONObject> waiting : messages.values()) {
                    waiting.removeIf(m -> m.optJSONObject("item").optString("_id").equals(body.optString("id")));
                }
                return ok(new JSONArray());
            case "GET fcp_messages_polling_config":
                return ok(new JSONArray().put(new JSONObject().put("minimumPollingTime", 15).put("maxPollingNotResultCount", 1000)));
            case "GET fcp_documents_share_review": {
                JSONArray shared = new JSONArray();
                for (Review r : reviews.values()) {
                    if (r.docId.equals(q.get("cDocID"))) {
                        shared.put(new JSONObject().put("shareState", r.ended ? 1 : 0).put("reviewSessionID", r.sessionId)
                                .put("cUserID", r.ownerId).put("isAnonymous", 0));
                    }
                }
                return ok(shared);
            }
            case "POST fcp_documents_share_review_participant":
            case "PUT fcp_documents_share_review_participant":
            case "GET fcp_documents_share_review_list":
            case "GET fcp_documents_share_review_annot":
            case "POST fcp_documents_share_review_annot":
            case "PUT fcp_documents_share_review_annot":
                return review(method + " " + name, user, q, body);
            case "GET my":
                return user == null ? error(210007, "TOKEN_ERROR") : ok(myApps.getOrDefault(user.id, new JSONArray()));
            case "GET fcp_server_option_config":
                return ok(new JSONObject().put("cReviewAutoOperTime", 30));
            default:
                return ok(new JSONArray());
        }
    }

    /**
     * The shared review's services: join (add the user, then mark joined or left), the list of the
     * review's annotations changed since lastTime by reviewer, one annotation, and add, change or
     * delete (delFlag 1) one. An unknown token is a TOKEN_ERROR; a deleted annotation is 110011.
     */
    private JSONObject review(String call, User user, Map<String, String> q, JSONObject body) throws Exception {
        if (user == null) {
            return error(1, "TOKEN_ERROR");
        }
        Review review = reviews.get(q.containsKey("reviewSessionID") ? q.get("reviewSessionID") : body.optString("reviewSessionID"));
        if (review == null) {
            return error(1, "NO_REVIEW");
        }
        switch (call) {
            case "POST fcp_documents_share_review_participant":
                if (review.participants.containsKey(user.id)) {
                    return error(110009, "JOINED");
                }
                review.participants.put(user.id, 0);
                return ok(new JSONArray());
            case "PUT fcp_documents_share_review_participant":
                review.participants.put(user.id, body.getInt("isJoin"));
                return ok(new JSONArray());
            case "GET fcp_documents_share_review_list": {
                String since = q.getOrDefault("lastTime", "0000-00-00 00:00:00");
                Map<String, JSONArray> byUser = new LinkedHashMap<>();
                for (JSONObject a : review.annots.values()) {
                    if (a.getString("updateTime").compareTo(since) >= 0) {
                        byUser.computeIfAbsent(a.getString("cUserID"), k -> new JSONArray()).put(new JSONObject()
                                .put("annotName", a.getString("annotName")).put("updateTime", a.getString("updateTime"))
                                .put("delFlag", a.getString("delFlag")));
                    }
                }
                JSONArray list = new JSONArray();
                for (Map.Entry<String, JSONArray> e : byUser.entrySet()) {
                    list.put(new JSONObject().put("cUserID", e.getKey()).put("notations", e.getValue()));
                }
                return ok(list);
            }
            case "GET fcp_documents_share_review_annot": {
                JSONObject a = review.annots.get(q.get("annotName"));
                if (a == null || "1".equals(a.getString("delFlag"))) {
                    return error(110011, "DELETED");
                }
                return ok(new JSONArray().put(new JSONObject().put("item", a.getString("item"))
                        .put("createTime", a.getString("createTime")).put("updateTime", a.getString("updateTime"))));
            }
            default: {
                String annotName = body.getString("annotName");
                putReviewAnnot(review.sessionId, user.id, annotName, body.getString("item"));
                JSONObject a = review.annots.get(annotName);
                a.put("delFlag", body.optString("delFlag", "0"));
                return ok(new JSONArray().put(new JSONObject().put("createTime", a.getString("createTime"))
                        .put("updateTime", a.getString("updateTime"))).toString());
            }
        }
    }

    /** Messages of the asked types for the token's account; an unknown token is a TOKEN_ERROR. */
    private JSONObject poll(JSONArray parameters) throws Exception {
        JSONArray data = new JSONArray();
        for (int i = 0; i < parameters.length(); i++) {
            JSONObject p = parameters.getJSONObject(i);
            int type = p.getInt("type");
            if (type == 106) {
                data.put(new JSONObject().put("parameter", new JSONObject().put("type", "106")).put("data", new JSONArray()));
                continue;
            }
            User user = usersByToken.get(p.optString("token"));
            if (user == null) {
                return error(1, "TOKEN_ERROR");
            }
            JSONArray items = new JSONArray();
            for (JSONObject m : messages.getOrDefault(user.id, new ArrayList<>())) {
                if (m.getInt("type") == type) {
                    items.put(m.getJSONObject("item"));
                }
            }
            data.put(new JSONObject().put("parameter", new JSONObject().put("type", String.valueOf(type)))
                    .put("nextPollingTime", 0).put("data", items));
        }
        return ok(data);
    }

    private static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("ret", 0).put("message", "").put("data", data);
    }

    private static JSONObject error(int ret, String message) throws Exception {
        return new JSONObject().put("ret", ret).put("message", message);
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
