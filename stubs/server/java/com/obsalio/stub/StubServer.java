// The stand-in for the chat app's servers (api.chatapp.example, api.service.example,
// api.chat-app.example, s2.dict-server.example, s2.dict-service.example): one HTTPS server on
// 127.0.0.1:443 that does their work from what the app sends, plus operator calls under /stub/.
// main() runs it; ensureStarted() starts it as a child process for a test JVM.
package com.obsalio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer implements HttpHandler {
    static final String[] HOSTS = {"api.chatapp.example", "api.service.example", "api.chat-app.example",
            "s2.dict-server.example", "s2.dict-service.example"};
    static final String UPLOAD_URL = "https://api.service.example/chat-english/uploads/";
    /** The "from" of a chat push (the "online" topic notices come from "/topics/online"). */
    static final String MESSAGE_SENDER = "chat-english-server";

    private final Store store;
    private final Dictionary dictionary;
    private final Path uploadDir;
    private int uploadCount;

    StubServer(Store store, Dictionary dictionary, Path uploadDir) {
        this.store = store;
        this.dictionary = dictionary;
        this.uploadDir = uploadDir;
    }

    static Path stubDir() {
        return Paths.get(System.getProperty("stub.dir", "target/stub-server")).toAbsolutePath();
    }

    static Path dataDir() {
        return Paths.get(System.getProperty("stub.data", "stubs/server/data")).toAbsolutePath();
    }

    public static void main(String[] args) throws Exception {
        Path dir = stubDir();
        Files.createDirectories(dir.resolve("uploads"));
        // certificate and data first: create() already accepts connections
        HttpsConfigurator tls = new HttpsConfigurator(Tls.context(dir));
        StubServer handler = new StubServer(new Store(dataDir()),
                new Dictionary(dataDir().resolve("dictionary.txt")), dir.resolve("uploads"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50);
        server.setHttpsConfigurator(tls);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Server stand-in listening on https://127.0.0.1:443, trust store "
                + dir.resolve("truststore.jks"));
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- start from a test JVM

    /**
     * Starts the server as a child process unless something already accepts on 127.0.0.1:443, and
     * waits until it does. On Java before 18 (no -Djdk.net.hosts.file) it adds the host names to
     * /etc/hosts.
     */
    public static synchronized void ensureStarted() {
        try {
            if (Runtime.version().feature() < 18) addEtcHosts();
            if (accepts()) return;
            Path dir = stubDir();
            Files.createDirectories(dir);
            List<String> cmd = new ArrayList<>();
            cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
            cmd.add("-Dstub.dir=" + dir);
            if (System.getProperty("stub.data") != null) cmd.add("-Dstub.data=" + dataDir());
            cmd.add("-cp");
            cmd.add(classPathRoot());
            cmd.add(StubServer.class.getName());
            File log = dir.resolve("server.log").toFile();
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            long end = System.currentTimeMillis() + 30_000;
            while (!accepts()) {
                if (!p.isAlive()) throw new IllegalStateException("server stand-in exited, see " + log);
                if (System.currentTimeMillis() > end) {
                    p.destroy();
                    throw new IllegalStateException("server stand-in did not start in 30 s, see " + log);
                }
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException | java.net.URISyntaxException e) {
            throw new IllegalStateException("cannot start the server stand-in", e);
        }
    }

    private static boolean accepts() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The class path entry (directory or jar) holding this class. */
    private static String classPathRoot() throws java.net.URISyntaxException {
        java.security.CodeSource source = StubServer.class.getProtectionDomain().getCodeSource();
        if (source != null && source.getLocation() != null) {
            return Paths.get(source.getLocation().toURI()).toString();
        }
        // e.g. under a class loader that gives no code source
        URL u = StubServer.class.getResource("StubServer.class");
        String s = u.toString();
        if (s.startsWith("jar:")) return Paths.get(new URI(s.substring(4, s.indexOf("!/")))).toString();
        Path p = Paths.get(u.toURI());
        return p.getParent().getParent().getParent().getParent().toString();
    }

    private static void addEtcHosts() {
        Path hosts = Paths.get("/etc/hosts");
        try {
            StringBuilder add = new StringBuilder();
            List<String> lines = Files.readAllLines(hosts);
            for (String name : HOSTS) {
                boolean found = false;
                for (String line : lines) {
                    String l = line.replaceAll("#.*", "").trim();
                    if (l.startsWith("127.0.0.1") && (" " + l.replace('\t', ' ') + " ").contains(" " + name + " ")) found = true;
                }
                if (!found) add.append("127.0.0.1 ").append(name).append('\n');
            }
            if (add.length() > 0) {
                String text = new String(Files.readAllBytes(hosts), StandardCharsets.UTF_8);
                if (!text.isEmpty() && !text.endsWith("\n")) add.insert(0, '\n');
                Files.write(hosts, add.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            System.err.println("Cannot add the server stand-in's host names to /etc/hosts: " + e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    /** An error reply: an ApiResponse error body with an HTTP status. */
    static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String title, String detail) {
            super(title + ": " + detail);
            this.status = status;
        }
    }

    /** A reply: HTTP status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object value) {
            return new Reply(200, "application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (store) {
                reply = route(ex, method, path, body);
            }
        } catch (Failure f) {
            // authenticate, user and image/upload are read as ApiResponse from a 200 reply
            boolean apiResponse = path.endsWith("/authenticate") || path.endsWith("/chat-english/user")
                    || path.endsWith("/image/upload");
            Reply r = Reply.json(error(f.status, f.getMessage()));
            reply = new Reply(apiResponse ? 200 : f.status, r.type, r.body);
        } catch (Exception e) {
            e.printStackTrace();
            Reply r = Reply.json(error(500, "Server error: " + e));
            reply = new Reply(500, r.type, r.body);
        }
        System.out.println(method + " " + ex.getRequestHeaders().getFirst("Host") + path + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Map<String, Object> error(int status, String message) {
        int colon = message.indexOf(": ");
        return Json.obj("error", Json.obj("code", String.valueOf(status), "status", String.valueOf(status),
                "title", colon < 0 ? message : message.substring(0, colon),
                "detail", colon < 0 ? message : message.substring(colon + 2)));
    }

    private Reply route(HttpExchange ex, String method, String rawPath, byte[] body) throws Exception {
        String path = rawPath.length() > 1 && rawPath.endsWith("/") ? rawPath.substring(0, rawPath.length() - 1) : rawPath;
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String text = new String(body, StandardCharsets.UTF_8);
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");

        // operator calls, no authorization
        if (path.startsWith("/stub/")) {
            if (get && path.equals("/stub/pushes")) {
                return Reply.json(store.takePushes(intOf(query.get("user"), "user")));
            }
            if (get && path.equals("/stub/device-token")) {
                return Reply.json(Json.obj("token", store.deviceTokens.get(intOf(query.get("user"), "user"))));
            }
            if (post && path.equals("/stub/maintenance")) {
                for (int id : store.users.keySet()) {
                    // FCM would send a topic message only to devices subscribed to the topic; here
                    // it is queued for every user in the store, whether or not that user
                    // registered a device token.
                    store.queuePush(id, "/topics/online", Json.obj("isMaintain", "true"));
                }
                return Reply.json(Json.obj("queued", store.users.size()));
            }
            if (path.equals("/stub/config") && (get || post)) {
                if (post) store.mergeConfig(Json.object(text));
                return Reply.json(store.config);
            }
            if (post && path.equals("/stub/reset")) {
                store.reset();
                return Reply.json(Json.obj("data", true));
            }
            if (post && path.matches("/stub/user/\\d+/banned")) {
                int id = Integer.parseInt(path.split("/")[3]);
                userOrFail(id);
                boolean value = Boolean.parseBoolean(query.get("value"));
                if (value) store.banned.add(id); else store.banned.remove(id);
                return Reply.json(Json.obj("id", id, "banned", value));
            }
        }

        // dictionary (s2.dict-server.example, s2.dict-service.example)
        if (get && path.startsWith("/dict/en_en/")) {
            String word = path.substring("/dict/en_en/".length());
            return new Reply(200, "text/plain; charset=UTF-8", dictionary.answer(word).getBytes(StandardCharsets.UTF_8));
        }

        // uploaded files, served back under the URL the upload returned
        if (get && path.startsWith("/chat-english/uploads/")) {
            String name = path.substring("/chat-english/uploads/".length());
            Path file = uploadDir.resolve(name).normalize();
            if (!file.startsWith(uploadDir) || !Files.isRegularFile(file)) throw new Failure(404, "Not found", name);
            String type = URLConnection.guessContentTypeFromName(name);
            return new Reply(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
        }

        if (post && path.equals("/chat-english/authenticate")) {
            return authenticate(Json.object(text));
        }

        // everything else needs a session
        if (!path.startsWith("/chat-english/")) throw new Failure(404, "Not found", method + " " + rawPath);
        String token = ex.getRequestHeaders().getFirst("authorization");
        Integer me = token == null ? null : store.sessions.get(token);
        if (me == null) throw new Failure(401, "Unauthorized", "Missing or unknown authorization token");
        String call = path.substring("/chat-english/".length());

        if (post && call.equals("user")) return updateProfile(me, token, Json.object(text));
        if (post && call.equals("register")) {
            Object id = Json.object(text).get("register_id");
            if (!(id instanceof String) || ((String) id).isBlank()) throw new Failure(400, "Bad request", "register_id missing");
            store.deviceTokens.put(me, (String) id);
            return Reply.json(Json.obj("data", true));
        }
        if (get && call.equals("banned")) return Reply.json(Json.obj("banned", store.banned.contains(me)));
        if (post && call.equals("online")) {
            store.users.get(me).put("isOnline", true);
            return Reply.json(Json.obj("data", true));
        }
        if (post && call.equals("online_new")) return onlineUsers(me, Json.object(text));
        if (get && call.equals("online_country")) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> u : store.users.values()) {
                if (Boolean.TRUE.equals(u.get("isOnline"))) list.add(Json.obj("location", u.get("location")));
            }
            return Reply.json(Json.obj("data", list));
        }
        if (post && call.equals("message")) return message(me, Json.object(text));
        if (get && call.startsWith("user/info/")) {
            int id = intOf(call.substring("user/info/".length()), "id");
            userOrFail(id);
            return Reply.json(Json.obj("data", store.publicUser(id)));
        }
        if (get && call.equals("user/follow")) return Reply.json(Json.obj("data", store.publicUsers(store.follows.get(me))));
        if (get && call.equals("user/block")) return Reply.json(Json.obj("data", store.publicUsers(store.blocks.get(me))));
        if (post && call.matches("user/(follow|unfollow|block|unblock|report)")) {
            Object idValue = Json.object(text).get("id");
            if (!(idValue instanceof Number)) throw new Failure(400, "Bad request", "id missing");
            int id = ((Number) idValue).intValue();
            userOrFail(id);
            switch (call) {
                case "user/follow": Store.of(store.follows, me).add(id); break;
                case "user/unfollow": Store.of(store.follows, me).remove(id); break;
                case "user/unblock": Store.of(store.blocks, me).remove(id); break;
                default:
                    // block, and report (which the app also records as a block)
                    if (call.equals("user/report")) Store.of(store.reports, me).add(id);
                    Store.of(store.follows, me).remove(id);
                    Store.of(store.blocks, me).add(id);
            }
            return Reply.json(Json.obj("data", true));
        }
        if (post && (call.equals("image/upload") || call.equals("audio/upload"))) {
            boolean avatar = call.equals("image/upload");
            String url = saveUpload(ex.getRequestHeaders().getFirst("Content-Type"), body, avatar ? "avatar" : "audio");
            if (!avatar) return Reply.json(Json.obj("data", url));
            store.users.get(me).put("avatar", url);
            return Reply.json(Json.obj("data", Json.obj("token", token, "user", store.publicUser(me))));
        }
        throw new Failure(404, "Not found", method + " " + rawPath);
    }

    private Reply authenticate(Map<String, Object> body) throws Failure {
        Object type = body.get("type");
        String id = body.get("id") == null ? "" : String.valueOf(body.get("id"));
        String token = body.get("token") == null ? "" : String.valueOf(body.get("token"));
        String key;
        if (type instanceof Number && ((Number) type).intValue() == 0 && !id.isBlank()) {
            key = "google:" + id;
        } else if (type instanceof Number && ((Number) type).intValue() == 1 && !token.isBlank()) {
            key = "facebook:" + token;
        } else {
            throw new Failure(400, "Login failed", "Google needs type 0 and an id, Facebook type 1 and a token");
        }
        String session = store.authenticate(key);
        return Reply.json(Json.obj("data", Json.obj("token", session, "user", store.publicUser(store.sessions.get(session)))));
    }

    private Reply updateProfile(int me, String token, Map<String, Object> body) throws Failure {
        Map<String, Object> u = store.users.get(me);
        Object name = body.get("displayName");
        if (name != null && String.valueOf(name).isBlank()) throw new Failure(400, "Bad request", "The name must not be blank.");
        for (String key : new String[] {"displayName", "aboutme", "location", "birthDay"}) {
            if (body.get(key) != null) u.put(key, String.valueOf(body.get(key)));
        }
        if (body.get("level") instanceof Number) u.put("level", ((Number) body.get("level")).intValue());
        return Reply.json(Json.obj("data", Json.obj("token", token, "user", store.publicUser(me))));
    }

    private Reply onlineUsers(int me, Map<String, Object> filter) {
        if (filter.get("set_online") instanceof Boolean) store.users.get(me).put("isOnline", filter.get("set_online"));
        String gender = filter.get("gender") == null ? "" : String.valueOf(filter.get("gender")).trim();
        String location = filter.get("location") == null ? "" : String.valueOf(filter.get("location")).trim();
        int level = filter.get("level") instanceof Number ? ((Number) filter.get("level")).intValue() : 0;
        int limit = filter.get("limit") instanceof Number ? ((Number) filter.get("limit")).intValue() : 0;
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> u : store.users.values()) {
            if ((Integer) u.get("id") == me || !Boolean.TRUE.equals(u.get("isOnline"))) continue;
            if (!gender.isEmpty() && !gender.equalsIgnoreCase(String.valueOf(u.get("gender")))) continue;
            if (!location.isEmpty() && !location.equalsIgnoreCase(String.valueOf(u.get("location")))) continue;
            if (((Number) u.get("level")).intValue() < level) continue;
            if (limit > 0 && list.size() >= limit) break;
            list.add(new java.util.LinkedHashMap<>(u));
        }
        return Reply.json(Json.obj("data", list));
    }

    /** Takes the MessageSend JSON in "message" and queues for the recipient the push FCM would deliver. */
    private Reply message(int me, Map<String, Object> body) throws Failure {
        Object m = body.get("message");
        Map<String, Object> send = m instanceof String ? Json.object((String) m)
                : m instanceof Map ? castMap(m) : new HashMap<>();
        if (!(send.get("toId") instanceof Number) || send.get("message") == null) {
            throw new Failure(400, "Bad request", "message needs toId and message");
        }
        int to = ((Number) send.get("toId")).intValue();
        userOrFail(to);
        Map<String, Object> sender = store.users.get(me);
        Map<String, Object> chat = Json.obj("id", me, "toId", to, "name", sender.get("displayName"),
                "avatar", sender.get("avatar"), "message", String.valueOf(send.get("message")),
                "timeStamp", System.currentTimeMillis());
        // FCM would address this push to the recipient's registration token; here it is queued
        // under the user id, even when the register call stored no token for that user.
        store.queuePush(to, MESSAGE_SENDER, Json.obj("data", Json.write(chat)));
        return Reply.json(Json.obj("data", chat));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    /** Stores the file part of a multipart/form-data body; returns its URL. */
    private String saveUpload(String contentType, byte[] body, String partName) throws Exception {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) throw new Failure(400, "Bad request", "multipart/form-data expected");
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int headStart = pos + delimiter.length + 2; // after "--boundary\r\n"
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            if (head.contains("name=\"" + partName + "\"")) {
                String fileName = partName;
                int f = head.indexOf("filename=\"");
                if (f >= 0) fileName = head.substring(f + 10, head.indexOf('"', f + 10));
                String name = System.currentTimeMillis() + "-" + (++uploadCount) + "-"
                        + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
                Files.createDirectories(uploadDir);
                Files.write(uploadDir.resolve(name), java.util.Arrays.copyOfRange(body, headEnd + 4, next));
                return UPLOAD_URL + name;
            }
            pos = next + 2;
        }
        throw new Failure(400, "Bad request", "no \"" + partName + "\" part in the upload");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private void userOrFail(int id) throws Failure {
        if (!store.users.containsKey(id)) throw new Failure(404, "Not found", "No user with id " + id);
    }

    private static int intOf(String value, String name) throws Failure {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            throw new Failure(400, "Bad request", name + " must be a number");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }
}
