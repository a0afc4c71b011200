/*
 * Shows a one-step spotlight tutorial over a sample credit grid in a transparent full-screen
 * dialog. onCreate hides the help content. The first window focus loads a CreditGridModel from
 * HelpDataPlugin on a new thread, binds it on the main thread and fades the grid in over 300 ms.
 * When that fade ends, openHelp has TutorialView focus the top-left icon and then fades in the
 * help label. Tapping the overlay dismisses the dialog.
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
import com.meldeza.pf.data.models.main.CreditGridModel;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.workplace.credits.GeneralCreditView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CreditHelpTutorial2Dialog extends Dialog implements View.OnClickListener, DialogInterface.OnKeyListener {

    private TutorialView tutorialView1;
    private GeneralCreditView exampleData;
    private View exampleDataLayout;
    private View headerLayout1;

    private View accountHelpLayout;
    private View helpLabel;

    private Button ok1;

    /**
     * Becomes true on the first focus gain, so the load and the spotlight run once even if focus
     * comes and goes again.
     */
    private boolean created = false;

    private MainContentController controller;
    private HelpDataPlugin helpDataPlugin;

    public CreditHelpTutorial2Dialog(@NonNull Context context, MainContentController controller) {
        // The theme here has no animation; onCreate sets the help tutorial animation on the window
        // itself.
        super(context, R.style.TransparentDialogTheme_NoAnim);
        this.controller = controller;
        helpDataPlugin = new HelpDataPlugin(controller);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped when there is no window, leaving the theme's animation setting in place.
        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.HelpTutorialDialogAnimation;
        }

        setContentView(R.layout.help_dialog_credit_tutorial2);
        exampleDataLayout = findViewById(R.id.exampleDataLayout);
        exampleData = (GeneralCreditView) findViewById(R.id.example_data);
        headerLayout1 = findViewById(R.id.header);
        accountHelpLayout = findViewById(R.id.accountHelpLayout);

        tutorialView1 = (TutorialView) findViewById(R.id.tutorialLayout1);
        tutorialView1.setColor(getContext().getResources().getColor(R.color.tutorialDialogBackground));
        tutorialView1.setOnClickListener(this);

        helpLabel = findViewById(R.id.help_label);

        ok1 = (Button) findViewById(R.id.ok1);
        ok1.setOnClickListener(this);

        Typeface regularTypeface = App.getRegularTypeface();
        ok1.setTypeface(regularTypeface);
        // text1 has no field in this class, so its typeface is set by id through
        // Utils.setTypeface.
        Utils.setTypeface(this, R.id.text1, regularTypeface);

        setOnKeyListener(this);

        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor(int color) {
        Window window = getWindow();
        if (window != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(color);
        }
    }

    private void init() {
        // INVISIBLE keeps the layout measured for openHelp. Alpha 0 on the label and button hides
        // them until they are animated.
        accountHelpLayout.setVisibility(View.INVISIBLE);
        helpLabel.setAlpha(.0f);
        ok1.setAlpha(.0f);

        exampleDataLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Window focus means the layout has run, so the sizes openHelp reads are filled in; the
        // created flag keeps later focus changes from reloading.
        if (hasFocus & !created) {
            created = true;

            // The loading runs on a new thread. The result returns to the main thread because
            // onSuccess changes views.
            helpDataPlugin.getCreditViewHelpModel()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SuccessSubscriber<CreditGridModel>(OnErrorAction.Abort) {
                        @Override
                        public void onSuccess(CreditGridModel model) {
                            exampleData.setModel(model, null);
                            // Zero alpha is set first so making the layout visible doesn't flash
                            // it at full opacity before the 300 ms fade.
                            exampleDataLayout.setAlpha(0);
                            exampleDataLayout.setVisibility(View.VISIBLE);
                            ObjectAnimator animation = ObjectAnimator.ofFloat(exampleDataLayout, View.ALPHA, 1);
                            animation.setDuration(300);
                            animation.addListener(new OnAnimationEndListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    openHelp();
                                }
                            });
                            animation.start();
                        }
                    });


        }
    }

    private void openHelp() {

        int iconWidth = exampleData.getIconSize().getWidth();
        int iconHeight = exampleData.getIconSize().getHeight();
        // The circle centre is 1.5 icon widths in and half an icon below the header. For example,
        // a 96 px icon and a 168 px header give (144, 216) with radius 48.
        int cx1 = iconWidth + iconWidth / 2;
        int cy1 = headerLayout1.getHeight() + iconHeight / 2;
        int radius1 = iconHeight / 2;

        // Shown before the focus animation starts, while the help label is still at alpha 0.
        accountHelpLayout.setVisibility(View.VISIBLE);

        int appearHelpTranslation = Utils.dpToPx(8);
        // The start callback tints the status bar for the overlay; the end callback reveals the
        // help label.
        tutorialView1.startFocusContent(cx1, cy1, radius1, 1, new OnAnimationStartEndListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                setStatusBarColor(getContext().getResources().getColor(R.color.tutorialDialogStatusBar));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                helpLabel.animate().alpha(1.0F).start();
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tutorialLayout1:
                UI.btnClick(this::dismiss);
                break;
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // No key is consumed, so Back and other keys get the dialog's default handling.
        return false;
    }
}
