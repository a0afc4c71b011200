/*
 * Adapts the list returned by Currency.getList to list rows, each showing a currency's localized
 * name, its round icon and its ISO code. The list is loaded once in the constructor and then read
 * by getCount, getItem and getView.
 */
package com.meldeza.pf.fragments.setup;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Currency;

import java.util.List;

class CurrencyListAdapter extends BaseAdapter {

    private Context context;

    private List<Currency> currencies;


    public CurrencyListAdapter(Context context) {
        super();

        this.context = context;
        this.currencies = Currency.getList(context);

    }


    @Override
    public int getCount() {
        return currencies.size();
    }

    @Override
    public Currency getItem(int position) {
        return currencies.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers identify a currency through getItem(position).
        return 0L;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        // Views are inflated and looked up only for a new row; a recycled row reuses the Holder
        // stored in its tag, and the typeface is applied just once, at inflation.
        if (row == null) {
            row = View.inflate(context, R.layout.fragment_currency_list_row, null);

            final Holder holder = new Holder();
            holder.text = (TextView) row.findViewById(R.id.text);
            holder.icon = (ImageView) row.findViewById(R.id.icon);
            holder.code = (TextView) row.findViewById(R.id.code);
            Typeface typeface = App.getRegularTypeface();

            holder.text.setTypeface(typeface);
            holder.code.setTypeface(typeface);

            row.setTag(holder);
        }

        final Holder holder = (Holder) row.getTag();
        final Currency item = getItem(position);

        // All three fields are rebound each time, so a recycled row never keeps a previous
        // currency's text or icon.
        holder.text.setText(context.getString(item.getNameStringId()));
        holder.icon.setImageResource(item.getRoundIconResource());
        holder.code.setText(item.getIso_code());

        return row;
    }


    private static class Holder {
        TextView text;
        ImageView icon;
        TextView code;
    }
}
