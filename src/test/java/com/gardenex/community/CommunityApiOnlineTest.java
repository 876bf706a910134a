package com.gardenex.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gardenex.community.server.CommunityServer;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CommunityApi's online jobs as the app calls them, against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CommunityApiOnlineTest {
    private CommunityServer server;
    private AccountVault vault;

    @Before
    public void startServer() throws Exception {
        server = CommunityServer.start();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(AccountVault.STORAGE, Context.MODE_PRIVATE).edit()
                .putString(AccountVault.SERVER_URL, server.origin()).commit();
        vault = new AccountVault(context);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private CommunityApi.AuthResult register(String username) {
        CommunityApi.AuthResult session = CommunityApi.loginOrRegister(vault, true, username, "secret1", null);
        assertTrue(session.error, session.ok);
        return session;
    }

    @Test
    public void registersThenLogsIn() {
        CommunityApi.AuthResult registered = register("Player01");
        assertEquals("player01", registered.username);
        assertEquals("Player01", registered.nickname);
        assertEquals(server.origin(), vault.findAccount("player01").origin);

        CommunityApi.AuthResult login = CommunityApi.loginOrRegister(vault, false, "PLAYER01", "secret1", null);
        assertTrue(login.error, login.ok);
        assertFalse(login.offlineVaultVerified);
        assertEquals(server.origin(), login.accountOrigin());
        assertTrue(CommunityApi.currentPlayerUid(login) > 0);
    }

    @Test
    public void wrongPasswordAndTakenNameAreRefused() {
        register("player02");
        assertEquals("账号或密码错误",
                CommunityApi.loginOrRegister(vault, false, "player02", "wrong12", null).error);
        CommunityApi.AuthResult taken = CommunityApi.loginOrRegister(vault, true, "PLAYER02", "secret1", null);
        assertFalse(taken.ok);
        assertEquals("该账号已注册", taken.error);
    }

    @Test
    public void restoringRotatesTheRefreshTokenAndAReusedOneEndsTheSession() throws Exception {
        CommunityApi.AuthResult login = register("player03");
        CommunityApi.rememberActiveSession(vault, login);
        JSONObject saved = vault.loadSession();
        // Forgetting the session drops the process state, as a restart does; the stored entry is put back.
        CommunityApi.forgetActiveSession(vault, login);
        vault.saveSession(saved);

        CommunityApi.AuthResult restored = CommunityApi.restoreActiveSession(vault);
        assertNotNull(restored);
        assertTrue(CommunityApi.currentPlayerUid(restored) > 0);
        String rotated = vault.loadSession().getString("refresh_token");
        assertNotEquals(saved.getString("refresh_token"), rotated);

        CommunityApi.forgetActiveSession(vault, restored);
        vault.saveSession(saved);
        assertNull(CommunityApi.restoreActiveSession(vault));
        assertFalse(vault.hasStoredSession());
    }

    @Test
    public void mailReachesTheInboxAndConversationUntilStrangersAreRefused() throws Exception {
        CommunityApi.AuthResult sender = register("player04");
        CommunityApi.AuthResult recipient = register("player05");
        long from = CommunityApi.currentPlayerUid(sender);
        long to = CommunityApi.currentPlayerUid(recipient);

        CommunityApi.sendMail(sender, to, "约球", "今晚一起打桌球吗？", UUID.randomUUID().toString());
        CommunityApi.MailPage inbox = CommunityApi.fetchMailPage(recipient, false, 0);
        assertEquals(1, inbox.messages.size());
        assertEquals(from, inbox.messages.get(0).senderUid);
        assertEquals("约球", inbox.messages.get(0).subject);
        assertEquals(1, CommunityApi.fetchMailStatus(recipient).unread);
        CommunityApi.GameConversation conversation =
                CommunityApi.fetchGameConversations(recipient, "").items.get(0);
        assertEquals(from, conversation.peerUid);
        assertEquals("今晚一起打桌球吗？", conversation.body);
        assertTrue(conversation.unread);
        assertFalse(conversation.replyAsFriend);

        assertTrue(CommunityApi.setMailRejectStrangers(recipient, true));
        CommunityApi.CommunityException refused = assertThrows(CommunityApi.CommunityException.class,
                () -> CommunityApi.sendGameChat(sender, to, false, "在吗？", UUID.randomUUID().toString()));
        assertEquals("对方不接收陌生人私信。", refused.getMessage());
        assertEquals(1, CommunityApi.fetchMailPage(recipient, false, 0).messages.size());
    }

    @Test
    public void theDeviceCheckInPaysOnceADay() throws Exception {
        CommunityApi.AuthResult first = register("player06");
        long balance = CommunityApi.fetchAccountBalance(first);
        JSONObject claimed = CommunityApi.walletDeviceCheckIn(first, true);
        assertTrue(claimed.getBoolean("account_claimed"));
        assertTrue(claimed.getBoolean("device_claimed"));
        long paid = claimed.getLong("paid");
        assertTrue(paid > 0);
        assertEquals(balance + paid, CommunityApi.fetchAccountBalance(first));
        CommunityApi.walletDeviceCheckIn(first, true);
        assertEquals(balance + paid, CommunityApi.fetchAccountBalance(first));

        // Another account on the same device finds today's claim taken.
        CommunityApi.AuthResult second = register("player07");
        long secondBalance = CommunityApi.fetchAccountBalance(second);
        JSONObject state = CommunityApi.walletDeviceCheckIn(second, true);
        assertFalse(state.getBoolean("account_claimed"));
        assertTrue(state.getBoolean("device_claimed"));
        assertEquals(secondBalance, CommunityApi.fetchAccountBalance(second));
    }
}
