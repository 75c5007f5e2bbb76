/*
 * Draws one dot per ViewPager page, with the current page darker, centred in the view.
 * setViewPager registers this view as the pager's page change listener. onPageSelected then
 * records the page and redraws, and each callback is forwarded to the optional mListener.
 * setViewPager must come before setCurrentItem, which calls into the pager.
 */
package com.dalveria.PureChat.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends View implements PageIndicator {
    private final Paint mPaintCurrent = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Radius of 4 dp in pixels: at density 2 it is 8 px.
        mRadius = 4 * getResources().getDisplayMetrics().density;
        mPaintCurrent.setColor(0xFF555555);
        mPaintPage.setColor(0xFFBBBBBB);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a pager with an adapter is attached.
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        int count = mViewPager.getAdapter().getCount();
        // Dot centres sit three radii apart, and the row is centred. Width 100, 3 pages, radius 8:
        // step 24, left (100 - 48) / 2 = 26, centres 26, 50, 74.
        float step = 3 * mRadius;
        float left = (getWidth() - (count - 1) * step) / 2f;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, centerY, mRadius, i == mCurrentPage ? mPaintCurrent : mPaintPage);
        }
    }

    @Override
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        // From here on the pager drives the onPage* callbacks below.
        mViewPager.addOnPageChangeListener(this);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        // The page is stored and redrawn directly, so the dot moves even if the pager does not
        // report a selection.
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the highlighted dot in step with swipes, before the listener hears of it.
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
