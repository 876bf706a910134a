/*
 * Drives the signed-in app through game downloads, installs, previews and in-game messaging under
 * Robolectric. The app's traffic goes through a loopback relay, while the tests' own API calls go
 * straight to the served origin. The @Before method starts a Relay aimed at the server and points
 * the app at it. A test sets corrupt or hold before acting, so the relay alters or stalls the
 * matching download; the @After method releases any held reply before stopping the relay. Install
 * checks walk the cartridge folder for a file name instead of asking the app.
 */
package com.gardenex.community;

import static com.gardenex.community.AppDriver.app;
import static com.gardenex.community.AppDriver.described;
import static com.gardenex.community.AppDriver.find;
import static com.gardenex.community.AppDriver.tap;
import static com.gardenex.community.AppDriver.text;
import static com.gardenex.community.AppDriver.type;
import static com.gardenex.community.AppDriver.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Rule
    public final AppDriver.Served served = new AppDriver.Served();
    /**
     * Rebuilt before each test, so corrupt and hold settings and the one-shot latch never carry
     * over between tests.
     */
    private Relay relay;

    /** A loopback relay in front of the stand-in server that can corrupt or hold one file, as a bad link would. */
    private static final class Relay {
        final HttpServer http;
        final String target;
        /**
         * Compared with the whole request path; volatile because a test writes it while handler
         * threads read it.
         */
        volatile String corrupt = "";
        /**
         * Compared as a suffix of the request path, and only when non-empty, so by default no
         * reply is held.
         */
        volatile String hold = "";
        /**
         * It has a count of one, so once it is counted down, every held handler and every later
         * match pass straight through; a hold can stall replies only until the first release.
         */
        final CountDownLatch release = new CountDownLatch(1);

        Relay(String target) throws IOException {
            this.target = target;
            // Port 0 asks for a free ephemeral port on the loopback interface; origin() reads back
            // the one that was chosen.
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // A cached pool gives each exchange its own thread, so a reply parked on the latch
            // does not block the other requests the app sends meanwhile.
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", this::relay);
            http.start();
        }

        String origin() {
            return "http://127.0.0.1:" + http.getAddress().getPort();
        }

        private void relay(HttpExchange exchange) throws IOException {
            // Forwards to the same path and query on the target, and copies only the four named
            // headers, so no other request header reaches the server.
            HttpURLConnection upstream = (HttpURLConnection) new URL(target + exchange.getRequestURI()).openConnection();
            upstream.setRequestMethod(exchange.getRequestMethod());
            for (String name : new String[] {"Authorization", "Content-Type", "Accept", "X-ZYDT-Checkin-Device"}) {
                String value = exchange.getRequestHeaders().getFirst(name);
                if (value != null) upstream.setRequestProperty(name, value);
            }
            // The body is read in full and sent upstream only when non-empty; setDoOutput must
            // come before getOutputStream, and skipping both for empty bodies keeps GET requests
            // bodiless.
            byte[] sent = exchange.getRequestBody().readAllBytes();
            if (sent.length > 0) {
                upstream.setDoOutput(true);
                try (OutputStream output = upstream.getOutputStream()) {
                    output.write(sent);
                }
            }
            // Codes of 400 and up carry their body on the error stream, which may be null, hence
            // the empty-array fallback.
            int code = upstream.getResponseCode();
            InputStream input = code < 400 ? upstream.getInputStream() : upstream.getErrorStream();
            byte[] body = input == null ? new byte[0] : input.readAllBytes();
            String path = exchange.getRequestURI().getPath();
            // The upstream reply is already fully read at this point, so holding here delays only
            // what the app receives, and the app sees the request as still in flight.
            if (!hold.isEmpty() && path.endsWith(hold)) {
                try {
                    release.await();
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            // Flips the lowest bit of the middle byte, e.g. index 500 of a 1000-byte body, so the
            // size is unchanged and only a content check can notice.
            if (path.equals(corrupt)) body[body.length / 2] ^= 1;
            if (upstream.getContentType() != null) exchange.getResponseHeaders().set("Content-Type", upstream.getContentType());
            // A length of -1 tells HttpServer there is no body; a positive length must match the
            // bytes written next.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    @Before
    public void relay() throws Exception {
        // The relay forwards to the served server and the app is repointed at the relay, so every
        // download the app makes passes through it.
        relay = new Relay(served.server.origin());
        CommunityHost.pointAt(app(), relay.origin());
    }

    @After
    public void stop() {
        // Releasing first lets any handler still parked on the latch finish, instead of leaving a
        // waiting thread when the server stops with no delay.
        relay.release.countDown();
        relay.http.stop(0);
    }

    /**
     * Registers the account directly on the server, then signs in through the UI with the final
     * flag false. It waits until the 楚汉象棋 tile is present, which every caller needs before tapping
     * a tile.
     */
    private MainActivity enter(String username) {
        AppDriver.peer(served.server.origin(), username, "secret12");
        MainActivity activity = AppDriver.launch().get();
        AppDriver.signIn(activity, username, "secret12", false);
        AppDriver.awaitHall(activity);
        until("the catalogue", () -> described(activity, "楚汉象棋") != null);
        return activity;
    }

    /**
     * A running game is recognised by a view whose accessibility pane title equals the game title;
     * a null pane title is compared as empty, and null comes back when no such view exists.
     */
    private static View playing(MainActivity activity, String title) {
        return find(activity, View.class, view -> title.contentEquals(
                view.getAccessibilityPaneTitle() == null ? "" : view.getAccessibilityPaneTitle()));
    }

    /**
     * Back and then the 退出 button close the game; the wait ends only once the game's pane is gone.
     */
    private static void leaveGame(MainActivity activity, String title) {
        activity.onBackPressed();
        tap(activity, "退出");
        until("the hall", () -> playing(activity, title) == null);
    }

    /**
     * Searches the whole tree under root for an exact file name. An absent or unreadable root
     * counts as not installed, and the stream is closed to release directory handles.
     */
    private static boolean installed(File root, String name) {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(root.toPath())) {
            return files.anyMatch(file -> file.getFileName().toString().equals(name));
        } catch (IOException missing) {
            return false;
        }
    }

    @Test
    public void releaseDownloadsVerifiesAndPlays() {
        MainActivity activity = enter("gamer001");
        tap(described(activity, "楚汉象棋"));
        tap(activity, "下载");
        until("the game", () -> playing(activity, "楚汉象棋") != null);
        assertTrue(installed(PreviousInstall.cartridges(activity), "data-02.pkgd"));
        leaveGame(activity, "楚汉象棋");
        tap(described(activity, "楚汉象棋"));
        until("the installed game", () -> playing(activity, "楚汉象棋") != null);
    }

    @Test
    public void tamperedCartridgeIsRefusedAndNothingIsInstalled() {
        // Set before signing in, so every fetch of this exact cartridge path through the relay
        // arrives with one bit changed.
        relay.corrupt = "/cartridges/maopao_poker.pkg";
        MainActivity activity = enter("gamer002");
        tap(described(activity, "欢乐斗地主"));
        tap(activity, "下载");
        // The refusal shows as a toast, which Robolectric's hidden window does not draw; the dock
        // returning to its actions marks the failed download's end.
        until("the refusal", () -> AppDriver.exact(activity, "公告") != null);
        // Both checks are needed: the cartridge that failed verification must be neither running
        // nor left on disk.
        assertNull(playing(activity, "欢乐斗地主"));
        assertFalse(installed(PreviousInstall.cartridges(activity), "maopao_poker.pkg"));
    }

    @Test
    public void cancelledDownloadLeavesNothingInstalled() {
        // Every reply for a path ending in .pkgd stalls, so the download stops partway through its
        // data packs.
        relay.hold = ".pkgd";
        MainActivity activity = enter("gamer003");
        tap(described(activity, "楚汉象棋"));
        tap(activity, "下载");
        // The progress text 正在下载 (2/3) means the download is waiting on a held pack when 取消 is
        // tapped.
        until("the data packs", () -> text(activity, "正在下载 (2/3)") != null);
        tap(activity, "取消");
        // Released only after the cancel, so the held reply arrives once the install has already
        // been cancelled.
        relay.release.countDown();
        until("the dock", () -> AppDriver.exact(activity, "公告") != null);
        // The cancelled install clears its staging folder as it ends.
        until("nothing installed", () -> !installed(PreviousInstall.cartridges(activity), "main.pkg"));
    }

    @Test
    public void poolPreviewOpensAndCloses() {
        MainActivity activity = enter("gamer004");
        // This tile opens its game with a single tap and no download step.
        tap(described(activity, "桌球大师"));
        until("the pool table", () -> playing(activity, "桌球大师") != null);
        leaveGame(activity, "桌球大师");
    }

    @Test
    public void privateMessageRaisesTheInGameAlertAndIsReadAndAnswered() throws Exception {
        CommunityApi.AuthResult player = AppDriver.peer(served.server.origin(), "gamer005", "secret12");
        long uid = CommunityApi.currentPlayerUid(player);
        MainActivity activity = AppDriver.launch().get();
        AppDriver.signIn(activity, "gamer005", "secret12", false);
        AppDriver.awaitHall(activity);
        until("the catalogue", () -> described(activity, "桌球大师") != null);
        tap(described(activity, "桌球大师"));
        CommunityApi.AuthResult friend = AppDriver.peer(served.server.origin(), "caller05", "secret12");
        // Sent with an empty subject and a fresh request id while the game pane is open.
        CommunityApi.sendMail(friend, uid, "", "来一局台球？", UUID.randomUUID().toString());
        AppDriver.syncMail();
        // Waiting for clickable, not just present, makes sure the tap below lands on a working
        // alert.
        until("the alert", () -> described(activity, "游戏内消息") != null && described(activity, "游戏内消息").isClickable());
        tap(described(activity, "游戏内消息"));
        tap(activity, "caller05");
        until("the message", () -> find(activity, View.class, view -> view.getContentDescription() != null
                && view.getContentDescription().toString().contains("来一局台球？")) != null);
        type(activity, "输入消息", "好的 :zydt_grin:");
        tap(activity, "发送");
        // Polled from the friend's side; a CommunityException counts as not yet, so a passing
        // server error only delays the check.
        until("the answer", () -> {
            try {
                return CommunityApi.fetchGameChat(friend, uid, "").items.stream()
                        .anyMatch(message -> message.body.equals("好的 :zydt_grin:"));
            } catch (CommunityApi.CommunityException unavailable) {
                return false;
            }
        });
        // Reading the message inside the game must also clear the player's unread private count on
        // the server.
        until("the message read", () -> CommunityApi.fetchMailStatus(player).privateUnread == 0);
    }
}
