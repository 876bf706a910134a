package com.gardenex.community;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Community module "消息": site mail. Inbox and sent pages with "更多", opening, deleting and
 * writing messages, and the setting that refuses mail from strangers.
 */
public final class MessagesModule implements CommunityModule {
    public MessagesModule() {
    }

    @Override
    public Dialog open(Context context, CommunityApi.AuthResult session,
                       Executor background, Runnable onError) {
        ModulePanel panel = new ModulePanel(context, "消息", background, onError);
        new Mailbox(panel, session).start();
        return panel.open();
    }

    /** Reloads the open inbox or sent list. */
    @Override
    public void refresh(Dialog opened) {
        ModulePanel.refresh(opened);
    }

    private static final class Mailbox {
        private final ModulePanel panel;
        private final CommunityApi.AuthResult session;
        /** The request id of the message being sent; a retry of the same message reuses it. */
        private String requestId;
        private String requestKey;

        Mailbox(ModulePanel panel, CommunityApi.AuthResult session) {
            this.panel = panel;
            this.session = session;
        }

        void start() {
            panel.tab("收件箱", () -> showList(false));
            panel.tab("已发送", () -> showList(true));
            panel.tab("写消息", () -> showCompose(0L, ""));
            showList(false);
        }

        private void showList(boolean sent) {
            panel.select(sent ? "已发送" : "收件箱");
            if (!sent) addRejectSetting();
            LinearLayout list = panel.addColumn(panel.body);
            Button more = panel.button("更多", null);
            more.setVisibility(View.GONE);
            panel.body.addView(more, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, panel.dp(44)));
            long[] next = {0L};
            Runnable page = () -> panel.load(
                    () -> CommunityApi.fetchMailPage(session, sent, next[0]),
                    result -> {
                        if (next[0] <= 0 && result.messages.isEmpty()) {
                            panel.addText(list, "暂无消息", 14, ModulePanel.LABEL, false);
                        }
                        for (CommunityApi.MailMessage message : result.messages) {
                            addMessage(list, message, sent);
                        }
                        next[0] = result.nextBefore;
                        more.setVisibility(next[0] > 0 ? View.VISIBLE : View.GONE);
                    });
            more.setOnClickListener(view -> panel.guard(() -> {
                more.setVisibility(View.GONE);
                page.run();
            }).run());
            page.run();
            panel.onRefresh = () -> showList(sent);
        }

        private void addRejectSetting() {
            CheckBox reject = new CheckBox(panel.getContext());
            reject.setText("拒收陌生人私信");
            reject.setTextColor(ModulePanel.TITLE);
            reject.setEnabled(false);
            panel.body.addView(reject, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, panel.dp(44)));
            Runnable done = () -> reject.setEnabled(true);
            panel.load(() -> CommunityApi.fetchMailRejectStrangers(session), value -> {
                reject.setChecked(value);
                done.run();
            }, done);
            // A click has already flipped the box; a refused change flips it back.
            reject.setOnClickListener(view -> panel.guard(() -> {
                boolean wanted = reject.isChecked();
                reject.setEnabled(false);
                panel.load(() -> CommunityApi.setMailRejectStrangers(session, wanted), value -> {
                    reject.setChecked(value);
                    done.run();
                }, () -> {
                    reject.setChecked(!wanted);
                    done.run();
                });
            }).run());
        }

        private void addMessage(LinearLayout list, CommunityApi.MailMessage message, boolean sent) {
            LinearLayout item = panel.addItem(list, () -> open(message.id, sent));
            LinearLayout lines = ModulePanel.lines(item);
            boolean unread = !sent && !message.read;
            String subject = TextUtils.isEmpty(message.subject) ? "（无主题）" : message.subject;
            panel.addText(lines, unread ? "● " + subject : subject, 15,
                    unread ? ModulePanel.UNREAD : ModulePanel.TITLE, unread);
            panel.addText(lines, correspondent(message, sent) + "  " + panel.time(message.sentAtSeconds),
                    12, ModulePanel.LABEL, false);
        }

        private static String correspondent(CommunityApi.MailMessage message, boolean sent) {
            if (sent) return "发给 " + message.recipientName + "（UID " + message.recipientUid + "）";
            return message.system ? "系统消息" : "来自 " + message.senderName + "（UID " + message.senderUid + "）";
        }

        private void open(long id, boolean sent) {
            panel.load(() -> CommunityApi.openMail(session, id, sent), message -> showMessage(message, sent));
        }

        private void showMessage(CommunityApi.MailMessage message, boolean sent) {
            panel.clear();
            panel.onBack = () -> showList(sent);
            panel.addText(panel.body, TextUtils.isEmpty(message.subject) ? "（无主题）" : message.subject,
                    18, ModulePanel.TITLE, true);
            panel.addText(panel.body, correspondent(message, sent), 13, ModulePanel.LABEL, false);
            panel.addText(panel.body, panel.time(message.sentAtSeconds), 12, ModulePanel.LABEL, false);
            panel.addText(panel.body, ChatEmoji.render(panel.getContext(), message.body), 15,
                    ModulePanel.VALUE, false).setTextIsSelectable(true);
            LinearLayout actions = panel.addRow(panel.body);
            panel.addButton(actions, "返回", () -> showList(sent));
            if (!sent && !message.system) {
                panel.addButton(actions, "回复", () -> showCompose(message.senderUid,
                        message.subject.startsWith("回复：") ? message.subject : "回复：" + message.subject));
            }
            Button delete = panel.addButton(actions, "删除", null);
            delete.setOnClickListener(view -> panel.guard(() -> {
                delete.setEnabled(false);
                panel.load(() -> {
                    CommunityApi.deleteMail(session, message.id, sent);
                    return true;
                }, deleted -> {
                    panel.notice("已删除");
                    showList(sent);
                }, () -> delete.setEnabled(true));
            }).run());
        }

        private void showCompose(long recipient, String subject) {
            panel.select("写消息");
            EditText uid = panel.addField(panel.body, "收件人 UID", InputType.TYPE_CLASS_NUMBER);
            if (recipient > 0) uid.setText(Long.toString(recipient));
            EditText title = panel.addField(panel.body, "主题", InputType.TYPE_CLASS_TEXT);
            title.setText(subject);
            EditText body = panel.addComposer(panel.body, "正文");
            LinearLayout actions = panel.addRow(panel.body);
            Button send = panel.addButton(actions, "发送", null);
            send.setOnClickListener(view -> panel.guard(() -> {
                long to;
                try {
                    to = Long.parseLong(uid.getText().toString().trim());
                } catch (NumberFormatException invalid) {
                    panel.showError("请填写收件人 UID。");
                    return;
                }
                String subjectText = title.getText().toString().trim();
                String bodyText = body.getText().toString().trim();
                String key = to + "\n" + subjectText + "\n" + bodyText;
                if (!key.equals(requestKey)) {
                    requestId = UUID.randomUUID().toString();
                    requestKey = key;
                }
                String id = requestId;
                send.setEnabled(false);
                panel.load(() -> {
                    CommunityApi.sendMail(session, to, subjectText, bodyText, id);
                    return true;
                }, sentOk -> {
                    requestId = null;
                    requestKey = null;
                    panel.notice("已发送");
                    showList(true);
                }, () -> send.setEnabled(true));
            }).run());
        }
    }
}
