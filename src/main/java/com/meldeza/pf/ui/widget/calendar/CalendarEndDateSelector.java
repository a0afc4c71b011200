/*
 * A panel that slides vertically between its laid-out top and bottom and offers three rows, each
 * tied to one Callback method. The constructor inflates the layout, sets the regular typeface on
 * three labels and registers itself as the click listener for the rows. onLayout records the two Y
 * positions, and beforeOpen and beforeClose build 150 ms animators toward them for the
 * FragmentView base class. A row click closes the panel and reports the choice only after the
 * close animation ends.
 */
package com.meldeza.pf.ui.widget.calendar;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.meldeza.common.Utils;
import com.meldeza.common.i.OnAnimationEndListener;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.ui.widget.FragmentView;

public class CalendarEndDateSelector extends FragmentView implements View.OnClickListener {

    public interface Callback {
        void endByDate(CalendarEndDateSelector endDateSelector);
        void repeats(CalendarEndDateSelector endDateSelector);
        void doAlways(CalendarEndDateSelector endDateSelector);
    }

    /**
     * Lets the anonymous listeners below pass the selector itself to the callback; inside them,
     * this names the listener instead.
     */
    private CalendarEndDateSelector me = this;
    /**
     * Set in onLayout, so both are 0 until the first layout pass.
     */
    private int openY;
    private int closeY;

    private Callback callback;

    public CalendarEndDateSelector(Context context) {
        this(context, null);
    }

    public CalendarEndDateSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarEndDateSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.widget_end_date_selector, this);

        Typeface tf = App.getRegularTypeface();
        Utils.setTypeface(this, R.id.label1, tf);
        Utils.setTypeface(this, R.id.label2, tf);
        Utils.setTypeface(this, R.id.label3, tf);

        findViewById(R.id.row1).setOnClickListener(this);
        findViewById(R.id.row2).setOnClickListener(this);
        findViewById(R.id.row3).setOnClickListener(this);

    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void beforeOpen() {
        // The target is read when the animator is built, so it uses the Y from the latest layout.
        ObjectAnimator animator = ObjectAnimator.ofFloat(me, Y, openY);
        animator.setDuration(150);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        setOpenAnimation(animator);
    }

    @Override
    protected void beforeClose() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(me, Y, closeY);
        animator.setDuration(150);
        animator.setInterpolator(new DecelerateInterpolator());
        setCloseAnimation(animator);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Open sits at the laid-out top and closed at the bottom, a downward shift by the view's
        // own height; for example, a top of 600 and a bottom of 900 gives a 300 px slide.
        openY = getTop();
        closeY = getBottom();
        // An mMode of 2 places the panel at the closed position and any other value at the open
        // one, so a relayout does not leave it between the two.
        setY(mMode == 2 ? closeY : openY);
    }

    @Override
    public void onClick(View v) {
        if (callback != null) {
            Runnable action = null;
            switch (v.getId()) {
                // The callback fires from the close animation's end, so the panel has finished
                // closing before the caller reacts.
                case R.id.row1: action = () -> close(new OnAnimationEndListener(){
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        callback.endByDate(me);
                    }
                });break;
                case R.id.row2: action = () -> close(new OnAnimationEndListener(){
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        callback.repeats(me);
                    }
                });break;
                case R.id.row3: action = () -> close(new OnAnimationEndListener(){
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        callback.doAlways(me);
                    }
                });break;
            }
            // Clicks on other ids leave action null and do nothing.
            if (action != null)
                UI.btnClick(action);
        } else {
            // Without a callback, any click only closes the panel and reports nothing.
            close();
        }
    }
}
