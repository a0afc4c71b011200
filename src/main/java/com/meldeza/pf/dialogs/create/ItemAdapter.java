/*
 * A base list adapter for the create dialogs that shows one icon and one name per row. Subclasses
 * supply only getIconResId and getName. getView inflates a row only when there is no view to
 * recycle, and it caches the row's children in a Holder stored as the view tag.
 */
package com.meldeza.pf.dialogs.create;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;

import java.util.List;

abstract class ItemAdapter<T> extends ArrayAdapter<T> {

    ItemAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            // Inflating with a null parent attaches nothing here; the list adds the returned row
            // itself.
            convertView = View.inflate(getContext(), R.layout.dialog_create_item_from_list_item_row, null);
            holder = new Holder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.text.setTypeface(App.getRegularTypeface());
            convertView.setTag(holder);
        } else {
            // A recycled view is assumed to come from this adapter, so its tag is a Holder.
            holder = (Holder) convertView.getTag();
        }
        T item = getItem(position);
        holder.icon.setImageResource(getIconResId(item));
        holder.text.setText(getName(item));
        return convertView;
    }

    /**
     * Returns a drawable resource id for the row's icon.
     */
    protected abstract int getIconResId(T Item);

    protected abstract String getName(T Item);

    private static class Holder {
        ImageView icon;
        TextView text;
    }
}
