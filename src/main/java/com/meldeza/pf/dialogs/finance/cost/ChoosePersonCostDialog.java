/*
 * Shows a dialog of persons for a cost, where tapping a person assigns the cost to them and
 * long-pressing removes that person's share after confirmation in DeleteDialog. The layout and
 * ChoosePersonCostView are set up in the constructor. Once the dialog has focus, tryShowHelp may
 * run a one-time tutorial that highlights the first person's image. While the tutorial shows, a
 * touch listener on the overlay and the key listener take over input. A tap inside the highlight
 * selects that person through Callback, just like a normal click.
 */
package com.meldeza.pf.dialogs.finance.cost;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.i.OnAnimationStartEndListener;
import com.meldeza.common.ui.widgets.TutorialView;
import com.meldeza.pf.App;
import com.meldeza.pf.HelpPreferences;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.dialogs.manage.DeleteDialog;
import com.meldeza.pf.ui.workplace.costs.ChoosePersonCostView;

import java.util.List;
import java.util.UUID;

//---------------------------------------------------------------------------------------------------------------------
public class ChoosePersonCostDialog extends DialogEx implements DialogInterface.OnKeyListener {

    private ChoosePersonCostView personCostView;
    private MainContentController mController;
    private Callback mCallback;
    private UUID mCostId;
    /**
     * Prevents a second selection from the tutorial overlay after the first ACTION_UP inside the
     * highlight.
     */
    private boolean btnHelpPressed;
    private RectF btnRect;
    private View helpLayout;
    /**
     * True only while the tutorial overlay is showing; onKey checks it.
     */
    private boolean isHelpVisible = false;
    /**
     * The person of the first row when the tutorial starts; a tap inside the highlight selects
     * this person.
     */
    private UUID helpPersonId;

    //-----------------------------------------------------------------------------------------------------------------
    public ChoosePersonCostDialog(@NonNull Context context, MainContentController dataController, UUID costId,
                                  List<PersonCost> personCosts, List<Person> persons, Callback callback) {
        super(context, R.style.TransparentDialogTheme);

        mController = dataController;
        mCallback = callback;
        mCostId = costId;

        // LAYOUT //
        setContentView(R.layout.dialog_choose_person_cost);

        personCostView = (ChoosePersonCostView) findViewById(R.id.person_costs_list);
        personCostView.setOnPersonSelectListener(new ChoosePersonCostView.OnPersonSelectListener() {
            @Override
            public void onClick(final Person person) {

                // Selecting a person closes the dialog; the callback's owner applies the change.
                mCallback.onPersonCostSelect(mCostId, person.getId());
                dismiss();
            }

            @Override
            public void onLongClick(final UUID personId, final String personName) {
                final String caption = getContext().getString(R.string.dialog_delete_cost_from_string, personName);

                final DeleteDialog dialog = new DeleteDialog<>(getContext(), caption, personId,
                    new DeleteDialog.Listener<UUID>() {
                        @Override
                        public void onDelete(UUID senderId) {
                            // Runs only after the user confirms; the row is removed from the view
                            // while this dialog stays open for more choices.
                            mController.delPersonCostSinceActivePeriod(mCostId, senderId);
                            personCostView.removePersonRow(senderId);
                        }
                    }
                );

                dialog.show();
            }
        });
        personCostView.cfgView(personCosts, persons);

        // HELP //
        helpLayout = findViewById(R.id.ownerHelpLayout);
        // Stays hidden until tryShowHelp decides the tutorial is needed.
        helpLayout.setVisibility(View.INVISIBLE);

        // TYPEFACE //
        Utils.setTypeface(this, R.id.label, App.getRegularTypeface());

        setOnKeyListener(this);
    }

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    protected void onUserHasFocus() {
        super.onUserHasFocus();
        // Waits 300 ms after focus before checking whether to show the tutorial.
        Utils.postDelayed(this::tryShowHelp, 300);
    }

    //-----------------------------------------------------------------------------------------------------------------
    @SuppressLint("ClickableViewAccessibility")
    private void tryShowHelp() {

        HelpPreferences helpPreferences = new HelpPreferences(getContext());

        // The flag is saved at the end of this block, right after the tutorial starts, so it
        // appears once even if the user leaves without tapping.
        if (!helpPreferences.isPersonCostHelpShown()) {
            isHelpVisible = true;

            TutorialView tutorialView = (TutorialView) findViewById(R.id.tutorialLayout);
            tutorialView.setColor(getContext().getResources().getColor(R.color.tutorialDialogBackground));

            View helpLabel = findViewById(R.id.help_label);
            TextView mainText = (TextView) findViewById(R.id.main_text);

            // Both labels start transparent and fade in only when the focus animation ends.
            helpLabel.setAlpha(0);
            mainText.setAlpha(0);

            Typeface tf = App.getRegularTypeface();
            mainText.setTypeface(tf);
            Utils.setTypeface(this, R.id.label2, tf);

            helpLayout.setVisibility(View.VISIBLE);
            // ---
            btnRect = new RectF();

            // Requires at least one person row; the highlight is built around that row's image.
            ChoosePersonCostView.PersonRow firstPersonRow = personCostView.getFirstPersonRow();
            helpPersonId = firstPersonRow.getPersonId();

            Point center = firstPersonRow.getImageCenter();
            int radius = Utils.dpToPx(32);
            // Places the label to the right of the circle: center.x plus the 32 dp radius plus an
            // 8 dp gap, vertically centered on the image using the label's current height.
            helpLabel.setX(center.x + radius + Utils.dpToPx(8));
            helpLabel.setY(center.y - helpLabel.getHeight()/2);
            mainText.setX(tutorialView.getWidth()/2 - mainText.getWidth()/2);
            // Centers the main text horizontally in the overlay and lifts it 2 × radius + 16 dp,
            // which is 80 dp, above the image center.
            mainText.setY(center.y - radius*2 - Utils.dpToPx(16));
            // ---
            btnRect.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
            tutorialView.startFocusContent(center.x, center.y, radius, 1, new OnAnimationStartEndListener() {
                @Override
                public void onAnimationStart(Animator animation) { setStatusBarColor(getContext().getResources().getColor(R.color.tutorialDialogStatusBar));}

                @Override
                public void onAnimationEnd(Animator animation) {
                    helpLabel.animate().alpha(1).start();
                    mainText.animate().alpha(1).start();
                }
            });
            // ---
            tutorialView.setOnTouchListener((v, event) -> {
                // All three conditions are evaluated with non-short-circuit &; a release inside
                // btnRect selects the first person, and only once.
                if (!btnHelpPressed & (event.getAction() == MotionEvent.ACTION_UP)
                    & btnRect.contains(event.getX(), event.getY())) {
                    btnHelpPressed = true;

                    mCallback.onPersonCostSelect(mCostId, helpPersonId);
                    isHelpVisible = false;
                    dismiss();
                }
                // Every touch is consumed, so nothing below the overlay reacts while it is
                // showing.
                return true;
            });

            helpPreferences.setPersonCostHelpShown(true);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean result = false;
        if (isHelpVisible) {
            boolean isDown = (event.getAction() == KeyEvent.ACTION_DOWN);
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // While the tutorial shows, only the Back key's down event is consumed (true &
                    // isDown equals isDown); other keys and the up event go to the dialog.
                    result = true & isDown;
                    break;
            }
        }
        return result;
    }

    //---------------------------------------------------------------------------------------------------------------------
    public interface Callback {
        /**
         * personId is the tapped person, or the first row's person when chosen through the
         * tutorial.
         */
        void onPersonCostSelect(UUID costId, UUID personId);
    }

}
