/*
 * Declares native authentication helpers from the zydt library: request bodies for credentials and
 * refresh, decoding error codes and sessions from response bodies, gateway and refresh-rejection
 * checks, deadline calculations and registration validation. Named integer codes run from 0 for OK
 * to 9.
 */
package com.gardenex.community;

final class NativeAuthRpc {
    static final int ACCOUNT_EXISTS = 4;
    static final int BAD_REQUEST = 8;
    static final int INTERNAL = 7;
    static final int INVALID_CREDENTIALS = 3;
    static final int INVALID_PASSWORD = 2;
    static final int INVALID_SESSION = 6;
    static final int INVALID_USERNAME = 1;
    static final int OK = 0;
    static final int RATE_LIMITED = 5;
    static final int USERNAME_EQUALS_PASSWORD = 9;

    private NativeAuthRpc() {
    }

    static native byte[] credentials(String username, String password);

    static native int decodeError(byte[] responseBody);

    static native Session decodeSession(byte[] responseBody);

    /**
     * Takes an HTTP status and whether the transport itself failed.
     */
    static native boolean gatewayUnavailable(int status, boolean transportFailure);

    /**
     * Takes the current time in milliseconds and a lifetime in seconds, returning a long.
     */
    static native long refreshDeadline(long nowMillis, int expiresInSeconds);

    static native boolean refreshRejected(int httpStatus);

    static native byte[] refreshRequest(String refreshToken);

    static native long retryDeadline(long nowMillis);

    static native int validateRegistration(String username, String password);

    static {
        System.loadLibrary("zydt");
    }

    /**
     * Holds the decoded fields of a session; its constructor is private, so no other Java class
     * can build one.
     */
    static final class Session {
        final int expiresInSec;
        final String accessToken;
        final String nickname;
        final String refreshToken;
        final long availableCoins;
        final int avatarIndex;
        final boolean hasProfile;
        final int vipLevel;

        private Session(String accessToken, String refreshToken, int expiresInSec, boolean hasProfile, String nickname, int avatarIndex, int vipLevel, long availableCoins) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresInSec = expiresInSec;
            this.hasProfile = hasProfile;
            this.nickname = nickname;
            this.avatarIndex = avatarIndex;
            this.vipLevel = vipLevel;
            this.availableCoins = availableCoins;
        }
    }
}
