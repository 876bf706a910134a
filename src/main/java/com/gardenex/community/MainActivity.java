package com.gardenex.community;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class MainActivity extends Activity {
    Window communityToastWindow() {
        return null;
    }

    void _lambda$showMaopaoLoginScreen$3$com_gardenex_community_MainActivity(AccountVault.SavedAccount account,
            EditText usernameField, CheckBox rememberBox, EditText passwordField, LinearLayout dropdown,
            ImageView chevron, View row) {
    }
}
