/*
 * Draws a full-screen layered view: a painted pool table in the back, a layout that hosts the game
 * device in the middle, and a small blinking message bubble on top. The package-private methods
 * pass calls straight through: activity and closing go to the device, back requests go to the
 * supplier, and alert state goes to the bubble. onLayout places the bubble each time the layout
 * runs. Scene draws a fixed 420x724 design inside whatever size the view has. MessageAlert blinks
 * by reposting one runnable while its show and visibility conditions hold.
 */
package com.gardenex.community;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Objects;
import java.util.function.BooleanSupplier;

final class PoolFullscreenPreview extends FrameLayout {
    /**
     * Side of the square alert view in dp. At density 2, dp() turns this into 96 px.
     */
    private static final int FLOATING_TARGET_DP = 48;

    // Vertical center of the message alert as a fraction of the view height.
    private static final float MESSAGE_CENTER_Y = .75f;
    /**
     * Built in the constructor around the game layer. setGameActive and closeGame forward to it.
     */
    private final AndroidGameDevice device;
    private final MessageAlert messageAlert;
    private final BooleanSupplier onBackRequested;

    PoolFullscreenPreview(Context context, File saveFile, Runnable onMessageClick) {
        // Delegates with a back supplier that always returns false.
        this(context, saveFile, onMessageClick, () -> false);
    }

