/*
 * Supplies rows for an Android list from a list of people, reusing row views where it can. A row
 * is inflated only when none is passed in, and every row, new or reused, is refilled from the
 * person at its position. The list is kept as passed, not copied, so the adapter reads what the
 * caller's list holds at each call.
 */
package com.meldeza.pf.dialogs.workflow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.images.ImageCache;

import java.util.List;

/**
 * Rows show each person's round photo and name, in the given order.
 */
public class PersonListAdapter extends BaseAdapter {

    private Context context;

    private List<Person> persons;

    public PersonListAdapter(Context context, List<Person> persons) {
        this.context = context;
        this.persons = persons;
    }

    @Override
    public int getCount() {
        return persons.size();
    }

    @Override
    public Person getItem(int position) {
        return persons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids move when the list's order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Person person = persons.get(position);
        View row = convertView;
        if (row == null) {
            // The typeface is set only here, on inflation; reused rows keep it.
            row = View.inflate(context, R.layout.dialog_simple_list_row, null);
            ((TextView) row.findViewById(R.id.text)).setTypeface(App.getRegularTypeface());
        }
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        TextView name = (TextView) row.findViewById(R.id.text);
        // Photo and name are set on every call because a reused row still shows its previous
        // person.
        icon.setImageBitmap(ImageCache.getInstance().getRoundBitmap(person.getPhotoUri()));
        name.setText(person.getName());
        return row;
    }
}
