/*
 * Covers what the app shows before the hall under Robolectric. That includes the login form and
 * its animated backdrops, registration rules, agreement acceptance, password errors and remembered
 * accounts. It also covers offline sign-in, session restore and migration of data left by a
 * previous install. Accounts are made directly on the served server first. app holds the current
 * ActivityController, and each AppDriver.restart replaces it so a test can check what persists
 * across a relaunch.
 */
package com.gardenex.community;

import static com.gardenex.community.AppDriver.app;
import static com.gardenex.community.AppDriver.described;
import static com.gardenex.community.AppDriver.field;
import static com.gardenex.community.AppDriver.find;
import static com.gardenex.community.AppDriver.tap;
import static com.gardenex.community.AppDriver.text;
import static com.gardenex.community.AppDriver.type;
import static com.gardenex.community.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public final AppDriver.Served served = new AppDriver.Served();
    private ActivityController<MainActivity> app;

    @Test
    public void startShowsLoginFormOverTheBackdropAndOffersRecovery() {
        app = AppDriver.launch();
        MainActivity activity = app.get();
        assertNotNull(field(activity, "账号"));
        assertNotNull(field(activity, "密码"));
        // The backdrop's streaks spread across each fall: the last fall's seven span its width.
        List<Float> streaks = new ArrayList<>();
        // An anonymous Canvas records the startX of every drawLine call; the view is drawn into it
        // once, directly, with no bitmap behind it.
        find(activity, LoginHeroMotionView.class, view -> true).draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                streaks.add(startX);
            }
        });
        // The last seven recorded lines are taken as the final fall; at least seven must have been
        // drawn, or subList throws.
        List<Float> lastFall = streaks.subList(streaks.size() - 7, streaks.size());
        // Their x positions must spread more than 13 apart; for example, starts from 20 to 40
        // spread 20 and pass, while seven at one x spread 0 and fail.
        assertTrue(Collections.max(lastFall) - Collections.min(lastFall) > 13);
        tap(activity, "找回密码");
        until("the recovery dialog", () -> field(activity, "已绑定的手机号") != null);
    }

    @Test
    public void registerChecksTheFormThenSignsInAndRemembersTheAccount() {
        app = AppDriver.launch();
        MainActivity activity = app.get();
        tap(activity, "注册新账号");
        // Registration mode brings in a different backdrop view from the login form.
        assertNotNull(find(activity, LoginJianghuMotionView.class, view -> true));
        // ab is too short, so the first submit must show the 6–18 character rule instead of
        // registering.
        type(activity, "账号", "ab");
        type(activity, "密码", "secret12");
        AppDriver.agree(activity);
        tap(activity, "注册并登录");
        until("the rule", () -> text(activity, "账号须为 6–18 位英文字母或数字") != null);
        type(activity, "账号", "newcomer1");
        tap(activity, "注册并登录");
        AppDriver.awaitHall(activity);
        // Looked up with the name upper-cased, so the vault must find the account regardless of
        // case while keeping the spelling that was typed.
        assertEquals("newcomer1", new AccountVault(activity).findAccount("NEWCOMER1").username);
    }

    @Test
    public void agreementsMustBeAcceptedAndTheirSummaryShowsOnce() throws Exception {
        AppDriver.peer(served.server.origin(), "reader01", "secret12");
        app = AppDriver.launch();
        MainActivity activity = app.get();
        // The summary of changed agreements appears at first launch, before anything is typed.
        until("the update summary", () -> AppDriver.exact(activity, "协议更新") != null);
        type(activity, "账号", "reader01");
        type(activity, "密码", "secret12");
        // Signing in without accepting the agreements is refused with 请先阅读并同意.
        tap(activity, "登录");
        until("the refusal", () -> text(activity, "请先阅读并同意") != null);
        tap(activity, "知道了");
        tap(activity, "《游戏社区用户服务协议》");
        until("the server's terms", () -> text(activity, "即可使用社区大厅") != null);
        tap(activity, "知道了");
        app = AppDriver.restart(app);
        MainActivity again = app.get();
        // The server's terms show once the agreements are loaded, which is when a summary would show.
        until("the server's terms", () -> {
            tap(again, "《游戏社区用户服务协议》");
            return text(again, "即可使用社区大厅") != null;
        });
        // With the agreements loaded, the absent summary shows it was shown only once.
        assertNull(AppDriver.exact(again, "协议更新"));
    }

    @Test
    public void wrongPasswordIsReported() {
        AppDriver.peer(served.server.origin(), "player01", "secret12");
        app = AppDriver.launch();
        MainActivity activity = app.get();
        AppDriver.signIn(activity, "player01", "wrong123", false);
        until("the message", () -> text(activity, "账号或密码错误") != null);
    }

    @Test
    public void rememberedPasswordFillsTheFormFromTheDropdownAfterARestart() throws Exception {
        AppDriver.peer(served.server.origin(), "keeper01", "secret12");
        AppDriver.peer(served.server.origin(), "plain001", "secret34");
        app = AppDriver.launch();
        // keeper01 signs in with the final flag true and plain001 below with it false, so the two
        // dropdown entries can be compared after the restart.
        AppDriver.signIn(app.get(), "keeper01", "secret12", true);
        AppDriver.awaitHall(app.get());
        tap(app.get(), "退出");
        tap(app.get(), "退出登录");
        AppDriver.signIn(app.get(), "plain001", "secret34", false);
        AppDriver.awaitHall(app.get());
        tap(app.get(), "退出");
        tap(app.get(), "退出登录");
        app = AppDriver.restart(app);
        MainActivity activity = app.get();
        tap(described(activity, "已保存的账号"));
        tap(activity, "keeper01");
        // Choosing keeper01 fills in its saved password and ticks 记住密码.
        assertEquals("keeper01", field(activity, "账号").getText().toString());
        assertEquals("secret12", field(activity, "密码").getText().toString());
        assertTrue(find(activity, CheckBox.class, view -> view.getText().toString().equals("记住密码")).isChecked());
        tap(described(activity, "已保存的账号"));
        tap(activity, "plain001");
        // Choosing plain001 empties the password field and clears the box, so the previous
        // account's password is not left behind.
        assertEquals("", field(activity, "密码").getText().toString());
        assertFalse(find(activity, CheckBox.class, view -> view.getText().toString().equals("记住密码")).isChecked());
    }

    @Test
    public void savedAccountSignsInOfflineWhenTheServerIsGone() throws Exception {
        AppDriver.peer(served.server.origin(), "roamer01", "secret12");
        app = AppDriver.launch();
        AppDriver.signIn(app.get(), "roamer01", "secret12", false);
        AppDriver.awaitHall(app.get());
        tap(app.get(), "退出");
        tap(app.get(), "退出登录");
        // Closing the server makes every later request from the app fail.
        served.server.close();
        MainActivity activity = app.get();
        // With the server gone, a wrong password shows the connection failure, not 账号或密码错误.
        AppDriver.signIn(activity, "roamer01", "wrong123", false);
        until("the failure", () -> text(activity, "无法连接社区服务器") != null);
        // The right password opens the hall in 离线模式 with the demo grid, marked by the 苍穹竞技场 tile.
        AppDriver.signIn(activity, "roamer01", "secret12", false);
        until("the offline hall with the demo grid", () -> text(activity, "离线模式") != null
                && described(activity, "苍穹竞技场") != null);
    }

    @Test
    public void storedSessionOpensTheHallAtStart() throws Exception {
        AppDriver.peer(served.server.origin(), "return01", "secret12");
        app = AppDriver.launch();
        AppDriver.signIn(app.get(), "return01", "secret12", false);
        AppDriver.awaitHall(app.get());
        // There is no logout before this restart, so the stored session should open the hall by
        // itself.
        app = AppDriver.restart(app);
        MainActivity activity = app.get();
        AppDriver.awaitHall(activity);
        // No EditText anywhere means the login form was never shown.
        assertNull(AppDriver.find(activity, android.widget.EditText.class, view -> true));
    }

    @Test
    public void previousInstallIsMigratedAtStart() throws Exception {
        String origin = served.server.origin();
        // commit writes synchronously, so the legacy data is stored before the activity is
        // launched.
        app().getSharedPreferences("legacy_accounts", Context.MODE_PRIVATE).edit().putString("accounts",
                "[{\"username\":\"OldTimer1\",\"origin\":\"" + origin + "\",\"nickname\":\"老玩家\"}]").commit();
        // Legacy avatars are keyed by the lower-cased username with a preset name, plus a separate
        // pending flag.
        app().getSharedPreferences("legacy_avatars", Context.MODE_PRIVATE).edit()
                .putString("oldtimer1", "avatar_classic_04").putBoolean("oldtimer1:preset-pending", true).commit();
        File cartridges = new File(app().getFilesDir(), "legacy_cartridges");
        cartridges.mkdirs();
        // An empty legacy cartridge file is enough, since only its move and rename are checked.
        new FileOutputStream(new File(cartridges, "dragon.zpk")).close();
        app = AppDriver.launch();
        MainActivity activity = app.get();
        tap(described(activity, "已保存的账号"));
        // The dropdown shows the migrated account as the username followed by the nickname in
        // full-width brackets.
        assertNotNull(text(activity, "OldTimer1（老玩家）"));
        SharedPreferences avatars = app().getSharedPreferences(MainActivity.AVATARS, Context.MODE_PRIVATE);
        // Migrated avatar keys gain @ plus the origin; the preset avatar_classic_04 must become
        // the int 4, and the pending flag moves to the new key plus AVATAR_PENDING.
        assertEquals(4, avatars.getInt("oldtimer1@" + origin, 0));
        assertTrue(avatars.getBoolean("oldtimer1@" + origin + MainActivity.AVATAR_PENDING, false));
        // The cartridge moves from legacy_cartridges to zydt_cartridges, with .zpk renamed to
        // .pkg.
        assertTrue(new File(app().getFilesDir(), "zydt_cartridges/dragon.pkg").isFile());
    }
}
