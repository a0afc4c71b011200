/*
 * A form view for editing one Person: it shows the name, role, photo and colour marker, and keeps
 * the chosen role and photo in its own fields until save() passes validation and copies them, with
 * the typed name, into the Person. Photo and role picking are handed to the host through Callback,
 * which can feed results back through setPhoto and setPersonRole. setPerson has to run before the
 * view opens, saves or handles a click, since those paths read person. Opening fades the view in,
 * and closing slides it down to closeY, which onLayout derives from the view's height. A colour
 * chosen in the palette is written to the Person at once rather than at save time.
 */
package com.meldeza.pf.ui.edititems.person;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.content.ContentObserver;
import com.meldeza.common.i.AfterTextChangedListener;
import com.meldeza.common.i.OnAnimationStartListener;
import com.meldeza.common.ui.UI;
import com.meldeza.common.ui.color.ColorMarker;
import com.meldeza.common.ui.color.ColorPalette;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.PersonRole;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.images.ImageCache;
import com.meldeza.pf.ui.widget.FragmentView;

public class EditPersonView extends FragmentView implements View.OnClickListener, ColorPalette.OnMarkerPressListener {

    /**
     * Requests sent to the host; every call site skips the call when no callback has been set.
     */
    public interface Callback {
        void onPhotoPressed(Person person, int roleId);

        void onRolePressed(EditPersonView view, Person person);

        void onSave(Person person);
    }

    /**
     * Lets the anonymous Runnable in onClick pass this view to onRolePressed, where this would
     * refer to the Runnable.
     */
    private EditPersonView me;
    /**
     * Height of the view from the latest layout, used as the Y the view slides to when closing and
     * is parked at when closed.
     */
    private int closeY;
    private int openY;
    /**
     * Pending role and photo; they reach person only in save, so discard leaves the stored role
     * and photo untouched.
     */
    private int roleId;
    private Person person;
    private String personPhoto;
    private ImageView photoView;
    private TextView validateName, role, validateAvatar, name;
    private FrameLayout paletteFrame, markerFrame;

    private ColorMarker marker;
    private ColorPalette colorPalette;

    private Callback callback;
    private ContentObserver<Person> personContentObserver;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public EditPersonView(Context context) {
        this(context, null);
    }

    public EditPersonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditPersonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        openY = 0;
        me = this;

        inflate(context, R.layout.edit_person, this);
        photoView = (ImageView) findViewById(R.id.photo);
        name = (TextView) findViewById(R.id.name);
        role = (TextView) findViewById(R.id.role);
        marker = (ColorMarker) findViewById(R.id.color_marker);
        colorPalette = (ColorPalette) findViewById(R.id.color_palette);
        paletteFrame = (FrameLayout) findViewById(R.id.palette_frame);
        markerFrame = (FrameLayout) findViewById(R.id.marker_frame);

        // Five palette rows from string arrays; a press on any swatch arrives in onPress.
        colorPalette.addLine(context.getResources().getStringArray(R.array.person_colors_line1));
        colorPalette.addLine(context.getResources().getStringArray(R.array.person_colors_line2));
        colorPalette.addLine(context.getResources().getStringArray(R.array.person_colors_line3));
        colorPalette.addLine(context.getResources().getStringArray(R.array.person_colors_line4));
        colorPalette.addLine(context.getResources().getStringArray(R.array.person_colors_line5));
        colorPalette.setOnMarkerPressListener(this);

        // The palette starts hidden and is toggled by the marker frame.
        paletteFrame.setVisibility(View.GONE);

        photoView.setOnClickListener(this);
        findViewById(R.id.role_layout).setOnClickListener(this);
        markerFrame.setOnClickListener(this);

        marker.setBackgroundResource(android.R.color.transparent);

        validateName = (TextView) findViewById(R.id.validate_name);
        validateAvatar = (TextView) findViewById(R.id.validate_avatar);

        // Validation messages start invisible; validate fades one in and the matching edit fades
        // it out again.
        validateName.setAlpha(0.0f);
        validateAvatar.setAlpha(0.0f);

