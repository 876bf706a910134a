package com.gardenex.community;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Community module "游戏大厅": the live game catalogue, and for a game its launch ticket from the
 * community gateway.
 */
public final class GameHallModule implements CommunityModule {
    /** Catalogue entries with this id prefix are the community's own apps, not games. */
    private static final String COMMUNITY_PREFIX = "pocket.community.";

    public GameHallModule() {
    }

    @Override
    public Dialog open(Context context, CommunityApi.AuthResult session,
                       Executor background, Runnable onError) {
        ModulePanel panel = new ModulePanel(context, "游戏大厅", background, onError);
        showCatalog(panel, session);
        return panel.open();
    }

    private static void showCatalog(ModulePanel panel, CommunityApi.AuthResult session) {
        panel.clear();
        panel.load(() -> {
            List<CommunityApi.GridGame> games = CommunityApi.fetchLiveHallGrid(session);
            if (games == null) {
                throw new CommunityApi.CommunityException("暂时无法读取游戏目录，请稍后重试。");
            }
            return games;
        }, games -> {
            for (CommunityApi.GridGame game : games) {
                if (game.appId.startsWith(COMMUNITY_PREFIX)) continue;
                LinearLayout item = panel.addItem(panel.body, () -> showGame(panel, session, game));
                LinearLayout lines = ModulePanel.lines(item);
                lines.setPadding(panel.dp(10), 0, 0, 0);
                item.addView(icon(panel, game), 0, new LinearLayout.LayoutParams(panel.dp(44), panel.dp(44)));
                panel.addText(lines, game.title, 15, ModulePanel.TITLE, true);
                panel.addText(lines, game.category + " · " + game.summary, 12, ModulePanel.LABEL, false);
            }
            if (panel.body.getChildCount() == 0) {
                panel.addText(panel.body, "暂无游戏", 14, ModulePanel.LABEL, false);
            }
        });
    }

    private static void showGame(ModulePanel panel, CommunityApi.AuthResult session,
                                 CommunityApi.GridGame game) {
        panel.clear();
        panel.onBack = () -> showCatalog(panel, session);
        LinearLayout heading = panel.addRow(panel.body);
        heading.addView(icon(panel, game), new LinearLayout.LayoutParams(panel.dp(52), panel.dp(52)));
        TextView title = panel.text(game.title, 18, ModulePanel.TITLE, true);
        title.setPadding(panel.dp(12), 0, 0, 0);
        heading.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        panel.addText(panel.body, "分类：" + game.category, 13, ModulePanel.LABEL, false);
        if (!TextUtils.isEmpty(game.version)) {
            panel.addText(panel.body, "版本：" + game.version, 13, ModulePanel.LABEL, false);
        }
        if (game.packageSizeKb > 0) {
            panel.addText(panel.body, "大小：" + game.packageSizeKb + " KB", 13, ModulePanel.LABEL, false);
        }
        panel.addText(panel.body, game.summary, 14, ModulePanel.VALUE, false);
        if (!game.downloadFiles.isEmpty()) {
            panel.addText(panel.body, "下载文件：\n" + TextUtils.join("\n", game.downloadFiles),
                    13, ModulePanel.LABEL, false);
        }
        LinearLayout actions = panel.addRow(panel.body);
        panel.addButton(actions, "返回", () -> showCatalog(panel, session));
        Button launch = panel.addButton(actions, "启动验证", null);
        TextView ticket = panel.addText(panel.body, "", 14, ModulePanel.VALUE, false);
        launch.setOnClickListener(view -> panel.guard(() -> {
            launch.setEnabled(false);
            ticket.setText("正在向社区网关申请启动票据…");
            panel.load(() -> CommunityApi.requestLaunchTicketSummary(session, game), summary -> {
                ticket.setText(summary);
                launch.setEnabled(true);
            });
        }).run());
    }

    private static TextView icon(ModulePanel panel, CommunityApi.GridGame game) {
        TextView icon = panel.text(game.iconGlyph, 22, Color.WHITE, false);
        icon.setGravity(Gravity.CENTER);
        GradientDrawable tile = new GradientDrawable();
        tile.setCornerRadius(panel.dp(10));
        try {
            tile.setColor(Color.parseColor(game.iconBgHex));
        } catch (IllegalArgumentException unknown) {
            tile.setColor(0xff1976d2);
        }
        icon.setBackground(tile);
        return icon;
    }
}
