/*
 * Declares the Java side of native catalog queries in the zydt library and packs grid games into a
 * flat int array for a native layout pass. The static initializer loads the library when the class
 * initializes, so every native call here runs after loading. The private constructor keeps the
 * class static-only.
 */
package com.gardenex.community;

import java.util.List;
import java.util.Map;

final class NativeCatalog {
    private NativeCatalog() {}

    static final int DOWNLOAD = 0;
    static final int UNAVAILABLE = 1;
    static final int POOL = 4;
    static final int PLACEHOLDER = 5;
    static final int NEEDS_NETWORK = 7;

    static native boolean validId(String id);
    static native String ribbon(String id);

    static native int kind(String id);
    static native boolean isModule(int kind);
    static native boolean isBuiltin(int kind);
    static native int open(int action, boolean auth, boolean google, boolean left,
                           boolean loading);

    // Packs each game as four ints (kind, page, slot, rank) for the native layout pass.
    static int[] layout(List<CommunityApi.GridGame> games, Map<String, Integer> ranks) {
        // An empty list yields a zero-length array, which is still passed to native code.
        int[] entries = new int[games.size() * 4];
        for (int index = 0; index < games.size(); ++index) {
            CommunityApi.GridGame game = games.get(index);
            int offset = index * 4;
            entries[offset] = game.kind;
            entries[offset + 1] = game.gridPage;
            entries[offset + 2] = game.gridSlot;
            // Games missing from ranks get 0, unranked. The game at index 2 fills entries 8 to
            // 11.
            entries[offset + 3] = ranks.getOrDefault(game.appId, 0);
        }
        // The int[] argument selects the private native overload; the shape of its result is set
        // by native code.
        return layout(entries);
    }

    private static native int[] layout(int[] entries);

    static native String artwork(int column, byte[] website);
    static native int legacyAvatarIndex(String avatarId);
    static native HallAvatarChoice avatarAt(int index);
    static native int avatarCount();
    static native int defaultAvatarIndex(long playerUid);
    static native String fileExtension(String suffix, boolean allowAmbiguousSuffix);

    static {
        // If the library cannot be found, UnsatisfiedLinkError fails class initialization and
        // later uses throw NoClassDefFoundError.
        System.loadLibrary("zydt");
    }
}
