/*
 * Turns :zydt_name: tokens in chat text into inline images, into bracketed labels for screen
 * readers, and lets a grid picker insert them into a field. The LABELS table decides which names
 * count as emoticons and the order the picker lists them in. Images are read from the ChatEmoji/
 * assets folder on first use and kept in the shared IMAGES cache. render decorates a copy for
 * display, and bind re-decorates an EditText after each edit, so a token the picker writes into a
 * bound field shows as an image.
 */
package com.gardenex.community;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Renders a fixed set of chat emoticons and offers a picker for them. */
public final class ChatEmoji {
    /**
     * Only lowercase ASCII letters are captured, so ":zydt_joy:" yields "joy", while ":zydt_Joy:"
     * or ":zydt_joy2:" never match and stay plain text.
     */
    private static final Pattern TOKEN = Pattern.compile(":zydt_([a-z]+):");
    /**
     * Keyed by token name. Each value is both the spoken label and the picker caption, and
     * insertion order sets the picker's cell order.
     */
    private static final Map<String, String> LABELS = new LinkedHashMap<>();
    /**
     * Filled only inside the synchronized bitmap method. Failed loads are not stored, so they are
     * retried on the next lookup.
     */
    private static final Map<String, Bitmap> IMAGES = new LinkedHashMap<>();
    static {
        LABELS.put("grin", "露牙笑"); LABELS.put("facepalm", "捂脸哭"); LABELS.put("joy", "笑哭");
        LABELS.put("blush", "脸红"); LABELS.put("rose", "玫瑰"); LABELS.put("angry", "愤怒");
        LABELS.put("bomb", "炸弹"); LABELS.put("love", "喜欢"); LABELS.put("thumbsup", "点赞");
        LABELS.put("shock", "惊讶"); LABELS.put("wink", "眨眼"); LABELS.put("sob", "大哭");
        LABELS.put("think", "思考"); LABELS.put("sweat", "冒汗"); LABELS.put("party", "庆祝");
        LABELS.put("puff", "鼓腮"); LABELS.put("wronged", "委屈"); LABELS.put("poop", "便便");
        LABELS.put("vomit", "呕吐"); LABELS.put("clown", "小丑"); LABELS.put("kiss", "亲亲");
        LABELS.put("scold", "骂"); LABELS.put("goofy", "鬼脸"); LABELS.put("lewd", "猥琐");
        LABELS.put("sly", "阴险"); LABELS.put("doge", "狗头"); LABELS.put("wow", "哇");
        LABELS.put("peek", "蒙眼看"); LABELS.put("fingerheart", "比心"); LABELS.put("sunglasses", "墨镜");
    }

    private ChatEmoji() {}

    /** Returns the text with emoticon tokens shown as images. */
    public static CharSequence render(Context context, String text) {
        // Without the prefix no token can match, so the text comes back unchanged, and null
        // becomes an empty string.
        if (text == null || !text.contains(":zydt_")) return text == null ? "" : text;
        // Spans can only be attached to a Spannable, so the text is wrapped before decorating.
        Spannable spannable = new SpannableString(text);
        decorate(context, spannable);
        return spannable;
    }

