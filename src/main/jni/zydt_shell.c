/*
 * CommunityShell: the screen state machine. A state packs, from bit 0 up: the stage (3 bits),
 * the dock page (2 bits), then one bit each for online, foreground, in a game and in the chat.
 */
#include <jni.h>

enum { LOGIN = 2, HALL = 3 };
enum {
    ENTER_ONLINE = 2, ENTER_OFFLINE = 3, FOREGROUND = 5, BACKGROUND = 6, OPEN_GAME = 7,
    CLOSE_GAME = 8, OPEN_CHAT = 9, CLOSE_CHAT = 10, DOCK_ACTIONS = 11, DOCK_DOWNLOAD = 13
};
enum { TAPPABLE = 1, VISIBLE = 2, BLINK = 4 };
enum { BACK_SYSTEM, BACK_SHOW_LOGOUT, BACK_DISMISS_DOCK, BACK_CLOSE_MENU, BACK_ASK_GAME,
       BACK_CLOSE_CHAT, BACK_CHAT_LIST };
enum { MAIL_SITE_CHANGED = 1, MAIL_BADGE_CHANGED = 2, MAIL_CHAT_CHANGED = 4, MAIL_NEW = 8 };

#define STAGE_MASK 0x7
#define DOCK_SHIFT 3
#define DOCK_MASK (0x3 << DOCK_SHIFT)
#define ONLINE 0x20
#define FOREGROUND_BIT 0x40
#define IN_GAME 0x80
#define IN_CHAT 0x100

static int stage_of(jint state) { return state & STAGE_MASK; }

/* The app is created to be shown, so the shell starts in the foreground. */
JNIEXPORT jint JNICALL
Java_com_gardenex_community_CommunityShell_initial(JNIEnv *env, jclass cls) {
    return LOGIN | FOREGROUND_BIT;
}

JNIEXPORT jint JNICALL
Java_com_gardenex_community_CommunityShell_step(JNIEnv *env, jclass cls, jint state, jint event) {
    int hall = stage_of(state) == HALL;
    switch (event) {
        case ENTER_ONLINE:
        case ENTER_OFFLINE:
            if (stage_of(state) != LOGIN) return state;
            return (state & FOREGROUND_BIT) | HALL | (event == ENTER_ONLINE ? ONLINE : 0);
        case FOREGROUND: return state | FOREGROUND_BIT;
        case BACKGROUND: return state & ~FOREGROUND_BIT;
        case OPEN_GAME: return hall ? state | IN_GAME : state;
        case CLOSE_GAME: return state & ~(IN_GAME | IN_CHAT);
        case OPEN_CHAT: return hall && (state & IN_GAME) ? state | IN_CHAT : state;
        case CLOSE_CHAT: return state & ~IN_CHAT;
        default:
            if (hall && event >= DOCK_ACTIONS && event <= DOCK_DOWNLOAD) {
                return (state & ~DOCK_MASK) | (event - DOCK_ACTIONS) << DOCK_SHIFT;
            }
            return state;
    }
}

JNIEXPORT jint JNICALL
Java_com_gardenex_community_CommunityShell_stage(JNIEnv *env, jclass cls, jint state) {
    return stage_of(state);
}

JNIEXPORT jint JNICALL
Java_com_gardenex_community_CommunityShell_dock(JNIEnv *env, jclass cls, jint state) {
    return (state & DOCK_MASK) >> DOCK_SHIFT;
}

JNIEXPORT jboolean JNICALL
Java_com_gardenex_community_CommunityShell_foreground(JNIEnv *env, jclass cls, jint state) {
    return (state & FOREGROUND_BIT) != 0;
}

/* Background sync runs in the hall while online and in the foreground, a game open or not. */
JNIEXPORT jboolean JNICALL
Java_com_gardenex_community_CommunityShell_onlineActive(JNIEnv *env, jclass cls, jint state) {
    return stage_of(state) == HALL && (state & ONLINE) && (state & FOREGROUND_BIT);
}

JNIEXPORT jboolean JNICALL
Java_com_gardenex_community_CommunityShell_inGame(JNIEnv *env, jclass cls, jint state) {
    return (state & IN_GAME) != 0;
}

JNIEXPORT jboolean JNICALL
Java_com_gardenex_community_CommunityShell_inChat(JNIEnv *env, jclass cls, jint state) {
    return (state & IN_CHAT) != 0;
}

JNIEXPORT jint JNICALL
Java_com_gardenex_community_CommunityShell_back(JNIEnv *env, jclass cls, jint state, jboolean openSiteMenu, jboolean openDock) {
    if (state & IN_CHAT) return BACK_CHAT_LIST;
    if (state & IN_GAME) return BACK_ASK_GAME;
    if (openSiteMenu) return BACK_CLOSE_MENU;
    if (openDock || (state & DOCK_MASK)) return BACK_DISMISS_DOCK;
    if (stage_of(state) == HALL) return BACK_SHOW_LOGOUT;
    return BACK_SYSTEM;
}

JNIEXPORT jint JNICALL
Java_com_gardenex_community_CommunityShell_alert(JNIEnv *env, jclass cls, jint state, jboolean hasOutcome, jboolean playerInGame) {
    if (stage_of(state) != HALL || !(state & IN_GAME) || (state & IN_CHAT) || !hasOutcome) return 0;
    return VISIBLE | (state & ONLINE ? TAPPABLE : 0) | (state & FOREGROUND_BIT ? BLINK : 0);
}

/* Without a previous status the old values arrive as zeros and false, and NEW is never set. */
JNIEXPORT jint JNICALL
Java_com_gardenex_community_CommunityShell_mailChanges(JNIEnv *env, jclass cls, jboolean hadPrevious,
        jint oldUnread, jint oldPrivate, jint oldFriend, jboolean oldChat, jboolean oldHasChats,
        jint newUnread, jint newPrivate, jint newFriend, jboolean newChat, jboolean newHasChats) {
    int changes = 0;
    if (oldUnread != newUnread || oldPrivate != newPrivate) changes |= MAIL_SITE_CHANGED;
    if (oldFriend != newFriend) changes |= MAIL_BADGE_CHANGED;
    if (!oldChat != !newChat || !oldHasChats != !newHasChats) changes |= MAIL_CHAT_CHANGED;
    if (hadPrevious && (newUnread > oldUnread || newPrivate > oldPrivate || newFriend > oldFriend
                        || (newChat && !oldChat))) {
        changes |= MAIL_NEW;
    }
    return changes;
}

JNIEXPORT jfloat JNICALL
Java_com_gardenex_community_CommunityShell_chatHeightFraction(JNIEnv *env, jclass cls) {
    return 0.62f;
}
