/*
 * Monthly finance report card: a title and a comment that name the period, plus accumulations,
 * balance, income, costs and credits. setMessage fills everything on each bind. It falls back to
 * default texts when the message has no period, colours accumulations by sign, and shows costs and
 * credits with the sign flipped.
 */
package com.meldeza.pf.fragments.feed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.helpers.FormatHelper;

import java.math.BigDecimal;
import java.text.Format;

class HolderFinanceMonthReportMessage extends AbsMessageHolder implements View.OnClickListener {

    /**
     * Field initializers run after the super constructor has stored itemView, which is why
     * getContext already works here. Both colours are resolved once per holder.
     */
    private final int positiveColor = getContext().getResources().getColor(R.color.positiveValueTextColor);
    private final int negativeColor = getContext().getResources().getColor(R.color.negativeValueTextColor);
    private final Format amountFormat = FormatHelper.get("BaseCurrencyFormat");

    private TextView balanceAmount;
    private TextView accumsAmount;
    private TextView incomeAmount;
    private TextView costAmount;
    private TextView creditAmount;
    private TextView title;
    private TextView comment;

    HolderFinanceMonthReportMessage(View itemView) {
        super(itemView);

        // Views are looked up once here and reused on every bind.
        balanceAmount = (TextView) findViewById(R.id.balance_amount);
        accumsAmount = (TextView) findViewById(R.id.accumulations_amount);
        incomeAmount = (TextView) findViewById(R.id.incomes_amount);
        costAmount = (TextView) findViewById(R.id.costs_amount);
        creditAmount = (TextView) findViewById(R.id.credits_amount);
        title = (TextView) findViewById(R.id.title);
        comment = (TextView) findViewById(R.id.comment);

        Button button = (Button) itemView.findViewById(R.id.btn_open_report);
        button.setOnClickListener(this);
        Typeface medium = App.getMediumTypeface();
        button.setTypeface(medium);
        title.setTypeface(medium);

        Typeface regular = App.getRegularTypeface();
        balanceAmount.setTypeface(regular);
        accumsAmount.setTypeface(regular);
        incomeAmount.setTypeface(regular);
        costAmount.setTypeface(regular);
        creditAmount.setTypeface(regular);
        comment.setTypeface(regular);

        Utils.setTypeface(itemView, R.id.accumulations_label, regular);
        Utils.setTypeface(itemView, R.id.balance_label, regular);
        Utils.setTypeface(itemView, R.id.incomes_label, regular);
        Utils.setTypeface(itemView, R.id.costs_label, regular);
        Utils.setTypeface(itemView, R.id.credits_label, regular);
    }

    @Override
    protected void setMessage(FeedMessage feedMessage) {
        super.setMessage(feedMessage);
        Context context = getContext();
        // Null when the message has no "period" parameter; the else branch then uses the texts
        // that leave out month and year.
        Date period = feedMessage.getDateParameter("period");

        String monthName;
        String year;

        if (period != null) {
            monthName = Utils.getMonthName(context, period.getMonth());
            year = String.valueOf(period.getYear());
            // The title format takes the month name and the year as its two arguments; the comment
            // takes only the month name.
            title.setText(context.getString(R.string.feed_month_finance_report_title, monthName, year));
            comment.setText(context.getString(R.string.feed_month_finance_report_comment_label, monthName));
        } else {
            title.setText(context.getString(R.string.feed_month_finance_report_title_default));
            comment.setText(context.getString(R.string.feed_month_finance_report_comment_label_default));
        }

        BigDecimal accums = feedMessage.getBigDecimal("accumulations");

        String accumsText = amountFormat.format(accums);
        accumsAmount.setText(accumsText);
        // Zero counts as positive: 0 and 1200 use positiveColor, while -200 uses negativeColor.
        // The colour is set on every bind, so a reused holder never keeps an old colour.
        accumsAmount.setTextColor(accums.compareTo(BigDecimal.ZERO) >= 0 ? positiveColor : negativeColor);

        balanceAmount.setText(amountFormat.format(feedMessage.getBigDecimal("balance")));
        incomeAmount.setText(amountFormat.format(feedMessage.getBigDecimal("income")));
        // Costs and credits are negated for display, so stored costs of 500 appear as the
        // formatted form of -500, and a stored -500 appears as 500.
        costAmount.setText(amountFormat.format(feedMessage.getBigDecimal("costs").negate()));
        creditAmount.setText(amountFormat.format(feedMessage.getBigDecimal("credits").negate()));
    }

    @Override
    public void onClick(View v) {
    }
}
