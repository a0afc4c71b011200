/*
 * A row of equal-width cells that scrolls sideways and always comes to rest on a cell boundary.
 * onMeasure sets the cell width and the largest scroll offset, and every gesture path depends on
 * both. The base class feeds each touch to the detector listener built here: onDown stops any
 * motion, onScroll drags through scroll(), and onFling starts the scroller plus a Timer that polls
 * it. Both a drag release and the end of a fling reach smoothScrollToFinalPos, which animates to a
 * boundary chosen from mMode. mMode, mDirection, mAnimator and mTimer are the state these paths
 * share.
 */
package com.meldeza.common.ui.widgets.scrolls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.meldeza.common.Utils;

import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Horizontal twin of {@link VerticalParallaxScroll}: shows its children as a row of equal-width
 * cells and, after every drag or fling, snaps the scroll offset to a cell boundary. mMode is 0
 * after touch down, 1 while dragging and 2 while flinging.
 */
public class HorizontalParallaxScroll extends ParallaxScroll
{
    /**
     * Set in onMeasure; it is both the snapping step and the divisor in getDuration.
     */
    private int mCellWidth;
    private int mMinCellWidth;
    /**
     * 1 after a fling toward larger offsets, -1 toward smaller ones; read only when a fling snaps.
     */
    private int mDirection = 0;
    /**
     * Upper bound for every drag, fling and snap, recomputed at each measure.
     */
    private int mScrollXMax;
    /**
     * The current snap animation, kept so the next touch down can cancel it.
     */
    private ValueAnimator mAnimator;

    /**
     * Written and read on the UI thread and kept volatile, and every cancel-and-clear happens
     * under timerMarker.
     */
    private volatile Timer mTimer;
    /**
     * Lock for the cancel-and-clear of mTimer.
     */
    private final Object timerMarker = new Object();

    public HorizontalParallaxScroll(Context context)
    {
        this(context, null);
    }

