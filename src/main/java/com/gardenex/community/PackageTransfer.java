/*
 * Downloads a package file to a local path, either in parallel byte ranges described by a plan the
 * origin serves or as one streamed body from the origin. fetch first asks plan() for a validated
 * plan. When one arrives, parallel() has up to four pooled workers claim chunk indexes from a
 * shared counter, and fetchChunk writes each range at its offset in a preallocated file, trying
 * that chunk's mirrors in order. If the plan is absent or the range download fails, direct()
 * streams the whole origin body instead, and verifyFile checks the result. One Task and one
 * Progress are shared by every thread of a download: Task.check is called between reads so that
 * cancel stops work, and Progress merges the per-chunk counts.
 */
package com.gardenex.community;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// Downloads one package, first as checksummed ranges from the mirrors of a
/// download plan and otherwise from the origin URL. Plain HTTP mirrors are
/// accepted only when both the origin and the mirror are loopback hosts. Every
/// range body is checksummed, and the final file is checked for size and digest.
final class PackageTransfer {
    /// Thrown when no download plan exists, the origin file is missing, and
    /// neither a size nor a digest is known for the package.
    static final class Unindexed extends IOException {
        Unindexed() {
            super("No official file is available for this catalog entry");
        }
    }

    /**
     * Thrown by direct() only for a 404 or 410 from the origin, so that fetch can tell a missing
     * file apart from other failures.
     */
    private static final class MissingOrigin extends IOException {}

    /// Tracks the open connections of one download so that cancelling it
    /// disconnects all of them.
    static final class Task {
        /**
         * Guarded by the Task monitor, and holds each connection from track until release.
         */
        private final Set<HttpURLConnection> connections = new HashSet<>();
        /**
         * Never cleared once set, so every later check, track or connect on this Task throws.
         */
        private boolean cancelled;

        /**
         * InterruptedIOException is an IOException, so cancellation travels the same paths as
         * network errors; callers that catch IOException call check again so that a cancel is not
         * turned into a fallback.
         */
        synchronized void check() throws InterruptedIOException {
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Download cancelled");
            }
        }

        /**
         * The set is copied under the lock and disconnected outside it, so the monitor is not held
         * while connections close.
         */
        void cancel() {
            List<HttpURLConnection> active;
            synchronized (this) {
                cancelled = true;
                active = new ArrayList<>(connections);
            }
            for (HttpURLConnection connection : active) connection.disconnect();
        }

        /**
         * Checking and adding under the same lock means a connection is either in cancel's
         * snapshot or rejected here; none can slip in after a cancel.
         */
        synchronized void track(HttpURLConnection connection) throws IOException {
            check();
            connections.add(connection);
        }

