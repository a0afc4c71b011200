package com.meldeza.common.ui.widgets.scrolls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Base of the one-line scrolls of equal cells. Holds the cells, the scroller and the gesture
 * detector; the subclass measures and lays out the cells along its axis, scrolls on the detector's
 * callbacks and snaps to a cell boundary in smoothScrollToFinalPos. mMode is 0 after touch down, 1
 * while dragging and 2 while flinging.
 */
public abstract class ParallaxScroll extends ViewGroup
{
    private final static String TAG = "ParallaxScroll";

    protected int mMode = 0;
    protected List<Cell> cellList = new ArrayList<>();

    private GestureDetector gestureDetector;
    private OverScroller mScroller;
    private Thread mUiThread;
    private Handler mHandler;
    /**
     * Set once the cell under the finger has been sent a cancel in the current gesture.
     */
    private boolean mCellTouchCancelled = false;

    public ParallaxScroll(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        Looper looper = Looper.getMainLooper();
        mUiThread = looper.getThread();
        mHandler = new Handler(looper);
        mScroller = new OverScroller(context);

        gestureDetector = new GestureDetector(context, cfgGestureDetectorListener());
    }

    /**
     * The detector's listener: it sets mMode and moves the content.
     */
    protected abstract GestureDetector.SimpleOnGestureListener cfgGestureDetectorListener();

    /**
     * Snaps the scroll offset to a cell boundary, according to mMode.
     */
    protected abstract void smoothScrollToFinalPos();

    protected OverScroller getScroller()
    {
        return mScroller;
    }

    /**
     * Posts to the main looper when called from another thread, otherwise runs at once.
     */
    public final void runOnUiThread(Runnable run)
    {
        if (Thread.currentThread() != mUiThread)
        {
            mHandler.post(run);
        }
        else
        {
            run.run();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN)
        {
            mCellTouchCancelled = false;
        }

        // Cells are clickable and keep the touches to themselves, so the detector sees every event
        // here, before they do.
        gestureDetector.onTouchEvent(event);

        boolean handled;
        if (mMode == 0)
        {
            handled = super.dispatchTouchEvent(event);
        }
        else
        {
            // Once the content moves, the cell under the finger gets a cancel, so the gesture does
            // not end as its click.
            if (!mCellTouchCancelled)
            {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                mCellTouchCancelled = true;
            }
            handled = true;
        }

        // A fling started by this release is still running, and its end snaps. Otherwise the
        // release snaps here.
        if (action == MotionEvent.ACTION_UP && mScroller.isFinished())
        {
            smoothScrollToFinalPos();
        }

        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The detector already had the event in dispatchTouchEvent. Taking it keeps a gesture that
        // starts between cells coming here.
        return true;
    }

    @Override
    public void addView(View child)
    {
        // Only Cell children are kept, so cellList and the child views stay in step.
        if (child instanceof Cell)
        {
            super.addView(child);
        }
        else
        {
            Log.w(TAG, "View не является дочерним классом от ParallaxScroll.Cell");
        }
    }

    @Override
    public void addView(View child, int index, LayoutParams params)
    {
        if (child instanceof Cell)
        {
            cellList.add((Cell) child);
            super.addView(child, index, params);
        }
        else
        {
            Log.w(TAG, "View не является дочерним классом от ParallaxScroll.Cell");
        }
    }

    @Override
    public void removeView(View view)
    {
        if (view instanceof Cell)
        {
            // The view is detached only if it was in the list.
            if (cellList.remove(view))
            {
                super.removeView(view);
            }
        }
        else
        {
            Log.w(TAG, "View не является дочерним классом от ParallaxScroll.Cell");
        }
    }

    @Override
    public void removeAllViews()
    {
        cellList.clear();
        super.removeAllViews();
    }

    public static abstract class Cell extends FrameLayout
    {
        public Cell(Context context)
        {
            super(context);
        }

        public abstract int getOrderId();

        public static final Comparator<Cell> order = new Comparator<Cell>()
        {
            @Override
            public int compare(Cell lhs, Cell rhs)
            {
                // Ascending by order id.
                return lhs.getOrderId() - rhs.getOrderId();
            }
        };
    }
}
