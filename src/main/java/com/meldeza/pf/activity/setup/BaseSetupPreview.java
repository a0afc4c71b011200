/*
 * Base class for the start previews of the setup screen. When closed, a preview fades to
 * transparent and then hides itself. Its finish action posts the StartSetup.Run bus event, which
 * the setup activity answers by closing the preview. Subclasses supply the status bar colour.
 */
package com.meldeza.pf.activity.setup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.meldeza.common.i.OnAnimationEndListener;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.ui.widget.FragmentView;

public abstract class BaseSetupPreview extends FragmentView {

    public BaseSetupPreview(Context context) {
        this( context, null);
    }

    public BaseSetupPreview( Context context, AttributeSet attrs) {
        this( context, attrs, 0);
    }

    public BaseSetupPreview( Context context, AttributeSet attrs, int defStyleAttr) {
        super( context, attrs, defStyleAttr);
        mMode = 1;
    }

    @Override
    protected void beforeClose() {
        // плавно скрываем и убираем с экрана
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat( this, View.ALPHA, 0.f);
        alphaAnimator.addListener(new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd( Animator animation) {
                me.setVisibility(View.GONE);
            }
        });

        setCloseAnimation( alphaAnimator);
    }

    protected void finishPreview() {
        AppBus.send(BusEvent.obtain("StartSetup.Run"));
    }

    public abstract int getStatusBarColor();
}
