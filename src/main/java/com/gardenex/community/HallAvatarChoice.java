/*
 * Lists the hall avatars supplied by NativeCatalog, built once when the class loads into an
 * unmodifiable list, and maps a stored index to an avatar with fallbacks. Each avatar looks up its
 * drawable by asset name on first display and caches the id.
 */
package com.gardenex.community;

import android.content.res.Resources;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One hall avatar.  The backing drawable is resolved lazily from its asset name.
 */
final class HallAvatarChoice {

    static final List<HallAvatarChoice> GALLERY = loadGallery();

    final int index;
    final String label;
    private final String asset;
    /**
     * 0 means not yet resolved.
     */
    private int drawableId;

    private HallAvatarChoice(int index, String label, String asset) {
        this.index = index;
        this.label = label;
        this.asset = asset;
    }

    private static List<HallAvatarChoice> loadGallery() {
        int count = NativeCatalog.avatarCount();
        List<HallAvatarChoice> result = new ArrayList<>(count);
        for (int index = 0; index < count; ++index) {
            result.add(NativeCatalog.avatarAt(index));
        }
        return Collections.unmodifiableList(result);
    }

    void showIn(ImageView view) {
        if (drawableId == 0) {
            Resources resources = view.getResources();
            // Looked up by name in the package that holds R.drawable.ic_hall_friends;
            // getIdentifier returns 0 when the name is not found, so the lookup repeats on the
            // next call.
            drawableId = resources.getIdentifier(
                    asset, "drawable", resources.getResourcePackageName(R.drawable.ic_hall_friends));
        }
        view.setImageResource(drawableId);
    }

    static HallAvatarChoice fromIndex(int index) {
        // Uses player uid 0 for the catalogue default when the index matches nothing.
        return forPlayer(index, 0L);
    }

    /** Returns the avatar with the given index, else the player's native-catalogue default, else the first one. */
    static HallAvatarChoice forPlayer(int index, long playerUid) {
        // Matches on each avatar's stored index, not its list position.
        for (HallAvatarChoice choice : GALLERY) {
            if (choice.index == index) return choice;
        }
        int stable = NativeCatalog.defaultAvatarIndex(playerUid);
        for (HallAvatarChoice choice : GALLERY) {
            if (choice.index == stable) return choice;
        }
        return GALLERY.get(0);
    }
}
