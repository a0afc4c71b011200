/*
 * Shows four totals (account balance, incomes, personal costs and credit payments) together with a
 * FinanceChart that compares incomes with all costs. setMainDashboardModel loads the four lists
 * and recomputes every text and the chart. After that, the ins/upd/del methods change one list and
 * refresh only the totals that depend on it. Account changes touch only the balance, while income,
 * cost and credit changes also redraw the chart.
 */
package com.meldeza.pf.ui.dashboards;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.models.main.MainDashboardModel;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.utils.ListHelper;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

public class FinanceInfoDashboardView extends FrameLayout {
    private List<Account> accounts;
    private List<Income> incomes;
    private List<PersonCost> personCosts;
    private List<Credit> credits;
    private FinanceChart chart;
    /**
     * Field initializers run after the super constructor, so isInEditMode() can already be called
     * here. The layout editor gets a plain DecimalFormat instead of the format from FormatHelper.
     */
    private final Format formatAmount = isInEditMode() ?
        new DecimalFormat() :
        FormatHelper.get("BaseCurrencyFormat");
    private TextView balanceAmount;
    private TextView incomeAmount;
    private TextView costAmount;
    private TextView creditAmount;
    private final int regularText;
    private final int negativeText;
    private final ListHelper<Account> accountListHelper;
    private final ListHelper<Income> incomeListHelper;
    private final ListHelper<PersonCost> costListHelper;
    private final ListHelper<Credit> creditListHelper;

    public FinanceInfoDashboardView(@NonNull Context context) {
        this(context, null);
    }

    public FinanceInfoDashboardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("deprecation")
    public FinanceInfoDashboardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        regularText = context.getResources().getColor(R.color.regularTextColor);
        negativeText = context.getResources().getColor(R.color.negativeValueTextColor);
        // The layout is inflated into this FrameLayout itself. The casts below require it to
        // contain these ids, with R.id.chart being a FinanceChart.
        inflate(context, R.layout.widget_finance_info_dashboard, this);
        chart = (FinanceChart)findViewById(R.id.chart);
        balanceAmount = (TextView) findViewById(R.id.balance_amount);
        incomeAmount = (TextView) findViewById(R.id.incomes_amount);
        costAmount = (TextView) findViewById(R.id.costs_amount);
        creditAmount = (TextView) findViewById(R.id.credits_amount);

        Typeface typeface = App.getRegularTypeface();
        balanceAmount.setTypeface(typeface);
        incomeAmount.setTypeface(typeface);
        costAmount.setTypeface(typeface);
        creditAmount.setTypeface(typeface);

        Utils.setTypeface(this, R.id.balance_label, typeface);
        Utils.setTypeface(this, R.id.incomes_label, typeface);
        Utils.setTypeface(this, R.id.costs_label, typeface);
        Utils.setTypeface(this, R.id.credits_label, typeface);

        // Each helper matches entries by getId().equals, so the list entries need non-null ids.
        // The update method copies a fixed set of fields from the incoming object onto the matched
        // entry, and any field not copied keeps its old value.
        accountListHelper = new ListHelper<Account>() {
            @Override
            public void update(Account target, Account source) {
                target.setBegBalance(source.getBegBalance());
                target.setCurBalance(source.getCurBalance());
                target.setCurBalanceWithCredit(source.getCurBalanceWithCredit());
                target.setIncludeToBalance(source.isIncludeToBalance());
            }

            @Override
            public boolean match(Account target, Account source) {
                return target.getId().equals(source.getId());
            }
        };

        incomeListHelper = new ListHelper<Income>() {
            @Override
            public void update(Income target, Income source) {
                target.setFactAmount(source.getFactAmount());
                target.setPlanAmounts(source.getMonthPlanAmount(), source.getCurPlanAmount());
            }

            @Override
            public boolean match(Income target, Income source) {
                return target.getId().equals(source.getId());
            }
        };

        costListHelper = new ListHelper<PersonCost>() {
            @Override
            public void update(PersonCost target, PersonCost source) {
                target.setFactAmount(source.getFactAmount());
                target.setPlanAmounts(source.getMonthPlanAmount(), source.getCurPlanAmount());
            }

            @Override
            public boolean match(PersonCost target, PersonCost source) {
                return target.getId().equals(source.getId());
            }
        };

