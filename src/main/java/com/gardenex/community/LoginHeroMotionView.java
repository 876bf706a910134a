/*
 * Draws an animated scene over a fixed 1440×960 artboard that is scaled to cover the view and
 * centred, cropping whichever axis overflows. Each frame draws the foliage, then the waterfalls,
 * then the flying creatures, all driven by one elapsed-seconds value. Playback runs only while the
 * view is attached, visible and system animations are on. Elapsed time is banked whenever playback
 * stops, so motion resumes where it froze. While playing, each onDraw schedules the next redraw,
 * and the loop ends on the first frame after playback stops.
 */
package com.gardenex.community;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

/**
 * Marked not important for accessibility in the constructor, so it adds nothing to the
 * accessibility tree.
 */
final class LoginHeroMotionView extends View {
    /**
     * A 32 ms redraw delay gives roughly 31 frames per second at most.
     */
    private static final long FRAME_DELAY_MS = 32L;
    /**
     * All foliage, waterfall and creature coordinates are in this artboard space, not view pixels.
     */
    private static final float ART_WIDTH = 1440f;
    private static final float ART_HEIGHT = 960f;

    private final LoginHeroFoliage foliage;
    private final LoginFlyingCreatures creatures;
    /**
     * Arguments are topX, topY, bottomX, bottomY, topHalfWidth, bottomHalfWidth, speed in artboard
     * units per second, streak count, and whether mist pulses at the foot.
     */
    private final Waterfall[] waterfalls = {
            new Waterfall(675, 595, 676, 751, 13, 13, 118, 10, true),
            new Waterfall(695, 594, 692, 735, 8, 8, 131, 6, false),
            new Waterfall(694, 548, 690, 587, 12, 10, 73, 6, false),
            new Waterfall(1073, 414, 1072, 506, 9, 7, 88, 6, true),
            new Waterfall(1154, 282, 1153, 351, 11, 9, 78, 5, false),
            new Waterfall(703, 335, 705, 392, 6, 5, 65, 4, false),
            new Waterfall(1190, 755, 1185, 881, 13, 10, 120, 7, true)
    };

    private final Paint waterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mistPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix streakTransform = new Matrix();
    /**
     * A unit-height vertical gradient with transparent ends, so each streak fades in and out;
     * drawWaterfall stretches it onto each streak through its local matrix.
     */
    private final LinearGradient streak = new LinearGradient(0, 0, 0, 1,
            new int[]{0x00b2f9ff, 0x9fb2f9ff, 0xdfe6ffff, 0x00a9f5ff},
            new float[]{0f, 0.32f, 0.76f, 1f}, Shader.TileMode.CLAMP);
    /**
     * Start of the current play span in uptime milliseconds; only meaningful while playing is
     * true.
     */
    private long playStartedAt;
    /**
     * Milliseconds banked from earlier play spans, so a pause freezes the picture instead of
     * resetting it.
     */
    private long elapsedBeforePlay;
    private boolean playing;
    private boolean visibleInWindow;

    LoginHeroMotionView(Context context, Bitmap heroArt) {
        super(context);
        foliage = new LoginHeroFoliage(heroArt);
        creatures = new LoginFlyingCreatures();
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        waterPaint.setStrokeCap(Paint.Cap.ROUND);
        waterPaint.setShader(streak);
        // A radius-1 gradient around the origin; drawWaterfall scales the canvas to stretch it
        // into the mist ellipse.
        mistPaint.setShader(new RadialGradient(0, 0, 1, 0x60b1f1fc, 0x00b1f1fc, Shader.TileMode.CLAMP));
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Stores visibility for updatePlayback to combine with attachment and the animator
        // setting.
        visibleInWindow = isVisible;
        updatePlayback();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updatePlayback();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before updatePlayback so shouldPlay is false even if the view still reports
        // itself attached during this callback.
        visibleInWindow = false;
        updatePlayback();
        super.onDetachedFromWindow();
    }

    private void updatePlayback() {
        boolean shouldPlay = visibleInWindow && isAttachedToWindow() && animationsEnabled();
        // Returns when the state is unchanged, so repeated callbacks neither restart the clock nor
        // bank time twice.
        if (shouldPlay == playing) return;
        long now = SystemClock.uptimeMillis();
        if (shouldPlay) {
            playStartedAt = now;
        } else {
            // Banks the span just ended; with playStartedAt at 1000 and now at 4000, 3000 ms are
            // added.
            elapsedBeforePlay += now - playStartedAt;
        }
        playing = shouldPlay;
        // Redraws now, which restarts the frame loop when playing or paints one frozen frame when
        // pausing.
        invalidate();
    }