    public HorizontalParallaxScroll(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public HorizontalParallaxScroll(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Default minimum of 60dp, replaced through setMinCellSize.
        mMinCellWidth = Utils.dpToPx(60);
    }

    @Override
    protected GestureDetector.SimpleOnGestureListener cfgGestureDetectorListener()
    {
        return new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Stops parent views from taking over the gesture once it has started here.
                requestDisallowInterceptTouchEvent(true);

                // With mMode 0 the base class passes touches to the cells until the content moves.
                mMode = 0;

                // Halts a running fling at its current position.
                getScroller().forceFinished(true);

                if(mAnimator != null && mAnimator.isRunning())
                {
                    mAnimator.cancel();
                }

                // Stops the fling poller so it cannot snap while a new gesture is in progress.
                synchronized (timerMarker)
                {
                    if (mTimer != null)
                    {
                        mTimer.cancel();
                        mTimer = null;
                    }
                }

                // Returning true makes the detector go on to report scroll and fling for this
                // gesture.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                // With nothing to scroll, no fling starts and mMode keeps its value, so the base
                // class snaps on release.
                if (mScrollXMax > 0)
                {
                    mMode = 2;
                    // A positive velocityX means the finger moved right, which must lower the
                    // scroll offset, hence the sign flip.
                    fling((int) (-velocityX));
                    mDirection = velocityX > 0 ? -1 : 1;
                    return true;
                }
                else
                {
                    return false;
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // distanceX is the previous x minus the current x, so it is positive when the
                // finger moves left, the same sign scrollBy needs.
                mMode = 1;
                scroll((int) distanceX);
                return true;
            }
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);

        // As many whole cells of at least mMinCellWidth as fit, and never fewer than one.
        int cellCount = Math.max(1, viewWidth / mMinCellWidth);
        // Example: viewWidth 1080 and mMinCellWidth 180 give 6 cells of 180; viewWidth 1000 gives
        // 5 cells of 200.
        mCellWidth = viewWidth / cellCount;

        int childCount = getChildCount();
        int scrollWidth = mCellWidth * childCount;

        int viewHeight;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
        {
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        }
        else
        {
            // Without an exact height the row is as tall as its tallest cell.
            int maxHeight = 0;
            for(int i = 0; i < childCount; i++)
            {
                View child = getChildAt(i);
                // First pass: exact cell width and unlimited height, so each child reports its
                // natural height.
                child.measure(MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            }
            // resolveSize caps the tallest cell at an AT_MOST limit.
            viewHeight = resolveSize(maxHeight, heightMeasureSpec);
        }
        setMeasuredDimension(viewWidth, viewHeight);

        // Second pass: every child gets exactly one cell, mCellWidth by the row height.
        for(int i = 0; i < childCount; i++)
        {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
        }

        // The value is 0 when everything fits.
        mScrollXMax = scrollWidth > viewWidth ? scrollWidth - viewWidth : 0;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Cells are placed left to right in sorted order, so position i starts at mCellWidth * i.
        Collections.sort(cellList, ParallaxScroll.Cell.order);

        // Each cell fills the full row height.
        int height = b - t;
        int cellCount = cellList.size();
        for(int i = 0; i < cellCount; i++)
        {
            ((View) cellList.get(i)).layout(mCellWidth * i, 0, mCellWidth * (i + 1), height);
        }
    }

    @Override
    protected void smoothScrollToFinalPos()
    {
        int scrollX = getScrollX();
        // Example: mCellWidth 200 and scrollX 530 give part 2 and reminder 130.
        int part = scrollX / mCellWidth;
        int reminder = scrollX % mCellWidth;
        int finalX;

        switch (mMode)
        {
            case 0:
            case 1:
            {
                // Snaps to the nearer boundary, and exactly half a cell rounds down.
                finalX = reminder > mCellWidth / 2 ? mCellWidth * (part + 1) : mCellWidth * part;
                // When the view width is not a whole number of cells, mScrollXMax is not a
                // boundary, and capping there aligns the last cell to the right edge.
                finalX = finalX > mScrollXMax ? mScrollXMax : finalX;
                break;
            }
            case 2:
            {
                // A fling snaps in its own direction: from scrollX 530 with mCellWidth 200,
                // direction 1 gives 600 and -1 gives 400.
                finalX = mDirection > 0 ? mCellWidth * (part + 1) : mCellWidth * part;
                finalX = finalX > mScrollXMax ? mScrollXMax : finalX;
                break;
            }
            default:
            {
                finalX = scrollX;
            }
        }

        // Animates the offset frame by frame; y stays 0.
        mAnimator = ValueAnimator.ofFloat(scrollX, finalX);
        mAnimator.addUpdateListener(animation -> scrollTo((int) (float) animation.getAnimatedValue(), 0));
        mAnimator.setDuration(getDuration(Math.abs(scrollX - finalX), mMode));

        // Mode 0 keeps the animator's default interpolator.
        switch (mMode)
        {
            case 1:
            {
                mAnimator.setInterpolator(new AccelerateInterpolator());
                break;
            }
            case 2:
            {
                mAnimator.setInterpolator(new DecelerateInterpolator());
                break;
            }
        }

        mAnimator.start();
    }

    /**
     * Duration grows with distance. With mCellWidth 200, a 70px drag snap takes 70*150/50 = 210ms,
     * and a 70px fling snap takes 70*150/100 = 105ms.
     */
    private long getDuration(float dist, int mode)
    {
        float result;

        switch (mode)
        {
            case 0:
            case 1: {result = dist * 150f / (mCellWidth / 4); break;}
            case 2: {result = dist * 150f / (mCellWidth / 2); break;}
            default: {result = 300;}
        }

        return (long) result;
    }

    private void fling(int velocityX)
    {
        // Velocity is damped to 80%, and the scroller is bounded to [0, mScrollXMax].
        getScroller().fling(getScrollX(), getScrollY(),
                (int) (velocityX * 0.8), 0,
                0, mScrollXMax,
                0, 0);

        // Leads to computeScroll, which moves the view along the scroller's path.
        invalidate();

        if(mTimer == null)
        {
            mTimer = new Timer();
        }
        // Captured so that polls belonging to a stopped timer can recognise themselves as stale.
        final Timer timer = mTimer;

        // Polls the scroller every 50ms on the UI thread, starting immediately, until the fling
        // is close to its target.
        mTimer.scheduleAtFixedRate(new TimerTask()
        {
            private int newX;
            // Read once, after the scroller has been given the fling's target.
            private int finalX = getScroller().getFinalX();

            @Override
            public void run()
            {
                // TimerTask runs on the Timer's own thread, so the check is posted to the main
                // looper.
                runOnUiThread(() ->
                {
                // Skips a poll queued before its timer was stopped.
                if (mTimer != timer)
                {
                    return;
                }
                newX = getScrollX();
                // fling is near its end: stop it and snap to a cell
                boolean finished = (mMode == 2) & (Math.abs(finalX - newX) < mCellWidth * 0.5);

                if(finished)
                {
                    // The view stays at newX, and the snap animates from there.
                    getScroller().abortAnimation();

                    synchronized (timerMarker)
                    {
                        if (mTimer != null)
                        {
                            mTimer.cancel();
                            mTimer = null;
                        }
                    }

                    // mMode is still 2, so the snap follows mDirection.
                    smoothScrollToFinalPos();
                }
                });
            }
        }, 0, 50);
    }

    private void scroll(int x)
    {
        // Keeps a drag inside [0, mScrollXMax].
        if(getScrollX() + x < 0)
        {
            scrollTo(0, 0);
        }
        else if(getScrollX() + x > mScrollXMax)
        {
            scrollTo(mScrollXMax, 0);
        }
        else
        {
            scrollBy(x, 0);
        }
    }

    @Override
    public void computeScroll()
    {
        // computeScrollOffset advances the scroller and is true while it still runs. scrollTo
        // redraws the view when the offset changes, which leads to the next call.
        if (getScroller().computeScrollOffset())
        {
            int x = getScroller().getCurrX();

            switch (mMode)
            {
                // Drag mode clamps here; fling positions already lie within the bounds given to
                // the scroller.
                case 1:
                {
                    if(x < 0)
                    {
                        scrollTo(0, 0);
                    }
                    else if(x > mScrollXMax)
                    {
                        scrollTo(mScrollXMax, 0);
                    }
                    else
                    {
                        scrollTo(x, 0);
                    }

                    break;
                }
                case 2:
                {
                    scrollTo(x, 0);
                    break;
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // A poll already posted finds mTimer null and returns without snapping.
        synchronized (timerMarker)
        {
            if (mTimer != null)
            {
                mTimer.cancel();
                mTimer = null;
            }
        }
        getScroller().forceFinished(true);
        super.onDetachedFromWindow();
    }

    /**
     * Read only in onMeasure, so the new size applies from the next measure pass.
     */
    public void setMinCellSize(int size)
    {
        mMinCellWidth = size;
    }
}
