/*
 * Builds the account dialog, which shows the session's K-coin balance and the daily check-in
 * state, and offers a check-in button. Opening it starts two loads: the balance, and a status
 * query that calls walletCheckIn with false. Both results go through show(), which fills the state
 * line and enables the button only if neither the account nor the device has claimed today.
 * Tapping the button calls walletCheckIn with true, shows the same state, reports any coins paid,
 * and loads the balance again.
 */
package com.gardenex.community;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Community module "账户": the K-coin balance and the daily check-in, which each account and each
 * device may claim once a day.
 */
public final class AccountModule implements CommunityModule {
    public AccountModule() {
    }

    @Override
    public Dialog open(Context context, CommunityApi.AuthResult session,
                       Executor background, Runnable onError) {
        ModulePanel panel = new ModulePanel(context, "账户", background, onError);
        TextView balance = panel.addText(panel.body, "K 币余额：…", 16, ModulePanel.TITLE, true);
        TextView state = panel.addText(panel.body, "每日签到：…", 14, ModulePanel.VALUE, false);
        LinearLayout actions = panel.addRow(panel.body);
        Button checkIn = panel.addButton(actions, "签到", null);
        // Stays disabled until a walletCheckIn result reaches show(), so the button cannot be
        // tapped before the state is known.
        checkIn.setEnabled(false);
        Runnable loadBalance = () -> panel.load(() -> CommunityApi.fetchAccountBalance(session),
                coins -> {
                    // The hall shows the session's figure again when this dialog closes.
                    session.availableCoins = coins;
                    balance.setText("K 币余额：" + coins);
                });
        checkIn.setOnClickListener(view -> panel.guard(() -> {
            // Disabled before the request so a second tap cannot send another check-in; the third
            // callback passed to load re-enables it.
            checkIn.setEnabled(false);
            panel.load(() -> CommunityApi.walletCheckIn(session, true), data -> {
                show(state, checkIn, data);
                long paid = data.optLong("paid");
                panel.notice(paid > 0 ? "签到成功，获得 " + paid + " K 币" : "签到成功");
                loadBalance.run();
            }, () -> checkIn.setEnabled(true));
        }).run());
        loadBalance.run();
        // The false argument asks only for today's state, which fills the label and sets the
        // button.
        panel.load(() -> CommunityApi.walletCheckIn(session, false), data -> show(state, checkIn, data));
        return panel.open();
    }

    private static void show(TextView state, Button checkIn, JSONObject data) {
        boolean account = data.optBoolean("account_claimed");
        boolean device = data.optBoolean("device_claimed");
        long reward = data.optLong("reward");
        // Account takes precedence over device; a reward of 0 or a missing reward drops the coin
        // hint.
        state.setText(account ? "每日签到：今日已签到"
                : device ? "每日签到：本设备今日已签到"
                : reward > 0 ? "每日签到：今日尚未签到，签到可得 " + reward + " K 币" : "每日签到：今日尚未签到");
        // For example, device_claimed true with account_claimed false still disables the button.
        checkIn.setEnabled(!account && !device);
    }
}
