package com.gardenex.community.server;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the community server, which cannot be had here: it serves on 127.0.0.1 what the
 * app, its community modules and its downloads call (the protobuf auth RPC, the JSON API, the store
 * grid, module packages and cartridge files), keeping accounts, tokens, mail, friends, groups and
 * announcements in memory. Its starting catalogue, texts and announcements come from the data file
 * catalogue.json beside it; module packages are the built module jars signed with the development
 * key, and cartridges are made at start by {@link Cartridges}.
 */
public final class CommunityServer {
    private static final String CATALOGUE = "stubs/server/catalogue.json";
    private static final String SIGNING_KEY = "stubs/keys/signing.pk8.pem";
    private static final String AUTH_RPC = "/rpc/v1/auth/";
    private static final String PROTOBUF = "application/protobuf";
    private static final String JSON = "application/json; charset=utf-8";
    private static final List<String> MODULES = List.of("messages", "friends", "account", "gamehall");
    private static final int MODULE_MAGIC = 0x2e504b47;
    private static final int ACCESS_SECONDS = 900;
    private static final long ONLINE_MS = 5 * 60 * 1000L;
    private static final int LOGIN_ATTEMPTS = 5;
    private static final long LOGIN_LOCK_MS = 5 * 60 * 1000L;
    private static final long CHECK_IN_REWARD = 20;
    private static final long ANNOUNCEMENT_WAIT_MS = 10_000;
    private static final int PAGE = 20;
    private static final Pattern MODULE_DOWNLOAD = Pattern.compile("/api/v1/modules/([a-z]+)/download");

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "community-server");
        thread.setDaemon(true);
        return thread;
    });
    private final SecureRandom random = new SecureRandom();
    private final List<Route> routes = new ArrayList<>();
    private final JSONObject catalogue;
    private final JSONObject grid;
    /** Cartridges and the promotion image by path, and module packages by name, served whole. */
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, byte[]> modules = new HashMap<>();
    private final Map<String, Integer> moduleVersions = new HashMap<>();

    // Everything below is guarded by this server's monitor, which the long-polls wait on.
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, User> usersByName = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    /** Mail, friend chat and group messages share one id sequence, so ids follow sending order. */
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Message> requests = new HashMap<>();
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    private final Map<String, LocalDate> deviceCheckIns = new HashMap<>();
    private final List<Announcement> announcements = new ArrayList<>();
    private final List<Announcement> tickers = new ArrayList<>();
    private long nextUid = 10001;
    private long nextMessage = 1;
    private long nextGroup = 1;
    private long nextAnnouncement = 1;
    private long nextTicker = 1;
    private long revision = 1;
    private boolean closed;

    private CommunityServer() throws Exception {
        catalogue = new JSONObject(Files.readString(new File(CATALOGUE).toPath()));
        JSONArray shipped = catalogue.getJSONArray("announcements");
        for (int i = 0; i < shipped.length(); i++) {
            publishAnnouncement(shipped.getJSONObject(i).getString("title"),
                    shipped.getJSONObject(i).getString("body"));
        }
        JSONArray shippedTickers = catalogue.getJSONArray("tickers");
        for (int i = 0; i < shippedTickers.length(); i++) {
            publishTicker(shippedTickers.getJSONObject(i).getString("game_app_id"),
                    shippedTickers.getJSONObject(i).getString("text"));
        }
        grid = storeGrid();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        routes();
    }

    public static CommunityServer start() throws IOException {
        CommunityServer server;
        try {
            server = new CommunityServer();
        } catch (IOException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new IOException("Cannot prepare the community server", failure);
        }
        server.http.start();
        return server;
    }

    public String origin() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void close() {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        http.stop(0);
        executor.shutdownNow();
    }

    public synchronized long publishAnnouncement(String title, String body) {
        Announcement item = new Announcement(nextAnnouncement++, "", title, body);
        announcements.add(item);
        revision++;
        notifyAll();
        return item.id;
    }

    public synchronized long publishTicker(String gameAppId, String text) {
        Announcement item = new Announcement(nextTicker++, gameAppId, "", text);
        tickers.add(item);
        revision++;
        notifyAll();
        return item.id;
    }

    // ---- State ----

    private static final class User {
        final long uid;
        final String username;
        final String password;
        final long registeredAt = now() / 1000;
        String nickname;
        int avatarIndex;
        int vipLevel = 1;
        long coins = 100;
        String gender = "";
        String birthDate;
        boolean rejectStrangers;
        long seenAt;
        int failedLogins;
        long failedAt;
        LocalDate checkedIn;
        final Set<Long> friends = new HashSet<>();
        /** Incoming friend requests: requester uid to the time asked. */
        final Map<Long, Long> requestsFrom = new LinkedHashMap<>();
        final Set<Long> acknowledged = new HashSet<>();

        User(long uid, String username, String password) {
            this.uid = uid;
            this.username = username;
            this.password = password;
            nickname = username;
        }
    }

    /** One login: the current access and refresh tokens, rotated together. */
    private static final class Grant {
        final long uid;
        String access;
        String refresh;
        long accessExpires;
        boolean ended;

        Grant(long uid) {
            this.uid = uid;
        }
    }

    private static final String MAIL = "mail";
    private static final String FRIEND = "friend";
    private static final String GROUP = "group";

    /** A mail, friend chat or group message; for a group message {@code to} is the group id. */
    private static final class Message {
        final long id;
        final String channel;
        final long from;
        final long to;
        final String subject;
        final String body;
        final long sentAt = now() / 1000;
        boolean read;
        boolean senderDeleted;
        boolean recipientDeleted;

        Message(long id, String channel, long from, long to, String subject, String body) {
            this.id = id;
            this.channel = channel;
            this.from = from;
            this.to = to;
            this.subject = subject;
            this.body = body;
        }

        long peer(long me) {
            return from == me ? to : from;
        }
    }

    private static final class Group {
        final long id;
        final String name;
        final long owner;
        final long createdAt = now() / 1000;
        long activeAt = createdAt;
        /** Member uid to whether that member is muted, in joining order. */
        final Map<Long, Boolean> members = new LinkedHashMap<>();
        final Set<Long> removed = new HashSet<>();

        Group(long id, String name, long owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
            members.put(owner, false);
        }
    }

    /** An announcement (title and body) or a ticker event (game and text in body). */
    private static final class Announcement {
        final long id;
        final String game;
        final String title;
        final String body;
        final long publishedAt = now() / 1000;

        Announcement(long id, String game, String title, String body) {
            this.id = id;
            this.game = game;
            this.title = title;
            this.body = body;
        }
    }

    private static final class Fail extends Exception {
        final int status;
        final int code;
        final String errorCode;

        Fail(int status, String error) {
            this(status, 0, error, null);
        }

        Fail(int status, int code, String error, String errorCode) {
            super(error);
            this.status = status;
            this.code = code;
            this.errorCode = errorCode;
        }
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private boolean online(User user) {
        return user.seenAt > 0 && now() - user.seenAt < ONLINE_MS;
    }

    private static int age(User user) {
        return user.birthDate == null ? -1
                : Period.between(LocalDate.parse(user.birthDate), LocalDate.now()).getYears();
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- HTTP ----

    private interface Handler {
        JSONObject handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    private void on(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile("/api/v1" + path.replace("#", "([0-9]{1,18})")), handler));
    }

    /** One JSON request: its path groups, query, body and the caller's account. */
    private final class Call {
        final HttpExchange exchange;
        final Matcher match;
        final byte[] body;
        final Map<String, String> query = new HashMap<>();
        private JSONObject json;

        Call(HttpExchange exchange, Matcher match, byte[] body) {
            this.exchange = exchange;
            this.match = match;
            this.body = body;
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int equals = pair.indexOf('=');
                query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }

        long id(int group) {
            return Long.parseLong(match.group(group));
        }

        String query(String name) {
            return query.getOrDefault(name, "");
        }

        long number(String name, long fallback, long min, long max) throws Fail {
            String value = query(name);
            try {
                long number = value.isEmpty() ? fallback : Long.parseLong(value);
                if (number >= min && number <= max) {
                    return number;
                }
            } catch (NumberFormatException ignored) {
                // Reported below.
            }
            throw new Fail(400, "请求参数无效");
        }

        /** The body parsed once, however many times a handler reads it. */
        JSONObject json() throws Fail {
            try {
                if (json == null) {
                    json = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                }
                return json;
            } catch (JSONException malformed) {
                throw new Fail(400, "请求内容无效");
            }
        }

        String text(String name, int max, String error) throws Fail {
            String value = json().optString(name).trim();
            if (value.isEmpty() || value.length() > max) {
                throw new Fail(400, error);
            }
            return value;
        }

        User user() throws Fail {
            Grant grant = grant(bearer(exchange));
            if (grant == null) {
                throw new Fail(401, "登录状态已失效，请重新登录");
            }
            return users.get(grant.uid);
        }
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private Grant grant(String accessToken) {
        Grant grant = accessToken == null ? null : accessTokens.get(accessToken);
        return grant == null || grant.ended || grant.accessExpires <= now() ? null : grant;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            byte[] body = exchange.getRequestBody().readNBytes(1 << 20);
            if (path.startsWith(AUTH_RPC) && "POST".equals(exchange.getRequestMethod())) {
                rpc(exchange, path.substring(AUTH_RPC.length()), body);
                return;
            }
            byte[] file = "GET".equals(exchange.getRequestMethod()) ? download(path, exchange) : null;
            if (file != null) {
                send(exchange, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream", file);
                return;
            }
            JSONObject reply;
            int status = 200;
            try {
                reply = new JSONObject().put("data", dispatch(exchange, path, body));
            } catch (Fail failure) {
                status = failure.status;
                reply = new JSONObject().put("error", failure.getMessage());
                if (failure.errorCode != null) {
                    reply.put("error_code", failure.errorCode);
                }
            }
            send(exchange, status, JSON, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception failure) {
            send(exchange, 500, JSON, "{\"error\":\"服务器内部错误\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private JSONObject dispatch(HttpExchange exchange, String path, byte[] body) throws Exception {
        boolean known = false;
        for (Route route : routes) {
            Matcher match = route.path.matcher(path);
            if (!match.matches()) {
                continue;
            }
            known = true;
            if (route.method.equals(exchange.getRequestMethod())) {
                synchronized (this) {
                    return route.handler.handle(new Call(exchange, match, body));
                }
            }
        }
        throw new Fail(known ? 405 : 404, known ? "不支持的请求方法" : "找不到该接口");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    // ---- Auth RPC (protobuf) ----

    private void rpc(HttpExchange exchange, String method, byte[] body) throws IOException {
        byte[] reply;
        int status;
        try {
            synchronized (this) {
                reply = rpc(method, body, bearer(exchange));
            }
            status = reply == null ? 204 : 200;
        } catch (Fail failure) {
            status = failure.status;
            reply = error(failure.code, failure.getMessage());
        } catch (InvalidProtocolBufferException malformed) {
            status = 400;
            reply = error(8, "malformed request");
        } catch (Exception failure) {
            status = 500;
            reply = error(7, "internal error");
        }
        send(exchange, status, status == 204 ? null : PROTOBUF, status == 204 ? new byte[0] : reply);
    }

    /** Returns the Session reply, or null for a 204. */
    private byte[] rpc(String method, byte[] body, String accessToken) throws Exception {
        switch (method) {
        case "register": {
            String[] credentials = fields(body, 2);
            int rule = registrationRule(credentials[0], credentials[1]);
            if (rule != 0) {
                throw new Fail(400, rule, "account rules", null);
            }
            String name = credentials[0].toLowerCase(Locale.ROOT);
            if (usersByName.containsKey(name)) {
                throw new Fail(409, 4, "account exists", null);
            }
            User user = new User(nextUid++, credentials[0], credentials[1]);
            users.put(user.uid, user);
            usersByName.put(name, user);
            return null;
        }
        case "login": {
            String[] credentials = fields(body, 2);
            User user = usersByName.get(credentials[0].toLowerCase(Locale.ROOT));
            if (user != null && user.failedLogins >= LOGIN_ATTEMPTS && now() - user.failedAt < LOGIN_LOCK_MS) {
                throw new Fail(429, 5, "too many attempts", null);
            }
            if (user == null || !user.password.equals(credentials[1])) {
                if (user != null) {
                    user.failedLogins = now() - user.failedAt < LOGIN_LOCK_MS ? user.failedLogins + 1 : 1;
                    user.failedAt = now();
                }
                // 400 rather than 401: the JDK's HttpURLConnection, which the app runs on here,
                // drops the body of a 401 to a streamed POST, and the client needs this code.
                throw new Fail(400, 3, "wrong credentials", null);
            }
            user.failedLogins = 0;
            Grant grant = new Grant(user.uid);
            rotate(grant);
            return session(grant, user);
        }
        case "refresh": {
            String refreshToken = fields(body, 1)[0];
            Grant grant = refreshTokens.get(refreshToken);
            if (grant == null || grant.ended) {
                throw new Fail(401, 6, "invalid session", null);
            }
            // A refresh token that was already used ends the whole login it belongs to.
            if (!refreshToken.equals(grant.refresh)) {
                end(grant);
                throw new Fail(401, 6, "refresh token reused", null);
            }
            rotate(grant);
            return session(grant, null);
        }
        case "logout":
        case "presence": {
            Grant grant = grant(accessToken);
            if (grant == null) {
                throw new Fail(401, 6, "invalid session", null);
            }
            if ("logout".equals(method)) {
                end(grant);
                users.get(grant.uid).seenAt = 0;
            } else {
                users.get(grant.uid).seenAt = now();
            }
            return null;
        }
        default:
            throw new Fail(400, 8, "unknown method", null);
        }
    }

    private static int registrationRule(String username, String password) {
        if (!username.matches("[A-Za-z0-9]{6,18}")) {
            return 1;
        }
        // Printable ASCII without the space: letters, digits and punctuation.
        if (!password.matches("[\\x21-\\x7e]{6,18}")) {
            return 2;
        }
        return password.equals(username) ? 9 : 0;
    }

    private void rotate(Grant grant) {
        accessTokens.remove(grant.access);
        grant.access = token();
        grant.refresh = token();
        grant.accessExpires = now() + ACCESS_SECONDS * 1000L;
        accessTokens.put(grant.access, grant);
        refreshTokens.put(grant.refresh, grant);
    }

    private void end(Grant grant) {
        grant.ended = true;
        accessTokens.remove(grant.access);
    }

    /** The string fields 1..count of a message; other fields are skipped. */
    private static String[] fields(byte[] body, int count) throws IOException {
        String[] values = new String[count];
        java.util.Arrays.fill(values, "");
        CodedInputStream input = CodedInputStream.newInstance(body);
        for (int tag = input.readTag(); tag != 0; tag = input.readTag()) {
            int field = WireFormat.getTagFieldNumber(tag);
            if (field <= count && WireFormat.getTagWireType(tag) == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
                values[field - 1] = input.readStringRequireUtf8();
            } else {
                input.skipField(tag);
            }
        }
        return values;
    }

    private static byte[] session(Grant grant, User profile) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream output = CodedOutputStream.newInstance(bytes);
        output.writeString(1, grant.access);
        output.writeString(2, grant.refresh);
        output.writeInt32(3, ACCESS_SECONDS);
        if (profile != null) {
            ByteArrayOutputStream nested = new ByteArrayOutputStream();
            CodedOutputStream fields = CodedOutputStream.newInstance(nested);
            fields.writeString(1, profile.nickname);
            fields.writeInt32(2, profile.avatarIndex);
            fields.writeInt32(3, profile.vipLevel);
            fields.writeInt64(4, profile.coins);
            fields.flush();
            output.writeByteArray(4, nested.toByteArray());
        }
        output.flush();
        return bytes.toByteArray();
    }

    private static byte[] error(int code, String message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream output = CodedOutputStream.newInstance(bytes);
        output.writeInt32(1, code);
        output.writeString(2, message);
        output.flush();
        return bytes.toByteArray();
    }

    // ---- JSON API ----

    private void routes() {
        on("GET", "/client/bootstrap", call -> new JSONObject().put("agreements", catalogue.getJSONObject("agreements")));
        on("GET", "/store/grid", call -> grid);
        on("POST", "/game-sso/launch-ticket", this::launchTicket);

        on("GET", "/me/profile", call -> profile(call.user()));
        on("PUT", "/me/profile", call -> {
            User me = call.user();
            me.nickname = call.text("nickname", 16, "昵称须为 1–16 个字");
            return profile(me);
        });
        on("PUT", "/me/profile/avatar", call -> {
            User me = call.user();
            int index = call.json().optInt("avatar_index");
            if (index < 1 || index > 10) {
                throw new Fail(400, "头像编号无效");
            }
            me.avatarIndex = index;
            notifyAll();
            return profile(me);
        });
        on("PUT", "/me/profile/gender", call -> {
            User me = call.user();
            String gender = call.json().optString("gender");
            if (!"male".equals(gender) && !"female".equals(gender)) {
                throw new Fail(400, "性别只能是男或女");
            }
            me.gender = gender;
            return profile(me);
        });
        on("PUT", "/me/profile/birthday", this::birthday);
        on("POST", "/me/profile/avatar/watch", this::watchAvatars);
        on("GET", "/wallet/check-in", call -> checkIn(call, false));
        on("POST", "/wallet/check-in", call -> checkIn(call, true));

        on("GET", "/me/messages/status", this::mailStatus);
        on("GET", "/me/messages/settings", call -> new JSONObject().put("reject_strangers", call.user().rejectStrangers));
        on("PUT", "/me/messages/settings", call -> {
            User me = call.user();
            Object value = call.json().opt("reject_strangers");
            if (!(value instanceof Boolean)) {
                throw new Fail(400, "设置内容无效");
            }
            me.rejectStrangers = (Boolean) value;
            return new JSONObject().put("reject_strangers", me.rejectStrangers);
        });
        on("GET", "/me/messages/conversations", this::conversations);
        on("GET", "/me/messages/conversations/#", this::conversation);
        on("POST", "/me/messages/conversations/#/read", this::readConversation);
        on("GET", "/me/messages", this::mailPage);
        on("POST", "/me/messages", this::sendMail);
        on("POST", "/me/messages/#/open", this::openMail);
        on("DELETE", "/me/messages/#", this::deleteMail);

        on("GET", "/me/friends", call -> {
            User me = call.user();
            JSONArray list = new JSONArray();
            for (long uid : sorted(me.friends)) {
                User friend = users.get(uid);
                list.put(person(friend).put("unread", messages.stream().filter(m -> FRIEND.equals(m.channel)
                        && m.from == uid && m.to == me.uid && !m.read).count()));
            }
            return new JSONObject().put("friends", list);
        });
        on("GET", "/me/friends/requests", call -> {
            User me = call.user();
            JSONArray list = new JSONArray();
            for (Map.Entry<Long, Long> request : me.requestsFrom.entrySet()) {
                list.put(person(users.get(request.getKey())).put("requested_at_unix", request.getValue() / 1000));
            }
            return new JSONObject().put("requests", list);
        });
        on("GET", "/me/friends/search", this::searchUsers);
        on("POST", "/me/friends/#/request", this::requestFriend);
        on("POST", "/me/friends/#/accept", call -> {
            User me = call.user();
            User other = users.get(call.id(1));
            if (other == null || me.requestsFrom.remove(other.uid) == null) {
                throw new Fail(404, "没有找到这条好友申请");
            }
            befriend(me, other);
            return person(other).put("status", "friends");
        });
        on("DELETE", "/me/friends/#", call -> {
            User me = call.user();
            long uid = call.id(1);
            User other = users.get(uid);
            boolean removed = me.friends.remove(uid) | me.requestsFrom.remove(uid) != null;
            if (other != null) {
                removed |= other.friends.remove(me.uid) | other.requestsFrom.remove(me.uid) != null;
            }
            if (!removed) {
                throw new Fail(404, "你们不是好友，也没有待处理的申请");
            }
            return new JSONObject().put("uid", uid).put("removed", true);
        });
        on("GET", "/me/friends/#/chat", this::friendChat);
        on("POST", "/me/friends/#/chat", this::sendFriendChat);

        on("GET", "/me/groups", call -> {
            User me = call.user();
            List<Group> mine = new ArrayList<>();
            for (Group group : groups.values()) {
                if (group.members.containsKey(me.uid)) {
                    mine.add(group);
                }
            }
            mine.sort(Comparator.comparingLong((Group g) -> g.activeAt).thenComparingLong(g -> g.id).reversed());
            JSONArray list = new JSONArray();
            for (Group group : mine) {
                list.put(groupJson(group, me));
            }
            return new JSONObject().put("groups", list);
        });
        on("POST", "/me/groups", call -> {
            User me = call.user();
            Group group = new Group(nextGroup++, call.text("name", 20, "群名称须为 1–20 个字"), me.uid);
            groups.put(group.id, group);
            return new JSONObject().put("group", groupJson(group, me));
        });
        on("GET", "/me/groups/search", this::searchGroups);
        on("GET", "/me/groups/#", call -> {
            User me = call.user();
            Group group = group(call);
            JSONArray members = new JSONArray();
            for (Map.Entry<Long, Boolean> member : group.members.entrySet()) {
                members.put(person(users.get(member.getKey()))
                        .put("role", member.getKey() == group.owner ? "owner" : "member")
                        .put("muted", member.getValue()));
            }
            return groupJson(group, me).put("members", members);
        });
        on("POST", "/me/groups/#/join", call -> {
            User me = call.user();
            Group group = group(call);
            if (group.removed.contains(me.uid)) {
                throw new Fail(403, "你已被移出该群，不能再次加入");
            }
            group.members.putIfAbsent(me.uid, false);
            return new JSONObject().put("group", groupJson(group, me));
        });
        on("POST", "/me/groups/#/leave", call -> {
            User me = call.user();
            Group group = group(call);
            if (group.owner == me.uid) {
                throw new Fail(409, "群主不能退出自己创建的群");
            }
            if (group.members.remove(me.uid) == null) {
                throw new Fail(404, "你不在该群中");
            }
            return new JSONObject().put("group", groupJson(group, me));
        });
        on("GET", "/me/groups/#/messages", this::groupMessages);
        on("POST", "/me/groups/#/messages", this::sendGroupMessage);
        on("POST", "/me/groups/#/members/#/moderation", this::moderate);

        on("GET", "/me/announcements", call -> announcements(call, false));
        on("GET", "/me/announcements/wait", this::waitAnnouncements);
        on("POST", "/me/announcements/#/ack", call -> {
            User me = call.user();
            long id = call.id(1);
            if (announcements.stream().noneMatch(item -> item.id == id)) {
                throw new Fail(404, "公告不存在");
            }
            if (me.acknowledged.add(id)) {
                notifyAll();
            }
            return announcements(call, false);
        });
    }

    private static List<Long> sorted(Set<Long> uids) {
        List<Long> list = new ArrayList<>(uids);
        list.sort(null);
        return list;
    }

    private JSONObject person(User user) throws JSONException {
        return new JSONObject().put("uid", user.uid).put("nickname", user.nickname)
                .put("avatar_index", user.avatarIndex).put("gender", user.gender).put("age", age(user))
                .put("online", online(user));
    }

    private JSONObject profile(User user) throws JSONException {
        return new JSONObject().put("user_id", user.uid).put("username", user.username)
                .put("nickname", user.nickname).put("avatar_index", user.avatarIndex)
                .put("vip_level", user.vipLevel).put("registered_at_unix", user.registeredAt)
                .put("platform", "android").put("gender", user.gender)
                .put("birth_date", user.birthDate == null ? JSONObject.NULL : user.birthDate)
                .put("age", age(user))
                .put("wallet", new JSONObject().put("available_for_current_platform", user.coins)
                        .put("platform", "android"));
    }

    private JSONObject birthday(Call call) throws Exception {
        User me = call.user();
        String value = call.json().optString("birth_date");
        try {
            LocalDate date = LocalDate.parse(value);
            if (value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") && !date.isAfter(LocalDate.now())
                    && date.isAfter(LocalDate.now().minusYears(130))) {
                me.birthDate = value;
                return profile(me);
            }
        } catch (DateTimeParseException ignored) {
            // Reported below.
        }
        throw new Fail(400, "出生日期无效");
    }

    /** Holds until a watched peer's avatar differs from the index sent, or {@code wait} seconds. */
    private JSONObject watchAvatars(Call call) throws Exception {
        call.user();
        JSONObject request = call.json();
        JSONArray peers = request.optJSONArray("peers");
        if (peers == null || peers.length() > 64) {
            throw new Fail(400, "请求内容无效");
        }
        long deadline = now() + Math.max(0, Math.min(20, request.optInt("wait", 20))) * 1000L;
        while (true) {
            JSONArray changes = new JSONArray();
            for (int i = 0; i < peers.length(); i++) {
                JSONObject peer = peers.getJSONObject(i);
                User user = users.get(peer.optLong("uid"));
                if (user != null && user.avatarIndex > 0 && user.avatarIndex != peer.optInt("avatar_index")) {
                    changes.put(new JSONObject().put("uid", user.uid).put("avatar_index", user.avatarIndex));
                }
            }
            long left = deadline - now();
            if (changes.length() > 0 || left <= 0 || closed) {
                return new JSONObject().put("changes", changes);
            }
            wait(left);
        }
    }

    private JSONObject checkIn(Call call, boolean claim) throws Exception {
        User me = call.user();
        String device = call.exchange.getRequestHeaders().getFirst("X-ZYDT-Checkin-Device");
        if (device == null || device.isBlank() || device.length() > 128) {
            throw new Fail(400, "无法识别本设备");
        }
        LocalDate today = LocalDate.now();
        boolean account = today.equals(me.checkedIn);
        boolean onDevice = today.equals(deviceCheckIns.get(device));
        long paid = 0;
        if (claim && !account && !onDevice) {
            paid = CHECK_IN_REWARD;
            me.coins += paid;
            me.checkedIn = today;
            deviceCheckIns.put(device, today);
            account = onDevice = true;
        }
        return new JSONObject().put("date", today.toString()).put("account_claimed", account)
                .put("device_claimed", onDevice).put("reward", CHECK_IN_REWARD).put("paid", paid)
                .put("balance", me.coins);
    }

    private JSONObject launchTicket(Call call) throws Exception {
        User me = call.user();
        String appId = call.json().optString("app_id");
        JSONArray games = grid.getJSONArray("games");
        for (int i = 0; i < games.length(); i++) {
            if (games.getJSONObject(i).getString("app_id").equals(appId)) {
                // The open id is derived per player and game, so games never see the uid.
                String openId = hex(sha256(("open-id:" + appId + ":" + me.uid).getBytes(StandardCharsets.UTF_8)))
                        .substring(0, 32);
                return new JSONObject().put("sandbox_user_profile",
                        new JSONObject().put("open_id", openId).put("available_coins", me.coins));
            }
        }
        throw new Fail(404, "游戏已下架");
    }

    // ---- Mail and conversations ----

    private boolean friends(User a, long b) {
        return a.friends.contains(b);
    }

    /** Mail and friend chat between me and others that I can still see. */
    private boolean inConversation(Message message, long me) {
        if (FRIEND.equals(message.channel)) {
            return message.from == me || message.to == me;
        }
        return MAIL.equals(message.channel)
                && (message.to == me && !message.recipientDeleted || message.from == me && !message.senderDeleted);
    }

    private JSONObject mailStatus(Call call) throws Exception {
        User me = call.user();
        int mail = 0;
        int friend = 0;
        boolean any = false;
        for (Message message : messages) {
            if (!inConversation(message, me.uid)) {
                continue;
            }
            any = true;
            if (message.to == me.uid && !message.read) {
                if (MAIL.equals(message.channel)) {
                    mail++;
                } else {
                    friend++;
                }
            }
        }
        return new JSONObject().put("unread", mail).put("private_unread", mail).put("friend_unread", friend)
                .put("conversation_unread", mail + friend).put("has_conversations", any);
    }

    private JSONObject mailJson(Message message) throws JSONException {
        User sender = users.get(message.from);
        User recipient = users.get(message.to);
        return new JSONObject().put("id", message.id).put("sender_uid", message.from)
                .put("sender_name", sender.nickname).put("recipient_uid", message.to)
                .put("recipient_name", recipient.nickname).put("kind", "private")
                .put("subject", message.subject).put("body", message.body)
                .put("sent_at_unix", message.sentAt).put("read", message.read);
    }

    /** The mail with this id in the caller's inbox or sent box; without a box, whichever holds it. */
    private Message mailbox(Call call, User me) throws Fail {
        long id = call.id(1);
        String box = call.query("mailbox");
        for (Message message : messages) {
            if (message.id == id && MAIL.equals(message.channel)) {
                boolean inbox = message.to == me.uid && !message.recipientDeleted && !"sent".equals(box);
                boolean sent = message.from == me.uid && !message.senderDeleted && !"inbox".equals(box);
                if (inbox || sent) {
                    return message;
                }
            }
        }
        throw new Fail(404, "这封消息已不可用");
    }

    private JSONObject mailPage(Call call) throws Exception {
        User me = call.user();
        boolean sent = "sent".equals(call.query("box"));
        return page(call.number("before", 0, 0, Long.MAX_VALUE), message -> MAIL.equals(message.channel)
                && (sent ? message.from == me.uid && !message.senderDeleted
                        : message.to == me.uid && !message.recipientDeleted), this::mailJson);
    }

    private JSONObject openMail(Call call) throws Exception {
        User me = call.user();
        Message message = mailbox(call, me);
        if (message.to == me.uid && !"sent".equals(call.query("mailbox"))) {
            message.read = true;
        }
        return new JSONObject().put("message", mailJson(message));
    }

    private JSONObject deleteMail(Call call) throws Exception {
        User me = call.user();
        Message message = mailbox(call, me);
        if (message.to == me.uid && !message.recipientDeleted && !"sent".equals(call.query("mailbox"))) {
            message.recipientDeleted = true;
        } else {
            message.senderDeleted = true;
        }
        return new JSONObject().put("id", message.id).put("deleted", true);
    }

    private JSONObject sendMail(Call call) throws Exception {
        User me = call.user();
        JSONObject request = call.json();
        User recipient = users.get(request.optLong("recipient_uid"));
        String subject = request.optString("subject").trim();
        String body = request.optString("body").trim();
        if (body.isEmpty() || body.length() > 1000 || subject.length() > 40) {
            throw new Fail(400, "标题最多 40 个字，正文须为 1–1000 个字");
        }
        if (recipient == null) {
            throw new Fail(404, "找不到该用户");
        }
        if (recipient.uid == me.uid) {
            throw new Fail(400, "不能给自己发私信");
        }
        Message earlier = requests.get(requestKey(me, MAIL, request));
        if (earlier != null) {
            return new JSONObject().put("message", mailJson(earlier));
        }
        if (recipient.rejectStrangers && !friends(recipient, me.uid)) {
            throw new Fail(403, 0, "对方不接收陌生人私信", "recipient_rejects_strangers");
        }
        return new JSONObject().put("message", mailJson(post(MAIL, me, recipient.uid, subject, body, request)));
    }

    private Message post(String channel, User me, long to, String subject, String body, JSONObject request) {
        Message message = new Message(nextMessage++, channel, me.uid, to, subject, body);
        messages.add(message);
        if (!request.optString("request_id").isEmpty()) {
            requests.put(requestKey(me, channel, request), message);
        }
        return message;
    }

    /** Where a sent message is kept under its request id, so a repeated send posts it once. */
    private static String requestKey(User me, String channel, JSONObject request) {
        return me.uid + "/" + channel + "/" + request.optString("request_id");
    }

    private interface Render {
        JSONObject json(Message message) throws JSONException;
    }

    /**
     * The messages that {@code include} picks, newest first, a page below {@code before} (0 for
     * the newest page); {@code next_before} is the id to ask below next, 0 when no more remain.
     */
    private JSONObject page(long before, Predicate<Message> include, Render render) throws JSONException {
        JSONArray list = new JSONArray();
        long next = 0;
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message message = messages.get(i);
            if (before > 0 && message.id >= before || !include.test(message)) {
                continue;
            }
            if (list.length() == PAGE) {
                next = list.getJSONObject(PAGE - 1).getLong("id");
                break;
            }
            list.put(render.json(message));
        }
        return new JSONObject().put("messages", list).put("next_before", next);
    }

    /** Conversation cursors are opaque: a message id in base 36 behind a letter. */
    private static long cursor(Call call) throws Fail {
        String value = call.query("before");
        if (value.isEmpty()) {
            return 0;
        }
        try {
            if (value.startsWith("c")) {
                return Long.parseLong(value.substring(1), 36);
            }
        } catch (NumberFormatException ignored) {
            // Reported below.
        }
        throw new Fail(400, "请求参数无效");
    }

    private JSONObject conversations(Call call) throws Exception {
        User me = call.user();
        long before = cursor(call);
        // Latest message and unread count per peer, newest conversation first.
        Map<Long, Message> latest = new LinkedHashMap<>();
        Map<Long, Integer> unread = new HashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message message = messages.get(i);
            if (inConversation(message, me.uid)) {
                latest.putIfAbsent(message.peer(me.uid), message);
                if (message.to == me.uid && !message.read) {
                    unread.merge(message.from, 1, Integer::sum);
                }
            }
        }
        JSONArray list = new JSONArray();
        String next = "";
        for (Map.Entry<Long, Message> entry : latest.entrySet()) {
            Message message = entry.getValue();
            if (before > 0 && message.id >= before) {
                continue;
            }
            if (list.length() == PAGE) {
                next = "c" + Long.toString(list.getJSONObject(PAGE - 1).getLong("last_id"), 36);
                break;
            }
            User peer = users.get(entry.getKey());
            list.put(new JSONObject().put("peer_uid", peer.uid).put("nickname", peer.nickname)
                    .put("avatar_index", peer.avatarIndex).put("body", message.body)
                    .put("sent_at_unix", message.sentAt).put("last_id", message.id)
                    .put("unread", unread.getOrDefault(peer.uid, 0))
                    .put("reply_channel", friends(me, peer.uid) ? FRIEND : MAIL));
        }
        return new JSONObject().put("conversations", list).put("next_before", next);
    }

    private JSONObject conversation(Call call) throws Exception {
        User me = call.user();
        long peer = call.id(1);
        JSONObject page = page(cursor(call), message -> inConversation(message, me.uid) && message.peer(me.uid) == peer,
                message -> new JSONObject().put("id", message.id).put("channel", message.channel)
                        .put("body", message.body).put("sent_at_unix", message.sentAt)
                        .put("outgoing", message.from == me.uid).put("read", message.read));
        long next = page.getLong("next_before");
        return page.put("next_before", next == 0 ? "" : "c" + Long.toString(next, 36))
                .put("reply_channel", friends(me, peer) ? FRIEND : MAIL);
    }

    private JSONObject readConversation(Call call) throws Exception {
        User me = call.user();
        long peer = call.id(1);
        JSONObject request = call.json();
        int marked = 0;
        for (Message message : messages) {
            long through = request.optLong(MAIL.equals(message.channel) ? "mail_through_id" : "friend_through_id");
            if (message.to == me.uid && message.from == peer && !message.read && message.id <= through
                    && inConversation(message, me.uid)) {
                message.read = true;
                marked++;
            }
        }
        return new JSONObject().put("peer_uid", peer).put("marked", marked);
    }

    // ---- Friends ----

    private void befriend(User a, User b) {
        a.friends.add(b.uid);
        b.friends.add(a.uid);
        a.requestsFrom.remove(b.uid);
        b.requestsFrom.remove(a.uid);
    }

    private JSONObject requestFriend(Call call) throws Exception {
        User me = call.user();
        User other = users.get(call.id(1));
        if (other == null) {
            throw new Fail(404, "找不到该用户");
        }
        if (other.uid == me.uid) {
            throw new Fail(400, "不能添加自己为好友");
        }
        if (friends(me, other.uid)) {
            throw new Fail(409, "你们已经是好友了");
        }
        // Asking someone who already asked you makes you friends at once.
        if (me.requestsFrom.containsKey(other.uid)) {
            befriend(me, other);
            return person(other).put("status", "friends");
        }
        other.requestsFrom.putIfAbsent(me.uid, now());
        return person(other).put("status", "pending");
    }

    private JSONObject searchUsers(Call call) throws Exception {
        User me = call.user();
        String query = call.query("q").trim().toLowerCase(Locale.ROOT);
        String gender = call.query("gender");
        long minAge = call.number("min_age", -1, -1, 200);
        long maxAge = call.number("max_age", Long.MAX_VALUE, 0, Long.MAX_VALUE);
        long after = call.number("after", 0, 0, Long.MAX_VALUE);
        JSONArray list = new JSONArray();
        long next = 0;
        for (User user : users.values()) {
            int age = age(user);
            boolean ageFilter = minAge >= 0 || maxAge != Long.MAX_VALUE;
            if (user.uid <= after || user.uid == me.uid
                    || !query.isEmpty() && !user.username.toLowerCase(Locale.ROOT).contains(query)
                            && !user.nickname.toLowerCase(Locale.ROOT).contains(query)
                            && !Long.toString(user.uid).equals(query)
                    || !gender.isEmpty() && !gender.equals(user.gender)
                    || ageFilter && (age < 0 || age < minAge || age > maxAge)) {
                continue;
            }
            if (list.length() == PAGE) {
                next = list.getJSONObject(PAGE - 1).getLong("uid");
                break;
            }
            list.put(person(user).put("is_friend", friends(me, user.uid)));
        }
        return new JSONObject().put("users", list).put("next_after", next);
    }

    private JSONObject chatJson(Message message, User me) throws JSONException {
        User sender = users.get(message.from);
        return new JSONObject().put("id", message.id).put("sender_uid", message.from)
                .put("sender_name", sender.nickname).put("avatar_index", sender.avatarIndex)
                .put("body", message.body).put("sent_at_unix", message.sentAt)
                .put("outgoing", message.from == me.uid).put("read", message.read);
    }

    private User friend(Call call, User me) throws Fail {
        User other = users.get(call.id(1));
        if (other == null) {
            throw new Fail(404, "找不到该用户");
        }
        if (!friends(me, other.uid)) {
            throw new Fail(403, "你们还不是好友");
        }
        return other;
    }

    /** Reading the newest page reads the whole chat. */
    private JSONObject friendChat(Call call) throws Exception {
        User me = call.user();
        User other = friend(call, me);
        long before = call.number("before", 0, 0, Long.MAX_VALUE);
        JSONObject page = page(before, message -> FRIEND.equals(message.channel) && message.peer(me.uid) == other.uid
                && (message.from == me.uid || message.to == me.uid), message -> chatJson(message, me));
        if (before == 0) {
            for (Message message : messages) {
                if (FRIEND.equals(message.channel) && message.from == other.uid && message.to == me.uid) {
                    message.read = true;
                }
            }
        }
        return page;
    }

    private JSONObject sendFriendChat(Call call) throws Exception {
        User me = call.user();
        User other = friend(call, me);
        String body = call.text("body", 500, "消息须为 1–500 个字");
        JSONObject request = call.json();
        Message earlier = requests.get(requestKey(me, FRIEND, request));
        Message message = earlier != null ? earlier : post(FRIEND, me, other.uid, "", body, request);
        return new JSONObject().put("message", chatJson(message, me));
    }

    // ---- Groups ----

    private Group group(Call call) throws Fail {
        Group group = groups.get(call.id(1));
        if (group == null) {
            throw new Fail(404, "该群聊不存在");
        }
        return group;
    }

    private Group membership(Call call, User me) throws Fail {
        Group group = group(call);
        if (!group.members.containsKey(me.uid)) {
            throw new Fail(403, "加入该群后才能查看和发送消息");
        }
        return group;
    }

    private long onlineCount(Group group) {
        return group.members.keySet().stream().filter(uid -> online(users.get(uid))).count();
    }

    private JSONObject groupJson(Group group, User me) throws JSONException {
        Boolean muted = group.members.get(me.uid);
        return new JSONObject().put("id", group.id).put("name", group.name).put("owner_uid", group.owner)
                .put("owner_name", users.get(group.owner).nickname)
                .put("member_count", group.members.size()).put("online_count", onlineCount(group))
                .put("joined", muted != null)
                .put("role", muted == null ? "" : group.owner == me.uid ? "owner" : "member")
                .put("muted", Boolean.TRUE.equals(muted))
                .put("created_at_unix", group.createdAt).put("active_at_unix", group.activeAt);
    }

    private JSONObject searchGroups(Call call) throws Exception {
        User me = call.user();
        String query = call.query("q").trim().toLowerCase(Locale.ROOT);
        String sort = call.query("sort");
        long minOnline = call.number("min_online", 0, 0, 500);
        long minMembers = call.number("min_members", 0, 0, 500);
        long offset = call.number("offset", 0, 0, Long.MAX_VALUE);
        long limit = call.number("limit", PAGE, 1, 100);
        List<Group> found = new ArrayList<>();
        for (Group group : groups.values()) {
            if ((query.isEmpty() || group.name.toLowerCase(Locale.ROOT).contains(query)
                    || Long.toString(group.id).equals(query))
                    && onlineCount(group) >= minOnline && group.members.size() >= minMembers) {
                found.add(group);
            }
        }
        Comparator<Group> order = "online".equals(sort) ? Comparator.comparingLong(this::onlineCount)
                : "members".equals(sort) ? Comparator.comparingInt(g -> g.members.size())
                : Comparator.comparingLong(g -> g.activeAt);
        found.sort(order.thenComparingLong(g -> g.id).reversed());
        JSONArray list = new JSONArray();
        for (long i = offset; i < found.size() && i < offset + limit; i++) {
            list.put(groupJson(found.get((int) i), me));
        }
        return new JSONObject().put("groups", list).put("total", found.size())
                .put("next_offset", Math.min(found.size(), offset + list.length()));
    }

    private JSONObject groupMessages(Call call) throws Exception {
        User me = call.user();
        Group group = membership(call, me);
        long after = call.number("after", 0, 0, Long.MAX_VALUE);
        return page(call.number("before", 0, 0, Long.MAX_VALUE), message -> GROUP.equals(message.channel)
                && message.to == group.id && message.id > after, message -> chatJson(message, me));
    }

    private JSONObject sendGroupMessage(Call call) throws Exception {
        User me = call.user();
        Group group = membership(call, me);
        if (group.members.get(me.uid)) {
            throw new Fail(403, "你已被禁言，暂时不能发言");
        }
        String body = call.text("body", 500, "消息须为 1–500 个字");
        JSONObject request = call.json();
        Message message = requests.get(requestKey(me, GROUP, request));
        if (message == null) {
            message = post(GROUP, me, group.id, "", body, request);
            group.activeAt = message.sentAt;
        }
        return new JSONObject().put("message", chatJson(message, me));
    }

    private JSONObject moderate(Call call) throws Exception {
        User me = call.user();
        Group group = group(call);
        long target = call.id(2);
        String action = call.json().optString("action");
        if (group.owner != me.uid) {
            throw new Fail(403, "只有群主可以管理成员");
        }
        if (target == me.uid) {
            throw new Fail(400, "不能对自己执行此操作");
        }
        if (!group.members.containsKey(target)) {
            throw new Fail(404, "该成员不在群中");
        }
        switch (action) {
        case "mute":
        case "unmute":
            group.members.put(target, "mute".equals(action));
            break;
        case "remove":
            group.members.remove(target);
            group.removed.add(target);
            break;
        default:
            throw new Fail(400, "未知的管理操作");
        }
        return new JSONObject().put("uid", target).put("action", action)
                .put("group", groupJson(group, me));
    }

    // ---- Announcements ----

    private String revision(User me) {
        return "r" + revision + "." + me.acknowledged.size();
    }

    private JSONObject announcements(Call call, boolean unchanged) throws Exception {
        User me = call.user();
        long after = call.number("ticker_after", 0, 0, Long.MAX_VALUE);
        String game = call.query("game_app_id");
        JSONArray pending = new JSONArray();
        JSONArray history = new JSONArray();
        for (int i = announcements.size() - 1; i >= 0; i--) {
            Announcement item = announcements.get(i);
            (me.acknowledged.contains(item.id) ? history : pending).put(new JSONObject().put("id", item.id)
                    .put("title", item.title).put("body", item.body).put("published_at_unix", item.publishedAt));
        }
        JSONArray events = new JSONArray();
        long cursor = after;
        for (Announcement ticker : tickers) {
            cursor = Math.max(cursor, ticker.id);
            if (ticker.id > after && (ticker.game.isEmpty() || ticker.game.equals(game))) {
                events.put(new JSONObject().put("id", Long.toString(ticker.id))
                        .put("game_app_id", ticker.game).put("text", ticker.body));
            }
        }
        return new JSONObject().put("revision", revision(me)).put("unchanged", unchanged)
                .put("pending", pending).put("history", history)
                .put("ticker_events", events).put("ticker_cursor", Long.toString(cursor));
    }

    /** Answers when the caller's revision differs from the one sent, else after about 10 s. */
    private JSONObject waitAnnouncements(Call call) throws Exception {
        User me = call.user();
        String known = call.query("revision");
        long deadline = now() + ANNOUNCEMENT_WAIT_MS;
        while (known.equals(revision(me)) && !closed && deadline > now()) {
            wait(deadline - now());
        }
        return announcements(call, known.equals(revision(me)));
    }

    // ---- Catalogue and downloads ----

    private byte[] download(String path, HttpExchange exchange) {
        Matcher module = MODULE_DOWNLOAD.matcher(path);
        if (module.matches()) {
            Integer version = moduleVersions.get(module.group(1));
            return version != null && ("version=" + version).equals(exchange.getRequestURI().getRawQuery())
                    ? modules.get(module.group(1)) : null;
        }
        return files.get(path);
    }

    /** The store grid built from the catalogue: cartridges made and listed, modules wrapped and signed. */
    private JSONObject storeGrid() throws Exception {
        JSONObject data = new JSONObject();
        for (String key : new String[] {"about_description", "grid_order", "game_hall_app_ids"}) {
            data.put(key, catalogue.get(key));
        }
        JSONArray games = new JSONArray();
        JSONArray shipped = catalogue.getJSONArray("games");
        for (int i = 0; i < shipped.length(); i++) {
            games.put(gameRow(shipped.getJSONObject(i)));
        }
        data.put("games", games);
        PrivateKey key = Cartridges.privateKey(SIGNING_KEY, "RSA");
        JSONArray apps = new JSONArray();
        JSONArray registry = catalogue.getJSONArray("community_apps");
        for (int i = 0; i < registry.length(); i++) {
            JSONObject app = new JSONObject(registry.getJSONObject(i).toString());
            String name = app.getString("app_id").substring("pocket.community.".length());
            File jar = new File(System.getProperty("community.modules", "target/modules"), name + ".jar");
            if (!jar.isFile()) {
                throw new IOException("Module jar missing: " + jar);
            }
            int version = app.getInt("module_version");
            byte[] bytes = modulePackage(MODULES.indexOf(name) + 1, version, Files.readAllBytes(jar.toPath()), key);
            modules.put(name, bytes);
            moduleVersions.put(name, version);
            apps.put(app.put("module_size_bytes", bytes.length)
                    .put("module_url", "/api/v1/modules/" + name + "/download?version=" + version));
        }
        data.put("community_apps", apps);
        // The banner colour only paints its image; the client is sent the rest.
        JSONObject banner = new JSONObject(catalogue.getJSONObject("promotion_banner").toString());
        files.put(banner.getString("image_url"), png(960, 320, color((String) banner.remove("color")), 0x0b1a2e));
        data.put("promotion_banner", banner);
        return data;
    }

    /** A catalogue game as a grid row, with its cartridge, release or preview made and listed. */
    private JSONObject gameRow(JSONObject game) throws Exception {
        JSONObject row = new JSONObject(game.toString());
        row.remove("cartridge");
        row.remove("data_packs");
        if (!game.has("cartridge")) {
            return row;
        }
        String name = game.getString("cartridge");
        JSONArray packNames = game.optJSONArray("data_packs");
        List<byte[]> packs = new ArrayList<>();
        for (int i = 0; packNames != null && i < packNames.length(); i++) {
            packs.add(("ZYDT data pack " + packNames.getString(i) + " of " + game.getString("app_id") + "\n")
                    .repeat(64).getBytes(StandardCharsets.UTF_8));
        }
        byte[] main = Cartridges.main(game.getString("title"), packs.toArray(new byte[0][]));
        String digest = hex(sha256(main));
        String url = packNames == null ? "/cartridges/" + name : "/cartridges/releases/" + digest + ".pkg";
        files.put(url, main);
        long total = main.length;
        JSONArray resources = new JSONArray();
        for (int i = 0; i < packs.size(); i++) {
            String packUrl = "/cartridges/releases/" + digest + "/" + packNames.getString(i);
            files.put(packUrl, packs.get(i));
            total += packs.get(i).length;
            resources.put(fileJson(packNames.getString(i), packUrl, packs.get(i)));
        }
        row.put("package_url", url).put("package_files", new JSONArray().put(fileJson(name, url, main)))
                .put("package_size_kb", (total + 1023) / 1024);
        if (packNames != null) {
            row.put("resource_packs", resources);
        }
        return row;
    }

    private static JSONObject fileJson(String name, String url, byte[] bytes) throws Exception {
        return new JSONObject().put("file_name", name).put("url", url).put("size_bytes", bytes.length)
                .put("sha256", hex(sha256(bytes)));
    }

    /** The module package CommunityModules verifies: header, jar, SHA256withRSA signature over both. */
    private static byte[] modulePackage(int code, int version, byte[] jar, PrivateKey key)
            throws GeneralSecurityException {
        ByteBuffer signed = ByteBuffer.allocate(16 + jar.length)
                .putInt(MODULE_MAGIC).putInt(code).putInt(version).putInt(jar.length).put(jar);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(signed.array());
        byte[] signature = signer.sign();
        return ByteBuffer.allocate(signed.capacity() + signature.length)
                .put(signed.array()).put(signature).array();
    }

    private static byte[] sha256(byte[] bytes) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static int color(String hex) {
        return Integer.parseInt(hex.substring(1), 16);
    }

    /** An RGB PNG with a diagonal gradient between two colours. */
    private static byte[] png(int width, int height, int from, int to) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int share = 255 * (x + y) / (width + height);
                for (int shift = 16; shift >= 0; shift -= 8) {
                    raw.write(((from >> shift & 0xff) * (255 - share) + (to >> shift & 0xff) * share) / 255);
                }
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
            raw.writeTo(deflater);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(name);
        png.writeBytes(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