        // For credits only the actual monthly payment is copied, which is the one credit value the
        // totals here read.
        creditListHelper = new ListHelper<Credit>() {
            @Override
            public void update(Credit target, Credit source) {
                target.setMthPayAmountFact(source.getMthPayAmountFact());
            }

            @Override
            public boolean match(Credit target, Credit source) {
                return target.getId().equals(source.getId());
            }
        };
    }

    /**
     * The four lists must be non-null at this point. updBalance, updIncomeAmount, updCostAmount
     * and updCreditAmount loop over them without null checks; only updChart skips null lists.
     */
    public void setMainDashboardModel(MainDashboardModel mainDashboardModel) {
        accounts = mainDashboardModel.getAccounts();
        incomes = mainDashboardModel.getIncomes();
        personCosts = mainDashboardModel.getPersonCosts();
        credits = mainDashboardModel.getCredits();
        updBalance();
        updIncomeAmount();
        updCostAmount();
        updCreditAmount();
        updChart();
    }

    /**
     * Credit monthly payments are added to personal costs, so the chart weighs incomes against
     * everything spent. Example: incomes 1000, personal costs 400 and credit payments 200 give
     * setChartData(1000, 600), and the chart's centre shows 400.
     */
    private void updChart() {
        BigDecimal incomesSum = BigDecimal.ZERO;
        BigDecimal costsSum = BigDecimal.ZERO;
        if (incomes != null) for (Income income:incomes) {
            incomesSum = incomesSum.add(income.getFactAmount().getValue(1));
        }
        if (personCosts != null) for (PersonCost personCost:personCosts) {
            costsSum = costsSum.add(personCost.getFactAmount().getValue(1));
        }
        if (credits != null) for (Credit credit:credits) {
            costsSum = costsSum.add(credit.getMthPayAmountFact().getValue(1));
        }
        chart.setChartData(incomesSum, costsSum);

    }

    /**
     * Only accounts flagged include-to-balance are summed, using the current balance rather than
     * the balance with credit. The negative colour is used only below zero, so a balance of
     * exactly zero keeps the regular colour.
     */
    private void updBalance() {
        BigDecimal sum = new BigDecimal(0);
        for (Account account:accounts) {
            if (account.isIncludeToBalance()) {
                sum = sum.add(account.getCurBalance().getValue(1));
            }
        }
        int color = sum.compareTo(BigDecimal.ZERO) >= 0 ? regularText : negativeText;
        balanceAmount.setTextColor(color);
        balanceAmount.setText(formatAmount.format(sum));
    }

    private void updIncomeAmount() {
        BigDecimal sum = new BigDecimal(0);
        for (Income income:incomes) {
            sum = sum.add(income.getFactAmount().getValue(1));
        }
        incomeAmount.setText(formatAmount.format(sum));
    }

    private void updCostAmount() {
        BigDecimal sum = new BigDecimal(0);
        for (PersonCost personCost:personCosts) {
            sum = sum.add(personCost.getFactAmount().getValue(1));
        }
        costAmount.setText(formatAmount.format(sum));
    }

    private void updCreditAmount() {
        BigDecimal sum = new BigDecimal(0);
        for (Credit credit:credits) {
            sum = sum.add(credit.getMthPayAmountFact().getValue(1));
        }
        creditAmount.setText(formatAmount.format(sum));
    }

    public void insAccount(Account account) {
        // Creating the list lazily lets an account be inserted before any model is set; updBalance
        // then sums only that account.
        if (accounts == null) accounts = new ArrayList<>();
        accounts.add(account);
        updBalance();
    }

    public void updAccount(Account account) {
        accountListHelper.updObjInList(accounts, account);
        updBalance();
    }

    public void delAccount(Account account) {
        accountListHelper.delObjFromList(accounts, account);
        updBalance();
    }

    /**
     * An income change refreshes the incomes text and the chart. The balance is not recomputed,
     * because it depends only on accounts.
     */
    public void insIncome(Income income) {
        if (incomes == null) incomes = new ArrayList<>();
        incomes.add(income);
        updIncomeAmount();
        updChart();
    }

    public void updIncome(Income income) {
        incomeListHelper.updObjInList(incomes, income);
        updIncomeAmount();
        updChart();
    }

    public void delIncome(Income income) {
        incomeListHelper.delObjFromList(incomes, income);
        updIncomeAmount();
        updChart();
    }

    public void insPersonCost(PersonCost personCost) {
        if (personCosts == null) personCosts = new ArrayList<>();
        personCosts.add(personCost);
        updCostAmount();
        updChart();
    }

    public void updPersonCost(PersonCost personCost) {
        costListHelper.updObjInList(personCosts, personCost);
        updCostAmount();
        updChart();
    }

    public void delPersonCost(PersonCost personCost) {
        costListHelper.delObjFromList(personCosts, personCost);
        updCostAmount();
        updChart();
    }

    public void insCredit(Credit credit) {
        if (credits == null) credits = new ArrayList<>();
        credits.add(credit);
        updCreditAmount();
        updChart();
    }

    /**
     * A credit change refreshes the credit total and the chart but not costAmount, which sums
     * personal costs only.
     */
    public void updCredit(Credit credit) {
        creditListHelper.updObjInList(credits, credit);
        updCreditAmount();
        updChart();
    }

    public void delCredit(Credit credit) {
        creditListHelper.delObjFromList(credits, credit);
        updCreditAmount();
        updChart();
    }
}
