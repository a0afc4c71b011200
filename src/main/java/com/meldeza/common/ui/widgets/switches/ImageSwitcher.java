/*
 * Cross-fades between images using two full-size ImageViews stacked in a frame. A new image is put
 * on the top view, which fades from transparent to opaque. When the fade ends, the image is copied
 * into the bottom view and the top view is made transparent again. Between those points, bm and
 * fadeRes hold the pending image. Calls with zero duration, and the single-argument setters, write
 * the bottom view directly.
 */
package com.meldeza.common.ui.widgets.switches;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.meldeza.common.R;
import com.meldeza.common.i.OnAnimationEndListener;

public class ImageSwitcher extends FrameLayout
{
    /**
     * The fade that is running, if any. It is cancelled before a new fade starts or an instant
     * swap happens.
     */
    private ObjectAnimator switchAnim;
    private ImageView baseImg;
    private ImageView fadeImg;
    /**
     * Pending image copied into baseImg when the fade ends; it is checked before fadeRes.
     */
    private Bitmap bm;
    /**
     * Resource used when bm is null. The bitmap path sets it to 0.
     */
    private int fadeRes;

    public ImageSwitcher(Context context)
    {
        this(context, null);
    }

    public ImageSwitcher(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ImageSwitcher(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        baseImg = new ImageView(context);
        LayoutParams btnParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        baseImg.setLayoutParams(btnParams);

        fadeImg = new ImageView(context);
        LayoutParams fadeParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        fadeImg.setLayoutParams(fadeParams);
        // Starts fully transparent, so only baseImg shows until a fade begins.
        fadeImg.setAlpha(0f);

        // fadeImg is added second, so it draws above baseImg.
        addView(baseImg);
        addView(fadeImg);

        int res = R.drawable.__cm_image_switcher_src_empty;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageSwitcher, defStyleAttr, 0);
        if(a != null)
        {
            int indexCount = a.getIndexCount();
            for(int i = 0; i < indexCount; i++)
            {
                int index = a.getIndex(i);

                if(index == R.styleable.ImageSwitcher_src)
                {
                    res = a.getResourceId(index, res);
                }
            }
            a.recycle();
        }

        baseImg.setImageResource(res);
    }

    /**
     * Sets the bottom image without cancelling a running fade. That fade's end then overwrites
     * this image with its pending one.
     */
    public void setImageResource(int resId)
    {
        baseImg.setImageResource(resId);
    }

    public void setImageBitmap(Bitmap bitmap)
    {
        baseImg.setImageBitmap(bitmap);
    }

    public void setImageResource(int resId, int duration)
    {
        // A zero duration swaps the image at once, without touching bm, after a running fade ends.
        if(duration == 0)
        {
            // Cancelling also runs the end listener, which writes the old pending image into
            // baseImg. Setting the new image afterwards lets it win.
            if(switchAnim != null && switchAnim.isRunning())
            {
                switchAnim.cancel();
            }
            baseImg.setImageResource(resId);
        }
        else
        {
            // The decoded bitmap is what the end listener copies. decodeResource returns null for
            // resources it cannot decode as a bitmap, and fadeRes is then the fallback.
            bm = BitmapFactory.decodeResource(getResources(), resId);
            fadeRes = resId;
            fadeImg.setImageResource(resId);
            animate(duration);
        }
    }

    public void setImageBitmap(Bitmap bm, int duration)
    {
        if(duration == 0)
        {
            if(switchAnim != null && switchAnim.isRunning())
            {
                switchAnim.cancel();
            }
            baseImg.setImageBitmap(bm);
        }
        else
        {
            this.bm = bm;
            fadeRes = 0;
            fadeImg.setImageBitmap(bm);
            animate(duration);
        }
    }

    private void animate(int duration)
    {
        // Cancelling fires the old end listener with bm and fadeRes already set to the new image.
        // That copies the new image into baseImg and resets fadeImg to 0, so the new fade starts
        // from transparent.
        if(switchAnim != null && switchAnim.isRunning())
        {
            switchAnim.cancel();
        }

        switchAnim = ObjectAnimator.ofFloat(fadeImg, View.ALPHA, 0f, 1f);
        switchAnim.setDuration(duration);
        switchAnim.addListener(new OnAnimationEndListener()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // When bm is null and no resource was given, baseImg keeps its old image.
                if(bm != null)
                {
                    baseImg.setImageBitmap(bm);
                }
                else if(fadeRes != 0)
                {
                    baseImg.setImageResource(fadeRes);
                }
                // Leaves fadeImg holding the image but invisible, ready for the next fade.
                fadeImg.setAlpha(0f);
            }
        });
        switchAnim.start();
    }
}
