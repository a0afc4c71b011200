/*
 * Shows a transparent tutorial over an example income grid. onCreate inflates the layout, styles
 * the text, wires the listeners and hides the help parts. The first time the window gains focus,
 * example data is loaded on a new thread and handled on the main thread. The grid then fades in,
 * and only when that fade ends does openHelp spotlight a circle over the grid's first icon.
 * Tapping the overlay dismisses the dialog. The view fields set in onCreate are shared by every
 * later step, so those steps rely on onCreate having run first.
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
import com.meldeza.pf.data.models.main.IncomeGridModel;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.workplace.incomes.GeneralIncomeView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class IncomeHelpTutorial2Dialog extends Dialog implements View.OnClickListener, DialogInterface.OnKeyListener {
    private MainContentController controller;
    private View exampleDataLayout;
    private GeneralIncomeView exampleData;
    private HelpDataPlugin helpDataPlugin;
    private View headerLayout1, accountHelpLayout;
    private TutorialView tutorialView1;
    /**
     * Focus can be gained many times, for example after another window closes, so this flag limits
     * the data load and spotlight to the first gain.
     */
    private boolean created = false;
    private View helpLabel;
    private Button ok1;

    public IncomeHelpTutorial2Dialog(@NonNull final Context context, MainContentController controller) {
        super(context, R.style.TransparentDialogTheme_NoAnim);
        this.controller = controller;
        // The plugin is built from the controller and supplies the example model that fills the
        // grid.
        helpDataPlugin = new HelpDataPlugin(controller);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) getWindow().getAttributes().windowAnimations = R.style.HelpTutorialDialogAnimation;
        setContentView(R.layout.help_dialog_income_tutorial2);

        exampleDataLayout = findViewById(R.id.exampleDataLayout);
        exampleData = ((GeneralIncomeView) findViewById(R.id.example_data));
        headerLayout1 = findViewById(R.id.header);
        accountHelpLayout = findViewById(R.id.accountHelpLayout);
        tutorialView1 = (TutorialView) findViewById(R.id.tutorialLayout1);
        tutorialView1.setColor(getContext().getResources().getColor(R.color.tutorialDialogBackground));
        tutorialView1.setOnClickListener(this);
        helpLabel = findViewById(R.id.help_label);

        ok1 = (Button) findViewById(R.id.ok1);
        ok1.setOnClickListener(this);
        Typeface typeface = App.getRegularTypeface();
        ok1.setTypeface(typeface);
        Utils.setTypeface(this, R.id.text1, typeface);


        // init runs after every view is looked up, because it changes the state of those views.
        setOnKeyListener(this);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor(int color) {
        Window window = getWindow();
        // Window.setStatusBarColor exists only from API 21, so older devices skip the call.
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(color);
        }
    }

    private void init() {
        // INVISIBLE keeps the layout's space and size, unlike GONE, so the views can be made
        // visible later without the layout shifting.
        accountHelpLayout.setVisibility(View.INVISIBLE);
        helpLabel.setAlpha(0);
        ok1.setAlpha(0);
        exampleDataLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Both sides of the non-short-circuit & are evaluated, which is harmless here because both
        // are plain booleans.
        if (hasFocus & !created) {
            created = true;
            // Loading runs off the main thread, but results are observed on the main thread
            // because onSuccess touches views.
            helpDataPlugin.getIncomeViewHelpModel()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SuccessSubscriber<IncomeGridModel>(OnErrorAction.Abort) {
                        @Override
                        public void onSuccess(IncomeGridModel data) {
                            exampleData.setModel(data, null);
                            // Alpha is reset to 0 before the layout becomes visible, so the grid
                            // never flashes at full opacity before its 300 ms fade.
                            exampleDataLayout.setAlpha(0);
                            exampleDataLayout.setVisibility(View.VISIBLE);

                            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(exampleDataLayout, View.ALPHA, 1);
                            alphaAnimator.setDuration(300);

                            alphaAnimator.addListener(new OnAnimationEndListener() {
                                @Override
                                public void onAnimationEnd(final Animator animator) {
                                    // The spotlight waits for the fade to end so the icon it
                                    // circles is already laid out and shown.
                                    openHelp();
                                }
                            });
                            alphaAnimator.start();
                        }
                    });
        }
    }

    private void openHelp() {

        // The spotlight's geometry comes from the grid's icon size. cx is 1.5 icon widths and cy
        // is the header height plus half an icon height. With a 48×48 icon and a 56 px header, cx
        // = 48 + 24 = 72, cy = 56 + 24 = 80 and radius = 24.
        int mPaddingLeft = exampleData.getIconSize().getWidth();
        int mPaddingTop = exampleData.getIconSize().getHeight();
        int cx = mPaddingLeft + mPaddingLeft / 2;
        int cy;
        cy = headerLayout1.getHeight() + mPaddingTop / 2;
        int radius = mPaddingTop / 2;
        Utils.dpToPx(8);

        accountHelpLayout.setVisibility(View.VISIBLE);
        // The status bar takes the tutorial colour when the spotlight starts, and the help label
        // fades in only once it ends.
        tutorialView1.startFocusContent(cx, cy, radius, 1, new OnAnimationStartEndListener() {
            @Override
            public void onAnimationStart(final Animator animator) {
                setStatusBarColor(getContext().getResources().getColor(R.color.tutorialDialogStatusBar));
            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                helpLabel.animate().alpha(1).start();
            }
        });
    }

    @Override
    public void onClick(final View v) {
        // Only the overlay's id has a case, so a click on any other view does nothing here.
        switch (v.getId()) {
            case R.id.tutorialLayout1:
                UI.btnClick(() -> dismiss());
                break;
        }
    }

    @Override
    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        // Returning false leaves every key, back included, to the dialog's default handling.
        return false;
    }
}
