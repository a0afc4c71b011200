/*
 * Spotlights a panel just below the header. The panel's geometry comes from a dimension resource
 * and 16dp padding, not from measuring a view. onCreate inflates the layout and hides the help
 * parts. The first window focus runs openHelp, which computes the circle and its hit area,
 * positions the label and text, and animates the spotlight. Only after that does openHelp install
 * the touch handler, and a release inside the circle's bounds dismisses the dialog once. The back
 * key's down event is consumed.
 */
package com.meldeza.pf.dialogs.help;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.i.OnAnimationStartEndListener;
import com.meldeza.common.ui.widgets.TutorialView;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class TransCostHelpTutorialDialog extends Dialog implements DialogInterface.OnKeyListener {
    private TutorialView tutorialView1;
    /**
     * Focus changes repeat, so this flag limits openHelp to the first focus gain.
     */
    private boolean created = false;
    private View helpLabel, headerLayout1, helpLayout;
    private TextView mainText;
    /**
     * The rectangle holds the circle's bounding square. It is empty until openHelp sets it.
     */
    private RectF btnSetAccount = new RectF();
    private boolean btnSetAccountPressed = false;

    public TransCostHelpTutorialDialog(@NonNull final Context context) {
        super(context, R.style.TransparentDialogTheme_NoAnim);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) window.getAttributes().windowAnimations = R.style.HelpTutorialDialogAnimation;
        setContentView(R.layout.help_dialog_tran_cost_tutorial);

        helpLayout = findViewById(R.id.helpLayout);
        tutorialView1 = (TutorialView) findViewById(R.id.tutorialLayout1);
        tutorialView1.setColor(getContext().getResources().getColor(R.color.tutorialDialogBackground));
        headerLayout1 = findViewById(R.id.headerLayout1);
        helpLabel = findViewById(R.id.help_label);
        mainText = ((TextView) findViewById(R.id.text1));
        Typeface typeface = App.getRegularTypeface();
        mainText.setTypeface(typeface);
        Utils.setTypeface(this, R.id.label1, typeface);

        // The help parts are hidden so they can appear only once the spotlight has been placed.
        helpLayout.setVisibility(View.INVISIBLE);
        mainText.setAlpha(0);
        helpLabel.setAlpha(0);

        setOnKeyListener(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor(int color) {
        Window window = getWindow();
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(color);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus & !created) {
            created = true;
            openHelp();
        }
    }

    private void openHelp() {
        // The circle fits the panel inside its padding. With size 120 and dpToPx(16) yielding 32,
        // the inner width is 56, cx = 32 + 28 = 60, cy = header height + 60 and radius = 28.
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.view_transaction_main_panel_size);
        int padding = Utils.dpToPx(16);
        int cx = padding + (size - padding * 2) / 2;
        int cy = headerLayout1.getHeight() + padding + (size - padding * 2) / 2;
        int radius = (size - padding * 2) / 2;

        btnSetAccount.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // The label sits 8dp to the right of the circle, centred on cy by its measured height, and
        // the text starts 32dp below the circle.
        helpLabel.setX(cx + radius + Utils.dpToPx(8));
        helpLabel.setY(cy - helpLabel.getHeight() / 2);
        mainText.setY(cy + radius + Utils.dpToPx(32));

        helpLayout.setVisibility(View.VISIBLE);
        // The radius passed here is the same value as radius, so the drawn circle matches the hit
        // area.
        tutorialView1.startFocusContent(cx, cy, (size - padding * 2) / 2, 1, new OnAnimationStartEndListener() {
            @Override
            public void onAnimationStart(final Animator animator) {
                setStatusBarColor(getContext().getResources().getColor(R.color.tutorialDialogStatusBar));
            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                helpLabel.animate().alpha(1).start();
                mainText.animate().alpha(1).start();
            }
        });

        // The touch handler is set only here, so touches before the first focus are never checked.
        // Returning false lets the view's own touch handling run as well.
        tutorialView1.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP & btnSetAccount.contains(event.getX(), event.getY())
                    & !btnSetAccountPressed ) {
                    btnSetAccountPressed = true;
                    dismiss();
            }
            return false;
        });
    }

    @Override
    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        // Consuming the back key's down event keeps the default back handling from starting, while
        // every other key event is passed on.
        return event.getAction() == KeyEvent.ACTION_DOWN & keyCode == KeyEvent.KEYCODE_BACK;
    }
}
