/*
 * Shows a feed card comparing today's actual incomes, costs and credits with their planned
 * amounts, plus an accumulations figure. The constructor binds every view once and sets typefaces.
 * When the message type is 13, setMessage fills the views; otherwise it calls reset. Each progress
 * bar gets the actual amount as a percentage of plan from calcPercent. The credits row is hidden
 * when both its plan and actual amounts are zero.
 */
package com.meldeza.pf.fragments.feed;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.app.feed.FeedTodayFinanceReportMessage;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.ui.widgets.PercentProgressBar;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.Format;

/*package */class HolderFinanceTodayReportMessage extends AbsMessageHolder {
    /**
     * One base-currency Format is shared by all seven amount views and fetched once in the
     * constructor.
     */
    private final Format amountFormat;
    private TextView incomeAmount, costAmount, creditAmount;
    private TextView incomePlanAmount, costPlanAmount, creditPlanAmount;
    private PercentProgressBar incomeProgressBar, costProgressBar, creditProgressBar;
    private TextView accumsAmount;
    /**
     * Container for the whole credits row; only setMessage changes its visibility.
     */
    private View creditLayout;

    /*package */HolderFinanceTodayReportMessage(View item) {
        super(item);
        amountFormat = FormatHelper.get("BaseCurrencyFormat");

        incomeAmount = (TextView) findViewById(R.id.incomes_amount);
        costAmount = (TextView) findViewById(R.id.costs_amount);
        creditAmount = (TextView) findViewById(R.id.credits_amount);
        incomePlanAmount = (TextView) findViewById(R.id.incomes_plan_amount);
        costPlanAmount = (TextView) findViewById(R.id.costs_plan_amount);
        creditPlanAmount = (TextView) findViewById(R.id.credits_plan_amount);
        incomeProgressBar = (PercentProgressBar) findViewById(R.id.income_progress);
        costProgressBar = (PercentProgressBar) findViewById(R.id.costs_progress);
        creditProgressBar = (PercentProgressBar) findViewById(R.id.credits_progress);
        accumsAmount = (TextView) findViewById(R.id.accums_amount);
        creditLayout = findViewById(R.id.credits_layout);

        Utils.setTypeface(item, R.id.title, App.getMediumTypeface());

        Typeface regular = App.getRegularTypeface();
        incomeAmount.setTypeface(regular);
        costAmount.setTypeface(regular);
        creditAmount.setTypeface(regular);
        incomePlanAmount.setTypeface(regular);
        costPlanAmount.setTypeface(regular);
        creditPlanAmount.setTypeface(regular);
        accumsAmount.setTypeface(regular);

        incomeProgressBar.setTypeface(regular);
        costProgressBar.setTypeface(regular);
        creditProgressBar.setTypeface(regular);

        Utils.setTypeface(item, R.id.incomes_label, regular);
        Utils.setTypeface(item, R.id.costs_label, regular);
        Utils.setTypeface(item, R.id.credits_label, regular);
        Utils.setTypeface(item, R.id.accums_label, regular);
    }

    @Override
    protected void setMessage(FeedMessage message) {
        super.setMessage(message);
        // Only type 13 is cast and displayed; any other type calls reset instead.
        if (message.getMessageType() == 13) {
            FeedTodayFinanceReportMessage reportMessage = (FeedTodayFinanceReportMessage) message;

            incomeAmount.setText(amountFormat.format(reportMessage.getIncomes()));
            costAmount.setText(amountFormat.format(reportMessage.getCosts()));
            creditAmount.setText(amountFormat.format(reportMessage.getCredits()));
            incomePlanAmount.setText(amountFormat.format(reportMessage.getPlanIncomes()));
            costPlanAmount.setText(amountFormat.format(reportMessage.getPlanCosts()));
            creditPlanAmount.setText(amountFormat.format(reportMessage.getPlanCredits()));
            accumsAmount.setText(amountFormat.format(reportMessage.getAccums()));

            // Arguments go plan first, actual second, matching calcPercent's (plan, other) order.
            // Swapping them would invert the ratio shown on each bar.
            incomeProgressBar.setValue(calcPercent(reportMessage.getPlanIncomes(), reportMessage.getIncomes()));
            costProgressBar.setValue(calcPercent(reportMessage.getPlanCosts(), reportMessage.getCosts()));
            creditProgressBar.setValue(calcPercent(reportMessage.getPlanCredits(), reportMessage.getCredits()));

            // Uses compareTo rather than equals so that zeros with different scales, such as 0 and
            // 0.00, both count as empty.
            boolean creditsIsEmpty = reportMessage.getPlanCredits().compareTo(BigDecimal.ZERO) == 0 &
                    reportMessage.getCredits().compareTo(BigDecimal.ZERO) == 0;

            if (creditsIsEmpty) {
                creditLayout.setVisibility(View.GONE);
            } else {
                creditLayout.setVisibility(View.VISIBLE);
            }

        } else {
            reset();
        }
    }

    /**
     * Returns actual as a percent of plan. Both zero gives 0, and a zero plan with a nonzero
     * actual gives 100 instead of dividing by zero. Otherwise the ratio is multiplied by 100: plan
     * 200 and other 50 give 50/200 = 0.25, so 25. Plan 100 and other 150 give 150, since nothing
     * caps the value.
     */
    private float calcPercent(BigDecimal plan, BigDecimal other) {
        if (plan.compareTo(BigDecimal.ZERO) == 0 & other.compareTo(BigDecimal.ZERO) == 0) {
            return 0f;
        } else if (plan.compareTo(BigDecimal.ZERO) == 0) {
            return 100f;

        } else {
            // MathContext.DECIMAL32 rounds the quotient to 7 significant digits. A non-terminating
            // ratio such as 1/3 therefore returns a rounded value instead of throwing
            // ArithmeticException, as an exact divide would.
            return other.divide(plan, MathContext.DECIMAL32).floatValue() * 100f;
        }
    }

    /**
     * Puts literal "0" text and zero progress back on every view. The credits layout keeps
     * whatever visibility the last setMessage gave it.
     */
    private void reset() {
        incomeAmount.setText("0");
        costAmount.setText("0");
        creditAmount.setText("0");
        incomePlanAmount.setText("0");
        costPlanAmount.setText("0");
        creditPlanAmount.setText("0");
        accumsAmount.setText("0");
        incomeProgressBar.setValue(0f);
        costProgressBar.setValue(0f);
        creditProgressBar.setValue(0f);
    }
}
