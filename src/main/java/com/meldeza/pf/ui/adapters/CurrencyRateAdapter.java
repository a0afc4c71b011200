/*
 * Lists currency rates, showing each rate's source currency name, its round icon and its value for
 * a single unit, and reports row taps to an OnRowClickListener. The adapter keeps the list from
 * setCurrencyRates. Each holder looks up the Currency by the rate's source id and remembers the
 * bound rate for its click.
 */
package com.meldeza.pf.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.CurrencyRate;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.List;

public class CurrencyRateAdapter extends RecyclerView.Adapter<CurrencyRateAdapter.Holder> {

    /**
     * Null before setCurrencyRates is called, in which case getItemCount returns 0.
     */
    private List<CurrencyRate> items;

    private OnRowClickListener listener;

    public CurrencyRateAdapter(OnRowClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new Holder(inflater.inflate(R.layout.row_currency_rate_list, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.setContent(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setCurrencyRates(List<CurrencyRate> currencyRates) {
        this.items = currencyRates;
        notifyDataSetChanged();
    }

    static final class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Context context;
        private OnRowClickListener listener;

        private TextView name;
        private TextView value;
        private ImageView icon;

        /**
         * Always prints six decimals with grouping, so 1234.5 shows as 1,234.500000 with the
         * default locale's symbols.
         */
        private final Format valueFormat = new DecimalFormat("###,###,###,##0.000000");

        private CurrencyRate currencyRate;

        Holder(View itemView, OnRowClickListener listener) {
            super(itemView);
            context = itemView.getContext();
            this.listener = listener;
            itemView.setOnClickListener(this);
            name = (TextView) itemView.findViewById(R.id.name);
            value = (TextView) itemView.findViewById(R.id.value);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            Typeface regularTypeface = App.getRegularTypeface();
            name.setTypeface(regularTypeface);
            value.setTypeface(regularTypeface);
        }

        void setContent(CurrencyRate currencyRate) {
            this.currencyRate = currencyRate;
            Currency currency = Currency.get(currencyRate.getCurFromId());
            name.setText(context.getString(currency.getNameStringId()));
            icon.setImageResource(currency.getRoundIconResource());
            BigDecimal rate = currencyRate.getValue();
            // The stored value covers getMultiply units, so it is divided down to one unit at six
            // decimal places with half-even rounding. For example, 65.4321 with a multiply of 100
            // gives 0.654321. The multiply must be nonzero, since BigDecimal.divide throws
            // ArithmeticException on zero.
            value.setText(valueFormat.format(rate.divide(BigDecimal.valueOf(currencyRate.getMultiply()), 6, BigDecimal.ROUND_HALF_EVEN)));
        }

        @Override
        public void onClick(View v) {
            // The listener receives the rate most recently bound to this holder.
            UI.safeClick(() -> {
                if (listener != null) listener.onClick(currencyRate);
            });
        }

    }

    public interface OnRowClickListener {
        void onClick(CurrencyRate currencyRate);
    }

}
