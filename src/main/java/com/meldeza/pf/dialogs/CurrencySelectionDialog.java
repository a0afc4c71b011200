/*
 * Shows the currencies from Currency.getList, each row with a localized name, a round icon and the
 * ISO code. Filtering is off, so picking a row is the only path to the listener. Row views come
 * from an anonymous adapter that is set before the base dialog is created.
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
import com.meldeza.pf.app.Currency;

public final class CurrencySelectionDialog extends SimpleListDialog<Currency> {


    public CurrencySelectionDialog(final Context context, final SimpleListDialog.DialogListener<Currency> listener) {
        // false hides the filter row in the base dialog, and its create button never gets a click
        // handler, so onCreateItem is not reached from this dialog.
        super(context, context.getString(R.string.dialog_select_currency_header), listener, false);

        setItemsAdapter(new SimpleListDialog.ItemsAdapter<Currency>(context, Currency.getList(context)) {
            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                // Only new rows are inflated and given fonts. Recycled rows reuse the holder
                // stored in their tag, so the name, icon and code must all be rebound on every
                // call, or a reused row would still show the previous currency.
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.dialog_simple_list_row, null);
                    final Holder holder = new Holder();
                    holder.text = (TextView) convertView.findViewById(R.id.text);
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    holder.code = (TextView) convertView.findViewById(R.id.code);
                    final Typeface font = App.getRegularTypeface();
                    holder.text.setTypeface(font);
                    holder.code.setTypeface(font);
                    convertView.setTag(holder);
                }

                final Holder holder = (Holder) convertView.getTag();
                final Currency item = getItem(position);
                // The name is held as a string resource id and is resolved here against the
                // adapter's context.
                holder.text.setText(getContext().getString(item.getNameStringId()));
                holder.icon.setImageResource(item.getRoundIconResource());
                holder.code.setText(item.getIso_code());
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
