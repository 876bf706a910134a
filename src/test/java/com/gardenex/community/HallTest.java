/*
 * Exercises the signed-in hall under Robolectric against the served server. It covers the paged
 * catalogue grid and its settings, logout and back navigation, the mail button, announcements with
 * the ticker, and the profile editor. Accounts are registered directly on the server before the UI
 * signs in. enter keeps the ActivityController in app, so a test can restart the activity and
 * check what survives.
 */
package com.gardenex.community;

import static com.gardenex.community.AppDriver.app;
import static com.gardenex.community.AppDriver.described;
import static com.gardenex.community.AppDriver.find;
import static com.gardenex.community.AppDriver.tap;
import static com.gardenex.community.AppDriver.text;
import static com.gardenex.community.AppDriver.type;
import static com.gardenex.community.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import java.time.Duration;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HallTest {
    @Rule
    public final AppDriver.Served served = new AppDriver.Served();
    /**
     * Held so AppDriver.restart can recreate the activity; each restart returns a new controller
     * that replaces this one.
     */
    private ActivityController<MainActivity> app;

    /**
     * Registers, launches, signs in with the final flag false and waits for the hall; the
     * catalogue may still be loading when this returns.
     */
    private MainActivity enter(String username) {
        AppDriver.peer(served.server.origin(), username, "secret12");
        app = AppDriver.launch();
        AppDriver.signIn(app.get(), username, "secret12", false);
        AppDriver.awaitHall(app.get());
        return app.get();
    }

    /**
     * Matches the start of a content description, for views whose description runs on past a fixed
     * prefix, such as an unread count or an announcement's text.
     */
    private static View describedStarting(MainActivity activity, String prefix) {
        return find(activity, View.class, view -> view.getContentDescription() != null
                && view.getContentDescription().toString().startsWith(prefix));
    }

    @Test
    public void gridShowsTheServerCatalogueInPagesAndEachTileOpensWhatItIs() {
        MainActivity activity = enter("gridder01");
        until("the catalogue", () -> described(activity, "楚汉象棋") != null);
        assertNotNull(described(activity, "红色警戒"));
        assertNotNull(text(activity, "桌球大师 新赛季开赛"));
        // 设置 is absent from the first grid page and appears only after paging with ›.
        assertNull(described(activity, "设置"));
        tap(activity, "›");
        tap(described(activity, "设置"));
        CheckBox sound = find(activity, CheckBox.class, view -> view.getText().toString().equals("消息提示音"));
        tap(sound);
        tap(described(activity, "关闭设置"));
        tap(described(activity, "设置"));
        // The box reads unchecked after one tap and a reopen, so it started checked and the change
        // outlived closing the settings.
        assertFalse(find(activity, CheckBox.class, view -> view.getText().toString().equals("消息提示音")).isChecked());
        tap(described(activity, "关闭设置"));
        tap(activity, "‹");
        // A long press, unlike a tap, opens the game's info, which reports 未下载 for a game not yet
        // installed.
        described(activity, "楚汉象棋").performLongClick();
        until("the game info", () -> text(activity, "未下载") != null);
    }

    @Test
    public void logoutReturnsToLoginAndARestartStaysThere() {
        MainActivity activity = enter("leaver01");
        tap(activity, "退出");
        tap(activity, "退出登录");
        until("the login screen", () -> text(activity, "账号登录") != null);
        // After logout the restarted activity has no session to restore, so it must land on the
        // login form again.
        app = AppDriver.restart(app);
        AppDriver.idle();
        assertNotNull(text(app.get(), "账号登录"));
    }

    @Test
    public void backShowsTheLogoutPageThenDismissesIt() {
        MainActivity activity = enter("backer01");
        activity.onBackPressed();
        AppDriver.idle();
        assertNotNull(text(activity, "确定退出当前账号？"));
        // The second back dismisses the confirmation without logging out, which leaves the hall's
        // 公告 button in place.
        activity.onBackPressed();
        AppDriver.idle();
        assertNull(text(activity, "确定退出当前账号？"));
        assertNotNull(AppDriver.exact(activity, "公告"));
    }

    @Test
    public void mailFromAnotherUserRaisesTheMailButton() throws Exception {
        CommunityApi.AuthResult reader = AppDriver.peer(served.server.origin(), "reader02", "secret12");
        long uid = CommunityApi.currentPlayerUid(reader);
        app = AppDriver.launch();
        MainActivity activity = app.get();
        AppDriver.signIn(activity, "reader02", "secret12", false);
        AppDriver.awaitHall(activity);
        CommunityApi.AuthResult sender = AppDriver.peer(served.server.origin(), "sender02", "secret12");
        CommunityApi.sendMail(sender, uid, "约战", "周末一起下棋", UUID.randomUUID().toString());
        AppDriver.syncMail();
        // Only the prefix is matched, since the description may continue past the unread count.
        until("the mail button", () -> describedStarting(activity, "站内消息，1条未读") != null);
    }

    @Test
    public void publishedAnnouncementReachesThePanelAndTickerAndAckMovesItToHistory() {
        MainActivity activity = enter("notice01");
        served.server.publishTicker("", "新赛季今晚开启");
        served.server.publishAnnouncement("停服维护通知", "今晚十点停服维护一小时。");
        // The ticker plays its messages one after another as its frames are drawn.
        until("the ticker", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            HallNoticeTicker ticker = find(activity, HallNoticeTicker.class, view -> true);
            if (ticker != null) ticker.draw(new Canvas(Bitmap.createBitmap(ticker.getWidth(), ticker.getHeight(), Bitmap.Config.ARGB_8888)));
            return described(activity, "新赛季今晚开启") != null;
        });
        tap(activity, "公告");
        until("the announcement", () -> describedStarting(activity, "未读，停服维护通知") != null);
        tap(describedStarting(activity, "未读，停服维护通知"));
        tap(activity, "我知道了");
        // The 我知道了 button goes away once the acknowledgement is sent, and the dialog is then
        // closed with back.
        until("the acknowledgement", () -> AppDriver.exact(activity, "我知道了") == null);
        ShadowDialog.getLatestDialog().onBackPressed();
        // The button reads 正在提交… while the acknowledgement is on its way.
        until("the announcement read", () -> describedStarting(activity, "未读，停服维护通知") == null);
        // The item stays listed without the 未读 prefix, so acknowledging moved it to history rather
        // than removing it.
        assertNotNull(describedStarting(activity, "停服维护通知"));
    }

    @Test
    public void profileChangesAreSavedAndShownAgain() {
        MainActivity activity = enter("profile01");
        tap(described(activity, "我的头像"));
        tap(activity, "我的资料");
        tap(described(activity, "修改昵称"));
        type(activity, "输入昵称", "小棋手");
        tap(activity, "保存");
        until("the new nickname", () -> text(activity, "小棋手") != null);
        tap(described(activity, "我的头像"));
        tap(activity, "我的资料");
        until("the profile", () -> text(activity, "profile01") != null);
        tap(activity, "性别");
        tap(activity, "♂ 男");
        until("the gender", () -> text(activity, "♂ 男") != null && text(activity, "选择性别") == null);
        tap(activity, "年龄");
        tap(activity, "保存");
        until("the age", () -> text(activity, " 岁") != null);
        // GALLERY.get(2) is the third choice, and its index is what the server must end up
        // storing.
        HallAvatarChoice third = HallAvatarChoice.GALLERY.get(2);
        tap(described(activity, "更换头像"));
        tap(described(activity, third.label));
        // A fresh API login through the peer vault reads the server's copy, apart from the app's
        // own state.
        CommunityApi.AuthResult again = CommunityApi.loginOrRegister(
                AppDriver.peerVault(served.server.origin()), false, "profile01", "secret12", null);
        // Polled, since the save triggered by the tap may not have finished yet.
        until("the saved avatar", () -> CommunityApi.syncAvatarIndex(again, 0) == third.index);
        assertEquals("小棋手", again.nickname);
        // After the restart, the restored session shows the new nickname without a fresh sign-in.
        app = AppDriver.restart(app);
        until("the restored hall", () -> text(app.get(), "小棋手") != null);
    }
}
