/*
 * Builds an in-game direct-message sheet: a dimmed full-screen overlay with a bottom card that
 * switches between a conversation list page and a single-thread page. The host pushes data in
 * through renderConversations and renderThread. It learns of user actions through the constructor
 * callbacks for opening a row, sending, going back, loading more and dismissing. Shared state
 * decides what each render rebuilds and whether the composer may send: the active conversation,
 * the last rendered lists, per-key drafts, and the sending and ready flags. onMeasure sizes the
 * card from the keyboard inset so the card sits above the soft keyboard.
 */
package com.gardenex.community;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * All views are built once in the constructor, and the render methods only rebuild child rows. The
 * two pages share one card, and exactly one of them is visible at a time: the list page starts
 * visible and the thread page starts hidden, and open and showConversationList swap them.
 */
final class PoolMessageOverlay extends FrameLayout {
    /**
     * Counted in Unicode code points in submit, so an emoji outside the BMP counts as one
     * character, not two UTF-16 units.
     */
    private static final int MAX_BODY_CHARS = 2000;
    private static final int ACCENT = 0xffd3e8da;
    private static final int TITLE = 0xfff3f7f4;
    private static final int MUTED = 0xffc0ccc7;
    private static final int RULE = 0x35dae3dd;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private final CommunityApi.AuthResult session;
    private final Consumer<Conversation> onOpenConversation;
    private final BiConsumer<Conversation, String> onSend;
    private final Runnable onShowList;
    private final FrameLayout card;
    private final LinearLayout listPage;
    private final ScrollView listScroll;
    private final LinearLayout list;
    private final Button listMore;
    private final TextView listStatus;
    private final LinearLayout threadPage;
    private final LinearLayout threadIdentity;
    private final ScrollView threadScroll;
    private final LinearLayout thread;
    private final Button threadMore;
    private final TextView threadStatus;
    private final FrameLayout emojiPanel;
    private final LinearLayout composer;
    private final EditText input;
    private final Button send;
    /**
     * Read once at construction; onMeasure multiplies the height left above the keyboard by it to
     * get the card's preferred height.
     */
    private final float sheetHeightFraction = CommunityShell.chatHeightFraction();
    /**
     * Unsent text per conversation key. It is saved when leaving a thread and restored by open,
     * and clearDraft removes an entry only when it matches the sent body.
     */
    private final Map<String, String> drafts = new HashMap<>();
    /**
     * Copies of the last lists given to the render methods, so the next render can compare with
     * equals and skip rebuilding when nothing changed.
     */
    private List<Conversation> conversations = Collections.emptyList();
    private List<Message> messages = Collections.emptyList();
    /**
     * Conversation whose thread page is showing, or null while the list page is up; renderThread
     * drops data for any other key.
     */
    private Conversation active;
    /**
     * Mirrors the host's sending flag from renderThread; while true the send button shows its busy
     * label and stays disabled.
     */
    private boolean sending;
    /**
     * Host-supplied readiness for replies; send stays disabled until a renderThread call passes
     * true, and open resets it to false.
     */
    private boolean replyReady;
    /**
     * Set by clearDraft after a send in the open thread, so the next message rebuild jumps to the
     * bottom unless that rebuild prepended older history.
     */
    private boolean scrollToReply;
    /**
     * Soft keyboard height last given to setImeInset, clamped so it is never negative.
     */
    private int imeInset;
    /**
     * Height measured while imeInset was zero, used to tell how much of the keyboard the window
     * already absorbed by shrinking itself.
     */
    private int keyboardFreeHeight;

