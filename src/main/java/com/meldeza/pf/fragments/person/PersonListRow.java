/*
 * Shows one person as a list row with role, name, round photo and delete or restore buttons, and
 * reports taps to an optional listener. setPerson picks what is visible and how faded the row is
 * from the person's head and hidden flags. validate and reset drive a name-required message
 * through its alpha. Each click handler passes the row itself to the listener, and the owner reads
 * the bound person back through getPerson.
 */
package com.meldeza.pf.fragments.person;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.PersonRole;
import com.meldeza.pf.images.ImageCache;

public class PersonListRow extends FrameLayout implements View.OnClickListener {

    private TextView textRole;
    private TextView textName;
    private TextView validateName;
    private ImageButton btnDelete;
    private ImageButton btnRestore;
    private ImageView imagePhoto;
    private View hiddenMarker;

    private Person person;
    private PersonViewListener listener;
    /**
     * Holds this row so the click lambdas can hand the row to the listener and compare the clicked
     * view against it.
     */
    private PersonListRow me;

    public PersonListRow(@NonNull Context context) {
        this(context, null);
    }

    public PersonListRow(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PersonListRow(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.row_view_person_list, this);

        me = this;

        textRole = (TextView) findViewById(R.id.role);
        textName = (TextView) findViewById(R.id.name);
        btnDelete = (ImageButton) findViewById(R.id.btn_delete_person);
        btnRestore = (ImageButton) findViewById(R.id.btn_restore_person);
        imagePhoto = (ImageView) findViewById(R.id.photo);
        validateName = (TextView) findViewById(R.id.validate_name);
        hiddenMarker = findViewById(R.id.is_hidden);

        Typeface regularTypeface = App.getRegularTypeface();
        textRole.setTypeface(regularTypeface);
        textName.setTypeface(regularTypeface);
        validateName.setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.photo_label)).setTypeface(regularTypeface);

        btnDelete.setOnClickListener(this);
        btnRestore.setOnClickListener(this);
        imagePhoto.setOnClickListener(this);
        // The row is clickable as a whole, separately from its two buttons and its photo.
        setOnClickListener(this);
        // The validation message starts fully transparent and only appears when validate fails.
        validateName.setAlpha(0);
    }

    /**
     * A null listener is allowed; every click path checks for it before calling.
     */
    public void setListener(@Nullable PersonViewListener listener) {
        this.listener = listener;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(@NonNull Person person) {
        this.person = person;

        textRole.setText(PersonRole.getRoleName(getContext(), person.getRoleId()));
        textName.setText(person.getName());
        this.imagePhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(person.getPhotoUri()));

        // For role id 1 the role line is hidden when the person's name equals the localized role
        // name, so the same word is not shown twice. Ids 2 to 4 always show it, and any other id
        // leaves its visibility as it was.
        switch (person.getRoleId()) {
            case 1:
                if (person.getName().equals(PersonRole.getRoleName(getContext(), person.getRoleId())))
                    textRole.setVisibility(GONE);
                else
                    textRole.setVisibility(VISIBLE);
                break;
            case 2:
            case 3:
                textRole.setVisibility(VISIBLE);
                break;
            case 4:
                textRole.setVisibility(VISIBLE);
                break;
        }

        findViewById(R.id.photo_label).setVisibility(GONE);

        // Head takes priority over hidden. A head row shows neither delete nor restore, at full
        // opacity. A hidden row shows restore and fades name, role and photo to 0.6. Any other row
        // shows delete at full opacity.
        if (person.isHead()) {
            hiddenMarker.setVisibility(GONE);
            btnDelete.setVisibility(GONE);
            btnRestore.setVisibility(GONE);
            textName.setAlpha(1);
            textRole.setAlpha(1);
            imagePhoto.setAlpha(1f);
        } else if (person.isHidden()) {
            hiddenMarker.setVisibility(VISIBLE);
            btnDelete.setVisibility(GONE);
            btnRestore.setVisibility(VISIBLE);
            textName.setAlpha(0.6f);
            textRole.setAlpha(0.6f);
            imagePhoto.setAlpha(0.6f);
        } else {
            hiddenMarker.setVisibility(GONE);
            btnDelete.setVisibility(VISIBLE);
            btnRestore.setVisibility(GONE);
            textName.setAlpha(1);
            textRole.setAlpha(1);
            imagePhoto.setAlpha(1f);
        }
    }

    /**
     * Only hides the button; the next setPerson call shows it again for a person who is neither
     * head nor hidden.
     */
    public void hideDeleteBtn() {
        btnDelete.setVisibility(GONE);
    }

    /**
     * An empty name fades the validation message in and reports failure; any other name fades it
     * out and reports success. setPerson must have been called first, since this reads the bound
     * person.
     */
    public boolean validate() {
        if (person.getName().equals("")) {
            validateName.animate().alpha(1).start();
            return false;
        } else {
            validateName.animate().alpha(0).start();
            return true;
        }
    }

    /**
     * Hides the message at once, without the fade that validate uses.
     */
    public void reset() {
        validateName.setAlpha(0);
    }

    @Override
    public void onClick(View view) {
        Runnable runnable = null;
        if (view == me)
            runnable = () -> {
                if (listener != null)
                    listener.onPersonViewPressed(me);
            };
        else
            switch (view.getId()) {
                case R.id.btn_delete_person:
                    runnable = () -> {
                        if (listener != null)
                            listener.onPersonViewDelBtnPressed(me);
                    };
                    break;
                case R.id.btn_restore_person:
                    runnable = () -> {
                        if (listener != null)
                            listener.onPersonViewRestoreBtnPressed(me);
                    };
                    break;
                // Photo taps go through UI.safeClick and return directly, skipping the UI.btnClick
                // call used for the row body and the two buttons.
                case R.id.photo:
                    UI.safeClick(() -> {
                        if (listener != null)
                            listener.onPhotoPressed(me);
                    });
                    return;
                default:
                    return;
            }
        UI.btnClick(runnable);
    }

    interface PersonViewListener {
        void onPersonViewPressed(PersonListRow view);

        void onPersonViewDelBtnPressed(PersonListRow view);

        void onPersonViewRestoreBtnPressed(PersonListRow view);

        void onPhotoPressed(PersonListRow view);
    }
}
