/*
 * Shows a one-step tutorial overlay over a sample account entry. onCreate inflates the layout and
 * hides the label, button, help layout and sample. The first time the window gains focus, the
 * sample model is loaded off the main thread and faded in, and only after that fade does openHelp
 * run. openHelp circles the sample's icon once with the TutorialView, then fades the help label
 * in. Tapping the overlay dismisses the dialog.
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

public class AccountHelpTutorial2Dialog extends Dialog implements View.OnClickListener,
        DialogInterface.OnKeyListener {
    private TutorialView tutorialView1;

    private View accountHelpLayout;

    private View helpLabel;

    private Button ok1;

    private HelpDataPlugin helpDataPlugin;

    private GeneralAccountView exampleData;
    private View exampleDataLayout;

    /**
     * Keeps the load and animation in onWindowFocusChanged to a single run, even if focus is
     * regained.
     */
    private boolean created = false;

    private View headerLayout1;

    private MainContentController controller;

    public AccountHelpTutorial2Dialog(@NonNull Context context, MainContentController controller) {
        super(context, R.style.TransparentDialogTheme_NoAnim);
        this.controller = controller;
        helpDataPlugin = new HelpDataPlugin(controller);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set animation
        if (getWindow() != null) {
            // Replaces the theme's window animation with the tutorial's own enter and exit style.
            getWindow().getAttributes().windowAnimations = R.style.HelpTutorialDialogAnimation;
        }

        setContentView(R.layout.help_dialog_account_tutorial2);

        exampleDataLayout = findViewById(R.id.exampleDataLayout);
        exampleData = (GeneralAccountView) findViewById(R.id.example_data);
        headerLayout1 = findViewById(R.id.header);

        accountHelpLayout = findViewById(R.id.accountHelpLayout);

        tutorialView1 = (TutorialView) findViewById(R.id.tutorialLayout1);
        tutorialView1.setColor(getContext().getResources().getColor(R.color.tutorialDialogBackground));
        tutorialView1.setOnClickListener(this);

        helpLabel = findViewById(R.id.help_label);

        ok1 = (Button) findViewById(R.id.ok1);
        ok1.setOnClickListener(this);

        final Typeface regularTypeface = App.getRegularTypeface();

        ok1.setTypeface(regularTypeface);
        // The caption has no field, so its typeface is applied by id through Utils.setTypeface.
        Utils.setTypeface(this, R.id.text1, regularTypeface);

        setOnKeyListener(this);

        init();
    }

    /**
     * The call exists only from API 21; older devices skip it and keep their status bar colour.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor(int color) {
        final Window window = getWindow();
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(color);
        }
    }

    /**
     * INVISIBLE keeps the views measured while hidden, and the label starts transparent so
     * openHelp can fade it in.
     */
    private void init() {
        accountHelpLayout.setVisibility(View.INVISIBLE);
        helpLabel.setAlpha(0);
        ok1.setAlpha(0);
        exampleDataLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * By the first window focus the views are laid out, so openHelp reads a real header height.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus & !created) {
            created = true;
            // Loading runs on a new thread, and results come back on the main thread, where views
            // may be touched.
            helpDataPlugin.getAccountViewHelpModel()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SuccessSubscriber<AccountGridModel>(OnErrorAction.Abort) {
                        @Override
                        public void onSuccess(AccountGridModel accountGridModel) {
                            exampleData.setModel(accountGridModel, null);

                            // Starting at alpha 0 lets the sample fade in over 300 ms; the help
                            // only opens when that fade ends.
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

        // With a 96 px icon under a 120 px header the circle is centred at (144, 168) with radius
        // 48.
        final int x = iconWidth + (iconWidth / 2);
        final int y = headerLayout1.getHeight() + (iconHeight / 2);

        accountHelpLayout.setVisibility(View.VISIBLE);

        // The status bar is recoloured as the single focus animation starts, and the label fades
        // in when it ends.
        tutorialView1.startFocusContent(x, y, (iconHeight / 2),
                1, new OnAnimationStartEndListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        setStatusBarColor(getContext().getResources().getColor(R.color.tutorialDialogStatusBar));
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        helpLabel.animate().alpha(1.0f).start();
                    }
                });
    }

    /**
     * Tapping the overlay view dismisses the dialog through UI.btnClick.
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
     * No key is consumed here, so Back and other keys keep the dialog's default handling.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return false;
    }
}
