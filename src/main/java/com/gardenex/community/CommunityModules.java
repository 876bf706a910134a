/*
 * Installs, verifies and loads signed dex modules for a fixed set of community apps, keeping one
 * package file per module in private storage and one loaded entry per module in memory. A package
 * is a 16-byte header of four big-endian ints (magic, module code, version, jar length), then the
 * jar, then an RSA SHA-256 signature over the header and jar that must verify with one of the host
 * APK's own signing certificates. install validates the URL, downloads and verifies without
 * holding the lock, then under INSTALL_LOCK writes the jar, loads its entry class and renames the
 * package into place. load and installedVersion use the same package selection and header checks
 * on files already on disk.
 */
package com.gardenex.community;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;
import android.system.Os;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAKey;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

final class CommunityModules {
    /**
     * Header size: four 4-byte ints.
     */
    private static final int HEADER_BYTES = 16;
    /**
     * Upper bound for a whole package, both on disk and when read into memory; 2 MiB is 2,097,152
     * bytes.
     */
    private static final int MAX_PACKAGE_BYTES = 2 * 1024 * 1024;
    /**
     * Largest signature accepted after the jar, which covers a key of up to 8192 bits ((8192 + 7)
     * / 8 = 1024).
     */
    private static final int MAX_SIGNATURE_BYTES = 1024;
    /**
     * Header magic of current packages; .pkg files may also carry either legacy magic (see
     * readCachedPackage).
     */
    private static final int PACKAGE_MAGIC = 0x2e504b47;
    private static final int LEGACY_PKG_MAGIC = 0x504b4731;
    private static final int LEGACY_PCM_MAGIC = 0x50434d31;
    static final String PACKAGE_EXTENSION = ".pkg";
    private static final String LEGACY_EXTENSION = ".pcm";
    /**
     * Guards LOADED and the reads, renames and deletes of package files; being static, it is
     * shared by all instances of this class.
     */
    private static final Object INSTALL_LOCK = new Object();
    /**
     * Last loaded entry per module together with the package it came from, shared by all instances
     * and only touched while INSTALL_LOCK is held.
     */
    private static final Map<Module, Installed> LOADED =
            new EnumMap<>(Module.class);

    private final Context context;
    private final File packages;
    private final File codeCache;

    CommunityModules(Context context) {
        // The application context is kept so this object does not hold on to an activity or
        // service.
        this.context = context.getApplicationContext();
        packages = new File(this.context.getFilesDir(), "community_modules");
        // Extracted jars live under the code cache, which createEntry also passes to
        // DexClassLoader as its optimized output directory.
        codeCache = new File(
                this.context.getCodeCacheDir(), "community_modules");
    }

    /**
     * Returns the version of the package selectedPackage would load, or 0 for an unknown id or no
     * valid package; only the header is checked, not the signature.
     */
    int installedVersion(String id) {
        Module module = Module.find(id);
        if (module == null) return 0;
        // The lock is taken because selectedPackage may rename a legacy file.
        synchronized (INSTALL_LOCK) {
            CachedPackage cached = selectedPackage(module);
            return cached == null ? 0 : cached.version;
        }
    }

    CommunityModule load(String id) throws Exception {
        Module module = requireModule(id);
        synchronized (INSTALL_LOCK) {
            // A minimum version of 1 accepts any installed version, since headers with version 0
            // or less are rejected when read.
            CommunityModule app = loadInstalled(module, 1);
            if (app == null) {
                throw new IOException("Community app is not installed");
            }
            return app;
        }
    }

    CommunityModule install(String id, int version, String url)
            throws Exception {
        // Uses a fresh task and no progress callback.
        return install(id, version, url, new PackageTransfer.Task(), null);
    }

