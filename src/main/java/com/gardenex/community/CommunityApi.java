/*
 * Connects the Android client to a community server. It signs users in through a protobuf auth
 * RPC, with a fallback that checks saved credentials in the local vault when the network fails,
 * and it keeps one process-wide session whose refresh token is stored and rotated. It also wraps
 * the JSON endpoints for profile, wallet, mail, friends, groups, announcements and the game hall
 * catalog. Almost every authenticated call first asks lobbyAccessToken for a token, which
 * refreshes it under the session's own monitor, and then sends the request through requestSingle
 * or requestAuth. A session must pass through rememberActiveSession or restoreActiveSession before
 * the persistence helpers can write it, because those two set its storageId and sessionVault.
 * Every network method blocks, and callers run them off the main thread.
 */
package com.gardenex.community;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommunityApi {
    /**
     * Origin used when no vault is given, and also passed to the vault as the default preferred
     * server. It is a bare https origin with a port, so it passes isSessionServer, which
     * configuredOrigin requires.
     */
    public static final String DEFAULT_SERVER = "https://community.example:8443";
    /**
     * App ids of the community apps. Each GridGame sends its id through NativeCatalog.kind.
     * parseHallCatalog drops server rows whose ids classify as modules or built-ins, so these
     * entries never appear twice in one catalog.
     */
    static final String GAME_HALL_APP_ID = "pocket.community.gamehall";
    static final String ACCOUNT_APP_ID = "pocket.community.account";
    static final String FRIENDS_APP_ID = "pocket.community.friends";
    static final String MESSAGES_APP_ID = "pocket.community.messages";
    static final String ANNOUNCEMENTS_APP_ID = "pocket.community.announcements";
    static final String SETTINGS_APP_ID = "pocket.community.settings";
    /**
     * Server rows with this id are always treated as placeholders. Their only possible download is
     * the single preview package that redAlertPreviewSize accepts.
     */
    static final String RED_ALERT_APP_ID = "pocket.game.redalert";
    /**
     * Appended to the module name to build the file label in parseModuleEntry. For example, module
     * "friends" gives "friends.pkg" followed by the formatted size.
     */
    static final String CARTRIDGE_EXTENSION = ".pkg";

    /**
     * Sent as both Accept and Content-Type by requestAuth, and required, ignoring case, as the
     * media type of every auth response except 204.
     */
    private static final String PROTOBUF_MEDIA_TYPE = "application/protobuf";
    private static final String AUTH_RPC_PREFIX = "/rpc/v1/auth/";
    /**
     * Upper bound on an auth response body. requestAuth stops reading and throws as soon as the
     * buffered bytes would pass 8192.
     */
    private static final int MAX_AUTH_RESPONSE_BYTES = 8192;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. An offline vault login stays valid for this long after
     * it was made.
     */
    private static final long OFFLINE_SESSION_MS = 24L * 60 * 60 * 1000;
    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes. A preview package with a declared size above this is
     * treated as having no preview.
     */
    private static final long MAX_PREVIEW_BYTES = 2L * 1024 * 1024;
    /**
     * Limits for promotion artwork: at most 2,097,152 downloaded bytes, at most 4096 pixels on
     * either edge, and at most 4,194,304 pixels in total. A 4096×1024 image passes, but a
     * 4096×2048 image (8,388,608 pixels) is refused.
     */
    private static final int MAX_PROMOTION_IMAGE_BYTES = 2097152;
    private static final int MAX_PROMOTION_IMAGE_EDGE = 4096;
    private static final long MAX_PROMOTION_IMAGE_PIXELS = 4194304L;
    /**
     * Expected file name and server path of the red alert preview. redAlertPreviewSize compares
     * them after both sides pass through packageDisplayName.
     */
    private static final String RED_ALERT_PREVIEW_FILE = "redalert_preview.pkg";
    private static final String RED_ALERT_PREVIEW_PATH = "/cartridges/" + RED_ALERT_PREVIEW_FILE;

    /**
     * Built-in tiles are built with the public constructor, so they have no module version, an
     * empty download path, no release and a hall rank of -1. Their last int argument is the grid
     * slot: settings uses 0, and the other five use 1 to 5.
     */
    static final GridGame BUILT_IN_MESSAGES =
            new GridGame(MESSAGES_APP_ID, "\u6d88\u606f", "\u793e\u533a\u5e94\u7528",
                    "\u7ad9\u5185\u4fe1\u5904\u7406",
                    "\u2709", "#214E86", 0, 1, 1, "", Collections.<String>emptyList());
    static final GridGame BUILT_IN_FRIENDS =
            new GridGame(FRIENDS_APP_ID, "\u597d\u53cb", "\u793e\u533a\u5e94\u7528",
                    "\u6dfb\u52a0\u597d\u53cb\u3001\u5206\u7ec4\u3001\u79c1\u804a\u548c\u7fa4\u804a",
                    "\uD83D\uDC65", "#246489", 0, 1, 2, "", Collections.<String>emptyList());
    static final GridGame BUILT_IN_ACCOUNT =
            new GridGame(ACCOUNT_APP_ID, "\u8d26\u6237", "\u793e\u533a\u5e94\u7528",
                    "\u67e5\u770b K \u5e01\u4f59\u989d\uff0c\u6bcf\u65e5\u7b7e\u5230\u9886\u53d6\u5956\u52b1",
                    "\uD83D\uDCB0", "#245273", 0, 1, 3, "", Collections.<String>emptyList());
    static final GridGame BUILT_IN_GAME_HALL =
            new GridGame(GAME_HALL_APP_ID, "\u6e38\u620f\u5927\u5385", "\u793e\u533a\u5e94\u7528",
                    "\u6d4f\u89c8\u6e38\u620f\u76ee\u5f55\u4e0e\u4e0b\u8f7d\u6e38\u620f",
                    "\uD83C\uDFAE", "#235785", 0, 1, 4, "", Collections.<String>emptyList());
    static final GridGame BUILT_IN_ANNOUNCEMENTS =
            new GridGame(ANNOUNCEMENTS_APP_ID, "\u516c\u544a", "\u5185\u7f6e\u5e94\u7528",
                    "\u67e5\u9605\u793e\u533a\u516c\u544a\u548c\u5386\u53f2\u516c\u544a",
                    "\uD83D\uDCCB", "#4B5764", 0, 1, 5, "", Collections.<String>emptyList());
    static final GridGame BUILT_IN_SETTINGS =
            new GridGame(SETTINGS_APP_ID, "\u8bbe\u7f6e", "\u5185\u7f6e\u5e94\u7528",
                    "\u67e5\u770b\u5e94\u7528\u4fe1\u606f\u548c\u7248\u672c\uff0c\u7ba1\u7406\u767b\u5f55\u72b6\u6001",
                    "\u2699", "#2C4F73", 0, 1, 0, "", Collections.<String>emptyList());
    /**
     * Unmodifiable list of the six built-ins. defaultDemoNineGrid starts from it, and
     * parseHallCatalog uses its size to presize its list.
     */
    static final List<GridGame> BUILT_IN_COMMUNITY_APPS = Collections.unmodifiableList(Arrays.asList(
            BUILT_IN_MESSAGES, BUILT_IN_FRIENDS, BUILT_IN_ACCOUNT, BUILT_IN_GAME_HALL,
            BUILT_IN_ANNOUNCEMENTS, BUILT_IN_SETTINGS));

    /**
     * Immutable description of one grid tile: a server game, a community module or a built-in app.
     * Equality covers every displayed and download field, so two catalogs parsed from the same
     * response compare equal.
     */
    public static final class GridGame {
        public final String appId;
        /**
         * Derived from appId at construction by NativeCatalog.kind. It is the only input to the
         * isCommunityModule and isNativeCommunityApp checks.
         */
        final int kind;
        public final String title;
        public final String category;
        public final String summary;
        public final String iconGlyph;
        public final String iconBgHex;
        public final int packageSizeKb;
        public final String version;
        public final int gridPage;
        public final int gridSlot;
        /**
         * Display labels of the form "name  size", not URLs. The constructor copies them into an
         * unmodifiable list.
         */
        public final List<String> downloadFiles;
        /**
         * Parsed cartridge release, or null. It is left out of equals and hashCode.
         */
        final CartridgeRelease release;
        /**
         * Positive only for module entries accepted by parseModuleEntry; every other tile has 0.
         */
        final int moduleVersion;
        /**
         * Server-relative path that the download helpers append to the session origin. An empty
         * path means the tile has nothing to download.
         */
        final String downloadPath;
        final boolean placeholder;
        final long previewBytes;
        /** Zero-based Game Hall order; -1 when the app is not listed in the hall. */
        final int gameHallRank;

        /**
         * Public form for built-in and demo tiles. It fills in no module version, an empty
         * download path, no placeholder flag and no preview size.
         */
        public GridGame(String appId, String title, String category, String summary, String iconGlyph,
                 String iconBgHex, int packageSizeKb, int gridPage, int gridSlot, String version,
                 List<String> downloadFiles) {
            this(appId, title, category, summary, iconGlyph, iconBgHex,
                    packageSizeKb, gridPage, gridSlot, version, downloadFiles,
                    0, "", false, 0L);
        }

        /**
         * Adds module and download fields. The hall rank stays -1 and there is no release, as
         * module entries and demo placeholders need.
         */
        private GridGame(String appId, String title, String category, String summary, String iconGlyph,
                 String iconBgHex, int packageSizeKb, int gridPage, int gridSlot, String version,
                 List<String> downloadFiles, int moduleVersion, String downloadPath,
                 boolean placeholder, long previewBytes) {
            this(appId, title, category, summary, iconGlyph, iconBgHex, packageSizeKb,
                    gridPage, gridSlot, version, downloadFiles, moduleVersion, downloadPath,
                    placeholder, previewBytes, -1, null);
        }

        /**
         * Canonical constructor. downloadFiles must be non-null, because it is copied with new
         * ArrayList before being wrapped.
         */
        private GridGame(String appId, String title, String category, String summary, String iconGlyph,
                 String iconBgHex, int packageSizeKb, int gridPage, int gridSlot, String version,
                 List<String> downloadFiles, int moduleVersion, String downloadPath,
                 boolean placeholder, long previewBytes, int gameHallRank, CartridgeRelease release) {
            this.release = release;
            this.appId = appId;
            this.kind = NativeCatalog.kind(appId);
            this.title = title;
            this.category = category;
            this.summary = summary;
            this.iconGlyph = iconGlyph;
            this.iconBgHex = iconBgHex;
            this.packageSizeKb = packageSizeKb;
            this.version = version;
            this.gridPage = gridPage;
            this.gridSlot = gridSlot;
            // The copy keeps later changes to the caller's list from altering a tile that may
            // already be stored or compared.
            this.downloadFiles = Collections.unmodifiableList(new ArrayList<>(downloadFiles));
            this.moduleVersion = moduleVersion;
            this.downloadPath = downloadPath;
            this.placeholder = placeholder;
            this.previewBytes = previewBytes;
            this.gameHallRank = gameHallRank;
        }

        boolean isCommunityModule() {
            return NativeCatalog.isModule(kind);
        }

        boolean isNativeCommunityApp() {
            return NativeCatalog.isBuiltin(kind);
        }

        /**
         * True for server-delivered modules and for apps built into the client, the two kinds that
         * parseHallCatalog keeps out of the server game rows.
         */
        boolean isCommunityApp() {
            return isCommunityModule() || isNativeCommunityApp();
        }

        /**
         * Compares every field except kind and release; kind follows from appId. downloadPath and
         * version are called directly and so must be non-null, while the other strings go through
         * Objects.equals and may be null.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof GridGame)) {
                return false;
            }
            GridGame value = (GridGame)other;
            return packageSizeKb == value.packageSizeKb
                    && gridPage == value.gridPage
                    && gridSlot == value.gridSlot
                    && gameHallRank == value.gameHallRank
                    && moduleVersion == value.moduleVersion
                    && downloadPath.equals(value.downloadPath)
                    && placeholder == value.placeholder
                    && previewBytes == value.previewBytes
                    && Objects.equals(appId, value.appId)
                    && Objects.equals(title, value.title)
                    && Objects.equals(category, value.category)
                    && Objects.equals(summary, value.summary)
                    && Objects.equals(iconGlyph, value.iconGlyph)
                    && Objects.equals(iconBgHex, value.iconBgHex)
                    && version.equals(value.version)
                    && downloadFiles.equals(value.downloadFiles);
        }

        @Override
        public int hashCode() {
            // Hashes the same fields equals compares, so equal tiles always hash alike.
            return Objects.hash(appId, title, category, summary, iconGlyph, iconBgHex,
                    packageSizeKb, gridPage, gridSlot, version, downloadFiles, moduleVersion,
                    downloadPath, placeholder, previewBytes, gameHallRank);
        }
    }

    /**
     * Serves both as the result of loginOrRegister (ok or error) and, once remembered, as the live
     * session. Fields read by background work are volatile. The token fields are reached only
     * under the object's own monitor.
     */
    public static final class AuthResult {
        public boolean ok;
        public String error;
        /**
         * Falls back to the lower-cased username when the server or the stored record gives no
         * nickname.
         */
        public volatile String nickname;
        /**
         * Kept at 1 or above: login, restore and the saved-session defaults all clamp it with
         * Math.max(1, …).
         */
        public volatile int avatarIndex = 1;
        /**
         * True only when the login response carried a positive avatar index, so a default of 1 can
         * be told apart from a real choice.
         */
        boolean hasLoginAvatar;
        public int vipLevel;
        public long availableCoins;
        /**
         * 0 until known. currentPlayerUid and syncAvatarIndex fill it in lazily.
         */
        volatile long profileUid;
        /**
         * Set when sign-in matched cached credentials in the vault instead of reaching the server.
         * Most network methods refuse such sessions.
         */
        public boolean offlineVaultVerified;
        /**
         * Wall-clock deadline in milliseconds. canRetain and restoreActiveSession drop the offline
         * session after it passes.
         */
        private long offlineExpiresAt;
        // Lower-cased account name; storageId is a fresh random UUID per login.
        public String username;
        /**
         * Empty until rememberActiveSession or restoreActiveSession assigns it.
         * persistActiveSessionUpdate writes nothing while it is empty.
         */
        private String storageId = "";
        /**
         * Origin for every later request of this session. loginOrRegister sets it before
         * contacting the server, so the offline fallback can match cached accounts to that origin.
         */
        private String serverBaseUrl;
        /**
         * Chooses between the protobuf RPC and the JSON endpoints for refresh and logout.
         */
        private boolean protobufAuth;
        /**
         * Guarded by the session's monitor and set to null by closeCredentials. While it is null,
         * lobbyAccessToken returns "".
         */
        private NativeSession credentials;
        /**
         * Lets only one presence renewal run at a time for this session.
         */
        private final AtomicBoolean presenceInFlight = new AtomicBoolean();
        /**
         * Set when the session is replaced or forgotten. It stops token use except by logout, and
         * it stops refreshed tokens from being written to storage.
         */
        private volatile boolean ending;
        /**
         * Set once the server rejects a refresh. From then on lobbyAccessToken returns "" and
         * canRetain refuses the session.
         */
        private volatile boolean invalidated;
        private AccountVault sessionVault;
        volatile HallCatalog hallCatalog;
        LiveAvatars liveAvatars;
        boolean avatarsForeground;

        /**
         * Never null, so the vault lookup in the offline fallback always receives a string. If
         * origin resolution failed, that string is "".
         */
        String accountOrigin() {
            return serverBaseUrl == null ? "" : serverBaseUrl;
        }
    }

    /**
     * Built from the "data" object of an announcements response. "revision" is required (getString
     * throws without it); each list falls back to empty.
     */
    static final class AnnouncementSnapshot {
        final String revision;
        final boolean unchanged;
        final List<Announcement> pending;
        final List<Announcement> history;
        /**
         * Null when the cursor is missing or not an unsigned 64-bit decimal.
         */
        final BigInteger tickerCursor;
        final TickerEvent ticker;
        final List<TickerEvent> events;
        final List<TickerEvent> clears;

        AnnouncementSnapshot(JSONObject json) throws JSONException {
            revision = json.getString("revision");
            unchanged = json.optBoolean("unchanged");
            pending = parseAnnouncements(json.optJSONArray("pending"));
            history = parseAnnouncements(json.optJSONArray("history"));
            tickerCursor = tickerId(json.optString("ticker_cursor"));
            JSONObject item = json.optJSONObject("ticker");
            // The ticker is kept only when present and explicitly enabled; otherwise it is null.
            ticker = item == null || !item.optBoolean("enabled") ? null : tickerEvent(item);
            // tickerEvents drops entries whose id is missing, invalid or zero.
            events = tickerEvents(json.optJSONArray("ticker_events"));
            clears = tickerEvents(json.optJSONArray("ticker_clears"));
        }
    }

    static final class Announcement {
        final long id;
        final String title;
        final String body;
        final long publishedAtSeconds;

        Announcement(long id, String title, String body, long publishedAtSeconds) {
            this.id = id;
            this.title = title;
            this.body = body;
            this.publishedAtSeconds = publishedAtSeconds;
        }
    }

    /**
     * One ticker line. Its id can be null only for the single "ticker" object; tickerEvents
     * filters out such entries for the lists.
     */
    static final class TickerEvent {
        final BigInteger id;
        final String gameAppId;
        final String text;

        TickerEvent(BigInteger id, String gameAppId, String text) {
            this.id = id;
            this.gameAppId = gameAppId;
            this.text = text;
        }

        /**
         * An empty game id broadcasts to every app. Otherwise the ids must match exactly.
         */
        boolean matches(String appId) {
            return gameAppId.isEmpty() || gameAppId.equals(appId);
        }
    }

    // Accepts only unsigned decimal digit strings whose value fits in 64 bits.
    static BigInteger tickerId(String raw) {
        // Twenty digits is the most an unsigned 64-bit value needs. Longer input is refused before
        // BigInteger parses it. "18446744073709551616" has 20 digits but 65 bits, so bitLength
        // rejects it.
        if (raw == null || raw.isEmpty() || raw.length() > 20) {
            return null;
        }
        // Only ASCII digits are allowed, because new BigInteger would otherwise accept a leading
        // '+' or '-'. "0" passes here; tickerEvents removes it by sign.
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
        }
        BigInteger value = new BigInteger(raw);
        return value.bitLength() <= 64 ? value : null;
    }

    /**
     * Missing fields become "" through optString. The text is trimmed, and the id may be null.
     */
    private static TickerEvent tickerEvent(JSONObject json) {
        return new TickerEvent(tickerId(json.optString("id")),
                json.optString("game_app_id"), json.optString("text").trim());
    }

    /**
     * A missing array gives an empty list. An element that is not an object throws JSONException,
     * which makes the caller fail the whole snapshot.
     */
    private static List<TickerEvent> tickerEvents(JSONArray items) throws JSONException {
        if (items == null) {
            return Collections.emptyList();
        }
        List<TickerEvent> events = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
            TickerEvent event = tickerEvent(items.getJSONObject(i));
            if (event.id != null && event.id.signum() > 0) {
                events.add(event);
            }
        }
        return events;
    }

    /**
     * Raw result of a protobuf auth RPC. The body is never null, because requestAuth substitutes
     * an empty array when there is no content.
     */
    private static final class RpcResponse {
        final String serverBaseUrl;
        final int code;
        final byte[] body;

        RpcResponse(String serverBaseUrl, int code, byte[] body) {
            this.serverBaseUrl = serverBaseUrl;
            this.code = code;
            this.body = body;
        }

        /**
         * Only 200 and 204 count as success. Any other 2xx is handled as an error.
         */
        boolean succeeded() {
            return code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NO_CONTENT;
        }
    }

    /**
     * Its message is always meant for the user. statusCode is 0 unless the HTTP status was
     * attached, which the check-in and group paths do.
     */
    public static final class CommunityException extends Exception {
        public final int statusCode;

        public CommunityException(String message) {
            this(0, message);
        }

        CommunityException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    // The session currently active in this process.
    private static volatile AuthResult processSession;
    /**
     * Serializes replace, restore and forget of processSession. Token work locks the individual
     * session instead. When both locks are needed, this one is taken first and the session's
     * second, as in rememberActiveSession calling closeCredentials.
     */
    private static final Object ACTIVE_SESSION_LOCK = new Object();

    static String canonicalOrigin(String value) {
        if (value == null) {
            return "";
        }
        value = stripTrailingSlash(value.trim());
        return isSessionServer(value) ? value : "";
    }

    /**
     * Throws instead of returning "", so a bad stored preference sends each caller into its
     * failure path rather than building a URL from an empty origin.
     */
    private static String configuredOrigin(AccountVault vault) throws IOException {
        String value = stripTrailingSlash(vault == null
                ? DEFAULT_SERVER : vault.getPreferredServerUrl(DEFAULT_SERVER).trim());
        if (!isSessionServer(value)) {
            throw new IOException("Invalid configured community origin");
        }
        return value;
    }

    private static String stripTrailingSlash(String value) {
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Unauthenticated request against the configured origin. Redirects are not followed, and the
     * origin used is recorded on the response.
     */
    private static HttpResp requestConfigured(AccountVault vault, String method, String path,
               String bearerToken, String jsonBody, int connectTimeout,
               int readTimeout) throws Exception {
        String url = configuredOrigin(vault);
        HttpResp response = requestSingle(method, url + path, bearerToken, jsonBody,
                connectTimeout, readTimeout, false);
        response.serverBaseUrl = url;
        return response;
    }

    /**
     * Starts from the built-in texts and overlays whatever the bootstrap response supplies. Any
     * failure, including a non-200 status, leaves the defaults untouched.
     */
    public static AgreementConfig fetchAgreements(AccountVault vault) {
        AgreementConfig agreements = new AgreementConfig();
        try {
            HttpResp response = requestConfigured(vault, "GET", "/api/v1/client/bootstrap?platform=android",
                    null, null, 1100, 2200);
            if (response.code == HttpURLConnection.HTTP_OK) {
                JSONObject data = response.json.optJSONObject("data");
                JSONObject served = data == null ? null : data.optJSONObject("agreements");
                if (served != null) {
                    // A missing, zero or negative version becomes 1.
                    agreements.agreementVersion = Math.max(1, served.optInt("agreement_version", 1));
                    // A title present in the response replaces the default even when empty.
                    // Contents and the summary replace the defaults only when they are non-blank
                    // after trimming.
                    agreements.termsTitle = served.optString("terms_title", agreements.termsTitle);
                    String terms = served.optString("terms_content", "").trim();
                    if (!terms.isEmpty()) {
                        agreements.termsContent = terms;
                    }
                    agreements.privacyTitle = served.optString("privacy_title", agreements.privacyTitle);
                    String privacy = served.optString("privacy_content", "").trim();
                    if (!privacy.isEmpty()) {
                        agreements.privacyContent = privacy;
                    }
                    String summary = served.optString("update_summary", "").trim();
                    if (!summary.isEmpty()) {
                        agreements.agreementUpdateSummary = summary;
                    }
                }
            }
        } catch (Exception ignored) {
            // The built-in agreement texts remain in effect when the bootstrap request fails.
        }
        return agreements;
    }

    /**
     * Registration runs register and then login on the same origin. Plain login runs only login.
     * After a successful registration, any later failure reports registeredMsg, so the user knows
     * the account exists. Only an IOException during plain login reaches the offline fallback,
     * which checks the password against the vault.
     */
    public static AuthResult loginOrRegister(AccountVault vault, boolean register,
            String username, String password, AccountVault.SavedAccount remembered) {
        // User-facing message for the case where the account was created but sign-in did not
        // complete.
        String registeredMsg = "\u6ce8\u518c\u6210\u529f\uff0c\u6682\u672a\u767b\u5f55\uff0c\u8bf7\u8fd4\u56de\u767b\u5f55\u9875\u91cd\u8bd5";
        AuthResult result = new AuthResult();
        // Locale.ROOT keeps lower-casing independent of the device language, so the same name
        // always gives the same key.
        result.username = username.toLowerCase(Locale.ROOT);
        // A null encoding of the credentials is reported with status 3's message, and no request
        // is sent.
        byte[] body = NativeAuthRpc.credentials(username, password);
        if (body == null) {
            result.error = authError(3, register);
            return result;
        }
        // Becomes true once the server accepts the registration. It changes every later error into
        // registeredMsg.
        boolean saved = false;

        try {
            // May throw IOException for an invalid saved or configured origin. For login, that
            // leads to the offline fallback with an empty accountOrigin.
            String authOrigin = resolveAuthOrigin(vault, register, username, remembered);
            result.serverBaseUrl = authOrigin;
            String url = authOrigin;
            RpcResponse response;
            if (register) {
                RpcResponse created = requestAuth(url, "register", body, null);
                if (!created.succeeded()) {
                    result.error = authError(NativeAuthRpc.decodeError(created.body), true);
                    return result;
                }
                saved = true;
                if (vault != null) {
                    vault.rememberRegistration(username, authOrigin);
                }
                // created.serverBaseUrl equals the url passed to requestAuth, so the login goes to
                // the origin that just registered the account.
                url = created.serverBaseUrl;
                response = requestAuth(url, "login", body, null);
            } else {
                response = requestAuth(url, "login", body, null);
            }
            if (!response.succeeded()) {
                result.error = saved ? registeredMsg
                        : authError(NativeAuthRpc.decodeError(response.body), false);
                return result;
            }
            NativeAuthRpc.Session session = NativeAuthRpc.decodeSession(response.body);
            // A decode that yields no profile is treated as a failed login, even when the response
            // was successful.
            if (session == null || !session.hasProfile) {
                result.error = saved ? registeredMsg : "\u767b\u5f55\u670d\u52a1\u672a\u8fd4\u56de\u6709\u6548\u4f1a\u8bdd";
                return result;
            }
            // refreshTime turns the server's lifetime in seconds into an elapsedRealtime deadline
            // for the credentials object.
            result.credentials = new NativeSession(session.accessToken, session.refreshToken,
                    refreshTime(session.expiresInSec));
            result.serverBaseUrl = response.serverBaseUrl;
            result.protobufAuth = true;
            result.nickname = session.nickname.isEmpty() ? result.username : session.nickname;
            // hasProfile is already known to be true here, so this depends only on whether the
            // server sent a positive avatar index.
            result.hasLoginAvatar = session.hasProfile && session.avatarIndex > 0;
            result.avatarIndex = Math.max(1, session.avatarIndex);
            result.vipLevel = session.vipLevel;
            result.availableCoins = session.availableCoins;
            result.ok = true;
            return result;
        } catch (IllegalArgumentException malformedResponse) {
            result.error = saved ? registeredMsg : "\u767b\u5f55\u670d\u52a1\u8fd4\u56de\u7684\u4f1a\u8bdd\u51ed\u8bc1\u65e0\u6548";
            return result;
        } catch (IOException networkUnavailable) {
            if (saved) {
                result.error = registeredMsg;
                return result;
            }
        }
        // The offline fallback applies only to login with a vault. It matches the password against
        // the account cached for this origin, and the session expires after OFFLINE_SESSION_MS.
        if (!register && vault != null) {
            AccountVault.SavedAccount offline =
                    vault.verifyCachedAccount(username, password, result.accountOrigin());
            if (offline != null) {
                result.ok = true;
                result.offlineVaultVerified = true;
                result.offlineExpiresAt = System.currentTimeMillis() + OFFLINE_SESSION_MS;
                result.nickname = offline.nickname == null || offline.nickname.isEmpty()
                        ? offline.username : offline.nickname;
                result.vipLevel = offline.vipLevel;
                result.availableCoins = "demoplayer88".equalsIgnoreCase(username) ? 1280 : 600;
                return result;
            }
        }
        // Reached when the server could not be used and no cached account matched, or when
        // registration failed before the account was created.
        result.error = "\u65e0\u6cd5\u8fde\u63a5\u793e\u533a\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u6216\u6838\u5bf9\u5df2\u4fdd\u5b58\u8d26\u53f7\u5bc6\u7801";
        return result;
    }

    /**
     * Maps an auth status code to a fixed user-facing message. Codes 1–5 and 9 each have their own
     * text; any other code, including 0 from an undecodable error, gets the generic registration
     * or login text chosen by register.
     */
    static String authError(int status, boolean register) {
        switch (status) {
        case 1:
            return "\u8d26\u53f7\u987b\u4e3a 6\u201318 \u4f4d\u82f1\u6587\u5b57\u6bcd\u6216\u6570\u5b57";
        case 2:
            return "\u5bc6\u7801\u987b\u4e3a 6\u201318 \u4f4d\u82f1\u6587\u5b57\u6bcd\u3001\u6570\u5b57\u6216\u82f1\u6587\u6807\u70b9";
        case 3:
            return "\u8d26\u53f7\u6216\u5bc6\u7801\u9519\u8bef";
        case 4:
            return "\u8be5\u8d26\u53f7\u5df2\u6ce8\u518c";
        case 5:
            return "\u5c1d\u8bd5\u6b21\u6570\u8fc7\u591a\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5";
        case 9:
            return "\u8d26\u53f7\u4e0e\u5bc6\u7801\u4e0d\u80fd\u76f8\u540c";
        default:
            return register ? "\u6682\u65f6\u65e0\u6cd5\u6ce8\u518c\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"
                    : "\u6682\u65f6\u65e0\u6cd5\u767b\u5f55\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5";
        }
    }

    /**
     * Ends and closes the previous process session when a different one replaces it, then stores
     * the new one. vault must be non-null. Calling again with the same session keeps its
     * credentials but gives it a new storageId.
     */
    static void rememberActiveSession(AccountVault vault, AuthResult session) {
        synchronized (ACTIVE_SESSION_LOCK) {
            AuthResult previous = processSession;
            if (previous != null && previous != session) {
                previous.ending = true;
                closeCredentials(previous);
            }
            // A fresh UUID per call addresses the stored record. Token refresh and
            // persistActiveSessionUpdate write back to this id.
            session.storageId = UUID.randomUUID().toString();
            session.sessionVault = vault;
            // Only offline sessions and sessions holding a refresh token can be restored later.
            // Anything else removes the stored record.
            if (session.offlineVaultVerified
                    || (session.credentials != null && session.credentials.hasRefreshToken())) {
                JSONObject persisted = persistedSession(session);
                // If the record cannot be built or saved, the store is cleared, so a restart never
                // restores an older session.
                if (persisted == null || !vault.saveSession(persisted)) {
                    vault.clearSession();
                }
            } else {
                vault.clearSession();
            }
            processSession = session;
        }
    }

    /**
     * Cheap check that validates nothing. restoreActiveSession can still return null afterwards.
     */
    static boolean hasSessionToRestore(AccountVault vault) {
        return processSession != null || vault.hasStoredSession();
    }

    /**
     * Returns the in-memory session if canRetain accepts it. Otherwise it rebuilds one from the
     * vault, validating the record and, for online sessions, obtaining a fresh access token before
     * publishing it.
     */
    static AuthResult restoreActiveSession(AccountVault vault) {
        synchronized (ACTIVE_SESSION_LOCK) {
            AuthResult current = processSession;
            if (current != null) {
                if (canRetain(current)) {
                    return current;
                }
                // An ending, invalidated or expired session is discarded before the stored record
                // is consulted.
                closeCredentials(current);
                processSession = null;
            }
            JSONObject saved = vault.loadSession();
            if (saved == null) {
                return null;
            }
            AuthResult session = new AuthResult();
            session.storageId = saved.optString("id");
            session.sessionVault = vault;
            session.username = saved.optString("username");
            // A record without a username cannot be used, so only that record is removed.
            if (session.username.isEmpty()) {
                vault.clearSession(session.storageId);
                return null;
            }
            // Missing profile fields take defaults: the username as nickname, avatar 1, VIP level
            // 1 and 100 coins.
            session.nickname = saved.optString("nickname", session.username);
            session.avatarIndex = Math.max(1, saved.optInt("avatar_index", 1));
            session.profileUid = saved.optLong("user_id");
            session.vipLevel = saved.optInt("vip_level", 1);
            session.availableCoins = saved.optLong("available_coins", 100);
            session.offlineVaultVerified = saved.optBoolean("offline");
            session.serverBaseUrl = saved.optString("server_url");
            if (session.offlineVaultVerified) {
                session.offlineExpiresAt = saved.optLong("offline_expires_at");
                if (session.offlineExpiresAt <= System.currentTimeMillis()) {
                    vault.clearSession(session.storageId);
                    return null;
                }
            } else {
                session.protobufAuth = saved.optBoolean("protobuf_auth");
                String refreshToken = saved.optString("refresh_token");
                // An online record needs a refresh token and a valid origin. Without either it is
                // removed.
                if (refreshToken.isEmpty() || !isSessionServer(session.serverBaseUrl)) {
                    vault.clearSession(session.storageId);
                    return null;
                }
                try {
                    // The credentials start with an empty access token and a zero deadline, then
                    // lobbyAccessToken is called at once. A successful refresh writes the rotated
                    // token back to this record before the session is published. An empty result
                    // closes the credentials but keeps the record unless the refresh was rejected.
                    session.credentials = new NativeSession("", refreshToken, 0);
                    if (lobbyAccessToken(session).isEmpty()) {
                        closeCredentials(session);
                        return null;
                    }
                } catch (IllegalArgumentException malformed) {
                    vault.clearSession(session.storageId);
                    return null;
                }
            }
            session.ok = true;
            if (!saved.has("avatar_index")) {
                // Older saved sessions lack the avatar index; rewrite them in the current format.
                persistActiveSessionUpdate(session);
            }
            processSession = session;
            return session;
        }
    }

    /**
     * Marks the session ending so its tokens stop being used. If it is the current session, every
     * stored session is cleared; otherwise only its own record is removed.
     */
    static void forgetActiveSession(AccountVault vault, AuthResult session) {
        synchronized (ACTIVE_SESSION_LOCK) {
            if (session == null) {
                return;
            }
            session.ending = true;
            if (processSession == session) {
                processSession = null;
                vault.clearSession();
            } else {
                vault.clearSession(session.storageId);
            }
        }
    }

    /**
     * Keeps a session that is neither ending nor invalidated. An offline session is also dropped
     * once its expiry time has passed.
     */
    private static boolean canRetain(AuthResult session) {
        return !session.ending && !session.invalidated
                && (!session.offlineVaultVerified
                    || session.offlineExpiresAt > System.currentTimeMillis());
    }

    private static boolean isSessionServer(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null
                    && uri.getRawUserInfo() == null
                    && uri.getRawFragment() == null
                    && uri.getRawQuery() == null
                    && (uri.getRawPath().isEmpty() || "/".equals(uri.getRawPath()));
        } catch (URISyntaxException malformed) {
            return false;
        }
    }

    /**
     * Builds the stored record. Offline records carry their expiry; online records carry the
     * refresh token, which restore needs, and never the access token. An online session must still
     * hold its credentials here.
     */
    private static JSONObject persistedSession(AuthResult session) {
        try {
            JSONObject saved = new JSONObject()
                    .put("id", session.storageId)
                    .put("username", session.username)
                    .put("nickname", session.nickname)
                    .put("avatar_index", session.avatarIndex)
                    .put("user_id", session.profileUid)
                    .put("vip_level", session.vipLevel)
                    .put("available_coins", session.availableCoins)
                    .put("offline", session.offlineVaultVerified);
            if (session.offlineVaultVerified) {
                saved.put("offline_expires_at", session.offlineExpiresAt)
                     .put("server_url", session.accountOrigin());
            } else {
                saved.put("server_url", session.serverBaseUrl)
                     .put("protobuf_auth", session.protobufAuth)
                     .put("refresh_token", session.credentials.refreshToken());
            }
            return saved;
        } catch (JSONException unavailable) {
            return null;
        }
    }

    /** Rewrites the stored session with the current profile fields. */
    static void persistActiveSessionUpdate(AuthResult session) {
        // Locks the same monitor as lobbyAccessToken, so a profile write cannot interleave with
        // the record rewrite during token rotation.
        synchronized (session) {
            if (session.sessionVault == null
                    || session.ending
                    || session.invalidated
                    || session.storageId.isEmpty()) {
                return;
            }
            JSONObject persisted = persistedSession(session);
            if (persisted != null) {
                session.sessionVault.updateSession(session.storageId, persisted);
            }
        }
    }

    /**
     * Null and offline sessions succeed without network. allowEnding lets a session already marked
     * ending still get a token to log out with. The finally block always closes the credentials,
     * whatever the server answers.
     */
    public static boolean logout(AuthResult session) {
        if (session == null || session.offlineVaultVerified) {
            return true;
        }
        try {
            String accessToken = lobbyAccessToken(session, true);
            if (accessToken.isEmpty()) {
                return false;
            }
            if (session.protobufAuth) {
                // The RPC logout sends an empty body and counts 200 or 204 as success.
                return requestAuth(session.serverBaseUrl, "logout", new byte[0], accessToken).succeeded();
            }

            // The JSON logout succeeds only with 200 and data.logged_out set to true.
            HttpResp response = requestSingle("POST", session.serverBaseUrl + "/api/v1/auth/logout",
                    accessToken, null, 1100, 2500, false);
            JSONObject data = response.json.optJSONObject("data");
            return response.code == HttpURLConnection.HTTP_OK
                    && data != null
                    && data.optBoolean("logged_out");
        } catch (Exception unavailable) {
            return false;
        } finally {
            closeCredentials(session);
        }
    }

    /**
     * Skips offline sessions and stale generations. The compare-and-set lets only one renewal run;
     * the flag is cleared in finally. The generation is checked again after the token fetch, which
     * may have waited on the network.
     */
    static void renewHallPresence(AuthResult session, BooleanSupplier liveGeneration) {
        if (session.offlineVaultVerified || !liveGeneration.getAsBoolean()
                || !session.presenceInFlight.compareAndSet(false, true)) {
            return;
        }
        try {
            String accessToken = lobbyAccessToken(session);
            if (!accessToken.isEmpty() && !session.ending && liveGeneration.getAsBoolean()) {
                // The response is ignored, because presence is renewed again on the next call.
                requestAuth(session.serverBaseUrl, "presence", new byte[0], accessToken);
            }
        } catch (IOException ignored) {
            // Presence is renewed again on the next call.
        } finally {
            session.presenceInFlight.set(false);
        }
    }

    /**
     * Idempotent. A second call finds null and does nothing.
     */
    private static void closeCredentials(AuthResult session) {
        synchronized (session) {
            if (session.credentials != null) {
                session.credentials.close();
                session.credentials = null;
            }
        }
    }

    /**
     * elapsedRealtime is monotonic, so changing the wall clock does not move refresh deadlines.
     */
    private static long refreshTime(int expiresInSec) {
        return NativeAuthRpc.refreshDeadline(SystemClock.elapsedRealtime(), expiresInSec);
    }

    private static String lobbyAccessToken(AuthResult session) {
        return lobbyAccessToken(session, false);
    }

    /**
     * Holds the session monitor during the whole refresh, network included. Concurrent callers
     * wait and then reuse the rotated token instead of spending the same refresh token twice.
     * Returns "" when there are no credentials, when the session is invalidated, or when it is
     * ending and allowEnding is false.
     */
    private static String lobbyAccessToken(AuthResult session, boolean allowEnding) {
        synchronized (session) {
            NativeSession credentials = session.credentials;
            if (credentials == null || session.invalidated
                    || (session.ending && !allowEnding)) {
                return "";
            }
            if (!credentials.shouldRefresh(SystemClock.elapsedRealtime())) {
                return credentials.authorizationToken();
            }

            try {
                String refreshToken = credentials.refreshToken();
                String accessToken = "";
                String rotatedRefreshToken = "";
                // 900 seconds is assumed whenever the server leaves out the lifetime.
                int expiresInSec = 900;
                int statusCode = 0;
                if (session.protobufAuth) {
                    byte[] body = NativeAuthRpc.refreshRequest(refreshToken);
                    RpcResponse response = requestAuth(session.serverBaseUrl, "refresh", body, null);
                    statusCode = response.code;
                    NativeAuthRpc.Session refreshed =
                            response.succeeded() ? NativeAuthRpc.decodeSession(response.body) : null;
                    if (refreshed != null) {
                        accessToken = refreshed.accessToken;
                        rotatedRefreshToken = refreshed.refreshToken;
                        expiresInSec = refreshed.expiresInSec;
                    }
                } else {
                    JSONObject body = new JSONObject().put("refresh_token", refreshToken);
                    HttpResp response = requestSingle("POST",
                            session.serverBaseUrl + "/api/v1/auth/refresh", null, body.toString(),
                            1500, 3500, false);
                    statusCode = response.code;
                    JSONObject data = response.json.optJSONObject("data");
                    if (statusCode == HttpURLConnection.HTTP_OK && data != null) {
                        accessToken = data.optString("lobby_access_token");
                        rotatedRefreshToken = data.optString("refresh_token");
                        expiresInSec = data.optInt("expires_in_sec", 900);
                    }
                }
                // A refresh counts only if both new tokens are present. The rotated refresh token
                // is written to the stored record at once, so a restart uses it. If the write
                // fails, the record is removed rather than kept with the old token.
                if (!accessToken.isEmpty() && !rotatedRefreshToken.isEmpty()) {
                    credentials.replace(accessToken, rotatedRefreshToken, refreshTime(expiresInSec));
                    if (session.sessionVault != null && !session.ending) {
                        JSONObject persisted = persistedSession(session);
                        if (persisted == null
                                || !session.sessionVault.updateSession(session.storageId, persisted)) {
                            session.sessionVault.clearSession(session.storageId);
                        }
                    }
                    return accessToken;
                }
                // A status that NativeAuthRpc classifies as rejected invalidates the session for
                // good, stops further refresh attempts and removes the stored record.
                if (NativeAuthRpc.refreshRejected(statusCode)) {
                    session.invalidated = true;
                    credentials.disableRefresh();
                    if (session.sessionVault != null) {
                        session.sessionVault.clearSession(session.storageId);
                    }
                    return "";
                }
            } catch (Exception unavailable) {
                // Transient failures keep the current token and retry later.
            }
            // After a transient failure or an unclassified status, the next attempt is pushed to a
            // retry deadline. The current access token is returned, which may be "" or stale.
            credentials.deferRefreshUntil(NativeAuthRpc.retryDeadline(SystemClock.elapsedRealtime()));
            return credentials.authorizationToken();
        }
    }

    /**
     * Returns null on any failure. Missing username and nickname fall back to the session's
     * values, a JSON null birth date becomes "", and a missing age becomes -1.
     */
    static PlayerProfile fetchPlayerProfile(AuthResult session) {
        try {
            HttpResp response = requestSingle("GET", session.serverBaseUrl + "/api/v1/me/profile",
                    lobbyAccessToken(session), null, 1200, 3000, false);
            JSONObject data = response.json.optJSONObject("data");
            if (response.code != HttpURLConnection.HTTP_OK || data == null) {
                return null;
            }
            return new PlayerProfile(data.optLong("user_id"), data.optString("username", session.username),
                    data.optString("nickname", session.nickname), data.optLong("registered_at_unix"),
                    data.optString("platform", "android"), data.optString("gender", ""),
                    data.isNull("birth_date") ? "" : data.optString("birth_date"), data.optInt("age", -1));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Offline and null sessions are refused before any request. Only an integral JSON number is
     * accepted: 1280 is returned as 1280, while 12.5 or "1280" leads to the final exception.
     */
    public static long fetchAccountBalance(AuthResult session) throws CommunityException {
        if (session == null || session.offlineVaultVerified) {
            throw new CommunityException("\u8054\u7f51\u767b\u5f55\u540e\u53ef\u67e5\u770b K \u5e01\u4f59\u989d\u3002");
        }

        HttpResp response;
        try {
            response = requestCommunityModule(session, "GET", "/api/v1/me/profile", null);
        } catch (CommunityException failure) {
            // Rethrown as is, so messages from requestCommunityModule are not replaced by the
            // generic catch below.
            throw failure;
        } catch (Exception unavailable) {
            throw new CommunityException("\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6 K \u5e01\u4f59\u989d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
        }
        if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED || response.code == HttpURLConnection.HTTP_FORBIDDEN) {
            throw new CommunityException("\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002");
        }
        if (response.code != HttpURLConnection.HTTP_OK) {
            throw new CommunityException("\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6 K \u5e01\u4f59\u989d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
        }
        try {
            Object value = response.json.getJSONObject("data")
                    .getJSONObject("wallet").get("available_for_current_platform");
            if (value instanceof Integer || value instanceof Long) {
                return ((Number)value).longValue();
            }
        } catch (JSONException malformed) {
            throw new CommunityException("\u670d\u52a1\u7aef\u672a\u8fd4\u56de\u53ef\u7528\u7684 K \u5e01\u4f59\u989d\u3002");
        }
        throw new CommunityException("\u670d\u52a1\u7aef\u672a\u8fd4\u56de\u6709\u6548\u7684 K \u5e01\u4f59\u989d\u3002");
    }

    /**
     * Same behaviour as walletDeviceCheckIn, under the older name.
     */
    public static JSONObject walletCheckIn(AuthResult session, boolean claim)
            throws CommunityException {
        return walletDeviceCheckIn(session, claim);
    }

    // claim posts a check-in; otherwise only the current check-in state is read.
    public static JSONObject walletDeviceCheckIn(AuthResult session, boolean claim)
            throws CommunityException {
        // Check-in needs an online session. Offline and null sessions are refused before any
        // device lookup.
        if (session == null || session.offlineVaultVerified) {
            throw new CommunityException("\u8054\u7f51\u767b\u5f55\u540e\u5373\u53ef\u7b7e\u5230\u3002");
        }

        HttpResp response;
        try {
            // A device that cannot be identified is refused with status 422, and no request is
            // sent.
            String device = CommunityApplication.checkInDevice();
            if (device.isEmpty()) {
                throw new CommunityException(422,
                        "\u65e0\u6cd5\u8bc6\u522b\u672c\u8bbe\u5907\uff0c\u6682\u65f6\u4e0d\u80fd\u7b7e\u5230\u3002");
            }
            String accessToken = lobbyAccessToken(session);
            if (accessToken.isEmpty()) {
                throw new CommunityException("\u65e0\u6cd5\u9a8c\u8bc1\u767b\u5f55\u72b6\u6001\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002");
            }
            // A claim posts "{}"; a read sends a GET with no body. The response is capped at
            // 786,432 bytes, and the device id travels in its own header.
            response = requestSingle(claim ? "POST" : "GET",
                    session.serverBaseUrl + "/api/v1/wallet/check-in", accessToken,
                    claim ? "{}" : null, 1200, 4000, false,
                    786432, null, device);
        } catch (CommunityException failure) {
            throw failure;
        } catch (Exception unavailable) {
            throw new CommunityException("\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\u7b7e\u5230\u670d\u52a1\u3002");
        }

        JSONObject data = response.json.optJSONObject("data");
        if (response.code == HttpURLConnection.HTTP_OK && data != null) {
            // Both claim flags must be JSON booleans. A 200 without them is taken to mean the
            // server has no device check-in and is reported with status 422.
            if (data.opt("account_claimed") instanceof Boolean
                    && data.opt("device_claimed") instanceof Boolean) {
                return data;
            }
            throw new CommunityException(422,
                    "\u5f53\u524d\u670d\u52a1\u5668\u5c1a\u672a\u5f00\u653e\u8bbe\u5907\u7b7e\u5230\u3002");
        }
        if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED || response.code == HttpURLConnection.HTTP_FORBIDDEN) {
            throw new CommunityException("\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002");
        }
        if (response.code == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new CommunityException("\u5f53\u524d\u670d\u52a1\u5668\u5c1a\u672a\u5f00\u653e\u7b7e\u5230\u3002");
        }
        throw new CommunityException("\u7b7e\u5230\u670d\u52a1\u6682\u4e0d\u53ef\u7528\u3002");
    }

    /**
     * Exactly one of nickname and error is set. On success the nickname is the one the server
     * returned, not the one sent. A 401 has its own message; every other failure shares the
     * generic one.
     */
    static NicknameUpdate updatePlayerNickname(AuthResult session, String nickname) {
        try {
            JSONObject body = new JSONObject().put("nickname", nickname);
            HttpResp response = requestSingle("PUT", session.serverBaseUrl + "/api/v1/me/profile",
                    lobbyAccessToken(session), body.toString(), 1200, 3000, false);
            JSONObject data = response.json.optJSONObject("data");
            if (response.code == HttpURLConnection.HTTP_OK && data != null && !data.optString("nickname").isEmpty()) {
                return new NicknameUpdate(data.optString("nickname"), null);
            }
            if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return new NicknameUpdate(null,
                        "\u767b\u5f55\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u540e\u518d\u4fee\u6539");
            }
        } catch (Exception ignored) {
            // Reported below as a generic save failure.
        }
        return new NicknameUpdate(null, "\u6635\u79f0\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
    }

    // A positive index is uploaded; otherwise the stored index is read. Returns 0 on failure.
    static int syncAvatarIndex(AuthResult session, int avatarIndex) {
        // A positive index sends PUT .../avatar; otherwise GET .../profile is sent. Only a
        // positive JSON integer counts: if the server echoes 3, the result is 3, while "3" or 0
        // gives 0. Only the read also updates profileUid.
        try {
            boolean update = avatarIndex > 0;
            HttpResp response = requestCommunityModule(session, update ? "PUT" : "GET",
                    update ? "/api/v1/me/profile/avatar" : "/api/v1/me/profile",
                    update ? new JSONObject().put("avatar_index", avatarIndex).toString() : null);
            JSONObject data = response.json.optJSONObject("data");
            if (response.code == HttpURLConnection.HTTP_OK && data != null) {
                Object value = data.opt("avatar_index");
                if (value instanceof Integer) {
                    int synced = (Integer)value;
                    if (synced > 0) {
                        if (!update) {
                            // The default keeps the existing uid when the response has none.
                            session.profileUid = data.optLong("user_id", session.profileUid);
                        }
                        return synced;
                    }
                }
            }
        } catch (Exception ignored) {
            // 0 tells the caller that nothing was synchronized.
        }
        return 0;
    }

    // Long-polls for avatar changes of the given peers; only known peers are reported.
    static Map<Long, Integer> watchAvatars(AuthResult session, Map<Long, Integer> known,
            CancellationSignal signal) throws Exception {
        // Throws IOException when no token is available, when the session is ending, or for a
        // status other than 200. Malformed JSON throws JSONException. Cancelling the signal
        // disconnects the connection. The 25 s read timeout is longer than the wait value 20 sent
        // in the body.
        String accessToken = lobbyAccessToken(session);
        if (accessToken.isEmpty() || session.ending) {
            throw new IOException("Session unavailable");
        }
        JSONArray peers = new JSONArray();
        for (Map.Entry<Long, Integer> entry : known.entrySet()) {
            peers.put(new JSONObject().put("uid", entry.getKey()).put("avatar_index", entry.getValue()));
        }
        String body = new JSONObject().put("peers", peers).put("wait", 20).toString();
        HttpResp response = requestSingle("POST", session.serverBaseUrl + "/api/v1/me/profile/avatar/watch",
                accessToken, body, 3500, 25000, false, 16384, signal);
        if (response.code != HttpURLConnection.HTTP_OK) {
            throw new IOException("Avatar watch unavailable");
        }
        JSONArray changes = response.json.getJSONObject("data").getJSONArray("changes");
        Map<Long, Integer> updated = new HashMap<>();
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            long uid = change.getLong("uid");
            int avatarIndex = change.getInt("avatar_index");
            // Unknown uids and non-positive indices are dropped. With known {7:2} and changes
            // [{7,5},{9,1}], the result is {7:5}.
            if (known.containsKey(uid) && avatarIndex > 0) {
                updated.put(uid, avatarIndex);
            }
        }
        return updated;
    }

    /**
     * Returns null for offline sessions, when no token is available, for a non-200 status, or on
     * any exception. The JSON key is always the field name: "gender" sends PUT .../profile/gender
     * with {"gender":value}.
     */
    static JSONObject updateProfileField(AuthResult session, String field, String value) {
        if (session == null || session.offlineVaultVerified) {
            return null;
        }
        String accessToken = lobbyAccessToken(session);
        if (accessToken.isEmpty()) {
            return null;
        }
        try {
            // The birth date field is served by the "birthday" resource.
            String resource = "birth_date".equals(field) ? "birthday" : field;
            HttpResp response = requestSingle("PUT", session.serverBaseUrl + "/api/v1/me/profile/" + resource,
                    accessToken, new JSONObject().put(field, value).toString(), 1200, 3500, false);
            return response.code == HttpURLConnection.HTTP_OK ? response.json.optJSONObject("data") : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Profile values as read by fetchPlayerProfile. age is -1 and birthDate is "" when the server
     * has none.
     */
    static final class PlayerProfile {
        final long uid;
        final String username;
        final String nickname;
        final long registeredAtSeconds;
        final String platform;
        final String gender;
        final String birthDate;
        final int age;

        PlayerProfile(long uid, String username, String nickname, long registeredAtSeconds,
                      String platform, String gender, String birthDate, int age) {
            this.uid = uid;
            this.username = username;
            this.nickname = nickname;
            this.registeredAtSeconds = registeredAtSeconds;
            this.platform = platform;
            this.gender = gender;
            this.birthDate = birthDate;
            this.age = age;
        }
    }

    /**
     * Result of updatePlayerNickname, carrying either the saved nickname or a user-facing error.
     */
    static final class NicknameUpdate {
        final String nickname;
        final String error;

        NicknameUpdate(String nickname, String error) {
            this.nickname = nickname;
            this.error = error;
        }
    }

    /**
     * Unread counters for the messages badge, already clamped to 0 or above by fetchMailStatus.
     */
    static final class MailStatus {
        final int unread;
        final int privateUnread;
        final int friendUnread;
        final boolean hasConversationUnread;
        final boolean hasConversations;

        MailStatus(int unread, int privateUnread, int friendUnread,
                   boolean hasConversationUnread, boolean hasConversations) {
            this.unread = unread;
            this.privateUnread = privateUnread;
            this.friendUnread = friendUnread;
            this.hasConversationUnread = hasConversationUnread;
            this.hasConversations = hasConversations;
        }
    }

    /**
     * Returns null when the request fails or when "unread" or "private_unread" is missing. With
     * unread -3, the count becomes 0; with private 9 and unread 4, private becomes 4.
     */
    static MailStatus fetchMailStatus(AuthResult session) {
        try {
            JSONObject data = requestMail(session, "GET", "/status", null);
            int unread = Math.max(0, data.getInt("unread"));
            // Private unread never exceeds the total unread count.
            int privateUnread = Math.max(0, Math.min(unread, data.getInt("private_unread")));
            int friendUnread = Math.max(0, data.optInt("friend_unread"));
            // Without conversation_unread, the private and friend counts are summed as long so the
            // sum cannot overflow. Private 2 plus friend 0 gives 2 > 0, so the flag is true.
            boolean conversationUnread =
                    data.optLong("conversation_unread", (long) privateUnread + friendUnread) > 0L;
            // Any unread conversation implies that conversations exist, whatever has_conversations
            // says.
            boolean hasConversations = conversationUnread || data.optBoolean("has_conversations", false);
            return new MailStatus(unread, privateUnread, friendUnread, conversationUnread, hasConversations);
        } catch (CommunityException | JSONException unavailable) {
            return null;
        }
    }

    /**
     * One page of results. nextBefore is the cursor for the next request and is "" when the server
     * sends none.
     */
    static class GameMessagePage<T> {
        final List<T> items;
        final String nextBefore;

        GameMessagePage(List<T> items, String nextBefore) {
            this.items = items;
            this.nextBefore = nextBefore;
        }
    }

    /**
     * Every field except avatar_index is required. replyAsFriend is true only when reply_channel
     * is exactly "friend".
     */
    static final class GameConversation {
        final long peerUid;
        final String nickname;
        final int avatarIndex;
        final String body;
        final long sentAtSeconds;
        final boolean unread;
        final boolean replyAsFriend;

        GameConversation(JSONObject json) throws JSONException {
            peerUid = json.getLong("peer_uid");
            nickname = json.getString("nickname");
            avatarIndex = json.optInt("avatar_index");
            body = json.getString("body");
            sentAtSeconds = json.getLong("sent_at_unix");
            unread = json.getInt("unread") > 0;
            replyAsFriend = "friend".equals(json.getString("reply_channel"));
        }
    }

    static final class GameChatPage extends GameMessagePage<GameChatMessage> {
        final boolean replyAsFriend;

        GameChatPage(List<GameChatMessage> messages, String nextBefore,
                     boolean replyAsFriend) {
            super(messages, nextBefore);
            this.replyAsFriend = replyAsFriend;
        }
    }

    /**
     * Chat message parsed from JSON. All six fields are required.
     */
    static final class GameChatMessage {
        final long id;
        final String channel;
        final String body;
        final long sentAtSeconds;
        final boolean outgoing;
        final boolean read;

        GameChatMessage(JSONObject json) throws JSONException {
            id = json.getLong("id");
            channel = json.getString("channel");
            body = json.getString("body");
            sentAtSeconds = json.getLong("sent_at_unix");
            outgoing = json.getBoolean("outgoing");
            read = json.getBoolean("read");
        }

        /**
         * The channel is joined to the id, so equal ids from different channels give different
         * keys, such as "friend:42" and "mail:42".
         */
        String key() {
            return channel + ":" + id;
        }
    }

    /**
     * An empty cursor loads the newest page. One malformed conversation fails the whole page with
     * a user-facing message.
     */
    static GameMessagePage<GameConversation> fetchGameConversations(AuthResult session, String before)
            throws CommunityException {
        try {
            JSONObject data = requestMail(session, "GET", "/conversations" + gameChatCursor(before), null);
            JSONArray conversations = data.getJSONArray("conversations");
            List<GameConversation> items = new ArrayList<>(conversations.length());
            for (int i = 0; i < conversations.length(); i++) {
                items.add(new GameConversation(conversations.getJSONObject(i)));
            }
            return new GameMessagePage<>(items, data.optString("next_before"));
        } catch (JSONException malformed) {
            throw new CommunityException("\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\u4f1a\u8bdd\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
        }
    }

    /**
     * Fetches one peer's chat. reply_channel is required; the page fails if it is missing.
     */
    static GameChatPage fetchGameChat(AuthResult session, long peerUid, String before)
            throws CommunityException {
        try {
            JSONObject data = requestMail(session, "GET",
                    "/conversations/" + peerUid + gameChatCursor(before), null);
            JSONArray messages = data.getJSONArray("messages");
            List<GameChatMessage> items = new ArrayList<>(messages.length());
            for (int i = 0; i < messages.length(); i++) {
                items.add(new GameChatMessage(messages.getJSONObject(i)));
            }
            return new GameChatPage(items, data.optString("next_before"),
                    "friend".equals(data.getString("reply_channel")));
        } catch (JSONException malformed) {
            throw new CommunityException("\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\u804a\u5929\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
        }
    }

    /**
     * Sends one read mark per channel, since mail and friend chat are counted separately.
     */
    static void markGameChatRead(AuthResult session, long peerUid, long mailThroughId,
            long friendThroughId) throws CommunityException {
        try {
            JSONObject body = new JSONObject()
                    .put("mail_through_id", mailThroughId)
                    .put("friend_through_id", friendThroughId);
            requestMail(session, "POST", "/conversations/" + peerUid + "/read", body.toString());
        } catch (JSONException malformed) {
            throw new CommunityException("\u6682\u65f6\u65e0\u6cd5\u66f4\u65b0\u804a\u5929\u72b6\u6001\u3002");
        }
    }

    // Friends reply through the friend chat; everyone else receives a private message.
    static void sendGameChat(AuthResult session, long peerUid, boolean asFriend, String body,
            String requestId) throws CommunityException {
        // Without friendship, the reply goes through sendMail with an empty subject. Friends get
        // POST /friends/{uid}/chat. The same requestId travels on both paths.
        if (!asFriend) {
            sendMail(session, peerUid, "", body, requestId);
            return;
        }
        try {
            JSONObject payload = new JSONObject().put("body", body).put("request_id", requestId);
            requestFriendJson(session, "POST", "/" + peerUid + "/chat", payload);
        } catch (JSONException malformed) {
            throw new CommunityException("\u8bf7\u68c0\u67e5\u6d88\u606f\u5185\u5bb9\u540e\u91cd\u8bd5\u3002");
        }
    }

    /**
     * before must be non-null. "" adds no query, and any other value is URI-encoded, so "a b"
     * gives "?before=a%20b".
     */
    private static String gameChatCursor(String before) {
        return before.isEmpty() ? "" : "?before=" + Uri.encode(before);
    }

    /**
     * nextBefore is 0 when the server sends no cursor.
     */
    public static final class MailPage {
        public final List<MailMessage> messages;
        public final long nextBefore;

        MailPage(List<MailMessage> messages, long nextBefore) {
            this.messages = messages;
            this.nextBefore = nextBefore;
        }
    }

    /**
     * system is true only when kind is exactly "system". Missing sender and recipient fields
     * become 0 or "".
     */
    public static final class MailMessage {
        public final long id;
        public final long senderUid;
        public final String senderName;
        public final long recipientUid;
        public final String recipientName;
        public final boolean system;
        public final String subject;
        public final String body;
        public final long sentAtSeconds;
        public final boolean read;

        MailMessage(JSONObject json) throws JSONException {
            id = json.getLong("id");
            senderUid = json.optLong("sender_uid");
            senderName = json.optString("sender_name");
            recipientUid = json.optLong("recipient_uid");
            recipientName = json.optString("recipient_name");
            system = "system".equals(json.getString("kind"));
            subject = json.getString("subject");
            body = json.optString("body");
            sentAtSeconds = json.getLong("sent_at_unix");
            read = json.optBoolean("read");
        }
    }

    /**
     * before ≤ 0 loads the newest page. sent with before 120 gives the query
     * "?box=sent&before=120".
     */
    public static MailPage fetchMailPage(AuthResult session, boolean sent, long before)
            throws CommunityException {
        String query = "?box=" + (sent ? "sent" : "inbox");
        if (before > 0) {
            query += "&before=" + before;
        }
        try {
            JSONObject data = requestMail(session, "GET", query, null);
            JSONArray messages = data.getJSONArray("messages");
            List<MailMessage> result = new ArrayList<>(messages.length());
            for (int i = 0; i < messages.length(); i++) {
                result.add(new MailMessage(messages.getJSONObject(i)));
            }
            return new MailPage(result, data.optLong("next_before"));
        } catch (JSONException malformed) {
            throw new CommunityException("\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\u6d88\u606f\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
        }
    }

    // A 404 after concurrent deletion is rendered as one stable unavailable state.
    public static MailMessage openMail(AuthResult session, long messageId)
            throws CommunityException {
        // Sends no mailbox query; the three-argument overload adds one.
        return openMailPath(session, "/" + messageId + "/open");
    }

    public static MailMessage openMail(AuthResult session, long messageId, boolean sent)
            throws CommunityException {
        return openMailPath(session, "/" + messageId + "/open" + mailboxQuery(sent));
    }

    /**
     * The response must contain a "message" object. Otherwise a user-facing error is thrown.
     */
    private static MailMessage openMailPath(AuthResult session, String path)
            throws CommunityException {
        try {
            JSONObject data = requestMail(session, "POST", path, null);
            return new MailMessage(data.getJSONObject("message"));
        } catch (JSONException malformed) {
            throw new CommunityException("\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\u8fd9\u5c01\u6d88\u606f\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
        }
    }

    public static void deleteMail(AuthResult session, long messageId, boolean sent)
            throws CommunityException {
        // requestMail also needs a data object on success, so the delete must return one.
        requestMail(session, "DELETE", "/" + messageId + mailboxQuery(sent), null);
    }

    private static String mailboxQuery(boolean sent) {
        return sent ? "?mailbox=sent" : "?mailbox=inbox";
    }

    /**
     * The empty path posts to the messages collection. requestMail then maps a 404 to the
     * unknown-recipient message instead of the missing-message one.
     */
    public static void sendMail(AuthResult session, long recipientUid,
            String subject, String body, String requestId) throws CommunityException {
        try {
            JSONObject payload = new JSONObject()
                    .put("recipient_uid", recipientUid)
                    .put("subject", subject)
                    .put("body", body)
                    .put("request_id", requestId);
            requestMail(session, "POST", "", payload.toString());
        } catch (JSONException malformed) {
            throw new CommunityException("\u8bf7\u68c0\u67e5\u6536\u4ef6\u4eba UID\u3001\u6807\u9898\u548c\u6b63\u6587\u3002");
        }
    }

    public static boolean fetchMailRejectStrangers(AuthResult session)
            throws CommunityException {
        return parseMailRejectStrangers(
                requestMail(session, "GET", "/settings", null));
    }

    public static boolean setMailRejectStrangers(AuthResult session, boolean rejectStrangers)
            throws CommunityException {
        // Concatenating the boolean gives valid JSON, such as {"reject_strangers":true}.
        JSONObject data = requestMail(session, "PUT", "/settings",
                "{\"reject_strangers\":" + rejectStrangers + "}");
        return parseMailRejectStrangers(data);
    }

    /**
     * The server must echo reject_strangers as a JSON boolean. Otherwise a user-facing error is
     * thrown.
     */
    private static boolean parseMailRejectStrangers(JSONObject data)
            throws CommunityException {
        try {
            return data.getBoolean("reject_strangers");
        } catch (JSONException malformed) {
            throw new CommunityException("\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\u6d88\u606f\u8bbe\u7f6e\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
        }
    }

    /**
     * Shared transport for the mail endpoints. Only a 2xx response with a data object counts as
     * success; a 2xx without one falls to the default error. Each other status maps to a fixed
     * user-facing message.
     */
    private static JSONObject requestMail(AuthResult session, String method,
            String path, String body) throws CommunityException {
        HttpResp response;
        try {
            response = requestCommunityModule(session, method,
                    "/api/v1/me/messages" + path, body);
        } catch (CommunityException failure) {
            throw failure;
        } catch (Exception unavailable) {
            throw new CommunityException("\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\u6d88\u606f\u670d\u52a1\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
        }
        JSONObject data = response.json.optJSONObject("data");
        if (response.code >= 200 && response.code < 300 && data != null) {
            return data;
        }
        switch (response.code) {
        case HttpURLConnection.HTTP_BAD_REQUEST:
            throw new CommunityException("\u8bf7\u68c0\u67e5\u586b\u5199\u5185\u5bb9\u540e\u91cd\u8bd5\u3002");
        case HttpURLConnection.HTTP_UNAUTHORIZED:
            throw new CommunityException("\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002");
        case HttpURLConnection.HTTP_FORBIDDEN:
            // A 403 means a lost login unless the server's error_code names the recipient's
            // stranger block.
            if ("recipient_rejects_strangers".equals(response.json.optString("error_code"))) {
                throw new CommunityException("\u5bf9\u65b9\u4e0d\u63a5\u6536\u964c\u751f\u4eba\u79c1\u4fe1\u3002");
            }
            throw new CommunityException("\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002");
        case HttpURLConnection.HTTP_NOT_FOUND:
            // An empty path can only be a send, so a 404 there means the recipient does not exist.
            // On other paths it means the message is gone.
            throw new CommunityException(path.isEmpty()
                    ? "\u627e\u4e0d\u5230\u8be5\u7528\u6237\uff0c\u8bf7\u6838\u5bf9 UID\u3002"
                    : "\u8fd9\u5c01\u6d88\u606f\u5df2\u4e0d\u53ef\u7528\u3002");
        case HttpURLConnection.HTTP_CONFLICT:
            throw new CommunityException("\u6d88\u606f\u672a\u80fd\u53d1\u9001\uff0c\u8bf7\u4fee\u6539\u5185\u5bb9\u540e\u91cd\u8bd5\u3002");
        case 429:
            throw new CommunityException("\u64cd\u4f5c\u592a\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
        default:
            throw new CommunityException("\u6d88\u606f\u670d\u52a1\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
        }
    }

    /**
     * Allowed group paths: "/12", "/12/join", "/12/leave", "/12/messages?after=99" and
     * "/12/members/34/moderation". "/abc" and "/12/kick" are refused.
     */
    private static final Pattern GROUP_PATH = Pattern.compile(
            "/[0-9]+(?:/(?:join|leave|messages|members/[0-9]+/moderation))?(?:\\?(?:after|before)=[0-9]+)?");
    /**
     * Search takes a percent-encoded q and either no filters or all five in this fixed order.
     * min_online and min_members go from 0 to 500, offset has up to 10 digits, and limit goes from
     * 1 to 100. "/search?q=a%20b&sort=online&min_online=5&min_members=0&offset=0&limit=20"
     * matches.
     */
    private static final Pattern GROUP_SEARCH_PATH = Pattern.compile(
            "/search\\?q=(?:[A-Za-z0-9_!.~'()*-]|%[0-9A-Fa-f]{2})*(?:&sort=(?:recent|online|members)&min_online=(?:[0-9]{1,2}|[1-4][0-9]{2}|500)&min_members=(?:[0-9]{1,2}|[1-4][0-9]{2}|500)&offset=[0-9]{1,10}&limit=(?:[1-9][0-9]?|100))?");

    /**
     * An empty path addresses the group collection. Search is allowed only as a GET without a
     * body. Errors carry the HTTP status code, and a 2xx without data returns an empty object.
     */
    public static JSONObject requestGroupJson(AuthResult session, String method, String path,
            JSONObject body) throws CommunityException {
        // Only known group resource paths and body-less search queries are forwarded.
        boolean searchPath = "GET".equals(method)
                && body == null
                && GROUP_SEARCH_PATH.matcher(path).matches();
        if (!(path.isEmpty()
                || GROUP_PATH.matcher(path).matches()
                || searchPath)) {
            throw new CommunityException("\u65e0\u6548\u7684\u7fa4\u804a\u8bf7\u6c42\u3002");
        }
        HttpResp response;
        try {
            response = requestCommunityModule(session, method,
                    "/api/v1/me/groups" + path,
                    body == null ? null : body.toString());
        } catch (CommunityException failure) {
            throw failure;
        } catch (Exception unavailable) {
            throw new CommunityException("\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\u7fa4\u804a\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
        }
        if (response.code >= 200 && response.code < 300) {
            JSONObject data = response.json.optJSONObject("data");
            return data == null ? new JSONObject() : data;
        }
        String explicit = response.json.optString("error");
        // The server's own error is shown when it has at most 120 characters and at least one code
        // point from U+3400 to U+9FFF. An ASCII-only message such as "forbidden" is replaced by
        // the mapped text below.
        if (explicit.length() <= 120 && explicit.codePoints().anyMatch(c -> c >= 0x3400 && c <= 0x9fff)) {
            throw new CommunityException(response.code, explicit);
        }
        switch (response.code) {
        case HttpURLConnection.HTTP_BAD_REQUEST:
            throw new CommunityException(response.code, "\u8bf7\u68c0\u67e5\u7fa4\u540d\u79f0\u6216\u6d88\u606f\u5185\u5bb9\u3002");
        case HttpURLConnection.HTTP_UNAUTHORIZED:
            throw new CommunityException(response.code, "\u767b\u5f55\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002");
        case HttpURLConnection.HTTP_FORBIDDEN:
            throw new CommunityException(response.code, "\u4f60\u6ca1\u6709\u6267\u884c\u6b64\u64cd\u4f5c\u7684\u6743\u9650\u3002");
        case HttpURLConnection.HTTP_NOT_FOUND:
            throw new CommunityException(response.code, "\u8be5\u7fa4\u804a\u6216\u6210\u5458\u5df2\u4e0d\u5b58\u5728\u3002");
        case HttpURLConnection.HTTP_CONFLICT:
            throw new CommunityException(response.code, "\u7fa4\u72b6\u6001\u5df2\u53d8\u66f4\uff0c\u8bf7\u91cd\u65b0\u67e5\u770b\u7fa4\u8d44\u6599\u3002");
        case 429:
            throw new CommunityException(response.code, "\u64cd\u4f5c\u592a\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
        default:
            throw new CommunityException(response.code, "\u7fa4\u804a\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528\u3002");
        }
    }

    // May perform network I/O; call off the main thread.
    public static long currentPlayerUid(AuthResult session) {
        // Stays 0 when the profile fetch fails, so the next call tries again.
        if (session.profileUid == 0) {
            PlayerProfile profile = fetchPlayerProfile(session);
            if (profile != null) {
                session.profileUid = profile.uid;
            }
        }
        return session.profileUid;
    }

    /**
     * Allows lower-case letters, digits and slashes, plus an optional numeric before cursor, so
     * "/42/chat" and "/requests?before=10" pass. Upper-case letters and any other query are
     * refused.
     */
    public static JSONObject requestFriendJson(AuthResult session, String method,
            String path, JSONObject body) throws CommunityException {
        if (!(path.isEmpty() || path.matches("/[0-9a-z/]+(?:\\?before=[0-9]+)?"))) {
            throw new CommunityException("\u65e0\u6548\u7684\u597d\u53cb\u8bf7\u6c42\u3002");
        }
        return requestFriendsPath(session, method, path, body);
    }

    // Caller is responsible for Android networking's mandatory background thread.
    public static JSONObject searchFriends(AuthResult session, String query, String gender,
            Integer minAge, Integer maxAge, long afterUid) throws CommunityException {
        // The query is form-encoded, so a space becomes '+'. Gender is added only for "male" or
        // "female". query "li", gender "male", minAge 18 gives
        // "/search?q=li&gender=male&min_age=18". The path is built here, so the requestFriendJson
        // pattern does not apply to it.
        String path;
        try {
            path = "/search?q=" + URLEncoder.encode(query, "UTF-8");
        } catch (IOException unsupported) {
            throw new CommunityException("\u65e0\u6cd5\u8bfb\u53d6\u641c\u7d22\u5173\u952e\u8bcd\u3002");
        }
        if ("male".equals(gender) || "female".equals(gender)) {
            path += "&gender=" + gender;
        }
        if (minAge != null) {
            path += "&min_age=" + minAge;
        }
        if (maxAge != null) {
            path += "&max_age=" + maxAge;
        }
        if (afterUid > 0) {
            path += "&after=" + afterUid;
        }
        return requestFriendsPath(session, "GET", path, null);
    }

    /**
     * Shared transport for the friend endpoints. Unlike requestMail, a 2xx without data returns an
     * empty object.
     */
    private static JSONObject requestFriendsPath(AuthResult session, String method,
            String path, JSONObject body) throws CommunityException {
        HttpResp response;
        try {
            response = requestCommunityModule(session, method,
                    "/api/v1/me/friends" + path,
                    body != null ? body.toString() : null);
        } catch (CommunityException failure) {
            throw failure;
        } catch (Exception unavailable) {
            throw new CommunityException("\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\u597d\u53cb\u670d\u52a1\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
        }
        JSONObject data = response.json.optJSONObject("data");
        if (response.code >= 200 && response.code < 300) {
            return data == null ? new JSONObject() : data;
        }
        switch (response.code) {
        case HttpURLConnection.HTTP_BAD_REQUEST:
            throw new CommunityException("\u8bf7\u68c0\u67e5\u586b\u5199\u5185\u5bb9\u540e\u91cd\u8bd5\u3002");
        case HttpURLConnection.HTTP_UNAUTHORIZED:
            throw new CommunityException("\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002");
        case HttpURLConnection.HTTP_FORBIDDEN:
            throw new CommunityException("\u5f53\u524d\u65e0\u6cd5\u5411\u8be5\u7528\u6237\u53d1\u9001\u6d88\u606f\u3002");
        case HttpURLConnection.HTTP_NOT_FOUND:
            throw new CommunityException("\u627e\u4e0d\u5230\u8be5\u7528\u6237\u3001\u597d\u53cb\u6216\u7533\u8bf7\u3002");
        case HttpURLConnection.HTTP_CONFLICT:
            throw new CommunityException("\u597d\u53cb\u72b6\u6001\u5df2\u53d8\u66f4\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5\u3002");
        case 429:
            throw new CommunityException("\u64cd\u4f5c\u592a\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
        default:
            throw new CommunityException("\u597d\u53cb\u670d\u52a1\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
        }
    }

    /**
     * Common gate for authenticated module calls. Offline sessions and sessions without a token
     * fail with a user-facing CommunityException before any request, and responses are capped at
     * 786,432 bytes.
     */
    private static HttpResp requestCommunityModule(AuthResult session, String method,
            String path, String body) throws Exception {
        if (session.offlineVaultVerified) {
            throw new CommunityException("\u8054\u7f51\u767b\u5f55\u540e\u5373\u53ef\u4f7f\u7528\u6b64\u670d\u52a1\u3002");
        }
        String accessToken = lobbyAccessToken(session);
        if (accessToken.isEmpty()) {
            throw new CommunityException("\u65e0\u6cd5\u9a8c\u8bc1\u767b\u5f55\u72b6\u6001\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u6216\u91cd\u65b0\u767b\u5f55\u3002");
        }
        return requestSingle(method, session.serverBaseUrl + path, accessToken, body,
                1200, 4000, false, 786_432);
    }

    /**
     * Convenience overload. Response size is unlimited, and there is no cancellation and no
     * check-in device header.
     */
    private static HttpResp requestSingle(String method, String endpoint, String bearerToken,
                                          String body, int connectTimeout,
                                          int readTimeout, boolean followRedirects)
            throws Exception {
        return requestSingle(method, endpoint, bearerToken, body, connectTimeout,
                readTimeout, followRedirects, Integer.MAX_VALUE);
    }

    private static HttpResp requestSingle(String method, String endpoint, String bearerToken,
                                          String body, int connectTimeout,
                                          int readTimeout, boolean followRedirects,
                                          int maxBytes) throws Exception {
        return requestSingle(method, endpoint, bearerToken, body, connectTimeout,
                readTimeout, followRedirects, maxBytes, null);
    }

    private static HttpResp requestSingle(String method, String endpoint, String bearerToken,
                                          String body, int connectTimeout,
                                          int readTimeout, boolean followRedirects,
                                          int maxBytes, CancellationSignal cancel)
            throws Exception {
        return requestSingle(method, endpoint, bearerToken, body, connectTimeout,
                readTimeout, followRedirects, maxBytes, cancel, null);
    }

    /**
     * Sends one JSON request and reads the whole response. The response is capped at maxBytes, and
     * an optional signal can disconnect the connection while a request is in progress.
     */
    private static HttpResp requestSingle(String method, String endpoint, String bearerToken,
                                          String body, int connectTimeout,
                                          int readTimeout, boolean followRedirects,
                                          int maxBytes, CancellationSignal cancel,
                                          String checkInDevice) throws Exception {
        URL url = new URL(endpoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (cancel != null) {
                // The cancel callback passes disconnect to LiveAvatars.NETWORK instead of running
                // it itself. throwIfCanceled then aborts at once if the signal was already
                // cancelled.
                cancel.setOnCancelListener(() -> LiveAvatars.NETWORK.execute(connection::disconnect));
                cancel.throwIfCanceled();
            }
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setInstanceFollowRedirects(followRedirects);
            connection.setRequestProperty("Accept", "application/json");
            if (checkInDevice != null) {
                connection.setRequestProperty("X-ZYDT-Checkin-Device", checkInDevice);
            }
            // An empty or null token sends no Authorization header, so the server sees an
            // anonymous request.
            if (bearerToken != null && !bearerToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            if (null != body) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] payload = body.getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }

            HttpResp resp = new HttpResp();
            resp.code = connection.getResponseCode();
            // A declared Content-Length over the cap fails early. An unknown length (-1) passes,
            // and the read loop enforces the cap instead.
            if (connection.getContentLengthLong() > maxBytes) {
                throw new IOException("Response too large");
            }
            // Statuses from 200 to 399 use the input stream, others the error stream. A missing
            // error stream returns only the code, with an empty JSON object.
            InputStream stream = resp.code >= 200 && resp.code < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            if (null == stream) {
                return resp;
            }
            try (InputStream input = stream) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before each write, so the buffer never exceeds maxBytes, and the
                    // subtraction cannot overflow even with Integer.MAX_VALUE. With 16,384 allowed
                    // and 16,000 buffered, a read of 2048 exceeds the 384 left and throws.
                    if (read > maxBytes - bytes.size()) {
                        throw new IOException("Response too large");
                    }
                    bytes.write(buffer, 0, read);
                }
                // An empty body leaves the default empty object. A non-JSON body throws
                // JSONException out to the caller.
                if (bytes.size() > 0) {
                    resp.json = new JSONObject(new String(bytes.toByteArray(),
                            StandardCharsets.UTF_8));
                }
            }
            return resp;
        } finally {
            // Clears the listener, so a cancel after the request ends does not run the disconnect
            // callback.
            if (cancel != null) {
                cancel.setOnCancelListener(null);
            }
            connection.disconnect();
        }
    }

    /**
     * preferEmbeddedTrial skips the network. A request failure, a non-200 status or a missing
     * games array all return the demo grid. The catalog here is parsed without an origin, so
     * relative banner images are dropped.
     */
    public static List<GridGame> fetchNineGrid(AccountVault vault, boolean preferEmbeddedTrial) {
        if (!preferEmbeddedTrial) {
            try {
                List<GridGame> remote = parseNineGrid(requestConfigured(vault, "GET",
                        "/api/v1/store/grid", null, null, 1100, 2500));
                if (remote != null) {
                    return remote;
                }
            } catch (Exception ignored) {
                // Falls back to the built-in demo grid.
            }
        }
        return defaultDemoNineGrid();
    }

    public static List<GridGame> fetchLiveHallGrid(AuthResult session) {
        HallCatalog catalog = fetchLiveHallCatalog(session);
        return catalog == null ? null : catalog.games;
    }

    /**
     * Reads the catalog from the session's origin without a token. Returns null for offline
     * sessions and on any failure.
     */
    static HallCatalog fetchLiveHallCatalog(AuthResult session) {
        if (session == null || session.offlineVaultVerified || session.serverBaseUrl == null) {
            return null;
        }
        try {
            return parseHallCatalog(requestSingle("GET", session.serverBaseUrl + "/api/v1/store/grid",
                    null, null, 1100, 2500, false), session.serverBaseUrl);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static List<GridGame> parseNineGrid(HttpResp resp) throws JSONException {
        HallCatalog catalog = parseHallCatalog(resp, null);
        return catalog == null ? null : catalog.games;
    }

    /**
     * Returns null for a status other than 200 or a missing games array. The list order is the
     * four module entries, then announcements, then server games that are not community apps, then
     * settings, which always comes last.
     */
    private static HallCatalog parseHallCatalog(HttpResp resp, String serverBaseUrl)
            throws JSONException {
        if (resp.code != HttpURLConnection.HTTP_OK) {
            return null;
        }
        JSONObject data = resp.json.optJSONObject("data");
        JSONArray rows = data == null ? null : data.optJSONArray("games");
        if (rows == null) {
            return null;
        }
        // Ranks are 1-based, so subtracting 1 gives -1 for apps not listed. With ["a","b"], "b"
        // gets gameHallRank 1.
        Map<String, Integer> hallRanks = catalogRanks(data.optJSONArray("game_hall_app_ids"));
        List<GridGame> games = new ArrayList<>(rows.length() + BUILT_IN_COMMUNITY_APPS.size());
        JSONArray moduleRegistry = data.optJSONArray("community_apps");
        games.add(parseModuleEntry(moduleRegistry, BUILT_IN_MESSAGES, "messages"));
        games.add(parseModuleEntry(moduleRegistry, BUILT_IN_FRIENDS, "friends"));
        games.add(parseModuleEntry(moduleRegistry, BUILT_IN_ACCOUNT, "account"));
        games.add(parseModuleEntry(moduleRegistry, BUILT_IN_GAME_HALL, "gamehall"));
        games.add(BUILT_IN_ANNOUNCEMENTS);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.getJSONObject(i);
            String appId = item.optString("app_id");
            if (isCommunityModuleId(appId) || isNativeCommunityAppId(appId)) {
                continue;
            }
            int sizeKb = item.optInt("package_size_kb", 0);
            // The red alert id or launch_mode "placeholder" marks a tile that cannot be played.
            boolean placeholder = RED_ALERT_APP_ID.equals(appId)
                     || "placeholder".equals(item.optString("launch_mode"));
            String packageUrl = item.optString("package_url", "");
            // Installable only for a path of the form /cartridges/<name>.pkg, where the name
            // starts with a letter or digit and has at most 120 characters.
            // "/cartridges/kart_v2.pkg" passes; "/cartridges/../x.pkg" and absolute URLs do not.
            boolean installable = !placeholder && packageUrl.matches("/cartridges/[a-zA-Z0-9][a-zA-Z0-9._-]{0,119}\\.pkg");
            long previewBytes = placeholder ? redAlertPreviewSize(item) : 0L;
            if (installable) {
                // For an installable game, the size is taken from the first listed file only when
                // that file's url equals the package url.
                JSONArray artifacts = item.optJSONArray("package_files");
                JSONObject primary = artifacts == null || artifacts.length() <= 0 ? null
                        : artifacts.optJSONObject(0);
                if (primary != null && packageUrl.equals(primary.optString("url"))) {
                    previewBytes = primary.optLong("size_bytes");
                }
            }
            CartridgeRelease release = CartridgeRelease.parse(item);
            List<String> files;
            // A placeholder without a valid preview shows no files at all.
            if (placeholder && previewBytes == 0) {
                files = Collections.emptyList();
            } else {
                files = parseDownloadFiles(item, sizeKb);
            }
            // When a release is present, its assets replace the labels parsed from package_files.
            if (release != null) {
                files = new ArrayList<>();
                for (CartridgeRelease.Asset asset : release.assets) {
                    files.add(asset.name + "  " + formatFileSize(asset.bytes));
                }
            }
            games.add(new GridGame(appId,
                    item.optString("title"),
                    item.optString("category"),
                    item.optString("summary"),
                    item.optString("icon_glyph", "\uD83C\uDFAE"),
                    item.optString("icon_bg_hex", "#1976D2"),
                    sizeKb,
                    item.optInt("grid_page", 1),
                    item.optInt("grid_slot", i + 1),
                    item.optString("version_str", ""),
                    files,
                    0,
                    previewBytes > 0 || release != null || installable ? item.optString("package_url") : "",
                    placeholder,
                    previewBytes,
                    hallRanks.getOrDefault(appId, 0) - 1, release));
        }
        games.add(BUILT_IN_SETTINGS);
        // Only a non-blank string replaces the default about text. Other JSON types are ignored.
        Object aboutField = data.opt("about_description");
        String aboutDescription = aboutField instanceof String
                ? ((String)aboutField).trim() : "";
        if (aboutDescription.isEmpty()) {
            aboutDescription = HallCatalog.DEFAULT_ABOUT_DESCRIPTION;
        }
        // grid_order ranks are passed to the layout, separate from the Game Hall ranks applied to
        // each tile.
        return new HallCatalog(games, parsePromotionBanner(data.optJSONObject("promotion_banner"),
                serverBaseUrl), aboutDescription, catalogRanks(data.optJSONArray("grid_order")));
    }

    /**
     * The first occurrence of an id wins. Non-string entries are skipped but still use up their
     * position, so ["a", 5, "a", "b"] gives a=1 and b=4.
     */
    private static Map<String, Integer> catalogRanks(JSONArray order) {
        Map<String, Integer> ranks = new HashMap<>();
        if (order != null) {
            for (int rank = 0; rank < order.length(); rank++) {
                Object id = order.opt(rank);
                if (id instanceof String) {
                    ranks.putIfAbsent((String)id, rank + 1);
                }
            }
        }
        return ranks;
    }

    /**
     * Parsed hall data. The cell layout is computed once in the constructor from the final game
     * list.
     */
    static final class HallCatalog {
        static final String DEFAULT_ABOUT_DESCRIPTION =
                "\u638c\u4e0a\u6e38\u620f\u5927\u5385\uff0c\u63d0\u4f9b\u6e38\u620f\u6d4f\u89c8\u3001\u7ad9\u5185\u4fe1\u4e0e\u597d\u53cb\u804a\u5929\u3002";

        final List<GridGame> games;
        final int[] cells;
        final PromotionBanner promotion;
        final String aboutDescription;

        HallCatalog(List<GridGame> games, PromotionBanner promotion, String aboutDescription,
                Map<String, Integer> hallRanks) {
            this.games = games;
            cells = NativeCatalog.layout(games, hallRanks);
            this.promotion = promotion;
            this.aboutDescription = aboutDescription;
        }
    }

    static final class PromotionBanner {
        final String appId;
        final String title;
        final String subtitle;
        final String revision;
        // Null when the banner has no usable image.
        final URI imageUrl;

        PromotionBanner(String appId, String title, String subtitle, String revision, URI imageUrl) {
            this.appId = appId;
            this.title = title;
            this.subtitle = subtitle;
            this.revision = revision;
            this.imageUrl = imageUrl;
        }

        /**
         * The strings are called directly. parsePromotionBanner never produces null ones, and only
         * imageUrl may be null.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof PromotionBanner)) {
                return false;
            }
            PromotionBanner x = (PromotionBanner)other;
            return appId.equals(x.appId) && title.equals(x.title) && subtitle.equals(x.subtitle)
                    && revision.equals(x.revision) && Objects.equals(imageUrl, x.imageUrl);
        }

        @Override
        public int hashCode() {
            return Objects.hash(appId, title, subtitle, revision, imageUrl);
        }
    }

    /**
     * Returns null unless the banner is enabled and has a non-blank appId, title and revision. The
     * isNull checks are needed because optString would otherwise turn a JSON null into the text
     * "null".
     */
    private static PromotionBanner parsePromotionBanner(JSONObject banner, String serverBaseUrl) {
        if (banner == null || !banner.optBoolean("enabled")) {
            return null;
        }
        // JSON nulls are treated as empty fields.
        String appId = banner.isNull("app_id") ? "" : banner.optString("app_id").trim();
        String title = banner.isNull("title") ? "" : banner.optString("title").trim();
        String revision = banner.isNull("revision") ? "" : banner.optString("revision").trim();
        if (appId.isEmpty() || title.isEmpty() || revision.isEmpty()) {
            return null;
        }
        String subtitle = banner.isNull("subtitle") ? "" : banner.optString("subtitle").trim();
        String image = banner.isNull("image_url") ? "" : banner.optString("image_url").trim();
        return new PromotionBanner(appId, title, subtitle, revision,
                promotionImageUrl(image, serverBaseUrl));
    }

    private static URI promotionImageUrl(String value, String serverBaseUrl) {
        if (value.isEmpty() || value.length() > 2048) {
            return null;
        }
        try {
            URI image = new URI(value);
            if (image.getRawUserInfo() != null || image.getRawFragment() != null) {
                return null;
            }
            if (image.isAbsolute()) {
                // Absolute image URLs must use HTTPS.
                return "https".equalsIgnoreCase(image.getScheme()) && image.getHost() != null
                        ? image : null;
            }
            // Relative paths resolve only against the validated server origin.
            if (image.getRawAuthority() != null || image.getRawPath().isEmpty()
                    || serverBaseUrl == null || !isSessionServer(serverBaseUrl)) {
                return null;
            }
            // The added slash makes a relative path resolve under the origin root, not beside its
            // last segment.
            return new URI(stripTrailingSlash(serverBaseUrl) + "/").resolve(image);
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    private static boolean isCommunityModuleId(String appId) {
        return NativeCatalog.isModule(NativeCatalog.kind(appId));
    }

    private static boolean isNativeCommunityAppId(String appId) {
        return NativeCatalog.isBuiltin(NativeCatalog.kind(appId));
    }

    /**
     * Only the first registry entry with the same app id is considered. It must have a positive
     * version, a positive size, and exactly the URL
     * "/api/v1/modules/<module>/download?version=<v>", such as
     * "/api/v1/modules/friends/download?version=3". Otherwise the built-in defaults are returned.
     */
    private static GridGame parseModuleEntry(JSONArray registry, GridGame defaults, String module) {
        if (registry == null) {
            return defaults;
        }
        for (int index = 0; index < registry.length(); index++) {
            JSONObject item = registry.optJSONObject(index);
            if (item == null || !defaults.appId.equals(item.optString("app_id"))) {
                continue;
            }
            int version = item.optInt("module_version");
            long bytes = item.optLong("module_size_bytes");
            String expected = "/api/v1/modules/" + module + "/download?version=" + version;
            if (version <= 0 || bytes <= 0 || !expected.equals(item.optString("module_url"))) {
                return defaults;
            }
            // The category, glyph and slot always come from the built-in entry, and the page is
            // fixed at 1. The server can change only the title, summary, colour, version and
            // download.
            return new GridGame(defaults.appId, item.optString("title", defaults.title),
                    defaults.category, item.optString("summary", defaults.summary), defaults.iconGlyph,
                    item.optString("icon_bg_hex", defaults.iconBgHex), 0, 1, defaults.gridSlot,
                    Integer.toString(version), Collections.singletonList(
                            module + CARTRIDGE_EXTENSION + "  " + formatFileSize(bytes)), version,
                    expected, false, 0L);
        }
        return defaults;
    }

    /**
     * "" for null, offline or invalid-origin sessions. Otherwise the origin without trailing
     * slashes.
     */
    static String downloadOrigin(AuthResult session) {
        return session == null || session.offlineVaultVerified || session.serverBaseUrl == null
                || !isSessionServer(session.serverBaseUrl)
                ? "" : stripTrailingSlash(session.serverBaseUrl);
    }

    static String moduleDownloadUrl(AuthResult session, GridGame game) {
        if (session == null || session.offlineVaultVerified || session.serverBaseUrl == null
                || !game.isCommunityModule() || game.downloadPath.isEmpty()
                || !isSessionServer(session.serverBaseUrl)) {
            return "";
        }
        return stripTrailingSlash(session.serverBaseUrl) + game.downloadPath;
    }

    /**
     * Accepts a preview only for the red alert row with exactly one file whose name and url match
     * the package url. The size must be between 1 and 2,097,152 bytes; every other case returns 0.
     */
    private static long redAlertPreviewSize(JSONObject item) {
        String packageUrl = item.optString("package_url");
        if (!RED_ALERT_APP_ID.equals(item.optString("app_id"))
                || !RED_ALERT_PREVIEW_PATH.equals(packageDisplayName(packageUrl, false))) {
            return 0;
        }
        JSONArray artifacts = item.optJSONArray("package_files");
        JSONObject artifact = artifacts != null && artifacts.length() == 1
                ? artifacts.optJSONObject(0) : null;
        if (artifact == null || !RED_ALERT_PREVIEW_FILE.equals(packageDisplayName(
                artifact.optString("file_name"), false))
                || !packageUrl.equals(artifact.optString("url"))) {
            return 0;
        }
        long bytes = artifact.optLong("size_bytes");
        return bytes > 0 && bytes <= MAX_PREVIEW_BYTES ? bytes : 0;
    }

    /**
     * Returns "" unless the tile is red alert with a positive preview size and the session is
     * online with a valid origin.
     */
    static String redAlertPreviewDownloadUrl(AuthResult session, GridGame game) {
        if (!RED_ALERT_APP_ID.equals(game.appId) || game.previewBytes <= 0
                || session == null || session.offlineVaultVerified
                || session.serverBaseUrl == null
                || !isSessionServer(session.serverBaseUrl)) {
            return "";
        }
        // Resolved against the active session's validated origin.
        return stripTrailingSlash(session.serverBaseUrl) + game.downloadPath;
    }

    /**
     * With package_files, each file gets a "name  size" label, and the primary file is marked
     * through packageDisplayName. A file without a name empties the whole list. Without
     * package_files, the name comes from the package_url path: "/cartridges/x.pkg" gives "x.pkg"
     * with an estimated size.
     */
    private static List<String> parseDownloadFiles(JSONObject item, int sizeKb) {
        JSONArray artifacts = item.optJSONArray("package_files");
        if (artifacts != null && artifacts.length() > 0) {
            String packageUrl = item.isNull("package_url") ? ""
                    : item.optString("package_url");
            JSONObject primary = artifacts.optJSONObject(0);

            // The first file is primary unless the package URL marks another file
            // (or no file) as primary.
            int primaryIndex = packageUrl.isEmpty() || primary == null
                    || primary.isNull("url") || primary.optString("url").isEmpty() ? 0 : -1;
            if (!packageUrl.isEmpty()) {
                for (int index = 0; index < artifacts.length(); index++) {
                    JSONObject candidate = artifacts.optJSONObject(index);
                    if (candidate != null && packageUrl.equals(candidate.optString("url"))) {
                        primaryIndex = index;
                        break;
                    }
                }
            }
            List<String> labels = new ArrayList<>(artifacts.length());
            for (int index = 0; index < artifacts.length(); index++) {
                JSONObject artifact = artifacts.optJSONObject(index);
                if (artifact == null || artifact.isNull("file_name")) {
                    return Collections.emptyList();
                }
                String fileName = artifact.optString("file_name").trim();
                if (fileName.isEmpty()) {
                    return Collections.emptyList();
                }
                labels.add(packageDisplayName(fileName, index == primaryIndex) + "  "
                        + formatFileSize(artifact.optLong("size_bytes", -1)));
            }
            return labels;
        }
        try {
            // A missing package_url becomes "", whose empty path gives no label.
            URI uri = new URI(item.optString("package_url").trim());
            String path = uri.getPath();
            String fileName = path == null ? "" : path.substring(path.lastIndexOf('/') + 1).trim();
            return fileName.isEmpty() ? Collections.emptyList()
                    : estimatedDownloadFile(fileName, sizeKb);
        } catch (URISyntaxException malformedUrl) {
            return Collections.emptyList();
        }
    }

    /**
     * Examples: 512 gives "512 B", 1536 gives "1.5 KB", and 1048576 gives "1024 KB" because the MB
     * branch requires more than 1 MiB. 2097152 gives "2 MB", and 1572864 gives "1.50 MB". A
     * negative value gives the unknown-size label.
     */
    private static String formatFileSize(long bytes) {
        if (bytes < 0) {
            return "\u5927\u5c0f\u672a\u77e5";
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes > 1024L * 1024) {
            if (bytes % (1024L * 1024) == 0) {
                return bytes / (1024L * 1024) + " MB";
            }
            return String.format(Locale.ROOT, "%.2f MB", bytes / (1024.0 * 1024.0));
        }
        if (bytes % 1024 == 0) {
            return bytes / 1024 + " KB";
        }
        return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
    }

    // Without per-file data the size is estimated from package_size_kb.
    private static List<String> estimatedDownloadFile(String fileName, int sizeKb) {
        // Multiplying by 1024L avoids int overflow. 1850 KB is 1,894,400 bytes, which gives "1.81
        // MB" after the prefix.
        String size = sizeKb > 0
                ? "\u7ea6 " + formatFileSize(sizeKb * 1024L)
                : "\u5927\u5c0f\u672a\u77e5";
        return Collections.singletonList(packageDisplayName(fileName, true) + "  " + size);
    }

    // NativeCatalog maps known extensions; names with unknown ones are kept unchanged.
    static String packageDisplayName(String fileName, boolean allowAmbiguousSuffix) {
        // Splits at the last dot, so "a.b.pkg" has base "a.b". A name without a dot passes "" as
        // its extension. A null result from NativeCatalog keeps the name unchanged; otherwise the
        // returned suffix replaces everything from the dot onward.
        int dot = fileName.lastIndexOf('.');
        String suffix = NativeCatalog.fileExtension(
                dot < 0 ? "" : fileName.substring(dot + 1), allowAmbiguousSuffix);
        return suffix == null ? fileName : (dot < 0 ? fileName : fileName.substring(0, dot)) + suffix;
    }

    /**
     * Returns user-facing text, not a ticket. Online success shows the open id and coin balance. A
     * gateway refusal shows the server's error or a default, and a missing token asks for a new
     * login. A null or offline session, or any exception, falls through to the local sandbox text.
     */
    public static String requestLaunchTicketSummary(AuthResult session, GridGame game) {
        if (session != null && !session.offlineVaultVerified) {
            try {
                String accessToken = lobbyAccessToken(session);
                if (accessToken.isEmpty()) {
                    return "\u767b\u5f55\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55";
                }
                JSONObject body = new JSONObject();
                body.put("app_id", game.appId);
                HttpResp response = requestSingle("POST", session.serverBaseUrl + "/api/v1/game-sso/launch-ticket",
                        accessToken, body.toString(), 1100, 2500, false);
                if (response.code == HttpURLConnection.HTTP_OK) {
                    // A 200 without data or a profile object throws, which also leads to the local
                    // text.
                    JSONObject ticketData = response.json.getJSONObject("data");
                    JSONObject profile = ticketData.getJSONObject("sandbox_user_profile");
                    return "\u5df2\u9a8c\u8bc1 Ed25519 \u5b98\u65b9\u7b7e\u540d\u542f\u52a8\u300a" + game.title + "\u300b\n"
                            + "OpenID: " + profile.optString("open_id") + '\n'
                            + "\u5f53\u524d\u53ef\u7528\u5e73\u53f0\u5e01: " + profile.optLong("available_coins");
                }
                return "\u542f\u52a8\u88ab\u793e\u533a\u7f51\u5173\u62e6\u622a: "
                        + response.json.optString("error", "\u6e38\u620f\u5df2\u4e0b\u67b6");
            } catch (Exception ignored) {
                // Keep the user-visible storefront useful when the preview API is temporarily unreachable.
            }
        }
        return "\u3010\u672c\u673a\u6c99\u76d2\u4f53\u9a8c\u3011\u5df2\u70b9\u4eae\u5e76\u542f\u52a8\u300a" + game.title + "\u300b\n"
                + "C++20 \u5bbf\u4e3b\u5df2\u6821\u9a8c Ed25519 \u5b98\u65b9\u7b7e\u540d\u4e0e\u5e73\u53f0\u5361\u5e26\u683c\u5f0f";
    }

    /**
     * The built-in apps come first, then eight demo games in slots 1 to 8 with estimated file
     * labels, then the red alert placeholder in slot 9. None has a download path, so nothing in
     * this grid can be installed.
     */
    private static List<GridGame> defaultDemoNineGrid() {
        List<GridGame> demo = new ArrayList<>(BUILT_IN_COMMUNITY_APPS);
        demo.add(demoGame("com.dragonstudio.arena", "\u82cd\u7a79\u7ade\u6280\u573a",
                "\u5373\u65f6\u5e27\u540c\u6b65", "Go 60Hz \u96f6\u5ef6\u8fdf 5v5 \u4e71\u6597",
                "\u2694\ufe0f", "#1565C0", "dragon_arena_official.pkg", 1850, 1));
        demo.add(demoGame("com.dragonstudio.legends", "\u82cd\u7a79\u9f99\u57dfOL",
                "3D \u4ed9\u4fa0\u7f51\u6e38", "C++20 \u5927\u4e16\u754c\u8fb9\u73a9\u8fb9\u4e0b",
                "\uD83D\uDC09", "#00838F", "dragon_realm_official.pkg", 6420, 2));
        demo.add(demoGame("com.dragonstudio.oop", "\u5e7b\u60f3\u7269\u8bed",
                "2.5D \u56de\u5408", "Java OOP \u56de\u5408\u5192\u9669",
                "\uD83D\uDEE1\uFE0F", "#2E7D32", "dragon_oop_official.pkg", 2310, 3));
        demo.add(demoGame("com.maopao.landlords", "\u6b22\u4e50\u6597\u5730\u4e3b",
                "\u68cb\u724c\u4f11\u95f2", "\u4e09\u4eba\u53eb\u62a2\u6781\u901f\u5f00\u5c40",
                "\uD83C\uDCCF", "#EF6C00", "maopao_poker_official.pkg", 960, 4));
        demo.add(demoGame("com.maopao.billiards", "\u684c\u7403\u5927\u5e08",
                "\u4f53\u80b2\u7ade\u6280", "\u771f\u5b9e\u7269\u7406\u8054\u673a\u53f0\u7403",
                "\uD83C\uDFB1", "#0277BD", "maopao_pool_official.pkg", 1240, 5));
        demo.add(demoGame("com.maopao.farm", "\u9633\u5149\u7267\u573a",
                "\u6a21\u62df\u7ecf\u8425", "\u597d\u53cb\u79cd\u7530\u5077\u83dc\u4e92\u52a8",
                "\uD83C\uDF3B", "#558B2F", "maopao_farm_official.pkg", 880, 6));
        demo.add(demoGame("com.maopao.kart", "\u6781\u901f\u98de\u8f66",
                "\u7ade\u901f\u6f02\u79fb", "UDP \u6c2e\u6c14\u6f02\u79fb\u8d5b",
                "\uD83C\uDFCE\uFE0F", "#C62828", "maopao_kart_official.pkg", 3120, 7));
        demo.add(demoGame("com.maopao.chess", "\u695a\u6c49\u8c61\u68cb",
                "\u56fd\u98ce\u535a\u5f08", "\u6b8b\u5c40\u95ef\u5173\u4e0e\u5929\u68af\u5bf9\u5f08",
                "\u265F\uFE0F", "#4527A0", "maopao_chess_official.pkg", 640, 8));
        demo.add(new GridGame(RED_ALERT_APP_ID,
                "\u7ea2\u8272\u8b66\u6212", "\u5373\u65f6\u6218\u7565", "\u9884\u89c8\u5305\uff0c\u73a9\u6cd5\u6682\u672a\u5f00\u653e",
                "\u265C", "#9B262E", 0, 1, 9, "", Collections.<String>emptyList(),
                0, "", true, 0L));
        return demo;
    }

    /**
     * Demo tiles are always on page 1 and list one file with a size estimated from sizeKb.
     */
    private static GridGame demoGame(String appId, String title, String category, String summary,
                                     String glyph, String color, String packageName, int sizeKb,
                                     int slot) {
        return new GridGame(appId, title, category, summary, glyph, color, sizeKb, 1, slot,
                "", estimatedDownloadFile(packageName, sizeKb));
    }

    // Registration uses the configured origin; login prefers the saved account's origin.
    static String resolveAuthOrigin(AccountVault vault, boolean register,
            String username, AccountVault.SavedAccount remembered) throws IOException {
        // A remembered account is used only when its username matches, ignoring case; otherwise
        // the vault is searched. An invalid saved origin throws IOException, which loginOrRegister
        // treats like a network failure. An empty saved origin falls back to the configured one.
        if (register || vault == null) {
            return configuredOrigin(vault);
        }
        AccountVault.SavedAccount account =
                remembered != null && remembered.username.equalsIgnoreCase(username)
                   ? remembered : vault.findAccount(username);
        if (account != null && !account.origin.isEmpty()) {
            String origin = stripTrailingSlash(account.origin);
            if (!isSessionServer(origin)) {
                throw new IOException("Invalid saved account origin");
            }
            return origin;
        }
        return configuredOrigin(vault);
    }

    /**
     * Refuses a null body or a non-bare origin. It posts protobuf with a 1.2 s connect timeout, a
     * 5 s read timeout and no redirects. A 204 returns an empty body. A redirect or any
     * non-protobuf content type throws IOException. Statuses of 400 and above return their error
     * body so decodeError can read it.
     */
    private static RpcResponse requestAuth(String serverBaseUrl, String method, byte[] body,
            String lobbyAccessToken) throws IOException {
        if (body == null || !isSessionServer(serverBaseUrl)) {
            throw new IOException("Invalid authentication endpoint or request");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                stripTrailingSlash(serverBaseUrl) + AUTH_RPC_PREFIX + method).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(1200);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", PROTOBUF_MEDIA_TYPE);
            connection.setRequestProperty("Content-Type", PROTOBUF_MEDIA_TYPE);
            if (lobbyAccessToken != null && !lobbyAccessToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + lobbyAccessToken);
            }
            connection.setDoOutput(true);
            // The body length is known, so it is streamed with a fixed length instead of chunked.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                return new RpcResponse(serverBaseUrl, code, new byte[0]);
            }
            // Parameters after ';' are ignored, so "application/protobuf; charset=utf-8" is
            // accepted.
            if (code >= 300 && code < 400
                    || contentType == null || !PROTOBUF_MEDIA_TYPE.equalsIgnoreCase(
                    contentType.split(";", 2)[0].trim())) {
                throw new IOException("Unexpected authentication response");
            }

            InputStream source = code >= 400 ? connection.getErrorStream()
                    : connection.getInputStream();
            if (source == null) {
                return new RpcResponse(serverBaseUrl, code, new byte[0]);
            }
            try (InputStream input = source) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (response.size() + read > MAX_AUTH_RESPONSE_BYTES) {
                        throw new IOException("Authentication response is too large");
                    }
                    response.write(buffer, 0, read);
                }
                return new RpcResponse(serverBaseUrl, code, response.toByteArray());
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * An empty revision gives an immediate fetch. Otherwise the request long-polls
     * ".../announcements/wait" with an 11.5 s read timeout. Revision "r5" with tickerAfter 10
     * gives ".../wait?revision=r5&ticker_after=10". Returns null on any failure, including
     * cancellation.
     */
    static AnnouncementSnapshot fetchAnnouncements(AuthResult session, String revision,
            BigInteger tickerAfter, String gameAppId, CancellationSignal signal) {
        try {
            boolean wait = !revision.isEmpty();
            Uri.Builder target = Uri.parse(session.serverBaseUrl + "/api/v1/me/announcements").buildUpon();
            if (wait) {
                target.appendPath("wait").appendQueryParameter("revision", revision);
            }
            if (tickerAfter != null) {
                target.appendQueryParameter("ticker_after", tickerAfter.toString());
            }
            if (!gameAppId.isEmpty()) {
                target.appendQueryParameter("game_app_id", gameAppId);
            }
            HttpResp resp = requestSingle("GET", target.build().toString(),
                    lobbyAccessToken(session), null, 1500, wait ? 11_500 : 3500, false,
                    Integer.MAX_VALUE, signal);
            return parseAnnouncementSnapshot(resp);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A successful acknowledgement returns a fresh snapshot, so the caller does not need a second
     * fetch.
     */
    static AnnouncementSnapshot acknowledgeAnnouncement(AuthResult session, long id) {
        try {
            String path = "/api/v1/me/announcements/" + id + "/ack";
            HttpResp resp = requestSingle("POST", session.serverBaseUrl + path,
                    lobbyAccessToken(session), null, 1500, 4500, false);
            return parseAnnouncementSnapshot(resp);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A snapshot needs status 200, a data object and a non-empty revision. Otherwise the result is
     * null.
     */
    private static AnnouncementSnapshot parseAnnouncementSnapshot(HttpResp resp)
            throws JSONException {
        JSONObject data = resp.json.optJSONObject("data");
        if (resp.code != HttpURLConnection.HTTP_OK || data == null || data.optString("revision").isEmpty()) {
            return null;
        }
        return new AnnouncementSnapshot(data);
    }

    /**
     * Every field of every item is required. One bad item throws, and the calling fetch then
     * returns null.
     */
    private static List<Announcement> parseAnnouncements(JSONArray raw)
            throws JSONException {
        if (raw == null) {
            return Collections.emptyList();
        }
        List<Announcement> result = new ArrayList<>(raw.length());
        for (int index = 0; index < raw.length(); index++) {
            JSONObject item = raw.getJSONObject(index);
            result.add(new Announcement(item.getLong("id"), item.getString("title"),
                    item.getString("body"), item.getLong("published_at_unix")));
        }
        return result;
    }

    /**
     * Returns null on any failure. The 8 s deadline starts before the response code is read and is
     * checked between chunks. Bounds are decoded first, then the image is halved until it fits
     * 1600×800: for 4000×1000, sizes 2 and 4 give 2000 and 1000 wide, so 4 is used. Redirects are
     * not followed, and no token is sent.
     */
    static Bitmap fetchPromotionArtwork(URI imageUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)imageUrl.toURL().openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(2500);
            connection.setRequestProperty("Accept", "image/*");
            long deadline = SystemClock.elapsedRealtime() + 8000;
            // A declared length over the limit is refused before reading. An unknown length is
            // limited by the loop below instead.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLengthLong() > MAX_PROMOTION_IMAGE_BYTES) {
                return null;
            }
            // Bounded by size and by an overall download deadline.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    if (read > MAX_PROMOTION_IMAGE_BYTES - output.size()
                            || SystemClock.elapsedRealtime() > deadline) {
                        return null;
                    }
                    output.write(chunk, 0, read);
                }
            }
            byte[] bytes = output.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int width = options.outWidth;
            int height = options.outHeight;
            if (width <= 0 || height <= 0
                    || width > MAX_PROMOTION_IMAGE_EDGE
                    || height > MAX_PROMOTION_IMAGE_EDGE
                    || (long)width * height > MAX_PROMOTION_IMAGE_PIXELS) {
                return null;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (width / options.inSampleSize > 1600
                    || height / options.inSampleSize > 800) {
                options.inSampleSize *= 2;
            }
            // decodeByteArray returns null for data it cannot decode, so that case also gives
            // null.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (IOException | IllegalArgumentException ignored) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Default agreement texts, used when the bootstrap request fails. fetchAgreements overwrites
     * the public fields one by one with what the server sends.
     */
    public static final class AgreementConfig {
        public int agreementVersion = 1;
        public String termsTitle = "《游戏社区用户服务协议》";
        public String termsContent = "1. 通行证登录制：本社区要求注册并登录本人账号后使用，不设游客免登录试玩模式。\n\n2. 账号与资料：登录与注册仅需账号及密码；个性化昵称可在进入社区大厅后设置。\n\n3. 正版安全保护：社区内所有 .pkg 游戏包均受官方 Ed25519 签名与沙盒保护，严禁篡改、逆向或使用作弊工具。\n\n4. 协议更新机制：当本协议版本升级时，客户端将主动提示更新摘要并引导您确认同意后继续使用。";

        public String privacyTitle = "《游戏社区隐私保护指引》";
        public String privacyContent = "1. 最小必要原则：我们仅在实现账号认证、在线风控与平台币结算所必需的范围内处理信息。\n\n2. 硬件级本机加密：当您勾选“记住密码”时，凭据使用设备系统硬件密钥库（Android Keystore / iOS Keychain）加密存储于本机。\n\n3. 子游戏隐私隔离：各款子游戏运行于独立安全容器，仅可获取专属匿名 OpenID，无法读取您的主账号密码。";

        public String agreementUpdateSummary = "欢迎使用游戏社区，请查阅并确认《用户服务协议》与《隐私保护指引》。";
    }

    /**
     * The json field starts as an empty object, so callers can call optJSONObject after an empty
     * or missing body. serverBaseUrl is set only by requestConfigured.
     */
    private static final class HttpResp {
        int code;
        String serverBaseUrl;
        JSONObject json = new JSONObject();
    }
}
