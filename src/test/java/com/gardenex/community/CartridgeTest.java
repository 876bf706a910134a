/*
 * Tests signed cartridge releases end to end against a small loopback HTTP server that serves
 * whatever bytes sit in the files map at a request path. publish() puts a main cartridge and its
 * packs into that map under paths built from the main file's SHA-256 and turns a matching
 * catalogue entry into a CartridgeRelease. install() downloads that release into a per-test
 * temporary folder, and the native bridge and attaches() then check the files on disk. The server
 * starts before each test and stops after it, so published files never carry over between tests.
 */
package com.gardenex.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.gardenex.community.server.Cartridges;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signed cartridges and releases: downloaded, verified, published and attached by the game device. */
@RunWith(RobolectricTestRunner.class)
public class CartridgeTest {
    /**
     * JUnit gives each test a new temporary folder and deletes it afterwards, so every install
     * starts from an empty root.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by publish() on the test thread and read by the server's handler thread on each
     * request.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        // A bare file origin: no download plan, every published file served whole.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // For a 404 the length -1 sends no body; otherwise the exact body length is declared
            // before writing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            // The exchange is closed on both branches, so a missing file still ends the request.
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lowercase hex with two digits per byte, so 32 digest bytes become a 64-character string,
        // used both in URLs and as the "sha256" field.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Publishes main and packs as one release and returns its catalogue entry. */
    private CartridgeRelease publish(byte[] main, byte[]... packs) throws Exception {
        // Content-addressed path: a main whose hash is h is served at /cartridges/releases/h.pkg.
        String mainUrl = "/cartridges/releases/" + sha256(main) + ".pkg";
        files.put(mainUrl, main);
        JSONArray extras = new JSONArray();
        for (int i = 0; i < packs.length; i++) {
            String name = "pack" + i + ".pkgd";
            // Dropping the 4 characters of ".pkg" puts the packs in a directory named after the
            // hash, e.g. /cartridges/releases/h/pack0.pkgd.
            String url = mainUrl.substring(0, mainUrl.length() - 4) + "/" + name;
            files.put(url, packs[i]);
            extras.put(new JSONObject().put("file_name", name).put("url", url)
                    .put("size_bytes", packs[i].length).put("sha256", sha256(packs[i])));
        }
        // Only the packs carry a "sha256" field in this entry; the primary file has a name, URL
        // and size only.
        JSONObject primary = new JSONObject().put("file_name", "game.pkg").put("url", mainUrl)
                .put("size_bytes", main.length);
        return CartridgeRelease.parse(new JSONObject().put("package_url", mainUrl)
                .put("package_files", new JSONArray().put(primary)).put("resource_packs", extras));
    }

    private void install(CartridgeRelease release, File root) throws IOException {
        // The base origin is joined with the release's relative URLs; a new, uncancelled Task is
        // used and progress reports are ignored.
        release.install(root, "com.example.chess", "http://127.0.0.1:" + server.getAddress().getPort(),
                new PackageTransfer.Task(), (part, percent) -> {});
    }

    /** Whether a device attaches: only an attached device asks for its graphics surface. */
    private static boolean attaches(File main, boolean poolPreview) {
        // The layer starts empty, so a child count of exactly one after activation means the
        // device added its surface.
        FrameLayout layer = new FrameLayout(RuntimeEnvironment.getApplication());
        AndroidGameDevice device = new AndroidGameDevice(layer, main, poolPreview);
        device.setActive(true);
        boolean attached = layer.getChildCount() == 1;
        device.setActive(false);
        device.close();
        // Deactivating and closing must take the surface away again, whether or not the device
        // attached.
        assertEquals(0, layer.getChildCount());
        return attached;
    }

    @Test
    public void releaseInstallsVerifiesAndAttaches() throws Exception {
        // The main cartridge is built from the same pack bytes that publish() then serves, so the
        // packs agree with it.
        byte[] map = "map".getBytes(), sounds = "sounds".getBytes();
        CartridgeRelease release = publish(Cartridges.main("Chess", map, sounds), map, sounds);
        File root = folder.newFolder();
        install(release, root);
        File main = release.primary(root, "com.example.chess");
        assertTrue(release.installed(root, "com.example.chess"));
        assertTrue(NativeHostBridge.nativeVerifyCartridge(main.getPath(), true));
        assertTrue(attaches(main, false));

        // A pack that goes missing after install fails the launch check and the attach.
        assertTrue(new File(main.getParentFile(), "data-02.pkgd").delete());
        assertFalse(NativeHostBridge.nativeVerifyCartridge(main.getPath(), true));
        assertFalse(attaches(main, false));
        // Ids unsafe as a directory name never reach the disk.
        assertThrows(IOException.class, () -> release.install(root, "..", "http://127.0.0.1:1",
                new PackageTransfer.Task(), (part, percent) -> {}));
    }

    @Test
    public void foreignOrMissingPacksAreRefused() throws Exception {
        byte[] map = "map".getBytes(), sounds = "sounds".getBytes(), foreign = "foreign".getBytes();
        File root = folder.newFolder();
        // The second pack is replaced by bytes the main was not built with, and the refusal names
        // verification.
        IOException refused = assertThrows(IOException.class,
                () -> install(publish(Cartridges.main("Chess", map, sounds), map, foreign), root));
        assertTrue(refused.getMessage().contains("verification"));
        // The main expects two packs but only one is published.
        assertThrows(IOException.class, () -> install(publish(Cartridges.main("Tic", map, sounds), map), root));
        // Neither failed install leaves a file in the app's release directory; list() returning
        // non-null shows the directory itself exists.
        assertEquals(0, new File(root, "releases/com.example.chess").list().length);
    }

    @Test
    public void singleCartridgeMustBeSignedAndComplete() throws Exception {
        File single = folder.newFile("chess.pkg");
        // A main built with no packs stands alone and passes the downloaded-file check.
        byte[] signed = Cartridges.main("象棋");
        Files.write(single.toPath(), signed);
        assertTrue(NativeHostBridge.nativeVerifyDownloadedCartridge(single.getPath()));
        byte[] tampered = signed.clone();
        // Flipping one bit of the signed file must make verification fail.
        tampered[9] ^= 1;
        Files.write(single.toPath(), tampered);
        assertFalse(NativeHostBridge.nativeVerifyDownloadedCartridge(single.getPath()));
        // A main that expects a pack cannot pass as a single downloaded cartridge.
        Files.write(single.toPath(), Cartridges.main("Chess", "map".getBytes()));
        assertFalse(NativeHostBridge.nativeVerifyDownloadedCartridge(single.getPath()));

        // The bundled pool game verifies and attaches, with the given file as its save file.
        assertTrue(NativeHostBridge.nativeVerifyCartridge("src/main/assets/pool-preview.pkg", false));
        // In pool-preview mode the file passed is an empty new file, not a cartridge, and the
        // device still attaches.
        assertTrue(attaches(folder.newFile("pool.sav"), true));
    }
}
