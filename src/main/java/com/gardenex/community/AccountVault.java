package com.gardenex.community;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saved accounts, the preferred server and the one stored session, kept in private preferences.
 * Each account keeps a salted password hash for the offline check; its password itself is kept,
 * encrypted, only when "remember password" was ticked.
 */
final class AccountVault {
    static final String STORAGE = "zydt_accounts";
    /**
     * The configured server: registrations go there, and logins of accounts saved without an
     * origin; DEFAULT_SERVER when unset.
     */
    static final String SERVER_URL = "server_url";
    private static final String ACCOUNTS = "accounts";
    private static final String SESSION = "session";
    private static final String KEY = "vault_key";
    private static final int HASH_ROUNDS = 10000;

    static final class SavedAccount {
        final String username;
        /** The server the account was saved against; "" when none. */
        final String origin;
        final String nickname;
        final int vipLevel;
        final boolean passwordRemembered;

        private SavedAccount(JSONObject entry) {
            username = entry.optString("username");
            origin = entry.optString("origin");
            nickname = entry.optString("nickname", null);
            vipLevel = entry.optInt("vip_level", 1);
            passwordRemembered = entry.has("secret");
        }
    }

    private final SharedPreferences preferences;
    private final SecureRandom random = new SecureRandom();

    AccountVault(Context context) {
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    }

    String getPreferredServerUrl(String fallback) {
        return preferences.getString(SERVER_URL, fallback);
    }

    /** Most recently used first. */
    synchronized List<SavedAccount> savedAccounts() {
        JSONArray entries = entries();
        List<SavedAccount> accounts = new ArrayList<>(entries.length());
        for (int i = 0; i < entries.length(); i++) {
            accounts.add(new SavedAccount(entries.optJSONObject(i)));
        }
        return Collections.unmodifiableList(accounts);
    }

    /** Case-insensitive; null when the account was never saved. */
    synchronized SavedAccount findAccount(String username) {
        JSONObject entry = entry(username);
        return entry == null ? null : new SavedAccount(entry);
    }

    synchronized void rememberRegistration(String username, String origin) {
        JSONObject entry = entryOrNew(username);
        put(entry, "origin", origin);
        store(entry);
    }

    /**
     * Saves an online login: origin, profile, the offline password check, and the password itself
     * only when rememberPassword is set (otherwise a password kept earlier is dropped).
     */
    synchronized void rememberLogin(CommunityApi.AuthResult session, String username,
                                    String password, boolean rememberPassword) {
        JSONObject entry = entryOrNew(username);
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        put(entry, "origin", session.accountOrigin());
        put(entry, "nickname", session.nickname);
        put(entry, "vip_level", session.vipLevel);
        put(entry, "salt", encode(salt));
        put(entry, "hash", encode(hash(password, salt)));
        entry.remove("secret");
        if (rememberPassword) {
            put(entry, "secret", encrypt(password));
        }
        store(entry);
    }

    /** The remembered password, or "" when none was kept or it cannot be read. */
    synchronized String rememberedPassword(SavedAccount account) {
        JSONObject entry = entry(account.username);
        String secret = entry == null ? "" : entry.optString("secret");
        if (secret.isEmpty()) {
            return "";
        }
        try {
            byte[] sealed = Base64.decode(secret, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, sealed, 0, 12));
            return new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException unreadable) {
            return "";
        }
    }

    /**
     * The offline check: the saved account when the password matches the one of its last online
     * login, at the same server unless either origin is unknown.
     */
    synchronized SavedAccount verifyCachedAccount(String username, String password, String origin) {
        JSONObject entry = entry(username);
        if (entry == null || !entry.has("hash")) {
            return null;
        }
        String saved = entry.optString("origin");
        if (!origin.isEmpty() && !saved.isEmpty() && !saved.equals(origin)) {
            return null;
        }
        try {
            byte[] salt = Base64.decode(entry.optString("salt"), Base64.NO_WRAP);
            byte[] expected = Base64.decode(entry.optString("hash"), Base64.NO_WRAP);
            return MessageDigest.isEqual(expected, hash(password, salt)) ? new SavedAccount(entry) : null;
        } catch (IllegalArgumentException damaged) {
            return null;
        }
    }

    synchronized boolean saveSession(JSONObject persisted) {
        return persisted != null
                && preferences.edit().putString(SESSION, persisted.toString()).commit();
    }

    synchronized void clearSession() {
        preferences.edit().remove(SESSION).commit();
    }

    /** Clears the stored session only when it is the one with this id. */
    synchronized void clearSession(String storageId) {
        if (isStored(storageId)) {
            clearSession();
        }
    }

    synchronized boolean hasStoredSession() {
        return loadSession() != null;
    }

    synchronized JSONObject loadSession() {
        try {
            String saved = preferences.getString(SESSION, null);
            return saved == null ? null : new JSONObject(saved);
        } catch (JSONException damaged) {
            return null;
        }
    }

    /** Overwrites the stored session only when it is the one with this id. */
    synchronized boolean updateSession(String storageId, JSONObject persisted) {
        return isStored(storageId) && saveSession(persisted);
    }

    private boolean isStored(String storageId) {
        JSONObject saved = loadSession();
        return saved != null && saved.optString("id").equals(storageId);
    }

    private JSONArray entries() {
        try {
            return new JSONArray(preferences.getString(ACCOUNTS, "[]"));
        } catch (JSONException damaged) {
            return new JSONArray();
        }
    }

    private JSONObject entry(String username) {
        JSONArray entries = entries();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null && entry.optString("username").equalsIgnoreCase(username)) {
                return entry;
            }
        }
        return null;
    }

    private JSONObject entryOrNew(String username) {
        JSONObject entry = entry(username);
        if (entry == null) {
            entry = new JSONObject();
        }
        put(entry, "username", username);
        return entry;
    }

    /** Moves the entry to the front, replacing the one with the same username. */
    private void store(JSONObject entry) {
        JSONArray entries = entries();
        JSONArray updated = new JSONArray().put(entry);
        String username = entry.optString("username");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject other = entries.optJSONObject(i);
            if (other != null && !other.optString("username").equalsIgnoreCase(username)) {
                updated.put(other);
            }
        }
        preferences.edit().putString(ACCOUNTS, updated.toString()).commit();
    }

    private static void put(JSONObject entry, String name, Object value) {
        try {
            entry.put(name, value);
        } catch (JSONException invalid) {
            throw new IllegalArgumentException(invalid);
        }
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, HASH_ROUNDS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }

    private String encrypt(String password) {
        try {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            byte[] stored = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, stored, 0, iv.length);
            System.arraycopy(sealed, 0, stored, iv.length, sealed.length);
            return encode(stored);
        } catch (GeneralSecurityException unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }

    /** The device's vault key, made on first use. */
    private SecretKeySpec key() {
        String saved = preferences.getString(KEY, "");
        if (saved.isEmpty()) {
            byte[] fresh = new byte[32];
            random.nextBytes(fresh);
            saved = encode(fresh);
            preferences.edit().putString(KEY, saved).commit();
        }
        return new SecretKeySpec(Base64.decode(saved, Base64.NO_WRAP), "AES");
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