    private boolean animationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return ValueAnimator.areAnimatorsEnabled();
        // Before API 26 the global duration scale is read, defaulting to 1 when unset, and a scale
        // of 0 counts as disabled.
        float scale = Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        return scale > 0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0 || getHeight() == 0) return;
        // While paused only banked time counts, so each redraw shows the same frame.
        long totalMillis = elapsedBeforePlay + (playing ? SystemClock.uptimeMillis() - playStartedAt : 0);
        float elapsed = totalMillis / 1000f;
        // The larger ratio makes the art cover the view; a 1080×1920 view gives max(0.75, 2.0) =
        // 2.0, a 2880×1920 image.
        float scale = Math.max(getWidth() / ART_WIDTH, getHeight() / ART_HEIGHT);
        int restore = canvas.save();
        // Centres the scaled art; in that example x shifts by round((1080 - 2880) / 2) = -900 and
        // y by 0.
        canvas.translate(Math.round((getWidth() - ART_WIDTH * scale) / 2f), Math.round((getHeight() - ART_HEIGHT * scale) / 2f));
        canvas.scale(scale, scale);
        foliage.draw(canvas, elapsed);
        for (Waterfall waterfall : waterfalls) drawWaterfall(canvas, waterfall, elapsed);
        creatures.draw(canvas, elapsed);
        canvas.restoreToCount(restore);
        // Only a playing view schedules another frame.
        if (playing) postInvalidateDelayed(FRAME_DELAY_MS);
    }

    private void drawWaterfall(Canvas canvas, Waterfall waterfall, float elapsed) {
        int restore = canvas.save();
        // Clips streaks to the waterfall's trapezoid so they cannot spill past its edges.
        canvas.clipPath(waterfall.mask);
        float height = waterfall.bottomY - waterfall.topY;
        for (int i = 0; i < waterfall.threads; i++) {
            // Lane is the thread's place across the fall, -1 at the left edge to +1 at the right
            // after the next line. With 13 threads, thread 1 takes slot 7, giving lane
            // (7.5/13)*2-1 ≈ 0.15. A count that 7 divides steps by 1, so its threads still take
            // every slot.
            int stride = waterfall.threads % 7 == 0 ? 1 : 7;
            float lane = (((i * stride) % waterfall.threads) + 0.5f) / waterfall.threads;
            lane = lane * 2f - 1f;
            // Speeds cycle through 0.87, 0.95, 1.03 and 1.11 of the fall's speed, so neighbouring
            // threads drift apart.
            float speed = waterfall.speed * (0.87f + (i % 4) * 0.08f);
            // Streak length is 20, 28, 36 or 44, capped at 68% of the fall; the first fall is 156
            // tall, so its cap of about 106 never applies.
            float streakHeight = Math.min(height * 0.68f, 20f + (i % 4) * 8f);
            float span = height + streakHeight;
            // The modulo wraps each streak from just above topY to just past bottomY, and i * 31
            // staggers threads; first fall, thread 0, 2 s: 102.66 * 2 = 205.32, mod 176 = 29.32,
            // top = 575 + 29.32 = 604.32.
            float top = waterfall.topY - streakHeight + ((speed * elapsed + i * 31f) % span);
            float startX = waterfall.flowX(top, lane);
            float bottom = top + streakHeight;
            float endX = waterfall.flowX(bottom, lane);
            // Scaling then translating the unit gradient lines it up exactly with this streak's
            // top and length.
            streakTransform.setScale(1f, streakHeight);
            streakTransform.postTranslate(0f, top);
            streak.setLocalMatrix(streakTransform);
            // Width cycles 1.5, 2.35, 3.2 and alpha cycles 134, 158, 182, 206, so threads differ
            // in weight.
            waterPaint.setStrokeWidth(1.5f + (i % 3) * 0.85f);
            waterPaint.setAlpha(134 + (i % 4) * 24);
            canvas.drawLine(startX, top, endX, bottom, waterPaint);
        }
        // Restores before the mist so the ellipse is not clipped to the fall.
        canvas.restoreToCount(restore);
        if (waterfall.mist) {
            // Mixing in bottomX gives each misty fall its own pulse phase.
            float pulse = (float) Math.sin(elapsed * 1.45f + waterfall.bottomX * 0.03f);
            int mistRestore = canvas.save();
            canvas.translate(waterfall.bottomX + pulse * 4f, waterfall.bottomY - 3f);
            // Stretches the unit circle to twice the bottom half-width (±25%) across and 9 to 15
            // units tall.
            canvas.scale(waterfall.bottomHalfWidth * (2f + pulse * 0.25f), 12f + pulse * 3f);
            canvas.drawCircle(0, 0, 1, mistPaint);
            canvas.restoreToCount(mistRestore);
        }
    }

    private static final class Waterfall {
        /**
         * A closed trapezoid from the top edge to the bottom edge in artboard units, built once
         * and reused as the clip.
         */
        final Path mask = new Path();
        final float topX, topY, bottomX, bottomY, topHalfWidth, bottomHalfWidth, speed;
        final int threads;
        final boolean mist;

        Waterfall(float topX, float topY, float bottomX, float bottomY, float topHalfWidth, float bottomHalfWidth,
                float speed, int threads, boolean mist) {
            this.topX = topX;
            this.topY = topY;
            this.bottomX = bottomX;
            this.bottomY = bottomY;
            this.topHalfWidth = topHalfWidth;
            this.bottomHalfWidth = bottomHalfWidth;
            this.speed = speed;
            this.threads = threads;
            this.mist = mist;
            mask.moveTo(topX - topHalfWidth, topY);
            mask.lineTo(topX + topHalfWidth, topY);
            mask.lineTo(bottomX + bottomHalfWidth, bottomY);
            mask.lineTo(bottomX - bottomHalfWidth, bottomY);
            mask.close();
        }

        float flowX(float y, float lane) {
            // t is 0 at topY and 1 at bottomY; streaks reaching above or below give t outside 0 to
            // 1, and the line is extrapolated.
            float t = (y - topY) / (bottomY - topY);
            // Interpolates both centre and half-width; first fall at y 673 gives t 0.5, centre
            // 675.5, half-width 13, so lane 1 returns 688.5.
            return topX + (bottomX - topX) * t + lane * (topHalfWidth + (bottomHalfWidth - topHalfWidth) * t);
        }
    }
}
