package com.gardenex.community;

import static com.gardenex.community.ModuleHarness.await;
import static com.gardenex.community.ModuleHarness.labelled;
import static com.gardenex.community.ModuleHarness.shows;
import static com.gardenex.community.ModuleHarness.showing;
import static com.gardenex.community.ModuleHarness.tap;
import static com.gardenex.community.ModuleHarness.tapIn;
import static com.gardenex.community.ModuleHarness.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each community module's jobs, done by users tapping and typing in its dialog against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ModuleDialogsTest {
    private static final String MESSAGES = CommunityApi.MESSAGES_APP_ID;
    private static final String FRIENDS = CommunityApi.FRIENDS_APP_ID;

    private ModuleHarness harness;

    @Before
    public void start() throws Exception {
        harness = new ModuleHarness();
    }

    @After
    public void stop() {
        harness.close();
        assertEquals("module faults", 0, harness.failures.get());
    }

    private static String uid(CommunityApi.AuthResult session) {
        return Long.toString(CommunityApi.currentPlayerUid(session));
    }

    private static void write(Dialog mail, String to, String subject, String body) {
        tap(mail, "写消息");
        type(mail, "收件人 UID", to);
        type(mail, "主题", subject);
        type(mail, "正文", body);
        tap(mail, "发送");
    }

    @Test
    public void mailRoundTrip() throws Exception {
        CommunityApi.AuthResult alice = harness.register("alice01");
        CommunityApi.AuthResult bob = harness.register("bob0001");
        Dialog bobMail = harness.open(MESSAGES, bob);
        shows(bobMail, "暂无消息");
        Dialog aliceMail = harness.open(MESSAGES, alice);
        write(aliceMail, uid(bob), "周末约球", "周六下午三点 :zydt_grin:");
        shows(aliceMail, "发给 bob0001");

        // The host passes the mail change on: Bob's open inbox reloads.
        harness.install(bob, MESSAGES).refresh(bobMail);
        tap(bobMail, "● 周末约球");
        TextView body = shows(bobMail, "周六下午三点");
        assertEquals(1, ((Spanned) body.getText()).getSpans(0, body.length(), ReplacementSpan.class).length);
        tap(bobMail, "删除");
        shows(bobMail, "暂无消息");
        assertEquals(0, CommunityApi.fetchMailPage(bob, false, 0).messages.size());
        assertEquals(1, CommunityApi.fetchMailPage(alice, true, 0).messages.size());
    }

    @Test
    public void inboxPagesOnWithMore() throws Exception {
        CommunityApi.AuthResult alice = harness.register("alice02");
        CommunityApi.AuthResult bob = harness.register("bob0002");
        long bobUid = CommunityApi.currentPlayerUid(bob);
        for (int i = 1; i <= 21; i++) {
            CommunityApi.sendMail(alice, bobUid, String.format("信件%02d", i), "内容",
                    UUID.randomUUID().toString());
        }
        Dialog mail = harness.open(MESSAGES, bob);
        shows(mail, "信件21");
        assertFalse(showing(mail, "信件01"));
        tap(mail, "更多");
        shows(mail, "信件01");
        assertFalse(showing(mail, "更多"));
    }

    @Test
    public void strangersSwitchRefusesMailUntilTurnedOff() throws Exception {
        CommunityApi.AuthResult alice = harness.register("alice03");
        CommunityApi.AuthResult bob = harness.register("bob0003");
        Dialog bobMail = harness.open(MESSAGES, bob);
        tap(bobMail, "拒收陌生人私信");
        await("the setting saved", () -> fetchRejects(bob));
        Dialog aliceMail = harness.open(MESSAGES, alice);
        write(aliceMail, uid(bob), "你好", "认识一下");
        shows(aliceMail, "对方不接收陌生人私信。");

        tap(bobMail, "拒收陌生人私信");
        await("the setting cleared", () -> !fetchRejects(bob));
        tap(aliceMail, "发送");
        shows(aliceMail, "发给 bob0003");
    }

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
    public void friendRequestAcceptedAndChatLineDelivered() throws Exception {
        CommunityApi.AuthResult alice = harness.register("alice04");
        CommunityApi.AuthResult bob = harness.register("bob0004");
        Dialog aliceFriends = harness.open(FRIENDS, alice);
        shows(aliceFriends, "还没有好友");
        type(aliceFriends, "对方 UID", uid(bob));
        tap(aliceFriends, "加好友");
        await("the request", () -> requests(bob) == 1);

        Dialog bobFriends = harness.open(FRIENDS, bob);
        tap(bobFriends, "申请");
        tapIn(bobFriends, "alice04（UID", "接受");
        shows(bobFriends, "暂无好友申请");
        tap(bobFriends, "好友");
        tap(bobFriends, "alice04（UID " + uid(alice) + "）");
        type(bobFriends, "输入消息", "晚上开黑 :zydt_rose:");
        tap(bobFriends, "发送");
        shows(bobFriends, "我  ");

        // The mail change reaches Alice's open friend list, which marks the unread line.
        harness.install(alice, FRIENDS).refresh(aliceFriends);
        String bobEntry = "bob0004（UID " + uid(bob) + "）";
        tap(aliceFriends, "● " + bobEntry + " · 1 条未读");
        shows(aliceFriends, "晚上开黑");
        shows(aliceFriends, "bob0004  ");
        tap(aliceFriends, "返回");
        tap(aliceFriends, bobEntry);
    }

    @Test
    public void searchFiltersByGenderAndAgeAndPagesOn() throws Exception {
        CommunityApi.AuthResult seeker = harness.register("looker01");
        for (int i = 1; i <= 20; i++) harness.register(String.format("garden%02d", i));
        CommunityApi.AuthResult rose = harness.register("gardenrose");
        assertNotNull(CommunityApi.updateProfileField(rose, "gender", "female"));
        assertNotNull(CommunityApi.updateProfileField(rose, "birth_date", "2000-01-01"));
        Dialog friends = harness.open(FRIENDS, seeker);
        tap(friends, "查找");
        type(friends, "昵称或 UID", "garden");
        tap(friends, "女");
        type(friends, "最小年龄", "18");
        type(friends, "最大年龄", "60");
        tap(friends, "搜索");
        shows(friends, "女 · ");
        assertFalse(showing(friends, "garden01"));

        tap(friends, "不限");
        type(friends, "最小年龄", "");
        type(friends, "最大年龄", "");
        tap(friends, "搜索");
        shows(friends, "garden20");
        assertFalse(showing(friends, "gardenrose"));
        tap(friends, "更多");
        shows(friends, "gardenrose");
        tapIn(friends, "gardenrose", "加好友");
        await("the request", () -> requests(rose) == 1);
    }

    @Test
    public void groupCreatedJoinedAndModerated() throws Exception {
        CommunityApi.AuthResult owner = harness.register("owner01");
        CommunityApi.AuthResult guest = harness.register("guest01");
        Dialog host = harness.open(FRIENDS, owner);
        tap(host, "群聊");
        type(host, "新群名称", "花园茶话会");
        tap(host, "创建");
        shows(host, "群号 1 · 1 人");

        Dialog visitor = harness.open(FRIENDS, guest);
        tap(visitor, "群聊");
        type(visitor, "搜索群聊", "茶话");
        tap(visitor, "搜索");
        tapIn(visitor, "花园茶话会", "加入");
        shows(visitor, "花园茶话会（群号 1）");
        tap(visitor, "退出群聊");
        shows(visitor, "还没有加入群聊");
        tap(visitor, "搜索");
        tapIn(visitor, "花园茶话会", "加入");
        type(visitor, "输入消息", "大家好");
        tap(visitor, "发送");
        shows(visitor, "大家好");

        tap(host, "群聊");
        tap(host, "花园茶话会");
        shows(host, "大家好");
        tapIn(host, "guest01（UID", "禁言");
        shows(host, "guest01（UID " + uid(guest) + "） · 已禁言");
        type(visitor, "输入消息", "还在吗");
        tap(visitor, "发送");
        shows(visitor, "你已被禁言，暂时不能发言");
        tapIn(host, "guest01（UID", "移出");
        await("guest removed", () -> !showing(host, "guest01（UID"));
        tap(visitor, "返回");
        shows(visitor, "还没有加入群聊");
    }

    @Test
    public void balanceAndOneCheckInPerDevice() throws Exception {
        Dialog account = harness.open(CommunityApi.ACCOUNT_APP_ID, harness.register("saver01"));
        shows(account, "K 币余额：100");
        shows(account, "今日尚未签到，签到可得 20 K 币");
        tap(account, "签到");
        shows(account, "每日签到：今日已签到");
        shows(account, "K 币余额：120");
        assertFalse(labelled(account, "签到").isEnabled());

        // This device has checked in today, so another account on it cannot.
        Dialog other = harness.open(CommunityApi.ACCOUNT_APP_ID, harness.register("saver02"));
        shows(other, "本设备今日已签到");
        assertFalse(labelled(other, "签到").isEnabled());
    }

    @Test
    public void gameHallListsGamesAndShowsALaunchTicket() throws Exception {
        Dialog hall = harness.open(CommunityApi.GAME_HALL_APP_ID, harness.register("gamer01"));
        shows(hall, "欢乐斗地主");
        assertFalse(showing(hall, "站内信处理"));
        tap(hall, "楚汉象棋");
        tap(hall, "启动验证");
        shows(hall, "OpenID: ");
        shows(hall, "当前可用平台币: 100");
    }
}
