// Part of the stand-in for the chat app's servers: the state the servers keep (users, sessions,
// follows, blocks, reports, bans, device tokens, queued pushes, remote config), loaded from the
// seed files in stubs/server/data and kept in memory.
package com.obsalio.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {
    private final Path dataDir;

    /** id -> user, with the keys of the app's PublicUser plus gender. */
    final Map<Integer, Map<String, Object>> users = new LinkedHashMap<>();
    /** "google:<account id>" or "facebook:<token>" -> user id */
    final Map<String, Integer> logins = new HashMap<>();
    /** session token -> user id */
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<Integer, Set<Integer>> follows = new HashMap<>();
    final Map<Integer, Set<Integer>> blocks = new HashMap<>();
    final Map<Integer, Set<Integer>> reports = new HashMap<>();
    final Set<Integer> banned = new HashSet<>();
    final Map<Integer, String> deviceTokens = new HashMap<>();
    /** user id -> pushes waiting to be handed to that user's device */
    final Map<Integer, List<Map<String, Object>>> pushes = new HashMap<>();
    final Map<String, String> config = new LinkedHashMap<>();
    private int nextId;

    Store(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        reset();
    }

    /** Back to the seed state of the data files. */
    @SuppressWarnings("unchecked")
    void reset() throws IOException {
        users.clear();
        logins.clear();
        sessions.clear();
        follows.clear();
        blocks.clear();
        reports.clear();
        banned.clear();
        deviceTokens.clear();
        pushes.clear();
        config.clear();
        nextId = 100;
        Map<String, Object> seed = Json.object(read("users.json"));
        for (Object o : (List<Object>) seed.get("users")) {
            Map<String, Object> u = new LinkedHashMap<>((Map<String, Object>) o);
            int id = ((Number) u.get("id")).intValue();
            u.put("id", id);
            u.put("level", ((Number) u.getOrDefault("level", 0)).intValue());
            u.putIfAbsent("isOnline", Boolean.TRUE);
            users.put(id, u);
            nextId = Math.max(nextId, id + 1);
        }
        mergeConfig(Json.object(read("remote_config.json")));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8);
    }

    /** Values become strings: text as it is, anything else as its JSON text. */
    void mergeConfig(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().startsWith("_")) continue;
            Object v = e.getValue();
            config.put(e.getKey(), v instanceof String ? (String) v : Json.write(v));
        }
    }

    /** Finds the user of a login key, creating a new user on the first sign-in; returns a new session token. */
    String authenticate(String loginKey) {
        Integer id = logins.get(loginKey);
        if (id == null) {
            id = nextId++;
            Map<String, Object> u = new LinkedHashMap<>();
            u.put("id", id);
            u.put("displayName", "User " + id);
            u.put("avatar", "");
            u.put("aboutme", "");
            u.put("location", "US");
            u.put("birthDay", "");
            u.put("level", 0);
            u.put("gender", "");
            u.put("isOnline", Boolean.FALSE);
            users.put(id, u);
            logins.put(loginKey, id);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, id);
        return token;
    }

    /** A copy of the user as the app reads it (PublicUser fields). */
    Map<String, Object> publicUser(int id) {
        Map<String, Object> u = users.get(id);
        return u == null ? null : new LinkedHashMap<>(u);
    }

    List<Map<String, Object>> publicUsers(Set<Integer> ids) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (ids != null) {
            for (int id : ids) {
                if (users.containsKey(id)) list.add(publicUser(id));
            }
        }
        return list;
    }

    static Set<Integer> of(Map<Integer, Set<Integer>> relation, int id) {
        return relation.computeIfAbsent(id, k -> new LinkedHashSet<>());
    }

    void queuePush(int userId, String from, Map<String, Object> data) {
        // Unlike FCM, which hands a message to the device, a push here only waits in this per-user
        // list until takePushes removes it for GET /stub/pushes.
        pushes.computeIfAbsent(userId, k -> new ArrayList<>()).add(Json.obj("from", from, "data", data));
    }

    List<Map<String, Object>> takePushes(int userId) {
        List<Map<String, Object>> list = pushes.remove(userId);
        return list == null ? new ArrayList<>() : list;
    }
}
