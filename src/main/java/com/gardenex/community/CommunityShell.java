/*
 * Keeps a UI state as a single int whose transitions and queries are all computed by native
 * functions from the loaded library; the Java side only stores the int and forwards to them. apply
 * replaces the state with step(state, event), and every query method passes the current state to
 * its native counterpart. setDock turns the public dock page constants into private events, and
 * mailChanges flattens two mail status snapshots into plain arguments.
 */
package com.gardenex.community;

final class CommunityShell {
    static final int LOGIN = 2;
    static final int HALL = 3;
    static final int SIGN_OUT = 4;

    /**
     * Single-bit flags, distinct powers of two so they can be combined with OR and tested with
     * AND.
     */
    static final int TAPPABLE = 1 << 0;
    static final int VISIBLE = 1 << 1;
    static final int BLINK = 1 << 2;

    /**
     * Event codes for apply; 11 to 13 are taken by the private dock events, so new events must not
     * reuse them.
     */
    static final int ENTER_ONLINE = 2;
    static final int ENTER_OFFLINE = 3;
    static final int FOREGROUND = 5;
    static final int BACKGROUND = 6;
    static final int OPEN_GAME = 7;
    static final int CLOSE_GAME = 8;
    static final int OPEN_CHAT = 9;
    static final int CLOSE_CHAT = 10;

    static final int ACTIONS = 0;
    static final int LOGOUT = 1;
    static final int DOWNLOAD = 2;

    /**
     * Private events that setDock sends for the public pages ACTIONS, LOGOUT and DOWNLOAD.
     */
    private static final int DOCK_ACTIONS = 11;
    private static final int DOCK_LOGOUT = 12;
    private static final int DOCK_DOWNLOAD = 13;

    static final int BACK_SYSTEM = 0;
    static final int BACK_SHOW_LOGOUT = 1;
    static final int BACK_DISMISS_DOCK = 2;
    static final int BACK_CLOSE_MENU = 3;
    static final int BACK_ASK_GAME = 4;
    static final int BACK_CLOSE_CHAT = 5;
    static final int BACK_CHAT_LIST = 6;

    /**
     * Single-bit masks, so several can be set in one int and tested independently.
     */
    static final int MAIL_SITE_CHANGED = 1 << 0;
    static final int MAIL_BADGE_CHANGED = 1 << 1;
    static final int MAIL_CHAT_CHANGED = 1 << 2;
    static final int MAIL_NEW = 1 << 3;

    static {
        // Runs once when the class is initialised, before any native method below can be called; a
        // missing library makes that initialisation fail.
        System.loadLibrary("zydt");
    }

    /**
     * The whole state lives in this int and is only replaced by values returned from native code.
     */
    private int state = initial();

    void apply(int event) {
        state = step(state, event);
    }

    boolean isStage(int value) {
        return stage(state) == value;
    }

    int dock() {
        return dock(state);
    }

    /**
     * An unknown page throws before apply runs, so the state is left unchanged.
     */
    void setDock(int value) {
        switch (value) {
            case ACTIONS: apply(DOCK_ACTIONS); break;
            case LOGOUT: apply(DOCK_LOGOUT); break;
            case DOWNLOAD: apply(DOCK_DOWNLOAD); break;
            default: throw new IllegalArgumentException("Unknown dock page");
        }
    }

    boolean isForeground() {
        return foreground(state);
    }

    boolean canSync() {
        return onlineActive(state);
    }

    boolean inGame() {
        return inGame(state);
    }

    boolean inChat() {
        return inChat(state);
    }

    int backAction(boolean openSiteMenu, boolean openDock) {
        return back(state, openSiteMenu, openDock);
    }

    int gameAlert(boolean hasOutcome, boolean playerInGame) {
        return alert(state, hasOutcome, playerInGame);
    }

    /**
     * A null old snapshot is passed as hadPrevious false with zero counts and false flags; now is
     * dereferenced and must not be null.
     */
    static int mailChanges(
            CommunityApi.MailStatus old,
            CommunityApi.MailStatus now) {
        return mailChanges(
                old != null,
                old == null ? 0 : old.unread,
                old == null ? 0 : old.privateUnread,
                old == null ? 0 : old.friendUnread,
                old != null && old.hasConversationUnread,
                old != null && old.hasConversations,
                now.unread,
                now.privateUnread,
                now.friendUnread,
                now.hasConversationUnread,
                now.hasConversations);
    }

    private static native int initial();
    private static native int step(int state, int event);
    private static native int stage(int state);
    private static native int dock(int state);
    private static native boolean foreground(int state);
    private static native boolean onlineActive(int state);
    private static native boolean inGame(int state);
    private static native boolean inChat(int state);
    private static native int back(
            int state, boolean openSiteMenu, boolean openDock);
    private static native int alert(
            int state, boolean hasOutcome, boolean playerInGame);
    private static native int mailChanges(
            boolean hadPrevious,
            int oldUnread,
            int oldPrivate,
            int oldFriend,
            boolean oldChat,
            boolean oldHasChats,
            int newUnread,
            int newPrivate,
            int newFriend,
            boolean newChat,
            boolean newHasChats);

    static native float chatHeightFraction();
}
