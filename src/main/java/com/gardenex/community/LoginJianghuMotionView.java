/*
 * Animates four wind-swayed crops of a source image, eight drifting leaves and two columns of
 * vertical text over a 1440×960 artboard. The canvas is fitted to cover the view using the
 * source's own size, then rescaled so artboard coordinates land on that covered area. Wind patches
 * and leaves are drawn only while playing, which needs the view attached, visible and animators
 * enabled. The text is drawn on every frame. A null source yields no wind patches, and the
 * artboard size is used for fitting. Play time is banked across pauses, as in the hero view.
 */
package com.gardenex.community;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

final class LoginJianghuMotionView extends View {
    private static final long FRAME_DELAY_MS = 32L;
    private static final float ART_WIDTH = 1440f;
    private static final float ART_HEIGHT = 960f;

    /**
     * Two text columns, each drawn one character per row; every escape is one UTF-16 unit, so one
     * index step is one glyph.
     */
    private static final String[] VERSE = {
            "\u6b32\u4e70\u6842\u82b1\u540c\u8f7d\u9152",
            "\u7ec8\u4e0d\u4f3c\u5c11\u5e74\u6e38"
    };

    private final WindPatch[] wind;
    private final float sourceWidth;
    private final float sourceHeight;
    private final Paint versePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * Read once in the constructor after the text size and typeface are set, since drawVerse
     * centres glyphs with it.
     */
    private final Paint.FontMetrics verseMetrics = new Paint.FontMetrics();
    private final Paint leafPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint meshPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Leaf and maple outlines are unit shapes spanning x from -1 to 1; drawDriftingLeaves sizes
     * them with the canvas scale.
     */
    private final Path leaf = new Path();
    private final Path maple = new Path();

    private long playStartedAt;
    private long elapsedBeforePlay;
    private boolean playing;
    private boolean visibleInWindow;

    LoginJianghuMotionView(Context context, Bitmap source) {
        super(context);
        // Falls back to artboard size, so a missing bitmap still gives a valid fit.
        sourceWidth = source == null ? ART_WIDTH : source.getWidth();
        sourceHeight = source == null ? ART_HEIGHT : source.getHeight();
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        versePaint.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        versePaint.setTextAlign(Paint.Align.CENTER);
        versePaint.setTextSize(42f);
        versePaint.setColor(0xfff7e6c9);
        versePaint.setShadowLayer(2.4f, 0f, 1.2f, 0xba382d41);
        versePaint.getFontMetrics(verseMetrics);
        leaf.moveTo(-1f, 0f);
        leaf.cubicTo(-.5f, -.51f, .57f, -.5f, 1f, -.06f);
        leaf.cubicTo(.49f, .27f, -.22f, .53f, -1f, 0f);
        leaf.close();
        maple.moveTo(-1f, 0f);
        maple.lineTo(-.46f, -.06f);
        maple.lineTo(-.56f, -.48f);
        maple.lineTo(-.17f, -.35f);
        maple.lineTo(.07f, -.82f);
        maple.lineTo(.26f, -.37f);
        maple.lineTo(.86f, -.44f);
        maple.lineTo(.63f, -.04f);
        maple.lineTo(.93f, .22f);
        maple.lineTo(.38f, .26f);
        maple.lineTo(.2f, .62f);
        maple.lineTo(-.16f, .32f);
        maple.lineTo(-.56f, .47f);
        maple.lineTo(-.42f, .1f);
        maple.close();
        leafPaint.setStrokeCap(Paint.Cap.ROUND);
        // Crop rectangles, wind-field centres and radii are in artboard units; each WindPatch
        // converts them to source pixels itself.
        wind = source == null ? new WindPatch[0] : new WindPatch[]{
                new WindPatch(source, 72, 452, 288, 725, 180, 532, 105, 118, 11.5f, .4f),
                new WindPatch(source, 265, 546, 625, 800, 425, 636, 170, 109, 11f, .8f),
                new WindPatch(source, 1050, 365, 1266, 517, 1174, 431, 104, 67, 10.8f, 1.2f),
                new WindPatch(source, 1165, 518, 1435, 792, 1282, 620, 128, 108, 10.8f, 2.1f)
        };
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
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
        // Cleared first so the state check below stops playback regardless of what
        // isAttachedToWindow returns during detach.
        visibleInWindow = false;
        updatePlayback();
        super.onDetachedFromWindow();
    }

    private void updatePlayback() {
        boolean shouldPlay = visibleInWindow && isAttachedToWindow() && animationsEnabled();
        if (shouldPlay == playing) return;
        long now = SystemClock.uptimeMillis();
        // When stopping, the just-ended span is banked into elapsedBeforePlay so the next start
        // continues from there.
        if (shouldPlay) playStartedAt = now;
        else elapsedBeforePlay += now - playStartedAt;
        playing = shouldPlay;
        invalidate();
    }

