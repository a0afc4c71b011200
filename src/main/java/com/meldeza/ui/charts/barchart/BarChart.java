/*
 * Draws a horizontally scrollable bar chart with one BarChartColumn per slot. Each slot has an
 * icon at the bottom, a translucent main bar for value1 and an opaque filter bar for value2, both
 * scaled against maxValue, and a value label. A header shows the animated sum of value2 across
 * columns, and an optional group icon with a label sits at the top left. Each data setter cancels
 * any running animation, sets column targets, and calls runAnimate, whose ValueAnimator updates
 * every column and the total and then redraws. setColumns must run before the other data methods,
 * because they iterate columns without a null check. Scrolling and taps go through a
 * GestureDetector and an OverScroller bounded by mScrollRange.
 */
package com.meldeza.ui.charts.barchart;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.meldeza.common.Typefaces;
import com.meldeza.common.Utils;
import com.meldeza.ui.R;
import com.meldeza.ui.charts.AnimValueF;

import java.text.DecimalFormat;
import java.util.List;

public class BarChart extends ViewGroup {

    private boolean DEBUG = true;
    private DecimalFormat amountFormat = new DecimalFormat("###,###,##0");
    private int iconAlpha = 0xff;
    private int labelAlpha = 0xff;
    /**
     * Bar heights are value / maxValue times the available height, so this must cover the largest
     * value shown for the bars to fit.
     */
    private float maxValue = 0;
    private static final int DEFAULT_ANIM_DURATION = 300;
    private ValueAnimator chartAnimator;
    private ShapeDrawable bgRect;
    /**
     * Animated sum of the columns' value2, drawn as the header number.
     */
    private AnimValueF totalAmount;
    private int mWidth, mHeight;
    /**
     * Null until setColumns; onDraw and the tap handler check for null.
     */
    private BarChartColumn<?> columns[];
    private Typeface mediumFont;
    private Typeface regularFont;
    private TextPaint mediumTextPaint;
    private TextPaint regularTextPaint;
    private Paint basePaint;
    private Drawable groupIcon;
    private String groupIconLabel = "";

    /**
     * Largest allowed scrollX in pixels; 0 when all columns fit in the width.
     */
    private int mScrollRange = 0;
    private GestureDetector gestureDetector;
    private OverScroller mScroller;
    private OnColumnClickListener onColumnClickListener;

    /**
     * Sizes are given in dp; initView converts each one into the matching Px field.
     */
    private float iconSize = 36f;
    private int iconSizePx;

    private float defaultMargin = 16f;
    private int defaultMarginPx;

    private float headerTextSize = 22f;
    private int headerTextSizePx;

    private int defaultHalfMarginPx;

    private float labelTextSize = 12f;
    private int labelTextSizePx;

    private float groupIconSize = 24f;
    private float groupLabelTextSize = 13f;

    private int groupIconSizePx;
    private int groupLabelTextSizePx;

    /**
     * Reused on every draw to position the group icon.
     */
    private Rect groupIconRect;

    /**
     * Lets the anonymous gesture listener pass this chart to the click listener.
     */
    private BarChart me = this;

    public interface OnColumnClickListener {
        void onClick(BarChart barChart, BarChartColumn<?> column);
    }

    public void setOnColumnClickListener(OnColumnClickListener listener) {
        this.onColumnClickListener = listener;
    }

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private int getResourceColor(int resId) {
        return getContext().getResources().getColor(resId);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
        totalAmount = new AnimValueF();
    }

