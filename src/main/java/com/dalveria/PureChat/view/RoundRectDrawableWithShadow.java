/*
 * Base drawable for a rounded card body with a soft shadow. Subclasses supply buildComponents and
 * drawShadow. The constructor sets paints and rounded sizes. onBoundsChange only sets mDirty,
 * leaving rebuilding to the subclass. buildShadowCorners makes one quarter-ring path around the
 * origin plus radial and linear shaders for corners and straight edges. getPadding reserves room
 * for the largest shadow, and sRoundRectHelper draws the body with Canvas.drawRoundRect.
 */
package com.dalveria.PureChat.view;

import android.content.res.Resources;
import android.graphics.Canvas;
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

import com.dalveria.PureChat.R;

public abstract class RoundRectDrawableWithShadow extends Drawable {
    /**
     * The shadow fades from this translucent black to fully transparent black.
     */
    private static final int SHADOW_START_COLOR = 0x37000000;
    private static final int SHADOW_END_COLOR = 0x00000000;

    static RoundRectHelper sRoundRectHelper;

    protected final int mInsetShadow;
    protected final Paint mPaint;
    protected final Paint mCornerShadowPaint;
    protected final Paint mEdgeShadowPaint;
    protected final RectF mCardBounds = new RectF();
    protected final Path mCornerShadowPath = new Path();
    protected float mCornerRadius;
    protected float mShadowSize;
    protected float mRawShadowSize;
    protected float mRawMaxShadowSize;
    protected boolean mDirty = true;
    private boolean mAddPaddingForCorners = true;

    public RoundRectDrawableWithShadow(Resources resources, int backgroundColor, float radius,
                                       float shadowSize, float maxShadowSize) {
        mInsetShadow = resources.getDimensionPixelSize(R.dimen.cardview_compat_inset_shadow);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mPaint.setColor(backgroundColor);
        mCornerShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mCornerShadowPaint.setStyle(Paint.Style.FILL);
        // Copies the corner paint's fill style and flags, then turns anti-aliasing off for the
        // straight edge strips.
        mEdgeShadowPaint = new Paint(mCornerShadowPaint);
        mEdgeShadowPaint.setAntiAlias(false);
        // Radius rounded to the nearest whole pixel: 4.6 becomes 5.
        mCornerRadius = (int) (radius + .5f);
        mRawMaxShadowSize = maxShadowSize;
        // The shadow is clamped to the maximum: 6 with max 4 gives 4.
        mRawShadowSize = Math.min(shadowSize, maxShadowSize);
        // The drawn shadow is 1.5 times the raw size plus the inset: raw 4, inset 2 gives 8.
        mShadowSize = mRawShadowSize * 1.5f + mInsetShadow;
    }

    public void setAddPaddingForCorners(boolean addPaddingForCorners) {
        mAddPaddingForCorners = addPaddingForCorners;
        invalidateSelf();
    }

    @Override
    public boolean getPadding(Rect padding) {
        // 1 - cos(45°) ≈ 0.293 of the radius is the gap between a rounded corner and the square
        // corner along the diagonal. Radius 10 adds about 2.93 px.
        float cornerPadding = mAddPaddingForCorners ? (float) (1 - Math.cos(Math.PI / 4)) * mCornerRadius : 0;
        // Vertical padding uses 1.5 times the maximum shadow, horizontal uses 1 times. Max 4,
        // radius 10: vertical ceil(8.93) = 9, horizontal ceil(6.93) = 7.
        int vertical = (int) Math.ceil(mRawMaxShadowSize * 1.5f + cornerPadding);
        int horizontal = (int) Math.ceil(mRawMaxShadowSize + cornerPadding);
        padding.set(horizontal, vertical, horizontal, vertical);
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mDirty = true;
    }

    protected abstract void buildComponents(Rect bounds);

    protected abstract void drawShadow(Canvas canvas);

    protected void buildShadowCorners() {
        // The path starts at (-r, 0) and runs out by the shadow size. It arcs along the outer
        // circle from 180° through 90° to the top, then returns along the inner circle, giving the
        // top-left quarter ring.
        float outerRadius = mCornerRadius + mShadowSize;
        RectF inner = new RectF(-mCornerRadius, -mCornerRadius, mCornerRadius, mCornerRadius);
        RectF outer = new RectF(-outerRadius, -outerRadius, outerRadius, outerRadius);
        mCornerShadowPath.reset();
        mCornerShadowPath.setFillType(Path.FillType.EVEN_ODD);
        mCornerShadowPath.moveTo(-mCornerRadius, 0);
        mCornerShadowPath.rLineTo(-mShadowSize, 0);
        mCornerShadowPath.arcTo(outer, 180f, 90f, false);
        mCornerShadowPath.arcTo(inner, 270f, -90f, false);
        mCornerShadowPath.close();
        // Solid from the centre to the card edge, at stop r / outer, then fading to clear at the
        // outer radius. With r 10 and shadow 8, outer is 18 and the stop is about 0.556.
        mCornerShadowPaint.setShader(new RadialGradient(0, 0, outerRadius,
                new int[]{SHADOW_START_COLOR, SHADOW_START_COLOR, SHADOW_END_COLOR},
                new float[]{0f, mCornerRadius / outerRadius, 1f}, Shader.TileMode.CLAMP));
        // Fades over the same band as the corners, from y = -r up to y = -outer, so straight edges
        // join the corner shading.
        mEdgeShadowPaint.setShader(new LinearGradient(0, -mCornerRadius, 0, -outerRadius,
                SHADOW_START_COLOR, SHADOW_END_COLOR, Shader.TileMode.CLAMP));
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        mCornerShadowPaint.setAlpha(alpha);
        mEdgeShadowPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The color filter reaches only the card body; the shadow paints keep their colors.
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always translucent, since the shadow colors carry alpha.
        return PixelFormat.TRANSLUCENT;
    }

    interface RoundRectHelper {
        void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius, Paint paint);
    }

    static {
        sRoundRectHelper = new RoundRectHelper() {
            @Override
            public void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius, Paint paint) {
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
            }
        };
    }
}
