/*
 * Shows a filterable list of bank names read from a string-array resource. The user can pick a
 * bank, or, because filtering is on, type a name and send it to the listener as a new item. Rows
 * are plain text views built by an anonymous adapter, which is handed to the base list dialog
 * before that dialog is created.
 */
package com.meldeza.pf.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;

import java.util.ArrayList;
import java.util.Collections;

public final class BankSelectionDialog extends SimpleListDialog<String> {

    public BankSelectionDialog(final Context context, final SimpleListDialog.DialogListener<String> listener) {
        // Passing true shows the filter field and wires its select button in the base dialog, so a
        // typed name missing from the list can still reach onCreateItem.
        super(context, context.getString(R.string.dialog_select_bank_header), listener, true);

        final ArrayList<String> banks = new ArrayList<>();
        // The resource array is copied into a List because the adapter works on lists; filtering
        // later swaps in new lists rather than changing this one.
        Collections.addAll(banks, context.getResources().getStringArray(R.array.banks_list));
        setItemsAdapter(new SimpleListDialog.ItemsAdapter<String>(context, banks) {
            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                // Rows are recycled: only a fresh row is inflated and given a holder and font,
                // while a reused row keeps the holder stored in its tag and only has its text
                // rebound below.
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.dialog_simple_list_bank_row, null);
                    final Holder holder = new Holder();
                    holder.text = (TextView) convertView.findViewById(R.id.text);
                    final Typeface font = App.getRegularTypeface();
                    holder.text.setTypeface(font);
                    convertView.setTag(holder);
                }

                final Holder holder = (Holder) convertView.getTag();
                final String item = getItem(position);
                holder.text.setText(item);
                return convertView;
            }
        });
    }

    private static class Holder {

        TextView text;
        TextView code;
        ImageView icon;
    }
}
