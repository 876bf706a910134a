package com.gardenex.community;

import android.app.Dialog;
import android.content.Context;

import java.util.concurrent.Executor;

/**
 * Entry point to the Community feature. Implementations must provide open(), while refresh() is
 * optional.
 */
public interface CommunityModule {
    /** Opens the Community dialog for an authenticated session. */
    Dialog open(Context context, CommunityApi.AuthResult session,
                Executor background, Runnable onError);

    /** Refreshes an already-open Community dialog; does nothing by default. */
    default void refresh(Dialog opened) {
    }
}
