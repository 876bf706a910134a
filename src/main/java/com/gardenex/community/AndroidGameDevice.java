/*
 * Connects a native game library to Android views, media playback and motion sensors, and all of
 * it runs on the UI thread. The constructor gathers the main package and its sorted data-NN packs
 * and passes their paths to the native attach call. Only if attach succeeds does it hook layer
 * layout changes, so the current video stays fitted to the layer. Media players live in a table
 * keyed by integer handle, and all of them draw on one shared byte budget. A graphics TextureView
 * is created lazily beneath the video views. close detaches the native side, clears every child
 * view and releases the graphics surface.
 */
package com.gardenex.community;

import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class AndroidGameDevice implements AutoCloseable {
    static {
        // Loads the native library when the class initializes. The four native methods bind to it,
        // and if loading fails an error is thrown before any instance exists.
        System.loadLibrary("zydt");
    }

    /**
     * Player states (LOADING through FAILED) and result codes are two sets that reuse the same
     * numbers, so a returned int is read according to the method that produced it.
     */
    private static final int OK = 0;
    private static final int LOADING = 0;
    private static final int READY = 1;
    private static final int UNAVAILABLE = 2;
    private static final int PLAYING = 2;
    private static final int PAUSED = 3;
    private static final int ENDED = 4;
    private static final int FAILED = 5;
    private static final int BUSY = 5;
    private static final int INVALID_HANDLE = 4;
    private static final int IO_ERROR = 6;
    private static final int NOT_READY = 7;
    /**
     * Total bytes held by open players may not exceed the smaller of 32 MiB and a quarter of the
     * heap limit. For example, a 96 MiB heap limit gives a 24 MiB budget.
     */
    private static final long MEDIA_BUDGET = Math.min(32 * 1024 * 1024L, Runtime.getRuntime().maxMemory() / 4);

    private final FrameLayout layer;
    private final AndroidMotionInput motion;
    private final boolean poolPreview;
    private final SparseArray<Player> players = new SparseArray<>();
    /**
     * Refits the current video whenever the layer is laid out. It is registered only while
     * attached.
     */
    private final View.OnLayoutChangeListener resizeVideo = (view, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> {
        if (this.video != null) fitVideo(this.video);
    };
    /**
     * True between a successful native attach and close. It guards activate, detach and the
     * discardGraphics call.
     */
    private boolean attached;
    private Player video;
    private TextureView graphicsView;
    private Surface graphicsSurface;
    /**
     * Running sum of Player.bytes over the players in the table. openPlayer raises it and
     * closePlayer lowers it.
     */
    private long bufferedBytes;

    AndroidGameDevice(FrameLayout layer, File main, boolean poolPreview) {
        // The views, MediaPlayer callbacks and fields here are used without locks, so construction
        // is refused off the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Game thread must be the UI thread");
        }
        this.layer = layer;
        motion = new AndroidMotionInput(layer.getContext());
        this.poolPreview = poolPreview;
        File[] resources = null;
        // Data packs are collected only when main is named exactly main.pkg and has a parent. Only
        // siblings named data-NN.pkgd with exactly two digits qualify.
        if (main != null && "main.pkg".equals(main.getName()) && main.getParentFile() != null) {
            resources = main.getParentFile().listFiles((dir, name) -> name.matches("data-[0-9]{2}\\.pkgd"));
        }
        // listFiles returns null when the directory cannot be listed, so that case becomes an
        // empty pack list.
        if (resources == null) resources = new File[0];
        // Files sort by path, and the fixed two-digit width puts data-02 before data-10.
        Arrays.sort(resources);
        String[] data = new String[resources.length];
        for (int i = 0; i < resources.length; i++) data[i] = resources[i].getAbsolutePath();
        // A null main is passed on as null. The layout listener is added only on success, which
        // mirrors its removal in close.
        attached = attach(main == null ? null : main.getAbsolutePath(), data);
        if (attached) layer.addOnLayoutChangeListener(resizeVideo);
    }

    /**
     * Copies the pool-preview.pkg asset into the code cache and returns its absolute path. It
     * returns null when poolPreview is off or the copy fails. AtomicFile writes to a side file and
     * swaps it in only at finishWrite, so a failed copy leaves any earlier output file unchanged.
     */
    private String bundledCartridge() {
        if (!poolPreview) return null;
        File output = new File(layer.getContext().getCodeCacheDir(), "pool-preview.pkg");
        AtomicFile atomic = new AtomicFile(output);
        FileOutputStream stream = null;
        try (InputStream input = layer.getContext().getAssets().open("pool-preview.pkg")) {
            stream = atomic.startWrite();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                stream.write(buffer, 0, count);
            }
            atomic.finishWrite(stream);
            return output.getAbsolutePath();
        } catch (IOException failure) {
            // stream is still null if opening the asset or startWrite threw, and then there is
            // nothing to roll back.
            if (stream != null) atomic.failWrite(stream);
            return null;
        }
    }

    void setActive(boolean active) {
        if (attached) activate(active);
    }

    @Override
    public void close() {
        // Does nothing if attach failed or close already ran, so a repeated close is harmless.
        if (!attached) return;
        layer.removeOnLayoutChangeListener(resizeVideo);
        detach();
        // attached is cleared before removeAllViews. When that detaches the graphics view, its
        // destroy callback then skips discardGraphics.
        attached = false;
        layer.removeAllViews();
        // The surface may already be gone if the destroy callback released it.
        if (graphicsSurface != null) graphicsSurface.release();
        graphicsSurface = null;
    }

    /**
     * UNAVAILABLE means the item could never fit the budget. BUSY means it might fit later: either
     * a video is already open for kind 2, or the running total would go over. With a 32 MiB budget
     * and 20 MiB buffered, a 10 MiB item is OK, a 15 MiB one is BUSY and a 40 MiB one is
     * UNAVAILABLE.
     */
    private int canOpenPlayer(int kind, long size) {
        if (size > MEDIA_BUDGET) return UNAVAILABLE;
        if ((kind == 2 && video != null) || bufferedBytes + size > MEDIA_BUDGET) return BUSY;
        return OK;
    }

    /**
     * Returns a positive handle on success or a negated error code on failure. Kind 2 is treated
     * as video and any other kind as music. The handle is the lowest free integer from 1 up, so
     * with handles 1 and 3 in use the next one is 2.
     */
    private int openPlayer(int kind, byte[] data) {
        int handle = 1;
        while (players.get(handle) != null) handle++;
        Player player;
        try {
            // If building the Player throws, nothing has been registered or counted yet, so it can
            // return without cleanup.
            player = new Player(data);
        } catch (RuntimeException failure) {
            return -UNAVAILABLE;
        }
        // The player is stored and counted before the setup steps that can throw, so the catch
        // below can undo both through closePlayer.
        players.put(handle, player);
        bufferedBytes += player.bytes;
        try {
            player.media.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(kind == 2
                            ? AudioAttributes.CONTENT_TYPE_MOVIE : AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            player.media.setDataSource(player.source);
            // A video player also gets a hidden TextureView and a size listener that refits that
            // view.
            if (kind == 2) {
                video = player;
                installVideoSurface(player);
                player.media.setOnVideoSizeChangedListener((media, width, height) -> {
                    // Each listener ignores events once closePlayer has marked the player closed,
                    // so late callbacks cannot change its state.
                    if (player.closed) return;
                    player.videoWidth = width;
                    player.videoHeight = height;
                    fitVideo(player);
                });
            }
            player.media.setOnPreparedListener(media -> {
                if (!player.closed) player.state = READY;
            });
            player.media.setOnCompletionListener(media -> {
                if (!player.closed) player.state = ENDED;
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.media.setOnErrorListener((media, what, extra) -> {
                if (!player.closed) player.state = FAILED;
                return true;
            });
            // state stays LOADING until the prepared callback sets READY.
            player.media.prepareAsync();
            return handle;
        } catch (RuntimeException failure) {
            closePlayer(handle);
            return -IO_ERROR;
        }
    }

    /**
     * Scales the video to the largest size that fits the layer with its aspect ratio kept, then
     * centres it. For a 1920×1080 video in a 1000×1000 layer, scale = min(0.5208, 0.9259) =
     * 0.5208, which gives 1000×563.
     */
    private void fitVideo(Player player) {
        // Until the video size and the layer size are both known, it returns. The size-change
        // listener and resizeVideo call it again later.
        if (player.videoWidth <= 0 || player.videoHeight <= 0
                || layer.getWidth() <= 0 || layer.getHeight() <= 0) {
            return;
        }
        float scale = Math.min(layer.getWidth() / (float) player.videoWidth,
                layer.getHeight() / (float) player.videoHeight);
        int width = Math.max(1, Math.round(player.videoWidth * scale));
        int height = Math.max(1, Math.round(player.videoHeight * scale));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) player.view.getLayoutParams();
        // Params are replaced only when the size differs, so an unchanged size causes no new
        // layout request.
        if (params.width != width || params.height != height) {
            player.view.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        }
    }

    /**
     * The view starts fully transparent and playPlayer reveals it once playback begins. It fills
     * the layer until fitVideo knows the video size.
     */
    private void installVideoSurface(Player player) {
        player.view = new TextureView(layer.getContext());
        player.view.setOpaque(false);
        player.view.setAlpha(0f);
        player.view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (player.closed) return;
                // playPlayer reports NOT_READY for a video until this surface exists.
                player.surface = new Surface(surface);
                try { player.media.setSurface(player.surface); }
                catch (IllegalStateException failure) { player.state = FAILED; }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // A closed player's MediaPlayer is already released, so it is not touched again.
                if (!player.closed) {
                    try { player.media.setSurface(null); }
                    catch (IllegalStateException ignored) {}
                }
                if (player.surface != null) {
                    player.surface.release();
                    player.surface = null;
                }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });
        layer.addView(player.view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns a status code directly, without negation. It gives NOT_READY while preparing, or for
     * a video whose surface does not exist yet. Starting is allowed from READY, PAUSED or ENDED,
     * and starting from ENDED replays the media.
     */
    private int playPlayer(int handle) {
        Player player = players.get(handle);
        if (player == null) return INVALID_HANDLE;
        if (player.state == FAILED) return IO_ERROR;
        if (player.state == LOADING || (player.view != null && player.surface == null)) return NOT_READY;
        try {
            player.media.start();
            if (player.view != null) player.view.setAlpha(1f);
            player.state = PLAYING;
            return OK;
        } catch (IllegalStateException failure) {
            player.state = FAILED;
            return IO_ERROR;
        }
    }

    /**
     * Any state other than PLAYING, apart from FAILED and LOADING, returns OK without a call, so
     * pausing twice is harmless.
     */
    private int pausePlayer(int handle) {
        Player player = players.get(handle);
        if (player == null) return INVALID_HANDLE;
        if (player.state == FAILED) return IO_ERROR;
        if (player.state == LOADING) return NOT_READY;
        if (player.state != PLAYING) return OK;
        try {
            player.media.pause();
            player.state = PAUSED;
            return OK;
        } catch (IllegalStateException failure) {
            player.state = FAILED;
            return IO_ERROR;
        }
    }

    /**
     * Returns a state from 0 to 5 for a known handle, or the negated INVALID_HANDLE for an unknown
     * one.
     */
    private int playerState(int handle) {
        Player player = players.get(handle);
        return player == null ? -INVALID_HANDLE : player.state;
    }

    /**
     * Unknown handles are ignored. closed is set before release so any listener that still runs
     * leaves the state alone.
     */
    private void closePlayer(int handle) {
        Player player = players.get(handle);
        if (player == null) return;
        players.remove(handle);
        bufferedBytes -= player.bytes;
        if (video == player) video = null;
        player.closed = true;
        player.media.release();
        // Closing the source drops its array, and any later readAt throws IOException.
        player.source.close();
        if (player.view != null) layer.removeView(player.view);
        if (player.surface != null) {
            player.surface.release();
            player.surface = null;
        }
    }

    /**
     * Creates the graphics view on the first call, at child index 0 so it draws beneath the video
     * views. It returns null until that view's texture becomes available, so callers call again
     * after layout.
     */
    private Surface gpuSurface() {
        if (graphicsView == null) {
            graphicsView = new TextureView(layer.getContext());
            graphicsView.setOpaque(false);
            graphicsView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    graphicsSurface = new Surface(surface);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // The native side is told to drop graphics before the surface is released, but
                    // only while still attached.
                    if (attached) discardGraphics();
                    if (graphicsSurface != null) graphicsSurface.release();
                    graphicsSurface = null;
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
            });
            layer.addView(graphicsView, 0, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        return graphicsSurface;
    }

    private boolean hasMotion(int kind) { return motion.available(kind); }
    private int startMotion(int kind, int rate) { return motion.start(kind, rate); }
    private void stopMotion(int kind) { motion.stop(kind); }
    private long readMotion(int kind, float[] output) { return motion.latest(kind, output); }

    private native boolean attach(String main, String[] data);
    private native void activate(boolean active);
    private native void discardGraphics();
    private native void detach();

    /**
     * Serves an in-memory byte array to MediaPlayer. The methods are synchronized because
     * MediaPlayer reads on its own thread while close runs on the UI thread.
     */
    private static final class AssetSource extends MediaDataSource {
        private byte[] data;

        AssetSource(byte[] data) { this.data = data; }

        @Override
        public synchronized int readAt(long offset, byte[] output, int start, int size)
                throws IOException {
            if (data == null || offset < 0) throw new IOException("Closed source or invalid offset");
            if (size == 0) return 0;
            // -1 tells MediaPlayer the end of the data has been reached.
            if (offset >= data.length) return -1;
            // With 100 bytes, offset 90 and size 32, 10 bytes are copied. The int cast holds
            // because offset is below data.length here.
            int count = (int) Math.min(size, data.length - offset);
            System.arraycopy(data, (int) offset, output, start, count);
            return count;
        }

        @Override
        public synchronized long getSize() { return data == null ? 0 : data.length; }

        @Override
        public synchronized void close() { data = null; }
    }

    /**
     * Holds one handle's state: the MediaPlayer, its byte source, the bytes charged against the
     * budget, the optional video view and surface, the last reported video size, the playback
     * state and whether it is closed.
     */
    private static final class Player {
        final MediaPlayer media = new MediaPlayer();
        final AssetSource source;
        final int bytes;
        TextureView view;
        Surface surface;
        int videoWidth;
        int videoHeight;
        int state = LOADING;
        boolean closed;

        Player(byte[] data) {
            bytes = data.length;
            source = new AssetSource(data);
        }
    }
}
