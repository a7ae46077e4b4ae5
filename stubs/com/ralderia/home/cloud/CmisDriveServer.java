/*
 * Stand-in for the account service's cloud drive ("全部文件"), a CMIS repository that can't be had:
 * a small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that answers the CMIS
 * AtomPub binding calls the app's OpenCMIS client makes, with the folders and documents kept in
 * memory: the service document (repository info, URI templates), objects by id and by path,
 * a folder's children, a document's content, creating a folder or a document in a folder,
 * renaming and deleting an object, and deleting a folder's tree (a DELETE on its children, the
 * link the client takes for it). Every call must bear the repository's token (an OAuth bearer token); others
 * are refused (401). Tests start it and point ServerConfig.getClientId (system property cmis.url)
 * at its address.
 */
package com.ralderia.home.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

public class CmisDriveServer {
    private static final String CMIS = "http://docs.oasis-open.org/ns/cmis/core/200908/";
    private static final String CMISRA = "http://docs.oasis-open.org/ns/cmis/restatom/200908/";
    private static final String NS = " xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:app=\"http://www.w3.org/2007/app\""
            + " xmlns:cmis=\"" + CMIS + "\" xmlns:cmisra=\"" + CMISRA + "\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";

    /** A folder or a document of the repository. */
    public static class Node {
        public final String id, parentId;
        public String name;
        public final byte[] content;
        public final long modified = System.currentTimeMillis();

        Node(String id, String name, String parentId, byte[] content) {
            this.id = id;
            this.name = name;
            this.parentId = parentId;
            this.content = content;
        }

        public boolean isFolder() {
            return content == null;
        }
    }

    private final HttpServer server;
    private final String repositoryId;
    private final String token;
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private int nextId;

    private CmisDriveServer(String repositoryId, String token) throws IOException {
        this.repositoryId = repositoryId;
        this.token = token;
        nodes.put("root", new Node("root", "", null, null));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cmis", this::handle);
        server.start();
    }

    /** Starts a repository of this id whose calls must bear the token. */
    public static CmisDriveServer start(String repositoryId, String token) throws IOException {
        return new CmisDriveServer(repositoryId, token);
    }

    /** The AtomPub service document's address. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cmis";
    }

    public void stop() {
        server.stop(0);
    }

    /** The folder of this path, made with its parents when missing. */
    public synchronized Node folder(String path) {
        Node node = nodes.get("root");
        for (String name : path.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            Node child = child(node.id, name);
            node = child != null ? child : add(name, node.id, null);
        }
        return node;
    }

    /** Puts a document at the path (its folders made when missing). */
    public synchronized Node put(String path, byte[] content) {
        int slash = path.lastIndexOf('/');
        return add(path.substring(slash + 1), folder(path.substring(0, slash)).id, content);
    }

    /** The object at the path, or null. */
    public synchronized Node get(String path) {
        Node node = nodes.get("root");
        for (String name : path.split("/")) {
            if (!name.isEmpty() && node != null) {
                node = child(node.id, name);
            }
        }
        return node;
    }

    public synchronized List<Node> children(String id) {
        List<Node> list = new ArrayList<>();
        for (Node node : nodes.values()) {
            if (id.equals(node.parentId)) {
                list.add(node);
            }
        }
        return list;
    }

    private Node child(String parentId, String name) {
        for (Node node : children(parentId)) {
            if (node.name.equals(name)) {
                return node;
            }
        }
        return null;
    }

    private Node add(String name, String parentId, byte[] content) {
        Node node = new Node("obj" + (++nextId), name, parentId, content);
        nodes.put(node.id, node);
        return node;
    }

    private String path(Node node) {
        return node.parentId == null ? "/" : (node.parentId.equals("root") ? "" : path(nodes.get(node.parentId))) + "/" + node.name;
    }

