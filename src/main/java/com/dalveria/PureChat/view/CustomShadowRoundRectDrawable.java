/*
 * Card background drawable that paints a drop shadow and a filled rectangle, where the top pair
 * and the bottom pair of corners can each be left square. The two flags steer every step:
 * buildComponents pulls the card in only on rounded sides, drawShadow skips corner shadows and
 * stretches edge strips on square sides, and getPadding drops padding there. The fill goes through
 * the inherited helper when all corners are rounded and through sPartiallyRoundRectHelper
 * otherwise. draw rebuilds the geometry from mDirty only when needed.
 */
package com.dalveria.PureChat.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class CustomShadowRoundRectDrawable extends RoundRectDrawableWithShadow {
    /**
     * Whether the top corners and the bottom corners are rounded; both true gives the plain fully
     * rounded card.
     */
    private boolean mRoundTop , mRoundBottom ;
    /**
     * Shared by all instances and built once in the static block below.
     */
    static PartiallyRoundRectHelper sPartiallyRoundRectHelper ;

    public CustomShadowRoundRectDrawable(Resources resources, int backgroundColor, float radius,
                                  float shadowSize, float maxShadowSize) {
        this(resources,backgroundColor, radius, shadowSize, maxShadowSize, true, true);
    }

    public CustomShadowRoundRectDrawable(Resources resources, int backgroundColor, float radius,
                                  float shadowSize, float maxShadowSize, boolean roundTop, boolean roundBottom) {
        super(resources, backgroundColor, radius, shadowSize, maxShadowSize);

        mRoundTop = roundTop;
        mRoundBottom = roundBottom;
    }

    @Override
    public void draw(Canvas canvas) {
        // Geometry is rebuilt only when flagged dirty, then reused until the next change.
        if (mDirty) {
            buildComponents(getBounds());
            mDirty = false;
        }
        // The shadow is shifted down by half the raw shadow size, and the shift is undone before
        // the fill so the card itself stays in place.
        canvas.translate(0, mRawShadowSize / 2);
        drawShadow(canvas);
        canvas.translate(0, -mRawShadowSize / 2);
        if (mRoundBottom && mRoundTop) {
            sRoundRectHelper.drawRoundRect(canvas, mCardBounds, mCornerRadius, mPaint);
        } else {
            sPartiallyRoundRectHelper.drawRoundRect(canvas, mCardBounds, mCornerRadius, mPaint , mRoundTop , mRoundBottom);
        }
    }

    @Override
    protected void buildComponents(Rect bounds) {
            // Vertical room for the shadow, 1.5 times the max shadow size, is taken only on
            // rounded sides; horizontally the card is always inset by the max shadow size. With
            // max shadow 4 and bounds 0..100 tall, a square-top card spans 0..94.
            float verticalOffset = mRawMaxShadowSize * 1.5f;
            float top = mRoundTop ? bounds.top + verticalOffset : bounds.top ;
            float bottom = mRoundBottom ? bounds.bottom - verticalOffset : bounds.bottom ;
            mCardBounds.set(bounds.left + mRawMaxShadowSize, top,
                    bounds.right - mRawMaxShadowSize,
                    bottom);
            buildShadowCorners();
    }

    @Override
    protected void drawShadow(Canvas canvas) {
        final float edgeShadowTop = -mCornerRadius - mShadowSize;
        // Corner shadows sit this far in from each card corner; edge strips are drawn only where
        // the card is longer than two insets.
        final float inset = mCornerRadius + mInsetShadow + mRawShadowSize / 2;
        final boolean drawHorizontalEdges = mCardBounds.width() - 2 * inset > 0;
        final boolean drawVerticalEdges = mCardBounds.height() - 2 * inset > 0;

        // LT
        if(mRoundTop) {
            // The top-left corner and the top edge strip exist only when the top is rounded.
            int saved = canvas.save();
            canvas.translate(mCardBounds.left + inset, mCardBounds.top + inset);
            canvas.drawPath(mCornerShadowPath, mCornerShadowPaint);
            if (drawHorizontalEdges) {
                canvas.drawRect(0, edgeShadowTop,
                        mCardBounds.width() - 2 * inset, -mCornerRadius,
                        mEdgeShadowPaint);
            }
            canvas.restoreToCount(saved);
        }

        if(mRoundBottom) {
            // RB
            int saved = canvas.save();
            canvas.translate(mCardBounds.right - inset, mCardBounds.bottom - inset);
            // Rotating 180 degrees reuses the top-left path and strip geometry for the
            // bottom-right corner and the bottom edge; the bottom strip reaches mShadowSize
            // further than the top one.
            canvas.rotate(180f);
            canvas.drawPath(mCornerShadowPath, mCornerShadowPaint);
            if (drawHorizontalEdges) {
                canvas.drawRect(0, edgeShadowTop,
                        mCardBounds.width() - 2 * inset, -mCornerRadius + mShadowSize,
                        mEdgeShadowPaint);
            }
            canvas.restoreToCount(saved);
        }

        // LB
        int saved = canvas.save();
        canvas.translate(mCardBounds.left + inset, mCardBounds.bottom - inset);
        // After a 270 degree turn the x axis runs up the left edge, so strip lengths here are
        // measured along the card height.
        canvas.rotate(270f);
        if(mRoundBottom) {
            canvas.drawPath(mCornerShadowPath, mCornerShadowPaint);
            if (drawVerticalEdges) {
                canvas.drawRect(0, edgeShadowTop,
                        mRoundTop ? mCardBounds.height() - 2 * inset : mCardBounds.height(), -mCornerRadius,
                        mEdgeShadowPaint);
            }
        } else {
            // With a square bottom no corner path is drawn, and the strip starts at -inset so it
            // runs to the bottom of the card instead of stopping at a corner.
            if (drawVerticalEdges) {
                canvas.drawRect(-inset, edgeShadowTop,
                        mRoundTop ? mCardBounds.height() - 2 * inset : mCardBounds.height(), -mCornerRadius,
                        mEdgeShadowPaint);
            }
        }
        canvas.restoreToCount(saved);

        // RT
        saved = canvas.save();
        canvas.translate(mCardBounds.right - inset, mCardBounds.top + inset);
        // A 90 degree turn makes x run down the right edge; with a square top the strip starts two
        // insets earlier to cover the top end.
        canvas.rotate(90f);
        if(mRoundTop) {
            float height = mRoundBottom ? mCardBounds.height() - 2 * inset : mCardBounds.height();

            canvas.drawPath(mCornerShadowPath, mCornerShadowPaint);
            if (drawVerticalEdges) {
                canvas.drawRect(0, edgeShadowTop, height, -mCornerRadius,
                        mEdgeShadowPaint);
            }
        } else {
            float height = mRoundBottom ? mCardBounds.height() - 2 * inset : mCardBounds.height();
            if (drawVerticalEdges) {
                canvas.drawRect(-2 *inset, edgeShadowTop, height, -mCornerRadius,
                        mEdgeShadowPaint);
            }
        }
        canvas.restoreToCount(saved);
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Square sides get zero padding so content sits flush against them; left and right keep
        // the inherited values.
        super.getPadding(padding);
        if (!mRoundTop) {
            padding.top = 0;
        }
        if (!mRoundBottom) {
            padding.bottom = 0;
        }
        return true;
    }

    static {
        final RectF sCornerRect = new RectF();
        sPartiallyRoundRectHelper = new PartiallyRoundRectHelper() {
            @Override
            public void drawRoundRect (Canvas canvas, RectF bounds ,
                                              float cornerRadius,
                                              Paint paint, boolean roundTop, boolean roundBottom) {
                // Straight run between corner centres. Radius 8 on a 100 by 50 card gives a drawn
                // radius of 8.5, an inner width of 83 and an inner height of 33.
                float innerWidth =  bounds.width() - 2 *  cornerRadius - 1;
                float innerHeight = bounds.height() - 2 * cornerRadius - 1;
                float roundedCornerRadius = cornerRadius;

                // Below one pixel no arcs or bands are drawn and only the centre rect fills the
                // card.
                if (cornerRadius >= 1f) {
                    roundedCornerRadius = cornerRadius + .5f;
                    sCornerRect.set(-roundedCornerRadius, -roundedCornerRadius, roundedCornerRadius, roundedCornerRadius);
                    int saved = canvas.save();
                    // Starting at the top-left corner centre, each translate by the inner run plus
                    // a 90 degree turn walks clockwise to the next corner: top-right,
                    // bottom-right, bottom-left. Arcs on square corner pairs are skipped while the
                    // walk still advances.
                    canvas.translate(bounds.left + roundedCornerRadius, bounds.top + roundedCornerRadius);

                    if (roundTop) {
                        canvas.drawArc(sCornerRect, 180, 90, true, paint);
                    }
                    canvas.translate(innerWidth, 0);
                    canvas.rotate(90f);
                    if (roundTop) {
                        canvas.drawArc(sCornerRect, 180, 90, true, paint);
                    }
                    canvas.translate(innerHeight, 0);
                    canvas.rotate(90f);

                    if (roundBottom) {
                        canvas.drawArc(sCornerRect, 180, 90, true, paint);
                    }
                    canvas.translate(innerWidth, 0);
                    canvas.rotate(90f);
                    if (roundBottom) {
                        canvas.drawArc(sCornerRect, 180, 90, true, paint);
                    }
                    canvas.restoreToCount(saved);

                    // A rounded top band fills only between the arcs; a square one spans the full
                    // width, which makes those corners square.
                    if(roundTop) {
                        canvas.drawRect(bounds.left + roundedCornerRadius - 1f, bounds.top,
                                bounds.right - roundedCornerRadius + 1f, bounds.top + roundedCornerRadius, paint);
                    } else {
                        canvas.drawRect(bounds.left, bounds.top,
                                bounds.right, bounds.top + roundedCornerRadius, paint);
                    }

                    if(roundBottom) {
                        canvas.drawRect(bounds.left + roundedCornerRadius - 1f, bounds.bottom - roundedCornerRadius + 1f,
                                bounds.right - roundedCornerRadius + 1f, bounds.bottom, paint);
                    } else {
                        canvas.drawRect(bounds.left, bounds.bottom - roundedCornerRadius + 1f,
                                bounds.right, bounds.bottom, paint);
                    }
                }

                // center
                canvas.drawRect(bounds.left, bounds.top + Math.max(0, roundedCornerRadius - 1),
                        bounds.right, bounds.bottom - roundedCornerRadius + 1, paint);
            }
        };
    }

    /**
     * Fills the card shape with the top and bottom corner pairs rounded independently.
     */
    interface PartiallyRoundRectHelper {
        void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius,
                           Paint paint, boolean roundTop, boolean roundBottom);
    }
}
