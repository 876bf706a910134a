/*
 * Builds the community screens' styled pieces in code, with every size scaled by screen density: a
 * close button, crystal tiles, a hall background, icon surfaces, a sky backdrop, a mail button and
 * a login form backdrop. The two custom Drawables compute geometry and shaders in onBoundsChange
 * and only replay them in draw, so they paint nothing until they get non-empty bounds.
 * DreamySkyBackgroundView works the same way, building its gradients and wave paths in
 * onSizeChanged. HallMailButton hides itself when nothing is unread. It blinks only while it is
 * unread, resumed, attached and animators are enabled, so callers must pass the resumed state
 * through setState.
 */
package com.gardenex.community;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public final class UiWidgets
{
	/**
	 * The top stop of the DreamySkyBackgroundView gradient.
	 */
	static final int SKY_TOP_COLOR = 0xFF3996F5;

	/**
	 * Holds only static members and nested types, so it is never instantiated.
	 */
	private UiWidgets() {}

	/** 在视图中显示玩家的预设头像，显示成功时返回 true。 */
	public static boolean showAvatarPreset(ImageView v, int index, long playerUid)
	{
		HallAvatarChoice choice = HallAvatarChoice.forPlayer(index, playerUid);
		choice.showIn(v);
		// The result only reports whether showIn left a drawable on the view; a null drawable
		// gives false.
		return v.getDrawable() != null;
	}

	/** 创建玩家头像视图。 */
	public static ImageView playerAvatar(Context c, CommunityApi.AuthResult session, long uid, int catalog)
	{
		return LiveAvatars.portrait(c, session, uid, catalog);
	}

	/** 圆形关闭按钮；besideMainTabs 时使用浅色配色。 */
	public static ImageButton dialogCloseButton(Context c, String label, boolean besideMainTabs)
	{
		// Converts dp to pixels; at density 2 the stroke is 2 px and the inset is 16 px.
		float d = c.getResources().getDisplayMetrics().density;
		GradientDrawable disc = new GradientDrawable();
		disc.setShape(GradientDrawable.OVAL);
		disc.setColor(besideMainTabs
			? 0xFFEAF1F9 : 0x424D75AA);
		disc.setStroke(Math.max(1, Math.round(d)),
			besideMainTabs ? 0xFFC9D8E9 : 0x72759BCD);
		// With a null mask the ripple is bounded by its content, here the oval disc.
		RippleDrawable background = new RippleDrawable(ColorStateList.valueOf(
			besideMainTabs ? 0x244D75A8 : 0x408EBDEC), disc, null);
		ImageButton b = new ImageButton(c);
		// The 8dp inset draws the disc smaller than the button's touch area.
		b.setBackground(new InsetDrawable(background, Math.round(8 * d)));
		b.setImageResource(R.drawable.ic_dialog_close);
		b.setImageTintList(ColorStateList.valueOf(besideMainTabs
			? 0xFF425F83 : 0xFFD8EBFF));
		b.setScaleType(ImageView.ScaleType.CENTER);
		b.setPadding(0, 0, 0, 0);
		// Removing the state animator and elevation keeps the button flat, with no shadow when
		// pressed.
		b.setStateListAnimator(null);
		b.setElevation(0f);
		b.setTranslationZ(0f);
		b.setContentDescription(label);
		return b;
	}

	/** 圆角晶体方块背景；未选中时叠加一层冰蓝光晕。 */
	static Drawable crystalTile(float d, boolean selected)
	{
		float r = 10 * d;
		GradientDrawable base = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM,
			selected
				? new int[] { 0xFF214679, 0xFF183865, 0xFF102B58 }
				: new int[] { 0xFF2A62A0, 0xFF214D83, 0xFF153767 });
		base.setCornerRadius(r);
		base.setStroke(Math.max(1, Math.round(d)),
			selected ? 0x6E6595C8 : 0x90739ED0);
		// Selected tiles return the plain gradient; unselected ones get a radial glow layered on
		// top.
		if(selected) return base;
		GradientDrawable texture = icyGlow(0.36f, 0f,
			90 * d, 0x3B579BD9);
		// The glow layer gets the same corner radius, so it cannot spill past the tile's rounded
		// corners.
		texture.setCornerRadius(r);
		return new LayerDrawable(new Drawable[] { base, texture });
	}

	/** 对战大厅背景：深蓝渐变底色，上下两角各叠一层冷色光晕。 */
	static Drawable frostedHallBackground(float d)
	{
		GradientDrawable crystal = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] { 0xFF133571, 0xFF113369, 0xFF0A214E });
		// Centre positions are fractions of the bounds; radii are in pixels.
		GradientDrawable upper = icyGlow(0.12f, 0.17f,
			350 * d, 0x653478BF);
		GradientDrawable lower = icyGlow(0.94f, 0.67f,
			300 * d, 0x593265B3);
		return new LayerDrawable(new Drawable[] { crystal, upper, lower });
	}

	/**
	 * Non-primary surfaces ignore the accent and use a fixed grey.
	 */
	static Drawable gameIconSurface(float d, int accent,
		boolean primary)
	{
		return new GameIconSurface(d,
			primary ? accent : 0xFF828282, primary);
	}

	/** 图标下方的椭圆投影。 */
	static Drawable gameIconGroundShadow()
	{
		GradientDrawable shadow = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] { 0x5F05080D, 0x2105080D, 0x0005080D });
		shadow.setShape(GradientDrawable.OVAL);
		return shadow;
	}

	private static GradientDrawable icyGlow(float cx,
		float cy, float radius, int color)
	{
		GradientDrawable g = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] { color, color & 0x00FFFFFF });
		g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		g.setGradientCenter(cx, cy);
		g.setGradientRadius(radius);
		return g;
	}

	/**
	 * Paints a bevelled rounded tile from back to front: an offset shadow, a darker base, a rim,
	 * an inset enamel face, a reflection, an inner stroke and a top glint.
	 */
	private static final class GameIconSurface
		extends Drawable
	{
		private final Paint paint =
			new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF shadow = new RectF();
		private final RectF base = new RectF();
		private final RectF rim = new RectF();
		private final RectF enamel = new RectF();
		private final RectF innerLine = new RectF();
		private final Path topGlint = new Path();
		private final float density;
		private final int color;
		private final boolean primary;
		/**
		 * Radius, bevel and all shaders are rebuilt on every bounds change; bodyShader stays null
		 * until the first non-empty bounds.
		 */
		private float radius;
		private float bevel;
		private Shader bodyShader;
		private Shader rimShader;
		private Shader enamelShader;
		private Shader reflectionShader;
		private Shader innerLineShader;
		private Shader glintShader;

		GameIconSurface(float d, int c, boolean primary)
		{
			density = d;
			color = c;
			this.primary = primary;
		}

		@Override
		protected void onBoundsChange(Rect bounds)
		{
			// Empty bounds keep the previous geometry; draw also skips empty bounds.
			if(bounds.isEmpty()) return;
			// Radius caps at 13dp but shrinks on small icons: at density 3 and a width of 60 px,
			// min(39, 13.8) gives 13.8.
			radius = Math.min(13f * density,
				bounds.width() * 0.23f);
			bevel = Math.min(2.1f * density,
				bounds.height() * 0.055f);
			int light = primary ? 0xFFE4F5FF : 0xFFE9E9E9;
			int shadow = primary ? 0xFF071A32 : 0xFF303030;
			// The 4.7dp left free at the bottom holds the offsets below: base bottom ends at
			// bottom − 1.8dp and shadow bottom at bottom − 0.5dp, so every layer stays within the
			// bounds.
			rim.set(bounds.left + density,
				bounds.top + density * 0.6f,
				bounds.right - density * 1.4f,
				bounds.bottom - density * 4.7f);
			base.set(rim);
			base.offset(density * 0.25f,
				density * 2.9f);
			this.shadow.set(base);
			this.shadow.offset(density * 0.75f,
				density * 1.3f);
			// Enamel is the rim inset by the bevel on each side, and the inner line sits a further
			// 0.6dp inside it.
			enamel.set(rim);
			enamel.inset(bevel, bevel);
			innerLine.set(enamel);
			innerLine.inset(0.6f * density,
				0.6f * density);
			// The body runs diagonally from 12% to 72% toward the dark tone, so it shows darker
			// than the rim beneath the lifted face.
			bodyShader = linear(base,
				blend(color, shadow, 0.12f),
				blend(color, shadow, 0.72f));
			rimShader = linear(rim,
				new int[] {
					blend(color, light, 0.76f),
					blend(color, light, 0.36f),
					blend(color, shadow, 0.24f),
					blend(color, shadow, 0.50f),
				}, new float[] { 0, 0.34f, 0.76f, 1 });
			enamelShader = linear(enamel,
				new int[] {
					blend(color, light, 0.33f),
					blend(color, light, 0.08f),
					color,
					blend(color, shadow, 0.30f),
				}, new float[] { 0, 0.24f, 0.57f, 1 });
			// Centred slightly above the enamel's top edge at 20% across, so only the lower part
			// of the highlight falls on the face.
			reflectionShader = new RadialGradient(
				enamel.left + enamel.width() * 0.20f,
				enamel.top - enamel.height() * 0.05f,
				enamel.width() * 0.73f,
				new int[] {
					primary ? 0x51E0F8FF : 0x4BF0F0F0,
					0x1AFFFFFF,
					0x00FFFFFF,
				}, new float[] { 0, 0.53f, 1 },
				Shader.TileMode.CLAMP);
			innerLineShader = linear(innerLine,
				primary ? 0x54E3F6FF : 0x56FFFFFF,
				primary ? 0x52060E1A : 0x4D242424);
			// Spans the first 72% of the rim width and peaks at 28%, matching the extent of
			// topGlint.
			glintShader = new LinearGradient(
				rim.left, rim.top,
				rim.left + rim.width() * 0.72f,
				rim.top, new int[] {
					0x00FFFFFF,
					0xC3FFFFFF,
					0x00FFFFFF,
				}, new float[] { 0, 0.28f, 1 },
				Shader.TileMode.CLAMP);
			// Starts partway down the left side, curves through the top-left corner and runs
			// straight along the top to 72% of the width.
			topGlint.reset();
			topGlint.moveTo(rim.left + density * 1.35f,
				rim.top + radius * 0.94f);
			topGlint.quadTo(rim.left + density * 2.50f,
				rim.top + density * 1.15f,
				rim.left + radius,
				rim.top + density * 1.05f);
			topGlint.lineTo(rim.left +
				rim.width() * 0.72f,
				rim.top + density * 1.05f);
		}

		@Override
		public void draw(Canvas c)
		{
			if(bodyShader == null ||
				getBounds().isEmpty()) return;
			// Style and shader are reset first because the shared paint keeps the stroke settings
			// from the previous pass.
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(null);
			// setColor below overwrites the alpha, so the alpha set through setAlpha is read
			// first; the shadow gets 100/255 of it (255 gives 100, 128 gives 50).
			int alpha = paint.getAlpha();
			paint.setColor(0x64040D1A);
			paint.setAlpha(alpha * 100 / 255);
			c.drawRoundRect(shadow, radius, radius,
				paint);
			// Opaque white with the restored alpha lets each shader layer draw at the drawable's
			// alpha.
			paint.setColor(Color.WHITE);
			paint.setAlpha(alpha);
			drawLayer(c, base, radius, bodyShader);
			drawLayer(c, rim, radius, rimShader);
			// Enamel corners use radius minus bevel so the inset face follows the rim's curve.
			drawLayer(c, enamel, radius - bevel,
				enamelShader);
			drawLayer(c, enamel, radius - bevel,
				reflectionShader);
			paint.setStyle(Paint.Style.STROKE);
			// Stroke is at least 1 px even on low-density screens.
			paint.setStrokeWidth(Math.max(1f,
				0.62f * density));
			drawLayer(c, innerLine, radius - bevel,
				innerLineShader);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setShader(glintShader);
			c.drawPath(topGlint, paint);
			// Drops the shader so the paint does not hold the glint gradient between draws.
			paint.setShader(null);
		}

		private void drawLayer(Canvas c, RectF r,
			float round, Shader s)
		{
			paint.setShader(s);
			c.drawRoundRect(r, round, round, paint);
		}

		private static LinearGradient linear(
			RectF r, int start, int end)
		{
			// Null positions spread the two colours evenly.
			return linear(r, new int[] {
				start, end }, null);
		}

		private static LinearGradient linear(
			RectF r, int[] colors, float[] pos)
		{
			// Each gradient runs along the rectangle's diagonal, from top-left to bottom-right.
			return new LinearGradient(
				r.left, r.top, r.right,
				r.bottom, colors, pos,
				Shader.TileMode.CLAMP);
		}

		/**
		 * Per-channel linear mix with alpha forced opaque: amount 0 gives a, and 1 gives b; black
		 * and white at 0.5 give 128 per channel.
		 */
		private static int blend(int a, int b,
			float amount)
		{
			float inverse = 1 - amount;
			return Color.rgb(Math.round(
				Color.red(a) * inverse +
				Color.red(b) * amount),
				Math.round(Color.green(a) *
					inverse + Color.green(b) *
					amount),
				Math.round(Color.blue(a) *
					inverse + Color.blue(b) *
					amount));
		}

		@Override
		public void setAlpha(int alpha)
		{
			// Stored on the paint; draw reads it back for every layer.
			paint.setAlpha(alpha);
			invalidateSelf();
		}

		@Override
		public void setColorFilter(
			ColorFilter filter)
		{
			paint.setColorFilter(filter);
			invalidateSelf();
		}

		@Override
		public int getOpacity()
		{
			// Rounded corners and the soft shadow leave pixels partly transparent.
			return PixelFormat.TRANSLUCENT;
		}
	}

	/** 天蓝渐变背景，带柔光、气泡和底部两层波浪。 */
	public static final class DreamySkyBackgroundView extends View
	{
		private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint bubbleFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint bubbleRim = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint wavePaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint wavePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path wavePath1 = new Path();
		private final Path wavePath2 = new Path();

		public DreamySkyBackgroundView(Context c)
		{
			super(c);
			// Rim stroke style is set once; the fill paints keep the default fill style.
			bubbleRim.setStyle(Paint.Style.STROKE);
		}

		@Override
		protected void onSizeChanged(int w, int h,
			int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			// Zero sizes leave the shaders and paths unchanged.
			if(w <= 0 || h <= 0) return;
			// 天光底色：从天蓝过渡到近白
			bgPaint.setShader(new LinearGradient(
				0, 0, 0, h, new int[] {
					SKY_TOP_COLOR,
					0xFF82C3FF,
					0xFFDCEFFF,
					0xFFF3F9FF,
				}, new float[] { 0, 0.32f, 0.70f, 1 },
				Shader.TileMode.CLAMP));
			// 梦幻背景柔光
			haloPaint.setShader(new RadialGradient(
				w * 0.5f, h * 0.20f, w * 0.48f,
				0x58FFFFFF, 0x00FFFFFF,
				Shader.TileMode.CLAMP));
			// 底部两层波浪
			wavePath1.reset();
			// The front wave spans roughly 85%–94% of the height; the second sits lower and is
			// drawn after it, on top.
			wavePath1.moveTo(0, h * 0.89f);
			wavePath1.quadTo(w * 0.26f, h * 0.85f, w * 0.54f, h * 0.90f);
			wavePath1.quadTo(w * 0.80f, h * 0.94f, w, h * 0.88f);
			wavePath1.lineTo(w, h);
			wavePath1.lineTo(0, h);
			wavePath1.close();
			wavePath2.reset();
			wavePath2.moveTo(0, h * 0.93f);
			wavePath2.quadTo(w * 0.32f, h * 0.97f, w * 0.65f, h * 0.92f);
			wavePath2.quadTo(w * 0.86f, h * 0.89f, w, h * 0.93f);
			wavePath2.lineTo(w, h);
			wavePath2.lineTo(0, h);
			wavePath2.close();
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			int w = getWidth();
			int h = getHeight();
			canvas.drawRect(0, 0, w, h, bgPaint);
			// Centre and radius must match the halo gradient built in onSizeChanged, or the
			// circle's edge would show.
			canvas.drawCircle(w * 0.5f, h * 0.20f, w * 0.48f, haloPaint);
			// 半透明气泡
			drawBubble(canvas, w * 0.13f, h * 0.10f, w * 0.062f, 0x28FFFFFF);
			drawBubble(canvas, w * 0.86f, h * 0.09f, w * 0.080f, 0x24FFFFFF);
			drawBubble(canvas, w * 0.80f, h * 0.22f, w * 0.036f, 0x30FFFFFF);
			drawBubble(canvas, w * 0.18f, h * 0.24f, w * 0.030f, 0x2CFFFFFF);
			drawBubble(canvas, w * 0.09f, h * 0.68f, w * 0.048f, 0x45B3DCFF);
			drawBubble(canvas, w * 0.91f, h * 0.73f, w * 0.058f, 0x45B3DCFF);
			// 底部波浪
			wavePaint1.setColor(0x88DCEEFF);
			canvas.drawPath(wavePath1, wavePaint1);
			wavePaint2.setColor(0xBBCBE4FF);
			canvas.drawPath(wavePath2, wavePaint2);
		}

		private void drawBubble(Canvas canvas, float cx, float cy, float r, int col)
		{
			bubbleFill.setColor(col);
			canvas.drawCircle(cx, cy, r, bubbleFill);
			// Rim width is 7% of the radius but never below 1.5 px.
			bubbleRim.setStrokeWidth(Math.max(1.5f, r * 0.07f));
			bubbleRim.setColor(0x44FFFFFF);
			canvas.drawCircle(cx, cy, r, bubbleRim);
			// Reuses the fill paint for a small highlight up and to the left; each call resets the
			// colour first, so the bubble order does not matter.
			bubbleFill.setColor(0x66FFFFFF);
			canvas.drawCircle(cx - r * 0.34f, cy - r * 0.34f, r * 0.18f, bubbleFill);
		}
	}

	/**
	 * Frame button holding an envelope and an optional private-message badge, which together blink
	 * while mail is unread.
	 */
	static final class HallMailButton extends FrameLayout
	{
		private final FrameLayout mark;
		private final TextView privateBadge;
		private final ObjectAnimator blink;
		private boolean unread;
		private boolean foreground;

		HallMailButton(Context c)
		{
			super(c);
			float d = getResources()
				.getDisplayMetrics().density;
			setFocusable(true);
			GradientDrawable mask =
				new GradientDrawable();
			mask.setColor(Color.WHITE);
			mask.setCornerRadius(10 * d);
			// A null content layer with a white mask draws nothing at rest; the mask only clips
			// the ripple to 10dp corners.
			setBackground(new RippleDrawable(
				ColorStateList.valueOf(
					0x2679C6FF),
				null, mask));
			mark = new FrameLayout(c);
			// The mark is hidden from accessibility; the button's content description speaks for
			// it.
			mark.setImportantForAccessibility(
				IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
			addView(mark,
				new LayoutParams(
					Math.round(33 * d),
					Math.round(29 * d),
					Gravity.CENTER));
			ImageView envelope =
				new ImageView(c);
			envelope.setImageResource(
				R.drawable.ic_friend_mail);
			int envelopeSize =
				Math.round(28 * d);
			mark.addView(envelope,
				new LayoutParams(
					envelopeSize, envelopeSize,
					Gravity.CENTER));
			privateBadge = new TextView(c);
			privateBadge.setText("私");
			privateBadge.setTextColor(0xFFFFE8BC);
			privateBadge.setTextSize(
				TypedValue.COMPLEX_UNIT_DIP, 8f);
			privateBadge.setGravity(
				Gravity.CENTER);
			privateBadge.setIncludeFontPadding(false);
			GradientDrawable badge =
				new GradientDrawable();
			badge.setColor(0xFF895336);
			badge.setCornerRadius(4 * d);
			badge.setStroke(Math.max(1,
				Math.round(d)), 0xBFDBA56C);
			privateBadge.setBackground(badge);
			float badgeSize = 13 * d;
			mark.addView(privateBadge,
				new LayoutParams(
					Math.round(badgeSize),
					Math.round(badgeSize),
					Gravity.TOP | Gravity.END));
			// The step interpolator keeps the output at 0 for the first 62% of each second, so the
			// mark stays fully visible for 620 ms, then hidden for 380 ms.
			blink = ObjectAnimator.ofFloat(
				mark, ALPHA, 1f, 0f);
			blink.setDuration(1000);
			blink.setInterpolator(
				input -> input < 0.62f
					? 0f : 1f);
			blink.setRepeatCount(
				ObjectAnimator.INFINITE);
			// Starts hidden, with no badge and no blink.
			setState(0, 0, false);
		}

		void setState(
			int unseen, int privateUnseen,
			boolean resumed)
		{
			// The badge follows privateUnseen on its own, but the whole button is INVISIBLE
			// (keeping its layout space) when unseen is 0. For example, 3 unseen with 1 private
			// gives a description naming 3 unread and 1 private.
			unread = unseen > 0;
			foreground = resumed;
			privateBadge.setVisibility(
				privateUnseen > 0
					? VISIBLE : GONE);
			setVisibility(
				unread ? VISIBLE : INVISIBLE);
			setContentDescription(unread
				? "站内消息，" + unseen + "条未读"
					+ (privateUnseen > 0
					? "，其中" + privateUnseen + "条私信" : "")
				: null);
			updateBlink();
		}

		@Override
		public CharSequence
			getAccessibilityClassName()
		{
			return Button.class.getName();
		}

		@Override
		protected void onAttachedToWindow()
		{
			super.onAttachedToWindow();
			updateBlink();
		}

		@Override
		protected void onDetachedFromWindow()
		{
			stopBlink();
			super.onDetachedFromWindow();
		}

		private void updateBlink()
		{
			// Before API 26 there is no areAnimatorsEnabled, so animators are treated as enabled.
			boolean enabled = Build.VERSION.SDK_INT
				< Build.VERSION_CODES.O ||
				ValueAnimator
					.areAnimatorsEnabled();
			if(unread && foreground &&
				isAttachedToWindow() && enabled)
			{
				// The isStarted check keeps repeated setState calls from restarting the cycle
				// midway.
				if(!blink.isStarted())
					blink.start();
			}
			else stopBlink();
		}

		private void stopBlink()
		{
			blink.cancel();
			// Cancelling can stop the mark mid-hide, so the alpha is restored to fully visible.
			mark.setAlpha(1f);
		}
	}

	/**
	 * Paints a top-rounded panel filled with white that fades out toward the bottom.
	 */
	static final class LoginFormSurface
		extends Drawable
	{
		private final Paint paint = new Paint(
			Paint.ANTI_ALIAS_FLAG);
		private final Path surface = new Path();
		private final float density;

		LoginFormSurface(float d)
		{
			density = d;
		}

		@Override
		protected void onBoundsChange(Rect bounds)
		{
			// Reset comes first so that empty bounds leave an empty path and nothing is drawn.
			surface.reset();
			if(bounds.isEmpty()) return;
			// 26dp corners, capped at half the width; the radii array rounds only the two top
			// corners and leaves the bottom square.
			float r = Math.min(
				26 * density,
				bounds.width() * 0.50f);
			surface.addRoundRect(
				bounds.left,
				bounds.top,
				bounds.right,
				bounds.bottom,
				new float[] {
					r, r, r, r,
					0, 0, 0, 0,
				}, Path.Direction.CW);
			// The fade ends 22dp above the bottom and starts 76dp above that, both clamped into
			// the bounds. At density 2 with top 0 and bottom 400, the band is 204–356, with opaque
			// white above it and clear below.
			float softEdgeBottom =
				Math.max(bounds.top + 1f,
					bounds.bottom - 22 * density);
			float softEdgeTop =
				Math.max(bounds.top,
					softEdgeBottom - 76 * density);
			paint.setShader(new LinearGradient(
				0f, softEdgeTop,
				0f, softEdgeBottom,
				new int[] {
					0xFFFFFFFF,
					0xDFFFFFFF,
					0x5AFFFFFF,
					0x00FFFFFF,
				}, new float[] {
					0f, 0.28f,
					0.64f, 1f,
				}, Shader.TileMode.CLAMP));
		}

		@Override
		public void draw(Canvas canvas)
		{
			canvas.drawPath(surface, paint);
		}

		@Override
		public void setAlpha(int alpha)
		{
			paint.setAlpha(alpha);
			invalidateSelf();
		}

		@Override
		public void setColorFilter(
			ColorFilter filter)
		{
			paint.setColorFilter(filter);
			invalidateSelf();
		}

		@Override
		public int getOpacity()
		{
			return PixelFormat.TRANSLUCENT;
		}
	}
}