    /**
     * X of the first column. It is centred when the content is narrower than the view, and is set
     * in updateScrollRange.
     */
    private int iconStartX;
    private int iconMarginXPx;
    /**
     * Builds fonts, pixel sizes, paints, the rounded background and the gesture handling; all of
     * these are needed before the first draw.
     */
    private void initView(Context context) {
        Typefaces.init(context);
        mediumFont = Typefaces
                .getHelveticaMedium();
        regularFont = Typefaces
                .getHelveticaRegular();
        iconSizePx = Utils.dpToPx(iconSize);

        defaultMarginPx = Utils.dpToPx(defaultMargin);
        headerTextSizePx = Utils.dpToPx(headerTextSize);
        defaultHalfMarginPx = defaultMarginPx / 2;

        labelTextSizePx = Utils.dpToPx(labelTextSize);

        groupIconSizePx = Utils.dpToPx(groupIconSize);
        groupLabelTextSizePx = Utils.dpToPx(groupLabelTextSize);

        iconStartX = 0;
        iconMarginXPx = defaultHalfMarginPx;
        mScroller = new OverScroller(context);

        // ViewGroup skips onDraw by default, and the whole chart is drawn there.
        setWillNotDraw(false);
        groupIconRect = new Rect();

        float _2Px = Utils.dpToPx(2f);
        // Eight values give the x and y radius for each of the four corners, all 2dp.
        float roundedRadius[] = {_2Px, _2Px, _2Px, _2Px, _2Px, _2Px, _2Px, _2Px};

        RoundRectShape rr = new RoundRectShape(roundedRadius, null, null);
        bgRect = new ShapeDrawable(rr);
        bgRect.getPaint().setColor(Color.parseColor("#ffffff"));

        basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        basePaint.setColor(Color.GRAY);

        mediumTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mediumTextPaint.setColor(getResourceColor(R.color.__ui_regularTextColor));
        mediumTextPaint.setTypeface(mediumFont);
        mediumTextPaint.setTextSize(headerTextSizePx);

        regularTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        regularTextPaint.setColor(getResourceColor(R.color.__ui_regularTextColor));
        regularTextPaint.setTypeface(regularFont);
        regularTextPaint.setTextSize(labelTextSizePx);
        regularTextPaint.setTextAlign(Paint.Align.CENTER);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops any fling when a finger goes down. Returning true keeps the rest of the
                // gesture coming to this detector.
                mScroller.forceFinished(true);
                return true;
            }
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mScrollRange > 0) {
                    // Velocity is negated because a leftward swipe must increase scrollX.
                    fling((int) -velocityX);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                if(columns != null) {
                    for (BarChartColumn<?> column : columns) {
                        // Every column whose recorded bounds hold the tap gets a callback. The
                        // non-short-circuit & still evaluates contains when no listener is set.
                        if (column.contains(e.getX(), e.getY()) & onColumnClickListener != null) {
                            Log.i("__ui", "itemType: " + column.getItemType() + ", id: " + column.getItemId().toString());
                            onColumnClickListener.onClick(me, column);
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, which scrolls the content
                // right; scroll clamps it to the range.
                scroll((int) distanceX);
                return true;
            }
        });
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Spec sizes are taken whatever the mode. The scroll range and column start depend on
        // mWidth, so they are recomputed here whenever columns are already set.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (columns != null) {
            updateScrollRange();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch input goes through the detector, so only the gestures handled above have any
        // effect.
        return gestureDetector.onTouchEvent(event);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void fling(int velocityX) {

        mScroller.forceFinished(true);
        // Flings only along x, between 0 and mScrollRange. postInvalidateOnAnimation triggers
        // computeScroll on the next frame.
        mScroller.fling(getScrollX(), getScrollY(),
                velocityX, 0, 0, mScrollRange, 0, 0);
        postInvalidateOnAnimation();
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void scroll(int distanceX) {
        // Clamps to [0, mScrollRange]: with scrollX 10 and distance -30, the target is -20, so
        // scrollTo(0). With a range of 100, scrollX 90 and distance 20, the target is 110, so
        // scrollTo(100).
        float displayX = getScrollX() + distanceX;
        if(displayX < 0) {
            scrollTo(0, 0);
        }else if(displayX > mScrollRange) {
            scrollTo(mScrollRange, 0);
        }else{
            scrollBy(distanceX , 0);
        }
    }
    @Override
    public void computeScroll(){
        // The framework calls this while drawing. While the fling runs, this moves to the
        // scroller's current x, and that scroll change leads to another frame.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
        }
    }



    public void setMaxValue(float maxValue) {
        // Does not redraw by itself; the new scale shows on the next draw.
        this.maxValue = maxValue;
    }

    public void setMaxValueOrUpdate(float value) {
        // Only raises the maximum, never lowers it.
        if(value > maxValue) {
            this.maxValue = value;
        }
    }

    public void setGroupLabel(String label, Drawable icon) {
        this.groupIconLabel = label;
        // mutate gives this chart its own drawable state, so the setAlpha calls in onDraw don't
        // change other users of the same resource.
        this.groupIcon = (icon != null) ? icon.mutate() : null;
    }

    public void setColumns(List<BarChartColumn<?>> columnsList, long duration,
                           Animator.AnimatorListener _animatorListener) {

        // Cancelling first stops the old animation's updates from mixing with the new targets.
        if(this.chartAnimator != null && this.chartAnimator.isRunning()) {
            this.chartAnimator.cancel();
        }

        // A new column set always starts scrolled to its beginning.
        scrollTo(0, 0);

        int size = columnsList.size();
        columns = new BarChartColumn<?>[size];
        float sum = 0;

        for(int i = 0; i<size; i++) {
            columns[i] = columnsList.get(i);
            // Bars grow from zero to each column's own target values.
            columns[i].setFromValues(0, 0);
            // The header total animates from 0 to the sum of the target value2s.
            sum+=columns[i].getTargetValue2();
        }

        updateScrollRange();
        // Icons and labels start invisible, and the update listener below fades them in.
        iconAlpha = 0x00;
        labelAlpha = 0x00;

        totalAmount.setFromValue(0);
        totalAmount.setTargetValue(sum);

        runAnimate(duration, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                iconAlpha = (int)(255 * animation.getAnimatedFraction());
                labelAlpha = (int)(255 * animation.getAnimatedFraction());
            }
        }, _animatorListener);

    }

    public void setColumns(List<BarChartColumn<?>> columnsList) {
        // Uses a 300ms animation with no end listener.
        setColumns(columnsList, DEFAULT_ANIM_DURATION, null);
    }

    private void updateScrollRange() {
        int size = columns.length;
        // Content width is a half margin on each side, plus every icon, plus the gaps between
        // icons. Example: width 1000, half margin 24, icon 108, gap 24 and 10 columns give 1344,
        // so the range is 344 and the start is 24. With 3 columns the width is 420, so the range
        // is 0 and the start is 290.
        int contentWidth = defaultHalfMarginPx*2 + iconSizePx*size + iconMarginXPx*(size-1);
        mScrollRange = (contentWidth < mWidth) ? 0 : contentWidth - mWidth;
        iconStartX = (contentWidth < mWidth) ? (mWidth - contentWidth)/2 : defaultHalfMarginPx;
        // When the range shrinks, the current scroll is pulled back inside it.
        if (getScrollX() > mScrollRange) {
            scrollTo(mScrollRange, 0);
        }
    }

    public void setChartData(long duration,
                             List<BarChartColumnValue<?>> values,
                             Animator.AnimatorListener animatorListener) {

        if(chartAnimator != null && chartAnimator.isRunning()) {
            chartAnimator.cancel();
        }

        float sum = 0;
        for (BarChartColumn<?> column : columns) {

            // Freezes each column's current values as the new start, so interrupted animations
            // continue smoothly.
            column.reset();

            for(BarChartColumnValue<?> value : values) {
                // When several values match, the last one wins. A column with no match keeps the
                // targets that reset left, which equal its current values. & still evaluates
                // equals when the types differ, so getItemId must not be null.
                if((column.getItemType() == value.getItemType()) & column.getItemId().equals(value.getItemId())) {
                    column.setTargetValues(value.getValue1(), value.getValue2());
                }
            }

            sum+=column.getTargetValue2();

        }
        totalAmount.reset();
        totalAmount.setTargetValue(sum);

        // Ramps icon and label alpha from 0 to 255 over the animation.
        runAnimate(duration, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                iconAlpha = (int)(255 * animation.getAnimatedFraction());
                labelAlpha = (int)(255 * animation.getAnimatedFraction());
            }
        }, animatorListener);
    }

    public void setChartData(List<BarChartColumnValue<?>> values, Animator.AnimatorListener animatorListener) {
        setChartData(DEFAULT_ANIM_DURATION, values, animatorListener);
    }


    /**
     * Unlike setChartData, a column with no match animates to zero, and icons and labels stay
     * fully opaque with no fade.
     */
    public void updChartData(List<BarChartColumnValue<?>> values, Animator.AnimatorListener animatorListener) {

        if(chartAnimator != null && chartAnimator.isRunning()) {
            chartAnimator.cancel();
        }

        float sum = 0;



        for (BarChartColumn<?> column : columns) {

            column.reset();
            boolean found = false;

            for(BarChartColumnValue<?> value : values) {
                if((column.getItemType() == value.getItemType()) & column.getItemId().equals(value.getItemId())) {
                    column.setTargetValues(value.getValue1(), value.getValue2());
                    found = true;
                }
            }
            if(!found) {
                column.setTargetValues(0,0);
            }

            sum+=column.getTargetValue2();

        }
        totalAmount.reset();
        totalAmount.setTargetValue(sum);

        iconAlpha = 255;
        labelAlpha = 255;

        runAnimate(DEFAULT_ANIM_DURATION, null, animatorListener);
    }
    /**
     * Changes only value2, the filter bar. value1 keeps its current target, and each value's
     * getValue1 becomes the column's new value2. Unmatched columns drop to zero.
     */
    public void setFilterChartData(List<BarChartColumnValue1<?>> values, Animator.AnimatorListener animatorListener) {

        if(chartAnimator != null && chartAnimator.isRunning()) {
            chartAnimator.cancel();
        }

        float sum = 0;

        for (BarChartColumn<?> column : columns) {

            column.reset();
            boolean found = false;

            for(BarChartColumnValue1<?> value : values) {
                if((column.getItemType() == value.getItemType()) & column.getItemId().equals(value.getItemId())) {
                    column.setTargetValues(column.getTargetValue1(), value.getValue1());
                    found = true;
                }
            }
            if(!found) {
                column.setTargetValues(column.getTargetValue1(), 0);
            }

            sum+=column.getTargetValue2();

        }
        totalAmount.reset();
        totalAmount.setTargetValue(sum);

        iconAlpha = 255;
        labelAlpha = 255;

        runAnimate(DEFAULT_ANIM_DURATION, null, animatorListener);
    }

    public void hideChartData(Animator.AnimatorListener animatorListener) {

        if(chartAnimator != null && chartAnimator.isRunning()) {
            chartAnimator.cancel();
        }

        for (BarChartColumn<?> column : columns) {
            column.reset();
            column.setTargetValues(0, 0);
        }
        totalAmount.reset();
        totalAmount.setTargetValue(0);

        runAnimate(DEFAULT_ANIM_DURATION, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                iconAlpha = (int) (255 * (1 - animation.getAnimatedFraction()));
                labelAlpha = (int) (255 * (1 - animation.getAnimatedFraction()));
            }
        }, animatorListener);
    }

    private void runAnimate(long duration, ValueAnimator.AnimatorUpdateListener au, Animator.AnimatorListener animatorListener) {

        // A fresh animator is made on every call, running a fraction from 0 to 1.
        chartAnimator = ValueAnimator.ofFloat(0f, 1f);


        if(au != null) {
            // Added before the bar updater, so the alpha change is applied before invalidate in
            // the same frame.
            chartAnimator.addUpdateListener(au);
        }

        chartAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                        float delta = animation.getAnimatedFraction();
                        for (BarChartColumn<?> column : columns) {
                            // Every column gets the same fraction, so all bars and the total move
                            // in step.
                            column.update(delta);
                        }

                        totalAmount.setFraction(delta);

                invalidate();
            }
        });
        chartAnimator.setDuration(duration);
        if(animatorListener != null){
            chartAnimator.addListener(animatorListener);
        }
        chartAnimator.start();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The canvas is in scrolled content coordinates. Adding scrollX keeps the background,
        // header, divider and group label fixed on screen while the columns move.
        int scrollX = getScrollX();
        canvas.save();

        bgRect.setBounds(scrollX, 0, mWidth + scrollX, mHeight);
        bgRect.draw(canvas);

        mediumTextPaint.setTextAlign(Paint.Align.CENTER);
        mediumTextPaint.setTextSize(headerTextSizePx);

        // The header is centred on the visible width, with its baseline one header text size below
        // the top.
        int textX = mWidth/2+scrollX;
        int textY = headerTextSizePx;

        mediumTextPaint.setAlpha(0xff);

        canvas.drawText(amountFormat.format(totalAmount.getCurrentValue()) , textX, textY, mediumTextPaint);

        basePaint.setColor(getResourceColor(R.color.__ui_dividerColor));

        // The divider sits a half margin plus one icon height above the bottom.
        int baseLineY = mHeight - defaultHalfMarginPx - iconSizePx;
        canvas.drawLine(scrollX, baseLineY, mWidth+scrollX, baseLineY, basePaint);

        // The icon row ends a quarter margin above the bottom edge.
        int iconTop = mHeight-defaultHalfMarginPx/2 - iconSizePx;
        int iconBottom = mHeight-defaultHalfMarginPx/2;

        if(columns != null) {

            // Pixel height of a bar at maxValue: space above the baseline minus the group icon
            // row, a label line and margins.
            float mainBarHeight = baseLineY - defaultHalfMarginPx - groupIconSizePx - (labelTextSizePx + defaultHalfMarginPx);
            int left = iconStartX;
            // Bars grow upward from this y, one full margin above the icon tops.
            int top = iconTop - defaultHalfMarginPx*2;

            for(int i = 0; i<columns.length; i++) {

                BarChartColumn<?> bc = columns[i];
                int right = iconSizePx + left;
                if(right > getScrollX() || left < mWidth + scrollX) {


                basePaint.setColor(bc.getColor());
                basePaint.setAlpha(iconAlpha);

                    Drawable drawable = bc.getDrawable(getContext());
                    drawable.setAlpha(iconAlpha);
                    drawable.setBounds(left, iconTop, right, iconBottom);
                    drawable.draw(canvas);

                // Example: an available height of 400, maxValue 200 and value1 50 give a 100px
                // main bar.
                int muBarHeight = (int)(mainBarHeight / maxValue * bc.getCurrentValue1());
                ShapeDrawable mainBar = bc.getMainBar();
                mainBar.getPaint().setColor(bc.getColor());
                // Half-transparent so the opaque filter bar drawn over it stands out.
                mainBar.setAlpha(0x80);
                mainBar.setBounds(left, top - muBarHeight, right, top);
                mainBar.draw(canvas);

                int filterBarHeight = (int)(mainBarHeight / maxValue * bc.getCurrentValue2());
                    ShapeDrawable filterBar = bc.getFilterBar();
                    filterBar.getPaint().setColor(bc.getColor());
                    filterBar.setBounds(left, top - filterBarHeight, right, top);
                filterBar.draw(canvas);

                regularTextPaint.setAlpha(labelAlpha);
                regularTextPaint.setTextAlign(Paint.Align.CENTER);
                regularTextPaint.setTextSize(labelTextSizePx);

                // The label is centred on the column, a quarter margin above the top of the filter
                // bar.
                canvas.drawText(amountFormat.format(bc.getCurrentValue2()), left+iconSizePx/2,
                        top-filterBarHeight-defaultHalfMarginPx/2, regularTextPaint);

                // Bounds are stored in view coordinates, with scrollX removed, so the tap handler
                // can compare raw event coordinates.
                bc.setBounds(left - scrollX, 0, right - scrollX, mHeight);

                }
                // The next column starts one gap after this one's right edge.
                left = right + iconMarginXPx;

            }
        }

        // The group header is drawn only when a label is set. Its icon is pinned to the top left
        // of the visible area.
        if(!groupIconLabel.equals(""))  {

            int arrowLeft = scrollX + defaultHalfMarginPx/2;
            int arrowTop = defaultHalfMarginPx/2;
            int arrowRight = arrowLeft + groupIconSizePx;
            int arrowBottom = arrowTop + groupIconSizePx;
            groupIconRect.set(arrowLeft, arrowTop, arrowRight, arrowBottom);

            basePaint.setAlpha(iconAlpha);
            if(groupIcon != null) {
                groupIcon.setBounds(groupIconRect);
                groupIcon.setAlpha(iconAlpha);
                groupIcon.draw(canvas);
            }

            int textLabelLeft = arrowRight +  defaultHalfMarginPx/2;
            // The label baseline sits one label text size below the icon's top, to the right of
            // the icon.
            int textLabelTop = arrowTop + groupLabelTextSizePx;

            regularTextPaint.setTextAlign(Paint.Align.LEFT);
            regularTextPaint.setAlpha(iconAlpha);
            regularTextPaint.setTextSize(groupLabelTextSizePx);
            canvas.drawText(groupIconLabel, textLabelLeft, textLabelTop, regularTextPaint);

        }

        // Matches the save at the start of onDraw.
        canvas.restore();

    }

}
