/*
 * Shows a feed card with today's cost amount, balance amount and a remaining-days line. The
 * constructor looks up the three text views once, keeps them in fields and sets medium or regular
 * typefaces. When the message type is 14, setMessage fills the views from a
 * FeedTodayBalanceFinanceReportMessage; otherwise it calls reset to put placeholder text back.
 * Amounts go through the base-currency Format, and the day count goes through getRemainDaysStr.
 */
package com.meldeza.pf.fragments.feed;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.app.feed.FeedTodayBalanceFinanceReportMessage;
import com.meldeza.pf.helpers.FormatHelper;

import java.text.Format;

/*package */class HolderFinanceTodayBalanceReportMessage extends AbsMessageHolder {

    private final Format amountFormat;

    private TextView costAmount, balanceAmount;
    private TextView endDate;

    /*package */HolderFinanceTodayBalanceReportMessage(View item) {
        super(item);
        // One Format is fetched per holder and reused for both amounts on every setMessage call.
        amountFormat = FormatHelper.get("BaseCurrencyFormat");

        costAmount = (TextView) findViewById(R.id.costs_amount);
        balanceAmount = (TextView) findViewById(R.id.balance_amount);
        endDate = (TextView) findViewById(R.id.end_date);

        Utils.setTypeface(item, R.id.title, App.getMediumTypeface());

        Typeface regular = App.getRegularTypeface();
        costAmount.setTypeface(regular);
        balanceAmount.setTypeface(regular);
        endDate.setTypeface(regular);
        Utils.setTypeface(item, R.id.costs_label, regular);
        Utils.setTypeface(item, R.id.balance_label, regular);
        Utils.setTypeface(item, R.id.end_date_label, regular);

    }

    @Override
    protected void setMessage(FeedMessage message) {
        super.setMessage(message);
        // The cast below runs only after this type check. Any other type falls to reset instead of
        // throwing ClassCastException.
        if (message.getMessageType() == 14) {
            FeedTodayBalanceFinanceReportMessage balanceMessage = (FeedTodayBalanceFinanceReportMessage) message;

            costAmount.setText(amountFormat.format(balanceMessage.getCostAmount()));
            balanceAmount.setText(amountFormat.format(balanceMessage.getBalanceAmount()));
            endDate.setText(getRemainDaysStr(balanceMessage.getRemainDays()));
        } else {
            reset();
        }

    }

    /**
     * A negative count picks the indefinite end-date string. Zero or more is formatted into the
     * value string, so 0 shows as a number, not as indefinite; for example, 5 yields the value
     * string with 5 filled in.
     */
    private String getRemainDaysStr(int remainDays) {
        if (remainDays < 0) {
            return getContext().getString(R.string.feed_today_balance_finance_report_end_date_indefinite);
        } else {
            return getContext().getString(R.string.feed_today_balance_finance_report_end_date_value, remainDays);
        }
    }

    /**
     * Writes literal "0" text rather than a formatted amount and blanks the end date, so no
     * figures from an earlier setMessage call stay on screen.
     */
    private void reset() {
        costAmount.setText("0");
        balanceAmount.setText("0");
        endDate.setText("");
    }
}