    CommunityModule install(
            String id,
            int version,
            String url,
            PackageTransfer.Task task,
            IntConsumer progress)
            throws Exception {
        Module module = requireModule(id);
        // Zero or negative versions are refused because stored headers with them are treated as
        // absent.
        if (version <= 0) {
            throw new IOException("Invalid community app version");
        }
        synchronized (INSTALL_LOCK) {
            // Returns the loaded or installed module when its version is at least the requested
            // one; a package that fails verification yields null here, so the download still runs.
            CommunityModule installed = loadForInstall(module, version);
            if (installed != null) return installed;
        }

        // Download and verification run without the lock so a slow transfer does not block load or
        // installedVersion. Example: FRIENDS version 7 must come from a URL whose path is
        // /api/v1/modules/friends/download, with either no query or the query version=7.
        byte[] bytes = download(module, version, url, task, progress);
        int jarLength = verify(module, version, PACKAGE_MAGIC, bytes);
        // The manifest is checked only for downloaded bytes; packages reloaded from disk rely on
        // the header and signature checks.
        verifyManifest(module, bytes, jarLength);
        synchronized (INSTALL_LOCK) {
            // Checked again because another thread may have installed this or a newer version
            // while the lock was released.
            CommunityModule installed = loadForInstall(module, version);
            if (installed != null) return installed;

            File target = packageFile(module, PACKAGE_EXTENSION);
            // The whole package is first written to a temporary file in the packages directory, so
            // the later rename stays within one directory and replaces the old package in one
            // step.
            File temp = makePrivateFile(
                    packages,
                    module.name,
                    PACKAGE_EXTENSION,
                    bytes,
                    0,
                    bytes.length);
            File jar = null;
            boolean moved = false;
            try {
                jar = makePrivateFile(
                        codeCache,
                        module.name,
                        ".jar",
                        bytes,
                        HEADER_BYTES,
                        jarLength);
                CommunityModule app = createEntry(module, jar);
                // Holding the task's monitor across check and rename means the rename happens only
                // if check returns normally, and other code synchronized on the task cannot run
                // between the two.
                synchronized (task) {
                    task.check();
                    Os.rename(temp.getPath(), target.getPath());
                    moved = true;
                }
                // The entry records the new file with the current magic, so later loads of this
                // file return this instance without rereading it.
                LOADED.put(module, new Installed(
                        new CachedPackage(target, PACKAGE_MAGIC, version),
                        app));
                removeOtherJars(module, jar);
                // A leftover legacy .pcm file is removed so selectedPackage no longer weighs it
                // against the new package.
                packageFile(module, LEGACY_EXTENSION).delete();
                return app;
            } finally {
                // On any failure before the rename, the temporary package and the extracted jar
                // are both deleted and the previous package file stays in place.
                if (!moved) {
                    temp.delete();
                    if (jar != null) jar.delete();
                }
            }
        }
    }

    /**
     * Treats a package that fails verification as not installed; other failures such as I/O or
     * class loading still propagate.
     */
    private CommunityModule loadForInstall(Module module, int version)
            throws Exception {
        try {
            return loadInstalled(module, version);
        } catch (GeneralSecurityException error) {
            return null;
        }
    }

    /**
     * Returns null when nothing valid is installed or the selected version is below minVersion.
     */
    private CommunityModule loadInstalled(Module module, int minVersion)
            throws Exception {
        CachedPackage cached = selectedPackage(module);
        if (cached == null || cached.version < minVersion) return null;
        try {
            return loadCachedPackage(module, cached);
        } catch (GeneralSecurityException error) {
            // The rejected package was deleted; retry with whatever package
            // is selected now, if it is a different file.
            CachedPackage refreshed = selectedPackage(module);
            if (refreshed != null
                    && refreshed.version >= minVersion
                    && !refreshed.file.equals(cached.file)) {
                return loadCachedPackage(module, refreshed);
            }
            throw error;
        }
    }

    private CommunityModule loadCachedPackage(
            Module module, CachedPackage cached) throws Exception {
        // The loaded instance is reused only when version, magic and file all match the selected
        // package, so a package replaced under another name or version is loaded again.
        Installed loaded = LOADED.get(module);
        if (loaded != null
                && loaded.source.version == cached.version
                && loaded.source.magic == cached.magic
                && loaded.source.file.equals(cached.file)) {
            return loaded.app;
        }

        byte[] bytes;
        try (InputStream input = new FileInputStream(cached.file)) {
            // Long.MAX_VALUE disables the time limit in readBounded, leaving only the
            // MAX_PACKAGE_BYTES size limit.
            bytes = readBounded(input, Long.MAX_VALUE);
        }

        int jarLength;
        try {
            jarLength = verify(
                    module, cached.version, cached.magic, bytes);
        } catch (GeneralSecurityException error) {
            // Only a failed header or signature check deletes the file; a read error leaves it for
            // a later attempt.
            cached.file.delete();
            throw error;
        }
        // Each load extracts a new jar copy, which is removed if the entry cannot be created, and
        // which replaces the module's earlier copies once it is loaded.
        File jar = makePrivateFile(
                codeCache, module.name, ".jar", bytes, HEADER_BYTES, jarLength);
        try {
            CommunityModule app = createEntry(module, jar);
            LOADED.put(module, new Installed(cached, app));
            removeOtherJars(module, jar);
            return app;
        } catch (Exception | LinkageError error) {
            jar.delete();
            throw error;
        }
    }

