/*
 * Builds a vertical panel with two states that share the same child views. The confirmation state
 * shows a title, a file count, a scrollable preview of file names, and cancel and download
 * buttons. The progress state shows the current file, a 0 to 100 bar and a percentage, and keeps
 * only the cancel button. The constructor creates every child once and hides the progress section.
 * Each of showConfirmation and showProgress then sets visibility and text on those same views, and
 * only the preview list is rebuilt, so the callbacks given at construction stay wired throughout.
 */
package com.gardenex.community;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

final class HallDownloadPanel extends LinearLayout {
    private static final int TITLE_COLOR = 0xffe8f2ff;
    private static final int MUTED_COLOR = 0xffa7c4e7;
    private static final int DETAILS_COLOR = 0xffc9dcf2;

    private final TextView title;
    private final TextView fileCount;
    private final LinearLayout previewFiles;
    private final ScrollView previewScroll;
    private final LinearLayout actions;
    private final Button downloadButton;
    private final LinearLayout progressSection;
    private final TextView currentFile;
    private final ProgressBar progressBar;
    private final TextView percentage;

    HallDownloadPanel(
            Context context,
            Runnable onCancel,
            Runnable onDownload
    ) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(10), dp(9), dp(10), dp(5));

        title = text(16, TITLE_COLOR);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // A polite live region lets accessibility services announce title changes, such as the
        // file counter during progress, without interrupting current speech.
        title.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        fileCount = text(12, MUTED_COLOR);
        addWithTopSpacing(fileCount, 4);

        previewFiles = new LinearLayout(context);
        previewFiles.setOrientation(VERTICAL);
        previewFiles.setPadding(dp(10), dp(4), dp(10), dp(4));

        previewScroll = new ScrollView(context) {
            // Caps the preview height at 108dp or a quarter of the screen.
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // An EXACTLY height from the parent is left alone. Both AT_MOST and UNSPECIFIED
                // specs become AT_MOST of the cap, so a long file list scrolls inside the panel
                // instead of stretching it.
                if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                    int maxHeight = Math.min(
                            dp(108),
                            getResources().getDisplayMetrics().heightPixels / 4
                    );
                    int mode = MeasureSpec.getMode(heightMeasureSpec);
                    int size = MeasureSpec.getSize(heightMeasureSpec);
                    // A parent limit smaller than the cap wins. For example, at density 2.5 on a
                    // 2000px-tall screen the cap is min(270, 500) = 270px, and a parent AT_MOST of
                    // 200px makes the result AT_MOST 200px.
                    if (mode == MeasureSpec.AT_MOST) {
                        maxHeight = Math.min(maxHeight, size);
                    }
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            maxHeight,
                            MeasureSpec.AT_MOST
                    );
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        GradientDrawable previewBackground = new GradientDrawable();
        previewBackground.setColor(0x8a0c2656);
        previewBackground.setCornerRadius(dp(8));
        previewScroll.setBackground(previewBackground);
        previewScroll.setVerticalScrollBarEnabled(true);
        // With fading turned off, the scrollbar stays visible while idle, so a list longer than
        // the capped height reads as scrollable.
        previewScroll.setScrollbarFadingEnabled(false);
        previewScroll.addView(previewFiles, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));
        addWithTopSpacing(previewScroll, 7);

        actions = new LinearLayout(context);
        actions.setOrientation(HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        // Only the secondary flag differs between the two tiles. The download button alone is kept
        // in a field because both show methods toggle its visibility, and showConfirmation also
        // sets its enabled state.
        Button cancelButton = action("取消", true, onCancel);
        downloadButton = action("下载", false, onDownload);
        LayoutParams cancelParams = new LayoutParams(dp(84), dp(48));
        cancelParams.setMarginEnd(dp(8));
        actions.addView(cancelButton, cancelParams);
        actions.addView(downloadButton, new LayoutParams(dp(84), dp(48)));
        addWithTopSpacing(actions, 8);

        progressSection = new LinearLayout(context);
        progressSection.setOrientation(VERTICAL);
        currentFile = text(13, DETAILS_COLOR);
        progressSection.addView(currentFile, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));

        LinearLayout progressRow = new LinearLayout(context);
        progressRow.setOrientation(HORIZONTAL);
        progressRow.setGravity(Gravity.CENTER_VERTICAL);
        progressBar = new ProgressBar(
                context,
                null,
                android.R.attr.progressBarStyleHorizontal
        );
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgressTintList(ColorStateList.valueOf(0xff83bcf0));
        progressBar.setProgressBackgroundTintList(
                ColorStateList.valueOf(0xff102b5e)
        );
        progressBar.setContentDescription("下载进度");
        progressRow.addView(progressBar, new LayoutParams(0, dp(10), 1));
        percentage = text(12, TITLE_COLOR);
        percentage.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
        );
        LayoutParams percentageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        percentageParams.setMarginStart(dp(8));
        progressRow.addView(percentage, percentageParams);
        LayoutParams progressRowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        progressRowParams.topMargin = dp(7);
        progressSection.addView(progressRow, progressRowParams);
        addWithTopSpacing(progressSection, 6);
        // Starting hidden makes a freshly built panel match the confirmation layout until a show
        // method fills it.
        progressSection.setVisibility(GONE);
    }

    void showConfirmation(String name, List<String> files) {
        updateTitle("是否下载《" + name + "》？");
        int count = files.size();
        // The count line appears only for two or more files. For zero or one file it is hidden, so
        // its stale text never shows.
        fileCount.setVisibility(count > 1 ? VISIBLE : GONE);
        if (count > 1) {
            fileCount.setText("共 " + count + " 个文件");
        }

        // The list is cleared on every call, so repeated confirmations replace the entries rather
        // than stack them.
        previewFiles.removeAllViews();
        // An empty list gets a placeholder line, and the download button below is disabled and
        // drawn at half alpha, so no download can start without files.
        if (count == 0) {
            addPreviewLine("暂无可用的文件信息", MUTED_COLOR);
        } else {
            for (String file : files) {
                addPreviewLine(file, DETAILS_COLOR);
            }
        }

        previewScroll.setVisibility(VISIBLE);
        // Resetting the scroll keeps a reused panel from opening partway down a list left over
        // from an earlier preview.
        previewScroll.scrollTo(0, 0);
        downloadButton.setVisibility(VISIBLE);
        downloadButton.setEnabled(count > 0);
        downloadButton.setAlpha(count > 0 ? 1f : 0.5f);
        actions.setVisibility(VISIBLE);
        progressSection.setVisibility(GONE);
    }

    void showProgress(
            List<String> files,
            int activeFile,
            int percent
    ) {
        int count = files.size();
        // activeFile is treated as 1-based and clamped into 1..count. With 3 files, 0 shows 1/3
        // and 5 shows 3/3. With no files the index becomes 1, and the lookup below is skipped.
        int currentIndex = Math.max(1, Math.min(activeFile, count));
        updateTitle(
                count > 1
                        ? "正在下载 (" + currentIndex + "/" + count + ")"
                        : "正在下载"
        );
        // currentIndex - 1 converts back to a list index, and it is only read when count > 0.
        currentFile.setText(count > 0 ? files.get(currentIndex - 1) : "");
        currentFile.setVisibility(count > 0 ? VISIBLE : GONE);

        // The value is clamped to the bar's 0..100 range, so 130 shows 100% and -5 shows 0%.
        int clampedPercent = Math.max(0, Math.min(percent, 100));
        progressBar.setProgress(clampedPercent);
        percentage.setText(clampedPercent + "%");

        // The preview, count and download views are hidden, while the actions row stays visible so
        // cancel remains usable during a download.
        fileCount.setVisibility(GONE);
        previewScroll.setVisibility(GONE);
        downloadButton.setVisibility(GONE);
        actions.setVisibility(VISIBLE);
        progressSection.setVisibility(VISIBLE);
    }

    private void updateTitle(String text) {
        // Skipping unchanged text avoids a redundant setText, with its relayout and live-region
        // update, when progress ticks repeat the same title.
        if (!TextUtils.equals(title.getText(), text)) {
            title.setText(text);
        }
    }

    /**
     * Sizes are in sp, so every label built here follows the user's font scale.
     */
    private TextView text(int sizeSp, int color) {
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        return view;
    }

    private void addPreviewLine(String text, int color) {
        TextView line = text(13, color);
        line.setText(text);
        line.setPadding(0, dp(4), 0, dp(4));
        previewFiles.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Each button is 48dp tall for touch. The 7dp top and bottom insets on the background draw a
     * tile of about 34dp within that 48dp touch area.
     */
    private Button action(
            String text,
            boolean secondary,
            Runnable onClick
    ) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setTextColor(TITLE_COLOR);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        // Clearing the state list animator and background tint keeps the default button style from
        // adding press elevation or tinting the custom ripple background.
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        RippleDrawable background = new RippleDrawable(
                ColorStateList.valueOf(0x3079c6ff),
                UiWidgets.crystalTile(
                        getResources().getDisplayMetrics().density,
                        secondary
                ),
                null
        );
        button.setBackground(
                new InsetDrawable(
                        background,
                        0,
                        dp(7),
                        0,
                        dp(7)
                )
        );
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setOnClickListener(view -> onClick.run());
        return button;
    }

    private void addWithTopSpacing(View view, int topDp) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        addView(view, params);
    }

    private int dp(int value) {
        // Scales dp by the display density and rounds to the nearest pixel, so 10dp at density
        // 2.75 becomes 27.5 and then 28px.
        return Math.round(
                value * getResources().getDisplayMetrics().density
        );
    }
}
