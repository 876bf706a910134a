/*
 * The tests reach modules in two ways: through the UI, where ModuleHarness signs in, taps a hall
 * tile and returns the opened dialog, and directly through CommunityModules.install with a
 * download URL. game() looks an app up in the live catalogue to get its module version and
 * download URL. For the signature and manifest checks, a second local HTTP server answers the
 * messages download path with whatever body the test last put into a one-element array, so the
 * same URL can serve a tampered, foreign, genuine or newer package in turn. signedPackage() builds
 * such packages from jars on disk.
 */
package com.gardenex.community;

import static com.gardenex.community.AppDriver.app;
import static com.gardenex.community.AppDriver.described;
import static com.gardenex.community.AppDriver.tap;
import static com.gardenex.community.AppDriver.text;
import static com.gardenex.community.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.sun.net.httpserver.HttpServer;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Community module packages as MainActivity installs them from the stand-in server: each installs
 * from its hall tile into its own class loader and opens, and opens again without a download; a
 * package with a bad signature or another module's manifest is refused, and a newer one replaces it
 * with a single jar copy kept; cancelling stops an install; and only a module's own fault reaches
 * onError.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityModulesTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own harness, activity
     * and server.
     */
    @Rule
    public final ModuleHarness harness = new ModuleHarness();

    /**
     * Fetches the catalogue afresh on each call and fails the test when the app id is not listed.
     */
    private static CommunityApi.GridGame game(CommunityApi.AuthResult session, String appId) {
        for (CommunityApi.GridGame game : CommunityApi.fetchLiveHallCatalog(session).games) {
            if (game.appId.equals(appId)) return game;
        }
        throw new AssertionError("not in the catalogue: " + appId);
    }

    @Test
    public void installsAndOpensEachModule() throws Exception {
        CommunityApi.AuthResult session = harness.enter("opener1");
        MainActivity activity = harness.activity;
        CommunityModules modules = new CommunityModules(activity);
        // Each row holds an app id, the tile label to tap, and a text the opened dialog must show.
        String[][] apps = {{CommunityApi.MESSAGES_APP_ID, "消息", "收件箱"},
                {CommunityApi.FRIENDS_APP_ID, "好友", "还没有好友"}, {CommunityApi.ACCOUNT_APP_ID, "账户", "K 币余额：100"},
                {CommunityApi.GAME_HALL_APP_ID, "游戏大厅", "楚汉象棋"}};
        Set<ClassLoader> loaders = new HashSet<>();
        for (String[] app : apps) {
            // Version 0 means nothing is installed yet for that app.
            assertEquals(0, modules.installedVersion(app[0]));
            Dialog dialog = harness.open(app[1]);
            ModuleHarness.shows(dialog, app[2]);
            ClassLoader loader = dialog.getClass().getClassLoader();
            assertTrue(loader instanceof DexClassLoader);
            // After the first open the installed version equals the catalogue's module version.
            assertEquals(game(session, app[0]).moduleVersion, modules.installedVersion(app[0]));
            // load() hands back an object from the same loader as the open dialog, so the loader
            // made at install time is reused.
            assertSame(loader, modules.load(app[0]).getClass().getClassLoader());
            // Each package has its own loader, so the shared panel class is one copy per module.
            assertTrue(loaders.add(loader));
            tap(described(activity, "关闭" + app[1]));
            // Installed, the tile opens the same package again without a download.
            assertSame(loader, harness.open(described(activity, app[1]), false).getClass().getClassLoader());
            tap(described(activity, "关闭" + app[1]));
        }
        // Once mail waits, the hall's mail button shows and opens Messages.
        CommunityApi.sendMail(harness.peer("sender1"), CommunityApi.currentPlayerUid(session), "约战",
                "周末一起下棋", UUID.randomUUID().toString());
        // Advancing the main looper by 16 seconds lets the 15-second mail sync run and pick up the
        // new mail.
        AppDriver.syncMail();
        ModuleHarness.shows(harness.open(harness.mailButton(1), false), "● 约战");
    }

    @Test
    public void refusesABadSignatureOrAnotherModulesManifest() throws Exception {
        // A peer session is enough here since this test never goes through the activity.
        CommunityApi.AuthResult session = harness.peer("refuser1");
        CommunityApi.GridGame game = game(session, CommunityApi.MESSAGES_APP_ID);
        byte[] genuine;
        // The genuine package is downloaded once from the harness server and reused below.
        try (InputStream input = new URL(CommunityApi.moduleDownloadUrl(session, game)).openStream()) {
            genuine = input.readAllBytes();
        }
        byte[] tampered = genuine.clone();
        // Flipping one bit must break the signature.
        tampered[40] ^= 1;
        // A correctly signed package carrying the friends jar for the messages app, so only the
        // manifest check can refuse it.
        byte[] foreign = signedPackage(1, game.moduleVersion, Files.readAllBytes(
                new File(System.getProperty("community.modules"), "friends.jar").toPath()));
        // A one-element array lets the handler see whichever body the test sets next, since it
        // reads the array on every request.
        byte[][] served = new byte[1][];
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The path matches the download URL built below, which adds only a version query.
        origin.createContext("/api/v1/modules/messages/download", exchange -> {
            exchange.sendResponseHeaders(200, served[0].length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(served[0]);
            }
        });
        origin.start();
        try {
            String download = "http://127.0.0.1:" + origin.getAddress().getPort()
                    + "/api/v1/modules/messages/download?version=";
            String url = download + game.moduleVersion;
            CommunityModules modules = new CommunityModules(app());
            served[0] = tampered;
            // Each refusal is a GeneralSecurityException whose exact message tells the two causes
            // apart.
            assertEquals("Community app signature is invalid", assertThrows(GeneralSecurityException.class,
                    () -> modules.install(game.appId, game.moduleVersion, url)).getMessage());
            served[0] = foreign;
            assertEquals("Community app manifest does not match this host", assertThrows(
                    GeneralSecurityException.class,
                    () -> modules.install(game.appId, game.moduleVersion, url)).getMessage());
            // After both refusals nothing is installed.
            assertEquals(0, modules.installedVersion(game.appId));
            served[0] = genuine;
            modules.install(game.appId, game.moduleVersion, url);
            assertEquals(game.moduleVersion, modules.installedVersion(game.appId));
            // A newer version replaces the loaded one, and its jar copy the earlier copy.
            served[0] = signedPackage(1, game.moduleVersion + 1, Files.readAllBytes(
                    new File(System.getProperty("community.modules"), "messages.jar").toPath()));
            modules.install(game.appId, game.moduleVersion + 1, download + (game.moduleVersion + 1));
            // After the upgrade, exactly one file starting "messages-" is left in the module cache
            // directory.
            assertEquals(1, new File(app().getCodeCacheDir(), "community_modules")
                    .list((directory, name) -> name.startsWith("messages-")).length);
        } finally {
            origin.stop(0);
        }
    }

    /** A module package as the server makes one, signed with the development key. */
    private static byte[] signedPackage(int code, int version, byte[] jar) throws Exception {
        // Strips the PEM armour lines and all whitespace, leaving the Base64 of the PKCS#8 key.
        String pem = new String(Files.readAllBytes(new File("stubs/keys/signing.pk8.pem").toPath()), "US-ASCII")
                .replaceAll("-----[A-Z ]+-----|\\s", "");
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
        // A 16-byte header of four big-endian ints (a fixed constant, code, version, jar length)
        // followed by the jar; a 1000-byte jar gives 1016 signed bytes.
        byte[] signed = ByteBuffer.allocate(16 + jar.length)
                .putInt(0x2e504b47).putInt(code).putInt(version).putInt(jar.length).put(jar).array();
        signer.update(signed);
        byte[] signature = signer.sign();
        // The signature is appended after the signed bytes, covering header and jar together.
        return ByteBuffer.allocate(signed.length + signature.length).put(signed).put(signature).array();
    }

    @Test
    public void cancelStopsAnInstall() throws Exception {
        CommunityApi.AuthResult session = harness.peer("cancel01");
        CommunityApi.GridGame game = game(session, CommunityApi.FRIENDS_APP_ID);
        CommunityModules modules = new CommunityModules(app());
        PackageTransfer.Task task = new PackageTransfer.Task();
        // Cancelled while the package arrives: the install stops and keeps nothing.
        assertThrows(IOException.class, () -> modules.install(game.appId, game.moduleVersion,
                CommunityApi.moduleDownloadUrl(session, game), task, percent -> task.cancel()));
        // A cancelled install leaves version 0.
        assertEquals(0, modules.installedVersion(game.appId));
    }

    @Test
    public void onlyTheModulesOwnFaultsReachOnError() throws Exception {
        harness.enter("faults01");
        MainActivity activity = harness.activity;
        harness.open("账户");
        // Offline, a refused call is the answer, shown in the dialog: no fault, so the app keeps it open.
        tap(activity, "退出");
        tap(activity, "退出登录");
        // With the server closed, the sign-in below goes offline.
        harness.server.close();
        AppDriver.signIn(activity, "faults01", ModuleHarness.PASSWORD, false);
        until("the offline hall", () -> described(activity, "账户") != null && text(activity, "离线模式") != null);
        Dialog refused = harness.open(described(activity, "账户"), false);
        ModuleHarness.shows(refused, "联网登录后");
        AppDriver.idle();
        assertTrue(refused.isShowing());
        // An executor that refuses work fails the module itself: onError runs once, after open.
        AtomicInteger failures = new AtomicInteger();
        // A shut-down executor rejects any task handed to it, so the module's background work
        // fails.
        ExecutorService stopped = Executors.newSingleThreadExecutor();
        stopped.shutdown();
        // An empty AuthResult stands for a session with no values set.
        Dialog failed = new CommunityModules(activity).load(CommunityApi.ACCOUNT_APP_ID)
                .open(activity, new CommunityApi.AuthResult(), stopped, failures::incrementAndGet);
        assertTrue(failed.isShowing());
        // The failure is not reported during open(); it is posted to the main looper and arrives
        // once after idling.
        assertEquals(0, failures.get());
        AppDriver.idle();
        assertEquals(1, failures.get());
    }
}