        // Any change to the name text hides the name error again.
        name.addTextChangedListener(new AfterTextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                validateName.animate().alpha(0.0f).start();
            }
        });

        Typeface typeFace = App.getRegularTypeface();
        name.setTypeface(typeFace);
        role.setTypeface(typeFace);
        validateName.setTypeface(typeFace);
        validateAvatar.setTypeface(typeFace);
        Utils.setTypeface(this, R.id.color_label, typeFace);
    }

    public void setPerson(Person person) {
        // Role and photo are copied into the pending fields so later picks change only this view
        // until save.
        this.person = person;
        roleId = person.getRoleId();
        personPhoto = person.getPhoto();
        name.setText(person.getName());
        role.setText(PersonRole.getRoleName(getContext(), person.getRoleId()));
        photoView.setImageBitmap(ImageCache.getInstance().getRoundBitmap(person.getPhotoUri()));
        marker.setMarkerColor(person.getPersonColor());
    }

    public void setController(MainContentController controller) {
        personContentObserver = new ContentObserver<Person>() {
            @Override
            public void onInsert(Person insert) {

            }

            @Override
            public void onUpdate(Person person, Person previous) {

            }

            @Override
            public void onRemove(Person removed) {

            }
        };

        controller.getPersonObserverPool().add(personContentObserver);
    }

    /**
     * Replaces the pending photo and hides the avatar error, since a photo is now chosen.
     */
    public void setPhoto(String photo) {
        personPhoto = photo;
        photoView.setImageBitmap(ImageCache.getInstance().getRoundBitmap(Person.photoToUri(personPhoto)));
        validateAvatar.animate().alpha(0.0f).start();
    }

    public void setPersonRole(PersonRole personRole) {
        roleId = personRole.getId();
        role.setText(PersonRole.getRoleName(getContext(), roleId));

        if (personPhoto.contains("icon://")) {
            personPhoto = "icon://" + personRole.getAvatarId();
            photoView.setImageBitmap(ImageCache.getInstance().getRoundBitmap(Person.photoToUri(personPhoto)));
        }
    }

    @Override
    protected void beforeOpen() {
        // Fades in over 300 ms; requestLayout at the start makes onLayout run again and reset Y
        // from the current mode.
        ObjectAnimator openAnimation = ObjectAnimator.ofFloat(this, View.ALPHA, 0.0f, 1.0f);
        openAnimation.setDuration(300);
        openAnimation.addListener(new OnAnimationStartListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                requestLayout();
            }
        });
        setOpenAnimation(openAnimation);
    }

    @Override
    protected void afterOpen() {
        // An empty name means a new person, so the name field gets focus and the keyboard is
        // shown.
        if (person.getName().equals("")) {
            if (name.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(name, 0);
                }
            }
        }

        App.getInstance().sendUserActionLog("PersonFragment.Edit", "open", "", "Редактирование");
    }

    @Override
    protected void beforeClose() {
        // Slides down to the closeY from the latest layout, accelerating over 300 ms.
        ObjectAnimator closeAnimation = ObjectAnimator.ofFloat(this, View.Y, closeY);
        closeAnimation.setInterpolator(new AccelerateInterpolator(2.5f));
        closeAnimation.setDuration(300);
        setCloseAnimation(closeAnimation);
    }

    /**
     * Hides the palette and both errors so the next opening starts clear; the name text is left
     * for setPerson to replace.
     */
    private void reset() {
        paletteFrame.setVisibility(View.GONE);
        validateName.setAlpha(0.0f);
        validateAvatar.setAlpha(0.0f);
    }

    /**
     * Nothing changes unless validation passes; fields are copied before onSave so the host
     * receives the new values, then the form resets and closes.
     */
    public void save() {
        if (validate()) {
            person.setRoleId(roleId);
            person.setName(name.getText().toString());
            person.setPersonPhoto(personPhoto);

            if (callback != null)
                callback.onSave(person);

            reset();
            close();

            App.getInstance().sendUserActionLog("PersonFragment.Edit", "save", "", "Сохранение");
        }
    }

    /**
     * Pending name, role and photo are dropped just by not copying them; a colour picked in
     * onPress is already on the person.
     */
    public void discard() {
        reset();
        close();

        App.getInstance().sendUserActionLog("PersonFragment.Edit", "discard", "", "Отмена сохранения");
    }

    /**
     * The name is checked first, so with both name and photo empty only the name error appears.
     */
    private boolean validate() {
        if (name.getText().toString().equals("")) {
            validateName.animate().alpha(1.0f).start();
            return false;
        } else if (Person.photoToUri(personPhoto).equals("")) {
            validateAvatar.animate().alpha(1.0f).start();
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // With closeY equal to the height, a view parked at closeY has its top edge where its
        // bottom edge would be.
        closeY = bottom - top;
        // mode 2: view is closed and parked below the visible area
        setY(mMode == 2 ? closeY : 0);
    }

    @Override
    public void onClick(View v) {
        // Each branch wraps its work in a Runnable passed to UI.safeClick; an id not listed leaves
        // action null and nothing runs.
        Runnable action = null;
        switch (v.getId()) {
            case R.id.photo:
                action = new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onPhotoPressed(person, roleId);
                    }
                };
                break;
            case R.id.role_layout:
                action = new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onRolePressed(me, person);
                    }
                };
                break;
            case R.id.marker_frame:
                // The keyboard is hidden straight away, before the Runnable that toggles the
                // palette.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
                }
                action = new Runnable() {
                    @Override
                    public void run() {
                        paletteFrame.setVisibility(paletteFrame.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                };
                break;
        }
        if (action != null) {
            UI.safeClick(action);
        }
    }

    @Override
    public void onPress(int color) {
        // Applied to the person immediately, not held until save, and the palette closes after
        // each pick.
        person.setPersonColor(color);
        marker.setMarkerColor(color);
        paletteFrame.setVisibility(View.GONE);
    }
}
