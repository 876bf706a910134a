/*
 * Keeps the conversation list and per-peer chat threads behind a PoolMessageOverlay, whose
 * callbacks open a thread, send, return to the list and load older pages. Network calls run on the
 * worker executor and only call CommunityApi; every result is posted back through the ui handler,
 * where state changes and rendering happen. While foreground and not in offline vault mode, a
 * self-rescheduling task reloads the newest page of either the list or the selected thread every
 * five seconds. After close, returning results are dropped and nothing is rendered.
 */
package com.gardenex.community;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Function;

/** Conversation state shared by the full-screen Game Pool surface. */
final class FullscreenConversations {

    private static final long REFRESH_MS = 5_000;

    private final CommunityApi.AuthResult session;
    private final Handler ui;
    private final Executor worker;
    private final Runnable onRead;
    private final PoolMessageOverlay view;
    /**
     * Conversations are keyed by peer uid, so a merged page replaces rows for the same peer
     * instead of duplicating them.
     */
    private final PageWindow<CommunityApi.GameConversation, Long> conversations =
            new PageWindow<>(c -> c.peerUid);
    /**
     * One state per peer, kept for this object's lifetime, so loaded history and a send awaiting
     * retry survive switching between list and thread.
     */
    private final Map<Long, ThreadState> threads = new HashMap<>();
    private final Runnable refreshTask = this::refresh;

    /**
     * Null means the list is showing; renderThread and loadThread ignore any thread that is not
     * the selected one.
     */
    private ThreadState selected;
    private boolean closed;
    private boolean foreground;
    private boolean conversationsLoading;
    private String conversationsError;

    FullscreenConversations(Context context, CommunityApi.AuthResult session, Handler ui,
            Executor worker, Runnable onClose, Runnable onRead) {
        this.session = session;
        this.ui = ui;
        this.worker = worker;
        this.onRead = onRead;
        view = new PoolMessageOverlay(context, session, onClose,
                this::openConversation, this::send, this::showList, this::loadMore);
    }

    PoolMessageOverlay view() {
        return view;
    }

    void setForeground(boolean active) {
        // Repeating the current state does nothing, so the refresh loop is never started twice.
        if (closed || foreground == active) return;
        foreground = active;
        // Either transition cancels the pending refresh; only the foreground branch starts it
        // again.
        ui.removeCallbacks(refreshTask);
        if (active) {
            if (session.offlineVaultVerified) {
                conversationsError = "联网登录后可查看私聊。";
                renderConversations();
            } else {
                // refresh loads at once and schedules the next run.
                refresh();
            }
        }
    }

    void close() {
        closed = true;
        ui.removeCallbacks(refreshTask);
    }

    private void refresh() {
        // Rescheduling happens only past these checks, so going to background, closing or offline
        // mode ends the loop.
        if (closed || !foreground || session.offlineVaultVerified) return;
        if (selected == null) loadConversations(false);
        else loadThread(selected, false);
        ui.postDelayed(refreshTask, REFRESH_MS);
    }

    private void showList() {
        selected = null;
        loadConversations(false);
    }

    private void openConversation(PoolMessageOverlay.Conversation conversation) {
        long peerUid = Long.parseLong(conversation.key);
        // Existing state for this peer is reused, so cached rows render at once before the newest
        // page arrives.
        selected = threads.computeIfAbsent(peerUid, ThreadState::new);
        renderThread(selected);
        loadThread(selected, false);
    }

    private void loadMore() {
        if (selected == null) {
            // An empty before cursor means no older page exists, so load-more does nothing.
            if (!conversations.before.isEmpty()) loadConversations(true);
        } else if (!selected.history.before.isEmpty()) {
            loadThread(selected, true);
        }
    }

    private void loadConversations(boolean older) {
        // One list request at a time; calls made while one is running, including refreshes, are
        // dropped rather than queued.
        if (conversationsLoading || closed || !foreground
                || session.offlineVaultVerified) return;
        conversationsLoading = true;
        conversationsError = null;
        // An empty cursor asks for the newest page.
        String before = older ? conversations.before : "";
        renderConversations();
        worker.execute(() -> {
            try {
                CommunityApi.GameMessagePage<CommunityApi.GameConversation> page =
                        CommunityApi.fetchGameConversations(session, before);
                ui.post(() -> showConversationPage(page, older));
            } catch (CommunityApi.CommunityException error) {
                ui.post(() -> {
                    conversationsLoading = false;
                    conversationsError = error.getMessage();
                    renderConversations();
                });
            }
        });
    }