    /**
     * Picks the package to load: a valid .pkg file, or a valid legacy .pcm file when it has a
     * higher version or no valid .pkg exists. Example: .pkg version 3 and .pcm version 5 gives the
     * .pcm; equal versions give the .pkg.
     */
    private CachedPackage selectedPackage(Module module) {
        CachedPackage current = readCachedPackage(
                module, PACKAGE_EXTENSION, PACKAGE_MAGIC);
        CachedPackage legacy = readCachedPackage(
                module, LEGACY_EXTENSION, LEGACY_PCM_MAGIC);
        // With no valid .pkg and no file at that path, the legacy file is moved to the .pkg name
        // while keeping its legacy magic for verification; if the rename fails, the legacy file is
        // used where it is.
        if (current == null && legacy != null) {
            File target = packageFile(module, PACKAGE_EXTENSION);
            if (!target.exists() && legacy.file.renameTo(target)) {
                return new CachedPackage(
                        target, legacy.magic, legacy.version);
            }
        }
        return current == null
                || (legacy != null && legacy.version > current.version)
                ? legacy
                : current;
    }

    private CachedPackage readCachedPackage(
            Module module, String extension, int expectedMagic) {
        File file = packageFile(module, extension);
        long size = file.length();
        // A file must hold more than the header and at most 2 MiB; a missing file has length 0 and
        // is skipped here.
        if (size <= HEADER_BYTES || size > MAX_PACKAGE_BYTES) return null;
        try (DataInputStream input =
                new DataInputStream(new FileInputStream(file))) {
            int magic = input.readInt();
            // .pkg files accept the current magic and both legacy magics, whereas .pcm files
            // accept only LEGACY_PCM_MAGIC.
            boolean compatibleLegacy = expectedMagic == PACKAGE_MAGIC
                    && (magic == LEGACY_PKG_MAGIC
                            || magic == LEGACY_PCM_MAGIC);
            if ((magic != expectedMagic && !compatibleLegacy)
                    || input.readInt() != module.code) return null;
            int version = input.readInt();
            int jarLength = input.readInt();
            // Only the header is checked here; verify checks the signature later.
            return version > 0 && validArchiveSize(size, jarLength)
                    ? new CachedPackage(file, magic, version)
                    : null;
        } catch (IOException error) {
            // Unreadable or truncated files count as absent rather than as errors.
            return null;
        }
    }

    private int verify(
            Module module, int version, int magic, byte[] bytes)
            throws Exception {
        // Each failure here is a GeneralSecurityException, which callers treat as a rejected
        // package rather than an I/O error.
        if (bytes.length <= HEADER_BYTES) {
            throw new GeneralSecurityException(
                    "Community app package is too short");
        }
        // ByteBuffer reads big-endian ints, matching the DataInputStream reads in
        // readCachedPackage.
        ByteBuffer header = ByteBuffer.wrap(bytes);
        if (header.getInt() != magic
                || header.getInt() != module.code
                || header.getInt() != version) {
            throw new GeneralSecurityException(
                    "Unexpected community app or version");
        }
        int jarLength = header.getInt();
        if (!validArchiveSize(bytes.length, jarLength)) {
            throw new GeneralSecurityException(
                    "Invalid community app package size");
        }
        // Example: a 5,000-byte package with jarLength 4,728 has its signature at offset 4,744 and
        // 256 bytes long, which matches a 2048-bit RSA key since (2048 + 7) / 8 = 256.
        int signatureOffset = HEADER_BYTES + jarLength;
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (Signature signer : apkSigners()) {
            Certificate certificate =
                    factory.generateCertificate(
                            new ByteArrayInputStream(signer.toByteArray()));
            PublicKey key = certificate.getPublicKey();
            // Non-RSA keys, and keys whose modulus length differs from the signature length, are
            // skipped, so the loop tries each remaining signer in turn.
            if (!(key instanceof RSAKey)) continue;
            int modulusBytes = (
                    ((RSAKey) key).getModulus().bitLength() + 7) / 8;
            if (modulusBytes != bytes.length - signatureOffset) continue;
            java.security.Signature verifier =
                    java.security.Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            // The signature covers the header as well as the jar, so the magic, module code and
            // version cannot change without invalidating it.
            verifier.update(bytes, 0, signatureOffset);
            if (verifier.verify(bytes,
                    signatureOffset, bytes.length - signatureOffset)) {
                return jarLength;
            }
        }
        throw new GeneralSecurityException(
                "Community app signature is invalid");
    }

