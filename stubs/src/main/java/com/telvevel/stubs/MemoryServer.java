/*
 * Stand-in for the memory servers (user profile query and update, last-turn cache; not part of
 * this project): keeps a profile and the latest turn per user, in this JVM.
 */
package com.telvevel.stubs;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class MemoryServer {
    private static final Set<String> REQUEST_FIELDS = new HashSet<>(Arrays.asList("type", "operation", "userid", "invoker", "delete"));

    private final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> lastTurns = new ConcurrentHashMap<>();

    /** The host's record of a finished turn: which module answered, the user's text and the answer. */
    public void recordTurn(String userId, String module, String text0, String answer) {
        JSONObject turn = new JSONObject();
        turn.put("module", module);
        turn.put("Text0", text0);
        turn.put("answer", answer);
        lastTurns.put(userId, turn);
    }

    private JSONObject profile(String userId) {
        return profiles.computeIfAbsent(userId, id -> new JSONObject());
    }

    private static String wrap(JSONObject result) {
        JSONArray array = new JSONArray();
        array.add(new JSONObject().element("result", result));
        return array.toString();
    }

    /** GET /rest/query/get?type=scenario|userProperty&userid= : the user's attributes. */
    public StubHttpServer.Handler query() {
        return (path, query, body) -> wrap(profile(query.get("userid")));
    }

    /** GET /rest/cache/get?userId=&count=1 : the latest turn, or an empty body. */
    public StubHttpServer.Handler cache() {
        return (path, query, body) -> {
            JSONObject turn = lastTurns.get(query.get("userId"));
            return turn == null ? "" : wrap(turn);
        };
    }

    /** POST /rest/update : profile updates and deletes, and relation queries. */
    public StubHttpServer.Handler update() {
        return (path, query, body) -> {
            JSONObject request = JSONObject.fromObject(body);
            JSONObject profile = profile(request.getString("userid"));
            if (request.optString("operation").equals("query")) {
                JSONArray relations = new JSONArray();
                for (Object relation : request.optJSONArray("relations")) {
                    String name = ((JSONObject) relation).getString("relation");
                    Object stored = profile.opt(name);
                    JSONArray values = stored instanceof JSONArray ? (JSONArray) stored : new JSONArray();
                    if (stored != null && !(stored instanceof JSONArray)) {
                        values.add(stored);
                    }
                    relations.add(new JSONObject().element("relation", name).element("value", values));
                }
                return wrap(new JSONObject().element("relations", relations));
            }
            synchronized (profile) {
                for (Object key : request.keySet()) {
                    if (REQUEST_FIELDS.contains(key)) {
                        continue;
                    }
                    Object value = request.get(key);
                    if (value instanceof JSONArray && profile.opt((String) key) instanceof JSONArray) {
                        profile.getJSONArray((String) key).addAll((JSONArray) value);
                    } else {
                        profile.put(key, value);
                    }
                }
                JSONArray delete = request.optJSONArray("delete");
                if (delete != null) {
                    for (Object key : delete) {
                        profile.remove(key);
                    }
                }
            }
            return new JSONObject().element("status", "ok").toString();
        };
    }

    /** Sets attributes directly, as the other modules of the host would. */
    public void setAttributes(String userId, Map<String, Object> attributes) {
        profile(userId).putAll(attributes);
    }
}
