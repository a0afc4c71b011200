/*
 * A single-step version of the cost spotlight tutorial. When the user has focus, the cost button
 * just below the header is spotlighted, and its label and text fade in after the spotlight
 * animation. A tap released inside the button's circle fades the layer out, posts the L1 pressed
 * event on HelpBus and dismisses the dialog. The hit box and pressed flag are shared between
 * openCostHelp and its touch listener, and no bus subscription is held.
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

@Deprecated
public class CostHelpTutorial4Dialog extends DialogEx implements
        DialogInterface.OnKeyListener {

    private View costHelpLayout;
    private View ownerHelpLayout;
    private View headerLayout1;
    private GeneralCostView exampleData;
    private TutorialView tutorialView2;
    private TutorialView tutorialView3;
    private View helpLabel2;
    private TextView mainText2;
    private View helpLabel3;
    private TextView mainText3;

    public CostHelpTutorial4Dialog(@NonNull Context context) {
        super(context, R.style.TransparentDialogTheme_NoAnim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = this.getWindow();
        if (window != null) {
            // Replaces the theme's missing window animation with the tutorial enter and exit
            // animation.
            window.getAttributes().windowAnimations = R.style.HelpTutorialDialogAnimation;
        }

        setContentView(R.layout.help_dialog_cost_tutorial4);

        exampleData = (GeneralCostView) findViewById(R.id.example_data);

        costHelpLayout = findViewById(R.id.costHelpLayout);
        ownerHelpLayout = findViewById(R.id.ownerHelpLayout);
        tutorialView2 = (TutorialView) findViewById(R.id.tutorialLayout2);
        tutorialView2.setColor(getContext().getResources().getColor(R.color.tutorialDialogBackground));
        tutorialView3 = (TutorialView) findViewById(R.id.tutorialLayout3);
        tutorialView3.setColor(getContext().getResources().getColor(R.color.tutorialDialogBackground));

        headerLayout1 = findViewById(R.id.headerLayout1);
        helpLabel2 = findViewById(R.id.help_label2);
        mainText2 = (TextView) findViewById(R.id.main_text2);
        helpLabel3 = findViewById(R.id.help_label3);
        mainText3 = (TextView) findViewById(R.id.main_text3);

        App.getMediumTypeface();
        Typeface regularFont = App.getRegularTypeface();

        mainText2.setTypeface(regularFont);
        mainText3.setTypeface(regularFont);

        Utils.setTypeface(this, R.id.label21, regularFont);
        Utils.setTypeface(this, R.id.label31, regularFont);

        setOnKeyListener(this);
        init();
    }

    private void init() {
        // Hides both layers and zeroes the label and text alpha so the later fade-in starts from
        // transparent. The owner layer is never shown by this class.
        costHelpLayout.setVisibility(View.INVISIBLE);
        helpLabel2.setAlpha(0.0f);
        mainText2.setAlpha(0.0f);

        ownerHelpLayout.setVisibility(View.INVISIBLE);
        helpLabel3.setAlpha(0.0f);
        mainText3.setAlpha(0.0f);
    }

    @Override
    protected void onUserHasFocus() {
        // Opening waits until this point because the positions below depend on laid-out view
        // heights.
        openCostHelp();
    }

    /**
     * Filled by openCostHelp and checked by the touch listener. The flag stops a second tap from
     * starting another close animation.
     */
    RectF btnCostRect = new RectF();
    boolean btnCostPressed = false;

    private void openCostHelp() {
        Size iconSize = exampleData.getIconSize();
        int facX = iconSize.getWidth() / 2;
        // Unlike the two-step dialog, no group panel height is added, so the button sits directly
        // under the header. For a 96 px icon and a 120 px header the centre is (48, 168).
        int facY = iconSize.getHeight() / 2 + headerLayout1.getHeight();
        int r = iconSize.getHeight() / 2;
        btnCostRect.set(facX - r, facY - r, facX + r, facY + r);

        int helpLabelX = Utils.dpToPx(16) + facX * 2;
        helpLabel2.setX(helpLabelX);
        helpLabel2.setY(facY - helpLabel2.getHeight() / 2);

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

        // Reacts only to a finger lift inside the hit box, and at most once.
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

    private void closeCostHelp() {
        // Runs a 300 ms fade. When it ends, the status bar is restored, the event is posted and
        // the dialog dismissed, in that order.
        ObjectAnimator anim = ObjectAnimator.ofFloat(costHelpLayout, View.ALPHA, 0f);
        anim.addListener(new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                setStatusBarColor(getContext().getResources().getColor(R.color.statusBarColor));

                HelpBus.send(HelpBusEvent.obtain("Help.CostFragmentBntCostL1Pressed"));

                CostHelpTutorial4Dialog.this.dismiss();
            }
        });
        anim.setDuration(300);
        anim.start();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes every key event, not only Back, so no key can close or act on this dialog.
        return true;
    }
}
