/*
 * Builds the friends dialog with four tabs: friends, requests, search and groups. Each tab handler
 * redraws the panel body and loads its data through ModulePanel.load, which takes the request to
 * run and a callback for its result. A friend's chat and a group's page add a Conversation, which
 * pages older messages with a before cursor and sends lines that carry a request_id. The friend
 * list and the friend chat each set panel.onRefresh to their reload. Request ids, the key they
 * belong to and the player's UID are the state shared across views.
 */
package com.gardenex.community;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Community module "好友": the friend list, friend requests, search with gender and age filters,
 * chat with a friend, and groups (mine, create, search, join, leave, messages, and moderation by
 * the owner).
 */
public final class FriendsModule implements CommunityModule {
    public FriendsModule() {
    }

    @Override
    public Dialog open(Context context, CommunityApi.AuthResult session,
                       Executor background, Runnable onError) {
        ModulePanel panel = new ModulePanel(context, "好友", background, onError);
        // Friends holds the per-dialog state, so each opened dialog gets its own.
        new Friends(panel, session).start();
        return panel.open();
    }

    /** Reloads the open friend list or friend chat, whose unread lines mail changes count. */
    @Override
    public void refresh(Dialog opened) {
        ModulePanel.refresh(opened);
    }

    private static final class Friends {
        /**
         * The panel every view draws into; the tab views clear and refill its body.
         */
        private final ModulePanel panel;
        private final CommunityApi.AuthResult session;
        /** The request id of the chat line being sent; a retry of the same line reuses it. */
        private String requestId;
        /**
         * Holds target + "\n" + text for the line that owns requestId; a new target or new text
         * gets a new id.
         */
        private String requestKey;
        /** This player's UID, read with a group so its owner sees the moderation buttons. */
        private volatile long me;

        Friends(ModulePanel panel, CommunityApi.AuthResult session) {
            this.panel = panel;
            this.session = session;
        }

        void start() {
            // Tabs are registered once here; each handler redraws the body when its tab is chosen.
            panel.tab("好友", this::showFriends);
            panel.tab("申请", this::showRequests);
            panel.tab("查找", this::showSearch);
            panel.tab("群聊", this::showGroups);
            showFriends();
        }

        private JSONObject friends(String method, String path, JSONObject body)
                throws CommunityApi.CommunityException {
            // The path is relative to the friends endpoint; "" is the friend list itself.
            return CommunityApi.requestFriendJson(session, method, path, body);
        }

        private JSONObject groups(String method, String path, JSONObject body)
                throws CommunityApi.CommunityException {
            return CommunityApi.requestGroupJson(session, method, path, body);
        }

        private static JSONObject body(String... pairs) {
            Map<String, String> values = new HashMap<>();
            // Pairs alternate key and value, so body("action", "mute") gives {"action":"mute"}; a
            // repeated key keeps its last value.
            for (int index = 0; index < pairs.length; index += 2) values.put(pairs[index], pairs[index + 1]);
            return new JSONObject(values);
        }

        private static JSONArray list(JSONObject data, String name) {
            JSONArray items = data.optJSONArray(name);
            // A missing array becomes empty, so callers show their empty-list text instead of
            // failing.
            return items == null ? new JSONArray() : items;
        }

        /** The query asking for the page before this cursor; none for the newest page. */
        private static String older(long before) {
            // For example, 42 gives "?before=42"; 0 or a negative value asks for the newest page.
            return before > 0 ? "?before=" + before : "";
        }

        private static String person(JSONObject item) {
            // A missing nickname gives an empty name, and a missing uid shows as UID 0.
            return item.optString("nickname") + "（UID " + item.optLong("uid") + "）";
        }

        /** Reads a UID from field; null (with the error shown) when it is not one. */
        private Long uid(EditText field) {
            try {
                // Surrounding spaces are trimmed; an empty or non-numeric field throws and takes
                // the error path.
                return Long.parseLong(field.getText().toString().trim());
            } catch (NumberFormatException invalid) {
                panel.showError("请填写正确的 UID。");
                return null;
            }
        }

        private void request(long uid) {
            // The notice is the only feedback, since the friend list is not reloaded.
            panel.load(() -> friends("POST", "/" + uid + "/request", null),
                    data -> panel.notice("好友申请已发送"));
        }

