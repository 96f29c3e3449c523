/*
 * Stand-in server (stubs/server), written from the app's callers: the small working replacement
 * of the app's own server, on the JDK's HTTP server. Every host the code names is pointed here by
 * AppConfig.serverBase, so requests keep their original paths. Form posts are routed on their
 * "cmd" field (body or query) to AccountCmds, PointCmds and SocialCmds; the other paths are the
 * feedback post, log uploads, the update check, signed blob GET/PUT and static files.
 * Start in-process: int port = StubServer.start(0); stop with StubServer.stop().
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    static final String COOKIE = "ZZSID";

    interface Cmd {
        Reply run(Req req) throws Exception;
    }

    private static HttpServer server;
    private static ExecutorService executor;
    private static Store store;
    private static int port;
    private static final Map<String, Cmd> CMDS = new HashMap<String, Cmd>();
    /** Commands answered without a signed-in session. */
    private static final Set<String> OPEN_CMDS = new HashSet<String>(Arrays.asList(
            "sync_login_u1", "zz_point_login_u1", "app_register_sync_account",
            "social_app_register_sync_account", "cdapp_iforget_password", "cdverify_check_code",
            "cdchange_password", "get_live_play_url", "getsig", "get_topic_list", "get_messages"));
    /** Commands whose callers parse an XML <ans> (SyncClient.parseXmlResponse, ServerApi, ForgetPasswordManager). */
    private static final Set<String> XML_CMDS = new HashSet<String>(Arrays.asList(
            "change_password", "get_point", "get_user_info", "set_user_info", "sync_point",
            "daily_check", "daily_keep_promise", "increase_heart", "open_scene", "open_scene_list",
            "mission_reward", "review_reward", "share_reward", "star_reward", "metal_reward",
            "star_and_metal_reward", "app_register_sync_account", "social_app_register_sync_account",
            "cdapp_iforget_password", "cdverify_check_code", "cdchange_password"));

    static {
        AccountCmds.register(CMDS);
        PointCmds.register(CMDS);
        SocialCmds.register(CMDS);
    }

    private StubServer() {
    }

    /** Starts on loopback (0 = any free port) and returns the port; a second call returns the running port. */
    public static synchronized int start(int wantedPort) throws IOException {
        String data = System.getProperty("stubserver.data");
        return start(wantedPort, data == null ? null : new File(data));
    }

    public static synchronized int start(int wantedPort, File dataDir) throws IOException {
        if (server != null) {
            return port;
        }
        store = new Store(new File(System.getProperty("stubserver.content", "stubs/server/content")), dataDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wantedPort), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", StubServer::handle);
        server.start();
        port = server.getAddress().getPort();
        return port;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            store = null;
        }
    }

    static synchronized Store store() {
        return store;
    }

    // ---- request and answer ----

    static final class Req {
        final Map<String, String> p;
        final Store store;
        final Store.Session session;
        final String base;
        final String userAgent;

        Req(Map<String, String> p, Store store, Store.Session session, String base, String userAgent) {
            this.p = p;
            this.store = store;
            this.session = session;
            this.base = base;
            this.userAgent = userAgent;
        }

        Store.User user() {
            return session.user;
        }

        String s(String key) {
            String v = p.get(key);
            return v == null ? "" : v;
        }

        String b64(String key) {
            try {
                return new String(Base64.getDecoder().decode(s(key).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return "";
            }
        }

        int i(String key, int fallback) {
            return (int) Json.num(p.get(key), fallback);
        }

        /** A URL on this server for path, with a signature that lets the client PUT there. */
        String putUrl(String path) {
            return base + path + "?sig=" + store.signPut(path);
        }
    }

    /** An answer: {"stat":"succ",...} or the failure envelope, written as JSON or XML <ans>. */
    static final class Reply extends LinkedHashMap<String, Object> {
        static Reply ok() {
            Reply r = new Reply();
            r.put("stat", "succ");
            return r;
        }

        static Reply fail(int code, String msg) {
            Reply r = new Reply();
            r.put("stat", "fail");
            r.put("msg", msg);
            r.put("code", String.valueOf(code));
            return r;
        }

        Reply with(String key, Object value) {
            put(key, value);
            return this;
        }

        boolean failed() {
            return "fail".equals(get("stat"));
        }
    }

    static String xml(String cmd, Reply r) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><ans>");
        Map<String, Object> fields = new LinkedHashMap<String, Object>(r);
        if (!r.failed()) {
            fields.put("cmd", cmd);
            if (!fields.containsKey("cmd_result")) {
                fields.put("cmd_result", "succ");
            }
            if (!fields.containsKey("msg")) {
                fields.put("msg", "");
            }
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            sb.append('<').append(e.getKey()).append('>').append(escape(String.valueOf(e.getValue())))
                    .append("</").append(e.getKey()).append('>');
        }
        return sb.append("</ans>").toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Store st = store();
            if (st == null) {
                send(ex, 503, "text/plain", new byte[0]);
                return;
            }
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port);
            if ("PUT".equals(method)) {
                byte[] body = readAll(ex.getRequestBody());
                String granted;
                synchronized (st) {
                    granted = st.putSigs.get(query.get("sig"));
                    if (path.equals(granted)) {
                        st.putBlob(path, body);
                    }
                }
                send(ex, path.equals(granted) ? 200 : 403, "text/plain", new byte[0]);
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                get(ex, st, path, query, base);
            } else if ("POST".equals(method)) {
                post(ex, st, path, query, base);
            } else {
                send(ex, 405, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void post(HttpExchange ex, Store st, String path, Map<String, String> query, String base)
            throws Exception {
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (path.startsWith("/zzsync/getlog/") || path.equals("/zzsync/public/stat_log.php")
                || path.startsWith("/zzhanzi/stat/")) {
            // Stroke logs, sale logs, log files and quest statistics: kept, answered "succ".
            synchronized (st) {
                st.saveUpload(path.substring(path.lastIndexOf('/') + 1), body);
            }
            send(ex, 200, "text/plain", "succ".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> p = new HashMap<String, String>(query);
        if (!type.startsWith("multipart/")) {
            p.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        if (path.startsWith("/comm/")) {
            String answer;
            synchronized (st) {
                answer = AccountCmds.feedback(st, p);
            }
            send(ex, 200, "text/xml; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String cmd = p.containsKey("cmd") ? p.get("cmd") : "";
        String cookieId = cookie(ex.getRequestHeaders());
        String answer;
        synchronized (st) {
            Store.Session session = st.session(cookieId, System.currentTimeMillis());
            if (!session.id.equals(cookieId)) {
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session.id + "; Path=/");
            }
            Req req = new Req(p, st, session, base, String.valueOf(ex.getRequestHeaders().getFirst("User-agent")));
            Cmd handler = CMDS.get(cmd);
            Reply reply;
            if (handler == null) {
                reply = Reply.fail(22, "unknown cmd: " + cmd);
            } else if (session.user == null && !OPEN_CMDS.contains(cmd)) {
                reply = Reply.fail(2, "session expired, please log in");
            } else {
                try {
                    reply = handler.run(req);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = Reply.fail(22, "server error: " + e);
                }
            }
            if (XML_CMDS.contains(cmd)) {
                answer = xml(cmd, reply);
            } else {
                if (!reply.failed()) {
                    reply.put("cmd", cmd);
                }
                answer = Json.write(reply);
            }
        }
        send(ex, 200, XML_CMDS.contains(cmd) ? "text/xml; charset=utf-8" : "application/json; charset=utf-8",
                answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void get(HttpExchange ex, Store st, String path, Map<String, String> query, String base)
            throws Exception {
        byte[] body;
        String type = "application/octet-stream";
        if (path.equals("/zzsync/public/get_update_info.php")) {
            synchronized (st) {
                body = AccountCmds.updateInfo(st, String.valueOf(ex.getRequestHeaders().getFirst("User-agent")), base)
                        .getBytes(StandardCharsets.UTF_8);
            }
            send(ex, 200, "application/json; charset=utf-8", body);
            return;
        }
        if (canonical(path).equals("/push/live_calendar.json")) {
            synchronized (st) {
                body = SocialCmds.liveCalendar(st).getBytes(StandardCharsets.UTF_8);
            }
            send(ex, 200, "text/plain; charset=utf-8", body);
            return;
        }
        synchronized (st) {
            if (path.startsWith("/nbk/")) {
                // Private notebook files: only with the signature issued at login.
                body = path.equals(st.getSigs.get(query.get("sig"))) ? st.blob(path) : null;
                if (body == null) {
                    send(ex, path.equals(st.getSigs.get(query.get("sig"))) ? 404 : 403, "text/plain", new byte[0]);
                    return;
                }
            } else {
                String canon = canonical(path);
                body = st.blob(canon);
                if (body == null && !path.equals(canon)) {
                    body = st.blob(path);
                }
                File f = body == null ? st.content(canon.substring(1)) : null;
                if (f == null && body == null) {
                    f = st.content(path.substring(1));
                }
                if (f != null) {
                    body = Files.readAllBytes(f.toPath());
                }
                if (body == null && canon.startsWith("/zzsync/public/nbkhash/")) {
                    body = AccountCmds.defaultHashFile(st, canon);
                }
                if (body == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                    return;
                }
                if (canon.endsWith(".html")) {
                    type = "text/html; charset=utf-8";
                } else if (canon.endsWith(".json") || canon.endsWith(".txt")) {
                    type = "text/plain; charset=utf-8";
                }
            }
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-")) {
            String[] r = range.substring(6).split("-", -1);
            int from = r[0].isEmpty() ? Math.max(0, body.length - Integer.parseInt(r[1])) : Integer.parseInt(r[0]);
            int to = r[0].isEmpty() || r[1].isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(r[1]));
            if (from > to) {
                ex.getResponseHeaders().add("Content-Range", "bytes */" + body.length);
                send(ex, 416, type, new byte[0]);
                return;
            }
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            send(ex, 206, type, Arrays.copyOfRange(body, from, to + 1));
            return;
        }
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        ex.getResponseHeaders().add("Content-MD5",
                Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body)));
        send(ex, 200, type, body);
    }

    /**
     * One spelling per logical root: the code writes the quest media root, the push root, the quiz
     * image root and the legal pages several ways (under different hosts, which all land here).
     */
    static String canonical(String path) {
        String[][] aliases = {
                {"/zuizui/quest/", "/quest/"}, {"/app/quest/", "/quest/"}, {"/files/quest/", "/quest/"},
                {"/media/quest/", "/quest/"}, {"/zuizui/push/", "/push/"},
                {"/quiz_question/", "/zzsocialbase/quiz_question/"},
                {"/zzhanzi/agreement.html", "/web/agreement.html"}, {"/zzhanzi/privacy.html", "/web/privacy.html"},
                {"/docs/agreement.html", "/web/agreement.html"}, {"/docs/privacy.html", "/web/privacy.html"}};
        for (String[] a : aliases) {
            if (path.startsWith(a[0])) {
                return a[1] + path.substring(a[0].length());
            }
        }
        return path;
    }

    private static String cookie(Headers headers) {
        String all = headers.getFirst("Cookie");
        if (all == null) {
            return null;
        }
        // The app sends back the whole Set-Cookie value ("ZZSID=..; Path=/").
        for (String part : all.split(";")) {
            String t = part.trim();
            if (t.startsWith(COOKIE + "=")) {
                return t.substring(COOKIE.length() + 1);
            }
        }
        return null;
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                map.put(key, value);
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
    }
}
