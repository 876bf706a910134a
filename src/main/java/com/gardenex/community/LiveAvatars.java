/*
 * Keeps one tracker per session that watches which avatar images are on screen and holds live
 * update subscriptions for them. Each Portrait registers itself while attached and hooks the
 * tracker onto its view tree's layout and scroll callbacks. Those callbacks, attach, detach and
 * visibility changes all lead to a delayed regroup. The regroup sorts the visible user ids, splits
 * them into batches, stops subscriptions whose batch is gone and starts ones for new batches. Each
 * subscription long-polls on a background pool and hands results back through the main handler,
 * where the shared recent cache and matching portraits are updated.
 */
package com.gardenex.community;

import android.content.Context;
import android.graphics.Rect;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Groups the avatars currently visible on screen into batched watch subscriptions shared by all portraits. */
final class LiveAvatars implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener {
    /**
     * Cached pool for the blocking watch calls; each Subscription has at most one call in flight,
     * because the next run is posted only after the result arrives.
     */
    static final ExecutorService NETWORK = Executors.newCachedThreadPool();
    /**
     * Most ids per watch call; 130 visible ids become batches of 64, 64 and 2.
     */
    private static final int BATCH_LIMIT = 64;
    private final CommunityApi.AuthResult session;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Last known catalog per user id, shared by portraits and subscriptions and capped at 256
     * entries; it seeds new portraits and the base sent with each watch.
     */
    private final LruCache<Long, Integer> recent = new LruCache<>(256);
    private final Set<Portrait> attached = new LinkedHashSet<>();
    /**
     * Counts attached portraits per view tree, so the listeners are added on the first attach and
     * removed on the last detach.
     */
    private final Map<ViewTreeObserver, Integer> trees = new HashMap<>();
    /**
     * Keyed by the batch list itself, so content equality lets an unchanged batch keep its running
     * subscription across regroups.
     */
    private final Map<List<Long>, Subscription> subscriptions = new HashMap<>();
    private final Runnable regroup = this::updateSubscriptions;
    private final Rect bounds = new Rect();
    /**
     * True while a regroup is posted, so a burst of scroll or layout events posts only one.
     */
    private boolean scheduled;

    private LiveAvatars(CommunityApi.AuthResult session) {
        this.session = session;
    }

    static ImageView portrait(Context context, CommunityApi.AuthResult session, long uid, int catalog) {
        // The tracker is created lazily on first use and stored on the session, so later portraits
        // of that session share it.
        if (session.liveAvatars == null) session.liveAvatars = new LiveAvatars(session);
        return session.liveAvatars.new Portrait(context, uid, catalog);
    }

    static void foreground(CommunityApi.AuthResult session, boolean active) {
        if (session == null) return;
        session.avatarsForeground = active;
        // Regroups at once rather than after the delay, so going to background stops every
        // subscription immediately.
        if (session.liveAvatars != null) session.liveAvatars.updateSubscriptions();
    }

    @Override
    public void onGlobalLayout() { schedule(); }

    @Override
    public void onScrollChanged() { schedule(); }

    private void schedule() {
        if (scheduled) return;
        scheduled = true;
        // The 48 ms delay lets a scroll or layout burst settle before visibility is measured.
        main.postDelayed(regroup, 48);
    }

    private void updateSubscriptions() {
        // Drops any pending delayed run, since a direct call from foreground makes it redundant.
        main.removeCallbacks(regroup);
        scheduled = false;
        Set<Long> visible = new TreeSet<>();
        // In background, or once offlineVaultVerified is set, visible stays empty, which stops
        // every subscription below.
        if (session.avatarsForeground && !session.offlineVaultVerified) {
            for (Portrait portrait : attached) {
                // Skips ids of zero or less and portraits that are hidden or fully off screen;
                // bounds is a reused scratch rect.
                if (portrait.uid <= 0 || !portrait.isShown() || !portrait.getGlobalVisibleRect(bounds)) continue;
                visible.add(portrait.uid);
            }
        }
        // The TreeSet removes duplicates and sorts, so the same visible set always yields the same
        // batches; one new id in the middle shifts and restarts every later batch.
        List<Long> ids = new ArrayList<>(visible);
        Set<List<Long>> wanted = new LinkedHashSet<>();
        for (int i = 0; i < ids.size(); i += BATCH_LIMIT)
            wanted.add(new ArrayList<>(ids.subList(i, Math.min(i + BATCH_LIMIT, ids.size()))));
        subscriptions.entrySet().removeIf(entry -> {
            if (wanted.contains(entry.getKey())) return false;
            entry.getValue().stop();
            return true;
        });
        for (List<Long> batch : wanted) {
            if (subscriptions.containsKey(batch)) continue;
            Subscription subscription = new Subscription(batch);
            subscriptions.put(batch, subscription);
            subscription.run();
        }
    }

