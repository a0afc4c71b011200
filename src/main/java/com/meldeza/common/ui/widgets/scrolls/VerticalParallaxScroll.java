/*
 * A vertical scroll container that gives every child the same cell height and settles the scroll
 * offset on a cell boundary. Gesture callbacks set mMode: 0 on touch down, 1 while dragging and 2
 * on a fling. Drags move the offset directly, clamped to 0..mScrollYMax. A fling hands off to the
 * Scroller, and a Timer polls it until the fling nears its target, then calls
 * smoothScrollToFinalPos to animate to a cell edge. onMeasure sets mCellHeight and mScrollYMax,
 * which the gesture, snapping and duration code all read, so a measure pass must come before any
 * of them.
 */
package com.meldeza.common.ui.widgets.scrolls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.meldeza.common.R;
import com.meldeza.common.Utils;

import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class VerticalParallaxScroll extends ParallaxScroll
{
    /**
     * Pixel height given to each child, set in onMeasure. smoothScrollToFinalPos divides by it, so
     * it must be non-zero before a snap runs.
     */
    private int mCellHeight;
    /**
     * Lower bound for a cell's height: 60dp unless the minCellHeight attribute or setMinCellSize
     * gives another value. onMeasure fits as many cells of at least this height as the view
     * allows.
     */
    private int mMinCellHeight;
    /**
     * Set to 1 when the last fling raised the scroll offset and to -1 when it lowered it. It picks
     * which cell edge a fling snap targets.
     */
    private int mDirection = 0;
    /**
     * Largest allowed scroll offset, or 0 when all cells fit. A value of 0 makes onFling decline.
     */
    private int mScrollYMax;
    /**
     * Snap animation, kept so the next touch down can cancel it mid-way.
     */
    private ValueAnimator mAnimator;

    /**
     * Written and read on the UI thread and kept volatile, and every cancel-and-clear happens
     * under timerMarker.
     */
    private volatile Timer mTimer;
    /**
     * Lock held by every block that cancels mTimer and sets it to null.
     */
    private final Object timerMarker = new Object();

    public VerticalParallaxScroll(Context context)
    {
        this(context, null);
    }

    public VerticalParallaxScroll(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public VerticalParallaxScroll(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        mMinCellHeight = Utils.dpToPx(60);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalParallaxScroll, defStyleAttr, 0);
        if(a != null)
        {
            int indexCount = a.getIndexCount();
            for(int i = 0; i < indexCount; i++)
            {
                int index = a.getIndex(i);

                if(index == R.styleable.VerticalParallaxScroll_minCellHeight)
                {
                    mMinCellHeight = a.getDimensionPixelSize(index, mMinCellHeight);
                }
            }
            a.recycle();
        }
    }

    @Override
    protected GestureDetector.SimpleOnGestureListener cfgGestureDetectorListener()
    {
        return new GestureDetector.SimpleOnGestureListener()
        {
            // Touch down stops the parent from intercepting and halts all motion: the Scroller,
            // the snap animation and the fling poll timer. The content therefore stops where it
            // is. Returning true lets the detector go on to deliver scroll and fling events.
            @Override
            public boolean onDown(MotionEvent e)
            {
                requestDisallowInterceptTouchEvent(true);

                mMode = 0;

                getScroller().forceFinished(true);

                if(mAnimator != null && mAnimator.isRunning())
                {
                    mAnimator.cancel();
                }

                synchronized (timerMarker)
                {
                    if (mTimer != null)
                    {
                        mTimer.cancel();
                        mTimer = null;
                    }
                }

                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                // A fling is consumed only when there is room to scroll. Otherwise false is
                // returned and the offset is left alone.
                if (mScrollYMax > 0)
                {
                    mMode = 2;
                    // Velocity is negated because a downward finger motion (positive velocityY)
                    // must lower the scroll offset. For example, velocityY 1200 flings toward
                    // offset 0 and sets mDirection to -1.
                    fling((int) (-velocityY));
                    mDirection = velocityY > 0 ? -1 : 1;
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
                // distanceY is the detector's delta since the last event, positive when the finger
                // moves up. scroll() clamps it to the valid range.
                mMode = 1;
                scroll((int) distanceY);
                return true;
            }
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Fits as many whole cells as possible and shares the height among them. Example:
        // viewHeight 1000 with mMinCellHeight 180 gives 5 cells of 200. With mMinCellHeight 300 it
        // gives 3 cells of 333, leaving 1px unused. A view shorter than one minimum cell still
        // gets a single cell as tall as the view.
        int cellCount = Math.max(1, viewHeight / mMinCellHeight);
        mCellHeight = viewHeight / cellCount;

        int childCount = getChildCount();
        int scrollHeight = mCellHeight * childCount;

        for(int i = 0; i < childCount; i++)
        {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY));
        }

        // Example: 8 children × 200 = 1600 against a 1000px view gives mScrollYMax 600. Content
        // that fits gives 0.
        mScrollYMax = scrollHeight > viewHeight ? scrollHeight - viewHeight : 0;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Children are stacked in cellList order after sorting by Cell.order, not in child index
        // order. Each occupies one cell-height band starting at y 0.
        Collections.sort(cellList, ParallaxScroll.Cell.order);

        int cellCount = cellList.size();
        for(int i = 0; i < cellCount; i++)
        {
            ((View) cellList.get(i)).layout(0, mCellHeight * i, r, mCellHeight * (i + 1));
        }
    }

    @Override
    protected void smoothScrollToFinalPos()
    {
        int scrollY = getScrollY();
        int part = scrollY / mCellHeight;
        int reminder = scrollY % mCellHeight;
        int finalY;

        // Drags and taps snap to the nearer edge. Example: with mCellHeight 200, scrollY 530 gives
        // part 2 and reminder 130, which is not above 100, so the target is 400. scrollY 590 gives
        // 600, which is then capped at mScrollYMax.
        switch (mMode)
        {
            case 0:
            case 1:
            {
                finalY = reminder > mCellHeight / 2 ? mCellHeight * (part + 1) : mCellHeight * part;
                finalY = finalY > mScrollYMax ? mScrollYMax : finalY;
                break;
            }
            // A fling snaps in its own direction whatever the remainder. scrollY 530 with
            // mDirection 1 targets 600, and with mDirection -1 targets 400.
            case 2:
            {
                finalY = mDirection > 0 ? mCellHeight * (part + 1) : mCellHeight * part;
                finalY = finalY > mScrollYMax ? mScrollYMax : finalY;
                break;
            }
            default:
            {
                // Any other mode animates over zero distance, leaving the offset unchanged.
                finalY = scrollY;
            }
        }

        mAnimator = ValueAnimator.ofFloat(scrollY,finalY);
        mAnimator.addUpdateListener(animation -> scrollTo(0, (int) (float) animation.getAnimatedValue()));
        // Duration grows with the distance to travel; see getDuration for the rate.
        mAnimator.setDuration(getDuration(Math.abs(scrollY - finalY), mMode));

        // Mode 0 keeps ValueAnimator's default interpolator.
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

    private long getDuration(float dist, int mode)
    {
        float result;

        switch (mode)
        {
            case 0:
            // Drag snaps travel a quarter cell per 150ms and fling snaps half a cell per 150ms.
            // Example: mCellHeight 200 and dist 100 give 300ms in modes 0 and 1, and 150ms in mode
            // 2.
            case 1: {result = dist * 150f / (mCellHeight / 4); break;}
            case 2: {result = dist * 150f / (mCellHeight / 2); break;}
            default: {result = 300;}
        }

        return (long) result;
    }

    private void fling(int velocityY)
    {
        // The y velocity is damped to 80% and the fling is bounded to 0..mScrollYMax. x stays
        // fixed at 0.
        getScroller().fling(getScrollX(),getScrollY(),
                0, (int) (velocityY * 0.8),
                0, 0,
                0, mScrollYMax);

        // Redrawing drives computeScroll, which moves the view along the Scroller's path.
        invalidate();

        // An existing Timer is reused and gets one more polling task.
        if(mTimer == null)
        {
            mTimer = new Timer();
        }
        // Captured so a poll already posted to the UI thread can tell that its timer was cancelled
        // or replaced.
        final Timer timer = mTimer;

        // Polls the scroller every 50ms on the UI thread, starting immediately, until the fling
        // is close to its target.
        mTimer.scheduleAtFixedRate(new TimerTask()
        {
            private int newY;
            // The Scroller's target, read once when the task is created.
            private int finalY = getScroller().getFinalY();
            private int oldY = getScrollY();

            @Override
            public void run()
            {
                runOnUiThread(() ->
                {
                // Skips a poll queued before its timer was stopped.
                if (mTimer != timer)
                {
                    return;
                }
                newY = getScrollY();
                // fling is near its end: stop it and snap to a cell
                boolean finished = (mMode == 2) & (Math.abs(finalY - newY) < mCellHeight * 0.5);

                if(finished)
                {
                    // The fling is aborted before snapping, so smoothScrollToFinalPos reads the
                    // offset where motion stopped and nothing else moves the view during the snap.
                    getScroller().abortAnimation();

                    synchronized (timerMarker)
                    {
                        if (mTimer != null)
                        {
                            mTimer.cancel();
                            mTimer = null;
                        }
                    }

                    smoothScrollToFinalPos();
                }
                oldY = newY;
                });
            }
        }, 0, 50);
    }


    private void scroll(int y)
    {
        // Clamps at both ends. Example: scrollY 20 with y -50 would reach -30, so the offset
        // becomes 0. With mScrollYMax 600, scrollY 580 and y 50 stop at 600.
        if(getScrollY() + y < 0)
        {
            scrollTo(0,0);
        }
        else if(getScrollY() + y > mScrollYMax)
        {
            scrollTo(0, mScrollYMax);
        }
        else
        {
            scrollBy(0, y);
        }
    }

    @Override
    public void computeScroll()
    {
        // Only modes 1 and 2 follow the Scroller. Mode 1 clamps each position. Mode 2 relies on
        // the 0..mScrollYMax bounds given to the fling.
        if (getScroller().computeScrollOffset())
        {
            int y = getScroller().getCurrY();

            switch (mMode)
            {
                case 1:
                {
                    if(y < 0)
                    {
                        scrollTo(0,0);
                    }
                    else if(y > mScrollYMax)
                    {
                        scrollTo(0, mScrollYMax);
                    }
                    else
                    {
                        scrollTo(0, y);
                    }

                    break;
                }
                case 2:
                {
                    scrollTo(0, y);
                    break;
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Stops polling once the view leaves the window, so no further polls touch the view after
        // it is detached.
        synchronized (timerMarker)
        {
            if (mTimer != null)
            {
                mTimer.cancel();
                mTimer = null;
            }
        }
        super.onDetachedFromWindow();
    }

    /**
     * Takes a pixel value, which applies from the next onMeasure. No new layout is requested here.
     */
    public void setMinCellSize(int size)
    {
        mMinCellHeight = size;
    }
}
