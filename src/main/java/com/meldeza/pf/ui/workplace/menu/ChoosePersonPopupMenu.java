/*
 * Shows a popup list with one tappable row per person, sorted by Person.orderBySort1, and reports
 * the tapped person through the inherited callback as a "select" action whose payload is that
 * person's UUID string.
 */
package com.meldeza.pf.ui.workplace.menu;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.dialogs.popup.PopupView;
import com.meldeza.pf.dialogs.popup.PopupViewAction;
import com.meldeza.pf.images.ImageCache;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ChoosePersonPopupMenu extends PopupView implements View.OnClickListener {

    public ChoosePersonPopupMenu(@NonNull final Context context, List<Person> persons) {
        super(context);
        inflate(getContext(), R.layout.popup_menu_choose_person, this);
        LinearLayout layout = (LinearLayout) findViewById(R.id.list);
        // Sorts the caller's list in place, so the caller sees the new order too; an unmodifiable
        // list would make this throw.
        Collections.sort(persons, Person.orderBySort1);
        for (Person person : persons) {
            ChoosePersonPopupMenu.PersonRow personRow = new ChoosePersonPopupMenu.PersonRow(context, person);
            personRow.setOnClickListener(this);
            layout.addView(personRow);
        }
    }

    @Override
    public void onClick(View v) {
        // The cast holds because only PersonRow views register this listener in the constructor.
        ChoosePersonPopupMenu.PersonRow personRow = (ChoosePersonPopupMenu.PersonRow) v;
        if (callback != null) {
            callback.onAction(new PopupViewAction("select", personRow.getPersonId().toString()));
        }

    }

    private final static class PersonRow extends FrameLayout {

        /**
         * Only the id is kept from the person; onClick reads it through getPersonId.
         */
        private UUID id;

        public PersonRow(@NonNull Context context, Person person) {
            super(context);
            id = person.getId();
            inflate(getContext(), R.layout.popup_menu_choose_person_row, this);
            ImageView photo = (ImageView) findViewById(R.id.photo);
            TextView name = (TextView) findViewById(R.id.name);
            name.setText(person.getName());
            // The photo bitmap comes from the shared ImageCache instance, looked up by the
            // person's photo URI.
            photo.setImageBitmap(ImageCache.getInstance().getRoundBitmap(person.getPhotoUri()));
            name.setTypeface(App.getRegularTypeface());
        }

        public UUID getPersonId() {
            return id;
        }
    }
}
