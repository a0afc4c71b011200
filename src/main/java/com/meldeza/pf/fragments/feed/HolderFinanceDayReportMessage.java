/*
 * Daily finance report card showing the message's day and short month name, income, costs and
 * credits, plus a button that requests the full report for that day. Views are looked up and fonts
 * set once in the constructor. setMessage fills the views on each bind and keeps the date for the
 * button.
 */
package com.meldeza.pf.fragments.feed;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.helpers.FormatHelper;

import java.math.BigDecimal;
import java.text.Format;

class HolderFinanceDayReportMessage extends AbsMessageHolder implements View.OnClickListener {

    /**
     * One currency format used for every amount on the card.
     */
    private final Format amountFormat = FormatHelper.get("BaseCurrencyFormat");

    /**
     * Date of the last bound message. Holders are reused, so it is refreshed on each bind and read
     * at click time.
     */
    private Date reportDate;

    private TextView dataDay;
    private TextView dataMonth;
    private TextView incomeAmount;
    private TextView costAmount;
    private TextView creditAmount;
    private View creditLayout;

    HolderFinanceDayReportMessage(View itemView) {
        super(itemView);

        dataDay = (TextView) findViewById(R.id.data_day);
        dataMonth = (TextView) findViewById(R.id.data_month);
        incomeAmount = (TextView) findViewById(R.id.incomes_amount);
        costAmount = (TextView) findViewById(R.id.costs_amount);
        creditAmount = (TextView) findViewById(R.id.credits_amount);
        creditLayout = findViewById(R.id.credits_layout);

        Button button = (Button) itemView.findViewById(R.id.btn_open_report);
        button.setOnClickListener(this);

        Typeface medium = App.getMediumTypeface();

        button.setTypeface(medium);

        Utils.setTypeface(itemView, R.id.title, medium);

        Typeface regular = App.getRegularTypeface();

        dataDay.setTypeface(regular);
        dataMonth.setTypeface(regular);
        incomeAmount.setTypeface(regular);
        costAmount.setTypeface(regular);
        creditAmount.setTypeface(regular);
        Utils.setTypeface(itemView, R.id.incomes_label, regular);
        Utils.setTypeface(itemView, R.id.costs_label, regular);
        Utils.setTypeface(itemView, R.id.credits_label, regular);
    }

    @Override
    protected void setMessage(FeedMessage feedMessage) {
        super.setMessage(feedMessage);

        Date date = feedMessage.getDate();
        reportDate = date;
        dataDay.setText(String.valueOf(date.getDay()));
        // The month number is turned into a short month-name string resource.
        dataMonth.setText(itemView.getContext().getString(Utils.getMonthMMMRes(date.getMonth())));
        incomeAmount.setText(amountFormat.format(feedMessage.getBigDecimal("income")));
        costAmount.setText(amountFormat.format(feedMessage.getBigDecimal("costs")));

        BigDecimal creditAmountValue = feedMessage.getBigDecimal("credits");

        // compareTo is used instead of equals so that zero at any scale hides the row: 0.00
        // compares equal to ZERO and hides it, while 150.00 shows the row with the formatted
        // amount.
        if (creditAmountValue.compareTo(BigDecimal.ZERO) == 0) {
            creditLayout.setVisibility(View.GONE);
        } else {
            // The row is made visible again explicitly, because a reused holder may have hidden it
            // for an earlier message.
            creditLayout.setVisibility(View.VISIBLE);
            creditAmount.setText(amountFormat.format(creditAmountValue));
        }

    }

    @Override
    public void onClick(View v) {
        // The event is built at click time with the date of the currently bound message, so the
        // report that opens is for this card's day.
        BusEvent busEvent = BusEvent.obtain("OpenFinanceDayReport");
        busEvent.addArg("BusParamDate", reportDate);
        UI.btnClick(() -> {
            AppBus.send(busEvent);
        });
    }
}