        private void showFriends() {
            panel.select("好友");
            LinearLayout add = panel.addRow(panel.body);
            EditText uid = panel.field("对方 UID", InputType.TYPE_CLASS_NUMBER);
            add.addView(uid, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            panel.addButton(add, "加好友", () -> {
                Long target = uid(uid);
                if (target != null) request(target);
            });
            LinearLayout list = panel.addColumn(panel.body);
            // The list column is created before the load, so its rows appear under the add row.
            panel.load(() -> friends("GET", "", null), data -> {
                JSONArray items = list(data, "friends");
                if (items.length() == 0) panel.addText(list, "还没有好友", 14, ModulePanel.LABEL, false);
                for (int index = 0; index < items.length(); index++) {
                    JSONObject friend = items.optJSONObject(index);
                    LinearLayout item = panel.addItem(list,
                            () -> showChat(friend.optLong("uid"), friend.optString("nickname")));
                    int unread = friend.optInt("unread");
                    // For example, unread 3 gives "● name（UID 7） · 3 条未读" in the UNREAD colour; 0
                    // gives the plain name in TITLE.
                    panel.addText(ModulePanel.lines(item),
                            unread > 0 ? "● " + person(friend) + " · " + unread + " 条未读" : person(friend),
                            15, unread > 0 ? ModulePanel.UNREAD : ModulePanel.TITLE, false);
                }
            });
            // Lets a refresh of the dialog redraw the friend list; showChat swaps in the chat's
            // reload instead.
            panel.onRefresh = this::showFriends;
        }

        private void showRequests() {
            panel.select("申请");
            LinearLayout list = panel.addColumn(panel.body);
            panel.load(() -> friends("GET", "/requests", null), data -> {
                JSONArray items = list(data, "requests");
                if (items.length() == 0) panel.addText(list, "暂无好友申请", 14, ModulePanel.LABEL, false);
                for (int index = 0; index < items.length(); index++) {
                    JSONObject from = items.optJSONObject(index);
                    LinearLayout item = panel.addItem(list, null);
                    panel.addText(ModulePanel.lines(item), person(from), 15, ModulePanel.TITLE, false);
                    long uid = from.optLong("uid");
                    // Accepting posts to /{uid}/accept; declining sends DELETE to /{uid}, the same
                    // path used to delete a friend.
                    panel.addButton(item, "接受", () -> answer("POST", "/" + uid + "/accept", "已添加好友"));
                    panel.addButton(item, "拒绝", () -> answer("DELETE", "/" + uid, "已拒绝申请"));
                }
            });
        }

        /** Accepts or declines a request, then shows the requests left. */
        private void answer(String method, String path, String notice) {
            // The list is reloaded only after the server confirms, so a request that was answered
            // drops out of the list.
            panel.load(() -> friends(method, path, null), done -> {
                panel.notice(notice);
                showRequests();
            });
        }

        private void showSearch() {
            panel.select("查找");
            EditText query = panel.addField(panel.body, "昵称或 UID", InputType.TYPE_CLASS_TEXT);
            RadioGroup gender = new RadioGroup(panel.getContext());
            gender.setOrientation(RadioGroup.HORIZONTAL);
            String[] labels = {"不限", "男", "女"};
            for (int index = 0; index < labels.length; index++) {
                RadioButton choice = new RadioButton(panel.getContext());
                // The ids run 1, 2, 3 for 不限, 男, 女; the mapping to "male" and "female" below
                // depends on this order.
                choice.setId(index + 1);
                choice.setText(labels[index]);
                choice.setTextColor(ModulePanel.TITLE);
                gender.addView(choice);
            }
            // Id 1 (不限) is the default, which sends an empty gender.
            gender.check(1);
            panel.body.addView(gender);
            LinearLayout ages = panel.addRow(panel.body);
            EditText minAge = panel.field("最小年龄", InputType.TYPE_CLASS_NUMBER);
            EditText maxAge = panel.field("最大年龄", InputType.TYPE_CLASS_NUMBER);
            ages.addView(minAge, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            ages.addView(maxAge, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            Button search = panel.addButton(ages, "搜索", null);
            LinearLayout results = panel.addColumn(panel.body);
            Button more = panel.button("更多", null);
            more.setVisibility(View.GONE);
            panel.body.addView(more, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, panel.dp(44)));
            // A single-element array lets the lambdas below update the cursor; 0 asks for the
            // first page.
            long[] next = {0L};
            Runnable page = () -> {
                Integer min;
                Integer max;
                try {
                    // An empty field means no bound (null); text that does not parse shows an
                    // error and sends nothing.
                    min = minAge.length() == 0 ? null : Integer.valueOf(minAge.getText().toString());
                    max = maxAge.length() == 0 ? null : Integer.valueOf(maxAge.getText().toString());
                } catch (NumberFormatException invalid) {
                    panel.showError("请填写正确的年龄。");
                    return;
                }
                String sex = gender.getCheckedRadioButtonId() == 2 ? "male"
                        : gender.getCheckedRadioButtonId() == 3 ? "female" : "";
                String text = query.getText().toString().trim();
                // The cursor is copied before the load, so the callback knows whether it got the
                // first page or a later one.
                long after = next[0];
                panel.load(() -> CommunityApi.searchFriends(session, text, sex, min, max, after), data -> {
                    // Only the first page replaces the results; later pages are appended below
                    // them.
                    if (after <= 0) results.removeAllViews();
                    JSONArray items = list(data, "users");
                    if (after <= 0 && items.length() == 0) {
                        panel.addText(results, "没有找到符合条件的用户", 14, ModulePanel.LABEL, false);
                    }
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject user = items.optJSONObject(index);
                        LinearLayout item = panel.addItem(results, null);
                        LinearLayout lines = ModulePanel.lines(item);
                        panel.addText(lines, person(user), 15, ModulePanel.TITLE, false);
                        String sexLabel = "male".equals(user.optString("gender")) ? "男"
                                : "female".equals(user.optString("gender")) ? "女" : "未设置";
                        // -1 marks a missing age, so an age of 0 still shows as "0 岁".
                        int age = user.optInt("age", -1);
                        panel.addText(lines, sexLabel + " · " + (age >= 0 ? age + " 岁" : "年龄未设置"),
                                12, ModulePanel.LABEL, false);
                        panel.addButton(item, "加好友", () -> request(user.optLong("uid")));
                    }
                    // A next_after of 0 or missing hides 更多, which ends paging.
                    next[0] = data.optLong("next_after");
                    more.setVisibility(next[0] > 0 ? View.VISIBLE : View.GONE);
                });
            };
            search.setOnClickListener(view -> panel.guard(() -> {
                // A new search starts from the first page, so the old results are cleared when it
                // arrives.
                next[0] = 0L;
                page.run();
            }).run());
            more.setOnClickListener(view -> panel.guard(() -> {
                // Hidden while the page loads so the same cursor is not requested twice; the
                // callback shows it again if another page follows.
                more.setVisibility(View.GONE);
                page.run();
            }).run());
        }

        private void showChat(long uid, String nickname) {
            // The chat replaces the tabs' content; back or 返回 goes to the friend list.
            panel.clear();
            panel.onBack = this::showFriends;
            panel.addText(panel.body, nickname + "（UID " + uid + "）", 18, ModulePanel.TITLE, true);
            // The "friend:" prefix keeps a friend's chat key apart from a group chat with the same
            // number in the retry key.
            Conversation chat = new Conversation(
                    before -> friends("GET", "/" + uid + "/chat" + older(before), null),
                    line -> friends("POST", "/" + uid + "/chat", line), "friend:" + uid);
            LinearLayout actions = panel.addRow(panel.body);
            panel.addButton(actions, "返回", this::showFriends);
            panel.addButton(actions, "删除好友", () -> panel.load(() -> friends("DELETE", "/" + uid, null),
                    done -> {
                        panel.notice("已删除好友");
                        showFriends();
                    }));
            // A refresh reloads only the newest page, which drops any older pages already shown.
            panel.onRefresh = chat::reload;
        }

        private void showGroups() {
            panel.select("群聊");
            LinearLayout create = panel.addRow(panel.body);
            EditText name = panel.field("新群名称", InputType.TYPE_CLASS_TEXT);
            create.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            panel.addButton(create, "创建", () -> {
                String text = name.getText().toString().trim();
                panel.load(() -> groups("POST", "", body("name", text)), data -> {
                    panel.notice("群聊已创建");
                    showGroups();
                });
            });
            LinearLayout find = panel.addRow(panel.body);
            EditText query = panel.field("搜索群聊", InputType.TYPE_CLASS_TEXT);
            find.addView(query, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            LinearLayout found = panel.addColumn(panel.body);
            panel.addButton(find, "搜索", () -> {
                // The query is URL-encoded, so spaces and CJK text are sent safely in the query
                // string.
                String path = "/search?q=" + Uri.encode(query.getText().toString().trim());
                panel.load(() -> groups("GET", path, null), data -> {
                    found.removeAllViews();
                    JSONArray items = list(data, "groups");
                    if (items.length() == 0) panel.addText(found, "没有找到群聊", 14, ModulePanel.LABEL, false);
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject group = items.optJSONObject(index);
                        long id = group.optLong("id");
                        LinearLayout item = addGroup(found, group, null);
                        // Joining opens the group page right away, with no notice.
                        panel.addButton(item, "加入", () -> panel.load(
                                () -> groups("POST", "/" + id + "/join", null), done -> showGroup(id)));
                    }
                });
            });
            panel.addText(panel.body, "我的群聊", 13, ModulePanel.LABEL, true);
            LinearLayout mine = panel.addColumn(panel.body);
            // Lists the groups this player belongs to; a tap opens that group's page.
            panel.load(() -> groups("GET", "", null), data -> {
                JSONArray items = list(data, "groups");
                if (items.length() == 0) panel.addText(mine, "还没有加入群聊", 14, ModulePanel.LABEL, false);
                for (int index = 0; index < items.length(); index++) {
                    JSONObject group = items.optJSONObject(index);
                    addGroup(mine, group, () -> showGroup(group.optLong("id")));
                }
            });
        }

        /**
         * Draws a group row with its name, id and member count, and returns it so callers can add
         * buttons.
         */
        private LinearLayout addGroup(LinearLayout list, JSONObject group, Runnable tap) {
            LinearLayout item = panel.addItem(list, tap);
            LinearLayout lines = ModulePanel.lines(item);
            panel.addText(lines, group.optString("name"), 15, ModulePanel.TITLE, true);
            panel.addText(lines, "群号 " + group.optLong("id") + " · " + group.optInt("member_count") + " 人",
                    12, ModulePanel.LABEL, false);
            return item;
        }

        private void showGroup(long id) {
            panel.clear();
            panel.onBack = this::showGroups;
            // Starts empty and is set to the name and id once the group loads.
            TextView heading = panel.addText(panel.body, "", 18, ModulePanel.TITLE, true);
            LinearLayout members = panel.addColumn(panel.body);
            panel.load(() -> {
                // Runs on the background path before the group request, so me is set when the
                // callback compares it with the owner.
                me = CommunityApi.currentPlayerUid(session);
                return groups("GET", "/" + id, null);
            }, group -> {
                heading.setText(group.optString("name") + "（群号 " + id + "）");
                long owner = group.optLong("owner_uid");
                JSONArray items = list(group, "members");
                for (int index = 0; index < items.length(); index++) {
                    JSONObject member = items.optJSONObject(index);
                    long uid = member.optLong("uid");
                    boolean muted = member.optBoolean("muted");
                    LinearLayout item = panel.addItem(members, null);
                    panel.addText(ModulePanel.lines(item), person(member) + (uid == owner ? " · 群主" : "")
                            + (muted ? " · 已禁言" : ""), 14, ModulePanel.VALUE, false);
                    // Controls appear only when this player owns the group, and never on the
                    // owner's own row; for example, owner 5 viewing member 9 gets 禁言 and 移出.
                    if (owner == me && uid != me) {
                        panel.addButton(item, muted ? "解禁" : "禁言",
                                () -> moderate(id, uid, muted ? "unmute" : "mute"));
                        panel.addButton(item, "移出", () -> moderate(id, uid, "remove"));
                    }
                }
            });
            // The group chat is not kept and does not set onRefresh, so a dialog refresh does not
            // reload it.
            new Conversation(
                    before -> groups("GET", "/" + id + "/messages" + older(before), null),
                    line -> groups("POST", "/" + id + "/messages", line), "group:" + id);
            LinearLayout actions = panel.addRow(panel.body);
            panel.addButton(actions, "返回", this::showGroups);
            panel.addButton(actions, "退出群聊", () -> panel.load(
                    () -> groups("POST", "/" + id + "/leave", null), done -> {
                        panel.notice("已退出群聊");
                        showGroups();
                    }));
        }

        private void moderate(long group, long uid, String action) {
            // After any moderation action the whole group page is rebuilt, so member flags and
            // buttons reflect the new state.
            panel.load(() -> groups("POST", "/" + group + "/members/" + uid + "/moderation",
                    body("action", action)), done -> showGroup(group));
        }

        private interface Page {
            /**
             * Returns one page of messages before the given cursor, or the newest page when the
             * cursor is 0.
             */
            JSONObject load(long before) throws CommunityApi.CommunityException;
        }

        private interface Send {
            /**
             * Sends one line whose body holds the text and a request_id.
             */
            void send(JSONObject line) throws CommunityApi.CommunityException;
        }

        /**
         * A conversation added at the end of the body: "更早的消息", the lines oldest first, and the
         * composer. A page carries next_before, the cursor of the page before it, or 0.
         */
        private final class Conversation {
            private final Page page;
            private final LinearLayout lines;
            private final Button older;
            /**
             * Cursor of the page before the oldest one shown; 0 when there is none.
             */
            private long next;

            Conversation(Page page, Send send, String target) {
                this.page = page;
                older = panel.button("更早的消息", null);
                older.setOnClickListener(view -> panel.guard(() -> {
                    // Hidden while loading so the same page is not asked for twice; the result
                    // shows it again if an older page remains.
                    older.setVisibility(View.GONE);
                    load(next);
                }).run());
                // Hidden until a loaded page reports a next_before above 0.
                older.setVisibility(View.GONE);
                panel.body.addView(older, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, panel.dp(44)));
                lines = panel.addColumn(panel.body);
                EditText input = panel.addComposer(panel.body, "输入消息");
                LinearLayout actions = panel.addRow(panel.body);
                Button post = panel.addButton(actions, "发送", null);
                post.setOnClickListener(view -> panel.guard(() -> {
                    String text = input.getText().toString().trim();
                    // Blank or space-only input sends nothing.
                    if (text.isEmpty()) return;
                    // If sending "hi" to friend:7 fails and the same text is sent again, the same
                    // request_id goes out; editing the text or switching to another chat gets a
                    // new id.
                    String key = target + "\n" + text;
                    if (!key.equals(requestKey)) {
                        requestId = UUID.randomUUID().toString();
                        requestKey = key;
                    }
                    JSONObject line = body("body", text, "request_id", requestId);
                    // Disabled during the send; the success callback or the third callback passed
                    // to load enables it again.
                    post.setEnabled(false);
                    panel.load(() -> {
                        send.send(line);
                        return true;
                    }, done -> {
                        // Cleared after success, so sending the same text again later counts as a
                        // new line with a new id.
                        requestId = null;
                        requestKey = null;
                        input.setText("");
                        post.setEnabled(true);
                        reload();
                    }, () -> post.setEnabled(true));
                }).run());
                // Loads the newest page as soon as the conversation is built.
                reload();
            }

            void reload() {
                load(0L);
            }

            private void load(long before) {
                panel.load(() -> page.load(before), data -> {
                    // A cursor of 0 means the newest page, which replaces the lines; an older page
                    // keeps them.
                    if (before <= 0) lines.removeAllViews();
                    JSONArray items = list(data, "messages");
                    List<JSONObject> sorted = new ArrayList<>();
                    for (int index = 0; index < items.length(); index++) sorted.add(items.optJSONObject(index));
                    // Messages are shown by ascending id whatever order the server sends; for
                    // example, ids 12, 10, 11 become 10, 11, 12.
                    sorted.sort(Comparator.comparingLong(item -> item.optLong("id")));
                    // An older page goes above the lines already shown.
                    for (int index = 0; index < sorted.size(); index++) {
                        JSONObject item = sorted.get(index);
                        LinearLayout line = panel.column();
                        // Inserting at positions 0 to n-1 puts the page above the lines already
                        // shown and keeps ascending order; after a clear it is the same as
                        // appending.
                        lines.addView(line, index);
                        // The player's own lines are labelled 我 instead of a sender name.
                        String who = item.optBoolean("outgoing") ? "我" : item.optString("sender_name");
                        panel.addText(line, who + "  " + panel.time(item.optLong("sent_at_unix")),
                                11, ModulePanel.LABEL, false);
                        panel.addText(line, ChatEmoji.render(panel.getContext(), item.optString("body")),
                                15, ModulePanel.VALUE, false);
                    }
                    // A next_before of 0 or missing hides 更早的消息.
                    next = data.optLong("next_before");
                    older.setVisibility(next > 0 ? View.VISIBLE : View.GONE);
                });
            }
        }
    }
}
