/*
 * Runs a two-step spotlight tutorial over a sample cost view. First the cost-group button is
 * spotlighted: tapping inside its circle fades that layer out and posts a pressed event on
 * HelpBus. The second step starts only when HelpBus delivers the group-expanded event, which
 * spotlights the cost button below the group panel. Tapping that button fades the second layer
 * out, posts its own event and dismisses the dialog. Each step's hit rectangle and pressed flag
 * are filled when the step opens and read by that step's touch listener, and the Back key is
 * blocked throughout.
 */
package com.meldeza.pf.dialogs.help;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.i.OnAnimationEndListener;
import com.meldeza.common.i.OnAnimationStartEndListener;
import com.meldeza.common.ui.widgets.TutorialView;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.delegate.HelpBus;
import com.meldeza.pf.delegate.HelpBusEvent;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.ui.workplace.costs.GeneralCostView;
import com.meldeza.pf.utils.Size;

import rx.Subscription;

public class CostHelpTutorial3Dialog extends DialogEx implements
        DialogInterface.OnKeyListener,
        DialogInterface.OnDismissListener {

    private View groupHelpLayout;
    private View costHelpLayout;
    private View ownerHelpLayout;
    private View headerLayout1;
    private GeneralCostView exampleData;
    private TutorialView tutorialView1;
    private TutorialView tutorialView2;
    private TutorialView tutorialView3;
    private View helpLabel1;
    private TextView mainText1;
    private View helpLabel2;
    private TextView mainText2;
    private View helpLabel3;
    private TextView mainText3;

    public CostHelpTutorial3Dialog(@NonNull Context context) {
        super(context, R.style.TransparentDialogTheme_NoAnim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The constructor's theme carries no window animation, so the enter and exit animation
        // comes from this style instead.
        Window window = this.getWindow();
        if (window != null) {
            window.getAttributes().windowAnimations = R.style.HelpTutorialDialogAnimation;
        }

        setContentView(R.layout.help_dialog_cost_tutorial3);

        exampleData = (GeneralCostView) findViewById(R.id.example_data);

        groupHelpLayout = findViewById(R.id.groupHelpLayout);
        costHelpLayout = findViewById(R.id.costHelpLayout);
        ownerHelpLayout = findViewById(R.id.ownerHelpLayout);
        tutorialView1 = (TutorialView) findViewById(R.id.tutorialLayout1);
        // All three spotlight views share one background colour, so every step dims the screen the
        // same way.
        tutorialView1.setColor(getContext().getResources().getColor(R.color.tutorialDialogBackground));
        tutorialView2 = (TutorialView) findViewById(R.id.tutorialLayout2);
        tutorialView2.setColor(getContext().getResources().getColor(R.color.tutorialDialogBackground));
        tutorialView3 = (TutorialView) findViewById(R.id.tutorialLayout3);
        tutorialView3.setColor(getContext().getResources().getColor(R.color.tutorialDialogBackground));

        headerLayout1 = findViewById(R.id.headerLayout1);
        helpLabel1 = findViewById(R.id.help_label1);
        mainText1 = (TextView) findViewById(R.id.main_text1);
        helpLabel2 = findViewById(R.id.help_label2);
        mainText2 = (TextView) findViewById(R.id.main_text2);
        helpLabel3 = findViewById(R.id.help_label3);
        mainText3 = (TextView) findViewById(R.id.main_text3);

        App.getMediumTypeface();
        Typeface regularFont = App.getRegularTypeface();

        mainText1.setTypeface(regularFont);
        mainText2.setTypeface(regularFont);
        mainText3.setTypeface(regularFont);

        Utils.setTypeface(this, R.id.label11, regularFont);
        Utils.setTypeface(this, R.id.label21, regularFont);
        Utils.setTypeface(this, R.id.label31, regularFont);

        // init runs last so that every layer is hidden and transparent before the dialog is first
        // drawn.
        setOnKeyListener(this);
        this.setOnDismissListener(this);
        init();

    }

    /**
     * This subscribes when the dialog object is built, not in onCreate, and is released in
     * onDismiss or when the window is detached. Only this event starts the second step;
     * goToCostHelp never calls openCostHelp itself.
     */
    private Subscription helpBusSubs = HelpBus.subscribe(event -> {
        switch (event.getEvent()) {
            case "Help.CostFragmentBntGroupExpanded":
                openCostHelp();
                break;
        }
    });

    @Override
    public void onDismiss(DialogInterface dialog) {
        helpBusSubs.unsubscribe();
    }

    /**
     * The window also goes without a dismiss when the activity is destroyed under the dialog.
     */
    @Override
    public void onDetachedFromWindow() {
        helpBusSubs.unsubscribe();
    }

    private void init() {
        // Each layer starts invisible and its label and text start at alpha 0, so the fade-in
        // after the spotlight animation begins from fully transparent. The owner layer is hidden
        // here and never shown by this class.
        groupHelpLayout.setVisibility(View.INVISIBLE);
        helpLabel1.setAlpha(0.0f);
        mainText1.setAlpha(0.0f);

        costHelpLayout.setVisibility(View.INVISIBLE);
        helpLabel2.setAlpha(0.0f);
        mainText2.setAlpha(0.0f);

        ownerHelpLayout.setVisibility(View.INVISIBLE);
        helpLabel3.setAlpha(0.0f);
        mainText3.setAlpha(0.0f);
    }

    @Override
    protected void onUserHasFocus() {
        // The first step starts here rather than in onCreate because openGroupHelp reads view
        // heights, and getHeight returns zero before layout.
        openGroupHelp();
    }

    /**
     * Bounding box of the group button's hit circle, set in openGroupHelp and tested by its touch
     * listener. The flag makes the tap count only once.
     */
    RectF btnCostGroupRect = new RectF();
    boolean btnCostGroupPressed = false;

    private void openGroupHelp() {
        Size iconSize = exampleData.getIconSize();
        // The button is taken to sit at the left edge just under the header. For a 96x96 icon and
        // a 120 px header: facX = 48, facY = 48 + 120 = 168, r = 48, so the hit box is (0, 120,
        // 96, 216).
        int facX = iconSize.getWidth() / 2;
        int facY = iconSize.getHeight() / 2 + headerLayout1.getHeight();
        int r = iconSize.getHeight() / 2;
        btnCostGroupRect.set(facX - r, facY - r, facX + r, facY + r);

        // facX * 2 is the icon width, so the label starts 16 dp right of the icon and is centred
        // vertically on it. With the numbers above it starts at x = 96 px + 16 dp.
        int helpLabelX = Utils.dpToPx(16) + facX * 2;
        helpLabel1.setX(helpLabelX);
        helpLabel1.setY(facY - helpLabel1.getHeight() / 2);

        groupHelpLayout.setVisibility(View.VISIBLE);

        // The status bar takes the tutorial tint when the spotlight starts, and the label and text
        // fade in only after it finishes.
        tutorialView1.startFocusContent(facX, facY, r, 1, new OnAnimationStartEndListener() {
            @Override
            public void onAnimationStart(Animator animatior) {
                setStatusBarColor(getContext().getResources().getColor(R.color.tutorialDialogStatusBar));
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                helpLabel1.animate().alpha(1.0f).start();
                mainText1.animate().alpha(1.0f).start();
            }
        });

        // Only a finger lift inside the box counts. Returning false leaves the event unconsumed by
        // this listener.
        tutorialView1.setOnTouchListener((v, event) -> {
            if (!btnCostGroupPressed) {
                if (event.getAction() == MotionEvent.ACTION_UP & btnCostGroupRect.contains(event.getX(), event.getY())) {
                    btnCostGroupPressed = true;
                    goToCostHelp();
                }
            }

            return false;
        });
    }

    /**
     * Hit box and one-shot flag for the second step, filled by openCostHelp.
     */
    RectF btnCostRect = new RectF();
    boolean btnCostPressed = false;

    private void openCostHelp() {
        Size iconSize = exampleData.getIconSize();
        int facX = iconSize.getWidth() / 2;
        // Adding the group panel height puts the cost button below the expanded group. With a 200
        // px panel and the earlier numbers, facY = 48 + 120 + 200 = 368.
        int facY = iconSize.getHeight() / 2 + headerLayout1.getHeight() + exampleData.getCostGroupPanelHeight();
        int r = iconSize.getHeight() / 2;
        btnCostRect.set(facX - r, facY - r, facX + r, facY + r);

        int helpLabelX = Utils.dpToPx(16) + facX * 2;
        helpLabel2.setX(helpLabelX);
        helpLabel2.setY(facY - helpLabel2.getHeight() / 2);

        // Puts the explanation text above the spotlight circle with a 32 dp gap: its top is facY -
        // r - text height - 32 dp.
        mainText2.setY(facY - r - mainText2.getHeight() - Utils.dpToPx(32));

        costHelpLayout.setVisibility(View.VISIBLE);

        tutorialView2.startFocusContent(facX, facY, r, 1, new OnAnimationStartEndListener() {
            @Override
            public void onAnimationStart(Animator animatior) {
                setStatusBarColor(getContext().getResources().getColor(R.color.tutorialDialogStatusBar));
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                helpLabel2.animate().alpha(1.0f).start();
                mainText2.animate().alpha(1.0f).start();
            }
        });

        tutorialView2.setOnTouchListener((v, event) -> {
            if (!btnCostPressed) {
                if (event.getAction() == MotionEvent.ACTION_UP & btnCostRect.contains(event.getX(), event.getY())) {
                    btnCostPressed = true;

                    closeCostHelp();
                }
            }

            return false;
        });
    }

    /**
     * Fades the first layer out over 300 ms. Only when the fade ends does it restore the normal
     * status bar colour, remove the layer from layout and post the pressed event. The next step
     * waits for the bus event handled by helpBusSubs.
     */
    private void goToCostHelp() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(groupHelpLayout, View.ALPHA, 0f);
        anim.addListener(new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                setStatusBarColor(getContext().getResources().getColor(R.color.statusBarColor));

                groupHelpLayout.setVisibility(View.GONE);

                HelpBus.send(HelpBusEvent.obtain("Help.CostFragmentBntGroupPressed"));
            }
        });
        anim.setDuration(300);
        anim.start();
    }

    /**
     * Fades the second layer out over 300 ms, then restores the status bar, posts the L2 pressed
     * event and dismisses. Dismissing triggers onDismiss, which releases the bus subscription.
     */
    private void closeCostHelp() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(costHelpLayout, View.ALPHA, 0f);
        anim.addListener(new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                setStatusBarColor(getContext().getResources().getColor(R.color.statusBarColor));

                HelpBus.send(HelpBusEvent.obtain("Help.CostFragmentBntCostL2Pressed"));

                CostHelpTutorial3Dialog.this.dismiss();
            }
        });
        anim.setDuration(300);
        anim.start();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consuming the Back key-down keeps the dialog from handling Back, so the tutorial can
        // only end through its taps. Other keys are passed on.
        if (event.getAction() == KeyEvent.ACTION_DOWN & keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }
}
