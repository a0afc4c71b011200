/*
 * Runs a two-step spotlight tutorial over a sample income grid in a transparent full-screen
 * DialogEx. onCreate inflates the layout, wires the listeners and hides the help content. When
 * DialogEx calls onUserHasFocus, HelpDataPlugin loads an IncomeGridModel on a new thread, and the
 * model is bound on the main thread. The sample grid fades in over 300 ms. Then openHelp places
 * the arrow and caption from measured sizes and has TutorialView focus the top icon, then the
 * bottom icon, before the caption, arrow and OK button fade in.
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
import android.view.ViewGroup;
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
import com.meldeza.pf.data.models.main.IncomeGridModel;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.workplace.incomes.GeneralIncomeView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class IncomeHelpTutorial1Dialog extends DialogEx implements View.OnClickListener,
        DialogInterface.OnKeyListener {

    private TutorialView tutorialView1;
    private GeneralIncomeView exampleData;
    private View exampleDataLayout;
    private View headerLayout1;

    private View accountHelpLayout;
    private TextView text1;
    private ImageView iconArrow;

    private Button ok1;

    private HelpDataPlugin helpDataPlugin;

    public IncomeHelpTutorial1Dialog(@NonNull Context context, MainContentController controller) {
        // The no-animation theme is set here; onCreate then gives the window the help tutorial
        // animation.
        super(context, R.style.TransparentDialogTheme_NoAnim);
        helpDataPlugin = new HelpDataPlugin(controller);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window animation is only changed when a window exists.
        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.HelpTutorialDialogAnimation;
        }

        setContentView(R.layout.help_dialog_income_tutorial1);
        exampleDataLayout = findViewById(R.id.exampleDataLayout);
        exampleData = (GeneralIncomeView) findViewById(R.id.example_data);
        headerLayout1 = findViewById(R.id.header);
        accountHelpLayout = findViewById(R.id.accountHelpLayout);

        tutorialView1 = (TutorialView) findViewById(R.id.tutorialLayout1);
        tutorialView1.setColor(getContext().getResources().getColor(R.color.tutorialDialogBackground));
        tutorialView1.setOnClickListener(this);

        text1 = (TextView) findViewById(R.id.text1);
        iconArrow = (ImageView) findViewById(R.id.icon_move_arrow);

        ok1 = (Button) findViewById(R.id.ok1);
        ok1.setOnClickListener(this);

        Typeface regularTypeface = App.getRegularTypeface();
        text1.setTypeface(regularTypeface);
        ok1.setTypeface(regularTypeface);

        setOnKeyListener(this);

        // Runs last because it writes to the views looked up above.
        init();
    }

    private void init() {
        // INVISIBLE, not GONE, keeps these views in layout so openHelp can use their measured
        // sizes; alpha 0 lets the later fade-ins start from hidden.
        accountHelpLayout.setVisibility(View.INVISIBLE);

        text1.setAlpha(.0f);
        iconArrow.setAlpha(.0f);
        ok1.setAlpha(.0f);

        exampleDataLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onUserHasFocus() {
        // The model loads on a new thread, but onSuccess is observed on the main thread since it
        // changes views.
        helpDataPlugin.getIncomeViewHelpModel()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<IncomeGridModel>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(IncomeGridModel model) {
                        exampleData.setModel(model, null);
                        // Alpha goes to 0 before VISIBLE so the grid doesn't appear fully opaque
                        // for a frame before the fade.
                        exampleDataLayout.setAlpha(0);
                        exampleDataLayout.setVisibility(View.VISIBLE);
                        ObjectAnimator animation = ObjectAnimator.ofFloat(exampleDataLayout, View.ALPHA, 1);
                        animation.setDuration(300);
                        animation.addListener(new OnAnimationEndListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The spotlight starts only after the grid has fully faded in.
                                openHelp();
                            }
                        });
                        animation.start();
                    }
                });
    }

    private void openHelp() {

        // Every coordinate below is measured in these icon dimensions.
        int iconWidth = exampleData.getIconSize().getWidth();
        int iconHeight = exampleData.getIconSize().getHeight();

        // With 96 px icons and a 168 px header, the first circle is at (144, 216) with a radius of
        // 48.
        int cx1 = iconWidth + iconWidth / 2;
        int cy1 = headerLayout1.getHeight() + iconHeight / 2;

        int radius1 = iconHeight / 2;


        // the arrow spans from below the first focused icon down towards the second one
        int arrowY = headerLayout1.getHeight() + iconHeight + Utils.dpToPx(8);
        // The arrow spans the tutorial height minus the header, two icons and two 8 dp gaps. With
        // 1800 px, 168 px, 96 px icons and dpToPx giving 24 and 48, it is 1392 px tall from y =
        // 288 and ends 24 px above the second circle's top.
        int arrowHeight = tutorialView1.getHeight() - headerLayout1.getHeight() - iconHeight * 2 - Utils.dpToPx(16);
        iconArrow.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, arrowHeight));
        // Uses the arrow's width from the previous layout pass to centre it on the focus column,
        // because the new params apply later.
        iconArrow.setX(cx1 - iconArrow.getWidth() / 2);
        iconArrow.setY(arrowY);

        // 1.75 icon widths, computed as iconWidth * 3 first and then / 4, so 98 px gives 73 + 98 =
        // 171.
        int textMargin = iconWidth * 3 / 4 + iconWidth;
        text1.setLayoutParams(new FrameLayout.LayoutParams(accountHelpLayout.getWidth() - textMargin, ViewGroup.LayoutParams.WRAP_CONTENT));
        text1.setX(textMargin);
        // The caption's bottom lines up with the arrow's midpoint, using text1's last measured
        // height.
        text1.setY(arrowY + arrowHeight / 2 - text1.getHeight());

        accountHelpLayout.setVisibility(View.VISIBLE);

        // setStatusBarColor is inherited, as this class declares none. The first focus tints the
        // status bar when it starts and chains the second focus when it ends.
        tutorialView1.startFocusContent(cx1, cy1, radius1, 1, new OnAnimationStartEndListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                setStatusBarColor(getContext().getResources().getColor(R.color.tutorialDialogStatusBar));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The second circle shares the first one's column and sits at the bottom edge,
                // e.g. 1800 - 48 = 1752.
                int cy2 = tutorialView1.getHeight() - iconHeight / 2;
                int cx2 = iconWidth + iconWidth / 2;
                int radius2 = iconHeight / 2;

                tutorialView1.startFocusContent(cx2, cy2, radius2, 2, new OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // All three views fade in only after the second focus step ends.
                        text1.animate().alpha(1).start();
                        iconArrow.animate().alpha(1).start();
                        ok1.animate().alpha(1).start();
                    }
                });
            }
        });
    }


    @Override
    public void onClick(View v) {
        // A tap on the overlay or the OK button dismisses. Other views with this listener fall through.
        switch (v.getId()) {
            case R.id.ok1:
            case R.id.tutorialLayout1:
                UI.btnClick(this::dismiss);
                break;
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning false passes every key on, so Back keeps its default dialog behaviour.
        return false;
    }
}
