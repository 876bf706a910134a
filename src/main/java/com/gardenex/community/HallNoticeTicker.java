/*
 * Draws a one-line notice that scrolls right to left across a dark strip. When animations are
 * turned off on API 26 and later, it instead holds the text still and ellipsized for six seconds.
 * `setMessage` resets timing and rebuilds the text layout. The first `onDraw` stamps the start
 * time and fires `onStarted`, and each later frame derives the position from elapsed time until
 * the text has left the visible area. The view then hides itself and posts `onFinished`.
 * `setForeground` hides the view and pauses timing by shifting `startedAt` past the time spent in
 * the background.
 */
package com.gardenex.community;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

final class HallNoticeTicker extends View
{
  private static final float SPEED_DP_PER_SECOND = 122f;
  private static final long REDUCED_MOTION_MS = 6_000L;
  private static final long NOT_STARTED = -1L;

  private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  private final Paint surfacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Rect textBounds = new Rect();
  private final Runnable onStarted;
  private final Runnable onFinished;

  private StaticLayout line;
  private String message = "";
  private boolean scroll;
  /**
   * Stays NOT_STARTED until the first frame is actually drawn, so a message set while hidden
   * starts timing only once visible.
   */
  private long startedAt = NOT_STARTED;
  private boolean foreground = true;
  private long pausedAt = NOT_STARTED;
  private float textRight;
  private boolean finished = true;

  HallNoticeTicker(Context context, Runnable onTap, Runnable onStarted, Runnable onFinished)
  {
    super(context);
    this.onStarted = onStarted;
    this.onFinished = onFinished;
    textPaint.setColor(0xfff1f7ff);
    textPaint.setTextSize(TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics()));
    surfacePaint.setColor(0xb813243b);
    setWillNotDraw(false);
    setPadding(dp(9), dp(5), dp(9), dp(5));
    setMinimumHeight(dp(28));
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    if (onTap != null)
    {
      setOnClickListener(view -> onTap.run());
      setFocusable(true);
    }
    setVisibility(GONE);
  }

  /**
   * Null becomes empty, and an empty message counts as already finished, which hides the view. The
   * scroll mode is chosen per message, so a change to the system animation setting applies from
   * the next message.
   */
  void setMessage(String source)
  {
    message = source == null ? "" : source.trim().replace('\n', ' ').replace('\r', ' ');
    finished = message.isEmpty();
    startedAt = NOT_STARTED;
    pausedAt = NOT_STARTED;
    scroll = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        || ValueAnimator.areAnimatorsEnabled();
    rebuildLine();
    setContentDescription(finished ? null : message);
    updateVisibility();
    invalidate();
  }

  /**
   * Pausing happens only if timing has started. Example: started at 1000, paused at 3000, resumed
   * at 8000 gives `startedAt` 6000, so elapsed time continues from 2000ms.
   */
  void setForeground(boolean foreground)
  {
    if (this.foreground == foreground)
    {
      return;
    }
    this.foreground = foreground;
    long now = SystemClock.uptimeMillis();
    if (!foreground && startedAt != NOT_STARTED)
    {
      pausedAt = now;
    }
    if (foreground && pausedAt != NOT_STARTED)
    {
      startedAt += now - pausedAt;
      pausedAt = NOT_STARTED;
    }
    updateVisibility();
    if (foreground)
    {
      invalidate();
    }
  }

  private void updateVisibility()
  {
    setVisibility(foreground && !finished ? VISIBLE : GONE);
  }

  /**
   * Height is one line of text plus padding, never below the 28dp minimum; width comes entirely
   * from the parent's spec.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int textHeight = (int) Math.ceil(textPaint.getFontMetrics().descent
        - textPaint.getFontMetrics().ascent) + getPaddingTop() + getPaddingBottom();
    setMeasuredDimension(
        resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
        resolveSize(Math.max(textHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
  }

  /**
   * The ellipsized layout depends on the view's width, so it is rebuilt whenever the width
   * changes.
   */
  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
  {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    if (width != oldWidth)
    {
      rebuildLine();
    }
  }

  private void rebuildLine()
  {
    if (finished)
    {
      line = null;
      return;
    }
    // Scrolling text is laid out at its full natural width so nothing is cut; still text is fitted
    // to the content width with an end ellipsis.
    int contentWidth = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
    int layoutWidth = scroll
        ? Math.max(1, (int) Math.ceil(Layout.getDesiredWidth(message, textPaint)))
        : contentWidth;
    StaticLayout.Builder builder = StaticLayout.Builder.obtain(
            message, 0, message.length(), textPaint, layoutWidth)
        .setIncludePad(false)
        .setMaxLines(1);
    if (!scroll)
    {
      builder.setEllipsize(TextUtils.TruncateAt.END);
    }
    line = builder.build();
    textRight = line.getLineRight(0);
    // 滚动的 LTR 行用紧凑的文字边界缩短滚动路径。
    if (scroll && line.getParagraphDirection(0) == Layout.DIR_LEFT_TO_RIGHT)
    {
      textPaint.getTextBounds(message, 0, message.length(), textBounds);
      if (!textBounds.isEmpty())
      {
        textRight = Math.min(textRight, line.getLineLeft(0) + textBounds.right);
      }
    }
  }

  /**
   * Scrolling starts 48dp inside the right padding edge, or at the left padding on very narrow
   * views, and moves 122dp per second. Example at density 2 on a 360px view: resetX = 360 − 18 −
   * 96 = 246, startX = 18, speed 244px/s. A `textRight` of 400 completes once x ≤ −382, which
   * takes about 628 / 244 ≈ 2.6s.
   */
  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    if (line == null || finished)
    {
      return;
    }
    long now = SystemClock.uptimeMillis();
    if (startedAt == NOT_STARTED)
    {
      startedAt = now;
      onStarted.run();
    }
    float startX = getPaddingLeft();
    float resetX = Math.max(startX, getWidth() - getPaddingRight() - dp(48));
    long elapsed = now - startedAt;
    float x = scroll
        ? resetX - elapsed * dp(SPEED_DP_PER_SECOND) / 1000f
        : startX;
    boolean complete = scroll ? textRight + x <= startX : elapsed >= REDUCED_MOTION_MS;
    if (complete)
    {
      // 完成回调投递到下一条主线程消息，执行前重新检查状态，
      // 避免新消息覆盖这个已过期的完成回调。
      finished = true;
      updateVisibility();
      post(() -> {
        if (finished && !message.isEmpty())
        {
          onFinished.run();
        }
      });
      return;
    }
    canvas.drawRect(0, 0, getWidth(), getHeight(), surfacePaint);
    int saved = canvas.save();
    // Clipping to the padded content edges keeps the moving text out of the side padding.
    canvas.clipRect(startX, 0, getWidth() - getPaddingRight(), getHeight());
    canvas.translate(x, (getHeight() - line.getHeight()) / 2f);
    line.draw(canvas);
    canvas.restoreToCount(saved);
    if (scroll)
    {
      postInvalidateOnAnimation();
    }
    else
    {
      // Still text needs no animation frames; one redraw at the six-second mark, minus time
      // already elapsed, is enough to finish it.
      postInvalidateDelayed(REDUCED_MOTION_MS - elapsed);
    }
  }

  private int dp(float value)
  {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
