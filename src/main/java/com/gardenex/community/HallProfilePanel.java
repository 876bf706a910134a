/*
 * Builds the app's themed modal panels: profile, settings, about, item info, notice, password
 * recovery, phone binding, and the nickname, gender, birthday and avatar choosers. Each static
 * entry point creates a private panel, which builds a Dialog with a title header, a close button
 * and a scrolling body, fills the body through the add helpers, then calls show or showWithIme.
 * Callers get back the Dialog or a handle (ProfileHandle, NicknameEditor) that holds the created
 * views so they can update text, avatar or saving state after the dialog is already visible.
 * Choices and edits are reported through the supplied callbacks; the choosers never dismiss
 * themselves.
 */
package com.gardenex.community;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class HallProfilePanel extends LinearLayout {
    /**
     * ARGB text colours by role, shared by the panel builders and the two handle classes; MALE and
     * FEMALE also tint gender text and buttons.
     */
    private static final int TITLE = 0xfff1f7ff;
    private static final int LABEL = 0xffacc7e7;
    private static final int VALUE = 0xffe0edfc;
    private static final int ACTION = 0xffb2dbff;
    private static final int MALE = 0xff8dcfff;
    private static final int FEMALE = 0xffffaed5;

    /**
     * The dialog, body and close button are created once in the constructor; every add helper
     * appends to body, so rows appear in call order.
     */
    private final Dialog dialog;
    private final LinearLayout body;
    private final ImageButton closeButton;
    /**
     * Initialized after super(context) returns and before the constructor body runs, so dp()
     * already works inside the constructor.
     */
    private final float density = getResources().getDisplayMetrics().density;

    /**
     * The profile dialog starts from neutral values: the default avatar, UID "—", gender and age
     * "未设置", and the phone row fixed to "未绑定". The caller fills in real data later through the
     * returned handle. The avatar row and the nickname row close this dialog before running their
     * callbacks; the gender, age and phone rows run theirs with the profile still open.
     */
    static ProfileHandle showProfile(Context context,
                                     String account,
                                     String nickname,
                                     String registeredAt,
                                     String platform,
                                     Runnable editAvatar,
                                     Runnable editNickname,
                                     Runnable editGender,
                                     Runnable editAge) {
        HallProfilePanel panel = new HallProfilePanel(context, "我的资料");
        ImageView avatar = panel.addAvatarRow(editAvatar);
        // Eight detail rows go into this group, so addDetail inserts seven dividers, one between
        // each pair of rows.
        LinearLayout info = panel.addDetails(12);
        TextView uid = panel.addDetail(info, "UID", null);
        uid.setTextIsSelectable(true);
        TextView accountView = panel.addDetail(info, "账号", null);
        TextView nicknameView = panel.addDetail(info, "昵称", editNickname);
        TextView genderView = panel.addDetail(info, "性别", editGender, true);
        TextView ageView = panel.addDetail(info, "年龄", editAge, true);
        TextView registeredAtView = panel.addDetail(info, "注册日期", null);
        TextView platformView = panel.addDetail(info, "平台信息", null);
        TextView phone = panel.addDetail(info, "绑定手机号", () -> showPhoneBinding(context), true);
        phone.setText("未绑定");
        // The handle keeps only the views it may need to refresh later; the phone row is not
        // passed in.
        ProfileHandle handle = new ProfileHandle(panel.dialog, avatar, uid, accountView, nicknameView,
                genderView, ageView, registeredAtView, platformView);
        // The handle setters run before show(), so the dialog never appears with empty value
        // fields.
        handle.setAvatar(null);
        handle.setUid(0L);
        handle.setDemographics("", -1);
        handle.setDetails(account, nickname, registeredAt, platform);
        panel.show();
        return handle;
    }

    /**
     * The caller receives every toggle through editMessageSound; this method keeps no copy of the
     * setting.
     */
    static Dialog showSettings(Context context,
                               boolean messageSoundEnabled,
                               Consumer<Boolean> editMessageSound) {
        HallProfilePanel panel = new HallProfilePanel(context, "设置");
        LinearLayout group = panel.addDetails(0);
        // The group is added with a top margin of 0 because no avatar row sits above it here.
        panel.addMessageSoundSetting(group, messageSoundEnabled, editMessageSound);
        panel.show();
        return panel.dialog;
    }

    /**
     * Any empty version or summary is handled further down: an empty version shows as "—" and an
     * empty summary adds no section.
     */
    static Dialog showAbout(Context context, String versionName, String summary) {
        HallProfilePanel panel = new HallProfilePanel(context, "关于我们");
        LinearLayout group = panel.addDetails(0);
        // addDetail returns the value TextView, so each row's value is set right here and the row
        // needs no action.
        panel.addDetail(group, "应用名称", null).setText(R.string.app_name);
        panel.addDetail(group, "掌厅版本", null).setText(displayValue(versionName));
        panel.addDetail(group, "ICP 许可证", null).setText("DEMO · 测试占位");
        panel.addDetail(group, "经营许可证", null).setText("DEMO · 测试占位");
        panel.addReadingSection("简介", summary);
        panel.show();
        return panel.dialog;
    }

    /**
     * A tap reports "male" or "female" to chosen but leaves the dialog open, so the caller has to
     * dismiss the returned Dialog. Only these two exact strings mark a button as selected; any
     * other currentGender selects neither.
     */
    static Dialog showGenderChooser(Context context, String currentGender, Consumer<String> chosen) {
        HallProfilePanel panel = new HallProfilePanel(context, "选择性别");
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        // The female flag picks the colour set, independent of the selected state.
        Button male = panel.genderOption("♂ 男", "male".equals(currentGender), false);
        Button female = panel.genderOption("♀ 女", "female".equals(currentGender), true);
        LinearLayout.LayoutParams maleParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, panel.dp(44));
        // The end margin leaves a 10dp gap between the two buttons inside the centred row.
        maleParams.setMarginEnd(panel.dp(10));
        row.addView(male, maleParams);
        row.addView(female, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, panel.dp(44)));
        male.setOnClickListener(view -> chosen.accept("male"));
        female.setOnClickListener(view -> chosen.accept("female"));
        panel.body.addView(row, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        panel.show();
        return panel.dialog;
    }

    /**
     * Each button gets a vertical two-stop gradient, brighter when selected, and a 1dp border in
     * the full gender colour only when selected. The 4dp top and bottom inset means a button laid
     * out 44dp tall shows a 36dp rounded shape.
     */
    private Button genderOption(String label, boolean selected, boolean female) {
        int color = female ? FEMALE : MALE;
        int baseBorder = female ? 0x8dca7dae : 0x8d6caae0;
        Button button = editorActionButton(label, true);
        button.setTextColor(color);
        button.setSelected(selected);
        button.setMinimumWidth(dp(82));
        GradientDrawable shape = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                female ? (selected
                        ? new int[]{0xff754366, 0xff593455}
                        : new int[]{0xff4d365b, 0xff352d4d})
                        : (selected
                        ? new int[]{0xff2b648c, 0xff244c79}
                        : new int[]{0xff24496e, 0xff1a3658}));
        shape.setCornerRadius(dp(10));
        shape.setStroke(dp(1), selected ? color : baseBorder);
        // Keeps the RGB of the gender colour and swaps in alpha 0x34; with FEMALE 0xffffaed5 the
        // ripple colour is 0x34ffaed5.
        ColorStateList ripple = ColorStateList.valueOf(0x34000000 | (color & 0x00ffffff));
        RippleDrawable background = new RippleDrawable(ripple, shape, null);
        button.setBackground(new InsetDrawable(background,
                0, dp(4), 0, dp(4)));
        button.setPadding(dp(14), 0, dp(14), 0);
        return button;
    }

    /**
     * The wheels start at today unless current matches four digits, two digits, two digits
     * separated by dashes. Confirm formats the wheel values with Locale.ROOT into zero-padded
     * form, so month 3 and day 7 give "-03-07", and passes it to chosen without dismissing the
     * dialog.
     */
    static Dialog showBirthdayChooser(Context context, String current, Consumer<String> chosen) {
        HallProfilePanel panel = new HallProfilePanel(context, "选择出生日期");
        Calendar today = Calendar.getInstance();
        int todayYear = today.get(Calendar.YEAR);
        int todayMonth = today.get(Calendar.MONTH) + 1;
        int todayDay = today.get(Calendar.DAY_OF_MONTH);
        int year = todayYear;
        int month = todayMonth;
        int day = todayDay;
        // The pattern checks digit counts only, not ranges, so month 13 or day 45 gets through
        // here and is clamped later by dateWheel and updateDays.
        if (current != null && current.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            year = Integer.parseInt(current.substring(0, 4));
            month = Integer.parseInt(current.substring(5, 7));
            day = Integer.parseInt(current.substring(8, 10));
        }

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        // The year range covers 122 values ending at the current year, so future years cannot be
        // picked.
        NumberPicker yearPicker = panel.dateWheel(row, "年", todayYear - 121, todayYear, year);
        NumberPicker monthPicker = panel.dateWheel(row, "月", 1, 12, month);
        NumberPicker dayPicker = panel.dateWheel(row, "日", 1, 31, day);
        // Limits month and day to the chosen month's length and never past today.
        Runnable updateDays = () -> {
            // In the current year the month wheel stops at this month; in any other year it allows
            // all 12.
            monthPicker.setMaxValue(yearPicker.getValue() == todayYear ? todayMonth : 12);
            Calendar calendar = new GregorianCalendar(
                    yearPicker.getValue(), monthPicker.getValue() - 1, 1);
            // getActualMaximum gives the real month length, including February in leap years,
            // because the calendar is built on the first day of the chosen month.
            int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (yearPicker.getValue() == todayYear && monthPicker.getValue() == todayMonth) {
                maxDay = todayDay;
            }
            // Lowering the maximum makes NumberPicker clamp its current value: a parsed day 30 in
            // February of a non-leap year drops to 28.
            dayPicker.setMaxValue(maxDay);
        };
        // Only year and month changes can alter the valid days, so the day wheel needs no
        // listener.
        yearPicker.setOnValueChangedListener((picker, oldValue, newValue) -> updateDays.run());
        monthPicker.setOnValueChangedListener((picker, oldValue, newValue) -> updateDays.run());
        // Running the rule once before display corrects an initial value that was parsed or
        // clamped to an impossible day.
        updateDays.run();
        panel.body.addView(row, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Button confirm = panel.editorActionButton("保存", false);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, panel.dp(44));
        confirmParams.gravity = Gravity.CENTER_HORIZONTAL;
        confirmParams.topMargin = panel.dp(8);
        panel.body.addView(confirm, confirmParams);
        confirm.setOnClickListener(view -> chosen.accept(String.format(
                Locale.ROOT, "%04d-%02d-%02d", yearPicker.getValue(),
                monthPicker.getValue(), dayPicker.getValue())));
        panel.show();
        return panel.dialog;
    }

    /**
     * Each wheel sits in its own column with a caption above it, and the column takes an equal
     * share of the row's width through weight 1. The value is clamped into the range before it is
     * set, so a month of 13 starts at 12.
     */
    private NumberPicker dateWheel(LinearLayout row, String label,
                                   int minimum, int maximum, int value) {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView caption = text(12, LABEL, false);
        caption.setText(label);
        column.addView(caption, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The Material theme wrapper applies only to this picker, not to the rest of the panel.
        NumberPicker picker = new NumberPicker(new ContextThemeWrapper(
                getContext(), android.R.style.Theme_Material));
        picker.setContentDescription(label);
        picker.setMinValue(minimum);
        picker.setMaxValue(maximum);
        picker.setValue(Math.max(minimum, Math.min(maximum, value)));
        // Without wrapping, scrolling stops at the ends, so moving past December does not jump
        // back to January.
        picker.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's inner text field from taking focus and
        // opening the keyboard; values change only by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        column.addView(picker, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(128)));
        row.addView(column, new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    /**
     * The caller builds and wires the content view; this method only places it full width under
     * the title.
     */
    static Dialog showAvatarChooser(Context context, View content) {
        HallProfilePanel panel = new HallProfilePanel(context, "选择头像");
        panel.body.addView(content, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        panel.show();
        return panel.dialog;
    }

    /**
     * The title always appears at the top in large bold text. Category and version rows appear
     * only when non-empty, but status appears whenever it is non-null and shows "—" when empty.
     * The summary and the list of file names, one per line, form reading sections that are skipped
     * when empty.
     */
    static Dialog showGameInfo(Context context,
                               String title,
                               String category,
                               String version,
                               String summary,
                               String status,
                               List<String> files) {
        HallProfilePanel panel = new HallProfilePanel(context, "APP 信息");
        TextView name = panel.text(18, TITLE, true);
        name.setText(title);
        name.setPadding(0, 0, 0, panel.dp(10));
        panel.body.addView(name, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout group = panel.addDetails(0);
        if (!TextUtils.isEmpty(category)) {
            panel.addDetail(group, "分类", null).setText(category);
        }
        if (!TextUtils.isEmpty(version)) {
            panel.addDetail(group, "版本", null).setText(version);
        }
        // The check is only for null because displayValue already turns an empty status into "—".
        if (status != null) {
            panel.addDetail(group, "下载状态", null).setText(displayValue(status));
        }
        panel.addReadingSection("简介", summary);
        // Joining the names with newlines gives one TextView with a line per file, not a row per
        // file.
        if (files != null && !files.isEmpty()) {
            panel.addReadingSection("下载文件",
                    TextUtils.join("\n", files));
        }
        panel.show();
        return panel.dialog;
    }

    /**
     * The null label leaves the section without a heading; an empty message leaves the dialog with
     * only its title.
     */
    static Dialog showTickerMessage(Context context, String message) {
        HallProfilePanel panel = new HallProfilePanel(context, "通知");
        panel.addReadingSection(null, message);
        panel.show();
        return panel.dialog;
    }

    /**
     * The status line stays hidden until the first check. Both the button and the keyboard's Done
     * action run the same check. A trimmed input of an optional leading plus and 7 to 15 digits
     * passes, so six digits fail and twelve pass; a pass only shows an informational status in the
     * label colour.
     */
    static Dialog showPasswordRecovery(Context context) {
        HallProfilePanel panel = new HallProfilePanel(context, "找回密码");
        EditText phone = panel.addEditorField("已绑定的手机号", InputType.TYPE_CLASS_PHONE);
        TextView status = panel.text(13, LABEL, false);
        // Marking the status as a polite live region makes accessibility services announce each
        // new status message.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = panel.dp(8);
        panel.body.addView(status, statusParams);
        Button continueButton = panel.editorActionButton("继续", false);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, panel.dp(48));
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        buttonParams.topMargin = panel.dp(8);
        panel.body.addView(continueButton, buttonParams);
        Runnable verify = () -> {
            boolean valid = phone.getText().toString().trim().matches("\\+?[0-9]{7,15}");
            status.setTextColor(valid ? LABEL : 0xffffb9c2);
            status.setText(valid
                    ? "短信验证码服务暂未开通，目前无法验证手机号并找回密码。"
                    : "请输入有效的手机号。");
            status.setVisibility(View.VISIBLE);
        };
        continueButton.setOnClickListener(view -> verify.run());
        // Returning false for any other action lets the framework handle it as usual; only Done is
        // consumed.
        phone.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
            verify.run();
            return true;
        });
        panel.showWithIme(phone);
        return panel.dialog;
    }

    /**
     * Opened from the profile's phone row over the still-visible profile dialog; no handle is
     * returned, so it closes only through its own close button or an outside tap.
     */
    private static void showPhoneBinding(Context context) {
        HallProfilePanel panel = new HallProfilePanel(context, "绑定手机号");
        panel.addReadingSection(null,
                "绑定后可用手机号找回密码。绑定、解绑和换绑均需短信验证码。\n\n"
                        + "短信验证码服务暂未开通。");
        panel.show();
    }

    /**
     * The cursor is placed at the end of the current text. Save and Done both go through submit,
     * which calls save with the editor and the raw, untrimmed text only while the dialog shows and
     * no save is in progress. The save callback decides the outcome through the editor's
     * setSaving, showError and dismiss.
     */
    static NicknameEditor showNicknameEditor(Context context,
                                             String current,
                                             BiConsumer<NicknameEditor, String> save) {
        HallProfilePanel panel = new HallProfilePanel(context, "修改昵称");
        EditText nickname = panel.addEditorField("输入昵称", InputType.TYPE_CLASS_TEXT);
        nickname.setText(current);
        nickname.setSelection(nickname.length());
        TextView status = panel.text(13, 0xffffb9c2, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = panel.dp(6);
        panel.body.addView(status, statusParams);
        Button cancel = panel.editorActionButton("取消", true);
        Button ok = panel.editorActionButton("保存", false);
        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, panel.dp(48));
        cancelParams.setMarginEnd(panel.dp(8));
        actions.addView(cancel, cancelParams);
        actions.addView(ok, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, panel.dp(48)));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = panel.dp(8);
        panel.body.addView(actions, actionParams);
        // The editor receives the close button too, so setSaving can also disable the header close
        // while a save runs.
        NicknameEditor editor = new NicknameEditor(panel.dialog, nickname, status,
                cancel, ok, panel.closeButton);
        Runnable submit = () -> {
            // The saving flag blocks double submission, for example pressing Done while an earlier
            // save is still running.
            if (editor.isShowing() && !editor.saving) {
                save.accept(editor, nickname.getText().toString());
            }
        };
        // Cancel only dismisses; save is not called.
        cancel.setOnClickListener(view -> editor.dismiss());
        ok.setOnClickListener(view -> submit.run());
        nickname.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
            submit.run();
            return true;
        });
        panel.showWithIme(nickname);
        return editor;
    }

    /**
     * Fields are single-line with a Done action, which is what the callers' editor-action
     * listeners expect. The field is appended to body at the current position, so later views go
     * below it.
     */
    private EditText addEditorField(String hint, int inputType) {
        EditText field = new EditText(getContext());
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        field.setHint(hint);
        field.setTextColor(TITLE);
        field.setHintTextColor(LABEL);
        field.setHighlightColor(0x735fa4df);
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        field.setMinHeight(dp(48));
        GradientDrawable background = rounded(0xff102e58, 10);
        background.setStroke(dp(1), 0xff5887b7);
        field.setBackground(background);
        field.setPadding(dp(12), dp(8), dp(12), dp(8));
        // getTextCursorDrawable exists only from Android Q; mutate() keeps the tint from changing
        // a cursor drawable shared with other fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Drawable cursor = field.getTextCursorDrawable();
            if (cursor != null) {
                cursor.mutate().setTint(ACTION);
            }
        }
        body.addView(field, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    /**
     * The panel is itself the dialog's content view: a header row with the title and close button,
     * then a scroll view holding body. It is styled as a rounded, bordered gradient card, and the
     * window background is made transparent in show() so the card's rounded corners stay visible.
     */
    private HallProfilePanel(Context context, String title) {
        super(context);
        setOrientation(VERTICAL);
        GradientDrawable panelBackground = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff224a82, 0xff173968, 0xff0f2a58});
        panelBackground.setCornerRadius(dp(18));
        // Math.max keeps the border at least one pixel wide on screens where dp(1) would round to
        // 0.
        panelBackground.setStroke(Math.max(1, dp(1)), 0x90679dd2);
        setBackground(panelBackground);
        // Clipping to the outline stops child backgrounds and ripples from drawing past the
        // rounded corners.
        setClipToOutline(true);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle(title);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(18), dp(7), dp(8), dp(3));
        TextView titleView = text(20, TITLE, true);
        titleView.setText(title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            titleView.setAccessibilityHeading(true);
        }
        header.addView(titleView, new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f));
        // The close button's label is "关闭" plus the title, so each dialog's close button has its
        // own content description.
        closeButton = UiWidgets.dialogCloseButton(context, "关闭" + title, false);
        closeButton.setOnClickListener(view -> dialog.dismiss());
        header.addView(closeButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        addView(header, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ScrollView scrollView = new ScrollView(context);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(true);
        body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        body.setPadding(dp(16), dp(4), dp(16), dp(16));
        scrollView.addView(body, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Weight 1 within a wrap-content panel lets the scroll view take the remaining height, so
        // long content scrolls under a header that stays in place.
        addView(scrollView, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        dialog.setContentView(this);
    }

    /**
     * The whole row is one focusable click target labelled for accessibility; the avatar and the
     * "更换" label are hidden from accessibility so they are not read twice. Tapping closes the
     * dialog before running edit.
     */
    private ImageView addAvatarRow(Runnable edit) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(11), dp(9), dp(13), dp(9));
        row.setBackground(touchSurface(0x71204073, 12));
        row.setFocusable(true);
        row.setContentDescription("更换头像");
        row.setOnClickListener(view -> closeThen(edit));

        ImageView avatar = new ImageView(getContext());
        avatar.setBackground(rounded(0xff18325d, 10));
        avatar.setClipToOutline(true);
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(avatar, new LinearLayout.LayoutParams(dp(52), dp(52)));

        Space gap = new Space(getContext());
        // The weighted empty Space pushes the "更换" label to the far end of the row.
        row.addView(gap, new LinearLayout.LayoutParams(0, 0, 1f));

        TextView changeLabel = text(13, ACTION, true);
        changeLabel.setText("更换");
        changeLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(changeLabel, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        body.addView(row, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return avatar;
    }

    /**
     * Creates a rounded card in body that addDetail fills with rows; topMarginDp is in dp and
     * converted here.
     */
    private LinearLayout addDetails(int topMarginDp) {
        LinearLayout group = new LinearLayout(getContext());
        group.setOrientation(VERTICAL);
        group.setBackground(rounded(0x79102d57, 12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topMarginDp);
        body.addView(group, params);
        return group;
    }

    /**
     * The platform check mark is moved to the end of the row as a compound drawable, tinted ACTION
     * when checked and LABEL otherwise.
     */
    private void addMessageSoundSetting(LinearLayout group,
                                        boolean enabled,
                                        Consumer<Boolean> changed) {
        CheckBox sound = new CheckBox(getContext());
        sound.setText("消息提示音");
        sound.setTextColor(TITLE);
        sound.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        sound.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        sound.setMinimumHeight(dp(48));
        sound.setPaddingRelative(dp(12), dp(4), dp(12), dp(4));
        sound.setBackground(touchSurface(Color.TRANSPARENT, 8));

        // Moves the check mark to the end of the row.
        Drawable checkbox = sound.getButtonDrawable().mutate();
        // Without removing the button drawable, the check mark would be drawn twice, at the start
        // and at the end.
        sound.setButtonDrawable(null);
        // TextView passes its drawable state to compound drawables, so the checked state still
        // reaches this tint list. The empty state set is the fallback for unchecked.
        checkbox.setTintList(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[0]
                },
                new int[]{ACTION, LABEL}));
        sound.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null, null, checkbox, null);
        sound.setCompoundDrawablePadding(dp(8));

        // The listener is attached after the initial setChecked, so setting the starting value
        // does not send a change back to the caller.
        sound.setChecked(enabled);
        sound.setOnCheckedChangeListener((button, checked) -> changed.accept(checked));
        group.addView(sound, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Does nothing when value is null or empty, so sections for missing text leave no gap. A null
     * or empty label gives body text with no heading.
     */
    private void addReadingSection(String label, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (!TextUtils.isEmpty(label)) {
            TextView heading = text(13, LABEL, true);
            heading.setText(label);
            heading.setPadding(0, dp(14), 0, dp(4));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                heading.setAccessibilityHeading(true);
            }
            body.addView(heading, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        TextView content = text(14, VALUE, false);
        content.setText(value);
        content.setLineSpacing(dp(3), 1.0f);
        body.addView(content, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The two-argument form builds a normal, non-compact row.
     */
    private TextView addDetail(LinearLayout group, String label, Runnable edit) {
        return addDetail(group, label, edit, false);
    }

    /**
     * Dividers go only between rows, since the first row of an empty group gets none. A compact
     * row is tappable across its whole width with a chevron and runs action while the dialog stays
     * open. A non-compact row with an action gets a "修改" button that closes the dialog first. A
     * non-compact row with no action is display only. The value view is returned for the caller to
     * fill.
     */
    private TextView addDetail(LinearLayout group, String label, Runnable action, boolean compact) {
        if (group.getChildCount() > 0) {
            View divider = new View(getContext());
            divider.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            divider.setBackgroundColor(0x4a679dd2);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, dp(1));
            dividerParams.setMarginStart(dp(12));
            dividerParams.setMarginEnd(dp(12));
            group.addView(divider, dividerParams);
        }
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(48));
        row.setPadding(dp(12), dp(2), dp(8), dp(2));

        TextView labelView = text(13, LABEL, false);
        labelView.setText(label);
        // The fixed 72dp label width lines up the value column across every row of the group.
        row.addView(labelView, new LinearLayout.LayoutParams(dp(72), LayoutParams.WRAP_CONTENT));

        TextView valueView = text(14, VALUE, false);
        row.addView(valueView, new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f));

        if (compact) {
            TextView chevron = text(20, ACTION, false);
            chevron.setText("›");
            chevron.setGravity(Gravity.CENTER);
            chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(chevron, new LinearLayout.LayoutParams(
                    dp(24), LayoutParams.WRAP_CONTENT));
            row.setBackground(touchSurface(Color.TRANSPARENT, 8));
            row.setFocusable(true);
            row.setOnClickListener(view -> action.run());
        } else if (action != null) {
            Button button = actionButton("修改");
            button.setContentDescription("修改" + label);
            button.setBackground(touchSurface(Color.TRANSPARENT, 8));
            button.setOnClickListener(view -> closeThen(action));
            row.addView(button, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        group.addView(row, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return valueView;
    }

    /**
     * Dismisses and then posts action to the main looper, so it runs in a later message after this
     * click handler has returned rather than inside it.
     */
    private void closeThen(Runnable action) {
        dialog.dismiss();
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * The window is adjusted only after dialog.show(). Width is the smaller of 420dp and the
     * screen width minus 32dp, never below 1px: at density 2 on a 720px-wide screen, 840 and 656
     * give 656. Height wraps the content.
     */
    private void show() {
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            int maximum = dp(420);
            int available = getResources().getDisplayMetrics().widthPixels - dp(32);
            // Making the window background transparent leaves only the panel's rounded card
            // visible over the 46% dim.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
            window.setDimAmount(0.46f);
            window.setLayout(Math.max(1, Math.min(maximum, available)),
                    LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Soft-input mode and focus are set before show() so the window opens with the editor focused
     * and resizes around the keyboard. The explicit showSoftInput is posted so it runs after
     * show() returns, and only if the dialog is still showing and the editor still has focus.
     */
    private void showWithIme(EditText editor) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        editor.requestFocus();
        show();
        editor.post(() -> {
            InputMethodManager input = getContext().getSystemService(InputMethodManager.class);
            if (dialog.isShowing() && editor.hasFocus() && input != null) {
                input.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Sizes are in sp, so text follows the user's font scale; bold uses the default bold typeface.
     */
    private TextView text(int spSize, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    /**
     * Clearing the state-list animator and the background tint leaves only the backgrounds that
     * callers set later, with no added tint or press elevation.
     */
    private Button actionButton(String label) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(ACTION);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setMinWidth(dp(48));
        button.setMinHeight(dp(48));
        button.setPadding(dp(10), dp(5), dp(10), dp(5));
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        return button;
    }

    /**
     * Passes primary and density through to UiWidgets.crystalTile for the tile and adds a
     * light-blue ripple. The 7dp top and bottom inset makes a 48dp-tall button show a 34dp tile,
     * or 30dp when it is laid out 44dp tall.
     */
    private Button editorActionButton(String label, boolean primary) {
        Button button = actionButton(label);
        button.setMinWidth(dp(84));
        ColorStateList ripple = ColorStateList.valueOf(0x3079c6ff);
        RippleDrawable background = new RippleDrawable(ripple,
                UiWidgets.crystalTile(density, primary), null);
        button.setBackground(new InsetDrawable(background,
                0, dp(7), 0, dp(7)));
        button.setPadding(dp(8), 0, dp(8), 0);
        return button;
    }

    /**
     * The white rounded mask keeps the ripple inside the same corner radius, even when the content
     * colour is transparent.
     */
    private RippleDrawable touchSurface(int color, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(0x3a79c6ff),
                rounded(color, radius),
                rounded(Color.WHITE, radius));
    }

    /**
     * radius is in dp; the colour is a solid fill with no stroke, which callers add where needed.
     */
    private GradientDrawable rounded(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(18) gives 49.5, which rounds to 50.
     */
    private int dp(int value) {
        return Math.round(value * density);
    }

    /**
     * Null and empty both show as an em dash.
     */
    private static String displayValue(String value) {
        return TextUtils.isEmpty(value) ? "—" : value;
    }

    /**
     * Holds the profile dialog's value views so the caller can refresh them while the dialog is
     * visible, for example after data loads or an edit succeeds. The setters only change view
     * content and run on whatever thread calls them.
     */
    static final class ProfileHandle {
        private final Dialog dialog;
        private final ImageView avatar;
        private final TextView uid;
        private final TextView account;
        private final TextView nickname;
        private final TextView gender;
        private final TextView age;
        private final TextView registered;
        private final TextView platform;

        private ProfileHandle(Dialog dialog,
                              ImageView avatar,
                              TextView uid,
                              TextView account,
                              TextView nickname,
                              TextView gender,
                              TextView age,
                              TextView registered,
                              TextView platform) {
            this.dialog = dialog;
            this.avatar = avatar;
            this.uid = uid;
            this.account = account;
            this.nickname = nickname;
            this.gender = gender;
            this.age = age;
            this.registered = registered;
            this.platform = platform;
        }

        /**
         * Zero or negative values show "—", which is also the initial state set by showProfile.
         */
        void setUid(long value) {
            uid.setText(value > 0L ? Long.toString(value) : "—");
        }

        /**
         * Only "male" and "female" get a symbol and colour; anything else, including null, shows
         * "未设置" in the plain value colour. An age of 0 still shows "0 岁"; only negative values
         * mean unset.
         */
        void setDemographics(String value, int ageYears) {
            boolean male = "male".equals(value);
            boolean female = "female".equals(value);
            gender.setText(male ? "♂ 男" : (female ? "♀ 女" : "未设置"));
            gender.setTextColor(male ? MALE : (female ? FEMALE : VALUE));
            age.setText(ageYears >= 0 ? ageYears + " 岁" : "未设置");
        }

        void setDetails(String accountValue,
                        String nicknameValue,
                        String registeredAt,
                        String platformValue) {
            account.setText(displayValue(accountValue));
            nickname.setText(displayValue(nicknameValue));
            registered.setText(displayValue(registeredAt));
            platform.setText(displayValue(platformValue));
        }

        /**
         * Null restores the default icon with 9dp padding, centred and tinted ACTION. A real
         * drawable fills the tile with centre-crop and no tint or padding.
         */
        void setAvatar(Drawable drawable) {
            if (drawable == null) {
                int padding = Math.round(9f * avatar.getResources()
                        .getDisplayMetrics().density);
                avatar.setPadding(padding, padding, padding, padding);
                avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                avatar.setImageResource(R.drawable.ic_user_round);
                avatar.setImageTintList(ColorStateList.valueOf(ACTION));
                return;
            }
            // With a constant state, a new mutated instance is shown, so changes to this copy do
            // not reach other holders of the same drawable. Without one, the given instance is
            // used directly.
            Drawable.ConstantState state = drawable.getConstantState();
            Drawable bounded = state == null
                    ? drawable
                    : state.newDrawable(avatar.getResources()).mutate();
            avatar.setPadding(0, 0, 0, 0);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setImageTintList(null);
            avatar.setImageDrawable(bounded);
        }

        boolean isShowing() {
            return dialog.isShowing();
        }

        void setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dialog.setOnDismissListener(listener);
        }

        void dismiss() {
            dialog.dismiss();
        }
    }

    /**
     * Gives the save callback control over the open nickname dialog: lock it while a save runs,
     * show an error, or close it.
     */
    static final class NicknameEditor {
        private final Dialog dialog;
        private final EditText field;
        private final TextView error;
        private final Button cancel;
        private final Button save;
        private final ImageButton close;
        /**
         * Read by the submit runnable in showNicknameEditor to ignore repeated save requests while
         * true.
         */
        private boolean saving;

        private NicknameEditor(Dialog dialog,
                               EditText field,
                               TextView error,
                               Button cancel,
                               Button save,
                               ImageButton close) {
            this.dialog = dialog;
            this.field = field;
            this.error = error;
            this.cancel = cancel;
            this.save = save;
            this.close = close;
        }

        boolean isShowing() {
            return dialog.isShowing();
        }

        /**
         * true disables input, Cancel, Save and Close, dims Cancel and Close, blocks back and
         * outside-tap cancelling, changes Save to "保存中…" and clears any error. false restores all
         * of them but leaves any error in place.
         */
        void setSaving(boolean value) {
            saving = value;
            boolean interactive = !value;
            dialog.setCancelable(interactive);
            dialog.setCanceledOnTouchOutside(interactive);
            field.setEnabled(interactive);
            cancel.setEnabled(interactive);
            cancel.setAlpha(interactive ? 1f : 0.55f);
            save.setEnabled(interactive);
            save.setText(interactive ? "保存" : "保存中…");
            close.setEnabled(interactive);
            close.setAlpha(interactive ? 1f : 0.55f);
            if (value) {
                showError(null);
            }
        }

        /**
         * A null or empty message hides the line, so it takes no space; any other text shows it.
         */
        void showError(String message) {
            error.setText(message);
            error.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }

        void setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dialog.setOnDismissListener(listener);
        }

        void dismiss() {
            dialog.dismiss();
        }
    }
}
