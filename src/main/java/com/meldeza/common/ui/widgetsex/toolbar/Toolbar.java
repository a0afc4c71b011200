/*
 * A toolbar that applies a ToolbarConfig (status bar, background and divider colours, a nav
 * button, and left and right elements) either at once or by cross-fading. Two ElementsLayer views
 * sit between a background and a 1dp bottom divider. backLayer is the one shown; new content fades
 * in on frontLayer, then the two references swap. setToolbarConfig stores a pending config and
 * clears configured, and config(duration) applies it once. Clicks on ToolbarButton elements reach
 * the listener through onClick. The constructor builds a config from XML attributes and applies it
 * with zero duration.
 */
package com.meldeza.common.ui.widgetsex.toolbar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.meldeza.common.R;
import com.meldeza.common.Utils;
import com.meldeza.common.i.OnAnimationEndListener;
import com.meldeza.common.ui.UI;

import java.util.List;

public class Toolbar extends FrameLayout implements View.OnClickListener
{
    private final static String TAG = "Toolbar";

    /**
     * Target for status bar colour changes; while null, the status bar is left alone.
     */
    private Window window;
    private ToolbarListener toolbarListener;
    private ToolbarConfig config;
    /**
     * Passed to each config as it is set. Changing tf later only affects configs set afterwards.
     */
    private Typeface tf;
    private int textSize;

    private FrameLayout backgroundLayout;
    private FrameLayout dividerLayout;
    /**
     * frontLayer receives incoming elements and starts each fade invisible. backLayer holds what
     * is shown. The two references swap after every completed or cancelled fade.
     */
    private ElementsLayer frontLayer;
    private ElementsLayer backLayer;

    private AnimatorSet switchAnim;
    /**
     * True once the current config has been applied. setToolbarConfig resets it when given a
     * different config object.
     */
    private boolean configured = false;

    public Toolbar(Context context)
    {
        this(context, null);
    }

