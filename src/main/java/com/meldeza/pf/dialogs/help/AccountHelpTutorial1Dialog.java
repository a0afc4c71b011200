/*
 * Shows a tutorial overlay that points at the icon of a sample account entry. onCreate inflates
 * the layout and hides every animated piece. The first time the window gains focus,
 * onWindowFocusChanged loads the sample model off the main thread and fades the sample in. When
 * that fade ends, openHelp places the caption and arrow from the icon and header sizes, then
 * chains two focus animations on the TutorialView before fading both in.
 */
package com.meldeza.pf.dialogs.help;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.i.OnAnimationEndListener;
import com.meldeza.common.i.OnAnimationStartEndListener;
import com.meldeza.common.ui.UI;
import com.meldeza.common.ui.widgets.TutorialView;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.HelpDataPlugin;
import com.meldeza.pf.data.models.main.AccountGridModel;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.workplace.accounts.GeneralAccountView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AccountHelpTutorial1Dialog extends Dialog implements View.OnClickListener,
        DialogInterface.OnKeyListener {
    private TutorialView tutorialView1;

    private View accountHelpLayout;

    private TextView text1;
    private ImageView iconArrow;

    private Button ok1;

    private HelpDataPlugin helpDataPlugin;

    private GeneralAccountView exampleData;
    private View exampleDataLayout;

    /**
     * Keeps the load and animation sequence in onWindowFocusChanged to one run, since the window
     * can gain focus again later and would otherwise replay it.
     */
    private boolean created = false;

    private View headerLayout1;

    private MainContentController controller;

    public AccountHelpTutorial1Dialog(@NonNull Context context, MainContentController controller) {
        super(context, R.style.TransparentDialogTheme_NoAnim);
        this.controller = controller;
        helpDataPlugin = new HelpDataPlugin(controller);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set animation
        if (getWindow() != null) {
            // Replaces the theme's window animation with the tutorial's own enter and exit style
            // on this window's attributes.
            getWindow().getAttributes().windowAnimations = R.style.HelpTutorialDialogAnimation;
        }

        setContentView(R.layout.help_dialog_account_tutorial1);

        exampleDataLayout = findViewById(R.id.exampleDataLayout);
        exampleData = (GeneralAccountView) findViewById(R.id.example_data);
        headerLayout1 = findViewById(R.id.header);

        accountHelpLayout = findViewById(R.id.accountHelpLayout);

        tutorialView1 = (TutorialView) findViewById(R.id.tutorialLayout1);
        tutorialView1.setColor(getContext().getResources().getColor(R.color.tutorialDialogBackground));
        tutorialView1.setOnClickListener(this);

        text1 = (TextView) findViewById(R.id.text1);

        iconArrow = (ImageView) findViewById(R.id.icon_move_arrow);

        ok1 = (Button) findViewById(R.id.ok1);
        ok1.setOnClickListener(this);

        final Typeface regularTypeface = App.getRegularTypeface();

        text1.setTypeface(regularTypeface);
        ok1.setTypeface(regularTypeface);

        setOnKeyListener(this);

        init();
    }

    /**
     * Window.setStatusBarColor exists only from API 21, so the runtime check skips older devices
     * and the annotation keeps lint quiet.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor(int color) {
        final Window window = getWindow();
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(color);
        }
    }

    /**
     * Everything starts hidden or transparent so nothing appears before the model loads; INVISIBLE
     * rather than GONE keeps the views in layout, so openHelp can read their sizes.
     */
    private void init() {
        accountHelpLayout.setVisibility(View.INVISIBLE);
        text1.setAlpha(0);
        iconArrow.setAlpha(0f);
        ok1.setAlpha(0);
        exampleDataLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Waiting for window focus means the views have been laid out, so the header height and layout
     * width read in openHelp are real measurements.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus & !created) {
            created = true;
            // The model is fetched on a new thread and delivered on the main thread, because
            // onSuccess binds and animates views.
            helpDataPlugin.getAccountViewHelpModel()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SuccessSubscriber<AccountGridModel>(OnErrorAction.Abort) {
                        @Override
                        public void onSuccess(AccountGridModel accountGridModel) {
                            exampleData.setModel(accountGridModel, null);

                            // Alpha goes to 0 before the view becomes visible, so it fades in over
                            // 300 ms instead of flashing at full opacity; openHelp waits for that
                            // fade to finish.
                            exampleDataLayout.setAlpha(0);
                            exampleDataLayout.setVisibility(View.VISIBLE);

                            final ObjectAnimator animator = ObjectAnimator.ofFloat(exampleDataLayout, View.ALPHA, 1);
                            animator.setDuration(300);
                            final OnAnimationEndListener listener = new OnAnimationEndListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    openHelp();
                                }
                            };
                            animator.addListener(listener);
                            animator.start();
                        }
                    });
        }
    }

    private void openHelp() {
        final int iconWidth = exampleData.getIconSize().getWidth();
        final int iconHeight = exampleData.getIconSize().getHeight();

        // With a 96 px icon under a 120 px header, x = 96 + 48 = 144 and y = 120 + 48 = 168, the
        // first circle's centre.
        final int x = iconWidth + (iconWidth / 2);
        final int y = headerLayout1.getHeight() + (iconHeight / 2);

        // With a 96 px icon the margin is 72, so the caption starts at X = 168 and is the layout
        // width minus 168 wide. Its Y centres it on the second row: 120 + 96 + 48, minus half its
        // height.
        final int textMarginStart = (iconWidth * 3) / 4;
        text1.setLayoutParams(new FrameLayout.LayoutParams(accountHelpLayout.getWidth() - (iconWidth + textMarginStart),
                FrameLayout.LayoutParams.WRAP_CONTENT));
        text1.setX(iconWidth + textMarginStart);
        text1.setY(headerLayout1.getHeight() + iconHeight + ((iconHeight / 2)) - (text1.getHeight() / 2));

        // The arrow is one icon height minus 16 dp tall, centred on x. It starts 8 dp below the
        // first circle's bottom edge, so it ends 8 dp above the second circle's top edge.
        iconArrow.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                (iconHeight * 1) - Utils.dpToPx(16)));
        iconArrow.setX(x - (iconArrow.getWidth() / 2));
        iconArrow.setY(headerLayout1.getHeight() + iconHeight + Utils.dpToPx(8));

        accountHelpLayout.setVisibility(View.VISIBLE);

        // The first circle has radius iconHeight / 2. The status bar is recoloured to the overlay
        // colour as it starts, and its end launches the second step.
        tutorialView1.startFocusContent(x, y, (iconHeight / 2),
                1, new OnAnimationStartEndListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        setStatusBarColor(getContext().getResources().getColor(R.color.tutorialDialogStatusBar));
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The second circle uses the same x, two icon heights lower (y + 192 with
                        // a 96 px icon). Only once it ends do the caption and arrow fade in.
                        tutorialView1.startFocusContent(x, y + iconHeight * 2, (iconHeight / 2),
                                2, new OnAnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        text1.animate().alpha(1.0f).start();
                                        iconArrow.animate().alpha(1.0f).start();
                                    }
                                });
                    }
                });
    }

    /**
     * A click on the overlay view dismisses the dialog through UI.btnClick.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tutorialLayout1: {
                UI.btnClick(() -> dismiss());
                break;
            }
        }
    }

    /**
     * Returning false consumes no key, so the dialog's default key handling, such as Back
     * cancelling it, still applies.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return false;
    }
}
