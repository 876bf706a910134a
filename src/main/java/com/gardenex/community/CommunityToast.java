/*
 * Shows a short text message as a styled TextView added straight into the decor view of a chosen
 * window. Both show overloads pass post a supplier that picks the target window later, on the main
 * thread, and a shared request counter lets only the newest queued message run. The notice held in
 * the shared weak reference is dismissed before a new one is added. Each notice recomputes its
 * margins on every global layout so it stays above the visible frame's insets, then fades and
 * removes itself after a timeout that accessibility settings can lengthen.
 */
package com.gardenex.community;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * A system-style message added to the decor view of the visible window.
 */
public final class CommunityToast {

    /**
     * Base display time in milliseconds, also passed to the accessibility manager as the default
     * it may lengthen.
     */
    private static final int SHORT_MS = 1850;
    private static final int FADE_MS = 160;
    /**
     * Views are created and removed only through this main-thread handler, or directly when
     * already on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Each accepted message takes the next number, and a queued show runs only if no later message
     * was accepted meanwhile, so a burst from background threads collapses to its last message.
     */
    private static final AtomicInteger REQUEST = new AtomicInteger();
    /**
     * Cleared when the referenced notice detaches, so it never outlives its window's view tree
     * through this field.
     */
    private static WeakReference<Notice> visible = new WeakReference<>(null);

    private CommunityToast() {
    }

    /** Shows over the activity's window, or the Community toast window of {@link MainActivity}. */
    public static void show(Context context, CharSequence message) {
        // Held weakly while the request waits in the main queue, so a pending message does not
        // keep the activity reachable.
        WeakReference<Context> source = new WeakReference<>(context);
        post(message, () -> {
            Activity activity = activityOf(source.get());
            // Contexts that unwrap to no activity, or to a finishing or destroyed one, give no
            // window, and the message is dropped.
            if (!isActive(activity)) return null;
            // MainActivity's separate toast window is used only when its decor is attached and
            // visible; otherwise the activity's own window is used.
            if (activity instanceof MainActivity) {
                Window toastWindow = ((MainActivity) activity).communityToastWindow();
                if (attachedDecor(toastWindow) != null) return toastWindow;
            }
            return activity.getWindow();
        });
    }

    /** Shows over a dialog's window while the dialog is showing. */
    public static void show(Dialog dialog, CharSequence message) {
        WeakReference<Dialog> source = new WeakReference<>(dialog);
        post(message, () -> {
            Dialog current = source.get();
            // A collected or no longer showing dialog gives null, which showInWindow ignores.
            return current != null && current.isShowing() ? current.getWindow() : null;
        });
    }

    private static void post(CharSequence message, Supplier<Window> target) {
        // Null and whitespace-only messages return before taking a request number, so they cannot
        // cancel an earlier pending message.
        String text = message == null ? "" : message.toString().trim();
        if (text.isEmpty()) return;
        int request = REQUEST.incrementAndGet();
        Runnable show = () -> {
            if (request != REQUEST.get()) return;
            showInWindow(target.get(), text);
        };
        // On the main thread the notice is shown at once, which keeps ordering with the caller's
        // own view changes.
        if (Looper.myLooper() == MAIN.getLooper()) show.run();
        else MAIN.post(show);
    }

    private static void showInWindow(Window window, String text) {
        FrameLayout decor = attachedDecor(window);
        if (decor == null) return;
        Activity activity = activityOf(window.getContext());
        // Windows whose context leads to no activity still get the notice; only a found but
        // finishing or destroyed activity stops it.
        if (activity != null && !isActive(activity)) return;
        // Bottom margin in dp: 70 for MainActivity's own window, 16 for any other activity's
        // window, 10 for any other window such as a dialog's.
        int bottomDp = activity != null && window == activity.getWindow()
                ? activity instanceof MainActivity ? 70 : 16 : 10;

        Notice current = visible.get();
        if (current != null) current.dismiss();

        Notice notice = new Notice(decor, bottomDp);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // Margins and max width are set before addView so the first layout already uses them;
        // later changes come through the global layout listener.
        notice.position(layout);
        visible = new WeakReference<>(notice);
        decor.addView(notice, layout);
        notice.setText(text);
        // Posted on the notice itself so removeCallbacks in onDetachedFromWindow cancels the timer
        // if the notice is removed early.
        notice.postDelayed(notice.expire, notice.duration());
    }

    private static FrameLayout attachedDecor(Window window) {
        View decor = window == null ? null : window.peekDecorView();
        return decor instanceof FrameLayout && decor.isAttachedToWindow()
                && decor.getWindowVisibility() == View.VISIBLE
                ? (FrameLayout) decor : null;
    }

