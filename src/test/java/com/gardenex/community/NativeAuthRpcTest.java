/*
 * Checks NativeAuthRpc's protobuf encoding and decoding of the auth messages, using protobuf-java
 * as the reference reader and writer, along with its local registration checks and the refresh
 * timing that NativeSession keeps. Requests built by NativeAuthRpc are parsed back with
 * CodedInputStream through strings. Replies are written field by field with CodedOutputStream
 * through message and then fed to the decoders. The session test drives one NativeSession in order
 * through due, deferred, replaced and disabled states, and each step relies on the deadline the
 * step before it left.
 */
package com.gardenex.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The auth messages as the stand-in server reads and writes them with protobuf-java. */
public class NativeAuthRpcTest {
    /**
     * Lets each test spell out a reply's fields as a lambda, in whatever order it wants to write
     * them.
     */
    private interface Fields {
        void write(CodedOutputStream out) throws IOException;
    }

    /**
     * Encodes the fields into a byte array; flush is needed because CodedOutputStream buffers, so
     * without it the array could miss the last fields.
     */
    private static byte[] message(Fields fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        fields.write(out);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Parses a request body whose fields are all length-delimited strings into a map from field
     * number to value; a repeated field number keeps its last value.
     */
    private static Map<Integer, String> strings(byte[] body) throws IOException {
        Map<Integer, String> fields = new HashMap<>();
        CodedInputStream in = CodedInputStream.newInstance(body);
        // readTag returns 0 at the end of input, which ends the loop; the assert fails the test on
        // any field that is not length-delimited instead of misreading it.
        for (int tag; (tag = in.readTag()) != 0; ) {
            assertEquals(WireFormat.WIRETYPE_LENGTH_DELIMITED, WireFormat.getTagWireType(tag));
            fields.put(WireFormat.getTagFieldNumber(tag), in.readString());
        }
        return fields;
    }

    @Test
    public void requestsAreWhatTheServerReads() throws IOException {
        // The password mixes accented letters and a surrogate pair, so field 2 must come back
        // intact as UTF-8 text.
        Map<Integer, String> login = strings(NativeAuthRpc.credentials("Player01", "pässwörd\uD83C\uDFB1"));
        assertEquals("Player01", login.get(1));
        assertEquals("pässwörd\uD83C\uDFB1", login.get(2));
        assertEquals("rt-1", strings(NativeAuthRpc.refreshRequest("rt-1")).get(1));

        // Only what cannot be sent at all is refused; the account rules are the server's.
        assertNull(NativeAuthRpc.credentials(null, "secret1"));
        // An empty password and a 9000-character one both give null, yet a two-letter username is
        // still encoded, whereas validateRegistration refuses a name like abc12.
        assertNull(NativeAuthRpc.credentials("player01", ""));
        char[] huge = new char[9000];
        Arrays.fill(huge, 'a');
        assertNull(NativeAuthRpc.credentials("player01", new String(huge)));
        assertEquals("ab", strings(NativeAuthRpc.credentials("ab", "c")).get(1));
    }

    @Test
    public void sessionRepliesDecodeInAnyOrderSkippingUnknownFields() throws IOException {
        // The profile fields are written out of field-number order, and 5_000_000_000 is above the
        // int maximum of 2_147_483_647, so availableCoins has to be read as a 64-bit value.
        byte[] profile = message(out -> {
            out.writeInt64(4, 5_000_000_000L);
            out.writeString(1, "球王");
            out.writeInt32(3, 2);
            out.writeInt32(2, 7);
        });
        // The profile nests as length-delimited field 4, and fields 15 (a string) and 16 (fixed64)
        // are unknown, so the decoder must skip each of them by its wire type.
        NativeAuthRpc.Session login = NativeAuthRpc.decodeSession(message(out -> {
            out.writeByteArray(4, profile);
            out.writeString(15, "unknown");
            out.writeFixed64(16, 1L);
            out.writeInt32(3, 900);
            out.writeString(2, "refresh");
            out.writeString(1, "access");
        }));
        assertEquals("access", login.accessToken);
        assertEquals("refresh", login.refreshToken);
        assertEquals(900, login.expiresInSec);
        assertTrue(login.hasProfile);
        assertEquals("球王", login.nickname);
        assertEquals(7, login.avatarIndex);
        assertEquals(2, login.vipLevel);
        assertEquals(5_000_000_000L, login.availableCoins);

        // A refresh reply carries no profile: the flag is off and the strings are still non-null.
        NativeAuthRpc.Session refresh = NativeAuthRpc.decodeSession(message(out -> out.writeString(1, "a2")));
        assertFalse(refresh.hasProfile);
        assertEquals("", refresh.refreshToken);
        assertEquals("", refresh.nickname);

        // An empty body decodes to null rather than to a session with empty tokens.
        assertNull(NativeAuthRpc.decodeSession(new byte[0]));
        // Tag 10 is field 1 with wire type 2; it declares 5 bytes but only one follows, so the
        // truncated message is refused.
        assertThrows(IllegalArgumentException.class, () -> NativeAuthRpc.decodeSession(new byte[] {10, 5, 'a'}));
        // A lone 0xFF byte is not valid UTF-8, so decoding throws for this access token.
        assertThrows(IllegalArgumentException.class, () -> NativeAuthRpc.decodeSession(new byte[] {10, 1, (byte) 0xFF}));
    }

    @Test
    public void errorRepliesGiveTheirCodeAndNeverThrow() throws IOException {
        // Field 1 carries the code and field 2 a message; the test expects code 4 to map to
        // ACCOUNT_EXISTS even when the message comes first.
        assertEquals(NativeAuthRpc.ACCOUNT_EXISTS, NativeAuthRpc.decodeError(message(out -> {
            out.writeString(2, "taken");
            out.writeInt32(1, 4);
        })));
        // An empty body, tag 8 (field 1 varint) with no value byte, and the unlisted code 42 all
        // give INTERNAL rather than throwing.
        assertEquals(NativeAuthRpc.INTERNAL, NativeAuthRpc.decodeError(new byte[0]));
        assertEquals(NativeAuthRpc.INTERNAL, NativeAuthRpc.decodeError(new byte[] {8}));
        assertEquals(NativeAuthRpc.INTERNAL, NativeAuthRpc.decodeError(message(out -> out.writeInt32(1, 42))));
    }

    @Test
    public void registrationFollowsTheAccountRules() {
        // Each case isolates one rule: punctuation passes in a password but a space fails, and a
        // password equal to the username gets its own code.
        assertEquals(NativeAuthRpc.OK, NativeAuthRpc.validateRegistration("Player01", "p@ss-w0rd!"));
        assertEquals(NativeAuthRpc.INVALID_USERNAME, NativeAuthRpc.validateRegistration("abc12", "secret1"));
        assertEquals(NativeAuthRpc.INVALID_USERNAME, NativeAuthRpc.validateRegistration("player_01", "secret1"));
        assertEquals(NativeAuthRpc.INVALID_PASSWORD, NativeAuthRpc.validateRegistration("player01", "pass word"));
        assertEquals(NativeAuthRpc.USERNAME_EQUALS_PASSWORD, NativeAuthRpc.validateRegistration("player01", "player01"));
    }

    @Test
    public void sessionRefreshesWhenDueUntilDeferredOrDisabled() {
        long now = 1_000_000;
        // With an expiry of 900 s the deadline falls strictly inside the 900_000 ms window after
        // now, so a refresh comes due before the token expires.
        long deadline = NativeAuthRpc.refreshDeadline(now, 900);
        assertTrue(deadline > now && deadline < now + 900_000);
        // A 401 status counts as a rejected refresh; a 503 does not.
        assertTrue(NativeAuthRpc.refreshRejected(401));
        assertFalse(NativeAuthRpc.refreshRejected(503));

        try (NativeSession session = new NativeSession("access", "refresh", deadline)) {
            assertFalse(session.shouldRefresh(now));
            assertTrue(session.shouldRefresh(deadline));
            // shouldRefresh turns true exactly at the deadline; after a deferral it stays false
            // until the retry time and turns true from that time on.
            long retry = NativeAuthRpc.retryDeadline(deadline);
            assertTrue(retry > deadline);
            session.deferRefreshUntil(retry);
            assertFalse(session.shouldRefresh(retry - 1));
            assertTrue(session.shouldRefresh(retry));

            // replace drops the pending deferral, so even with a defer set 60 s past retry, a
            // refresh is due again at retry under the replaced deadline.
            session.deferRefreshUntil(retry + 60_000);
            session.replace("access2", "refresh2", deadline);
            assertTrue(session.shouldRefresh(retry));
            assertEquals("access2", session.authorizationToken());
            assertEquals("refresh2", session.refreshToken());

            // After disableRefresh no time, not even Long.MAX_VALUE, makes a refresh due.
            session.disableRefresh();
            assertFalse(session.shouldRefresh(Long.MAX_VALUE));
        }

        // A restored session holds only its refresh token and must refresh before first use.
        try (NativeSession restored = new NativeSession("", "refresh", 0)) {
            // A deadline of 0 is already past, so shouldRefresh is true at once.
            assertTrue(restored.hasRefreshToken());
            assertTrue(restored.shouldRefresh(now));
            assertEquals("", restored.authorizationToken());
        }
    }
}