    public Toolbar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        backgroundLayout = new FrameLayout(context);
        backgroundLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        dividerLayout = new FrameLayout(context);
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dpToPx(1));
        dividerParams.gravity = Gravity.BOTTOM;
        dividerLayout.setLayoutParams(dividerParams);

        frontLayer = new ElementsLayer(context);
        LayoutParams frontParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        frontLayer.setLayoutParams(frontParams);

        backLayer = new ElementsLayer(context);
        LayoutParams backParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        backLayer.setLayoutParams(backParams);

        int statusBarColor = getResources().getColor(R.color.__cm_status_bar_color_default);
        int backgroundColor = getResources().getColor(R.color.__cm_toolbar_background_color_default);
        int dividerColor = getResources().getColor(R.color.__cm_divider_color_default);
        int textColor = getResources().getColor(R.color.__cm_text_color_default);
        int navBtnImg = R.drawable.__cm_ic_btn_menu_regular;
        String initialText = "Toolbar header text";
        textSize = Utils.dpToPx(18);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Toolbar, defStyleAttr, 0);
        if(a != null)
        {
            int indexCount = a.getIndexCount();
            for(int i = 0; i < indexCount; i++)
            {
                int index = a.getIndex(i);

                if(index == R.styleable.Toolbar_statusBarColor)
                {
                    statusBarColor = a.getColor(index, statusBarColor);
                }

                if(index == R.styleable.Toolbar_android_background)
                {
                    backgroundColor = a.getColor(index, backgroundColor);
                }

                if(index == R.styleable.Toolbar_dividerColor)
                {
                    dividerColor = a.getColor(index, dividerColor);
                }

                if(index == R.styleable.Toolbar_textColor)
                {
                    textColor = a.getColor(index, textColor);
                }

                if(index == R.styleable.Toolbar_navBtnImg)
                {
                    navBtnImg = a.getResourceId(index, navBtnImg);
                }

                if(index == R.styleable.Toolbar_text)
                {
                    initialText = a.getText(index).toString();
                }

                if(index == R.styleable.Toolbar_textSize)
                {
                    textSize = a.getDimensionPixelSize(index, textSize);
                }
            }
            a.recycle();
        }

        // Insertion order sets drawing order: background, backLayer, frontLayer, divider. The
        // fade-end code relies on index 2 being the slot just under the divider.
        addView(backgroundLayout);
        addView(backLayer);
        addView(frontLayer);
        addView(dividerLayout);

        /**
         * настройка первой группы, переключение к которой осуществится автоматически,
         * с помощью вызова config() в конструкторе
         */
        frontLayer.setVisibility(INVISIBLE);

        ToolbarConfig config = new ToolbarConfig();
        config.setStatusBarColor(statusBarColor);
        config.setBackgroundColor(backgroundColor);
        config.setDividerColor(dividerColor);
        config.setTextColor(textColor);
        ToolbarImage navBtn = new ToolbarImage(context);
        navBtn.setImageResource(navBtnImg);
        config.setNavButton(navBtn);
        config.addLeftElement(new ToolbarText(context, initialText));
        // With zero duration, config places the elements straight into backLayer, which is already
        // visible.
        setToolbarConfig(config);

        config(0);
    }

    public void setWindow(Window window)
    {
        this.window = window;
    }

    public void setToolbarListener(ToolbarListener toolbarListener)
    {
        this.toolbarListener = toolbarListener;
    }

    public void setTypeface(Typeface tf)
    {
        this.tf = tf;
    }

    /**
     * Overwrites any listener from setToolbarListener with the config's own listener, which may be
     * null.
     */
    public void setToolbarConfig(ToolbarConfig config)
    {
        setToolbarConfig(config, config.getToolbarListener());
    }

    /**
     * {@link #setToolbarConfig(ToolbarConfig)}
     * @deprecated
     * with {@link #setToolbarListener(ToolbarListener)}
     */
    @Deprecated
    public void setToolbarConfig(ToolbarConfig config, ToolbarListener toolbarListener)
    {
        // Compares by identity: passing the same object again keeps configured set, so a following
        // config(duration) only logs.
        if(!(config == this.config))
        {
            this.config = config;
            this.toolbarListener = toolbarListener;

            this.config.setTextStyle(textSize, tf);
            configured = false;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor(int color)
    {
        // Window.setStatusBarColor exists from Lollipop on. Older devices, and a null window, are
        // skipped.
        if(window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            window.setStatusBarColor(color);
        }
    }

    public void config(ToolbarConfig newConfig)
    {
        config(newConfig, 0);
    }

    public void config(ToolbarConfig newConfig, long duration)
    {
        setToolbarConfig(newConfig);
        config(duration);
    }

    //setToolbarConfig() or null => config(duration)
    public void config(long duration)
    {
        // Applies a pending config at most once; calling again without a new config only logs.
        if(config != null && !configured)
        {
            animate(duration);
            configured = true;
        }
        else
        {
            Log.i(TAG, "Не настроена новая конфигурация, изменение невозможно");
        }
    }

    private void animate(final long duration)
    {
        // Colours change immediately, whatever the duration.
        setStatusBarColor(config.getStatusBarColor());
        backgroundLayout.setBackgroundColor(config.getBackgroundColor());
        dividerLayout.setBackgroundColor(config.getDividerColor());

        ToolbarElement navButton = config.getNavButton();
        // Only ToolbarButton elements get this view as their click listener; other elements keep
        // theirs.
        if (navButton instanceof ToolbarButton)
        {
            navButton.setOnClickListener(this);
        }

        List<ToolbarElement> leftElements = config.getLeftElements();
        for (ToolbarElement e : leftElements)
        {
            if (e instanceof ToolbarButton)
            {
                e.setOnClickListener(this);
            }
        }

        List<ToolbarElement> rightElements = config.getRightElements();
        for (ToolbarElement e : rightElements)
        {
            if (e instanceof ToolbarButton)
            {
                e.setOnClickListener(this);
            }
        }

        //cancel current switch anim if it is running
        if (switchAnim != null && switchAnim.isRunning())
        {
            switchAnim.cancel();
        }

        // An instant switch reuses the shown layer. Its elements are replaced and it is made fully
        // opaque.
        if (duration == 0)
        {
            backLayer.setElements(navButton, leftElements, rightElements);
            backLayer.setAlpha(1);
            return;
        }

        frontLayer.setElements(navButton, leftElements, rightElements);
        frontLayer.setAlpha(0);
        frontLayer.setVisibility(VISIBLE);

        switchAnim = new AnimatorSet();

        // Single-value animators start from each layer's current alpha. After a cancelled fade,
        // backLayer therefore fades out from where it stood.
        ObjectAnimator fade1 = ObjectAnimator.ofFloat(frontLayer, ALPHA, 1);
        ObjectAnimator fade2 = ObjectAnimator.ofFloat(backLayer, ALPHA, 0);
        switchAnim.playTogether(fade1, fade2);
        switchAnim.setDuration(duration);
        switchAnim.addListener(new OnAnimationEndListener()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Children start as background, old, new, divider. Removing the old layer and
                // reinserting it at 2 gives background, new, old, divider. After the swap,
                // frontLayer names the hidden top layer and backLayer the shown one beneath it.
                backLayer.clear();
                backLayer.setVisibility(INVISIBLE);

                removeView(backLayer);
                addView(backLayer, 2);

                ElementsLayer temp = frontLayer;
                frontLayer = backLayer;
                backLayer = temp;
            }
        });
        switchAnim.start();
    }

    @Override
    public void onClick(View view)
    {
        // Only clicks from a ToolbarButton are forwarded, and only when a listener is set.
        UI.safeClick(() -> {
            if (view instanceof ToolbarButton && toolbarListener != null)
            {
                toolbarListener.onBtnPressed((ToolbarButton) view);
            }
        });
    }
}