    // ---- the AtomPub binding ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "text/plain", "no valid token".getBytes(StandardCharsets.UTF_8));
                return;
            }
            synchronized (this) {
                route(ex);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void route(HttpExchange ex) throws Exception {
        String what = ex.getRequestURI().getPath().substring("/cmis".length());
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        Node node = query.containsKey("path") ? get(query.get("path")) : nodes.get(query.get("id"));
        if (what.isEmpty() || what.equals("/")) {
            xml(ex, 200, serviceDocument());
        } else if (what.equals("/type")) {
            xml(ex, 200, "<atom:entry" + NS + "><atom:id>" + query.get("id") + "</atom:id><atom:title>" + query.get("id")
                    + "</atom:title>" + type(query.get("id")) + "</atom:entry>");
        } else if (node == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else if (what.equals("/entry") && method.equals("DELETE")) {
            for (Node child : children(node.id)) {
                nodes.remove(child.id);
            }
            nodes.remove(node.id);
            send(ex, 204, null, null);
        } else if (what.equals("/entry") && method.equals("PUT")) {
            node.name = properties(ex.getRequestBody().readAllBytes()).get("cmis:name");
            xml(ex, 200, entry(node, true));
        } else if (what.equals("/entry")) {
            xml(ex, 200, entry(node, true));
        } else if (what.equals("/content")) {
            send(ex, 200, "application/pdf", node.content);
        } else if (what.equals("/children") && method.equals("DELETE")) {
            deleteTree(node);
            send(ex, 204, null, null);
        } else if (what.equals("/children") && method.equals("POST")) {
            Node created = create(node, ex.getRequestBody().readAllBytes());
            ex.getResponseHeaders().set("Location", url() + "/entry?id=" + created.id);
            xml(ex, 201, entry(created, true));
        } else {
            StringBuilder feed = new StringBuilder("<atom:feed" + NS + "><atom:id>" + node.id + "-children</atom:id><atom:title>"
                    + node.name + "</atom:title><atom:updated>" + date(node.modified) + "</atom:updated>");
            List<Node> children = children(node.id);
            feed.append("<cmisra:numItems>").append(children.size()).append("</cmisra:numItems>");
            for (Node child : children) {
                feed.append(entry(child, false));
            }
            xml(ex, 200, feed.append("</atom:feed>").toString());
        }
    }

    private void deleteTree(Node node) {
        for (Node child : children(node.id)) {
            deleteTree(child);
        }
        nodes.remove(node.id);
    }

    /** A folder or document made from a posted Atom entry: its cmis:name and, for a document, its base64 content. */
    private Node create(Node parent, byte[] body) throws Exception {
        Map<String, String> props = properties(body);
        if (child(parent.id, props.get("cmis:name")) != null) {
            throw new IllegalStateException("create document with duplicate name");
        }
        byte[] content = "cmis:folder".equals(props.get("cmis:objectTypeId")) ? null
                : Base64.getMimeDecoder().decode(props.containsKey("base64") ? props.get("base64") : "");
        return add(props.get("cmis:name"), parent.id, content);
    }

    /** The properties of an Atom entry a client sent (id to value), and its content as "base64". */
    private static Map<String, String> properties(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        org.w3c.dom.Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        Map<String, String> props = new HashMap<>();
        NodeList values = doc.getElementsByTagNameNS(CMIS, "value");
        for (int i = 0; i < values.getLength(); i++) {
            props.put(((Element) values.item(i).getParentNode()).getAttribute("propertyDefinitionId"), values.item(i).getTextContent());
        }
        NodeList base64 = doc.getElementsByTagNameNS(CMISRA, "base64");
        if (base64.getLength() > 0) {
            props.put("base64", base64.item(0).getTextContent());
        }
        return props;
    }

    private String serviceDocument() {
        String base = url();
        return "<app:service" + NS + "><app:workspace><atom:title>" + repositoryId + "</atom:title>"
                + "<cmisra:repositoryInfo><cmis:repositoryId>" + repositoryId + "</cmis:repositoryId><cmis:repositoryName>"
                + repositoryId + "</cmis:repositoryName><cmis:repositoryDescription/><cmis:vendorName>stand-in</cmis:vendorName>"
                + "<cmis:productName>stand-in</cmis:productName><cmis:productVersion>1</cmis:productVersion>"
                + "<cmis:rootFolderId>root</cmis:rootFolderId><cmis:capabilities><cmis:capabilityContentStreamUpdatability>anytime"
                + "</cmis:capabilityContentStreamUpdatability><cmis:capabilityRenditions>none</cmis:capabilityRenditions>"
                + "</cmis:capabilities><cmis:cmisVersionSupported>1.1</cmis:cmisVersionSupported></cmisra:repositoryInfo>"
                + "<app:collection href=\"" + base + "/children?id=root\"><atom:title>root</atom:title>"
                + "<cmisra:collectionType>root</cmisra:collectionType></app:collection>"
                + template("objectbyid", base + "/entry?id={id}", "entry")
                + template("objectbypath", base + "/entry?path={path}", "entry")
                + template("typebyid", base + "/type?id={id}", "entry")
                + "</app:workspace></app:service>";
    }

    private static String template(String type, String href, String media) {
        return "<cmisra:uritemplate><cmisra:template>" + href.replace("&", "&amp;") + "</cmisra:template><cmisra:type>" + type
                + "</cmisra:type><cmisra:mediatype>application/atom+xml;type=" + media + "</cmisra:mediatype></cmisra:uritemplate>";
    }

    private String entry(Node node, boolean root) {
        String self = url() + "/entry?id=" + node.id;
        StringBuilder xml = new StringBuilder("<atom:entry" + (root ? NS : "") + "><atom:id>urn:" + node.id + "</atom:id><atom:title>"
                + escape(node.name) + "</atom:title><atom:updated>" + date(node.modified) + "</atom:updated>"
                + "<atom:link rel=\"self\" type=\"application/atom+xml;type=entry\" href=\"" + self + "\"/>"
                + "<atom:link rel=\"edit\" type=\"application/atom+xml;type=entry\" href=\"" + self + "\"/>");
        if (node.isFolder()) {
            xml.append("<atom:link rel=\"down\" type=\"application/atom+xml;type=feed\" href=\"" + url() + "/children?id=" + node.id + "\"/>");
        } else {
            xml.append("<atom:content src=\"" + url() + "/content?id=" + node.id + "\" type=\"application/pdf\"/>");
        }
        String base = node.isFolder() ? "cmis:folder" : "cmis:document";
        xml.append("<cmisra:object><cmis:properties>")
                .append(property("Id", "cmis:objectId", node.id))
                .append(property("Id", "cmis:baseTypeId", base))
                .append(property("Id", "cmis:objectTypeId", base))
                .append(property("String", "cmis:name", escape(node.name)))
                .append(property("DateTime", "cmis:lastModificationDate", date(node.modified)));
        if (node.isFolder()) {
            xml.append(property("String", "cmis:path", escape(path(node))));
            if (node.parentId != null) {
                xml.append(property("Id", "cmis:parentId", node.parentId));
            }
        } else {
            xml.append(property("Integer", "cmis:contentStreamLength", String.valueOf(node.content.length)))
                    .append(property("String", "cmis:contentStreamMimeType", "application/pdf"))
                    .append(property("String", "cmis:contentStreamFileName", escape(node.name)));
        }
        return xml.append("</cmis:properties></cmisra:object>")
                .append(root ? "" : "<cmisra:pathSegment>" + escape(node.name) + "</cmisra:pathSegment>")
                .append("</atom:entry>").toString();
    }

    private static String property(String kind, String id, String value) {
        return "<cmis:property" + kind + " propertyDefinitionId=\"" + id + "\"><cmis:value>" + value + "</cmis:value></cmis:property" + kind + ">";
    }

    /** The type definition of cmis:folder or cmis:document: the properties the objects carry, and the other base ones (clients want them all). */
    private static String type(String id) {
        boolean folder = id.equals("cmis:folder");
        StringBuilder xml = new StringBuilder("<cmisra:type xsi:type=\"cmis:" + (folder ? "cmisTypeFolderDefinitionType" : "cmisTypeDocumentDefinitionType")
                + "\"><cmis:id>" + id + "</cmis:id><cmis:localName>" + id + "</cmis:localName><cmis:localNamespace>stand-in</cmis:localNamespace>"
                + "<cmis:displayName>" + id + "</cmis:displayName><cmis:queryName>" + id + "</cmis:queryName><cmis:description/>"
                + "<cmis:baseId>" + id + "</cmis:baseId><cmis:creatable>true</cmis:creatable><cmis:fileable>true</cmis:fileable>"
                + "<cmis:queryable>false</cmis:queryable><cmis:fulltextIndexed>false</cmis:fulltextIndexed>"
                + "<cmis:includedInSupertypeQuery>true</cmis:includedInSupertypeQuery><cmis:controllablePolicy>false</cmis:controllablePolicy>"
                + "<cmis:controllableACL>false</cmis:controllableACL>");
        xml.append(definition("Id", "cmis:objectId", "readonly")).append(definition("Id", "cmis:baseTypeId", "readonly"))
                .append(definition("Id", "cmis:objectTypeId", "oncreate")).append(definition("String", "cmis:name", "readwrite"))
                .append(definition("DateTime", "cmis:lastModificationDate", "readonly"))
                .append(definition("DateTime", "cmis:creationDate", "readonly")).append(definition("String", "cmis:createdBy", "readonly"))
                .append(definition("String", "cmis:lastModifiedBy", "readonly")).append(definition("String", "cmis:description", "readwrite"));
        if (folder) {
            xml.append(definition("String", "cmis:path", "readonly")).append(definition("Id", "cmis:parentId", "readonly"));
        } else {
            xml.append(definition("Integer", "cmis:contentStreamLength", "readonly"))
                    .append(definition("String", "cmis:contentStreamMimeType", "readonly"))
                    .append(definition("String", "cmis:contentStreamFileName", "readonly"))
                    .append("<cmis:versionable>false</cmis:versionable><cmis:contentStreamAllowed>allowed</cmis:contentStreamAllowed>");
        }
        return xml.append("</cmisra:type>").toString();
    }

    private static String definition(String kind, String id, String updatability) {
        return "<cmis:property" + kind + "Definition><cmis:id>" + id + "</cmis:id><cmis:localName>" + id + "</cmis:localName><cmis:displayName>"
                + id + "</cmis:displayName><cmis:queryName>" + id + "</cmis:queryName><cmis:propertyType>" + kind.toLowerCase()
                + "</cmis:propertyType><cmis:cardinality>single</cmis:cardinality><cmis:updatability>" + updatability
                + "</cmis:updatability><cmis:inherited>false</cmis:inherited><cmis:required>false</cmis:required>"
                + "<cmis:queryable>false</cmis:queryable><cmis:orderable>false</cmis:orderable></cmis:property" + kind + "Definition>";
    }

    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static void xml(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/atom+xml;charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
