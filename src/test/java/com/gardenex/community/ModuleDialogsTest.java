/*
 * Opens each module from the hall and checks its dialog's screens against server state: mail,
 * friends and search, groups, the account balance with daily check-in, and the game hall.
 * ModuleHarness signs users in and returns the dialog that a hall button opens. Every server-side
 * check goes through CommunityApi directly. AppDriver.syncMail is forced wherever a change made by
 * the other user must reach an open dialog, and the @After method fails any test whose module
 * dialog closed on its own.
 */
package com.gardenex.community;

import static com.gardenex.community.AppDriver.described;
import static com.gardenex.community.AppDriver.exact;
import static com.gardenex.community.AppDriver.until;
import static com.gardenex.community.ModuleHarness.shows;
import static com.gardenex.community.ModuleHarness.showing;
import static com.gardenex.community.ModuleHarness.tap;
import static com.gardenex.community.ModuleHarness.tapIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each community module's jobs, done by the user under test in the module's dialog as the hall opens
 * it, against the stand-in server; the other user acts through CommunityApi.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleDialogsTest {
    @Rule
    public final ModuleHarness harness = new ModuleHarness();

    @After
    public void stop() {
        AppDriver.idle();
        // The app closes a module's dialog when the module fails.
        assertTrue("module fault", harness.dialog == null || harness.dialog.isShowing());
    }

    /**
     * Types into the field with this hint in the harness's current activity.
     */
    private void type(String hint, String text) {
        AppDriver.type(harness.activity, hint, text);
    }

    private static long uid(CommunityApi.AuthResult session) {
        return CommunityApi.currentPlayerUid(session);
    }

    /**
     * Each send carries a new random request id, so repeated sends, even with equal text, never
     * share one.
     */
    private static void send(CommunityApi.AuthResult from, CommunityApi.AuthResult to, String subject, String body)
            throws CommunityApi.CommunityException {
        CommunityApi.sendMail(from, uid(to), subject, body, UUID.randomUUID().toString());
    }

    @Test
    public void mailRoundTrip() throws Exception {
        CommunityApi.AuthResult alice = harness.peer("alice01");
        CommunityApi.AuthResult bob = harness.enter("bob0001");
        // Opened by the hall button's label, and the returned dialog is what the later taps
        // search.
        Dialog mail = harness.open("消息");
        shows(mail, "暂无消息");
        tap(mail, "写消息");
        type("收件人 UID", Long.toString(uid(alice)));
        type("主题", "周末约球");
        type("正文", "周六下午三点？");
        tap(mail, "发送");
        // After sending, the view shows the message addressed to alice01, and the server lists it
        // first on alice's page fetched with false.
        shows(mail, "发给 alice01");
        assertEquals("周末约球", CommunityApi.fetchMailPage(alice, false, 0).messages.get(0).subject);

        tap(mail, "收件箱");
        shows(mail, "暂无消息");
        send(alice, bob, "回复：周末约球", "好的 :zydt_grin:");
        // The hall's mail sync passes the change on: the open inbox reloads.
        AppDriver.syncMail();
        // The ● prefix marks the reply as unread in the inbox list.
        tap(mail, "● 回复：周末约球");
        TextView body = shows(mail, "好的");
        // The :zydt_grin: token must render as exactly one ReplacementSpan in the shown body.
        assertEquals(1, ((Spanned) body.getText()).getSpans(0, body.length(), ReplacementSpan.class).length);
        tap(mail, "删除");
        shows(mail, "暂无消息");
        // Deleting empties bob's page, while alice's page fetched with true still holds one
        // message, so the delete is bob's alone.
        assertEquals(0, CommunityApi.fetchMailPage(bob, false, 0).messages.size());
        assertEquals(1, CommunityApi.fetchMailPage(alice, true, 0).messages.size());
    }

    @Test
    public void inboxPagesOnWithMore() throws Exception {
        CommunityApi.AuthResult alice = harness.peer("alice02");
        CommunityApi.AuthResult bob = harness.peer("bob0002");
        // Subjects run 信件01 to 信件21 through %02d, and all 21 are sent before bob signs in.
        for (int i = 1; i <= 21; i++) send(alice, bob, String.format("信件%02d", i), "内容");
        harness.signIn("bob0002");
        // Opened from the mail button once the mail status is in, so no reload of the inbox races the taps.
        Dialog mail = harness.open(harness.mailButton(21), true);
        shows(mail, "信件21");
        // The oldest, 信件01, is missing from the first page. After 更多 it appears and 更多 itself
        // disappears, so the second page is the last.
        assertFalse(showing(mail, "信件01"));
        tap(mail, "更多");
        shows(mail, "信件01");
        assertFalse(showing(mail, "更多"));
    }

    @Test
    public void strangersSwitchRefusesMailUntilTurnedOff() throws Exception {
        CommunityApi.AuthResult alice = harness.peer("alice03");
        CommunityApi.AuthResult bob = harness.enter("bob0003");
        Dialog mail = harness.open("消息");
        tap(mail, "拒收陌生人私信");
        // The server flag is polled until the save triggered by the tap shows up there, before
        // alice tries to send.
        until("the setting saved", () -> fetchRejects(bob));
        // The refusal surfaces as a CommunityException carrying the server's own message.
        assertEquals("对方不接收陌生人私信。", assertThrows(CommunityApi.CommunityException.class,
                () -> send(alice, bob, "你好", "认识一下")).getMessage());

        tap(mail, "拒收陌生人私信");
        until("the setting cleared", () -> !fetchRejects(bob));
        // Once the switch is cleared, the same send must go through without throwing.
        send(alice, bob, "你好", "认识一下");
    }

    /**
     * Rethrows the checked exception as an AssertionError so it can run inside an until condition,
     * where a server error then fails the test.
     */
    private static boolean fetchRejects(CommunityApi.AuthResult session) {
        try {
            return CommunityApi.fetchMailRejectStrangers(session);
        } catch (CommunityApi.CommunityException error) {
            throw new AssertionError(error);
        }
    }

    /** How many friend requests wait for this user. (Notices do not show over Robolectric's dialogs.) */
    private static int requests(CommunityApi.AuthResult session) {
        try {
            return CommunityApi.requestFriendJson(session, "GET", "/requests", null)
                    .getJSONArray("requests").length();
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    @Test
    public void friendRequestsDeclinedOrAcceptedAndChatLineDelivered() throws Exception {
        CommunityApi.AuthResult alice = harness.peer("alice04");
        CommunityApi.AuthResult carol = harness.peer("carol04");
        CommunityApi.AuthResult bob = harness.enter("bob0004");
        // Path of alice's side of her chat with bob, built from bob's uid.
        String chat = "/" + uid(bob) + "/chat";
        CommunityApi.requestFriendJson(alice, "POST", "/" + uid(bob) + "/request", null);
        CommunityApi.requestFriendJson(carol, "POST", "/" + uid(bob) + "/request", null);
        Dialog friends = harness.open("好友");
        shows(friends, "还没有好友");
        tap(friends, "申请");
        // tapIn taps 拒绝 inside carol's request row; the wait covers the row leaving once the
        // server answers.
        tapIn(friends, "carol04（UID", "拒绝");
        until("the declined request gone", () -> !showing(friends, "carol04（UID"));
        // After the decline, only alice's request is still pending on the server.
        assertEquals(1, requests(bob));
        tapIn(friends, "alice04（UID", "接受");
        shows(friends, "暂无好友申请");
        tap(friends, "好友");
        String aliceEntry = "alice04（UID " + uid(alice) + "）";
        tap(friends, aliceEntry);
        type("输入消息", "晚上开黑 :zydt_rose:");
        tap(friends, "发送");
        // The line just sent is labelled 我 plus two spaces, marking it as bob's own.
        shows(friends, "我  ");
        JSONArray lines = CommunityApi.requestFriendJson(alice, "GET", chat, null).getJSONArray("messages");
        assertEquals("晚上开黑 :zydt_rose:", lines.getJSONObject(0).getString("body"));

        tap(friends, "返回");
        shows(friends, aliceEntry);
        CommunityApi.requestFriendJson(alice, "POST", chat,
                new JSONObject().put("body", "来了").put("request_id", UUID.randomUUID().toString()));
        // The hall's mail sync reaches the open friend list, which marks the unread line.
        AppDriver.syncMail();
        // The entry is tapped in its unread form, with ● before the plain label and · 1 条未读 after
        // it.
        tap(friends, "● " + aliceEntry + " · 1 条未读");
        shows(friends, "来了");
        shows(friends, "alice04  ");
        tap(friends, "返回");
        // Reopening by the plain label checks that the entry went back to it once the line was
        // read.
        tap(friends, aliceEntry);
    }

    @Test
    public void searchFiltersByGenderAndAgeAndPagesOn() throws Exception {
        // garden01 to garden20 have no gender or birth date, while gardenrose is set to female and
        // born 2000-01-01.
        for (int i = 1; i <= 20; i++) harness.peer(String.format("garden%02d", i));
        CommunityApi.AuthResult rose = harness.peer("gardenrose");
        assertNotNull(CommunityApi.updateProfileField(rose, "gender", "female"));
        assertNotNull(CommunityApi.updateProfileField(rose, "birth_date", "2000-01-01"));
        harness.enter("looker01");
        Dialog friends = harness.open("好友");
        tap(friends, "查找");
        type("昵称或 UID", "garden");
        tap(friends, "女");
        type("最小年龄", "18");
        type("最大年龄", "60");
        tap(friends, "搜索");
        // Only gardenrose has a gender and a birth date, so the filtered list shows a 女 row and
        // leaves garden01 out.
        shows(friends, "女 · ");
        assertFalse(showing(friends, "garden01"));

        // 不限 and empty ages drop the filters, so all 21 garden names match; gardenrose is not on
        // the first page and shows only after 更多.
        tap(friends, "不限");
        type("最小年龄", "");
        type("最大年龄", "");
        tap(friends, "搜索");
        shows(friends, "garden20");
        assertFalse(showing(friends, "gardenrose"));
        tap(friends, "更多");
        shows(friends, "gardenrose");
        tapIn(friends, "gardenrose", "加好友");
        // Polled from rose's side until exactly one request is waiting.
        until("the request", () -> requests(rose) == 1);
    }

    /**
     * Posts to group 1, the number shown for the group that this test's owner creates first.
     */
    private static void say(CommunityApi.AuthResult session, String text) throws Exception {
        CommunityApi.requestGroupJson(session, "POST", "/1/messages",
                new JSONObject().put("body", text).put("request_id", UUID.randomUUID().toString()));
    }

    @Test
    public void groupCreatedJoinedAndModerated() throws Exception {
        CommunityApi.AuthResult guest = harness.peer("guest01");
        harness.enter("owner01");
        Dialog groups = harness.open("好友");
        tap(groups, "群聊");
        type("新群名称", "花园茶话会");
        tap(groups, "创建");
        // The new group is numbered 1 and has one member, the owner.
        shows(groups, "群号 1 · 1 人");

        // guest joins and posts through the API before the owner opens the group.
        CommunityApi.requestGroupJson(guest, "POST", "/1/join", null);
        say(guest, "大家好");
        tap(groups, "花园茶话会");
        shows(groups, "大家好");
        // Muting shows on guest's member row, and the server then refuses guest's next message
        // with its own text.
        tapIn(groups, "guest01（UID", "禁言");
        shows(groups, "guest01（UID " + uid(guest) + "） · 已禁言");
        assertEquals("你已被禁言，暂时不能发言", assertThrows(CommunityApi.CommunityException.class,
                () -> say(guest, "还在吗")).getMessage());
        tapIn(groups, "guest01（UID", "移出");
        until("guest removed", () -> !showing(groups, "guest01（UID"));
        // After removal, guest belongs to no group at all.
        assertEquals(0, CommunityApi.requestGroupJson(guest, "GET", "", null).getJSONArray("groups").length());
    }

    @Test
    public void balanceAndOneCheckInPerDevice() throws Exception {
        harness.peer("saver02");
        harness.enter("saver01");
        Dialog account = harness.open("账户");
        // A new account starts at 100 K 币, and checking in adds 20, which gives the 120 checked
        // below.
        shows(account, "K 币余额：100");
        shows(account, "今日尚未签到，签到可得 20 K 币");
        tap(account, "签到");
        shows(account, "每日签到：今日已签到");
        shows(account, "K 币余额：120");
        TextView checkIn = exact(harness.activity, "签到");
        // The 签到 button must be disabled, and its current color must differ from its default
        // color.
        assertFalse(checkIn.isEnabled());
        assertNotEquals("dimmed", checkIn.getTextColors().getDefaultColor(), checkIn.getCurrentTextColor());
        // Closed, the hall's top bar shows the new balance, which a restored session keeps.
        AppDriver.tap(described(harness.activity, "关闭账户"));
        until("the top bar's balance", () -> AppDriver.text(harness.activity, "K币 120") != null);
        // optLong yields 0 while available_coins is absent, so the wait lasts until the value 120
        // is written.
        until("the stored balance", () ->
                new AccountVault(harness.activity).loadSession().optLong("available_coins") == 120);

        // This device has checked in today, so another account on it cannot.
        AppDriver.tap(harness.activity, "退出");
        AppDriver.tap(harness.activity, "退出登录");
        harness.signIn("saver02");
        // Opened from the 账户 button with false passed, unlike the label-based open used above.
        Dialog other = harness.open(described(harness.activity, "账户"), false);
        shows(other, "本设备今日已签到");
        assertFalse(exact(harness.activity, "签到").isEnabled());
    }

    @Test
    public void gameHallListsGamesAndShowsALaunchTicket() throws Exception {
        harness.enter("gamer01");
        Dialog hall = harness.open("游戏大厅");
        shows(hall, "欢乐斗地主");
        // 站内信处理 must not be listed among the games.
        assertFalse(showing(hall, "站内信处理"));
        tap(hall, "楚汉象棋");
        // Choosing 楚汉象棋 and then 启动验证 shows a ticket with an OpenID line and a platform balance of
        // 100.
        tap(hall, "启动验证");
        shows(hall, "OpenID: ");
        shows(hall, "当前可用平台币: 100");
    }
}
