/*
 * Stand-in for the app's account server, which can't be had here: a small HTTP server on loopback
 * (the JDK's com.sun.net.httpserver, on a free port) that registers and logs in users, each answer
 * carrying a token and "expires_in", and keeps each account's library, which "sync" merges with what
 * it is sent (the newer "last_updated" wins, items matched by name) and answers whole.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class AccountServer {
    private static final String[] KINDS = {"songs", "tags"};
    private final HttpServer mServer;
    private final Map<String, String> mPasswords = new HashMap<>();
    private final Map<String, String> mUsersByToken = new HashMap<>();
    private final Map<String, Map<String, Map<String, JSONObject>>> mLibraries = new HashMap<>();

    public AccountServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The account's library: for "songs" and "tags", the items by name. */
    public synchronized Map<String, Map<String, JSONObject>> getLibrary(String username) {
        Map<String, Map<String, JSONObject>> library = mLibraries.get(username);
        if (library == null) {
            library = new HashMap<>();
            for (String kind : KINDS) library.put(kind, new TreeMap<String, JSONObject>());
            mLibraries.put(username, library);
        }
        return library;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            synchronized (this) {
                answer = answer(exchange.getRequestURI().getPath(), request,
                        exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (JSONException e) {
            answer = new JSONObject();
        }
        int status = answer.optInt("status", 200);
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, JSONObject request, String authorization) throws JSONException {
        String username = request.optString("username");
        String password = request.optString("password");
        switch (path) {
            case "/register":
                if (username.isEmpty() || mPasswords.containsKey(username)) return error(409, "That user name is taken.");
                mPasswords.put(username, password);
                return token(username);
            case "/login":
                if (!password.equals(mPasswords.get(username))) return error(401, "Wrong user name or password.");
                return token(username);
            case "/sync":
                String user = authorization == null ? null : mUsersByToken.get(authorization.replace("Bearer ", ""));
                if (user == null) return error(401, "Unknown token; log in again.");
                JSONObject merged = new JSONObject();
                for (String kind : KINDS) {
                    Map<String, JSONObject> items = getLibrary(user).get(kind);
                    JSONArray sent = request.optJSONArray(kind);
                    for (int i = 0; sent != null && i < sent.length(); i++) {
                        JSONObject item = sent.getJSONObject(i);
                        JSONObject stored = items.get(item.getString("name"));
                        if (stored == null || item.optString("last_updated").compareTo(stored.optString("last_updated")) > 0) {
                            items.put(item.getString("name"), item);
                        }
                    }
                    merged.put(kind, new JSONArray(items.values()));
                }
                return merged;
            default:
                return error(404, "No such service.");
        }
    }

    private JSONObject token(String username) throws JSONException {
        String token = UUID.randomUUID().toString();
        mUsersByToken.put(token, username);
        return new JSONObject().put("access_token", token).put("expires_in", 3600);
    }

    private static JSONObject error(int status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("error", message);
    }
}
