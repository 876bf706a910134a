package com.gardenex.community;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardenex.community.server.CommunityServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app in tests as a user would: launch, find views in every window, type, tap, wait. */
final class AppDriver {
    private AppDriver() {
    }

    /** For each test: the stand-in server, with the app pointed at it and holding the signing certificate. */
    static class Served extends ExternalResource {
        CommunityServer server;

        @Override
        protected void before() throws Exception {
            server = CommunityHost.serve(app());
        }

        @Override
        protected void after() {
            server.close();
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app in a fresh process: no session is left in memory from an earlier one. */
    static ActivityController<MainActivity> launch() {
        try {
            Field session = CommunityApi.class.getDeclaredField("processSession");
            session.setAccessible(true);
            session.set(null, null);
        } catch (ReflectiveOperationException unexpected) {
            throw new AssertionError(unexpected);
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Closes the app and starts it again. */
    static ActivityController<MainActivity> restart(ActivityController<MainActivity> running) {
        running.pause().stop().destroy();
        return launch();
    }

    /** A second user's vault, kept apart from the app's own preferences. */
    static AccountVault peerVault(String origin) {
        Context peer = new ContextWrapper(app()) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                // A suffix, not a prefix: the app moves a previous install's "*_accounts" file into its own.
                return super.getSharedPreferences(name + "_peer", mode);
            }
        };
        CommunityHost.pointAt(peer, origin);
        return new AccountVault(peer);
    }

    static CommunityApi.AuthResult peer(String origin, String username, String password) {
        CommunityApi.AuthResult result = CommunityApi.loginOrRegister(peerVault(origin), true, username, password, null);
        if (!result.ok) fail(result.error);
        return result;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void until(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    /** Lets the hall's mail sync, which repeats every 15 seconds, run once more. */
    static void syncMail() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    }

    /** The activity's window, then every shown dialog and the latest popup, topmost last. */
    static List<View> windows(Activity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        }
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) roots.add(popup.getContentView());
        return roots;
    }

    /** The topmost shown view of that type that matches, or null. */
    static <T extends View> T find(Activity activity, Class<T> type, Predicate<T> match) {
        List<View> roots = windows(activity);
        for (int i = roots.size() - 1; i >= 0; i--) {
            T found = find(roots.get(i), type, match);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown view of that type under view that matches, last child first, or null. */
    static <T extends View> T find(View view, Class<T> type, Predicate<T> match) {
        if (!view.isShown()) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                T found = find(group.getChildAt(i), type, match);
                if (found != null) return found;
            }
        }
        return type.isInstance(view) && match.test(type.cast(view)) ? type.cast(view) : null;
    }

    static TextView exact(Activity activity, String text) {
        return find(activity, TextView.class, view -> view.getText().toString().equals(text));
    }

    static TextView text(Activity activity, String text) {
        return find(activity, TextView.class, view -> view.getText().toString().contains(text));
    }

    static View described(Activity activity, String description) {
        return find(activity, View.class, view -> description.contentEquals(
                view.getContentDescription() == null ? "" : view.getContentDescription()));
    }

    static EditText field(Activity activity, String hint) {
        EditText field = find(activity, EditText.class, view -> hint.contentEquals(
                view.getHint() == null ? "" : view.getHint()));
        assertNotNull("No field " + hint, field);
        return field;
    }

    static void type(Activity activity, String hint, String value) {
        field(activity, hint).setText(value);
    }

    /** Waits until a view with that text shows, then taps it. */
    static void tap(Activity activity, String text) {
        until("\"" + text + "\"", () -> exact(activity, text) != null);
        tap(exact(activity, text));
    }

    static void tap(View view) {
        // A tapped label may sit inside the clickable row or tile.
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        idle();
    }

    static void signIn(Activity activity, String username, String password, boolean remember) {
        type(activity, "账号", username);
        type(activity, "密码", password);
        CheckBox box = find(activity, CheckBox.class, view -> view.getText().toString().equals("记住密码"));
        box.setChecked(remember);
        agree(activity);
        tap(activity, "登录");
    }

    static void agree(Activity activity) {
        CheckBox box = find(activity, CheckBox.class, view -> view.getText().toString().equals("我已阅读并同意"));
        // A newer version from the server unticks the box and shows its summary: tick it after that.
        until("the agreements", () -> box.isChecked() || exact(activity, "协议更新") != null);
        if (!box.isChecked()) tap(box);
    }

    static void awaitHall(Activity activity) {
        until("the hall", () -> text(activity, "确定退出") != null || described(activity, "我的头像") != null);
    }
}