    private static Activity activityOf(Context context) {
        // Walks the wrapper chain until an Activity appears; a base that is the context itself
        // ends the walk instead of looping, and a chain ending without an activity yields null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break;
            context = base;
        }
        return null;
    }

    private static boolean isActive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static final class Notice extends TextView {

        private final FrameLayout decor;
        private final int bottomDp;
        private final Rect visibleFrame = new Rect();
        private final int[] position = new int[2];
        private final ViewTreeObserver.OnGlobalLayoutListener followWindow = this::position;
        /**
         * Fades out, then dismiss removes the view; if it was already removed, dismiss does
         * nothing.
         */
        private final Runnable expire = () -> animate().alpha(0f)
                .setDuration(FADE_MS).withEndAction(this::dismiss).start();

        Notice(FrameLayout decor, int bottomDp) {
            super(decor.getContext());
            this.decor = decor;
            this.bottomDp = bottomDp;
            setGravity(Gravity.CENTER);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            setTextColor(0xFFF2F7FF);
            setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            setMaxLines(3);
            setEllipsize(TextUtils.TruncateAt.END);
            setPadding(dp(14), dp(7), dp(14), dp(7));
            setMinHeight(dp(34));
            setClickable(false);
            setLongClickable(false);
            setFocusable(false);
            setTextIsSelectable(false);
            setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            setElevation(dp(6));

            GradientDrawable background = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF2B5584, 0xFF193858, 0xFF142D4C});
            background.setCornerRadius(dp(12));
            background.setStroke(Math.max(1, dp(1)), 0xB479ABD7);
            setBackground(background);
        }

        /**
         * From Android 10 the system's recommended timeout for text content is used with 1850 ms
         * as base; older versions give 3500 ms while touch exploration is on.
         */
        private int duration() {
            AccessibilityManager manager = getContext()
                    .getSystemService(AccessibilityManager.class);
            if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return manager.getRecommendedTimeoutMillis(
                        SHORT_MS, AccessibilityManager.FLAG_CONTENT_TEXT);
            }
            return manager != null && manager.isTouchExplorationEnabled()
                    ? 3500 : SHORT_MS;
        }

        /**
         * Runs on every global layout; setLayoutParams is called only when the left or bottom
         * margin changed, because it requests another layout that would fire this listener again.
         */
        private void position() {
            if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) return;
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) getLayoutParams();
            int leftMargin = params.leftMargin;
            int bottomMargin = params.bottomMargin;
            position(params);
            if (leftMargin != params.leftMargin
                    || bottomMargin != params.bottomMargin) {
                setLayoutParams(params);
            }
        }

        private void position(FrameLayout.LayoutParams layout) {
            int side = 0;
            int bottomInset = 0;
            // Both the visible frame and the decor location are in screen coordinates, so their
            // differences give the insets covering the decor.
            decor.getWindowVisibleDisplayFrame(visibleFrame);
            decor.getLocationOnScreen(position);
            // Before the decor is measured its width is 0, so the screen width stands in.
            int decorWidth = decor.getWidth() > 0
                    ? decor.getWidth() : getResources().getDisplayMetrics().widthPixels;
            int decorHeight = decor.getHeight();
            if (!visibleFrame.isEmpty()) {
                // Side inset is the larger overlap past the frame's left or right edge; decor at x
                // 0 with width 1080 and frame right 1000 gives 80 px.
                side = Math.max(0, Math.max(visibleFrame.left - position[0],
                        position[0] + decorWidth - visibleFrame.right));
                // Bottom inset is how far the decor extends below the frame; decor at y 0, height
                // 2400, frame bottom 1500 (a keyboard open) gives 900 px, lifting the notice above
                // it.
                bottomInset = Math.max(0,
                        position[1] + decorHeight - visibleFrame.bottom);
            }
            layout.leftMargin = layout.rightMargin = side + dp(12);
            layout.bottomMargin = bottomInset + dp(bottomDp);
            // Keeps at least 44 dp above the notice; a 600 px decor at density 2 caps the bottom
            // margin at 512 px.
            if (decorHeight > 0) {
                layout.bottomMargin = Math.min(layout.bottomMargin,
                        Math.max(0, decorHeight - dp(44)));
            }
            // At most 300 dp wide and within both margins, never under 1 px; at density 2, width
            // 540 px and margins 24 px gives min(600, 492) = 492 px.
            int width = Math.max(1, Math.min(dp(300),
                    decorWidth - layout.leftMargin * 2));
            if (getMaxWidth() != width) setMaxWidth(width);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnGlobalLayoutListener(followWindow);
        }

        @Override
        protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnGlobalLayoutListener(followWindow);
            removeCallbacks(expire);
            animate().cancel();
            // Cleared only if it still points at this notice, so a newer notice's reference
            // survives the old one's removal.
            if (visible.get() == this) visible.clear();
            super.onDetachedFromWindow();
        }

        private void dismiss() {
            if (getParent() == decor) decor.removeView(this);
        }

        private int dp(int value) {
            // Converts dp to pixels with the current density, rounded to the nearest pixel.
            return Math.round(value * getResources().getDisplayMetrics().density);
        }
    }
}
