package com.gardenex.community;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gardenex.community.server.CommunityServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Shared setup of the community module tests: the stand-in server, the app pointed at it and
 * holding the development certificate, registered users, installed modules, and a user's way
 * through a module's dialog (find a text, tap it, type into a field).
 */
final class ModuleHarness {
    final CommunityServer server;
    final MainActivity activity;
    final ExecutorService background = Executors.newCachedThreadPool();
    /** How often a module called its onError. */
    final AtomicInteger failures = new AtomicInteger();

    ModuleHarness() throws Exception {
        server = CommunityHost.serve(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void close() {
        background.shutdownNow();
        server.close();
    }

    CommunityApi.AuthResult register(String username) {
        CommunityApi.AuthResult session = CommunityApi.loginOrRegister(
                new AccountVault(activity), true, username, "secret1", null);
        assertTrue(session.error, session.ok);
        return session;
    }

    CommunityApi.GridGame game(CommunityApi.AuthResult session, String appId) {
        for (CommunityApi.GridGame game : CommunityApi.fetchLiveHallCatalog(session).games) {
            if (game.appId.equals(appId)) return game;
        }
        throw new AssertionError("not in the catalogue: " + appId);
    }

    /** Installs the module as MainActivity does (or loads it when this version is in place). */
    CommunityModule install(CommunityApi.AuthResult session, String appId) throws Exception {
        CommunityApi.GridGame game = game(session, appId);
        return new CommunityModules(activity).install(appId, game.moduleVersion,
                CommunityApi.moduleDownloadUrl(session, game), new PackageTransfer.Task(), percent -> { });
    }

    /** Installs the module and opens it for this user. */
    Dialog open(String appId, CommunityApi.AuthResult session) throws Exception {
        Dialog dialog = install(session, appId).open(activity, session, background, failures::incrementAndGet);
        idle();
        return dialog;
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(String what, BooleanSupplier condition) {
        await(what, condition, null);
    }

    /** Polls condition with the main looper idled; on time-out says what root showed. */
    static void await(String what, BooleanSupplier condition, View root) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) {
                StringBuilder shown = new StringBuilder();
                if (root != null) find(root, view -> shown.append(" | ").append(view.getText()) == null);
                fail("timed out waiting for " + what + "; showing" + shown);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    /** The first shown text view under root that matches, or null. */
    static TextView find(View root, Predicate<TextView> match) {
        if (root instanceof TextView && root.isShown() && match.test((TextView) root)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                TextView found = find(group.getChildAt(index), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** Waits until the dialog shows a text containing fragment, and returns that view. */
    static TextView shows(Dialog dialog, String fragment) {
        TextView[] found = new TextView[1];
        await("\"" + fragment + "\"", () -> (found[0] = find(root(dialog),
                view -> view.getText().toString().contains(fragment))) != null, root(dialog));
        return found[0];
    }

    /** Waits until the dialog shows a view labelled exactly label, and returns it. */
    static TextView labelled(Dialog dialog, String label) {
        TextView[] found = new TextView[1];
        await("[" + label + "]", () -> (found[0] = find(root(dialog),
                view -> view.getText().toString().equals(label))) != null);
        return found[0];
    }

    static boolean showing(Dialog dialog, String fragment) {
        idle();
        return find(root(dialog), view -> view.getText().toString().contains(fragment)) != null;
    }

    /** Taps the enabled view under root labelled exactly label (or the list item holding it). */
    static void tap(View root, String label) {
        TextView[] found = new TextView[1];
        await("[" + label + "]", () -> (found[0] = find(root, view -> view.isEnabled()
                && view.getText().toString().equals(label) && tappable(view) != null)) != null, root);
        tappable(found[0]).performClick();
        idle();
    }

    /** The view itself or the nearest ancestor that takes taps; null for a plain label. */
    private static View tappable(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        return view.isClickable() ? view : null;
    }

    static void tap(Dialog dialog, String label) {
        tap(root(dialog), label);
    }

    /** Taps label inside the list item whose text contains entry. */
    static void tapIn(Dialog dialog, String entry, String label) {
        View item = shows(dialog, entry);
        while (find(item, view -> view.getText().toString().equals(label)) == null) {
            item = (View) item.getParent();
        }
        tap(item, label);
    }

    static void type(Dialog dialog, String hint, String text) {
        TextView[] field = new TextView[1];
        await("field " + hint, () -> (field[0] = find(root(dialog), view -> view instanceof EditText
                && hint.equals(String.valueOf(view.getHint())))) != null, root(dialog));
        field[0].setText(text);
    }
}