    PoolFullscreenPreview(Context context, File saveFile, Runnable onMessageClick,
                          BooleanSupplier onBackRequested) {
        super(context);
        // A null supplier fails here, when the view is built, and not at the first back request.
        this.onBackRequested = Objects.requireNonNull(onBackRequested);
        // Diagonal three-stop gradient, top-left to bottom-right, painted behind all children.
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF122D26, 0xFF081B19, 0xFF061211}));
        // setAccessibilityPaneTitle exists from API 28 (P). Older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setAccessibilityPaneTitle("桌球大师");
        }

        // The order of addView calls sets the drawing order: scene first, the game layer over it,
        // and the alert last, on top.
        addView(new Scene(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Host layout for the game device, drawn above the table scene.
        FrameLayout gameLayer = new FrameLayout(context);
        addView(gameLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The device gets the game layer as its host, along with the save file and a true flag.
        device = new AndroidGameDevice(gameLayer, saveFile, true);

        int size = dp(context, FLOATING_TARGET_DP);
        messageAlert = new MessageAlert(context, onMessageClick);
        // Gravity pins the alert to the top-left. Its real vertical position comes from
        // translationY in onLayout.
        addView(messageAlert, new LayoutParams(size, size, Gravity.TOP | Gravity.LEFT));
    }

    void setGameActive(boolean active) {
        device.setActive(active);
    }

    void closeGame() {
        device.close();
    }

    boolean onGameBackRequested() {
        return onBackRequested.getAsBoolean();
    }

    /**
     * Arguments pass through unchanged. On the bubble the third one only makes it blink when
     * visible is also true.
     */
    void setPrivateMessageAlert(boolean clickable, boolean visible, boolean animated) {
        messageAlert.setAlert(clickable, visible, animated);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // super.onLayout has just run, so the alert already has its laid-out height here.
        int size = messageAlert.getHeight();
        // Center the alert at MESSAGE_CENTER_Y of the height, kept inside the padding.
        float desiredTop = getHeight() * MESSAGE_CENTER_Y - size / 2f;
        // Example: view height 1000, alert 96, no padding. desiredTop = 750 - 48 = 702, the bottom
        // clamp is min(702, 904) = 702, and max(0, 702) = 702.
        float clampedTop = Math.min(desiredTop, getHeight() - getPaddingBottom() - size);
        // translationY is an offset from the laid-out top, so the alert's getTop is subtracted
        // from the target top. On a view too short for the alert plus padding, the max wins and
        // the alert sits at the top padding.
        messageAlert.setTranslationY(Math.max(getPaddingTop(), clampedTop) - messageAlert.getTop());
    }

    private static int dp(Context context, float value) {
        // Rounds to the nearest whole pixel.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Draws the static pool table behind the game layer. */
    private static final class Scene extends View {
        /**
         * Design-space size. Every coordinate in Scene uses these units and is scaled onto the
         * canvas.
         */
        private static final float WIDTH = 420f, HEIGHT = 724f;

        // Upper bound of the vertical scale relative to the uniform fit scale.
        private static final float MAX_VERTICAL_SCALE_RATIO = 1.22f;
        /**
         * Used to place the diamonds on the side rails.
         */
        private static final float RAIL_LEFT = 17f, RAIL_RIGHT = WIDTH - RAIL_LEFT;
        /**
         * Each row holds four x,y corners of a closed quadrilateral. The first two are the top and
         * bottom cushions; the rest are the side cushions, split around the middle pockets near y
         * 362.
         */
        private static final float[][] CUSHIONS = {
                new float[]{81, 59, 339, 59, 326, 73, 94, 73},
                new float[]{94, 651, 326, 651, 339, 665, 81, 665},
                new float[]{56, 83, 69, 95, 69, 330, 56, 343},
                new float[]{56, 381, 69, 394, 69, 629, 56, 641},
                new float[]{364, 83, 351, 95, 351, 330, 364, 343},
                new float[]{364, 381, 351, 394, 351, 629, 364, 641}
        };
        /**
         * Each entry is x, y and radius: corner pockets use 22, middle pockets 20.
         */
        private static final float[][] POCKETS = {
                {58, 62, 22}, {362, 62, 22}, {50, 362, 20}, {370, 362, 20}, {58, 662, 22},
                {362, 662, 22}
        };
        /**
         * The last ball has an empty label, so it gets no number disc and a dimmer highlight.
         */
        private static final Ball[] BALLS = {
                new Ball(184, 184, 12, 0xffffd366, 0xffe6a12d, 0xff744414, false, "1"),
                new Ball(205, 199, 12, 0xff69a3ee, 0xff2a61b2, 0xff102953, true, "10"),
                new Ball(182, 212, 12, 0xfff18d67, 0xffb74337, 0xff5c1a19, false, "3"),
                new Ball(227, 212, 12, 0xff786c72, 0xff2c282f, 0xff100f16, false, "8"),
                new Ball(204, 226, 12, 0xff94cba8, 0xff3a9975, 0xff114b38, true, "14"),
                new Ball(252, 239, 12, 0xfffadf90, 0xffe4ab48, 0xff76511a, true, "9"),
                new Ball(133, 299, 12, 0xffb991ca, 0xff80579d, 0xff3d2355, false, "4"),
                new Ball(218, 492, 12.5f, 0xfffffff8, 0xfff4e8cf, 0xff9da296, false, "")
        };

        /**
         * Every helper reuses this paint, path and bounds. Each draw must set its own color or
         * shader first, and color() and shader() clear each other's state.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF bounds = new RectF();
        /**
         * Shaders are built in design-space coordinates, so they follow the canvas scale.
         */
        private final Shader stageLight = new android.graphics.RadialGradient(183, 214, 465,
                new int[]{0xff30584b, 0xff122a24, 0xff081816},
                new float[]{0, .45f, 1}, Shader.TileMode.CLAMP);
        private final Shader rail = new android.graphics.LinearGradient(53, 19, 396, 709,
                new int[]{0xff805843, 0xff4c3025, 0xff35231f, 0xff241a18},
                new float[]{0, .26f, .64f, 1}, Shader.TileMode.CLAMP);
        private final Shader railTrim = new android.graphics.LinearGradient(20, 24, 386, 693,
                new int[]{0xffd4a278, 0xff825338, 0xff50372a, 0xff896448},
                null, Shader.TileMode.CLAMP);
        private final Shader felt = new android.graphics.RadialGradient(155, 165, 566,
                new int[]{0xff3d9c73, 0xff267d5a, 0xff1d654a, 0xff174a3a},
                new float[]{0, .38f, .78f, 1}, Shader.TileMode.CLAMP);
        private final Shader cushion = new android.graphics.LinearGradient(63, 62, 357, 664,
                new int[]{0xff53ad81, 0xff266c4d, 0xff174937},
                new float[]{0, .58f, 1}, Shader.TileMode.CLAMP);

        Scene(Context context) {
            super(context);
            // Purely painted, so accessibility services skip it.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Uniform fit scale. Example: an 840x1920 view gives min(840/420, 1920/724) = min(2,
            // 2.652) = 2.
            float scale = Math.min(getWidth() / WIDTH, getHeight() / HEIGHT);
            // A view with no size yet, before layout, draws nothing.
            if (scale <= 0f) return;

            // Allow a bounded vertical stretch; pockets and balls are scaled back
            // by verticalCompensation so they stay round.
            float yScale = Math.min(getHeight() / HEIGHT, scale * MAX_VERTICAL_SCALE_RATIO);
            // Continuing the example: yScale = min(2.652, 2 x 1.22 = 2.44) = 2.44, so compensation
            // = 2 / 2.44 ≈ 0.82. Since yScale x compensation = scale, compensated shapes end up
            // scaled evenly.
            float verticalCompensation = scale / yScale;
            // Centers the table: x = (840 - 840) / 2 = 0, and y = (1920 - 724 x 2.44) / 2 ≈ 76.7.
            float x = (getWidth() - WIDTH * scale) / 2f, y = (getHeight() - HEIGHT * yScale) / 2f;
            canvas.save();
            canvas.translate(x, y);
            canvas.scale(scale, yScale);

            // Drawn back to front. Each later layer covers the earlier ones.
            roundRect(canvas, 0, 4, WIDTH, HEIGHT - 3, 62, stageLight);
            drawRails(canvas);
            drawBed(canvas);
            drawCushions(canvas);
            drawPockets(canvas, verticalCompensation);
            drawCue(canvas);
            for (Ball ball : BALLS) {
                canvas.save();
                // Scales about each ball's own center, so its position keeps the stretch while its
                // shape stays circular.
                canvas.scale(1f, verticalCompensation, ball.x, ball.y);
                drawBall(canvas, ball);
                canvas.restore();
            }
            canvas.restore();
        }

        private void drawRails(Canvas canvas) {
            // Stacked round rects from outside in: two translucent shadows, a dark base, the rail,
            // its trim, the rail again, then two thin outline strokes.
            roundRect(canvas, 13, 25, 407, 720, 45, 0x3b030908);
            roundRect(canvas, 17, 21, WIDTH - 17, HEIGHT - 10, 43, 0x79040c0a);
            roundRect(canvas, 17, 19, WIDTH - 17, HEIGHT - 18, 41, 0xff211913);
            roundRect(canvas, 17, 12, WIDTH - 17, HEIGHT - 25, 41, rail);
            roundRect(canvas, 22, 16, WIDTH - 22, HEIGHT - 30, 36, railTrim);
            roundRect(canvas, 25, 19, WIDTH - 25, HEIGHT - 33, 34, rail);
            strokeRoundRect(canvas, 34, 28, WIDTH - 34, HEIGHT - 39, 30, 1f, 0x69512b21);
            strokeRoundRect(canvas, 46, 42, WIDTH - 46, HEIGHT - 48, 26, 1.3f, 0x5fb68a5f);
            // p runs 114, 176, … 610 in steps of 62. The test drops only 362, where the middle
            // pockets sit, leaving eight diamonds per side.
            for (int p = 114; p <= HEIGHT - 110; p += 62) {
                if (Math.abs(362 - p) > 27) {
                    diamond(canvas, RAIL_LEFT + 21, p);
                    diamond(canvas, RAIL_RIGHT - 21, p);
                }
            }
            // p runs 132, 171, 210, 249, 288, since 327 is past 289, giving five diamonds each on
            // the top and bottom rails.
            for (int p = 132; p <= WIDTH - 131; p += 39) {
                diamond(canvas, p, 33 + 1);
                diamond(canvas, p, HEIGHT - 44);
            }
        }

        private void drawBed(Canvas canvas) {
            roundRect(canvas, 46, 48, WIDTH - 46, HEIGHT - 48, 31, 0xff16281e);
            roundRect(canvas, 52, 53, WIDTH - 52, HEIGHT - 53, 28, felt);
            strokeRoundRect(canvas, 67, 69, WIDTH - 67, HEIGHT - 69, 13, 1.2f, 0x4d0d3d2d);
            // Head line at y 550. Two spots follow, on that line and near the top at y 172, both
            // centered at x 210.
            stroke(canvas, 71, 550, WIDTH - 71, 550, .9f, 0x496ac19a);
            color(0x8c8bd5ad);
            canvas.drawCircle(210, 550, 2, paint);
            canvas.drawCircle(210, 172, 2, paint);
            color(0x142df18f);
            // Fixed cloth grain lines.
            for (int i = 82; i <= HEIGHT - 83; i += 4) {
                // A fixed offset from 0 to 6 per row. For example, i = 82 gives 3034 % 7 = 3, so
                // the line starts at x 74. Rows repeat every 4 units up to 638, and each rises a
                // quarter unit toward the right.
                float shift = (i * 37) % 7;
                canvas.drawLine(71 + shift, i, WIDTH - 71, i + .25f, paint);
            }
        }

        private void drawCushions(Canvas canvas) {
            for (float[] points : CUSHIONS) {
                // Turns the corner pairs into a closed path. The reset on the first pair keeps
                // cushions from joining into one path.
                for (int i = 0; i < points.length; i += 2) {
                    if (i == 0) {
                        path.reset();
                        path.moveTo(points[0], points[1]);
                    } else path.lineTo(points[i], points[i + 1]);
                }
                path.close();
                canvas.save();
                // A shadow copy is drawn 3 units lower before the gradient fill.
                canvas.translate(0, 3);
                color(0x4e0c3427);
                canvas.drawPath(path, paint);
                canvas.restore();
                shader(cushion);
                canvas.drawPath(path, paint);
                // Light stroke along the first edge (corners 1 to 2) and dark stroke along the
                // third (corners 3 to 4).
                stroke(canvas, points[0], points[1], points[2], points[3], 1.05f, 0x946db88e);
                stroke(canvas, points[4], points[5], points[6], points[7], .9f, 0xa8135139);
            }
        }

        private void drawPockets(Canvas canvas, float verticalCompensation) {
            for (float[] pocket : POCKETS) {
                float x = pocket[0], y = pocket[1], r = pocket[2];
                canvas.save();
                // Scaling about the pocket center keeps pockets round.
                canvas.scale(1f, verticalCompensation, x, y);
                // Four circles per pocket: a soft shadow shifted down, a rim, and two darker
                // insets each a little lower, so the hole looks deep.
                color(0x7d101510);
                canvas.drawCircle(x, y + 2.5f, r + 1f, paint);
                color(0xff466352);
                canvas.drawCircle(x, y, r, paint);
                color(0xff13241b);
                canvas.drawCircle(x, y + .6f, r - 2, paint);
                color(0xff080f0d);
                canvas.drawCircle(x, y + 1.3f, r - 4, paint);
                // An arc inset 2 units, sweeping 107 degrees from 202 and passing straight up at
                // 270, lights the upper rim.
                bounds.set(x - r + 2, y - r + 2, x + r - 2, y + r - 2);
                color(0x6e779d81);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.3f);
                canvas.drawArc(bounds, 202, 107, false, paint);
                // Puts FILL back, since every later draw shares this paint.
                paint.setStyle(Paint.Style.FILL);
                canvas.restore();
            }
        }

        private void drawCue(Canvas canvas) {
            canvas.save();
            // The whole cue turns -24 degrees about its tip near (230, 513). A shadow goes first,
            // then the shaft, which tapers from 3 units wide at the tip to 9 at the butt.
            canvas.rotate(-24f, 230, 513);
            roundRect(canvas, 232, 517, 242.8f, 648, 3, 0x540c251c);
            path.reset();
            path.moveTo(228.5f, 512);
            path.lineTo(231.5f, 512);
            path.lineTo(234.5f, 642);
            path.quadTo(230, 645, 225.5f, 642);
            path.close();
            // The gradient runs across the shaft's width, giving it a rounded, lit look.
            shader(new android.graphics.LinearGradient(225, 547, 234.5f, 547,
                    new int[]{0xff7d4228, 0xffffe5ac, 0xffb16f39},
                    new float[]{0, .42f, 1}, Shader.TileMode.CLAMP));
            canvas.drawPath(path, paint);
            // Wrap at the butt end, with a highlight strip and two ring lines.
            roundRect(canvas, 226.3f, 607, 233.7f, 640, 2, 0xff513128);
            roundRect(canvas, 227.2f, 608, 230, 637, 1, 0xa2a86842);
            stroke(canvas, 226.5f, 613, 233.5f, 613, 1.3f, 0xffd7a462);
            stroke(canvas, 226, 635, 234, 635, 1.3f, 0xffba9057);
            // The tip: a light piece with a thin colored cap above it.
            roundRect(canvas, 228.4f, 511, 231.6f, 517, .7f, 0xfff3dab0);
            roundRect(canvas, 228.4f, 510, 231.6f, 512, .4f, 0xff78b8b0);
            canvas.restore();
        }

        private void drawBall(Canvas canvas, Ball ball) {
            float x = ball.x, y = ball.y, r = ball.radius;
            color(0x48091f16);
            // Shadow oval shifted right and down from the ball.
            bounds.set(x - .86f * r, y - .04f * r, x + 1.19f * r, y + 1.23f * r);
            canvas.drawOval(bounds, paint);
            shader(ball.surface);
            canvas.drawCircle(x, y, r, paint);
            if (ball.striped) {
                canvas.save();
                path.reset();
                path.addCircle(x, y, r, Path.Direction.CW);
                // The clip keeps the band inside the ball. The band is then tilted -17 degrees
                // about the center and drawn as a rectangle about one radius tall.
                canvas.clipPath(path);
                canvas.rotate(-17f, x, y);
                shader(ball.band);
                canvas.drawRect(x - r, y - .52f * r, x + r, y + .5f * r, paint);
                canvas.restore();
            }
            if (!ball.number.isEmpty()) {
                color(0xfff5eedf);
                // Number disc, slightly right and below center. One-digit labels use 5.4-unit text
                // and two-digit labels 4.5.
                canvas.drawCircle(x + 1.1f, y + 1, r * .34f, paint);
                color(0xff1c312f);
                paint.setTypeface(android.graphics.Typeface.create("sans-serif-medium",
                        android.graphics.Typeface.NORMAL));
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(ball.number.length() == 1 ? 5.4f : 4.5f);
                canvas.drawText(ball.number, x + 1.1f, y + 2.85f, paint);
            }
            // The cue ball's highlight is more transparent than the numbered balls'.
            color(ball.number.isEmpty() ? 0x9bffffff : 0xb4ffffff);
            bounds.set(x - .51f * r, y - .64f * r, x - .05f * r, y - .34f * r);
            canvas.drawOval(bounds, paint);
        }

        /**
         * A diamond 4.8 units wide and 6.2 tall, centered on (x, y).
         */
        private void diamond(Canvas canvas, float x, float y) {
            path.reset();
            path.moveTo(x, y - 3.1f);
            path.lineTo(x + 2.4f, y);
            path.lineTo(x, y + 3.1f);
            path.lineTo(x - 2.4f, y);
            path.close();
            color(0xa4d3af82);
            canvas.drawPath(path, paint);
        }

        private void stroke(Canvas canvas, float left, float top, float right, float bottom,
                            float width, int argb) {
            color(argb);
            paint.setStrokeWidth(width);
            canvas.drawLine(left, top, right, bottom, paint);
        }

        /**
         * Switches back to FILL after stroking, because the paint is shared.
         */
        private void strokeRoundRect(Canvas canvas, float left, float top, float right,
                                     float bottom, float radius, float width, int argb) {
            color(argb);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        private void roundRect(Canvas canvas, float left, float top, float right,
                               float bottom, float radius, int argb) {
            color(argb);
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
        }

        private void roundRect(Canvas canvas, float left, float top, float right, float bottom,
                               float radius, Shader shader) {
            shader(shader);
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
        }

        private void color(int argb) {
            // Clears any shader, so the plain color shows.
            paint.setShader(null);
            paint.setColor(argb);
        }

        private void shader(Shader shader) {
            // With a shader set, the paint color counts only for its alpha. Opaque white keeps the
            // shader at full strength.
            paint.setColor(Color.WHITE);
            paint.setShader(shader);
        }
    }

    /** Blinking private-message bubble shown over the game. */
    private static final class MessageAlert extends FrameLayout {
        /**
         * Time per phase, so one bright-and-dim cycle takes 880 ms.
         */
        private static final int BLINK_INTERVAL_MS = 440;
        // Left inset of the bubble glyph's outline.
        private static final int FULLSCREEN_EDGE_GAP_PX = 5;
        private static final float OUTLINE_WIDTH = .85f;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path bubble = new Path();
        private final RectF bubbleBounds = new RectF();
        /**
         * Kept as one instance, so removeCallbacks matches exactly what postDelayed queued.
         */
        private final Runnable blink = this::blinkStep;
        /**
         * alertVisible decides whether anything is drawn; animated is visible && motionAllowed;
         * brightPhase picks the fill color.
         */
        private boolean alertVisible, animated, brightPhase;

        MessageAlert(Context context, Runnable onClick) {
            super(context);
            setWillNotDraw(false);
            setContentDescription("游戏内消息");
            // Setting a listener makes the view clickable, so the next line turns that off until
            // setAlert enables it.
            setOnClickListener(ignored -> onClick.run());
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

            // Bubble glyph in a 24-unit box: a rounded body from x 2.5 to 21.5 and y 3 to 17.8,
            // with a tail down to the lower left.
            bubble.moveTo(2.5f, 7.4f);
            bubble.quadTo(2.5f, 3, 7, 3);
            bubble.lineTo(17, 3);
            bubble.quadTo(21.5f, 3, 21.5f, 7.4f);
            bubble.lineTo(21.5f, 13.4f);
            bubble.quadTo(21.5f, 17.8f, 17, 17.8f);
            bubble.lineTo(11, 17.8f);
            bubble.lineTo(5.7f, 21.5f);
            bubble.lineTo(6.3f, 17.6f);
            bubble.quadTo(2.5f, 16.9f, 2.5f, 13.4f);
            bubble.close();
            // Bounds are found once and used to place the glyph in onDraw.
            bubble.computeBounds(bubbleBounds, true);
        }

        private void setAlert(boolean clickable, boolean visible, boolean motionAllowed) {
            // Clickability, focus and accessibility importance change together, and only when
            // clickability actually changes.
            if (isClickable() != clickable) {
                // Only a clickable alert is exposed to accessibility services.
                setClickable(clickable);
                setFocusable(clickable);
                setImportantForAccessibility(clickable
                        ? IMPORTANT_FOR_ACCESSIBILITY_YES
                        : IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            boolean motion = visible && motionAllowed;
            // Returns early when nothing changed, so repeated calls do not restart the blink
            // timer.
            if (alertVisible == visible && animated == motion) return;
            alertVisible = visible;
            animated = motion;
            refreshBlink();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            refreshBlink();
        }

        @Override
        protected void onDetachedFromWindow() {
            removeCallbacks(blink);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            refreshBlink();
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            refreshBlink();
        }

        private void refreshBlink() {
            removeCallbacks(blink);
            // Any refresh clears the pending step, restarts on the bright phase if visible, and
            // repaints. It posts a new step only if blinking is allowed.
            brightPhase = alertVisible;
            invalidate();
            if (canBlink()) postDelayed(blink, BLINK_INTERVAL_MS);
        }

        private boolean canBlink() {
            // Blink only while the alert is shown, animated, attached and visible.
            return alertVisible && animated && isAttachedToWindow()
                    && getWindowVisibility() == VISIBLE && isShown();
        }

        private void blinkStep() {
            // Checks again, because the view can be hidden or detached between posts.
            if (!canBlink()) return;
            brightPhase = !brightPhase;
            invalidate();
            postDelayed(blink, BLINK_INTERVAL_MS);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!alertVisible) return;
            // Scale the 24-unit glyph to 25dp, anchor the outline's left edge at a
            // fixed inset and center it vertically.
            float size = dp(getContext(), 25f);
            // Example at density 2: size 50 and scale ≈ 2.083. The left bound is 2.5, so tx = 5 -
            // (2.5 - 0.425) x 2.083 ≈ 0.68. The vertical center is 12.25, so a 96 px view gives ty
            // ≈ 48 - 25.5 = 22.5.
            float scale = size / 24f;
            float tx = FULLSCREEN_EDGE_GAP_PX - (bubbleBounds.left - OUTLINE_WIDTH / 2f) * scale;
            float ty = getHeight() / 2f - bubbleBounds.centerY() * scale;
            canvas.save();
            canvas.translate(tx, ty);
            canvas.scale(scale, scale);
            canvas.save();
            // The shadow copy is shifted 1.25 glyph units down.
            canvas.translate(0, 1.25f);
            paint.setColor(0x85071016);
            canvas.drawPath(bubble, paint);
            canvas.restore();
            // Fill alternates between white and grey on each blink step. When not animated it
            // stays white.
            paint.setColor(brightPhase ? 0xffffffff : 0xffbdcbd1);
            canvas.drawPath(bubble, paint);
            paint.setColor(0xff59666b);
            paint.setStrokeWidth(OUTLINE_WIDTH);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(bubble, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff505d62);
            // Three dots across the middle of the bubble.
            canvas.drawCircle(8, 10.55f, 1.13f, paint);
            canvas.drawCircle(12, 10.55f, 1.13f, paint);
            canvas.drawCircle(16, 10.55f, 1.13f, paint);
            canvas.restore();
        }

        @Override
        public CharSequence getAccessibilityClassName() {
            // Reports itself to accessibility services as a button.
            return "android.widget.Button";
        }
    }

    private static final class Ball {
        final float x, y, radius;
        final boolean striped;
        final String number;
        final Shader surface, band;

        /**
         * The surface is a radial gradient centered up and left of the ball, with radius 1.52r.
         * For the first ball (r 12 at 184, 184) that is about (179.8, 179.4) with radius 18.24.
         */
        Ball(float x, float y, float radius, int lit, int mid, int shade, boolean striped,
             String number) {
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.striped = striped;
            this.number = number;
            int[] colors = {lit, mid, shade};
            float[] stops = {.02f, .52f, 1};
            // Striped balls get a cream surface, and their three colors go to the vertical band
            // gradient instead. Solid balls use the colors for the surface and have a null band.
            surface = new android.graphics.RadialGradient(x - .35f * radius, y - .38f * radius,
                    radius * 1.52f, striped ? new int[]{0xfffffcf0, 0xfff0e3c8, 0xff949080}
                    : colors, stops, Shader.TileMode.CLAMP);
            band = striped ? new android.graphics.LinearGradient(
                    x, y - .65f * radius, x, y + .64f * radius, colors, stops, Shader.TileMode.CLAMP)
                    : null;
        }
    }

}
