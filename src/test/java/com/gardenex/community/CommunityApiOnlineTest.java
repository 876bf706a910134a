/*
 * Runs CommunityApi's online account calls against a CommunityServer started fresh for each test.
 * Before the vault is built, the server's origin is written into the app's preferences under
 * AccountVault.SERVER_URL, so every call the vault drives goes to that server. register() signs up
 * a name with a fixed password and fails the test with the server's error if that is refused. The
 * tests cover name clashes and how a stored refresh token is used, replaced and refused when used
 * again.
 */
package com.gardenex.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gardenex.community.server.CommunityServer;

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
        // commit() writes synchronously, so the URL is stored before the AccountVault below reads
        // its preferences.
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
        // The server's error text becomes the assertion message when registration fails.
        assertTrue(session.error, session.ok);
        return session;
    }

    @Test
    public void aTakenNameIsRefusedWhateverItsCase() {
        register("player02");
        // Only the letter case differs from the name registered above.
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

        // Restoring spends the stored refresh token and saves the new one the server returns.
        CommunityApi.AuthResult restored = CommunityApi.restoreActiveSession(vault);
        assertNotNull(restored);
        assertTrue(CommunityApi.currentPlayerUid(restored) > 0);
        String rotated = vault.loadSession().getString("refresh_token");
        assertNotEquals(saved.getString("refresh_token"), rotated);

        CommunityApi.forgetActiveSession(vault, restored);
        // Putting back the entry with the already spent token makes this restore a reuse: it
        // returns null and the vault no longer holds a session.
        vault.saveSession(saved);
        assertNull(CommunityApi.restoreActiveSession(vault));
        assertFalse(vault.hasStoredSession());
    }
}
