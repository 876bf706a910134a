/*
 * Unit-tests CommunityShell, a state holder driven by integer event codes passed to apply() and by
 * setDock(), and queried for stage, game and chat flags, sync permission, back-button action and
 * game-alert bit flags. hall() brings a new shell into the hall by applying FOREGROUND and then an
 * enter event. The tests show which events count only in a given stage and which are ignored.
 * mailChanges() is a static comparison of two MailStatus values that returns bit flags for what
 * differs.
 */
package com.gardenex.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommunityShellTest {
    /**
     * Enter events are applied at the login stage, and this order is the one the tests use.
     */
    private static CommunityShell hall(int enter) {
        CommunityShell shell = new CommunityShell();
        shell.apply(CommunityShell.FOREGROUND);
        shell.apply(enter);
        return shell;
    }

    @Test
    public void goesFromLoginToHallAndTracksDockGameAndChat() {
        CommunityShell shell = new CommunityShell();
        assertTrue(shell.isStage(CommunityShell.LOGIN));
        // Hall-only events are ignored at the login screen.
        shell.apply(CommunityShell.OPEN_GAME);
        shell.setDock(CommunityShell.DOWNLOAD);
        assertFalse(shell.inGame());
        // At login the dock stays ACTIONS even after setDock(DOWNLOAD).
        assertEquals(CommunityShell.ACTIONS, shell.dock());
        // At the login stage back is left to the system.
        assertEquals(CommunityShell.BACK_SYSTEM, shell.backAction(false, false));

        shell.apply(CommunityShell.FOREGROUND);
        shell.apply(CommunityShell.ENTER_ONLINE);
        assertTrue(shell.isStage(CommunityShell.HALL));
        assertTrue(shell.canSync());
        shell.setDock(CommunityShell.LOGOUT);
        assertEquals(CommunityShell.LOGOUT, shell.dock());

        // Chat cannot open before a game is open.
        shell.apply(CommunityShell.OPEN_CHAT);
        assertFalse(shell.inChat());
        shell.apply(CommunityShell.OPEN_GAME);
        shell.apply(CommunityShell.OPEN_CHAT);
        assertTrue(shell.inGame() && shell.inChat());
        assertTrue(shell.canSync());
        // Going to the background stops sync even while a game is open.
        shell.apply(CommunityShell.BACKGROUND);
        assertFalse(shell.isForeground() || shell.canSync());
        // Closing the game also leaves the chat.
        shell.apply(CommunityShell.CLOSE_GAME);
        assertFalse(shell.inGame() || shell.inChat());
        // An unknown event code such as 99 changes nothing; the dock keeps LOGOUT.
        shell.apply(99);
        assertEquals(CommunityShell.LOGOUT, shell.dock());

        // Entering the hall is a login-stage event: in the hall it changes nothing.
        shell.apply(CommunityShell.OPEN_GAME);
        shell.apply(CommunityShell.ENTER_OFFLINE);
        assertTrue(shell.inGame());
        assertEquals(CommunityShell.LOGOUT, shell.dock());
        // Sync resumes once the shell is in the foreground again.
        shell.apply(CommunityShell.FOREGROUND);
        assertTrue(shell.canSync());
    }

    @Test
    public void backAnswersInPriorityOrder() {
        CommunityShell shell = hall(CommunityShell.ENTER_ONLINE);
        // With the ACTIONS dock and both flags false, back asks to log out; the later checks show
        // each higher case winning: a true second argument or a non-ACTIONS dock dismisses the
        // dock, a true first argument closes the menu, an open game asks about the game, and an
        // open chat goes to the chat list.
        assertEquals(CommunityShell.BACK_SHOW_LOGOUT, shell.backAction(false, false));
        assertEquals(CommunityShell.BACK_DISMISS_DOCK, shell.backAction(false, true));
        shell.setDock(CommunityShell.DOWNLOAD);
        assertEquals(CommunityShell.BACK_DISMISS_DOCK, shell.backAction(false, false));
        assertEquals(CommunityShell.BACK_CLOSE_MENU, shell.backAction(true, true));
        shell.apply(CommunityShell.OPEN_GAME);
        assertEquals(CommunityShell.BACK_ASK_GAME, shell.backAction(true, true));
        shell.apply(CommunityShell.OPEN_CHAT);
        assertEquals(CommunityShell.BACK_CHAT_LIST, shell.backAction(true, true));
    }

    @Test
    public void gameAlertShowsOnlyInAGameOutsideTheChat() {
        CommunityShell online = hall(CommunityShell.ENTER_ONLINE);
        // With no game open there is never an alert.
        assertEquals(0, online.gameAlert(true, true));
        online.apply(CommunityShell.OPEN_GAME);
        // A false first argument hides the alert even in a game.
        assertEquals(0, online.gameAlert(false, true));
        int all = CommunityShell.VISIBLE | CommunityShell.TAPPABLE | CommunityShell.BLINK;
        assertEquals(all, online.gameAlert(true, true));
        online.apply(CommunityShell.BACKGROUND);
        // In the background the alert stays visible and tappable but no longer blinks.
        assertEquals(CommunityShell.VISIBLE | CommunityShell.TAPPABLE, online.gameAlert(true, true));
        online.apply(CommunityShell.OPEN_CHAT);
        // Inside the chat the alert is hidden.
        assertEquals(0, online.gameAlert(true, true));

        CommunityShell offline = hall(CommunityShell.ENTER_OFFLINE);
        offline.apply(CommunityShell.OPEN_GAME);
        // Offline with a false second argument, the alert drops TAPPABLE but keeps VISIBLE and
        // BLINK.
        assertEquals(CommunityShell.VISIBLE | CommunityShell.BLINK, offline.gameAlert(true, false));
    }

    @Test
    public void mailChangesCompareWithThePreviousStatus() {
        CommunityApi.MailStatus quiet = new CommunityApi.MailStatus(0, 0, 0, false, true);
        CommunityApi.MailStatus first = new CommunityApi.MailStatus(3, 1, 0, false, true);
        // With no previous status, both site and chat changes are reported.
        assertEquals(CommunityShell.MAIL_SITE_CHANGED | CommunityShell.MAIL_CHAT_CHANGED,
                CommunityShell.mailChanges(null, first));
        assertEquals(0, CommunityShell.mailChanges(first, first));
        // A change in the first two numbers reports only MAIL_SITE_CHANGED.
        assertEquals(CommunityShell.MAIL_SITE_CHANGED, CommunityShell.mailChanges(first, quiet));
        assertEquals(CommunityShell.MAIL_BADGE_CHANGED | CommunityShell.MAIL_NEW,
                CommunityShell.mailChanges(first, new CommunityApi.MailStatus(3, 1, 2, false, true)));
        assertEquals(CommunityShell.MAIL_CHAT_CHANGED | CommunityShell.MAIL_NEW,
                CommunityShell.mailChanges(first, new CommunityApi.MailStatus(3, 1, 0, true, true)));
        assertEquals(CommunityShell.MAIL_CHAT_CHANGED,
                CommunityShell.mailChanges(first, new CommunityApi.MailStatus(3, 1, 0, false, false)));
    }
}