    /**
     * onLoadMore is shared by the list and thread more buttons, so the host must tell from its own
     * state which page asked. Taps on the dim backdrop, the list page and the list column dismiss.
     * The card itself is clickable, so taps on empty parts of the thread page stop at the card
     * instead of reaching the backdrop.
     */
    PoolMessageOverlay(Context context,
                       CommunityApi.AuthResult session,
                       Runnable onDismiss,
                       Consumer<Conversation> onOpenConversation,
                       BiConsumer<Conversation, String> onSend,
                       Runnable onShowList,
                       Runnable onLoadMore) {
        super(context);
        this.session = session;
        this.onOpenConversation = onOpenConversation;
        this.onSend = onSend;
        this.onShowList = onShowList;
        setBackgroundColor(0x63090d0c);

        // Closes the soft keyboard before the host's dismiss callback runs.
        OnClickListener dismiss = ignored -> {
            hideKeyboard();
            onDismiss.run();
        };
        setOnClickListener(dismiss);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        card = new FrameLayout(context);
        card.setBackground(surface(0xa01b2321, 16));
        // Clipping to the rounded outline keeps children inside the corners. Being focusable in
        // touch mode lets open and showConversationList move focus to the card, which takes it off
        // the input.
        card.setClipToOutline(true);
        card.setClickable(true);
        card.setFocusableInTouchMode(true);
        card.setMinimumHeight(dp(50));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            card.setAccessibilityPaneTitle("游戏内消息");
        }
        // Anchored at the bottom; onMeasure overwrites width, height and bottomMargin on every
        // pass.
        LayoutParams cardParams = new LayoutParams(MATCH, WRAP, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        cardParams.topMargin = dp(14);
        addView(card, cardParams);

        listPage = column();
        listPage.setPadding(dp(8), dp(5), dp(8), dp(6));
        listPage.setOnClickListener(dismiss);
        listPage.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        listScroll = scrollView();
        // Filling the viewport makes the list column at least as tall as the scroll area, so taps
        // on empty space below the rows reach the list's dismiss listener.
        listScroll.setFillViewport(true);
        list = column();
        list.setOnClickListener(dismiss);
        list.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // One more-button instance is reused and appended again as the last child after every row
        // rebuild.
        listMore = moreButton("加载更多会话", onLoadMore);
        list.addView(listMore, morePlacement());
        listScroll.addView(list, new LayoutParams(MATCH, WRAP));
        listStatus = status();
        listStatus.setMinHeight(dp(48));
        listStatus.setPadding(dp(9), dp(7), dp(9), dp(7));
        listPage.addView(listStatus, new LinearLayout.LayoutParams(MATCH, WRAP));
        // Status sits above the scroll area, which takes all remaining height through weight 1.
        listPage.addView(listScroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
        card.addView(listPage, new LayoutParams(MATCH, MATCH));

        threadPage = column();
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton back = new ImageButton(context);
        back.setImageResource(R.drawable.ic_chevron_round);
        back.setImageTintList(ColorStateList.valueOf(TITLE));
        back.setRotation(90f);
        back.setBackground(null);
        back.setContentDescription("返回会话列表");
        // Takes the same path as a host-driven back: an open emoji panel is closed first,
        // otherwise the draft is saved and the list returns.
        back.setOnClickListener(ignored -> showConversationList());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        threadIdentity = new LinearLayout(context);
        threadIdentity.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams identityParams =
                new LinearLayout.LayoutParams(0, WRAP, 1);
        identityParams.setMarginEnd(dp(8));
        header.addView(threadIdentity, identityParams);
        threadPage.addView(header, new LinearLayout.LayoutParams(MATCH, WRAP));
        View rule = divider();
        threadPage.addView(rule, new LinearLayout.LayoutParams(MATCH, dp(1)));
        threadScroll = scrollView();
        thread = column();
        thread.setPadding(dp(11), dp(11), dp(11), dp(11));
        // The thread's more button is always the first child, above the oldest bubble; open and
        // renderThread add it back after clearing the column.
        threadMore = moreButton("更早消息", onLoadMore);
        thread.addView(threadMore, morePlacement());
        threadScroll.addView(thread, new FrameLayout.LayoutParams(MATCH, WRAP));
        threadPage.addView(threadScroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
        threadStatus = status();
        threadStatus.setPadding(dp(12), dp(5), dp(12), dp(5));
        threadPage.addView(threadStatus, new LinearLayout.LayoutParams(MATCH, WRAP));

        // 表情面板：内容由 ChatEmoji 生成，打开时才填充。
        emojiPanel = new FrameLayout(context);
        emojiPanel.setBackground(surface(0xa325322e, 8));
        emojiPanel.setVisibility(GONE);
        // 140dp is only the starting height; onMeasure recomputes it on each pass from the card
        // height.
        LinearLayout.LayoutParams emojiParams = new LinearLayout.LayoutParams(MATCH, dp(140));
        emojiParams.setMargins(dp(9), dp(2), dp(9), 0);
        threadPage.addView(emojiPanel, emojiParams);

        composer = new LinearLayout(context);
        composer.setGravity(Gravity.BOTTOM);
        // With baseline alignment off, bottom gravity lines the buttons up with the input's bottom
        // edge as it grows up to four lines.
        composer.setBaselineAligned(false);
        composer.setPadding(dp(9), dp(8), dp(9), dp(8));
        composer.setBackgroundColor(0x36131816);
        input = new EditText(context);
        input.setTextColor(TITLE);
        input.setHintTextColor(MUTED);
        input.setHighlightColor(0x698eafa0);
        input.setHint("输入消息");
        input.setTextSize(14);
        input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Multi-line text with an IME send action; the editor listener below routes that action to
        // submit.
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
        input.setMaxLines(4);
        input.setMinHeight(dp(48));
        input.setPadding(dp(12), dp(8), dp(12), dp(8));
        input.setBackground(surface(0x87101815, 10));
        ChatEmoji.bind(input);
        composer.addView(input, new LinearLayout.LayoutParams(0, WRAP, 1));
        LinearLayout.LayoutParams pickerParams =
                new LinearLayout.LayoutParams(dp(44), dp(44));
        pickerParams.bottomMargin = dp(2);
        ImageButton pickerButton = ChatEmoji.pickerButton(input, TITLE);
        // The picker only opens or closes the panel while the input is enabled.
        pickerButton.setOnClickListener(ignored -> {
            if (input.isEnabled()) {
                toggleEmojiPanel();
            }
        });
        composer.addView(pickerButton, pickerParams);
        send = new Button(context);
        send.setAllCaps(false);
        send.setText("发送");
        send.setTextSize(12f);
        // Muted text when disabled and title color otherwise; the empty state set matches every
        // state not matched by the first.
        send.setTextColor(new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, new int[]{}
        }, new int[]{MUTED, TITLE}));
        send.setSingleLine();
        send.setEllipsize(TextUtils.TruncateAt.END);
        send.setGravity(Gravity.CENTER);
        send.setMinWidth(dp(48));
        send.setMinHeight(dp(48));
        // Dropping the elevation animator and default tint lets the inset ripple background show
        // as drawn. The inset keeps a 56 by 48dp touch target while the visible pill is 48 by
        // 32dp.
        send.setStateListAnimator(null);
        send.setBackgroundTintList(null);
        send.setBackground(new InsetDrawable(touchSurface(0xc04b6256, 8),
                dp(4), dp(8), dp(4), dp(8)));
        send.setPadding(dp(3), 0, dp(3), 0);
        composer.addView(send, new LinearLayout.LayoutParams(dp(56), dp(48)));
        threadPage.addView(composer, new LinearLayout.LayoutParams(MATCH, WRAP));
        card.addView(threadPage, new LayoutParams(MATCH, MATCH));
        // Hidden at start; open is the only place that shows it.
        threadPage.setVisibility(GONE);

        // Returning true for the send action consumes it. Any other action returns false and keeps
        // the editor's default handling.
        input.setOnEditorActionListener((ignored, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEND) {
                return false;
            }
            submit();
            return true;
        });
        // Every text change re-evaluates the send button, so it enables as soon as non-blank text
        // appears.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int removed, int added) { }
            @Override public void afterTextChanged(Editable value) { }
            @Override public void onTextChanged(CharSequence value, int start, int removed, int added) {
                updateComposer();
            }
        });
        send.setOnClickListener(ignored -> submit());
    }

    /**
     * Only a changed value triggers a new layout pass; negative values are stored as zero.
     */
    void setImeInset(int inset) {
        if (imeInset != inset) {
            imeInset = Math.max(0, inset);
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (imeInset == 0) {
            // 记录自然高度；同时兼容系统在键盘显示时直接更改窗口高度。
            keyboardFreeHeight = height;
        }
        // Example: natural height 2000 px, window resized to 1200 px, inset 800 px gives
        // windowKeyboard 800 and keyboard 0, so the card is not lifted twice. With no window
        // resize, keyboard is the full 800.
        int windowKeyboard = Math.max(0, keyboardFreeHeight - height);
        int keyboard = Math.max(0, imeInset - windowKeyboard);
        LayoutParams cardParams = (LayoutParams) card.getLayoutParams();
        int chrome = getPaddingTop() + getPaddingBottom();
        // Width is capped at 480dp and leaves 13dp on each side of the centered card, never
        // dropping below 1 px.
        cardParams.width = Math.max(1, Math.min(dp(480), width - getPaddingLeft()
                - getPaddingRight() - dp(26)));
        cardParams.bottomMargin = dp(8) + keyboard;
        int bodyHeight = height - chrome;
        int availableHeight = Math.max(0, bodyHeight - keyboard);
        // The card takes the fraction of the space above the keyboard, but never more than the
        // room left after its margins. Example at density 1 with a fraction of 0.5: body 1000 and
        // keyboard 400 give min(300, 1000 - 14 - 408 = 578) = 300.
        cardParams.height = Math.max(1, Math.min(
                Math.round(availableHeight * sheetHeightFraction),
                bodyHeight - cardParams.topMargin - cardParams.bottomMargin));
        // 表情面板高度随卡片高度收缩。
        int maxPanel = Math.max(dp(48), cardParams.height - dp(135));
        emojiPanel.getLayoutParams().height = Math.min(dp(140),
                Math.min(cardParams.height / 3, maxPanel));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A second tap closes an open panel. Otherwise the picker contents are built fresh for the
     * page width minus the panel's 9dp side margins, so they match the current width. Nothing
     * opens before the page has a laid-out width.
     */
    private void toggleEmojiPanel() {
        if (hideEmojiPanel()) return;
        int pageWidth = threadPage.getWidth() - dp(18);
        if (pageWidth <= 0) {
            return;
        }
        if (imeInset > 0 && card.getHeight() < dp(215)) {
            // 卡片较矮时键盘和面板不共存。
            hideKeyboard();
        }
        emojiPanel.addView(ChatEmoji.pickerContents(input, pageWidth,
                this::hideEmojiPanel), new LayoutParams(MATCH, MATCH));
        emojiPanel.setVisibility(VISIBLE);
    }

    /**
     * Returns whether a visible panel was closed. Callers such as back handling can then treat
     * that close as the whole action, and removing the contents frees them until the next open.
     */
    private boolean hideEmojiPanel() {
        if (emojiPanel.getVisibility() == VISIBLE) {
            emojiPanel.setVisibility(GONE);
            emojiPanel.removeAllViews();
            return true;
        }
        return false;
    }

    /**
     * Key of the open thread, or null while the list page is showing.
     */
    String activeConversationKey() {
        return active == null ? null : active.key;
    }

    /**
     * Rebuilds rows only when the list differs by Conversation.equals, keeping the previous scroll
     * offset. If the open conversation arrives with changed fields, active, the thread header and
     * the composer are refreshed from it. The status shows the error text first; with no rows it
     * shows a loading or empty message, and otherwise it is hidden.
     */
    void renderConversations(List<Conversation> next,
                             boolean loading,
                             String error,
                             boolean hasMore) {
        if (!conversations.equals(next)) {
            int y = listScroll.getScrollY();
            conversations = new ArrayList<>(next);
            list.removeAllViews();
            for (int i = 0; i < conversations.size(); i++) {
                Conversation item = conversations.get(i);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(MATCH, WRAP);
                params.topMargin = i == 0 ? 0 : dp(7);
                list.addView(conversationRow(item), params);
                // Covers a changed canReply or nickname for the open thread while the thread page
                // is showing.
                if (item.key.equals(activeConversationKey()) && !item.equals(active)) {
                    active = item;
                    setIdentity(item);
                    updateComposer();
                }
            }
            // removeAllViews detached the more button, so it is appended again after the rows.
            list.addView(listMore, morePlacement());
            // Posted because the new rows have no size until the next layout, and scrolling
            // earlier would be clamped.
            listScroll.post(() -> listScroll.scrollTo(0, y));
        }
        updateMore(listMore, hasMore, loading, "加载更多会话");
        String status = error;
        if (TextUtils.isEmpty(status)) {
            status = conversations.isEmpty()
                    ? (loading ? "正在读取会话…" : "暂无会话") : "";
        }
        setStatus(listStatus, status);
    }

    /**
     * Returns false when already on the list, so a caller can fall back to its own back handling,
     * and true when it consumed the back step.
     */
    boolean showConversationList() {
        // 返回时先关闭表情面板，再回到会话列表。
        if (active == null) return false;
        if (hideEmojiPanel()) return true;
        // Even blank text is saved, so reopening restores exactly what was typed.
        drafts.put(active.key, input.getText().toString());
        hideKeyboard();
        active = null;
        messages = Collections.emptyList();
        listPage.setVisibility(VISIBLE);
        threadPage.setVisibility(GONE);
        card.requestFocus();
        requestLayout();
        onShowList.run();
        return true;
    }

    /**
     * Applies host state for one thread and drops the call when key is not the open conversation,
     * so late results for a thread the user left are ignored.
     */
    void renderThread(String key, List<Message> next, boolean loading,
                      boolean nextSending, String error, boolean hasMore, boolean ready) {
        if (!Objects.equals(key, activeConversationKey()) || active == null) return;
        replyReady = ready;
        sending = nextSending;
        if (!messages.equals(next)) {
            int y = threadScroll.getScrollY();
            // Counts as near the bottom on the first fill or within 56dp of the end, so new
            // messages keep a reader at the bottom pinned there.
            boolean nearBottom = messages.isEmpty()
                    || thread.getHeight() - threadScroll.getHeight() - y < dp(56);
            // Older history is detected when the previous first message now appears after index 0
            // of next, meaning rows were prepended. Example: old [m5, m6], new [m3, m4, m5, m6]
            // finds m5 at index 2.
            boolean olderHistoryLoaded = !messages.isEmpty()
                    && next.stream().skip(1).anyMatch(value -> value.key.equals(messages.get(0).key));
            boolean jumpToReply = scrollToReply && !olderHistoryLoaded;
            if (jumpToReply) {
                scrollToReply = false;
            }
            // Remembers the first message still visible and its offset from the viewport top, so
            // that message can be put back in the same place after prepending.
            View anchor = olderHistoryLoaded ? firstVisibleBubble(y) : null;
            Object anchorKey = anchor == null ? null : anchor.getTag();
            int anchorOffset = anchor == null ? 0 : anchor.getTop() - y;
            messages = new ArrayList<>(next);
            thread.removeAllViews();
            thread.addView(threadMore, morePlacement());
            // A time label goes before the first timed message and before any message at least six
            // minutes after the one before it. Example: messages at 1000, 1200 and 1400 s get one
            // label, since each gap is 200 s. An untimed message resets the tracker to 0, so the
            // next timed one gets a label.
            long lastTimeLabel = 0;
            for (Message item : messages) {
                if (item.sentAtSeconds > 0
                        && (lastTimeLabel == 0
                        || item.sentAtSeconds - lastTimeLabel >= 6 * 60)) {
                    addThreadTime(item.sentAtSeconds);
                }
                addBubble(item);
                lastTimeLabel = item.sentAtSeconds;
            }
            // Runs after layout so the rebuilt views have positions. The anchor message is kept at
            // its old offset first; failing that, the view jumps to the end for a just-sent reply
            // or when the reader was near the bottom; otherwise the old offset is kept.
            threadScroll.post(() -> {
                // 加载更早历史不能把用户从正在阅读的旧消息上拽走。
                int target = y;
                View retained = anchorKey == null ? null
                        : thread.findViewWithTag(anchorKey);
                if (retained != null) {
                    target = retained.getTop() - anchorOffset;
                } else if (jumpToReply || nearBottom && !olderHistoryLoaded) {
                    target = thread.getHeight();
                }
                threadScroll.scrollTo(0, target);
            });
        }
        updateMore(threadMore, hasMore, loading, "更早消息");
        String status = !TextUtils.isEmpty(error) ? error
                : messages.isEmpty() ? (loading ? "正在读取消息…" : "暂无消息") : "";
        setStatus(threadStatus, status);
        // Runs every time, because sending and replyReady may have changed even when messages did
        // not.
        updateComposer();
    }

    /**
     * Compares trimmed text, so a body taken from submit's trimmed string matches input that had
     * surrounding spaces. Input typed after the send differs from body and is left alone.
     */
    void clearDraft(String key, String body) {
        // 只清除与已发送正文相同的草稿。
        if (Objects.equals(key, activeConversationKey())) {
            scrollToReply = true;
            String current = input.getText().toString().trim();
            if (current.equals(body)) {
                input.setText("");
            }
        }
        String saved = drafts.get(key);
        if (saved != null && saved.trim().equals(body)) {
            drafts.remove(key);
        }
    }

    /**
     * Resets all per-thread state before showing the page, so nothing from the previous thread
     * appears while the host loads. The more button stays hidden until the first renderThread, and
     * the host callback runs last, after the draft is restored and the page is visible.
     */
    private void open(Conversation item) {
        active = item;
        messages = Collections.emptyList();
        replyReady = false;
        sending = false;
        scrollToReply = false;
        thread.removeAllViews();
        thread.addView(threadMore, morePlacement());
        updateMore(threadMore, false, false, "更早消息");
        threadScroll.scrollTo(0, 0);
        setIdentity(item);
        input.setText(drafts.getOrDefault(item.key, ""));
        // Puts the cursor at the end of the restored draft.
        input.setSelection(input.length());
        setStatus(threadStatus, "正在读取消息…");
        updateComposer();
        listPage.setVisibility(GONE);
        threadPage.setVisibility(VISIBLE);
        card.requestFocus();
        requestLayout();
        onOpenConversation.accept(item);
    }

    /**
     * Builds one tappable row: avatar, name with an unread dot, a two-line preview, and a trailing
     * time when one is known. The row carries a single spoken description and hides its text
     * children from accessibility, so screen readers announce it once.
     */
    private View conversationRow(Conversation item) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(66));
        row.setPaddingRelative(dp(7), dp(8), dp(8), dp(8));
        // Unread rows get a brighter background alpha than read ones.
        row.setBackground(touchSurface(item.unread ? 0x2ad1e1d9 : 0x17d1e1d9, 11));
        row.setFocusable(true);
        row.setContentDescription(item.nickname + (item.unread ? "，未读" : "")
                + (item.snippet.isEmpty() ? "" : "，" + ChatEmoji.spoken(item.snippet)));
        row.setOnClickListener(ignored -> open(item));
        row.addView(avatar(item), new LinearLayout.LayoutParams(dp(38), dp(38)));
        LinearLayout text = column();
        text.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        LinearLayout.LayoutParams textParams =
                new LinearLayout.LayoutParams(0, WRAP, 1);
        textParams.setMarginStart(dp(10));
        row.addView(text, textParams);
        LinearLayout title = new LinearLayout(getContext());
        title.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = text(item.nickname, 15, TITLE, true);
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.END);
        title.addView(name, new LinearLayout.LayoutParams(0, WRAP, 1));
        if (item.unread) {
            View dot = new View(getContext());
            dot.setBackground(surface(ACCENT, 5));
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(6), dp(6));
            dotParams.setMarginStart(dp(5));
            title.addView(dot, dotParams);
        }
        text.addView(title, new LinearLayout.LayoutParams(MATCH, WRAP));
        // Newlines become spaces so line breaks don't cut the two-line preview; the plain text set
        // first is replaced by the emoji-rendered version.
        TextView preview = text(item.snippet.replace('\n', ' '), 13, MUTED, false);
        preview.setText(ChatEmoji.render(getContext(), item.snippet.replace('\n', ' ')));
        preview.setMaxLines(2);
        preview.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams previewParams =
                new LinearLayout.LayoutParams(MATCH, WRAP);
        previewParams.topMargin = dp(3);
        text.addView(preview, previewParams);
        if (item.sentAtSeconds > 0) {
            TextView time = text(formatTime(item.sentAtSeconds), 11, MUTED, false);
            time.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams timeParams =
                    new LinearLayout.LayoutParams(WRAP, WRAP);
            timeParams.setMarginStart(dp(8));
            row.addView(time, timeParams);
        }
        return row;
    }

    /**
     * Rebuilds the thread header from scratch; called from open and when renderConversations
     * delivers a changed version of the open conversation.
     */
    private void setIdentity(Conversation item) {
        threadIdentity.removeAllViews();
        threadIdentity.addView(avatar(item), new LinearLayout.LayoutParams(dp(31), dp(31)));
        TextView name = text(item.nickname, 16, TITLE, true);
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.END);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name.setAccessibilityHeading(true);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP, 1);
        params.setMarginStart(dp(9));
        threadIdentity.addView(name, params);
    }

    /**
     * Returns a new view on each call, since the same conversation appears in a list row, the
     * thread header and beside every incoming bubble.
     */
    private ImageView avatar(Conversation item) {
        ImageView image = UiWidgets.playerAvatar(getContext(),
                session, item.peerUid, item.avatarIndex);
        image.setBackground(surface(0xc0465750, 9));
        image.setClipToOutline(true);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    private void addThreadTime(long seconds) {
        TextView time = text(formatTime(seconds), 11, MUTED, false);
        time.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
        params.topMargin = dp(3);
        params.bottomMargin = dp(6);
        thread.addView(time, params);
    }

    /**
     * Outgoing bubbles align right on their own, and incoming ones sit in a row after the peer's
     * avatar. The message key set as the tag is what firstVisibleBubble and the anchor lookup in
     * renderThread search for.
     */
    private void addBubble(Message item) {
        TextView bubble = text(item.body, 15, TITLE, false);
        bubble.setText(ChatEmoji.render(getContext(), item.body));
        bubble.setLineSpacing(dp(3), 1f);
        bubble.setPadding(dp(11), dp(7), dp(11), dp(7));
        // Example at density 1: a 400 px card gives min(350, 300) = 300, above the 120 floor.
        // Before the card is measured its width is 0, which gives the 120dp floor.
        bubble.setMaxWidth(Math.max(dp(120), Math.min(dp(350),
                card.getMeasuredWidth() * 3 / 4)));
        float r = dp(13);
        float tail = dp(4);
        GradientDrawable shape = surface(item.outgoing ? 0xbb3b5548 : 0xaa3a403d, 13);
        // Radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so the small
        // corner sits on the top edge at the sender's side.
        shape.setCornerRadii(item.outgoing
                ? new float[]{r, r, tail, tail, r, r, r, r}
                : new float[]{tail, tail, r, r, r, r, r, r});
        bubble.setBackground(shape);
        bubble.setContentDescription((item.outgoing ? "我：" : active.nickname + "：")
                + ChatEmoji.spoken(item.body));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP, WRAP);
        params.gravity = item.outgoing ? Gravity.RIGHT : Gravity.LEFT;
        params.bottomMargin = dp(7);
        if (item.outgoing) {
            bubble.setTag(item.key);
            thread.addView(bubble, params);
        } else {
            LinearLayout pair = new LinearLayout(getContext());
            pair.setGravity(Gravity.BOTTOM);
            pair.setTag(item.key);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(27), dp(27));
            avatarParams.setMarginEnd(dp(6));
            pair.addView(avatar(active), avatarParams);
            pair.addView(bubble, new LinearLayout.LayoutParams(WRAP, WRAP));
            thread.addView(pair, params);
        }
    }

    /**
     * Time labels and the more button have no String tag, so only message views count. Returns the
     * first one whose bottom lies below the scroll offset, meaning it is at least partly visible.
     */
    private View firstVisibleBubble(int scrollY) {
        for (int i = 0; i < thread.getChildCount(); i++) {
            View child = thread.getChildAt(i);
            Object tag = child.getTag();
            if (tag instanceof String && child.getBottom() > scrollY) {
                return child;
            }
        }
        return null;
    }

    /**
     * Starts hidden. Each click disables the button so repeated taps cannot queue more loads, and
     * updateMore enables it again once the host reports that loading has ended.
     */
    private Button moreButton(String label, Runnable action) {
        Button button = new Button(getContext());
        button.setAllCaps(false);
        button.setText(label);
        button.setTextColor(ACCENT);
        button.setTextSize(13f);
        button.setMinWidth(dp(96));
        button.setMinHeight(dp(48));
        button.setStateListAnimator(null);
        button.setBackground(touchSurface(Color.TRANSPARENT, 8));
        button.setVisibility(GONE);
        button.setOnClickListener(ignored -> {
            button.setEnabled(false);
            action.run();
        });
        return button;
    }

    private LinearLayout.LayoutParams morePlacement() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP, dp(48));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        return params;
    }

    /**
     * Shows the button only when more is available, and keeps it disabled with a loading label
     * while a load runs.
     */
    private void updateMore(Button button, boolean visible, boolean loading, String label) {
        button.setVisibility(visible ? VISIBLE : GONE);
        button.setEnabled(visible && !loading);
        button.setText(loading ? "正在加载…" : label);
    }

    /**
     * The composer shows only for an open conversation that allows replies, and hiding it also
     * closes the emoji panel. Send is enabled only when replies are ready, nothing is in flight
     * and the trimmed input is non-blank.
     */
    private void updateComposer() {
        boolean visible = active != null && active.canReply;
        composer.setVisibility(visible ? VISIBLE : GONE);
        if (!visible) {
            hideEmojiPanel();
        }
        String body = input.getText().toString().trim();
        send.setText(sending ? "发送中…" : "发送");
        boolean maySend = visible && replyReady && !sending && !body.isEmpty();
        send.setEnabled(maySend);
        // A disabled send button is dimmed as well as muted.
        send.setAlpha(maySend ? 1f : 0.62f);
    }

    /**
     * The button and the IME send action both land here. The enabled check applies
     * updateComposer's rules to the IME path too. Example: text of 2001 code points stays in the
     * input with a status message instead of being sent.
     */
    private void submit() {
        if (!send.isEnabled()) {
            return;
        }
        String body = input.getText().toString().trim();
        if (body.codePointCount(0, body.length()) > MAX_BODY_CHARS) {
            setStatus(threadStatus, "消息最多 " + MAX_BODY_CHARS + " 字。");
            return;
        }
        hideEmojiPanel();
        setStatus(threadStatus, "");
        // The trimmed body goes to the host; the input keeps its text until clearDraft finds it
        // matching.
        onSend.accept(active, body);
    }

    private void hideKeyboard() {
        // 只有输入框仍持有焦点时才收起键盘并清除焦点。
        if (input.hasFocus()) {
            InputMethodManager manager = getContext()
                    .getSystemService(InputMethodManager.class);
            // The IME call is skipped when no service is returned or the view has no window token,
            // but focus is still cleared.
            if (manager != null && getWindowToken() != null) {
                manager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
            input.clearFocus();
        }
    }

    /**
     * Today's messages show only the clock time; other days show an abbreviated month and the day
     * without the year.
     */
    private String formatTime(long seconds) {
        long millis = seconds * DateUtils.SECOND_IN_MILLIS;
        int flags = DateUtils.isToday(millis)
                ? DateUtils.FORMAT_SHOW_TIME
                : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
        return DateUtils.formatDateTime(getContext(), millis, flags);
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(getContext());
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    private ScrollView scrollView() {
        ScrollView value = new ScrollView(getContext());
        // Content may draw into the padding while scrolling, and overscroll effects appear only
        // when the content is long enough to scroll.
        value.setClipToPadding(false);
        value.setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
        return value;
    }

    private View divider() {
        View value = new View(getContext());
        value.setBackgroundColor(RULE);
        value.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return value;
    }

    private TextView status() {
        TextView value = text("", 13, MUTED, false);
        value.setGravity(Gravity.CENTER_VERTICAL);
        // A polite live region lets screen readers announce status changes without interrupting.
        value.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        value.setVisibility(GONE);
        return value;
    }

    /**
     * Null or empty text hides the status view entirely.
     */
    private void setStatus(TextView value, String text) {
        value.setText(text);
        value.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    private TextView text(String value, int sp, int color, boolean medium) {
        TextView text = new TextView(getContext());
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(color);
        if (medium) text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return text;
    }

    /**
     * Ripple over the colored shape, with a white same-radius mask so the ripple stays inside the
     * rounded corners.
     */
    private RippleDrawable touchSurface(int color, int corner) {
        return new RippleDrawable(ColorStateList.valueOf(0x2ce0eee4),
                surface(color, corner), surface(Color.WHITE, corner));
    }

    private GradientDrawable surface(int color, int corner) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(corner));
        return shape;
    }

    /**
     * Converts dp to rounded pixels; for example 48 at density 2.75 gives 132.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Row data keyed by the peer uid as a string. equals and hashCode use key, nickname, snippet,
     * time, unread and canReply but not avatarIndex, so a change only to avatarIndex does not make
     * renderConversations rebuild.
     */
    static final class Conversation {
        final String key;
        final long peerUid;
        final String nickname;
        final String snippet;
        final long sentAtSeconds;
        final boolean unread;
        final boolean canReply;
        final int avatarIndex;

        Conversation(long peerUid, String nickname, String snippet,
                     long sentAtSeconds, boolean unread, boolean canReply,
                     int avatarIndex) {
            key = Long.toString(peerUid);
            this.peerUid = peerUid;
            // A null or empty nickname falls back to a placeholder and a null snippet to empty, so
            // rows and descriptions never get null text.
            this.nickname = TextUtils.isEmpty(nickname) ? "消息" : nickname;
            this.snippet = snippet == null ? "" : snippet;
            this.sentAtSeconds = sentAtSeconds;
            this.unread = unread;
            this.canReply = canReply;
            this.avatarIndex = avatarIndex;
        }

        @Override public boolean equals(Object other) {
            if (!(other instanceof Conversation)) return false;
            Conversation value = (Conversation) other;
            return key.equals(value.key) && nickname.equals(value.nickname)
                    && snippet.equals(value.snippet)
                    && sentAtSeconds == value.sentAtSeconds
                    && unread == value.unread && canReply == value.canReply;
        }

        @Override public int hashCode() {
            return Objects.hash(key, nickname, snippet, sentAtSeconds,
                    unread, canReply);
        }
    }

    /**
     * The key must be non-null because it is the view tag and the identity used to detect
     * prepended history; a null body becomes empty.
     */
    static final class Message {
        final String key;
        final String body;
        final long sentAtSeconds;
        final boolean outgoing;

        Message(String key, String body, long sentAtSeconds, boolean outgoing) {
            this.key = Objects.requireNonNull(key);
            this.body = body == null ? "" : body;
            this.sentAtSeconds = sentAtSeconds;
            this.outgoing = outgoing;
        }

        @Override public boolean equals(Object other) {
            if (!(other instanceof Message)) return false;
            Message value = (Message) other;
            return key.equals(value.key)
                    && sentAtSeconds == value.sentAtSeconds
                    && outgoing == value.outgoing && body.equals(value.body);
        }

        @Override public int hashCode() {
            return Objects.hash(key, body, sentAtSeconds, outgoing);
        }
    }
}