    private static void verifyManifest(
            Module module, byte[] bytes, int jarLength)
            throws Exception {
        // Reads only the jar region of the package, skipping the header and the trailing
        // signature.
        try (ZipInputStream zip = new ZipInputStream(
                new ByteArrayInputStream(
                        bytes, HEADER_BYTES, jarLength))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // The first entry with this name decides; later entries with the same name are
                // never read.
                if (!"zydt.manifest.json".equals(entry.getName())) continue;
                ByteArrayOutputStream manifest = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = zip.read(buffer)) != -1) {
                    // Caps the manifest at 8 KiB; exactly 8,192 bytes are accepted.
                    if (manifest.size() + read > 8 * 1024) {
                        throw new IOException(
                                "Community manifest exceeds size limit");
                    }
                    manifest.write(buffer, 0, read);
                }
                JSONObject item = new JSONObject(
                        manifest.toString("UTF-8"));
                // Every field must match exactly, including this module's id and entry class name;
                // a missing field makes JSONObject throw a JSONException instead.
                if (item.getInt("schema_version") != 1
                        || !"community_module".equals(
                                item.getString("kind"))
                        || !"android.dex".equals(item.getString("runtime"))
                        || item.getInt("min_sdk_level") != 10000
                        || !module.id.equals(item.getString("app_id"))
                        || !module.className.equals(item.getString("entry"))) {
                    throw new GeneralSecurityException(
                            "Community app manifest does not match this host");
                }
                return;
            }
        }
        throw new GeneralSecurityException(
                "Missing community app manifest");
    }

    private Signature[] apkSigners() throws Exception {
        PackageManager manager = context.getPackageManager();
        // Android 9 and later report signers through signingInfo; earlier versions use the
        // deprecated signatures array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            if (info.signingInfo != null) {
                return info.signingInfo.getApkContentsSigners();
            }
        } else {
            @SuppressWarnings("deprecation")
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info.signatures != null) return info.signatures;
        }
        throw new GeneralSecurityException(
                "APK signing certificate is unavailable");
    }

    private CommunityModule createEntry(Module module, File jar)
            throws Exception {
        // The host's class loader is the parent, so the module can use host types such as
        // CommunityModule.
        ClassLoader loader = new DexClassLoader(
                jar.getPath(),
                codeCache.getPath(),
                null,
                CommunityModule.class.getClassLoader());
        try {
            // The class is not initialised here; its static initialisers run when the constructor
            // is invoked.
            Class<?> type = Class.forName(
                    module.className, false, loader);
            // Requiring the new loader to be the defining loader rejects a class of the same name
            // that the parent resolved from the host instead of from the jar.
            if (type.getClassLoader() != loader
                    || !CommunityModule.class.isAssignableFrom(type)) {
                throw new IOException("Incompatible community app");
            }
            Class<? extends CommunityModule> entryType =
                    type.asSubclass(CommunityModule.class);
            // A public no-argument constructor is required.
            return entryType.getConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError error) {
            // Wrapping in IOException keeps a class loading failure from counting as a signature
            // failure, so the package file is not deleted.
            throw new IOException("Cannot load community app", error);
        }
    }

    private byte[] download(
            Module module,
            int version,
            String url,
            PackageTransfer.Task task,
            IntConsumer progress)
            throws Exception {
        // The URL must use http or https with a host, no user info and no fragment, the exact path
        // for this module, and either no query or exactly version=<version>; otherwise nothing is
        // fetched.
        URI parsed = new URI(url);
        String query = parsed.getRawQuery();
        if ((!"https".equalsIgnoreCase(parsed.getScheme())
                        && !"http".equalsIgnoreCase(parsed.getScheme()))
                || parsed.getHost() == null
                || parsed.getRawUserInfo() != null
                || parsed.getRawFragment() != null
                || !("/api/v1/modules/" + module.name + "/download")
                        .equals(parsed.getRawPath())
                || (query != null && !("version=" + version).equals(query))) {
            throw new IOException("Invalid community app download URL");
        }
        // The transfer goes to a uniquely named file in the cache directory, which is deleted
        // whether or not its bytes are read into memory.
        File temp = File.createTempFile(
                "module-", ".download", context.getCacheDir());
        try {
            PackageTransfer.fetch(
                    url, temp, -1L, MAX_PACKAGE_BYTES, null, task, progress);
            try (InputStream input = new FileInputStream(temp)) {
                return readBounded(input, Long.MAX_VALUE);
            }
        } finally {
            temp.delete();
        }
    }

    /**
     * Collects the whole stream into memory, failing once more than MAX_PACKAGE_BYTES have been
     * read or once elapsedRealtime passes expiresAt.
     */
    private static byte[] readBounded(
            InputStream input, long expiresAt) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Comparing read with the remaining space avoids int overflow in output.size() + read;
            // a stream of exactly 2 MiB is accepted.
            if (read > MAX_PACKAGE_BYTES - output.size()
                    || SystemClock.elapsedRealtime() > expiresAt) {
                throw new IOException(
                        "Community app download exceeded its limit");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private File packageFile(Module module, String extension) {
        return new File(packages, module.name + extension);
    }

    /**
     * Deletes the module's jar copies other than keep from the code cache, with the optimized .dex
     * files that Android 7 writes beside them under the same name. A loader opens its jar when it
     * is made, so classes of an earlier copy that is still in use stay available.
     */
    private void removeOtherJars(Module module, File keep) {
        // Example: keeping friends-123.jar gives the prefix friends-123., so friends-123.dex also
        // survives while friends-456.jar is deleted.
        String kept = keep.getName().substring(0, keep.getName().length() - ".jar".length()) + ".";
        File[] files = codeCache.listFiles();
        // listFiles returns null when the directory cannot be listed, and then nothing is removed.
        if (files == null) return;
        for (File file : files) {
            if (file.getName().startsWith(module.name + "-") && !file.getName().startsWith(kept)) {
                file.delete();
            }
        }
    }

    private static File makePrivateFile(
            File directory,
            String prefix,
            String suffix,
            byte[] bytes,
            int offset,
            int length)
            throws IOException {
        // isDirectory is checked again after a failed mkdirs because another thread may have
        // created the directory in between.
        if (!directory.isDirectory() && !directory.mkdirs()
                && !directory.isDirectory()) {
            throw new IOException("Cannot create community app storage");
        }
        // createTempFile gives each call a unique name, so a new extraction never overwrites a jar
        // that an existing loader may have open.
        File file = File.createTempFile(prefix + "-", suffix, directory);
        try (FileOutputStream output = new FileOutputStream(file)) {
            // The file is made read-only after the stream is opened, so this write still succeeds
            // while later opens for writing are refused.
            if (!file.setReadOnly()) {
                throw new IOException(
                        "Cannot protect community app file");
            }
            output.write(bytes, offset, length);
            // Syncing forces the bytes to storage before the file is renamed into place or loaded.
            output.getFD().sync();
            return file;
        } catch (Throwable error) {
            file.delete();
            throw error;
        }
    }

    private static boolean validArchiveSize(
            long packageLength, int jarLength) {
        // Computed in long so a large jarLength cannot overflow; a negative jarLength fails
        // jarLength > 0.
        long signatureLength =
                packageLength - HEADER_BYTES - (long) jarLength;
        return jarLength > 0
                && signatureLength > 0
                && signatureLength <= MAX_SIGNATURE_BYTES;
    }

    private static Module requireModule(String id) throws IOException {
        Module module = Module.find(id);
        if (module == null) {
            throw new IOException("Unknown community app");
        }
        return module;
    }

    /**
     * find matches id, name forms file names and the download path, code must equal the second
     * header int, and className is the entry class that must also match the manifest.
     */
    private enum Module {
        MESSAGES(
                "pocket.community.messages",
                "messages",
                1,
                "com.gardenex.community.MessagesModule"),
        FRIENDS(
                "pocket.community.friends",
                "friends",
                2,
                "com.gardenex.community.FriendsModule"),
        ACCOUNT(
                "pocket.community.account",
                "account",
                3,
                "com.gardenex.community.AccountModule"),
        GAME_HALL(
                "pocket.community.gamehall",
                "gamehall",
                4,
                "com.gardenex.community.GameHallModule");

        final String id;
        final String name;
        final int code;
        final String className;

        Module(String id, String name, int code, String className) {
            this.id = id;
            this.name = name;
            this.code = code;
            this.className = className;
        }

        /**
         * Linear search over the constants; an unknown or null id returns null.
         */
        static Module find(String id) {
            for (Module module : values()) {
                if (module.id.equals(id)) return module;
            }
            return null;
        }
    }

    /**
     * A package file that passed the header checks, with the magic and version read from its
     * header.
     */
    private static final class CachedPackage {
        final File file;
        final int magic;
        final int version;

        CachedPackage(File file, int magic, int version) {
            this.file = file;
            this.magic = magic;
            this.version = version;
        }
    }

    /**
     * Pairs a loaded entry instance with the package it was created from, so loadCachedPackage can
     * tell whether the selected package has changed.
     */
    private static final class Installed {
        final CachedPackage source;
        final CommunityModule app;

        Installed(CachedPackage source, CommunityModule app) {
            this.source = source;
            this.app = app;
        }
    }
}