    private void showConversationPage(
            CommunityApi.GameMessagePage<CommunityApi.GameConversation> page,
            boolean older) {
        if (closed) return;
        conversations.update(page, older);
        conversationsLoading = false;
        conversationsError = null;
        renderConversations();
    }

    private void renderConversations() {
        if (closed) return;
        List<PoolMessageOverlay.Conversation> rows = new ArrayList<>(conversations.rows.size());
        for (CommunityApi.GameConversation conversation : conversations.rows) {
            rows.add(new PoolMessageOverlay.Conversation(
                    conversation.peerUid, conversation.nickname, conversation.body,
                    conversation.sentAtSeconds, conversation.unread, true,
                    conversation.avatarIndex));
        }
        view.renderConversations(rows, conversationsLoading, conversationsError,
                !conversations.before.isEmpty());
    }

    private void loadThread(ThreadState thread, boolean older) {
        // Skipped unless the thread is still selected, so leaving a thread before its turn sends
        // no request.
        if (thread.loading || closed || !foreground || selected != thread) return;
        thread.loading = true;
        // A refresh of an already loaded thread keeps a shown error until a page arrives.
        if (older || !thread.loaded) thread.error = null;
        String before = older ? thread.history.before : "";
        renderThread(thread);
        worker.execute(() -> {
            try {
                CommunityApi.GameChatPage page =
                        CommunityApi.fetchGameChat(session, thread.peerUid, before);
                ui.post(() -> showThreadPage(thread, page, older));
            } catch (CommunityApi.CommunityException error) {
                ui.post(() -> {
                    thread.loading = false;
                    thread.error = error.getMessage();
                    renderThread(thread);
                    // A queued refresh still runs after a failed load, so a send's follow-up load
                    // is not lost.
                    finishThreadRefresh(thread);
                });
            }
        });
    }

    private void showThreadPage(ThreadState thread, CommunityApi.GameChatPage page, boolean older) {
        if (closed) return;
        thread.history.update(page, older);
        thread.loaded = true;
        thread.loading = false;
        thread.replyAsFriend = page.replyAsFriend;
        // While a failed send awaits retry its requestId stays set, so its error remains visible
        // across refreshes.
        if (thread.requestId == null) thread.error = null;
        renderThread(thread);
        markRead(thread, page.items);
        finishThreadRefresh(thread);
    }

    private void finishThreadRefresh(ThreadState thread) {
        // Set by a successful send while a load was running; the second load fetches the sent
        // message that the loading guard would otherwise have skipped.
        if (!thread.refreshAfterLoad) return;
        thread.refreshAfterLoad = false;
        loadThread(thread, false);
    }

    private void renderThread(ThreadState thread) {
        if (closed || selected != thread) return;
        List<CommunityApi.GameChatMessage> source = thread.history.rows;
        List<PoolMessageOverlay.Message> rows = new ArrayList<>(source.size());
        // Stored order places newer pages before older ones, and this loop hands the view the
        // reverse of that order.
        for (int i = source.size() - 1; i >= 0; i--) {
            CommunityApi.GameChatMessage message = source.get(i);
            rows.add(new PoolMessageOverlay.Message(
                    message.key(), message.body, message.sentAtSeconds, message.outgoing));
        }
        view.renderThread(Long.toString(thread.peerUid), rows, thread.loading, thread.sending,
                thread.error, !thread.history.before.isEmpty(), thread.loaded);
    }

    private void markRead(ThreadState thread, List<CommunityApi.GameChatMessage> messages) {
        if (thread.markingRead || selected != thread || !foreground) return;
        // Highest unread incoming id per channel; 0 means nothing to mark. Unread mail ids 7 and 9
        // with friend id 4 mark mail through 9 and friend through 4.
        long mailCursor = 0, friendCursor = 0;
        for (CommunityApi.GameChatMessage message : messages) {
            if (message.outgoing || message.read) continue;
            if ("mail".equals(message.channel)) mailCursor = Math.max(mailCursor, message.id);
            else if ("friend".equals(message.channel)) friendCursor = Math.max(friendCursor, message.id);
        }
        if (mailCursor == 0 && friendCursor == 0) return;
        // Stops overlapping read requests; pages arriving meanwhile are not marked by this call.
        thread.markingRead = true;
        long mailThroughId = mailCursor, friendThroughId = friendCursor;
        worker.execute(() -> {
            boolean marked;
            try {
                CommunityApi.markGameChatRead(session, thread.peerUid, mailThroughId, friendThroughId);
                marked = true;
            } catch (CommunityApi.CommunityException ignored) {
                marked = false;
            }
            boolean success = marked;
            ui.post(() -> {
                thread.markingRead = false;
                if (closed || !success) return;
                // The read callback and the list reload run only after a successful mark.
                onRead.run();
                if (selected == null) loadConversations(false);
            });
        });
    }