    private final class Portrait extends ImageView {
        final long uid;
        final int initial;
        int rendered = -1;
        ViewTreeObserver tree;

        Portrait(Context context, long uid, int initial) {
            super(context);
            this.uid = uid;
            this.initial = initial;
            // A cached catalog wins over the caller's; an unknown id with a positive initial is
            // cached and pushed to attached portraits of the same user.
            Integer known = recent.get(uid);
            if (known == null && initial > 0) {
                recent.put(uid, initial);
                for (Portrait peer : attached)
                    if (peer.uid == uid) peer.display(initial);
            }
            display(known == null ? initial : known);
        }

        void display(int catalog) {
            // rendered starts at -1, so the first call draws; repeats of the catalog already shown
            // are skipped.
            if (catalog == rendered) return;
            rendered = catalog;
            HallAvatarChoice.forPlayer(catalog, uid).showIn(this);
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            attached.add(this);
            tree = getViewTreeObserver();
            int viewers = trees.getOrDefault(tree, 0);
            if (viewers == 0) {
                tree.addOnGlobalLayoutListener(LiveAvatars.this);
                tree.addOnScrollChangedListener(LiveAvatars.this);
            }
            trees.put(tree, viewers + 1);
            schedule();
        }

        @Override protected void onDetachedFromWindow() {
            attached.remove(this);
            int viewers = trees.get(tree) - 1;
            if (viewers == 0) {
                // A dead observer cannot be changed, so removal is attempted only while it is
                // alive; the count entry is dropped either way.
                if (tree.isAlive()) {
                    tree.removeOnGlobalLayoutListener(LiveAvatars.this);
                    tree.removeOnScrollChangedListener(LiveAvatars.this);
                }
                trees.remove(tree);
            } else trees.put(tree, viewers);
            tree = null;
            schedule();
            super.onDetachedFromWindow();
        }

        @Override public void onVisibilityAggregated(boolean visible) {
            super.onVisibilityAggregated(visible);
            schedule();
        }
    }

    private final class Subscription implements Runnable {
        final List<Long> ids;
        final CancellationSignal cancel = new CancellationSignal();
        /**
         * Retry delay in ms after a failed watch: 500, 1000, 2000, 4000, then capped at 8000;
         * reset to 500 on success.
         */
        int backoff = 500;
        Subscription(List<Long> ids) { this.ids = ids; }
        /**
         * Removes a pending retry or rerun and cancels the in-flight call; results arriving later
         * are dropped by the check in the main-thread callback.
         */
        void stop() { main.removeCallbacks(this); cancel.cancel(); }

        @Override public void run() {
            if (cancel.isCanceled()) return;
            // Base sent to the server: the cached catalog per id in batch order, or 0 when
            // unknown.
            Map<Long, Integer> base = new LinkedHashMap<>();
            for (long id : ids) {
                Integer catalog = recent.get(id);
                base.put(id, catalog == null ? 0 : catalog);
            }
            // Ids still at 0 take an attached portrait's positive initial catalog.
            for (Portrait portrait : attached)
                if (portrait.initial > 0 && Integer.valueOf(0).equals(base.get(portrait.uid)))
                    base.put(portrait.uid, portrait.initial);
            NETWORK.execute(() -> {
                Map<Long, Integer> next;
                try {
                    next = CommunityApi.watchAvatars(session, base, cancel);
                } catch (Exception e) {
                    // An exception is treated like a null result: a failure that triggers a
                    // backoff retry.
                    next = null;
                }
                Map<Long, Integer> changes = next;
                main.post(() -> {
                    // Rechecked on the main thread because stop may have run while the call was in
                    // flight.
                    if (cancel.isCanceled()) return;
                    if (changes == null) {
                        main.postDelayed(this, backoff);
                        backoff = Math.min(8_000, backoff * 2);
                        return;
                    }
                    backoff = 500;
                    for (Map.Entry<Long, Integer> entry : changes.entrySet()) recent.put(entry.getKey(), entry.getValue());
                    for (Portrait portrait : attached) {
                        Integer catalog = changes.get(portrait.uid);
                        if (catalog != null) portrait.display(catalog);
                    }
                    // Success reruns at once, building a fresh base from the updated cache for the
                    // next watch.
                    main.post(this);
                });
            });
        }
    }
}
