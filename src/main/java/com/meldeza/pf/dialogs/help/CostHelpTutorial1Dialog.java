/*
 * Runs an animated two-step tutorial over sample cost data. When the dialog reports user focus, a
 * sample cost grid is loaded off the main thread and faded in, and then tutorialView1 spotlights
 * the targetLayout1 row below headerLayout1 with its text and label. A tap on tutorialView1, or a
 * released Back key, while that step is visible fades it out once and opens a second-level model
 * in the sample grid. After 500 ms, tutorialView2 spotlights the row under the opened panel, then
 * a second spot near its own bottom, and fades in text2 and an arrow. A tap on tutorialView2 once
 * that step is visible dismisses the dialog.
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
import com.meldeza.pf.data.models.main.CostGridLevel2Model;
import com.meldeza.pf.data.models.main.CostGridModel;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.workplace.costs.GeneralCostView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * In this step:<br/>
 * - explain that the first row in cost list is group<br/>
 * - when opening a group, one can see the list of costs of the group<br/>
 * - open the group to show the list of group items<br/>
 */
public class CostHelpTutorial1Dialog extends DialogEx implements View.OnClickListener,
        DialogInterface.OnKeyListener {
    /**
     * The sample grid and its wrapper stay invisible until the first model has been set, and are
     * then faded in together.
     */
    private View exampleDataLayout;
    private GeneralCostView exampleData;

    /**
     * The two step layouts' visibility is what onKey and onClick test to decide which step is
     * active, so each becomes VISIBLE only when its step starts.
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
    private View targetLayout3;
    private TextView text2;

    private ImageView costMoveArrow;

    private HelpDataPlugin helpDataPlugin;

    /**
     * Set by the first request to leave step one and never cleared.
     */
    private boolean costHelpRequested;

    public CostHelpTutorial1Dialog(@NonNull Context context, MainContentController mainContentController) {
        super(context, com.meldeza.pf.R.style.TransparentDialogTheme_NoAnim);
        helpDataPlugin = new HelpDataPlugin(mainContentController);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getWindow() may return null, so the animation style is set only when a window exists.
        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = com.meldeza.pf.R.style.HelpTutorialDialogAnimation;
        }
        setContentView(com.meldeza.pf.R.layout.help_dialog_cost_tutorial1);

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
        targetLayout3 = findViewById(com.meldeza.pf.R.id.targetLayout3);
        text2 = (TextView) findViewById(com.meldeza.pf.R.id.text2);
        costMoveArrow = (ImageView) findViewById(com.meldeza.pf.R.id.cost_move_arrow);

        Typeface regular = App.getRegularTypeface();
        text1.setTypeface(regular);
        text2.setTypeface(regular);
        Utils.setTypeface(this, com.meldeza.pf.R.id.label11, regular);

        // Registering the key listener lets onKey take Back during the first step. init then hides
        // every part before any data arrives.
        setOnKeyListener(this);
        init();
    }

    private void init() {
        // INVISIBLE, unlike GONE, keeps these views laid out, so sizes are known when the steps
        // read them. Texts, label and arrow start at alpha 0 for later animate() fades.
        groupHelpLayout.setVisibility(View.INVISIBLE);
        text1.setAlpha(0f);
        helpLabel1.setAlpha(0f);
        costHelpLayout.setVisibility(View.INVISIBLE);
        text2.setAlpha(0f);
        costMoveArrow.setAlpha(0f);
        exampleDataLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onUserHasFocus() {
        // Loads on a new thread and delivers the result on the main thread, where views may be
        // touched. openGroupHelp runs only from onSuccess, so without a result no step appears.
        helpDataPlugin.getCostViewHelpModel()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<CostGridModel>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(CostGridModel result) {
                        exampleData.setModel(result);
                        // Alpha goes to 0 before VISIBLE so the grid doesn't flash at full opacity
                        // before the 300 ms fade.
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
     * The circle is centred at one eighth of the row width, halfway down the row less 8 dp, with a
     * radius 8 dp short of half the row height. Example: width 800 px, height 100 px, header 150
     * px and 8 dp = 16 px give centerX 100, centerY 150 + 50 - 16 = 184 and radius 34. helpLabel1
     * goes at x 200 + 32 = 232, right of the circle, and is vertically centred on it.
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
                // The tutorial status bar color is set as the spotlight starts. goToCostHelp
                // restores the normal color after this step fades out.
                setStatusBarColor(getContext().getResources().getColor(R.color.tutorialDialogStatusBar));
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Text and label fade in only once the spotlight animation has ended.
                text1.animate().alpha(1).start();
                helpLabel1.animate().alpha(1).start();
            }
        });
    }

    private void expandFirstGroup() {
        // exampleData.reqOpenLevel2 gets the second-level model, and openCostHelp follows 500 ms
        // later. openCostHelp reads getCostGroupPanelHeight() to place its spotlight.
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
        // Same geometry as openGroupHelp, shifted down by the group panel height. With the numbers
        // above and a 200 px panel, centerY = 150 + 200 + 50 - 16 = 384 and the radius stays 34.
        // The arrow is centred on x 100 with its top at 150 + 200 + 100 = 450, the row's bottom
        // edge, and text2 starts at x 200, a quarter of the width.
        int centerY = headerLayout1.getHeight() + exampleData.getCostGroupPanelHeight() + height / 2 - Utils.dpToPx(8);
        int radius = height / 2 - Utils.dpToPx(8);
        text2.setX(width/4);
        costMoveArrow.setX(centerX - costMoveArrow.getWidth()/2);
        costMoveArrow.setY(headerLayout1.getHeight() + exampleData.getCostGroupPanelHeight() + height);
        costHelpLayout.setVisibility(View.VISIBLE);
        tutorialView2.startFocusContent(centerX, centerY, radius, 1, new OnAnimationStartEndListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                setStatusBarColor(getContext().getResources().getColor(R.color.tutorialDialogStatusBar));
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // This second spotlight is measured from the bottom of tutorialView2. With a 1200
                // px view and a 100 px targetLayout3, centerY2 = 1200 - 50 = 1150 and radius2 = 50
                // - 16 = 34.
                int width3 = targetLayout3.getWidth();
                int height3 = targetLayout3.getHeight();
                int centerX3 = width3 / 8;
                int centerY2 = tutorialView2.getHeight() - height3 / 2;
                int radius2 = height3 / 2 - Utils.dpToPx(8);
                tutorialView2.startFocusContent(centerX3, centerY2, radius2, 2, new OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Text and arrow appear only after both spotlights have run.
                        text2.animate().alpha(1).start();
                        costMoveArrow.animate().alpha(1).start();
                    }
                });
            }
        });
    }

    private void goToCostHelp() {
        // groupHelpLayout stays VISIBLE during the 300 ms fade, so the visibility checks alone
        // would let a second tap or Back start another fade and load. This flag stops that.
        if (costHelpRequested) {
            return;
        }
        costHelpRequested = true;
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(groupHelpLayout, View.ALPHA, 0f);
        fadeOut.addListener(new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                setStatusBarColor(getContext().getResources().getColor(R.color.statusBarColor));
                // GONE makes later visibility checks treat step one as finished before the next
                // data loads.
                groupHelpLayout.setVisibility(View.GONE);
                expandFirstGroup();
            }
        });
        fadeOut.setDuration(300);
        fadeOut.start();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the release of Back is handled. While step one shows, true consumes it and advances
        // the tutorial. Otherwise false leaves the key to the dialog's default handling.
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
        // Each action checks its layout's visibility only when it runs, so taps on an overlay
        // before its step shows do nothing. Other ids return without calling UI.btnClick.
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
