/*
 * Lets the user pick an avatar for a role or choose to take one from the gallery, and shows a
 * one-time tutorial that spotlights the gallery icon. The dialog registers itself as the grid's
 * callback and forwards each choice to the caller's callback before dismissing. When the user has
 * focus, HelpPreferences decides whether to schedule tryShowHelp. A tap on the overlay then either
 * confirms the gallery choice or fades the help away, and pressed lets only the first such tap
 * act.
 */
package com.meldeza.pf.dialogs.person;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.meldeza.common.Utils;
import com.meldeza.common.i.OnAnimationEndListener;
import com.meldeza.common.i.OnAnimationStartEndListener;
import com.meldeza.common.ui.widgets.TutorialView;
import com.meldeza.pf.App;
import com.meldeza.pf.HelpPreferences;
import com.meldeza.pf.R;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.helpers.PersonHelper;

public class SelectAvatarDialog extends DialogEx implements AvatarGridView.Callback, DialogInterface.OnKeyListener {
    private static final String SET_PHOTO_FROM_GALLERY_HELP = "SetPhotoFromGallery";

    private AvatarGridView avatarGridView;

    private View helpLayout;

    private View helpLabel;

    private TutorialView tutorialView;

    /**
     * Set by the first overlay tap that is handled, whether it confirms the gallery or hides the
     * help, so later taps do nothing.
     */
    private boolean pressed = false;

    /**
     * Hit area around the spotlighted gallery icon, in tutorialView coordinates; it stays empty
     * until tryShowHelp sets it.
     */
    private RectF iconRect = new RectF();

    private AvatarGridView.Callback callback;

    public SelectAvatarDialog(Context context, int roleId, AvatarGridView.Callback callback) {
        super(context, R.style.BaseDialogTheme);
        setContentView(R.layout.dialog_select_avatar);

        avatarGridView = (AvatarGridView) findViewById(R.id.avatar_view);

        avatarGridView.setAvatars(PersonHelper.getInstance().getAvatarsByRole(roleId));
        avatarGridView.setCallback(this);

        tutorialView = (TutorialView) findViewById(R.id.tutorialLayout);
        tutorialView.setColor(getContext().getResources().getColor(R.color.tutorialDialogBackground));

        helpLayout = findViewById(R.id.help_layout);
        helpLabel = findViewById(R.id.help_label);
        helpLayout.setVisibility(View.INVISIBLE);
        helpLabel.setAlpha(0);

        this.callback = callback;

        tutorialView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // A release inside the spotlight picks the gallery; pressed is set first, so the
                // next check does not also hide the help.
                if (iconRect.contains(x, y) & !pressed) {
                    pressed = true;
                    getFromGalleryConfirm();
                }

                if (!iconRect.contains(x, y) & !pressed) {
                    hideHelpLayout();
                }
            }

            // Every touch event that reaches the overlay is consumed.
            return true;
        });

        Utils.setTypeface(this, R.id.label1, App.getRegularTypeface());

        setOnKeyListener(this);
    }

    @Override
    protected void onUserHasFocus() {
        HelpPreferences prefs = new HelpPreferences(getContext());
        if (!prefs.isHelpShown(SET_PHOTO_FROM_GALLERY_HELP)) {
            Utils.postDelayed(() -> { tryShowHelp(); }, 300);
            // The flag is saved at once, so the tutorial is offered only once even if the delayed
            // call never shows it.
            prefs.setHelpShown(SET_PHOTO_FROM_GALLERY_HELP);
        }
    }

    private void tryShowHelp() {
        Point p = avatarGridView.getHelpTargetPositionXY();
        int x = (int)(avatarGridView.getX() + p.x);
        // This treats the grid as sitting at the bottom of tutorialView and converts the icon
        // centre from grid coordinates into overlay coordinates.
        int y = tutorialView.getHeight() - avatarGridView.getHeight() + p.y;

        // The radius equals x, so the spotlight and iconRect reach the overlay's left edge: x =
        // 150 gives a rect from 0 to 300 horizontally.
        int radius = x;

        iconRect.set(x - radius, y - radius, x + radius, y + radius);

        // The label starts 8 dp to the right of the circle and is centred on it vertically.
        helpLabel.setX(x + radius + Utils.dpToPx(8));
        helpLabel.setY(y - helpLabel.getHeight()/2);

        helpLayout.setVisibility(View.VISIBLE);
        tutorialView.startFocusContent(x, y, radius, 1, new OnAnimationStartEndListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                setStatusBarColor(getContext().getResources().getColor(R.color.tutorialDialogStatusBar));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The label fades in only after the spotlight animation ends.
                helpLabel.animate().alpha(1).start();
            }
        });
    }

    private void getFromGalleryConfirm() {
        if (callback != null) {
            callback.getFromGallery();
        }
        dismiss();
    }

    @Override
    public void getFromGallery() {
        getFromGalleryConfirm();
    }

    @Override
    public void setAvatar(PersonAvatar config) {
        if (callback != null) {
            callback.setAvatar(config);
        }
        dismiss();
    }

    private void hideHelpLayout() {
        pressed = true;

        final ObjectAnimator animator = ObjectAnimator.ofFloat(helpLayout, View.ALPHA, 0);
        animator.addListener(new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The layout becomes GONE when the fade ends, so a later back press is no longer
                // captured by onKey.
                helpLayout.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean processed = false;
        // Only the release of the back key counts; returning false when no help is visible leaves
        // the key to the dialog's default back handling.
        if (event.getAction() == KeyEvent.ACTION_UP & keyCode == KeyEvent.KEYCODE_BACK) {
            if (helpLayout.getVisibility() == View.VISIBLE) {
                hideHelpLayout();
                processed = true;
            }
        }
        return processed;
    }

}
