// Stand-in for the Garlador backend (not to be had): a small HTTP server on this machine, bound to
// the port of the garlador_host setting, doing the backend's work for the SDK's ShareClient,
// EventBus and DebugUploader: it stores shares (assigning user ids) and their media, answers syncs
// and share behaviors, records events, debug data and the opening of shared links, and answers each
// app with the events for its user.
package co.garlador.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes (each request needs the Authorization and X-App-Identifier headers the SDK sends; an app's
 * data is kept apart from other apps'; answers are {"data": ...}):
 * POST /shares (a share; answers the user id), POST /gifs?shareId=&mediaId= (media bytes),
 * POST /shares/sync (shares; answers the stored copies), GET and PUT /behaviors (the app's share
 * behaviors), POST /events ({userId, events}; answers the events for that user), POST /opens?_m=
 * (someone opened a shared link in a browser), POST /debug (debug data).
 */
public final class BackendStandIn {
    private static final Pattern REFERRAL = Pattern.compile("[?&]_m=([0-9a-zA-Z_-]+)");

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> secrets = new HashMap<>();
    /** Keyed by app and referral code (user id + share id). */
    private final Map<String, JsonObject> shares = new LinkedHashMap<>();
    /** Keyed by app, share id and media id. */
    private final Map<String, byte[]> media = new HashMap<>();
    private final Map<String, JsonElement> behaviors = new HashMap<>();
    /** Events waiting for their user's next post of events, keyed by app and user id. */
    private final Map<String, List<JsonObject>> pending = new HashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    /** The app and user id of each user who had a session. */
    private final Set<String> sessionUsers = new HashSet<>();
    private final List<JsonObject> debugReports = new ArrayList<>();
    private int failNext;

    private BackendStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts it on this machine at the port of the given base URL (the garlador_host setting). */
    public static BackendStandIn start(String baseUrl) throws IOException {
        BackendStandIn backend = new BackendStandIn(URI.create(baseUrl).getPort());
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** The next request is answered with this status and nothing else done (a failing backend). */
    public synchronized void failNext(int status) {
        failNext = status;
    }

    public synchronized List<JsonObject> shares() {
        return new ArrayList<>(shares.values());
    }

    public synchronized byte[] media(String shareId, String mediaId) {
        for (Map.Entry<String, byte[]> entry : media.entrySet()) {
            if (entry.getKey().endsWith(" " + shareId + " " + mediaId)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    public synchronized List<JsonObject> debugReports() {
        return new ArrayList<>(debugReports);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object data;
        try {
            if (failNext != 0) {
                status = failNext;
                failNext = 0;
                data = null;
            } else {
                String app = identify(exchange);
                if (app == null) {
                    status = 401;
                    data = null;
                } else {
                    data = route(app, exchange);
                    if (data == null) {
                        status = 404;
                    }
                }
            }
        } catch (RuntimeException e) {
            // Only reading the request can fail: it was malformed.
            status = 400;
            data = e.getMessage();
        }
        JsonObject answer = new JsonObject();
        answer.add("data", gson.toJsonTree(data));
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("X-Request-ID", Long.toHexString(random.nextLong()));
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The app's identifier, or null when its secret is missing or not the one it first used. */
    private String identify(HttpExchange exchange) {
        String app = exchange.getRequestHeaders().getFirst("X-App-Identifier");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (app == null || authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] secret = new String(Base64.getDecoder().decode(authorization.substring(6)),
                StandardCharsets.UTF_8).split(":", 2);
        String known = secrets.putIfAbsent(app + " " + secret[0], secret[1]);
        return known == null || known.equals(secret[1]) ? app : null;
    }

    /** The answer's data, or null for an unknown route. */
    private Object route(String app, HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);

        if (method.equals("POST") && path.equals("/shares")) {
            return storeShare(app, gson.fromJson(text, JsonObject.class));
        } else if (method.equals("POST") && path.equals("/gifs")) {
            media.put(app + " " + query.get("shareId") + " " + query.get("mediaId"), body);
            return body.length;
        } else if (method.equals("POST") && path.equals("/shares/sync")) {
            JsonArray synced = new JsonArray();
            for (JsonElement share : gson.fromJson(text, JsonArray.class)) {
                JsonElement code = share.getAsJsonObject().get("id");
                JsonObject stored = code == null ? null : shares.get(app + " " + code.getAsString());
                if (stored != null) {
                    synced.add(stored);
                }
            }
            return synced;
        } else if (path.equals("/behaviors") && method.equals("GET")) {
            JsonElement stored = behaviors.get(app);
            return stored != null ? stored : new JsonArray();
        } else if (path.equals("/behaviors") && method.equals("PUT")) {
            behaviors.put(app, gson.fromJson(text, JsonArray.class));
            return behaviors.get(app);
        } else if (method.equals("POST") && path.equals("/events")) {
            return receiveEvents(app, gson.fromJson(text, JsonObject.class));
        } else if (method.equals("POST") && path.equals("/opens")) {
            return open(app, query.get("_m"), null, false) ? query.get("_m") : null;
        } else if (method.equals("POST") && path.equals("/debug")) {
            debugReports.add(gson.fromJson(text, JsonObject.class));
            return debugReports.size();
        }
        return null;
    }

    /**
     * A share whose code has a user id keeps it; otherwise its sender is a new user. The answer is
     * the user id, which the SDK puts in front of its later share ids.
     */
    private Map<String, String> storeShare(String app, JsonObject share) {
        String userId;
        String shareId;
        if (share.has("id")) {
            String code = share.get("id").getAsString();
            userId = code.substring(0, 8);
            shareId = code.substring(8);
        } else {
            userId = newUserId();
            shareId = share.get("shareId").getAsString();
        }
        share.remove("shareId");
        share.addProperty("id", userId + shareId);
        share.addProperty("isSubmitted", true);
        shares.put(app + " " + userId + shareId, share);
        Map<String, String> answer = new HashMap<>();
        answer.put("id", userId);
        return answer;
    }

    /**
     * Records the events; a session started by a shared link is an open of that share by this
     * user. Answers the events for this user: those of this post, then those waiting for them.
     */
    private JsonArray receiveEvents(String app, JsonObject post) {
        String userId = post.has("userId") && !post.get("userId").isJsonNull() ? post.get("userId").getAsString() : null;
        boolean firstSession = userId == null || !sessionUsers.contains(app + " " + userId);

        JsonArray answer = new JsonArray();
        for (JsonElement element : post.getAsJsonArray("events")) {
            JsonObject event = element.getAsJsonObject();
            event.addProperty("app", app);
            event.addProperty("userId", userId);
            events.add(event);
            Matcher link = REFERRAL.matcher(event.has("url") ? event.get("url").getAsString() : "");
            if (!"session-started".equals(event.get("type").getAsString())) {
                continue;
            }
            if (userId != null) {
                sessionUsers.add(app + " " + userId);
            }
            if (link.find() && open(app, link.group(1), userId, firstSession)) {
                answer.add(openEvent("received-share-opened", shares.get(app + " " + link.group(1)), link.group(1), userId, firstSession));
            }
        }
        List<JsonObject> waiting = pending.remove(app + " " + userId);
        if (waiting != null) {
            waiting.forEach(answer::add);
        }
        return answer;
    }

    /** An open of the share: its sender hears of it on their next post of events. */
    private boolean open(String app, String code, String receiverUserId, boolean firstSession) {
        JsonObject share = code == null ? null : shares.get(app + " " + code);
        if (share == null) {
            return false;
        }
        share.addProperty("updatedAt", now());
        pending.computeIfAbsent(app + " " + code.substring(0, 8), k -> new ArrayList<>())
                .add(openEvent("sent-share-opened", share, code, receiverUserId, firstSession));
        return true;
    }

    /** The event telling of an open of the share with this code. */
    private JsonObject openEvent(String type, JsonObject share, String code, String receiverUserId, boolean firstSession) {
        JsonObject data = new JsonObject();
        data.addProperty("senderUserId", code.substring(0, 8));
        data.addProperty("receiverUserId", receiverUserId);
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.addProperty("isFirstSession", firstSession);
        event.addProperty("createdAt", now());
        event.add("share", share.deepCopy());
        event.add("data", data);
        return event;
    }

    private String newUserId() {
        String legal = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            id.append(legal.charAt(random.nextInt(legal.length())));
        }
        return id.toString();
    }

    /** The SDK's date format: ISO 8601 in UTC with milliseconds. */
    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
