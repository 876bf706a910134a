package com.gardenex.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Community module packages as MainActivity installs them from the stand-in server: each installs
 * into its own class loader and opens; a package with a bad signature or another module's manifest
 * is refused; cancelling stops an install; and only a module's own fault reaches onError.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityModulesTest {
    private ModuleHarness harness;

    @Before
    public void start() throws Exception {
        harness = new ModuleHarness();
    }

    @After
    public void stop() {
        harness.close();
    }

    @Test
    public void installsAndOpensEachModule() throws Exception {
        CommunityApi.AuthResult session = harness.register("opener1");
        CommunityModules modules = new CommunityModules(harness.activity);
        String[][] apps = {{CommunityApi.MESSAGES_APP_ID, "收件箱"}, {CommunityApi.FRIENDS_APP_ID, "还没有好友"},
                {CommunityApi.ACCOUNT_APP_ID, "K 币余额：100"}, {CommunityApi.GAME_HALL_APP_ID, "楚汉象棋"}};
        for (String[] app : apps) {
            assertEquals(0, modules.installedVersion(app[0]));
            CommunityModule module = harness.install(session, app[0]);
            assertTrue(module.getClass().getClassLoader() instanceof DexClassLoader);
            assertEquals(harness.game(session, app[0]).moduleVersion, modules.installedVersion(app[0]));
            assertSame(module, modules.load(app[0]));
            Dialog dialog = module.open(harness.activity, session, harness.background,
                    harness.failures::incrementAndGet);
            ModuleHarness.shows(dialog, app[1]);
            dialog.dismiss();
        }
        // Each package has its own loader, so the shared panel class is one copy per module.
        assertNotSame(modules.load(CommunityApi.MESSAGES_APP_ID).getClass().getClassLoader(),
                modules.load(CommunityApi.FRIENDS_APP_ID).getClass().getClassLoader());
        assertEquals(0, harness.failures.get());
    }

    @Test
    public void refusesABadSignatureOrAnotherModulesManifest() throws Exception {
        CommunityApi.AuthResult session = harness.register("refuser1");
        CommunityApi.GridGame game = harness.game(session, CommunityApi.MESSAGES_APP_ID);
        byte[] genuine;
        try (InputStream input = new URL(CommunityApi.moduleDownloadUrl(session, game)).openStream()) {
            genuine = input.readAllBytes();
        }
        byte[] tampered = genuine.clone();
        tampered[40] ^= 1;
        byte[] foreign = signedPackage(1, game.moduleVersion, Files.readAllBytes(
                new File(System.getProperty("community.modules"), "friends.jar").toPath()));
        byte[][] served = new byte[1][];
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/api/v1/modules/messages/download", exchange -> {
            exchange.sendResponseHeaders(200, served[0].length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(served[0]);
            }
        });
        origin.start();
        try {
            String url = "http://127.0.0.1:" + origin.getAddress().getPort()
                    + "/api/v1/modules/messages/download?version=" + game.moduleVersion;
            CommunityModules modules = new CommunityModules(harness.activity);
            served[0] = tampered;
            assertEquals("Community app signature is invalid", assertThrows(GeneralSecurityException.class,
                    () -> modules.install(game.appId, game.moduleVersion, url)).getMessage());
            served[0] = foreign;
            assertEquals("Community app manifest does not match this host", assertThrows(
                    GeneralSecurityException.class,
                    () -> modules.install(game.appId, game.moduleVersion, url)).getMessage());
            assertEquals(0, modules.installedVersion(game.appId));
            served[0] = genuine;
            modules.install(game.appId, game.moduleVersion, url);
            assertEquals(game.moduleVersion, modules.installedVersion(game.appId));
        } finally {
            origin.stop(0);
        }
    }

    /** A module package as the server makes one, signed with the development key. */
    private static byte[] signedPackage(int code, int version, byte[] jar) throws Exception {
        String pem = new String(Files.readAllBytes(new File("stubs/keys/signing.pk8.pem").toPath()), "US-ASCII")
                .replaceAll("-----[A-Z ]+-----|\\s", "");
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
        byte[] signed = ByteBuffer.allocate(16 + jar.length)
                .putInt(0x2e504b47).putInt(code).putInt(version).putInt(jar.length).put(jar).array();
        signer.update(signed);
        byte[] signature = signer.sign();
        return ByteBuffer.allocate(signed.length + signature.length).put(signed).put(signature).array();
    }

    @Test
    public void cancelStopsAnInstall() throws Exception {
        CommunityApi.AuthResult session = harness.register("cancel01");
        CommunityApi.GridGame game = harness.game(session, CommunityApi.FRIENDS_APP_ID);
        CommunityModules modules = new CommunityModules(harness.activity);
        PackageTransfer.Task task = new PackageTransfer.Task();
        // Cancelled while the package arrives: the install stops and keeps nothing.
        assertThrows(IOException.class, () -> modules.install(game.appId, game.moduleVersion,
                CommunityApi.moduleDownloadUrl(session, game), task, percent -> task.cancel()));
        assertEquals(0, modules.installedVersion(game.appId));
    }

    @Test
    public void onlyTheModulesOwnFaultsReachOnError() throws Exception {
        CommunityApi.AuthResult session = harness.register("faults01");
        CommunityModule account = harness.install(session, CommunityApi.ACCOUNT_APP_ID);
        // A refused call is the server's answer: shown in the dialog, not a module fault.
        CommunityApi.AuthResult offline = new CommunityApi.AuthResult();
        offline.offlineVaultVerified = true;
        Dialog refused = account.open(harness.activity, offline, harness.background,
                harness.failures::incrementAndGet);
        ModuleHarness.shows(refused, "联网登录后");
        assertEquals(0, harness.failures.get());
        refused.dismiss();
        // An executor that refuses work fails the module itself: onError runs once, after open.
        ExecutorService stopped = Executors.newSingleThreadExecutor();
        stopped.shutdown();
        Dialog failed = account.open(harness.activity, session, stopped, harness.failures::incrementAndGet);
        assertTrue(failed.isShowing());
        assertEquals(0, harness.failures.get());
        ModuleHarness.idle();
        assertEquals(1, harness.failures.get());
    }
}