        synchronized void release(HttpURLConnection connection) {
            connections.remove(connection);
        }
    }

    /// Reports a monotonic percentage across concurrent ranges, counting each
    /// chunk's highest byte count only once. The percentage is capped at 99.
    static final class Progress {
        /**
         * May be null, in which case report does nothing.
         */
        private final IntConsumer notify;
        /**
         * Highest byte count seen for each chunk index, so a retry from another mirror, which
         * restarts at zero, adds nothing until it passes the earlier high mark.
         */
        private final long[] high;
        private long sum;
        /**
         * Starts at -1 so that the first computed percentage, even 0, is reported.
         */
        private int last = -1;

        /**
         * chunks is 0 when there is no plan; then only report may be used, since chunk would index
         * an empty array.
         */
        Progress(IntConsumer notify, int chunks) {
            this.notify = notify;
            high = new long[chunks];
        }

        /**
         * Only increases count. For example, chunk 2 reporting 300 and then a retry reporting 100
         * leaves sum unchanged until the retry passes 300.
         */
        synchronized void chunk(int index, long done, long total) {
            if (done <= high[index]) return;
            sum += done - high[index];
            high[index] = done;
            report(sum, total);
        }

        /**
         * Multiplies before dividing: done 500 of total 1000 gives 49. Only rising values reach
         * notify, so concurrent or repeated calls never move it backwards.
         */
        synchronized void report(long done, long total) {
            if (total <= 0 || notify == null) return;
            int current = (int) Math.min(99, done * 99 / total);
            if (current > last) {
                last = current;
                notify.accept(current);
            }
        }
    }

    /**
     * One pool for the whole process, so range workers of concurrent downloads share these four
     * threads; daemon threads do not keep the JVM alive.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(4, task -> {
        Thread worker = new Thread(task, "community-package-range");
        worker.setDaemon(true);
        return worker;
    });
    private static final int BUFFER = 32 * 1024;
    /**
     * Upper bound in bytes on the plan response body.
     */
    private static final int MAX_PLAN = 1024 * 1024;

    /// Tries the range mirrors of a download plan first and then the origin
    /// URL. Only a missing origin without a plan, size or digest is reported
    /// as {@link Unindexed}; other failures stay ordinary I/O errors.
    static void fetch(String originalUrl, File target, long size, long max, String sha,
            Task task, IntConsumer progress) throws IOException {
        URI url = uri(originalUrl);
        // Rejects non-HTTP(S) URLs, a non-positive limit, or a known size above it before any
        // network call.
        if (!http(url) || max <= 0 || size > max) {
            throw new IOException("Invalid package URL or size");
        }
        Plan plan = null;
        // True only when the plan endpoint answered but offered no plan; a plan request that threw
        // leaves it false, so that case never becomes Unindexed.
        boolean discovered = false;
        task.check();
        try {
            plan = plan(url, size, max, sha, task);
            discovered = plan == null;
        } catch (IOException | JSONException error) {
            // Plan errors fall back to the origin, but if the error came from a cancel, check
            // rethrows it here.
            task.check();
        }
        // The same reporter later serves direct(), so after a failed range attempt the percentage
        // stays put until the direct download passes it.
        Progress reporter = new Progress(progress, plan == null ? 0 : plan.chunks.size());
        if (plan != null) {
            try {
                parallel(plan, target, task, reporter);
                verifyFile(target, plan.size, plan.sha, task);
                return;
            } catch (IOException error) {
                // After a range failure the direct download rewrites the target from the start,
                // because FileOutputStream truncates it.
                task.check();
            }
        }
        // Plan values win because plan() has already matched them against any requested size and
        // digest.
        long length = plan == null ? size : plan.size;
        String digest = plan == null ? sha : plan.sha;
        try {
            direct(url, target, length, max, task, reporter);
        } catch (MissingOrigin error) {
            // Example: the plan endpoint returns 404, size is 0 and sha is null, and the origin
            // returns 404, giving Unindexed. If size or sha was given, the error is the generic
            // one.
            if (discovered && length <= 0 && digest == null) throw new Unindexed();
            throw new IOException("Published origin file is unavailable", error);
        }
        verifyFile(target, length, digest, task);
    }

    /**
     * Turns URI syntax errors into IOException so that they take the same paths as other download
     * failures.
     */
    private static URI uri(String value) throws IOException {
        try {
            return URI.create(value);
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid URL", error);
        }
    }

    /**
     * Requires a host, no user info, no fragment, and an http or https scheme in any letter case.
     */
    private static boolean http(URI value) {
        return value.getHost() != null && value.getRawUserInfo() == null
                && value.getRawFragment() == null
                && ("https".equalsIgnoreCase(value.getScheme())
                || "http".equalsIgnoreCase(value.getScheme()));
    }

    /**
     * The host is matched literally against this fixed list, so other loopback spellings are not
     * treated as loopback.
     */
    private static boolean loopback(URI value) {
        String host = value.getHost();
        return "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host)
                || "[::1]".equals(host) || "10.0.2.2".equals(host);
    }

    /**
     * Accepts only values that org.json parsed as Integer or Long, so "10" as a string or 10.5 is
     * rejected; a missing key throws JSONException from get.
     */
    private static long integer(JSONObject object, String key) throws IOException, JSONException {
        Object value = object.get(key);
        if (!(value instanceof Integer || value instanceof Long)) {
            throw new IOException("Invalid plan integer");
        }
        return ((Number) value).longValue();
    }

    /**
     * Only lowercase hex passes, which matches the form hex() produces for the later comparisons.
     */
    private static String digest(JSONObject object) throws JSONException, IOException {
        String sha = object.getString("sha256");
        if (!sha.matches("[a-f0-9]{64}")) throw new IOException("Invalid plan checksum");
        return sha;
    }

    /// Asks the origin for its transfer plan. A 404 or an unavailable plan
    /// yields null; malformed or out-of-bounds metadata throws.
    private static Plan plan(URI base, long requestedSize, long max, String requestedSha,
            Task task)
            throws IOException, JSONException {
        // The absolute path resolves against the origin's scheme, host and port. The origin path
        // and query travel as one encoded parameter: /files/a.zip?v=2 becomes
        // path=%2Ffiles%2Fa.zip%3Fv%3D2.
        String query = "/api/v1/downloads/plan?path=" + URLEncoder.encode(
                base.getRawPath() + (base.getRawQuery() == null ? "" : "?" + base.getRawQuery()),
                "UTF-8");
        HttpURLConnection connection = connect(base.resolve(query), task);
        try {
            int code = connection.getResponseCode();
            // A 404 means no plan and sets discovered in fetch; any other non-200 status throws,
            // and fetch treats that as a failed lookup.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) return null;
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Download plan temporarily unavailable");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    task.check();
                    // Checked before writing, against the remaining room rather than a sum, so the
                    // buffer never grows past MAX_PLAN.
                    if (count > MAX_PLAN - bytes.size()) {
                        throw new IOException("Download plan too large");
                    }
                    bytes.write(buffer, 0, count);
                }
            }
            JSONObject envelope = new JSONObject(bytes.toString("UTF-8"));
            if (!envelope.optBoolean("ok")) return null;
            JSONObject data = envelope.getJSONObject("data");
            // Only a JSON boolean true counts; a string "true" or a missing key yields no plan.
            if (!Boolean.TRUE.equals(data.opt("available"))) return null;
            long total = integer(data, "size_bytes");
            String fileSha = digest(data);
            // The requested digest is compared as an exact string, so it must be lowercase to
            // match.
            if (total <= 0 || total > max
                    || (requestedSize > 0 && requestedSize != total)
                    || (requestedSha != null && !requestedSha.equals(fileSha))) {
                throw new IOException("Unexpected package metadata");
            }
            JSONArray chunkArray = data.getJSONArray("chunks");
            if (chunkArray.length() < 1 || chunkArray.length() > 256) {
                throw new IOException("Invalid chunk count");
            }
            List<Chunk> chunks = new ArrayList<>(chunkArray.length());
            for (int index = 0; index < chunkArray.length(); index++) {
                JSONObject item = chunkArray.getJSONObject(index);
                long start = integer(item, "start");
                long end = integer(item, "end");
                // end is inclusive, so the last valid end is total - 1.
                if (start < 0 || end < start || end >= total) {
                    throw new IOException("Invalid range");
                }
                JSONArray mirrorArray = item.getJSONArray("urls");
                List<URI> mirrors = new ArrayList<>();
                if (mirrorArray.length() < 1 || mirrorArray.length() > 3) {
                    throw new IOException("Invalid mirror count");
                }
                for (int mirrorIndex = 0; mirrorIndex < mirrorArray.length(); mirrorIndex++) {
                    URI mirror = uri(mirrorArray.getString(mirrorIndex));
                    // Cleartext mirrors are accepted only when both the origin
                    // and the mirror are loopback hosts.
                    if (!http(mirror)
                            || !("https".equalsIgnoreCase(mirror.getScheme())
                            || (loopback(base) && loopback(mirror)))) {
                        continue;
                    }
                    mirrors.add(mirror);
                }
                if (mirrors.isEmpty()) throw new IOException("No allowed mirror");
                chunks.add(new Chunk(start, end, digest(item), mirrors));
            }
            // Sorting lets the server list chunks in any order. For total 10, chunks 5-9 and 0-4
            // give offsets 0, 5, 10, which equals total; any gap or overlap throws.
            Collections.sort(chunks, Comparator.comparingLong(chunk -> chunk.start));
            long offset = 0;
            for (Chunk chunk : chunks) {
                if (chunk.start != offset) throw new IOException("Non-contiguous plan");
                offset = chunk.end + 1;
            }
            if (offset != total) throw new IOException("Incomplete plan");
            return new Plan(total, fileSha, chunks);
        } finally {
            close(connection, task);
        }
    }

    /**
     * Redirects are off, so each request reaches only a URL that passed the checks above, and a
     * 3xx is just an unexpected status. Identity encoding keeps the bytes equal to what the
     * checksums and lengths describe.
     */
    private static HttpURLConnection connect(URI url, Task task) throws IOException {
        HttpURLConnection http = (HttpURLConnection) url.toURL().openConnection();
        http.setConnectTimeout(5000);
        http.setReadTimeout(10000);
        http.setInstanceFollowRedirects(false);
        http.setUseCaches(false);
        http.setRequestProperty("Accept-Encoding", "identity");
        // Registered last, so cancel can disconnect it; if the task is already cancelled, track
        // throws before any request is sent.
        task.track(http);
        return http;
    }

    private static void close(HttpURLConnection connection, Task task) {
        task.release(connection);
        connection.disconnect();
    }

    /**
     * The file is sized to plan.size first, so each worker can seek to its range and write there
     * in any order.
     */
    private static void parallel(Plan plan, File target, Task task, Progress progress)
            throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
            file.setLength(plan.size);
        }
        int workers = Math.min(4, plan.chunks.size());
        CountDownLatch done = new CountDownLatch(workers);
        // getAndIncrement hands each chunk index to exactly one worker.
        AtomicInteger next = new AtomicInteger();
        // Only the first failure is kept; other workers stop claiming chunks at their loop test
        // but finish the chunk in hand.
        AtomicReference<IOException> failure = new AtomicReference<>();
        for (int index = 0; index < workers; index++) {
            WORKERS.execute(() -> {
                // Each worker has its own RandomAccessFile, so one worker's seek does not move
                // another's write position.
                try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
                    while (failure.get() == null) {
                        int chunk = next.getAndIncrement();
                        if (chunk >= plan.chunks.size()) break;
                        task.check();
                        fetchChunk(plan, chunk, file, task, progress);
                    }
                } catch (IOException error) {
                    failure.compareAndSet(null, error);
                } catch (RuntimeException error) {
                    // Runtime errors are wrapped so that they reach the caller instead of ending
                    // silently in the pool.
                    failure.compareAndSet(null, new IOException("Range failed", error));
                } finally {
                    // Counting down in finally guarantees that the wait below ends.
                    done.countDown();
                }
            });
        }
        boolean interrupted = false;
        // The loop waits for every worker even after an interrupt; cancelling the task disconnects
        // their connections so they finish soon, and the interrupt flag is restored afterwards.
        while (done.getCount() != 0) {
            try {
                done.await();
            } catch (InterruptedException ignored) {
                task.cancel();
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        // A cancellation is reported ahead of any worker failure it may have caused.
        task.check();
        if (failure.get() != null) throw failure.get();
        try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
            // Flushes the range data to storage before verifyFile reads it back.
            file.getFD().sync();
        }
    }

    private static void fetchChunk(Plan plan, int index, RandomAccessFile file, Task task,
            Progress progress)
            throws IOException {
        Chunk chunk = plan.chunks.get(index);
        // end is inclusive: start 0 and end 4 give 5 bytes and the range text "0-4".
        long length = chunk.end - chunk.start + 1;
        String range = chunk.start + "-" + chunk.end;
        IOException lastError = null;
        for (URI mirror : chunk.urls) {
            task.check();
            HttpURLConnection connection = connect(mirror, task);
            try {
                connection.setRequestProperty("Range", "bytes=" + range);
                // Requires 206, an exact Content-Range such as "bytes 0-4/10", a matching
                // Content-Length when one is sent, and no content encoding.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL
                        || !("bytes " + range + "/" + plan.size)
                        .equals(connection.getHeaderField("Content-Range"))
                        || !validLength(connection, length, length) || !identity(connection)) {
                    throw new IOException("Unexpected mirror range");
                }
                // Seeking again on each mirror attempt makes a retry overwrite any partial bytes
                // from the previous mirror.
                file.seek(chunk.start);
                MessageDigest digest = sha256();
                byte[] buffer = new byte[BUFFER];
                long read = 0;
                // Limits each mirror attempt to 300 seconds overall, apart from the 10-second
                // per-read timeout.
                long deadline = System.nanoTime() + 300_000_000_000L;
                try (InputStream input = connection.getInputStream()) {
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        task.check();
                        // Rejects a body longer than the range before the excess is written.
                        if (count > length - read || System.nanoTime() > deadline) {
                            throw new IOException("Invalid range body");
                        }
                        file.write(buffer, 0, count);
                        digest.update(buffer, 0, count);
                        read += count;
                        progress.chunk(index, read, plan.size);
                    }
                }
                if (read != length || !chunk.sha.equals(hex(digest.digest()))) {
                    throw new IOException("Invalid range checksum");
                }
                return;
            } catch (IOException error) {
                // Remember the failure and try the next mirror.
                lastError = error;
            } finally {
                close(connection, task);
            }
        }
        // lastError is null only when there are no mirrors, which plan() never lets through.
        throw lastError == null ? new IOException("No usable mirror") : lastError;
    }

    private static boolean identity(HttpURLConnection connection) {
        String encoding = connection.getHeaderField("Content-Encoding");
        // A missing header counts as identity.
        return encoding == null || "identity".equalsIgnoreCase(encoding);
    }

    /**
     * A missing header passes because the readers enforce the limits while reading. expected of
     * zero or less accepts any positive value up to max; a value of 0 or text that is not a number
     * fails.
     */
    private static boolean validLength(HttpURLConnection connection, long expected, long max) {
        String text = connection.getHeaderField("Content-Length");
        if (text == null) return true;
        try {
            long value = Long.parseLong(text);
            return value > 0 && value <= max && (expected <= 0 || value == expected);
        } catch (NumberFormatException error) {
            return false;
        }
    }

    private static void direct(URI url, File target, long expected, long max, Task task,
            Progress progress)
            throws IOException {
        HttpURLConnection connection = connect(url, task);
        try {
            int code = connection.getResponseCode();
            // Only these two statuses count as a missing file; every other failure stays an
            // ordinary error.
            if (code == HttpURLConnection.HTTP_NOT_FOUND
                    || code == HttpURLConnection.HTTP_GONE) {
                throw new MissingOrigin();
            }
            if (code != HttpURLConnection.HTTP_OK || !identity(connection)
                    || !validLength(connection, expected, max)) {
                throw new IOException("Origin download unavailable");
            }
            // Without an expected size, getContentLength gives -1 when the header is absent, and
            // report then stays silent.
            long total = expected > 0 ? expected : connection.getContentLength();
            long read = 0;
            long deadline = System.nanoTime() + 300_000_000_000L;
            byte[] buffer = new byte[BUFFER];
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(target)) {
                int count;
                while ((count = input.read(buffer)) != -1) {
                    task.check();
                    // Checked before writing, so the file never exceeds max, nor expected when it
                    // is known.
                    if (count > max - read || (expected > 0 && count > expected - read)
                            || System.nanoTime() > deadline) {
                        throw new IOException("Origin body exceeds limit");
                    }
                    output.write(buffer, 0, count);
                    read += count;
                    progress.report(read, total);
                }
                // Syncs before the stream closes so that verifyFile reads the stored bytes.
                output.getFD().sync();
            }
        } finally {
            close(connection, task);
        }
    }

    /// Checks the file's size and, when a digest is known, its SHA-256.
    static void verifyFile(File file, long expected, String sha, Task task) throws IOException {
        task.check();
        long length = file.length();
        // An empty file always fails, even when expected is zero or less.
        if (length == 0 || (expected > 0 && length != expected)) {
            throw new IOException("Incorrect file size");
        }
        // Without a digest, only the size is checked.
        if (sha == null) return;
        MessageDigest digest = sha256();
        byte[] buffer = new byte[BUFFER];
        try (InputStream input = new FileInputStream(file)) {
            int count;
            while ((count = input.read(buffer)) != -1) {
                task.check();
                digest.update(buffer, 0, count);
            }
        }
        if (!sha.equals(hex(digest.digest()))) throw new IOException("Incorrect package checksum");
    }

    /**
     * Every Java platform must provide SHA-256, so a missing algorithm is treated as impossible.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Two lowercase hex characters per byte, high nibble first: byte 0xAB gives 171, then 171 >>>
     * 4 = 10 gives 'a' and 171 & 0x0f = 11 gives 'b'.
     */
    private static String hex(byte[] bytes) {
        char[] output = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            int value = bytes[index] & 0xff;
            output[index * 2] = "0123456789abcdef".charAt(value >>> 4);
            output[index * 2 + 1] = "0123456789abcdef".charAt(value & 0x0f);
        }
        return new String(output);
    }

    /**
     * Built only by plan(), so its chunks are sorted, contiguous and cover bytes 0 to size - 1.
     */
    static final class Plan {
        final long size;
        final String sha;
        final List<Chunk> chunks;

        Plan(long size, String sha, List<Chunk> chunks) {
            this.size = size;
            this.sha = sha;
            this.chunks = chunks;
        }
    }

    /**
     * end is inclusive, sha is lowercase hex, and urls holds one to three mirrors that passed the
     * scheme rules.
     */
    private static final class Chunk {
        final long start;
        final long end;
        final String sha;
        final List<URI> urls;

        Chunk(long start, long end, String sha, List<URI> urls) {
            this.start = start;
            this.end = end;
            this.sha = sha;
            this.urls = urls;
        }
    }
}
