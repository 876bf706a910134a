package com.gardenex.community;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBlockGuardOs;

/**
 * Host stand-in (Robolectric shadow, registered in robolectric.properties): under Robolectric the
 * native rename behind {@code android.system.Os.rename} does nothing, so CommunityModules could never
 * put an installed package in place. Os calls go through libcore's BlockGuardOs, whose Robolectric
 * shadow this extends with a rename that works as rename(2) does, replacing the target in one step.
 */
@Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
public class ShadowRenamingOs extends ShadowBlockGuardOs {
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException error) {
            throw new ErrnoException("rename", OsConstants.EIO, error);
        }
    }
}
