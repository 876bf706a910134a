/*
 * Builds and shows a two-row popup menu, with profile and about rows split by a thin separator,
 * placed above an anchor view. The content is measured at a fixed width before the PopupWindow is
 * created, because both the window size and the upward offset need its exact height. Each row
 * dismisses the popup and then runs its callback. The shown window is returned so the caller can
 * dismiss it later.
 */
package com.gardenex.community;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

final class HallMenuPopup {
    private static final int TEXT_COLOR = 0xfff4faff;
    private static final int ICON_COLOR = 0xffabc8e6;

    private HallMenuPopup() {
    }

    static PopupWindow show(
            View anchor,
            Runnable onProfile,
            Runnable onAbout
    ) {
        Context context = anchor.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        Rect frame = new Rect();
        anchor.getWindowVisibleDisplayFrame(frame);
        int margin = dp(density, 8);
        // The width is 148dp unless the visible frame minus an 8dp margin on each side is
        // narrower, and the outer max keeps it positive. At density 2 a 280px frame leaves 248px,
        // so the width is min(296, 248) = 248px.
        int maximumWidth = Math.max(1, frame.width() - margin * 2);
        int width = Math.min(dp(density, 148), maximumWidth);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int inset = dp(density, 3);
        content.setPadding(inset, inset, inset, inset);

        Button profileButton = menuRow(
                context,
                density,
                R.drawable.ic_user_round,
                "我的资料"
        );
        content.addView(
                profileButton,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        );
        View separator = new View(context);
        separator.setBackgroundColor(0x5b6485ab);
        separator.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
        );
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, dp(density, 1))
        );
        separatorParams.setMarginStart(dp(density, 9));
        separatorParams.setMarginEnd(dp(density, 9));
        content.addView(separator, separatorParams);
        Button aboutButton = menuRow(
                context,
                density,
                R.drawable.ic_hall_menu_info,
                "关于我们"
        );
        content.addView(aboutButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // An exact width with an unspecified height yields the natural height of both rows, the
        // separator and the padding.
        int specWidth = View.MeasureSpec.makeMeasureSpec(
                width,
                View.MeasureSpec.EXACTLY
        );
        int specHeight = View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED
        );
        content.measure(specWidth, specHeight);
        int height = content.getMeasuredHeight();

        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff223f69, 0xff1b3358}
        );
        background.setCornerRadius(dp(density, 6));
        background.setStroke(
                Math.max(1, dp(density, 1)),
                0x825878a3
        );

        // A focusable window takes touches and the back key. Together with outside touchable and
        // the background set below, a tap elsewhere dismisses it.
        PopupWindow popup = new PopupWindow(
                content,
                width,
                height,
                true
        );
        popup.setBackgroundDrawable(background);
        popup.setElevation(dp(density, 4));
        popup.setOutsideTouchable(true);
        // Style 0 shows and hides the window without animation.
        popup.setAnimationStyle(0);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

        profileButton.setOnClickListener(view -> {
            // The menu is dismissed before the callback runs, so it is already closed even if the
            // callback opens another window or throws.
            popup.dismiss();
            onProfile.run();
        });
        aboutButton.setOnClickListener(view -> {
            popup.dismiss();
            onAbout.run();
        });

        // Places the popup above the anchor, kept inside the visible frame.
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // The left edge follows the anchor but is clamped between frame.left + margin and
        // frame.right - margin - width. With frame 0..1080, margin 24, width 444 and an anchor at
        // x 900, left becomes 612.
        int left = Math.max(
                frame.left + margin,
                Math.min(
                        location[0],
                        frame.right - margin - width
                )
        );
        // showAsDropDown starts at the anchor's bottom edge, so subtracting the anchor height, the
        // popup height and the margin leaves the popup's bottom one margin above the anchor's top.
        int vertical = -anchor.getHeight() - height - margin;
        // Offsets are relative to the anchor, so the clamped screen x is turned back into an
        // offset by subtracting the anchor's screen x.
        int horizontal = left - location[0];
        popup.showAsDropDown(anchor, horizontal, vertical, Gravity.LEFT);
        return popup;
    }

    private static Button menuRow(
            Context context,
            float density,
            int icon,
            String label
    ) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(TEXT_COLOR);
        button.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                14
        );
        button.setTypeface(
                Typeface.create("sans-serif-medium", Typeface.NORMAL)
        );
        button.setLetterSpacing(0f);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setMinimumHeight(dp(density, 48));
        button.setStateListAnimator(null);

        // mutate gives this row its own drawable state, so the tint does not change other uses of
        // the same resource. The bounds are set explicitly because setCompoundDrawablesRelative
        // uses the drawable's existing bounds.
        Drawable drawable = context.getDrawable(icon).mutate();
        int iconSize = dp(density, 18);
        drawable.setBounds(0, 0, iconSize, iconSize);
        drawable.setTint(ICON_COLOR);
        button.setCompoundDrawablesRelative(drawable, null, null, null);
        button.setCompoundDrawablePadding(dp(density, 9));

        // The white shape acts only as the ripple mask, which clips presses to rounded corners,
        // while the null content leaves the row with no resting background.
        GradientDrawable ripple = new GradientDrawable();
        ripple.setColor(Color.WHITE);
        ripple.setCornerRadius(dp(density, 4));
        button.setBackground(
                new RippleDrawable(
                        ColorStateList.valueOf(0x258fb7e3),
                        null,
                        ripple
                )
        );
        button.setPaddingRelative(
                dp(density, 11),
                dp(density, 6),
                dp(density, 9),
                dp(density, 6)
        );
        return button;
    }

    private static int dp(float density, int value) {
        // Rounds to the nearest pixel, so 9dp at density 1.5 gives 13.5 and then 14px.
        return Math.round(value * density);
    }
}
