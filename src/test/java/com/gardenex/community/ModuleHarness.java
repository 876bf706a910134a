package com.gardenex.community;

import static com.gardenex.community.AppDriver.described;
import static com.gardenex.community.AppDriver.find;
import static com.gardenex.community.AppDriver.until;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.function.Predicate;

import org.robolectric.shadows.ShadowDialog;

/**
 * Shared setup of the community module tests: the stand-in server, the user under test signed in
 * to the app's hall, a module's dialog as the hall opens it, and a user's way through that dialog.
 * The hall behind it shows some of the same labels (game titles), so these look in the dialog alone.
 */
final class ModuleHarness extends AppDriver.Served {
    static final String PASSWORD = "secret12";

    MainActivity activity;
    /** The module dialog opened last. */
    Dialog dialog;

    /** Registers a user who acts through CommunityApi. */
    CommunityApi.AuthResult peer(String username) {
        return AppDriver.peer(server.origin(), username, PASSWORD);
    }

    /** Registers the user under test and signs in through the app's login screen. */
    CommunityApi.AuthResult enter(String username) {
        CommunityApi.AuthResult session = peer(username);
        signIn(username);
        return session;
    }

    /**
     * Signs a registered user in on the login screen (starting the app the first time) and waits for
     * the server's catalogue, which the tiles open from.
     */
    void signIn(String username) {
        if (activity == null) activity = AppDriver.launch().get();
        AppDriver.signIn(activity, username, PASSWORD, false);
        AppDriver.awaitHall(activity);
        until("the catalogue", () -> described(activity, "楚汉象棋") != null);
    }

    /** Waits for the hall's mail button, which shows while mail is unread (all of it private here). */
    View mailButton(int unread) {
        String description = "站内消息，" + unread + "条未读，其中" + unread + "条私信";
        until("the mail button", () -> described(activity, description) != null);
        return described(activity, description);
    }

    /** Taps the module's hall tile, downloads it from the dock, and returns its dialog. */
    Dialog open(String title) {
        return open(described(activity, title), true);
    }

    /** Taps what opens a module (a tile or the mail button), downloads it when asked, and returns its dialog. */
    Dialog open(View opener, boolean download) {
        Dialog before = ShadowDialog.getLatestDialog();
        AppDriver.tap(opener);
        if (download) AppDriver.tap(activity, "下载");
        until("the module's dialog", () -> ShadowDialog.getLatestDialog() != before);
        dialog = ShadowDialog.getLatestDialog();
        return dialog;
    }

    private static TextView in(View root, Predicate<TextView> match) {
        return find(root, TextView.class, match);
    }

    private static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    static boolean showing(Dialog dialog, String fragment) {
        return in(root(dialog), view -> view.getText().toString().contains(fragment)) != null;
    }

    /** Waits until the dialog shows a text containing fragment, and returns that view. */
    static TextView shows(Dialog dialog, String fragment) {
        until("\"" + fragment + "\"", () -> showing(dialog, fragment));
        return in(root(dialog), view -> view.getText().toString().contains(fragment));
    }

    static void tap(Dialog dialog, String label) {
        tap(root(dialog), label);
    }

    /** Waits until root shows an enabled view labelled exactly label that takes taps (or whose row does); taps it. */
    private static void tap(View root, String label) {
        Predicate<TextView> match = view -> view.isEnabled() && view.getText().toString().equals(label)
                && tappable(view);
        until("[" + label + "]", () -> in(root, match) != null);
        AppDriver.tap(in(root, match));
    }

    /** Whether the view or an ancestor takes taps; a heading does not. */
    private static boolean tappable(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        return view.isClickable();
    }

    /** Taps label inside the list item whose text contains entry. */
    static void tapIn(Dialog dialog, String entry, String label) {
        View item = shows(dialog, entry);
        while (in(item, view -> view.getText().toString().equals(label)) == null) item = (View) item.getParent();
        tap(item, label);
    }
}