    private boolean animationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return ValueAnimator.areAnimatorsEnabled();
        // Pre-API-26 check reads the global duration scale, defaulting to 1, and treats 0 as
        // animations off.
        return Settings.Global.getFloat(getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0 || getHeight() == 0) return;
        // Cover scale from the source size; a 720×480 source in a 1080×1920 view gives max(1.5, 4)
        // = 4.
        float scale = Math.max(getWidth() / sourceWidth, getHeight() / sourceHeight);
        int restore = canvas.save();
        canvas.translate(Math.round((getWidth() - sourceWidth * scale) * .5f),
                Math.round((getHeight() - sourceHeight * scale) * .5f));
        // Maps artboard units onto the covered source area; in that example 720 * 4 / 1440 = 2 on
        // both axes.
        canvas.scale(sourceWidth * scale / ART_WIDTH, sourceHeight * scale / ART_HEIGHT);
        // Wind and leaves are skipped entirely while paused; only the text is drawn then.
        if (playing) {
            float seconds = (elapsedBeforePlay + SystemClock.uptimeMillis() - playStartedAt) / 1000f;
            for (WindPatch patch : wind) patch.draw(canvas, meshPaint, seconds);
            drawDriftingLeaves(canvas, seconds);
            postInvalidateDelayed(FRAME_DELAY_MS);
        }
        drawVerse(canvas);
        canvas.restoreToCount(restore);
    }

    private void drawVerse(Canvas canvas) {
        // Ascent is negative, so subtracting half of ascent plus descent places each glyph's
        // visual middle on y = 210.
        float center = 210f - (verseMetrics.ascent + verseMetrics.descent) * .5f;
        for (int column = 0; column < VERSE.length; column++) {
            String text = VERSE[column];
            // Columns run right to left: the first at x 584, the second at x 500.
            float x = 584f - column * 84f;
            // The second column starts two rows (106 units) lower than the first.
            float start = center + column * 2f * 53f;
            for (int row = 0; row < text.length(); row++) {
                // Each character is its own drawText call with its own baseline, which stacks the
                // text vertically.
                canvas.drawText(text, row, row + 1, x, start + row * 53f, versePaint);
            }
        }
    }

    private void drawDriftingLeaves(Canvas canvas, float seconds) {
        for (int i = 0; i < 8; i++) {
            float rhythm = 1.83f * i;
            // Cycle lengths are 7.2, 8.35, 9.5 and 10.65 s, and rhythm offsets each leaf's start
            // by 1.83 s, so leaves do not move together.
            float cycle = 7.2f + (i % 4) * 1.15f;
            float phase = (seconds + rhythm) % cycle;
            float progress = phase / cycle;
            float sway = (float) Math.sin((seconds + rhythm) * 1.72f + .73f * i);
            // Leaves start in three lanes 294 apart and travel 286 to 472 units right per cycle,
            // with sway adding up to ±13.
            float x = 178f + (i % 3) * 294f + (286f + (i % 4) * 62f) * progress + sway * 13f;
            float y = 170f + i * 50f + progress * 77f + sway * 12f;
            // Fades in over the first ninth of a cycle and out over the last; progress 0.05 gives
            // smoothStep(0.45) ≈ 0.425.
            float emerge = smoothStep(Math.min(1f, Math.min(progress, 1f - progress) * 9f));
            // Leaves inside this box, which contains both text columns, are dimmed to 38%.
            if (x > 363f && x < 662f && y > 177f && y < 553f) emerge *= .38f;
            float scale = 5.6f + (i % 3) * 2.1f;
            int restore = canvas.save();
            canvas.translate(x, y);
            canvas.rotate(i * 17f + progress * 52f + sway * 43f);
            // Sizes are 5.6, 7.7 or 9.8, and the height is squashed to 53% to 78% as the sway
            // grows.
            canvas.scale(scale, scale * (.53f + Math.abs(sway) * .25f));
            leafPaint.setStyle(Paint.Style.FILL);
            // Leaves 0, 3 and 6 use the maple outline and colour; the rest use the plain leaf.
            boolean isMaple = i % 3 == 0;
            leafPaint.setColor(isMaple ? 0xffe39a61 : 0xffefc374);
            // setAlpha comes after setColor because setColor replaces the alpha too.
            leafPaint.setAlpha(Math.round(178f * emerge));
            canvas.drawPath(isMaple ? maple : leaf, leafPaint);
            leafPaint.setStyle(Paint.Style.STROKE);
            // The stroke is in unit shape space, so a 0.1 width becomes about 0.56 to 0.98
            // artboard units after scaling.
            leafPaint.setStrokeWidth(.1f);
            leafPaint.setColor(0xff75492d);
            leafPaint.setAlpha(Math.round(140f * emerge));
            canvas.drawLine(-.9f, 0f, .72f, -.02f, leafPaint);
            canvas.restoreToCount(restore);
        }
    }

    private static float smoothStep(float value) {
        // Clamps to 0 to 1, then applies 3x² − 2x³, which is flat at both ends; 0.5 maps to 0.5.
        float clamped = Math.max(0f, Math.min(1f, value));
        return clamped * clamped * (3f - 2f * clamped);
    }

    private static final class WindPatch {
        /**
         * 16×12 cells give 17×13 = 221 mesh vertices, as drawBitmapMesh requires.
         */
        private static final int COLUMNS = 16;
        private static final int ROWS = 12;
        private static final int VERTEX_COUNT = (COLUMNS + 1) * (ROWS + 1);

        private final Bitmap bitmap;
        /**
         * Rest positions of the vertices as x,y pairs in artboard units; moving is rewritten from
         * them on every frame.
         */
        private final float[] still = new float[VERTEX_COUNT * 2];
        private final float[] moving = new float[VERTEX_COUNT * 2];
        private final float[] horizontalWind = new float[VERTEX_COUNT];
        private final float[] delayedWind = new float[VERTEX_COUNT];
        private final float phase;

        WindPatch(Bitmap source, int left, int top, int right, int bottom, float fieldX, float fieldY,
                  float fieldRadiusX, float fieldRadiusY, float amplitude, float phase) {
            this.phase = phase;
            float xScale = source.getWidth() / ART_WIDTH;
            float yScale = source.getHeight() / ART_HEIGHT;
            int cropLeft = Math.round(left * xScale);
            int cropTop = Math.round(top * yScale);
            // Rounding could make a crop empty, so width and height are kept at least 1 pixel.
            int cropRight = Math.max(cropLeft + 1, Math.round(right * xScale));
            int cropBottom = Math.max(cropTop + 1, Math.round(bottom * yScale));
            bitmap = Bitmap.createBitmap(source, cropLeft, cropTop, cropRight - cropLeft, cropBottom - cropTop);
            // Converts the rounded pixel crop back to artboard units so the mesh covers exactly
            // the pixels that were cut.
            float localLeft = cropLeft / xScale;
            float localTop = cropTop / yScale;
            float width = bitmap.getWidth() / xScale;
            float height = bitmap.getHeight() / yScale;
            int vertex = 0;
            for (int row = 0; row <= ROWS; row++) {
                float ny = row / (float) ROWS;
                float y = localTop + height * ny;
                for (int column = 0; column <= COLUMNS; column++) {
                    float nx = column / (float) COLUMNS;
                    float x = localLeft + width * nx;
                    still[vertex * 2] = x;
                    still[vertex * 2 + 1] = y;
                    float dx = (x - fieldX) / fieldRadiusX;
                    float dy = (y - fieldY) / fieldRadiusY;
                    // Distance in 0 to 0.5 from the patch border; it is 0 on border vertices.
                    float edge = Math.min(Math.min(nx, 1f - nx), Math.min(ny, 1f - ny));
                    // Elliptic falloff is zero outside the field ellipse, and smoothStep(edge * 7)
                    // is zero on the border, so edge vertices never move and the crop's seams stay
                    // in place.
                    float influence = smoothStep(1f - dx * dx - dy * dy) * amplitude * smoothStep(edge * 7f);
                    // Direction varies smoothly across the grid, so neighbouring vertices sway
                    // slightly out of step.
                    double orientation = nx * 1.15f + ny * .48f;
                    horizontalWind[vertex] = (float) Math.cos(orientation) * influence;
                    delayedWind[vertex] = (float) Math.sin(orientation) * influence;
                    vertex++;
                }
            }
        }

        void draw(Canvas canvas, Paint paint, float seconds) {
            // At zero time every offset is skipped and nothing is drawn.
            if (seconds <= 0f) return;
            float motionPhase = seconds * 2.1f + phase;
            // Pulse ranges from 0.48 to 1.0, so the gusts wax and wane.
            float pulse = (float) Math.sin(seconds * .83f + phase) * .26f + .74f;
            // Ramps in over about 0.45 s (1 / 2.2) of play so motion does not jump at start.
            float strength = smoothStep(seconds * 2.2f) * pulse;
            float primary = (float) Math.sin(motionPhase) * strength;
            float secondary = (float) Math.cos(motionPhase) * strength;
            for (int i = 0; i < VERTEX_COUNT; i++) {
                // Rotates each vertex's wind pair by the motion phase, so vertices trace ellipses.
                moving[i * 2] = still[i * 2] + horizontalWind[i] * primary - delayedWind[i] * secondary;
                // Vertical motion is a fifth of the horizontal.
                moving[i * 2 + 1] = still[i * 2 + 1] + (horizontalWind[i] * secondary + delayedWind[i] * primary) * .2f;
            }
            // The mesh is in artboard units because the canvas is already scaled, so the cropped
            // pixels stretch to fit it.
            canvas.drawBitmapMesh(bitmap, COLUMNS, ROWS, moving, 0, null, 0, paint);
        }
    }
}
