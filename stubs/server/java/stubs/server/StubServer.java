/*
 * Stand-in for the publisher's server: a small working copy of its API under /api/v11/ (settings,
 * store, category pages, search, issues with their articles and files, guest accounts, the login
 * page, bookmarks, free unlocks, purchase nonces and receipt checks) and of the Parse server's
 * installation saves under /parse/, on 127.0.0.1, answering from the data in stubs/server/data
 * (another folder: -Dstubs.server.data=...). Run: main [port] (8099 when none is given); tests call
 * start(port) and stop().
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    public static final int DEFAULT_PORT = 8099;
    public static final String API = "/api/v11/";
    /** The billing stand-in signs a receipt with the SHA-256 of (receipt + this key). */
    public static final String BILLING_KEY = "stub-billing-key";

    static final int OK = 100, NOT_SIGNED_IN = 101, BAD_REQUEST = 102, ALREADY_SUBSCRIBED = 103,
            NOT_FOUND = 104, RECEIPT_REFUSED = 105, NOT_FREE = 106;

    private static StubServer current;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService executor;

    private final JsonObject settings, store, content;
    private final Map<String, JsonObject> issues = new LinkedHashMap<>();
    /** user name -> {password, uid} */
    private final Map<String, String[]> accounts = new HashMap<>();
    /** token -> uid of every guest account and login handed out */
    private final Map<String, String> tokens = new HashMap<>();
    /** uid -> ids of the free issues the user unlocked */
    private final Map<String, Set<String>> unlocks = new HashMap<>();
    /** uid -> products (valnomex ids) whose receipts were accepted */
    private final Map<String, Set<String>> grants = new HashMap<>();
    /** uid -> issue id -> one-based page */
    private final Map<String, Map<String, Integer>> bookmarks = new HashMap<>();
    /** nonce -> {uid, product}; a nonce leaves when a receipt uses it */
    private final Map<Long, String[]> nonces = new HashMap<>();
    /** objectId -> the saved Parse installation */
    private final Map<String, JsonObject> installations = new LinkedHashMap<>();
    /** the last push token an app sent (with its settings request), or null */
    private String pushToken;

    private StubServer(int port, File data) throws IOException {
        settings = read(new File(data, "settings.json"));
        store = read(new File(data, "store.json"));
        content = read(new File(data, "content.json"));
        JsonObject issueData = read(new File(data, "issues.json"));
        for (JsonElement e : issueData.getAsJsonArray("issues")) {
            issues.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
        for (JsonElement e : issueData.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            accounts.put(str(u, "user"), new String[]{str(u, "password"), str(u, "uid")});
        }
        settings.remove("_comment");
        store.remove("_comment");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 (port 0: any free port), stopping the one started before. */
    public static synchronized StubServer start(int port) throws IOException {
        if (current != null) {
            current.stop();
        }
        current = new StubServer(port, new File(System.getProperty("stubs.server.data", "stubs/server/data")));
        current.http.start();
        return current;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        synchronized (StubServer.class) {
            if (current == this) {
                current = null;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stand-in server at " + server.getBaseUrl() + " (Parse: " + server.getParseUrl() + ")");
    }

    /** The last server started and not stopped, or null. */
    public static synchronized StubServer current() {
        return current;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The API address, the value of the app's "valnomex.server" setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + API;
    }

    public String getParseUrl() {
        return "http://127.0.0.1:" + getPort() + "/parse/";
    }

    // What a test may read or change (guard changes with synchronized (server)).

    /** The settings served; a change shows in the next answer. */
    public JsonObject settings() {
        return settings;
    }

    /** The store served (each category lists issue ids); a change shows in the next answer. */
    public JsonObject store() {
        return store;
    }

    /** The saved Parse installations by objectId. */
    public synchronized Map<String, JsonObject> installations() {
        return new LinkedHashMap<>(installations);
    }

    /** The last push token an app sent, or null. */
    public synchronized String pushToken() {
        return pushToken;
    }

    public synchronized Set<String> unlocks(String uid) {
        return new HashSet<>(setOf(unlocks, uid));
    }

    public synchronized Set<String> grants(String uid) {
        return new HashSet<>(setOf(grants, uid));
    }

    public synchronized Map<String, Integer> bookmarks(String uid) {
        Map<String, Integer> b = bookmarks.get(uid);
        return b == null ? Collections.<String, Integer>emptyMap() : new HashMap<>(b);
    }

    // Requests

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            addParams(params, ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                addParams(params, new String(body, StandardCharsets.UTF_8));
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "127.0.0.1:" + getPort() : host) + API;

            if (path.startsWith("/parse/")) {
                JsonObject answer;
                int[] status = {200};
                synchronized (this) {
                    answer = parse(ex.getRequestMethod(), path.substring("/parse/".length()), body, status);
                }
                send(ex, status[0], "application/json", gson.toJson(answer));
            } else if (!path.startsWith(API)) {
                send(ex, 404, "text/plain", "Not found");
            } else if (path.startsWith(API + "files/")) {
                file(ex, path.substring((API + "files/").length()));
            } else {
                String route = path.substring(API.length());
                if (route.equals("user/login") && ex.getRequestMethod().equals("GET")) {
                    send(ex, 200, "text/html", loginPage(base));
                    return;
                }
                JsonObject answer;
                synchronized (this) {
                    if (ex.getRequestHeaders().containsKey("X_VALNOMEX_PUSH_TOKEN")) {
                        pushToken = ex.getRequestHeaders().getFirst("X_VALNOMEX_PUSH_TOKEN");
                    }
                    answer = api(route, params, user(ex));
                }
                send(ex, 200, "application/json", gson.toJson(answer).replace("{base}", base));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** The uid of the asker when its credentials are known, else null. */
    private synchronized String user(HttpExchange ex) {
        String uid = ex.getRequestHeaders().getFirst("X_VALNOMEX_USER_ID");
        String token = ex.getRequestHeaders().getFirst("X_VALNOMEX_USER_TOKEN");
        return uid != null && token != null && uid.equals(tokens.get(token)) ? uid : null;
    }

    private JsonObject api(String route, Map<String, String> p, String uid) {
        switch (route) {
            case "settings":
                return ok("settings", settings);
            case "store":
                return ok("store", store(uid));
            case "category": {
                JsonObject category = findCategory(p.get("id"));
                return category == null ? fail(NOT_FOUND, "No such category.")
                        : ok("category", categoryPage(category, Math.max(1, toInt(p.get("page"), 1)), uid));
            }
            case "search":
                return search(p.get("q"), toInt(p.get("limit"), 20), uid);
            case "user/guest": {
                String guest = "g-" + hex(4);
                String token = hex(16);
                tokens.put(token, guest);
                JsonObject o = ok(null, null);
                o.addProperty("uid", guest);
                o.addProperty("token", token);
                return o;
            }
            case "user/login": {
                String[] account = accounts.get(p.get("user"));
                JsonObject o;
                if (account == null || !account[0].equals(p.get("password"))) {
                    o = fail(NOT_SIGNED_IN, "Wrong user name or password.");
                    o.addProperty("success", false);
                } else {
                    String token = hex(16);
                    tokens.put(token, account[1]);
                    o = ok(null, null);
                    o.addProperty("success", true);
                    o.addProperty("uid", account[1]);
                    o.addProperty("token", token);
                }
                return o;
            }
            case "purchase/nonce":
                return nonce(uid, p.get("product_id"));
            case "purchase/verify":
                return verify(uid, p.get("signed_data"), p.get("signature"), p.get("nonce"));
            case "issue/unlock": {
                JsonObject issue = issues.get(p.get("id"));
                if (uid == null) return fail(NOT_SIGNED_IN, "Not signed in.");
                if (issue == null) return fail(NOT_FOUND, "No such issue.");
                if (!bool(issue, "free")) return fail(NOT_FREE, "This issue is not free.");
                setOf(unlocks, uid).add(str(issue, "id"));
                return ok(null, null);
            }
            case "bookmark": {
                if (uid == null) return fail(NOT_SIGNED_IN, "Not signed in.");
                if (!issues.containsKey(p.get("issue_id"))) return fail(NOT_FOUND, "No such issue.");
                if (!bookmarks.containsKey(uid)) bookmarks.put(uid, new HashMap<String, Integer>());
                bookmarks.get(uid).put(p.get("issue_id"), toInt(p.get("page"), 0));
                return ok(null, null);
            }
            case "issue":
            case "issue/articles": {
                JsonObject issue = issues.get(p.get("id"));
                if (issue == null) return fail(NOT_FOUND, "No such issue.");
                if (!owns(uid, issue)) return fail(NOT_FREE, "You do not own this issue.");
                return route.equals("issue") ? ok("issue", issue(issue, uid)) : articles(str(issue, "id"));
            }
            default:
                return fail(NOT_FOUND, "Unknown request.");
        }
    }

    // Store, categories, search

    private boolean owns(String uid, JsonObject issue) {
        String id = str(issue, "id");
        JsonArray ownedBy = issue.getAsJsonArray("owned_by");
        if (ownedBy != null) {
            for (JsonElement e : ownedBy) {
                if (e.getAsString().equals("*") || e.getAsString().equals(uid)) return true;
            }
        }
        if (uid == null) return false;
        if (setOf(unlocks, uid).contains(id) || setOf(grants, uid).contains(id)) return true;
        // A subscription brings every issue.
        for (JsonElement s : store.getAsJsonObject("buttons").getAsJsonArray("subscriptions")) {
            if (setOf(grants, uid).contains(str(s.getAsJsonObject(), "valnomex_id"))) return true;
        }
        return false;
    }

    /** The issue as a Magazine (store model field names) for this user. */
    private JsonObject magazine(JsonObject issue, String uid) {
        String id = str(issue, "id");
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("title", str(issue, "title"));
        m.addProperty("cover_url", "{base}files/cover/" + id + ".png");
        m.addProperty("thumb_url", "{base}files/thumb/" + id + ".png");
        m.addProperty("owned", owns(uid, issue));
        m.addProperty("free", bool(issue, "free"));
        m.addProperty("preview_disabled", bool(issue, "preview_disabled"));
        m.addProperty("price_label", str(issue, "price_label"));
        m.addProperty("sku", "issue_" + id);
        m.addProperty("valnomex_id", id);
        m.addProperty("issue_key", "key-" + id);
        return m;
    }

    private JsonObject store(String uid) {
        JsonObject s = store.deepCopy();
        JsonArray categories = new JsonArray();
        for (JsonElement c : store.getAsJsonArray("categories")) {
            categories.add(categoryPage(c.getAsJsonObject(), 1, uid));
        }
        s.add("categories", categories);
        return s;
    }

    private JsonObject findCategory(String id) {
        for (JsonElement c : store.getAsJsonArray("categories")) {
            if (str(c.getAsJsonObject(), "id").equals(id)) return c.getAsJsonObject();
        }
        return null;
    }

    /** One page of a category (one-based), with the urls of its first and next page. */
    private JsonObject categoryPage(JsonObject category, int page, String uid) {
        String id = str(category, "id");
        int size = category.has("page_size") ? category.get("page_size").getAsInt() : 4;
        JsonArray ids = category.getAsJsonArray("issues");
        JsonArray magazines = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(ids.size(), page * size); i++) {
            magazines.add(magazine(issues.get(ids.get(i).getAsString()), uid));
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("title", str(category, "title"));
        c.addProperty("first_url", "{base}category?id=" + id + "&page=1");
        c.add("next_url", page * size < ids.size()
                ? new JsonPrimitive("{base}category?id=" + id + "&page=" + (page + 1)) : JsonNull.INSTANCE);
        c.add("magazines", magazines);
        return c;
    }

    /** Issues whose title or article text holds the query, with a snippet and the page of the hit. */
    private JsonObject search(String query, int limit, String uid) {
        String q = query == null ? "" : query.trim();
        JsonArray results = new JsonArray();
        int found = 0;
        if (!q.isEmpty()) {
            for (JsonObject issue : issues.values()) {
                String id = str(issue, "id");
                String text = str(issue, "title");
                int page = 1;
                if (indexOf(text, q) < 0) {
                    text = null;
                    JsonObject c = content.getAsJsonObject(id);
                    if (c != null) {
                        for (JsonElement a : c.getAsJsonArray("articles")) {
                            String plain = str(a.getAsJsonObject(), "html").replaceAll("<[^>]*>", "");
                            if (indexOf(plain, q) >= 0) {
                                text = plain;
                                page = a.getAsJsonObject().get("page_number").getAsInt();
                                break;
                            }
                        }
                    }
                }
                if (text == null) continue;
                if (found++ >= limit) continue;
                JsonObject m = magazine(issue, uid);
                int at = indexOf(text, q);
                m.addProperty("description", escape(text.substring(0, at)) + "<b>"
                        + escape(text.substring(at, at + q.length())) + "</b>" + escape(text.substring(at + q.length())));
                m.addProperty("page", page);
                m.add("image_service", one("{base}files/cover/" + id + ".png"));
                m.add("thumb_service", one("{base}files/" + id + "/thumb/" + page + ".png"));
                m.add("preview_service", one("{base}files/" + id + "/page/" + page + ".png"));
                results.add(m);
            }
        }
        JsonObject o = ok("results", results);
        o.addProperty("message", found == 0 ? "No issues found for \"" + q + "\"."
                : found + (found == 1 ? " issue" : " issues") + " found for \"" + q + "\".");
        return o;
    }

    // Issues

    private JsonObject issue(JsonObject issue, String uid) {
        String id = str(issue, "id");
        int count = issue.get("pages").getAsInt();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", str(issue, "title"));
        o.addProperty("revision", 1);
        o.addProperty("page_count", count);
        o.addProperty("share_url", "{base}files/share/" + id + "/{page}/article/{text_mode_article_id}");
        Map<String, Integer> marks = uid == null ? null : bookmarks.get(uid);
        o.addProperty("bookmark", marks != null && marks.containsKey(id) ? marks.get(id) : 0);
        JsonArray pages = new JsonArray();
        for (int n = 1; n <= count; n++) {
            JsonObject page = new JsonObject();
            page.addProperty("page_number", n);
            page.addProperty("thumbnail", "{base}files/" + id + "/thumb/" + n + ".png");
            page.addProperty("overlay", "{base}files/" + id + "/page/" + n + ".png");
            page.addProperty("pdf", "{base}files/" + id + "/pdf/" + n + ".pdf");
            pages.add(page);
        }
        o.add("pages", pages);
        return o;
    }

    private JsonObject articles(String id) {
        JsonObject c = content.has(id) ? content.getAsJsonObject(id).deepCopy() : new JsonObject();
        JsonObject o = ok(null, null);
        for (String key : new String[]{"articles", "categories", "hotspots", "dynamic_content"}) {
            o.add(key, c.has(key) ? c.get(key) : new JsonArray());
        }
        for (JsonElement a : o.getAsJsonArray("articles")) {
            JsonObject article = a.getAsJsonObject();
            article.addProperty("base_url", "{base}files/" + id + "/");
            for (JsonElement image : article.getAsJsonArray("images")) {
                JsonObject img = image.getAsJsonObject();
                img.addProperty("image_url", "{base}files/" + id + "/img/" + str(img, "id") + ".png");
            }
        }
        return o;
    }

    // Login page, purchases

    private static String loginPage(String base) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Log in</title></head><body>"
                + "<form onsubmit=\"return KD.submit(this)\"><p><input name=\"user\" placeholder=\"User name\"></p>"
                + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p><p><button>Log in</button></p></form>"
                + "<script>var KD=(function(){var result=null;return{"
                // The app polls getResult(); a failure is handed over once, success until the page closes.
                + "getResult:function(){var r=result;if(r&&!r.success)result=null;return r;},"
                + "submit:function(f){var x=new XMLHttpRequest();x.open('POST','" + base + "user/login');"
                + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                + "x.onload=function(){try{result=JSON.parse(x.responseText);}catch(e){result={success:false,message:'Login failed.'};}};"
                + "x.send('user='+encodeURIComponent(f.user.value)+'&password='+encodeURIComponent(f.password.value));return false;}};})();"
                + "</script></body></html>";
    }

    /** The Play sku of a product (an issue's valnomex id or a subscription's), or null. */
    private String sku(String product) {
        if (product == null) return null;
        if (issues.containsKey(product)) return "issue_" + product;
        for (JsonElement s : store.getAsJsonObject("buttons").getAsJsonArray("subscriptions")) {
            if (product.equals(str(s.getAsJsonObject(), "valnomex_id"))) return str(s.getAsJsonObject(), "sku");
        }
        return null;
    }

    private JsonObject nonce(String uid, String product) {
        if (uid == null) return fail(NOT_SIGNED_IN, "Not signed in.");
        if (sku(product) == null) return fail(NOT_FOUND, "No such product.");
        if (!issues.containsKey(product) && setOf(grants, uid).contains(product)) {
            return fail(ALREADY_SUBSCRIBED, "Already subscribed.");
        }
        long nonce = 1 + random.nextInt(Integer.MAX_VALUE - 1);
        nonces.put(nonce, new String[]{uid, product});
        JsonObject o = ok(null, null);
        o.addProperty("nonce", nonce);
        return o;
    }

    /** Accepts a receipt signed by the billing stand-in for a product this user got the (unused) nonce for. */
    private JsonObject verify(String uid, String signedData, String signature, String nonceText) {
        if (uid == null) return fail(NOT_SIGNED_IN, "Not signed in.");
        if (signedData == null || signature == null || nonceText == null) return fail(BAD_REQUEST, "Missing receipt.");
        if (!sha256(signedData + BILLING_KEY).equalsIgnoreCase(signature)) return fail(RECEIPT_REFUSED, "Bad signature.");
        long nonce;
        JsonObject receipt;
        try {
            nonce = Long.parseLong(nonceText);
            receipt = JsonParser.parseString(signedData).getAsJsonObject();
        } catch (RuntimeException e) {
            return fail(BAD_REQUEST, "Unreadable receipt.");
        }
        String[] issued = nonces.get(nonce);
        if (issued == null || !issued[0].equals(uid)) return fail(RECEIPT_REFUSED, "Unknown or used nonce.");
        if (!str(receipt, "productId").equals(sku(issued[1])) || !receipt.has("purchaseState")
                || receipt.get("purchaseState").getAsInt() != 0) {
            return fail(RECEIPT_REFUSED, "The receipt is not for this product.");
        }
        nonces.remove(nonce);
        setOf(grants, uid).add(issued[1]);
        return ok(null, null);
    }

    // Parse installations

    private JsonObject parse(String method, String path, byte[] body, int[] status) {
        // No X-Parse-Application-Id header is checked here, whereas Parse refuses a request that
        // carries no application id.
        String prefix = "classes/_Installation";
        JsonObject fields = body.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String now = parseDate();
        JsonObject o = new JsonObject();
        if (path.equals(prefix) && method.equals("POST")) {
            JsonObject saved = null;
            for (JsonObject i : installations.values()) {
                if (fields.has("installationId") && fields.get("installationId").equals(i.get("installationId"))) saved = i;
            }
            if (saved == null) {
                saved = new JsonObject();
                saved.addProperty("objectId", hex(5));
                saved.addProperty("createdAt", now);
                installations.put(str(saved, "objectId"), saved);
                o.addProperty("createdAt", now);
                status[0] = 201;
            } else {
                o.addProperty("updatedAt", now);
            }
            apply(saved, fields, now);
            o.addProperty("objectId", str(saved, "objectId"));
        } else if (path.startsWith(prefix + "/") && installations.containsKey(path.substring(prefix.length() + 1))) {
            JsonObject saved = installations.get(path.substring(prefix.length() + 1));
            // Every method other than GET, DELETE included, merges the body into the saved
            // installation. Parse deletes the object on DELETE.
            if (method.equals("GET")) return saved;
            apply(saved, fields, now);
            o.addProperty("updatedAt", now);
        } else {
            status[0] = 404;
            o.addProperty("code", 101);
            o.addProperty("error", "object not found");
        }
        return o;
    }

    /** Saves the fields as Parse would: plain values replace, Delete removes, Add/AddUnique/Remove edit arrays. */
    private static void apply(JsonObject saved, JsonObject fields, String now) {
        for (Map.Entry<String, JsonElement> f : fields.entrySet()) {
            JsonElement v = f.getValue();
            // Operations other than Delete, Remove and those starting with Add are skipped, so
            // Increment changes nothing here. Parse adds the given amount to the field.
            String op = v.isJsonObject() && v.getAsJsonObject().has("__op") ? str(v.getAsJsonObject(), "__op") : null;
            if (op == null) {
                saved.add(f.getKey(), v);
            } else if (op.equals("Delete")) {
                saved.remove(f.getKey());
            } else if (op.startsWith("Add") || op.equals("Remove")) {
                JsonArray list = saved.has(f.getKey()) && saved.get(f.getKey()).isJsonArray()
                        ? saved.getAsJsonArray(f.getKey()) : new JsonArray();
                for (JsonElement item : v.getAsJsonObject().getAsJsonArray("objects")) {
                    if (op.equals("Remove")) {
                        while (list.remove(item)) ;
                    } else if (op.equals("Add") || !list.contains(item)) {
                        list.add(item);
                    }
                }
                saved.add(f.getKey(), list);
            }
        }
        saved.addProperty("updatedAt", now);
    }

    // Files

    private void file(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        String name = parts[parts.length - 1];
        String folder = parts.length > 1 ? parts[parts.length - 2] : "";
        if (name.endsWith(".html")) {
            String title = name.substring(0, name.length() - 5);
            send(ex, 200, "text/html", "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>"
                    + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1><p>" + escape(path) + "</p></body></html>");
            return;
        }
        int dot = name.lastIndexOf('.');
        String stem = dot < 0 ? name : name.substring(0, dot);
        // Pages and their thumbnails (and a cover, which looks like page 1) share one colour per page.
        int rgb;
        if ((folder.equals("page") || folder.equals("thumb") || folder.equals("pdf")) && parts.length == 3) {
            rgb = Files.pageColour(parts[0], toInt(stem, 1));
        } else if (folder.equals("cover") || folder.equals("thumb")) {
            rgb = Files.pageColour(stem, 1);
        } else {
            rgb = Files.pageColour(path, 0);
        }
        if (name.endsWith(".pdf")) {
            sendBytes(ex, 200, "application/pdf", Files.pdf(rgb));
        } else if (name.endsWith(".png")) {
            int[] size = folder.equals("page") ? new int[]{600, 800} : folder.equals("cover") ? new int[]{300, 400}
                    : folder.equals("thumb") ? new int[]{150, 200} : stem.equals("landscape") ? new int[]{1200, 300}
                    : stem.equals("portrait") ? new int[]{600, 300} : new int[]{800, 400};
            sendBytes(ex, 200, "image/png", Files.png(rgb, size[0], size[1]));
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    // Helpers

    private static JsonObject read(File file) throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    private static JsonObject ok(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("code", OK);
        if (key != null) o.add(key, value);
        return o;
    }

    private static JsonObject fail(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject one(String url) {
        JsonObject o = new JsonObject();
        o.addProperty("1", url);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int indexOf(String text, String q) {
        return text.toLowerCase(Locale.ROOT).indexOf(q.toLowerCase(Locale.ROOT));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Set<String> setOf(Map<String, Set<String>> map, String uid) {
        if (!map.containsKey(uid)) map.put(uid, new HashSet<String>());
        return map.get(uid);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String parseDate() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static void addParams(Map<String, String> params, String query) throws IOException {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        sendBytes(ex, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
