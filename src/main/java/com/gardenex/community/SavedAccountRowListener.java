package com.gardenex.community;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Forwards a click on a saved-account row to MainActivity.pickSavedAccount. It passes the row's
 * account, the login form's username, remember and password widgets, the dropdown and its chevron,
 * plus the clicked view. One listener is built per row, holding these references.
 */
public final class SavedAccountRowListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AccountVault.SavedAccount account;
    public final EditText usernameField;
    public final CheckBox rememberBox;
    public final EditText passwordField;
    public final LinearLayout dropdown;
    public final ImageView chevron;

    public SavedAccountRowListener(MainActivity activity, AccountVault.SavedAccount account, EditText usernameField, CheckBox rememberBox, EditText passwordField, LinearLayout dropdown, ImageView chevron) {
        this.activity = activity;
        this.account = account;
        this.usernameField = usernameField;
        this.rememberBox = rememberBox;
        this.passwordField = passwordField;
        this.dropdown = dropdown;
        this.chevron = chevron;
    }

    @Override
    public final void onClick(View view) {
        // Passes the fields through unchanged and the clicked view last; all handling happens in
        // the activity.
        this.activity.pickSavedAccount(this.account, this.usernameField, this.rememberBox, this.passwordField, this.dropdown, this.chevron, view);
    }
}