    /** Converts emoticon tokens to brief screen-reader-friendly labels. */
    public static String spoken(String text) {
        // Known names become bracketed labels, so ":zydt_rose:hi" gives "[玫瑰]hi". Names that fit
        // the pattern but are not in LABELS keep their raw token. quoteReplacement stops "$" or
        // "\" in the replacement from being read as group references.
        Matcher matcher = TOKEN.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String label = LABELS.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(label == null ? matcher.group() : "[" + label + "]"));
        }
        return matcher.appendTail(result).toString();
    }

    /** Shows completed :zydt_name: tokens as images while the user types. */
    public static void bind(EditText editor) {
        // Each edit re-decorates the whole text. decorate changes only spans, never characters.
        editor.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { decorate(editor.getContext(), s); }
        });
        // Decorates text that was already in the field before binding, since the watcher only
        // reacts to later edits.
        decorate(editor.getContext(), editor.getText());
    }

    /** Creates the accessible emoticon trigger used beside composer fields. */
    public static ImageButton pickerButton(EditText target, int ink) {
        return composerButton(target, ink);
    }

    /**
     * Gives a 44dp minimum touch target. Removing the background and state animator leaves only
     * the tinted drawable visible.
     */
    private static ImageButton composerButton(EditText target, int ink) {
        Context context = target.getContext();
        ImageButton button = new ImageButton(context);
        button.setMinimumWidth(dp(context, 44));
        button.setMinimumHeight(dp(context, 44));
        button.setBackground(null);
        button.setStateListAnimator(null);
        button.setPadding(0, 0, 0, 0);
        button.setImageResource(R.drawable.zydt_emoji_picker);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setContentDescription("选择表情");
        // Taps are ignored while the target field is disabled.
        button.setOnClickListener(view -> { if (target.isEnabled()) showPicker(context, target); });
        tintComposerButton(button, ink);
        // On every layout, matches the tint to the enabled text colour of the next sibling
        // TextView. When the button is the last child, getChildAt returns null, the instanceof
        // check fails and the tint is kept.
        button.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!(view.getParent() instanceof ViewGroup)) return;
            ViewGroup parent = (ViewGroup) view.getParent();
            View next = parent.getChildAt(parent.indexOfChild(view) + 1);
            if (next instanceof TextView) {
                ColorStateList colors = ((TextView) next).getTextColors();
                tintComposerButton(button, colors.getColorForState(new int[]{android.R.attr.state_enabled},
                        colors.getDefaultColor()));
            }
        });
        return button;
    }

    private static void tintComposerButton(ImageButton button, int ink) {
        // Skips rebuilding the list when the colour has not changed, since the layout listener
        // calls this on every layout pass.
        if (button.getImageTintList() != null && button.getImageTintList().getDefaultColor() == ink) return;
        // Keeps ink's RGB and swaps the alpha. With ink 0xff3366cc, the disabled state gets
        // 0x593366cc and pressed gets 0xad3366cc. ColorStateList picks the first matching state
        // set, so disabled wins over pressed, and the empty set is the fallback that returns ink
        // as given.
        int rgb = ink & 0x00ffffff;
        button.setImageTintList(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_pressed}, new int[0]},
                new int[]{0x59000000 | rgb, 0xad000000 | rgb, ink}));
    }

    /** Shows the emoticon chooser in a compact dialog. */
    public static void showPicker(Context context, EditText target) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Screen width minus 28dp, clamped to 190–410dp. At density 1 on a 360px screen, this
        // gives 332px.
        int width = Math.min(dp(context, 410), Math.max(dp(context, 190),
                context.getResources().getDisplayMetrics().widthPixels - dp(context, 28)));
        // A third of the screen height, clamped to 58–150dp. At density 1 on an 800px screen, 266
        // is capped to 150.
        int height = Math.min(dp(context, 150), Math.max(dp(context, 58),
                context.getResources().getDisplayMetrics().heightPixels / 3));
        GradientDrawable frame = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff244573, 0xff132a4b});
        frame.setCornerRadius(dp(context, 12));
        frame.setStroke(dp(context, 1), 0xff45658e);

        // Passing the same width keeps the column count in step with the window size. Passing
        // dismiss closes the dialog after a choice.
        ScrollView scroll = pickerContents(target, width, dialog::dismiss);
        scroll.setBackground(frame);
        dialog.setContentView(scroll);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the frame's rounded corners show, with no
            // default dialog background behind them.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
        if (window != null) window.setLayout(width, height);
    }

    /** Builds every registered emoticon at once; callers own surrounding chrome. */
    static ScrollView pickerContents(EditText target, int availableWidth, Runnable onPicked) {
        Context context = target.getContext();
        int padding = dp(context, 6);
        int scrollThickness = dp(context, 4);
        // Subtracts padding on both sides plus room for the scrollbar, and floors at 1. With 332px
        // at density 1, this gives 332 − 12 − 4 = 316.
        int usableWidth = Math.max(1, availableWidth - padding * 2 - scrollThickness);
        // Fits columns of about 49dp, from 1 to 7. Continuing the example, 316 / 49 gives 6
        // columns, each 316 / 6 = 52px wide.
        int columns = Math.min(7, Math.max(1, usableWidth / dp(context, 49)));
        int cellWidth = usableWidth / columns;

        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(columns);
        // Names whose asset cannot be loaded are skipped, so the grid holds only emoticons that
        // can be drawn.
        for (Map.Entry<String, String> item : LABELS.entrySet()) {
            String name = item.getKey();
            Bitmap image = bitmap(context, name);
            if (image == null) continue;
            LinearLayout choice = new LinearLayout(context);
            choice.setOrientation(LinearLayout.VERTICAL);
            choice.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            choice.setPadding(0, dp(context, 3), 0, dp(context, 3));
            // The cell is the single accessible element and carries the label. The image and
            // caption are hidden from accessibility so screen readers announce each choice once.
            choice.setFocusable(true);
            choice.setContentDescription(item.getValue());
            ImageView preview = new ImageView(context);
            preview.setImageBitmap(image);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            choice.addView(preview, new LinearLayout.LayoutParams(dp(context, 34), dp(context, 34)));

            TextView label = new TextView(context);
            label.setText(item.getValue());
            label.setTextSize(10.5f);
            label.setTextColor(0xffc0d2e7);
            label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            label.setIncludeFontPadding(false);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = dp(context, 2);
            choice.addView(label, labelParams);
            choice.setOnClickListener(v -> {
                Editable text = target.getText();
                int start = target.getSelectionStart();
                int end = target.getSelectionEnd();
                // With no selection, the token is appended at the end. min and max handle a
                // backwards selection where start is after end. Any selected text is replaced by
                // the token.
                if (start < 0 || end < 0) start = end = text.length();
                text.replace(Math.min(start, end), Math.max(start, end), ":zydt_" + name + ":");
                onPicked.run();
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = cellWidth;
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            grid.addView(choice, params);
        }

        ScrollView scroll = new ScrollView(context);
        // The extra right padding matches the scrollbar room subtracted from usableWidth, so the
        // overlay scrollbar does not cover the last column.
        scroll.setPadding(padding, dp(context, 3), scrollThickness + padding, dp(context, 3));
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setScrollbarFadingEnabled(false);
        scroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // Setting a custom thumb drawable needs API 29. Older devices keep the default thumb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable thumb = new GradientDrawable();
            thumb.setColor(0x8dc0d2e7);
            thumb.setCornerRadius(dp(context, 2));
            thumb.setSize(dp(context, 3), dp(context, 20));
            scroll.setVerticalScrollbarThumbDrawable(thumb);
        }
        scroll.addView(grid, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    /** Replaces the emoticon spans for every known token in the text. */
    private static void decorate(Context context, Spannable text) {
        // Removing every old span first means an edit that breaks a token leaves no stale image
        // behind.
        for (EmojiSpan span : text.getSpans(0, text.length(), EmojiSpan.class)) text.removeSpan(span);
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            String name = matcher.group(1);
            // Names that are not in LABELS stay as text, and so do tokens whose image fails to
            // load.
            if (!LABELS.containsKey(name)) continue;
            Bitmap image = bitmap(context, name);
            if (image != null) {
                // Exclusive bounds keep characters typed right at either edge out of the span.
                text.setSpan(new EmojiSpan(image), matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Synchronized because IMAGES is a plain map shared by every caller. Returns null when the
     * asset is missing or cannot be decoded.
     */
    private static synchronized Bitmap bitmap(Context context, String name) {
        Bitmap cached = IMAGES.get(name);
        if (cached != null) return cached;
        try (InputStream input = context.getAssets().open("ChatEmoji/" + name + ".png")) {
            Bitmap loaded = BitmapFactory.decodeStream(input);
            if (loaded != null) IMAGES.put(name, loaded);
            return loaded;
        } catch (IOException ignored) {
            return null;
        }
    }

    private static int dp(Context context, float value) {
        // Converts dp to pixels and rounds. For example, 44dp at density 2.75 becomes 121px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Inline span drawing an emoticon image centred on the text. */
    private static final class EmojiSpan extends ReplacementSpan {
        private final Bitmap image;

        EmojiSpan(Bitmap image) { this.image = image; }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt metrics) {
            // The image is 1.3 times the text size, for example 52px for 40px text. Line metrics
            // are widened to fit the image centred on the midpoint of ascent and descent. With
            // ascent −37 and descent 10, the centre is −13, ascent becomes min(−37, −39) = −39 and
            // descent becomes max(10, 13) = 13. (size+1)/2 puts any odd extra pixel below the
            // centre.
            int size = Math.round(paint.getTextSize() * 1.3f);
            if (metrics != null) {
                Paint.FontMetricsInt textMetrics = paint.getFontMetricsInt();
                int centre = (textMetrics.ascent + textMetrics.descent) / 2;
                metrics.ascent = Math.min(textMetrics.ascent, centre - size / 2);
                metrics.descent = Math.max(textMetrics.descent, centre + (size + 1) / 2);
                metrics.top = Math.min(textMetrics.top, metrics.ascent);
                metrics.bottom = Math.max(textMetrics.bottom, metrics.descent);
            }
            return size;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                         int bottom, Paint paint) {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Passing null metrics returns only the size. itemTop centres the square on the same
            // midpoint used in getSize, measured from baseline y.
            float size = getSize(paint, text, start, end, null);
            float itemTop = y + (metrics.ascent + metrics.descent - size) / 2f;
            boolean filtered = paint.isFilterBitmap();
            // Filtering smooths the scaled bitmap. The previous setting is restored because the
            // same Paint is also used for the text.
            paint.setFilterBitmap(true);
            canvas.drawBitmap(image, null, new RectF(x, itemTop, x + size, itemTop + size), paint);
            paint.setFilterBitmap(filtered);
        }
    }

    /** Emoticon picker button drawn directly on the canvas. */
    public static final class PickerButton extends ImageButton {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density = getResources().getDisplayMetrics().density;

        public PickerButton(EditText target, int ink) {
            super(target.getContext());
            setMinimumWidth(Math.round(44 * density));
            setMinimumHeight(Math.round(44 * density));
            setPadding(0, 0, 0, 0);
            setBackground(null);
            setStateListAnimator(null);
            setFocusable(true);
            setContentDescription("选择表情");
            // The field ink is the Paint, and the parameter ink is the colour applied to it.
            this.ink.setColor(ink);
            this.ink.setStrokeCap(Paint.Cap.ROUND);
            setOnClickListener(view -> { if (target.isEnabled()) showPicker(target.getContext(), target); });
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Moves the origin to the view's centre and scales by density, so the coordinates
            // below are in dp.
            int save = canvas.save();
            canvas.translate(getWidth() * .5f, getHeight() * .5f);
            canvas.scale(density, density);
            // Fades the face when disabled and dims it while pressed. A thicker stroke marks
            // keyboard focus, which applies only outside touch mode.
            ink.setAlpha(!isEnabled() ? 90 : isPressed() ? 165 : 255);
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(isFocused() && !isInTouchMode() ? 2.15f : 1.65f);
            // A face outline of radius 9.8dp, a smile arc from 25° sweeping 130°, then two filled
            // eyes.
            canvas.drawCircle(0, 0, 9.8f, ink);
            canvas.drawArc(-4.9f, -4.0f, 4.9f, 4.8f, 25, 130, false, ink);
            ink.setStyle(Paint.Style.FILL);
            canvas.drawCircle(-3.2f, -2.1f, 1.05f, ink);
            canvas.drawCircle(3.2f, -2.1f, 1.05f, ink);
            // Undoes the translate and scale so later drawing on this canvas is not affected.
            canvas.restoreToCount(save);
        }
    }
}
