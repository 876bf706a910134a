/*
 * Validates a release description taken from catalog JSON and installs its files under
 * root/releases/gameId/digest. parse returns null when package_url is not a release path. It
 * returns the shared INVALID instance when any rule fails. Otherwise it returns a release whose
 * assets are the main package followed by up to 16 data packs. install downloads each asset into a
 * uniquely named staging directory and has native code verify the bundle. It then swaps the
 * staging directory into place under a process-wide lock. installed compares only file presence
 * and sizes.
 */
package com.gardenex.community;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class CartridgeRelease {
    /**
     * Each file may be at most 64 MiB.
     */
    private static final long FILE_LIMIT = 64L << 20;
    private static final String PREFIX = "/cartridges/releases/";
    /**
     * Serializes the rename step across all installs in the process.
     */
    private static final Object COMMIT = new Object();
    /**
     * Has an empty digest and no assets, and is recognized by identity.
     */
    static final CartridgeRelease INVALID = new CartridgeRelease("", Collections.emptyList());

    static final class Asset {
        final String name;
        final String path;
        final long bytes;
        final String sha;

        Asset(String name, String path, long bytes, String sha) {
            this.name = name;
            this.path = path;
            this.bytes = bytes;
            this.sha = sha;
        }
    }

    private final String digest;
    final List<Asset> assets;

    private CartridgeRelease(String digest, List<Asset> assets) {
        this.digest = digest;
        this.assets = Collections.unmodifiableList(assets);
    }

    static CartridgeRelease parse(JSONObject game) {
        String mainPath = game.optString("package_url", "");
        if (!mainPath.startsWith(PREFIX)) return null;
        if (!mainPath.matches("/cartridges/releases/[a-f0-9]{64}\\.pkg")) return INVALID;
        // The digest is the 64 hex characters between the prefix and the four-character ".pkg".
        String digest = mainPath.substring(PREFIX.length(), mainPath.length() - 4);
        JSONArray files = game.optJSONArray("package_files");
        JSONArray extras = game.optJSONArray("resource_packs");
        // There must be exactly one package file. resource_packs may be absent or null, but if
        // present it must be an array of at most 16 entries.
        if (files == null || files.length() != 1
                || (game.has("resource_packs") && !game.isNull("resource_packs") && extras == null)
                || (extras != null && extras.length() > 16)) {
            return INVALID;
        }
        List<Asset> entries = new ArrayList<>();
        Set<String> names = new HashSet<>();
        long total = 0;
        // Index 0 is the main file and index i refers to extras[i - 1]. The inclusive bound makes
        // the loop run once per pack plus once for the main file.
        for (int index = 0; index <= (extras == null ? 0 : extras.length()); index++) {
            JSONObject object = index == 0 ? files.optJSONObject(0) : extras.optJSONObject(index - 1);
            if (object == null) return INVALID;
            String name = object.optString("file_name", "");
            String path = object.optString("url", "");
            long bytes = object.optLong("size_bytes", -1);
            // The main file's hash is the digest from its URL; each pack carries its own sha256.
            String sha = index == 0 ? digest : object.optString("sha256", "");
            // Every file needs 1 to 64 MiB of size, a lowercase hex hash and a name not seen
            // before. The main file must end in .pkg and sit at package_url. A pack needs a 1–120
            // character base name starting with a letter or digit, ending in .pkgd and served at
            // PREFIX/digest/name.
            if (bytes < 1 || bytes > FILE_LIMIT || !sha.matches("[a-f0-9]{64}")
                    || !names.add(name) || (index == 0
                    ? (!name.endsWith(".pkg") || !mainPath.equals(path))
                    : (!name.matches("[a-zA-Z0-9][a-zA-Z0-9._-]{0,119}\\.pkgd")
                    || !(PREFIX + digest + "/" + name).equals(path)))) {
                return INVALID;
            }
            total += bytes;
            // The combined size is capped at 256 MiB. A 64 MiB main file plus three 64 MiB packs
            // passes, and a fourth such pack fails.
            if (total > (256L << 20)) return INVALID;
            entries.add(new Asset(name, path, bytes, sha));
        }
        return new CartridgeRelease(digest, entries);
    }

    private File releaseDirectory(File root, String gameId) {
        return new File(new File(new File(root, "releases"), gameId), digest);
    }

    File primary(File root, String gameId) {
        return new File(releaseDirectory(root, gameId), "main.pkg");
    }

    private static String diskName(int index) {
        // Index 0 maps to main.pkg, 3 to data-03.pkgd and 12 to data-12.pkgd. With at most 16
        // packs, every name keeps the two-digit form.
        return index == 0 ? "main.pkg" : "data-" + (index < 10 ? "0" : "") + index + ".pkgd";
    }

    boolean installed(File root, String gameId) {
        if (this == INVALID) return false;
        File directory = releaseDirectory(root, gameId);
        for (int index = 0; index < assets.size(); index++) {
            File file = new File(directory, diskName(index));
            // Checks only existence and size; the hashes are not recomputed.
            if (!file.isFile() || file.length() != assets.get(index).bytes) return false;
        }
        return true;
    }

    void install(File root, String gameId, String base, PackageTransfer.Task task,
                BiConsumer<Integer, Integer> progress) throws IOException {
        // gameId must pass validId before it becomes a path component.
        if (this == INVALID || base.isEmpty() || !NativeCatalog.validId(gameId)) {
            throw new IOException("Missing published release");
        }
        File output = releaseDirectory(root, gameId);
        File parent = output.getParentFile();
        // isDirectory is checked again after mkdirs fails, so a directory created by a concurrent
        // install still counts as success.
        if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Cannot create release directory");
        }
        // Staging is placed in the same parent as the target, so publishing is a rename within one
        // directory.
        File work = new File(parent, ".pending-" + UUID.randomUUID());
        if (!work.mkdir()) throw new IOException("Cannot stage release");
        try {
            String[] data = new String[assets.size() - 1];
            for (int index = 0; index < assets.size(); index++) {
                Asset asset = assets.get(index);
                File file = new File(work, diskName(index));
                // Progress parts are numbered from 1, and each part is reported at 0 bytes before
                // its download begins.
                int part = index + 1;
                progress.accept(part, 0);
                PackageTransfer.fetch(base + asset.path, file, asset.bytes, FILE_LIMIT,
                        asset.sha, task, bytes -> progress.accept(part, bytes));
                // Pack paths fill data in asset order; the main file is checked by its own path.
                if (index > 0) data[index - 1] = file.getPath();
            }
            // Catches cancellation before the native verification runs.
            task.check();
            if (!NativeHostBridge.nativeVerifyDownloadedBundle(
                    new File(work, "main.pkg").getPath(), data)) {
                throw new IOException("Game cartridge or data pack failed verification");
            }
            synchronized (COMMIT) {
                synchronized (task) {
                    task.check();
                    // If another install already published a complete copy, this one returns, and
                    // the finally block removes its staging copy.
                    if (installed(root, gameId)) return;
                    File old = new File(parent, ".replaced-" + UUID.randomUUID());
                    // The current release is moved aside first. If publishing fails, it is renamed
                    // back.
                    if (output.exists() && !output.renameTo(old)) {
                        throw new IOException("Cannot replace release");
                    }
                    if (!work.renameTo(output)) {
                        if (old.exists()) old.renameTo(output);
                        throw new IOException("Cannot publish release");
                    }
                    removeDirectory(old);
                }
            }
        } finally {
            // Runs on every exit path. After a successful publish the staging directory no longer
            // exists, so this has nothing left to delete.
            removeDirectory(work);
        }
    }

    /**
     * Deletes direct children and then the directory itself. The release directories built here
     * hold only plain files.
     */
    private static void removeDirectory(File directory) {
        File[] children = directory.listFiles();
        if (children != null) for (File child : children) child.delete();
        directory.delete();
    }
}