    private void send(PoolMessageOverlay.Conversation conversation, String body) {
        ThreadState thread = selected;
        if (closed || !foreground || thread == null || thread.sending || !thread.loaded
                || !conversation.key.equals(Long.toString(thread.peerUid))) return;
        // Retrying the same body after a failure reuses its request id and friend flag; a changed
        // body gets a new id with the thread's current reply mode.
        if (thread.requestId == null || !body.equals(thread.requestBody)) {
            thread.requestId = UUID.randomUUID().toString();
            thread.requestBody = body;
            thread.requestAsFriend = thread.replyAsFriend;
        }
        String requestId = thread.requestId;
        boolean asFriend = thread.requestAsFriend;
        // Blocks a second send until this one reports back.
        thread.sending = true;
        thread.error = null;
        renderThread(thread);
        worker.execute(() -> {
            try {
                CommunityApi.sendGameChat(session, thread.peerUid, asFriend, body, requestId);
                ui.post(() -> {
                    thread.sending = false;
                    // Cleared only on success; a failure keeps the id and body so a retry matches
                    // them.
                    thread.requestId = null;
                    thread.requestBody = null;
                    if (closed) return;
                    view.clearDraft(conversation.key, body);
                    renderThread(thread);
                    if (selected == thread) {
                        // If a load is running, the reload waits for it through refreshAfterLoad.
                        if (thread.loading) thread.refreshAfterLoad = true;
                        else loadThread(thread, false);
                    } else if (selected == null) {
                        loadConversations(false);
                    }
                });
            } catch (CommunityApi.CommunityException error) {
                ui.post(() -> {
                    thread.sending = false;
                    thread.error = error.getMessage();
                    renderThread(thread);
                });
            }
        });
    }

    /**
     * Rows in stored order plus the cursor for the next older page, where an empty cursor means
     * none; paged records that older pages were appended.
     */
    private static final class PageWindow<T, K> {
        final Function<T, K> key;
        List<T> rows = new ArrayList<>();
        String before = "";
        boolean paged;

        PageWindow(Function<T, K> key) {
            this.key = key;
        }

        void update(CommunityApi.GameMessagePage<T> page, boolean older) {
            if (older) {
                // Older pages go after the current rows; a duplicate key keeps the row already
                // held.
                rows = merge(rows, page.items);
                before = page.nextBefore;
                paged = true;
                return;
            }
            // Once older pages have been loaded, keep the loaded rows that follow
            // the last overlap with the refreshed newest page.
            if (paged && !page.nextBefore.isEmpty()) {
                Set<K> incoming = new HashSet<>();
                for (T item : page.items) incoming.add(key.apply(item));
                for (int i = rows.size() - 1; i >= 0; i--) {
                    if (incoming.contains(key.apply(rows.get(i)))) {
                        rows = merge(page.items, rows.subList(i + 1, rows.size()));
                        return;
                    }
                }
            }
            rows = new ArrayList<>(page.items);
            before = page.nextBefore;
            paged = false;
        }

        private List<T> merge(List<T> newer, List<T> older) {
            // Insertion order is kept and newer items win on duplicate keys; newer A2 X with older
            // A B gives A2 X B.
            Map<K, T> merged = new LinkedHashMap<>();
            for (T item : newer) merged.put(key.apply(item), item);
            for (T item : older) merged.putIfAbsent(key.apply(item), item);
            return new ArrayList<>(merged.values());
        }
    }

    private static final class ThreadState {
        final long peerUid;
        final PageWindow<CommunityApi.GameChatMessage, String> history =
                new PageWindow<>(CommunityApi.GameChatMessage::key);
        /**
         * Reply mode reported by the latest page; a new send request copies it into
         * requestAsFriend.
         */
        boolean replyAsFriend;
        boolean loaded;
        boolean loading;
        boolean sending;
        boolean refreshAfterLoad;
        boolean markingRead;
        String error;
        /**
         * Id of the send being attempted, kept after a failure so a retry of the same body reuses
         * it.
         */
        String requestId;
        String requestBody;
        boolean requestAsFriend;

        ThreadState(long peerUid) {
            this.peerUid = peerUid;
        }
    }
}
