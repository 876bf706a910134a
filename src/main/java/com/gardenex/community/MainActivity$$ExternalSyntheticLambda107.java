package com.gardenex.community;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Click listener that holds the account row's views and passes them, with the clicked view, to the
 * activity's handler.
 */
public final class MainActivity$$ExternalSyntheticLambda107 implements View.OnClickListener {
    public final MainActivity activity;
    public final AccountVault.SavedAccount account;
    public final EditText usernameField;
    public final CheckBox rememberBox;
    public final EditText passwordField;
    public final LinearLayout layout;
    public final ImageView icon;

    public MainActivity$$ExternalSyntheticLambda107(MainActivity activity, AccountVault.SavedAccount account, EditText usernameField, CheckBox rememberBox, EditText passwordField, LinearLayout linearLayout, ImageView icon) {
        this.activity = activity;
        this.account = account;
        this.usernameField = usernameField;
        this.rememberBox = rememberBox;
        this.passwordField = passwordField;
        this.layout = linearLayout;
        this.icon = icon;
    }

    @Override
    public final void onClick(View view) {
        // Arguments must stay in this order to match the handler's parameters.
        this.activity._lambda$showMaopaoLoginScreen$3$com_gardenex_community_MainActivity(this.account, this.usernameField, this.rememberBox, this.passwordField, this.layout, this.icon, view);
    }
}
