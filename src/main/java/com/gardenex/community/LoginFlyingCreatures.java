/*
 * Animates two pterosaurs crossing the login screen, driven only by the elapsed seconds passed to
 * draw. Each creature's position, size and fade come from a looping phase, and drawPterosaur then
 * sets a canvas transform and draws two wings, the body and a separately tilted head. Body, head
 * and beak paths are built once in local coordinates, while the wing paths are rebuilt every frame
 * from moving joint positions. One Paint is shared by every fill and stroke, so each helper sets
 * every field it relies on before drawing.
 */
package com.gardenex.community;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/** Draws two animated pterosaur silhouettes for the login screen using vector paths. */
final class LoginFlyingCreatures {
    private static final double TWO_PI = Math.PI * 2.0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wing = new Path();
    private final Path wingLeadingEdge = new Path();
    private final Path wingBones = new Path();
    private final Path body = new Path();
    private final Path head = new Path();
    private final Path beakLine = new Path();

    LoginFlyingCreatures() {
        // Shapes are in local coordinates; each creature is translated and scaled when drawn.
        body.moveTo(-23f, 2f);
        body.cubicTo(-18f, -2f, -13f, -7f, -1f, -7f);
        body.cubicTo(9f, -6f, 17f, -9f, 23f, -13f);
        body.quadTo(29f, -17f, 34f, -19f);
        body.lineTo(36f, -13f);
        body.quadTo(31f, -11f, 26f, -8f);
        body.cubicTo(16f, -2f, 12f, 5f, 2f, 7f);
        body.quadTo(-7f, 11f, -18f, 7f);
        body.quadTo(-28f, 10f, -33f, 8f);
        body.lineTo(-28f, 5f);
        body.close();

        head.moveTo(31f, -17f);
        head.quadTo(33f, -21f, 39f, -22f);
        head.lineTo(35f, -27f);
        head.quadTo(41f, -26f, 45f, -22f);
        head.quadTo(52f, -21f, 57f, -19f);
        head.lineTo(72f, -15f);
        head.quadTo(58f, -14f, 45f, -15f);
        head.quadTo(40f, -11f, 32f, -13f);
        head.close();

        beakLine.moveTo(48f, -18f);
        beakLine.quadTo(59f, -17f, 70f, -15f);

        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    void draw(Canvas canvas, float seconds) {
        // The near creature loops every 21 s, moves right to left from x 1000 to 340, is mirrored
        // by flipX -1 and peaks at 54% opacity.
        float nearPhase = unit(seconds / 21f + 0.38f);
        float nearProgress = approach(nearPhase);
        drawPterosaur(canvas, seconds,
                1000f - nearProgress * 660f,
                225f + wave(nearPhase + 0.1f) * 14f,
                0.40f, -1, visibility(nearPhase) * 0.54f, 0.63f);

        // The far creature loops every 15.8 s, travels left to right from x 272 to 1142 while
        // rising 46 units, and its scale swings between 0.74 and 0.90.
        float farPhase = unit(seconds / 15.8f + 0.20f);
        float farProgress = approach(farPhase);
        drawPterosaur(canvas, seconds,
                272f + farProgress * 870f,
                300f - farPhase * 46f + wave(farPhase * 1.32f - 0.16f) * 14f,
                0.82f + wave(farPhase - 0.08f) * 0.08f, 1,
                visibility(farPhase) * 0.90f, 0.09f);
    }

    private void drawPterosaur(Canvas canvas, float seconds, float x, float y, float scale,
                               int flipX, float alpha, float phase) {
        // Skips a creature that is practically faded out near the ends of its loop.
        if (alpha < 0.01f) return;
        // exertion swings between 0.10 and 1.0 on a 5.6 s cycle, so for part of it the wingbeats
        // shrink toward a glide.
        float exertion = 0.10f + 0.90f * glideEffort(unit(seconds / 5.6f + phase + 0.12f));
        // A wingbeat lasts 1.30 s; the per-creature phase keeps the two out of step.
        float flap = seconds / 1.30f + phase;
        float bob = wave(seconds / 5.0f + phase - 0.14f);
        float power = stroke(flap - 0.23f) * exertion;
        int save = canvas.save();
        // The body dips 3.5 units on the power stroke; a negative x scale mirrors the creature,
        // and the tilt from bob and power is applied after it in local units.
        canvas.translate(x, y + 3.5f * power);
        canvas.scale(scale * flipX, scale);
        canvas.rotate(-4f + 13f * bob - 4f * power);
        // The far wing is drawn first so the body covers it; it is dimmer and trails by 0.035 of a
        // beat.
        drawWing(canvas, false, flap - 0.035f, exertion, bob, alpha * 0.78f);
        drawWing(canvas, true, flap, exertion, bob, alpha);
        fill(canvas, body, 0xFF193044, alpha);
        line(canvas, body, 0xFFA9C2BE, 0.75f, alpha * 0.28f);
        int headSave = canvas.save();
        // The head tilts about the neck point (34, -16) inside its own save, so only head and beak
        // turn.
        canvas.rotate(4.5f * power - 5f * bob, 34f, -16f);
        fill(canvas, head, 0xFF20394B, alpha);
        line(canvas, head, 0xFFB2C9C3, 0.85f, alpha * 0.42f);
        line(canvas, beakLine, 0xFFE0C6A4, 0.72f, alpha * 0.56f);
        canvas.restoreToCount(headSave);
        canvas.restoreToCount(save);
    }

    private void drawWing(Canvas canvas, boolean far, float flap, float exertion, float bob, float alpha) {
        // sweep, lead and tail read the stroke curve at growing lags, so each beat travels outward
        // from shoulder to elbow to wrist.
        float sweep = stroke(flap) * exertion;
        float lead = stroke(flap - 0.12f) * exertion;
        float tail = stroke(flap - 0.24f) * exertion;
        float foldPhase = unit(flap);
        // Fold ramps in over beat phase 0.44 to 0.64 and out over 0.77 to 0.98, pulling the joints
        // toward the body; it scales with exertion, so gliding wings stay spread.
        float unfold = smoothStep((foldPhase - 0.44f) / 0.20f) * exertion;
        float fold = unfold * (1f - smoothStep((foldPhase - 0.77f) / 0.21f));
        float shoulderX = far ? -15f + fold * 4f : 8f - fold * 3f;
        float shoulderY = far ? 11f - sweep * 15f + bob * 4f : -16f - sweep * 11f;
        float elbowX = far ? -33f + fold * 10f : 17f - fold * 6f;
        float elbowY = far ? 26f - lead * 25f + bob * 8f : -31f - lead * 19f - bob * 3f;
        float wristX = far ? -64f + fold * 17f : 37f - fold * 12f;
        float wristY = far ? 43f - tail * 38f + bob * 11f : -51f - tail * 28f - bob * 7f;
        // The wing root at (5, -4) and the tip stay fixed; only the three joints move.
        float tipX = far ? -17f : -14f;
        float tipY = far ? 6f : 1f;

        // fingerOne is the trailing-edge point between elbow and tip that the membrane curves
        // through.
        float fingerOneX = elbowX + (tipX - elbowX) * 0.24f - (far ? 9f : 13f);
        float fingerOneY = elbowY + (tipY - elbowY) * 0.16f + (far ? 9f : 4f);

        wingLeadingEdge.reset();
        wingLeadingEdge.moveTo(5f, -4f);
        wingLeadingEdge.quadTo(shoulderX + 7f, shoulderY - 7f, shoulderX, shoulderY);
        wingLeadingEdge.quadTo(elbowX + 8f, elbowY - 5f, elbowX, elbowY);
        wingLeadingEdge.quadTo(wristX * 0.72f + elbowX * 0.28f + 4f,
                wristY * 0.72f + elbowY * 0.28f - 3f, wristX, wristY);

        wing.reset();
        // The membrane starts as a copy of the leading edge, then runs back along the trailing
        // edge to the root and closes.
        wing.addPath(wingLeadingEdge);
        wing.quadTo(wristX * 0.76f + fingerOneX * 0.24f - 2f, wristY * 0.76f + fingerOneY * 0.24f + 6f,
                fingerOneX, fingerOneY);
        wing.cubicTo(fingerOneX + 5f, fingerOneY - 2f, tipX - 4f, tipY + 14f, tipX, tipY);
        wing.quadTo(-2f, 4f, 5f, -4f);
        wing.close();

        wingBones.reset();
        wingBones.moveTo(shoulderX, shoulderY);
        wingBones.quadTo(shoulderX - 5f, shoulderY + 9f, tipX, tipY);
        wingBones.moveTo(elbowX, elbowY);
        wingBones.quadTo(elbowX - 5f, elbowY + 8f, fingerOneX, fingerOneY);

        fill(canvas, wing, far ? 0xFF254558 : 0xFF39576A, alpha);
        line(canvas, wingLeadingEdge, 0xFFAAC9C3, 1.05f, alpha * 0.46f);
        line(canvas, wingBones, 0xFF8AB0B3, 0.85f, alpha * 0.24f);
    }

    private void fill(Canvas canvas, Path path, int color, float alpha) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // setColor also takes alpha from the color's top byte, so setAlpha has to come after it.
        paint.setAlpha(Math.round(alpha * 255f));
        canvas.drawPath(path, paint);
    }

