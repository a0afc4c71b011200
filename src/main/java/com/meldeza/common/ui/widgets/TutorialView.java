/*
 * Dims the whole view with a translucent color and punches animated transparent circles into it,
 * giving a spotlight over what lies beneath. Each startFocusContent call adds a FocusContent to
 * contentList and starts an animator that changes that entry's radius and invalidates the view. On
 * each frame onDraw repaints the dim layer and clears every circle. Circles stay until reset
 * empties the list.
 */
package com.meldeza.common.ui.widgets;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.meldeza.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class TutorialView extends View {
    private static final String TAG = "TutorialView";
    public static final int FOCUS_TYPE_OUTSIDE = 1;
    public static final int FOCUS_TYPE_INSIDE = 2;
    private static final int FOCUS_CONTENT_DURATION_DEFAULT = 400;
    private Paint srcPaint;
    private TextPaint hintTextPaint;
    private int bgColor;

    private final List<FocusContent> contentList = new ArrayList<>();

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public TutorialView(Context context) {
        this(context, null);
    }

    public TutorialView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TutorialView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // Drawing into its own layer makes CLEAR erase only this view's pixels, leaving the
        // cleared circles transparent rather than black.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        srcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        srcPaint.setColor(Color.WHITE);
        srcPaint.setStyle(Paint.Style.FILL);
        // CLEAR zeroes whatever pixels a shape covers, so the white color never shows; it only
        // defines the shape.
        srcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The hint paint exists only in edit mode, matching the only branch of onDraw that uses
        // it.
        if(isInEditMode()){
            hintTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            hintTextPaint.setTextSize(Utils.dpToPx(16));
            hintTextPaint.setTextAlign(Paint.Align.CENTER);
        }

        bgColor = Color.parseColor("#55000000");
    }

    /**
     * Does not invalidate, so the new color appears on the next redraw.
     */
    public void setColor(int bgColor) {
        this.bgColor = bgColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(isInEditMode()){
            canvas.drawColor(Color.parseColor("#55000000"));
            canvas.drawText("TutorialView", getWidth() / 2, getHeight() / 2, hintTextPaint);
            return;
        }
        // With no circles the view draws nothing and stays fully transparent.
        if(contentList.size() > 0)
            canvas.drawColor(bgColor);
        for(FocusContent fc : contentList){
            canvas.drawCircle(fc.x, fc.y, fc.r, srcPaint);
        }
    }

    public void startFocusContent(int x, int y, int r){
        startFocusContent(x, y, r, FOCUS_TYPE_OUTSIDE);
    }

    public void startFocusContent(int x, int y, int r, int focusAnimType){
        FocusContent fc = new FocusContent(this, x, y, r, focusAnimType);
        contentList.add(fc);
        fc.start(null);
    }

    public void startFocusContent(int x, int y, int r, int focusAnimType, Animator.AnimatorListener listener){
        FocusContent fc = new FocusContent(this, x, y, r, focusAnimType);
        contentList.add(fc);
        fc.start(listener);
    }

    /**
     * The circle is centred on the target with a radius of half its larger side; for example, a
     * 100x40 target gets r = 50. The centre is in window coordinates while onDraw uses this view's
     * coordinates, so the two line up when this view's top-left corner is at the window origin.
     */
    public void startFocusContent(View target, int focusAnimType){
        int[] location = new int[2];
        target.getLocationInWindow(location);

        int hr = target.getWidth() / 2;
        int vr = target.getHeight() / 2;
        int r = Math.max(hr, vr);
        int cx =  location[0] + hr;
        int cy = location[1] + vr;
        Log.i(TAG, "target view x: " + target.getX() + ",y: " + target.getY());
        Log.i(TAG, "getLocationInWindow x: " + location[0] + ",y: " + location[1]);

        FocusContent fc = new FocusContent(this, cx, cy, r, focusAnimType);
        contentList.add(fc);
        fc.start(null);
    }

    /**
     * Only empties the list; the dim layer and circles stay on screen until the next redraw.
     */
    public void reset(){
        contentList.clear();
    }

    private static class FocusContent{
        TutorialView view;
        int focusAnimType = FOCUS_TYPE_OUTSIDE;
        int x;
        int y;
        /**
         * r is rewritten on every animation frame, so it holds the current radius, not the one
         * passed in.
         */
        int r;

        FocusContent(TutorialView view, int x, int y, int r){
            this.view = view;
            this.x = x;
            this.y = y;
            this.r = r;
        }

        FocusContent(TutorialView view, int x, int y, int r, int focusAnimType){
            this.view = view;
            this.x = x;
            this.y = y;
            this.r = r;
            this.focusAnimType = focusAnimType;
        }

        /** 找出可变参数中最大值 */
        private double max(double ...args){
            // Returns 0 for no arguments.
            if(args.length == 0)
                return 0;
            double m = args[0];
            for(double value: args){
                if(value > m){
                    m = value;
                }
            }
            return m;
        }

        /**
         * 按动画类型启动焦点动画
         */
        void start(Animator.AnimatorListener listener){
            // Any other type value starts no animation, leaving the circle at its given radius.
            switch (focusAnimType){
                case FOCUS_TYPE_INSIDE: {
                    insideFocusStart(listener);
                    break;
                }

                case FOCUS_TYPE_OUTSIDE: {
                    outsideFocusStart(listener);
                    break;
                }
            }
        }

        /** 焦点内部透明 */
        void insideFocusStart(Animator.AnimatorListener listener){
            // The radius grows from 0 to the requested r as the animated fraction goes from 0 to 1
            // over 400ms.
            final int maxR = r;
            ValueAnimator anim = ValueAnimator.ofFloat(0F, 1F);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    r = (int)(maxR * valueAnimator.getAnimatedFraction());
                    view.invalidate();
                }
            });
            if(listener != null)
                anim.addListener(listener);
            anim.setDuration(FOCUS_CONTENT_DURATION_DEFAULT);
            anim.start();
        }

        /** 焦点内部透明 */
        void outsideFocusStart(Animator.AnimatorListener listener){
            int vW = view.getWidth();
            int vH = view.getHeight();
            int difx = vW - x;
            int dify = vH - y;

            // These are the distances from the centre to the four view corners; the largest is the
            // radius that clears the whole view. For a 1080x1920 view centred at (540, 960), every
            // distance is about 1101.
            double rMaxX = Math.sqrt(x * x + y * y);
            double rMaxY = Math.sqrt(x * x + dify * dify);
            double rMinX = Math.sqrt(y * y + difx * difx);
            double rMinY = Math.sqrt(difx * difx + dify * dify);
            final int maxR = (int)max(rMaxX, rMaxY, rMinX, rMinY);
            final int minR = r;
            ValueAnimator anim = ValueAnimator.ofFloat(0F, 1F);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Shrinks from that covering radius to the requested one, for example from
                    // 1101 down to 50 over 400ms.
                    r = maxR - (int)((maxR - minR) * valueAnimator.getAnimatedFraction());
                    view.invalidate();
                }
            });
            anim.setDuration(FOCUS_CONTENT_DURATION_DEFAULT);
            if(listener != null)
                anim.addListener(listener);
            anim.start();
        }
    }
}
