/*
 * A vertically scrolling container that arranges Cell children into a grid of equal cells and
 * always comes to rest with a row boundary at the top edge. onMeasure gets the row, column and
 * cell sizes from GridHelper, sizes every child to one cell and works out mScrollYMax. onLayout
 * then places the cells in getOrderId order, row by row. Touches go through a GestureDetector: a
 * drag calls scroll(), and a fling starts the OverScroller, which computeScroll follows. A Timer
 * polls the fling and hands over to smoothScrollToFinalY near its end, while onDown cancels the
 * scroller, animator and timer so a new touch takes over at once.
 */
package com.meldeza.common.ui.widgets.grids;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.meldeza.common.R;
import com.meldeza.common.Utils;
import com.meldeza.common.ui.widgets.GridHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ParallaxGrid extends ViewGroup {

	private final static class ParallaxGridScroller {
		// Если скроллинг закончился
		boolean mFinished = true;
		// Позиция начала скроллинга
		int mStartPos;
		// Текущая позиция скроллинга
		int mCurrPos;

		/**
		 * Закончить скроллинг
		 */
		void forceFinish() {
			mFinished = true;
		}

		public int getCurrPos() {
			return mCurrPos;
		}

		/**
		 * Пересчитать смещения текущей позиции.
		 */
		void computeScrollOffset() {

		}

		/**
		 * Fling to velocity.
		 * 
		 * @param startX
		 *            Старт скроллинга по X
		 * @param startY
		 *            Старт скроллинга по Y
		 * @param velocityX
		 *            Начальная скорость скроллинга по X (pixels per second)
		 * @param velocityY
		 *            Начальная скорость скроллинга по Y (pixels per second)
		 */
		void fling(int startX, int startY, int velocityX, int velocityY) {

		}
	}

	private final static String TAG = "ParallaxGrid";
	/** Отпущен палец и скроллинг происходит само по инерции */
	private static final int SCROLL_FLING = 2;
	/** Скроллинга экрана не происходит */
	private static final int SCROLL_IDLE = 0;
	/** Скроллинг экрана происходит при участии пальца */
	private static final int SCROLL_RUN = 1;

	/** Контейнер для gestures */
	private GestureDetector gestureDetector;
	/**
	 * Runs the fling. computeScroll copies its current Y to the view, and the timer task reads its
	 * final Y.
	 */
	private OverScroller mScroller;
	/**
	 * Non-null only while a fling is being watched. It is cleared on touch down, when the snap
	 * starts and on detach, and queued checks compare against it to find out whether they are
	 * stale.
	 */
	private Timer mTimer;
	/** Режим скроллинга: scroll, fling, idle */
	private int mMode = SCROLL_IDLE;
	/**
	 * Main-looper thread and handler, used by runOnUiThread to move timer callbacks onto the UI
	 * thread.
	 */
	private Thread mUiThread;
	private Handler mHandler;
	/** Анимация доводки скроллинга до границы строки */
	private ValueAnimator mAnimator;
	private int mContentWidth;
	private int mContentHeight;
	/**
	 * Максимальная координата Y для скроллинга. По умолчанию равно 0, скроллинг
	 * не нужен. Рассчитывается в onMeasure().
	 * 
	 */
	private int mScrollYMax;
	/**
	 * Минимальный размер ячейки
	 */
	private int mMinCellWidth;

	private int mMinCellHeight;
	/**
	 * Количество строк
	 */
	private int mRows = 1;
	/**
	 * Количество столбцов
	 */
	private int mColumns = 1;
	/**
	 * Ширина ячейки
	 */
	private int mCellWidth;
	/**
	 * Высота ячейки
	 */
	private int mCellHeight;

	/**
	 * -1 - down, 1 - up
	 */
	private int mDirection = 0;

	/**
	 * Holds the same Cell objects as the child list, sorted by order id before layout. addView,
	 * removeView and removeAllViews keep the two in step.
	 */
	private List<Cell> cellList = new ArrayList<>();

	public ParallaxGrid(Context context) {
		this(context, null);
	}

	public ParallaxGrid(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ParallaxGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// These defaults apply unless the minCellWidth or minCellHeight attributes override them.
		mMinCellWidth = Utils.dpToPx(70f);
		mMinCellHeight = Utils.dpToPx(100f);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ParallaxGrid, defStyle, 0);
		if (a != null) {
			final int N = a.getIndexCount();
			for (int i = 0; i < N; i++) {
				int attr = a.getIndex(i);
				if (attr == R.styleable.ParallaxGrid_minCellWidth) {
					mMinCellWidth = a.getDimensionPixelSize(attr, mMinCellWidth);
				}
				if (attr == R.styleable.ParallaxGrid_minCellHeight) {
					mMinCellHeight = a.getDimensionPixelSize(attr, mMinCellHeight);
				}
			}
			a.recycle();
		}

		Looper looper = Looper.getMainLooper();
		mUiThread = looper.getThread();
		mHandler = new Handler(looper);
		mScroller = new OverScroller(context);

		final GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops any fling, snap animation and polling timer, so the drag
				// starts from the current position.
				mMode = SCROLL_IDLE;
				mScroller.forceFinished(true);
				if (mAnimator != null) {
					if (mAnimator.isRunning()) {
						mAnimator.cancel();
					}
				}
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mMode = SCROLL_RUN;
				// distanceY is the previous y minus the current y, so moving the finger up gives a
				// positive value and increases scrollY.
				scroll((int) distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Flinging is only allowed when the content is taller than the viewport. If it is
				// not, the event is not consumed.
				if (mScrollYMax > 0) {
					mMode = SCROLL_FLING;
					// The detector's velocity is positive when the finger moves down, which must
					// lower scrollY, hence the negation. mDirection 1 then means scrollY is
					// growing.
					fling((int) -velocityY);
					mDirection = velocityY > 0 ? -1 : 1;
					return true;
				}
				return false;
			}
		};

		gestureDetector = new GestureDetector(context, listener);
	}

	public Iterator<Cell> getCellIterator() {
		return cellList.iterator();
	}

	/**
	 * Задать минимальный размер ячейки
	 */
	public void setMinCellSize(int width, int height) {
		mMinCellWidth = width;
		mMinCellHeight = height;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int e = event.getAction();
		gestureDetector.onTouchEvent(event);
		// The detector runs first, so a fling triggered by this up event has already started the
		// scroller. The snap is started here only when no fling is running; otherwise the timer
		// starts it later.
		if ((e & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			if (mScroller.isFinished()) {
				smoothScrollToFinalY();
			}
		}
		return true;
	}

	/**
	 * Выполняется в "Потоке пользовательского интерфейса"
	 */
	public final void runOnUiThread(Runnable run) {
		if (Thread.currentThread() != mUiThread) {
			mHandler.post(run);
		} else {
			run.run();
		}
	}

	protected void smoothScrollToFinalY() {
		// Example with 200 px cells: scrollY 530 gives rows 2 and rem 130. In drag or idle mode,
		// 130 > 100, so the target is 600.
		final int oldScrollY = getScrollY();
		final int rows = oldScrollY / mCellHeight;
		final int rem = oldScrollY % mCellHeight;
		int newScrollY = oldScrollY;
		switch (mMode) {
		case SCROLL_IDLE:
		case SCROLL_RUN:
			if (rem > mCellHeight / 2) {
				newScrollY = (rows + 1) * mCellHeight;
			} else {
				newScrollY = rows * mCellHeight;
			}
			// The target is clamped so the last row never scrolls past mScrollYMax.
			newScrollY = newScrollY > mScrollYMax ? mScrollYMax : newScrollY;
			break;
		// In a fling the target is the boundary in the direction of motion, whatever the
		// remainder. For example, scrollY 590 moving down (mDirection -1) snaps to 400, not 600.
		case SCROLL_FLING:
			if (mDirection > 0) {
				newScrollY = (rows + 1) * mCellHeight;
			} else {
				newScrollY = rows * mCellHeight;
			}
			newScrollY = newScrollY > mScrollYMax ? mScrollYMax : newScrollY;
			break;
		}

		mAnimator = ValueAnimator.ofFloat(oldScrollY, newScrollY);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo(0, (int) ((Float) animation.getAnimatedValue()).floatValue());
			}
		});
		mAnimator.setDuration(getDuration(Math.abs(oldScrollY - newScrollY)));
		// A snap after a drag speeds up, a snap after a fling slows down, and an idle snap keeps
		// the animator's default interpolator.
		switch (mMode) {
		case SCROLL_RUN:
			mAnimator.setInterpolator(new AccelerateInterpolator());
			break;
		case SCROLL_FLING:
			mAnimator.setInterpolator(new DecelerateInterpolator());
			break;

		default:
			break;
		}
		mAnimator.start();
	}

	private long getDuration(float fullDistance) {
		// About 150 ms per quarter cell. With 200 px cells the quarter is 50 px, so a 100 px snap
		// takes 300 ms. The quarter is computed by integer division.
		float duration = fullDistance * 150 / (mCellHeight / 4);
		return (long) duration;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int viewportWidth = MeasureSpec.getSize(widthMeasureSpec);
		int viewportHeight = MeasureSpec.getSize(heightMeasureSpec);
		GridHelper.GridParams params = GridHelper.getGridParams(viewportWidth, viewportHeight, mMinCellWidth, mMinCellHeight);
		mRows = params.rows;
		// Kept at least 1 because measureContent and onLayout divide by mColumns.
		mColumns = Math.max(1, params.columns);
		mCellWidth = params.cellWidth;
		mCellHeight = params.cellHeight;

		// Every child is measured to exactly one cell. The content height and the scroll limit are
		// then worked out from the child count.
		measureCells();
		measureContent(viewportWidth, viewportHeight);
	}

	private void measureCells() {
		int n = getChildCount();
		for (int i = 0; i < n; i++) {
			View view = getChildAt(i);
			view.measure(MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY));
		}
	}

	protected int getCellWidth() {
		return mCellWidth;
	}

	protected int getCellHeight() {
		return mCellHeight;
	}

	protected int getRows() {
		return mRows;
	}

	protected int getColumns() {
		return mColumns;
	}

	protected int getScrollYMax() {
		return mScrollYMax;
	}

	protected void measureContent(int viewportWidth, int viewportHeight) {
		int cellCount = getChildCount();
		// colCount is the number of rows needed, rounded up. For example, 7 cells in 3 columns
		// gives 2 + 1 = 3 rows of mCellHeight each.
		int colCount = cellCount / mColumns + (cellCount % mColumns == 0 ? 0 : 1);
		final int contentHeight = mCellHeight * colCount;

		setContentSize(viewportWidth, viewportHeight, viewportWidth, contentHeight);

		// After a resize shrinks the content, the current scroll is pulled back inside the new
		// limit.
		if (getScrollY() > getScrollYMax()) {
			scrollTo(0, getScrollYMax());
		}
	}

	/**
	 * 
	 * @param viewportWidth
	 *            Размер окна отображения
	 * @param contentWidth
	 *            Размер контента
	 */
	protected void setContentSize(int viewportWidth, int viewportHeight, int contentWidth, int contentHeight) {
		mContentWidth = contentWidth;
		mContentHeight = contentHeight;
		// Content 1200 px in an 800 px viewport gives a limit of 400. Shorter content gives 0,
		// which pins scrolling at the top and disables flings.
		mScrollYMax = contentHeight > viewportHeight ? contentHeight - viewportHeight : 0;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Position i in the sorted list fills the grid row by row. With 3 columns, i = 7 goes to
		// row 2, column 1, at left = mCellWidth and top = 2 * mCellHeight, in content coordinates
		// that scrollY shifts.
		Collections.sort(cellList, Cell.order);

		int n = cellList.size();
		for (int i = 0; i < n; i++) {
			View view = cellList.get(i);
			int row = i / mColumns;
			int col = i - mColumns * row;

			int left = col * mCellWidth;
			int top = row * mCellHeight;
			int right = (col + 1) * mCellWidth;
			int bottom = (row + 1) * mCellHeight;
			view.layout(left, top, right, bottom);
		}
	}

	private void fling(int velectyY) {
		// Only the vertical axis moves: the velocity is scaled by 0.8 and the range runs from 0 to
		// mScrollYMax. The invalidate that follows starts the computeScroll loop.
		mScroller.fling(getScrollX(), getScrollY(), 0, (int) (velectyY * 0.8), 0, 0, 0, mScrollYMax);

		invalidate();
		if (mTimer == null) {
			mTimer = new Timer();
		}
		// The task keeps this timer's identity. Checks queued after the timer was replaced or
		// cleared then do nothing.
		final Timer timer = mTimer;

		// Когда инерционный скроллинг почти дошёл до конечной точки, он
		// прерывается и доводится анимацией до границы строки
		TimerTask task = new TimerTask() {

			int newY;
			// The end point is read when the task is built, right after the fling has been set up.
			int finalY = mScroller.getFinalY();
			int oldY = -100;

			@Override
			public void run() {
				// The Timer fires every 50 ms and the check runs on the UI thread. Once the
				// scroll position is within half a cell of the fling's end point, it stops the
				// scroller and the timer and starts the snap. With 200 px cells the threshold is
				// 100 px.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mTimer != timer) {
							return;
						}
						newY = getScrollY();
						if ((mMode == SCROLL_FLING) & (Math.abs(finalY - newY)) < (mCellHeight * 0.5)) {
							mScroller.abortAnimation();
							mTimer.cancel();
							mTimer = null;
							smoothScrollToFinalY();
						}

						oldY = newY;
					}
				});
			}
		};
		// The task fires at once and then every 50 ms on the Timer's own thread, which is why its
		// work is posted with runOnUiThread.
		mTimer.scheduleAtFixedRate(task, 0, 50);
	}

	private void scroll(int scrollY) {
		// A drag never moves scrollY outside 0 to mScrollYMax. It clamps to the edge rather than
		// adding the full distance.
		if (getScrollY() + scrollY < 0) {
			scrollTo(0, 0);
			return;
		}
		if (getScrollY() + scrollY > mScrollYMax) {
			scrollTo(0, mScrollYMax);
		} else {
			scrollBy(0, scrollY);
		}
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns true while the fling is still moving. scrollTo then redraws
		// the view, and the next draw calls computeScroll again until the scroller stops.
		if (mScroller.computeScrollOffset()) {
			scrollTo(0, mScroller.getCurrY());
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancelling the timer here stops further ticks from posting work for a view that is no
		// longer attached.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void addView(View child) {
		// Android's single-argument addView passes on to the three-argument overload below, and
		// that is where the Cell gets added to cellList. Views that are not Cells are only logged.
		if (child instanceof Cell) {
			super.addView(child);
		} else {
			Log.w(TAG, "View не является дочерним классом от ParallaxGrid.Cell");
		}
	}

	@Override
	public void addView(View child, int index, LayoutParams params) {
		if (child instanceof Cell) {
			cellList.add((Cell) child);
			super.addView(child, index, params);
		} else {
			Log.w(TAG, "View не является дочерним классом от ParallaxGrid.Cell");
		}
	}

	@Override
	public void removeView(View view) {
		if (view instanceof Cell) {
			// The view is removed from the parent only if cellList actually held it.
			if (cellList.remove(view)) {
				super.removeView(view);
			}
		} else {
			Log.w(TAG, "View не является дочерним классом от ParallaxGrid.Cell");
		}
	}

	@Override
	public void removeAllViews() {
		cellList.clear();
		super.removeAllViews();
	}

	public void updCellPosition() {
		updCellPosition(false);
	}

	/**
	 * Обновить позицию ячеек
	 * 
	 * @param skipLayout
	 *            не запрашивать повторную разметку
	 */
	public void updCellPosition(boolean skipLayout) {
		// Re-sorts by order id. With skipLayout true, the new order only shows at the next layout
		// that something else requests.
		Collections.sort(cellList, Cell.order);
		if (!skipLayout) {
			requestLayout();
		}
	}

	public void scrollToNextLine() {
	}

	public void scrollToPrevLine() {

	}

	public static abstract class Cell extends FrameLayout {

		public Cell(Context context) {
			super(context);
		}

		public abstract int getOrderId();

		public int getGridCellType() {
			return 0;
		}

		/**
		 * Sorts by ascending order id. Collections.sort is stable, so cells with equal ids keep
		 * their insertion order.
		 */
		public static final Comparator<Cell> order = new Comparator<Cell>() {

			@Override
			public int compare(Cell lhs, Cell rhs) {
				return lhs.getOrderId() - rhs.getOrderId();
			}
		};
	}

}