    private void line(Canvas canvas, Path path, int color, float width, float alpha) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setAlpha(Math.round(alpha * 255f));
        paint.setStrokeWidth(width);
        canvas.drawPath(path, paint);
    }

    private static float stroke(float value) {
        float phase = unit(value);
        // Falls from 1 to -1 over the first 38% of a beat and rises back over the rest; phase 0.19
        // gives 1 - 0.5 * 2 = 0.
        return phase < 0.38f ? 1f - smoothStep(phase / 0.38f) * 2f
                : smoothStep((phase - 0.38f) / 0.62f) * 2f - 1f;
    }

    private static float glideEffort(float phase) {
        // Zero at phase 0, rises to 1 by 0.14, holds until 0.48, falls to 0 by 0.71 and stays
        // there for the rest.
        return smoothStep(phase / 0.14f) * (1f - smoothStep((phase - 0.48f) / 0.23f));
    }

    // Mostly linear progress blended with a smooth ease.
    private static float approach(float phase) {
        // Keeps 0 and 1 at the ends; phase 0.25 gives 0.1725 + 0.31 * 0.15625 ≈ 0.221.
        return 0.69f * phase + 0.31f * smoothStep(phase);
    }

    private static float wave(float value) {
        return (float) Math.sin(TWO_PI * value);
    }

    private static float unit(float value) {
        // Fractional part that stays in [0, 1) for negatives too: -0.25 gives 0.75.
        return value - (float) Math.floor(value);
    }

    private static float visibility(float phase) {
        // Fades in over the first 12% of a loop and out over the last 12%; phase 0.06 gives
        // smoothStep(0.5) = 0.5.
        return smoothStep(Math.min(phase, 1f - phase) / 0.12f);
    }

    private static float smoothStep(float value) {
        // Clamps first, so out-of-range inputs give exactly 0 or 1.
        float t = Math.max(0f, Math.min(1f, value));
        return t * t * (3f - 2f * t);
    }
}
