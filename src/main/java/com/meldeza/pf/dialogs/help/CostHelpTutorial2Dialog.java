/*
 * Plays a two-step tutorial over a sample cost grid that is loaded off the main thread and faded
 * in once the dialog reports user focus. Step one spotlights the targetLayout1 row under
 * headerLayout1 with tutorialView1 and fades in text1 and helpLabel1. A tap on that overlay, or a
 * released Back key while step one is visible, fades it out a single time and opens a second-level
 * model in the sample grid. Half a second later, tutorialView2 spotlights the row below the opened
 * panel, with helpLabel2 beside it and text2, and a tap there dismisses the dialog.
 */
package com.meldeza.pf.dialogs.help;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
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
import com.meldeza.pf.data.models.main.CostGridLevel2Model;
import com.meldeza.pf.data.models.main.CostGridModel;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.workplace.costs.GeneralCostView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * In this step:<br/>
 * - explain that after opening a group, the second row in cost list is the real cost<br/>
 */
public class CostHelpTutorial2Dialog extends DialogEx implements View.OnClickListener,
        DialogInterface.OnKeyListener {
    private View exampleDataLayout;
    private GeneralCostView exampleData;

    /**
     * These two layouts' visibility tells onKey and onClick which step is showing.
     */
    private View groupHelpLayout;
    private View costHelpLayout;
    private TutorialView tutorialView1;
    private TutorialView tutorialView2;

    private View targetLayout1;
    private View headerLayout1;
    private View helpLabel1;
    private TextView text1;
    private View targetLayout2;
    private View headerLayout2;
    private View helpLabel2;
    private TextView text2;

    private HelpDataPlugin helpDataPlugin;
    /**
     * Raised by the first goToCostHelp call and never lowered, so the exit from step one runs
     * once.
     */
    private boolean leavingGroupHelp;

    public CostHelpTutorial2Dialog(@NonNull Context context, MainContentController mainContentController) {
        super(context, com.meldeza.pf.R.style.TransparentDialogTheme_NoAnim);
        helpDataPlugin = new HelpDataPlugin(mainContentController);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The animation style is assigned only when getWindow() returns a window.
        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = com.meldeza.pf.R.style.HelpTutorialDialogAnimation;
        }
        setContentView(com.meldeza.pf.R.layout.help_dialog_cost_tutorial2);

        exampleDataLayout = findViewById(com.meldeza.pf.R.id.exampleDataLayout);
        exampleData = (GeneralCostView) findViewById(com.meldeza.pf.R.id.example_data);
        groupHelpLayout = findViewById(com.meldeza.pf.R.id.groupHelpLayout);
        costHelpLayout = findViewById(com.meldeza.pf.R.id.costHelpLayout);

        tutorialView1 = (TutorialView) findViewById(com.meldeza.pf.R.id.tutorialLayout1);
        tutorialView1.setColor(getContext().getResources().getColor(com.meldeza.pf.R.color.tutorialDialogBackground));
        tutorialView1.setOnClickListener(this);
        tutorialView2 = (TutorialView) findViewById(com.meldeza.pf.R.id.tutorialLayout2);
        tutorialView2.setColor(getContext().getResources().getColor(com.meldeza.pf.R.color.tutorialDialogBackground));
        tutorialView2.setOnClickListener(this);

        targetLayout1 = findViewById(com.meldeza.pf.R.id.targetLayout1);
        headerLayout1 = findViewById(com.meldeza.pf.R.id.headerLayout1);
        helpLabel1 = findViewById(com.meldeza.pf.R.id.help_label1);
        text1 = (TextView) findViewById(com.meldeza.pf.R.id.text1);
        targetLayout2 = findViewById(com.meldeza.pf.R.id.targetLayout2);
        headerLayout2 = findViewById(com.meldeza.pf.R.id.headerLayout2);
        helpLabel2 = findViewById(com.meldeza.pf.R.id.help_label2);
        text2 = (TextView) findViewById(com.meldeza.pf.R.id.text2);

        Typeface regular = App.getRegularTypeface();
        text1.setTypeface(regular);
        text2.setTypeface(regular);
        Utils.setTypeface(this, com.meldeza.pf.R.id.label11, regular);
        Utils.setTypeface(this, com.meldeza.pf.R.id.label21, regular);

        // The key listener must be in place for Back to advance step one. init hides everything
        // until the sample data is ready.
        setOnKeyListener(this);
        init();
    }

    private void init() {
        // INVISIBLE keeps these views laid out, so their sizes can be read when positioning
        // spotlights and labels. The alpha-0 views are faded in later.
        groupHelpLayout.setVisibility(View.INVISIBLE);
        helpLabel1.setAlpha(0f);
        text1.setAlpha(0f);
        costHelpLayout.setVisibility(View.INVISIBLE);
        helpLabel2.setAlpha(0f);
        text2.setAlpha(0f);
        exampleDataLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onUserHasFocus() {
        // The load runs on a new thread and its result is handled on the main thread. Only
        // onSuccess leads on to openGroupHelp.
        helpDataPlugin.getCostViewHelpModel()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<CostGridModel>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(CostGridModel result) {
                        exampleData.setModel(result);
                        // Setting alpha 0 before VISIBLE keeps the grid from appearing at full
                        // opacity ahead of its 300 ms fade.
                        exampleDataLayout.setAlpha(0);
                        exampleDataLayout.setVisibility(View.VISIBLE);
                        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(exampleDataLayout, View.ALPHA, 1f);
                        fadeIn.setDuration(300);
                        fadeIn.addListener(new OnAnimationEndListener() {
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                openGroupHelp();
                            }
                        });
                        fadeIn.start();
                    }
                });

    }

    /**
     * Spotlights the targetLayout1 row. For width 800 px, height 100 px, header 150 px and 8 dp =
     * 16 px, centerX = 100, centerY = 150 + 50 - 16 = 184 and radius = 34. helpLabel1 is placed at
     * x 200 + 32 = 232, right of the circle, with its middle on y 184.
     */
    private void openGroupHelp() {
        int width = targetLayout1.getWidth();
        int height = targetLayout1.getHeight();
        int centerX = width / 8;
        int centerY = headerLayout1.getHeight() + height / 2 - Utils.dpToPx(8);
        int radius = height / 2 - Utils.dpToPx(8);
        helpLabel1.setX(centerX * 2 + Utils.dpToPx(16));
        helpLabel1.setY(centerY - helpLabel1.getHeight() / 2);
        groupHelpLayout.setVisibility(View.VISIBLE);
        tutorialView1.startFocusContent(centerX, centerY, radius, 1, new OnAnimationStartEndListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The tutorial status bar color comes in with the spotlight. goToCostHelp switches
                // back to the normal color.
                setStatusBarColor(getContext().getResources().getColor(R.color.tutorialDialogStatusBar));
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Text and label wait for the spotlight to finish before fading in.
                text1.animate().alpha(1).start();
                helpLabel1.animate().alpha(1).start();
            }
        });
    }

    private void expandFirstGroup() {
        // Opens the second-level model in exampleData, then delays openCostHelp by 500 ms.
        // openCostHelp uses getCostGroupPanelHeight() to find the next row.
        helpDataPlugin.getCostViewLevel2HelpModel()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<CostGridLevel2Model>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(CostGridLevel2Model result) {
                        exampleData.reqOpenLevel2(result);
                        Utils.postDelayed(() -> openCostHelp(), 500);
                    }
                });
    }

    private void openCostHelp() {
        int width = targetLayout1.getWidth();
        int height = targetLayout1.getHeight();
        int centerX = width / 8;
        // The geometry matches openGroupHelp, moved down by the panel height. With a 200 px panel,
        // centerY = 150 + 200 + 50 - 16 = 384. helpLabel2 gets x 232, and with a 60 px label its y
        // is 384 - 30 = 354.
        int centerY = headerLayout1.getHeight() + exampleData.getCostGroupPanelHeight() + height / 2 - Utils.dpToPx(8);
        int radius = height / 2 - Utils.dpToPx(8);
        helpLabel2.setX(centerX * 2 + Utils.dpToPx(16));
        helpLabel2.setY(centerY - helpLabel2.getHeight() / 2);
        costHelpLayout.setVisibility(View.VISIBLE);
        tutorialView2.startFocusContent(centerX, centerY, radius, 1, new OnAnimationStartEndListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                setStatusBarColor(getContext().getResources().getColor(R.color.tutorialDialogStatusBar));
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The second step's text and label fade in only after its spotlight ends.
                text2.animate().alpha(1).start();
                helpLabel2.animate().alpha(1).start();
            }
        });
    }

    private void goToCostHelp() {
        // During the 300 ms fade groupHelpLayout is still VISIBLE, so without this flag repeated
        // taps or Back would each start a fade and a data load.
        if (leavingGroupHelp) {
            return;
        }
        leavingGroupHelp = true;
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(groupHelpLayout, View.ALPHA, 0f);
        fadeOut.addListener(new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                setStatusBarColor(getContext().getResources().getColor(R.color.statusBarColor));
                // Once groupHelpLayout is GONE, onKey and the tutorialLayout1 action stop treating
                // step one as active.
                groupHelpLayout.setVisibility(View.GONE);
                expandFirstGroup();
            }
        });
        fadeOut.setDuration(300);
        fadeOut.start();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only Back's release is considered. It is consumed while step one shows and otherwise
        // left to the dialog's default handling by returning false.
        boolean handled = event.getAction() == KeyEvent.ACTION_UP & keyCode == KeyEvent.KEYCODE_BACK;
        if (handled && groupHelpLayout.getVisibility() == View.VISIBLE) {
            goToCostHelp();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        Runnable runnable;
        // The id picks the action, and the visibility test runs inside it, so a tap on
        // tutorialView2 before step two is visible does not dismiss. Unknown ids skip UI.btnClick.
        switch (v.getId()) {
            case R.id.tutorialLayout1:
                runnable = () -> {
                    if (groupHelpLayout.getVisibility() == View.VISIBLE) {
                        goToCostHelp();
                    }
                };
                break;
            case R.id.tutorialLayout2:
                runnable = () -> {
                    if (costHelpLayout.getVisibility() == View.VISIBLE) {
                        dismiss();
                    }
                };
                break;
            default:
                return;
        }
        UI.btnClick(runnable);
    }

}
