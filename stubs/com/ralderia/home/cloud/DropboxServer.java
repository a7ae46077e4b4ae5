/*
 * Stand-in for the Dropbox API (v2), whose servers can't be had here: a small HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver) that answers the calls the app's Dropbox client
 * makes, with one account's folders and files kept in memory: list a folder (in pages of 25
 * entries, the rest read on with the page's cursor), create a folder,
 * delete (a folder with all in it), move, upload, download, create a shared link and the current
 * account. Every call must bear the account's token (an OAuth bearer token); others are refused
 * (401). A path Dropbox would not find or that is taken answers its error (409). Tests start it
 * and point the provider's client at its address (system property dropbox.url).
 */
package com.ralderia.home.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class DropboxServer {
    /** A folder or a file of the account (Dropbox paths are not case-sensitive: kept by lower case). */
    public static class Entry {
        public final String id;
        public String path;
        public final byte[] content;
        /** The size the listing gives (the content's length unless set). */
        public long size;
        public final long modified = System.currentTimeMillis() / 1000 * 1000;
        public String link;

        Entry(String id, String path, byte[] content) {
            this.id = id;
            this.path = path;
            this.content = content;
            size = content == null ? 0 : content.length;
        }

        public String name() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    private final HttpServer server;
    private final String token;
    /** The account's id (Dropbox's are 40 characters). */
    public final String accountId;
    private final Map<String, Entry> entries = new TreeMap<>();
    private int nextId;
    private static final int PAGE = 25;

    private DropboxServer(String token) throws IOException {
        this.token = token;
        accountId = String.format("dbid:%-35s", "stand-in-" + token).replace(' ', 'x').substring(0, 40);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/2/", this::handle);
        server.start();
    }

    /** Starts an account whose calls must bear the token. */
    public static DropboxServer start(String token) throws IOException {
        return new DropboxServer(token);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Puts a file at the path (its folders made when missing). */
    public synchronized Entry put(String path, byte[] content) {
        folder(path.substring(0, path.lastIndexOf('/')));
        Entry entry = new Entry("id:" + (++nextId), path, content);
        entries.put(path.toLowerCase(), entry);
        return entry;
    }

    /** The folder at the path, made with its parents when missing ("" is the top). */
    public synchronized Entry folder(String path) {
        if (path.isEmpty() || entries.containsKey(path.toLowerCase())) {
            return entries.get(path.toLowerCase());
        }
        folder(path.substring(0, path.lastIndexOf('/')));
        Entry entry = new Entry("id:" + (++nextId), path, null);
        entries.put(path.toLowerCase(), entry);
        return entry;
    }

    /** The entry at the path, or null. */
    public synchronized Entry get(String path) {
        return entries.get(path.toLowerCase());
    }

    /** The paths of the entries in the folder ("" the top). */
    public synchronized List<String> children(String folder) {
        List<String> paths = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (entry.path.substring(0, entry.path.lastIndexOf('/')).equalsIgnoreCase(folder)) {
                paths.add(entry.path);
            }
        }
        return paths;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                json(ex, 401, error("invalid_access_token", null));
                return;
            }
            synchronized (this) {
                route(ex);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", null, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void route(HttpExchange ex) throws Exception {
        String route = ex.getRequestURI().getPath().substring("/2/".length());
        String header = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        byte[] body = ex.getRequestBody().readAllBytes();
        JSONObject arg = header != null ? new JSONObject(header)
                : body.length == 0 || new String(body, StandardCharsets.UTF_8).equals("null") ? new JSONObject()
                : new JSONObject(new String(body, StandardCharsets.UTF_8));
        String path = arg.optString("path").replaceAll("(.)/$", "$1");
        Entry entry = get(path);
        switch (route) {
            case "files/list_folder":
                if (!path.isEmpty() && (entry == null || entry.content != null)) {
                    json(ex, 409, error("path", "not_found"));
                    return;
                }
                page(ex, path, 0);
                return;
            case "files/list_folder/continue":
                String cursor = arg.getString("cursor");
                int at = cursor.lastIndexOf(':');
                page(ex, cursor.substring(0, at), Integer.parseInt(cursor.substring(at + 1)));
                return;
            case "files/create_folder":
                if (entry != null) {
                    json(ex, 409, error("path", new JSONObject().put(".tag", "conflict").put("conflict", new JSONObject().put(".tag", "folder"))));
                    return;
                }
                json(ex, 200, metadata(folder(path)));
                return;
            case "files/delete":
                if (entry == null) {
                    json(ex, 409, error("path_lookup", "not_found"));
                    return;
                }
                for (Entry gone : tree(entry)) {
                    entries.remove(gone.path.toLowerCase());
                }
                json(ex, 200, metadata(entry));
                return;
            case "files/move": {
                Entry from = get(arg.getString("from_path"));
                String to = arg.getString("to_path");
                if (from == null || get(to) != null) {
                    json(ex, 409, from == null ? error("from_lookup", "not_found")
                            : error("to", new JSONObject().put(".tag", "conflict").put("conflict", new JSONObject().put(".tag", "file"))));
                    return;
                }
                folder(to.substring(0, to.lastIndexOf('/')));
                String old = from.path;
                for (Entry moved : tree(from)) {
                    entries.remove(moved.path.toLowerCase());
                    moved.path = to + moved.path.substring(old.length());
                    entries.put(moved.path.toLowerCase(), moved);
                }
                json(ex, 200, metadata(from));
                return;
            }
            case "files/upload": {
                Object mode = arg.opt("mode");
                boolean overwrite = "overwrite".equals(mode instanceof JSONObject ? ((JSONObject) mode).optString(".tag") : mode);
                if (entry != null && !(overwrite && entry.content != null)) {
                    json(ex, 409, new JSONObject().put("error_summary", "path/conflict/").put("error", new JSONObject().put(".tag", "path")
                            .put("reason", new JSONObject().put(".tag", "conflict").put("conflict", new JSONObject().put(".tag", "file")))
                            .put("upload_session_id", "")));
                    return;
                }
                json(ex, 200, metadata(put(path, body)));
                return;
            }
            case "files/download":
                if (entry == null || entry.content == null) {
                    json(ex, 409, error("path", "not_found"));
                    return;
                }
                send(ex, 200, "application/octet-stream", ascii(metadata(entry).toString()), entry.content);
                return;
            case "sharing/create_shared_link_with_settings":
                if (entry == null) {
                    json(ex, 409, error("path", "not_found"));
                    return;
                }
                if (entry.link == null) {
                    entry.link = url() + "/s/" + entry.id.substring(3) + "/" + entry.name();
                }
                JSONObject permissions = new JSONObject().put("can_revoke", true).put("visibility_policies", new JSONArray())
                        .put("can_set_expiry", false).put("can_remove_expiry", false).put("allow_download", true)
                        .put("can_allow_download", true).put("can_disallow_download", false).put("allow_comments", false)
                        .put("team_restricts_comments", false);
                json(ex, 200, metadata(entry).put("url", entry.link).put("link_permissions", permissions));
                return;
            case "users/get_current_account":
                JSONObject name = new JSONObject().put("given_name", "Stand").put("surname", "In").put("familiar_name", "Stand")
                        .put("display_name", "Stand In").put("abbreviated_name", "SI");
                json(ex, 200, new JSONObject().put("account_id", accountId).put("name", name).put("email", "stand-in@example.com")
                        .put("email_verified", true).put("disabled", false).put("locale", "en").put("referral_link", url() + "/referrals")
                        .put("is_paired", false).put("account_type", new JSONObject().put(".tag", "basic"))
                        .put("root_info", new JSONObject().put(".tag", "user").put("root_namespace_id", "1").put("home_namespace_id", "1")));
                return;
            default:
                send(ex, 400, "text/plain", null, ("Unknown API function: " + route).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The folder's entries from the offset, one page; the cursor names the folder and the next offset. */
    private void page(HttpExchange ex, String folder, int from) throws Exception {
        List<String> all = children(folder);
        int next = Math.min(all.size(), from + PAGE);
        JSONArray list = new JSONArray();
        for (String child : all.subList(from, next)) {
            list.put(metadata(get(child)));
        }
        json(ex, 200, new JSONObject().put("entries", list).put("cursor", folder + ":" + next).put("has_more", next < all.size()));
    }

    /** The entry and, for a folder, all that is in it. */
    private List<Entry> tree(Entry entry) {
        List<Entry> all = new ArrayList<>();
        all.add(entry);
        for (Entry other : entries.values()) {
            if (other.path.toLowerCase().startsWith(entry.path.toLowerCase() + "/")) {
                all.add(other);
            }
        }
        return all;
    }

    private static JSONObject metadata(Entry entry) throws Exception {
        JSONObject json = new JSONObject().put(".tag", entry.content == null ? "folder" : "file").put("name", entry.name())
                .put("id", entry.id).put("path_lower", entry.path.toLowerCase()).put("path_display", entry.path);
        if (entry.content != null) {
            json.put("client_modified", date(entry.modified)).put("server_modified", date(entry.modified))
                    .put("rev", String.format("%09x", entry.modified)).put("size", entry.size);
        }
        return json;
    }

    private static JSONObject error(String tag, Object reason) throws Exception {
        JSONObject error = new JSONObject().put(".tag", tag);
        if (reason != null) {
            error.put(tag, reason instanceof String ? new JSONObject().put(".tag", reason) : reason);
        }
        return new JSONObject().put("error_summary", tag + "/" + (reason instanceof String ? reason + "/" : "")).put("error", error);
    }

    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** JSON for a header: characters beyond ASCII escaped, as the API writes them. */
    private static String ascii(String json) {
        StringBuilder out = new StringBuilder();
        for (char c : json.toCharArray()) {
            out.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return out.toString();
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json", null, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, String result, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (result != null) {
            ex.getResponseHeaders().set("Dropbox-API-Result", result);
        }
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }
}
