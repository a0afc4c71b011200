/*
 * Drives the app's report screens under Robolectric on an install that the SetUpInstall rule has
 * set up and ReportData has filled with the day's transactions: an income of 300 and two costs of
 * 120 and 80 in one group. Most tests open a screen from the drawer with open(), poll with
 * WorkplaceDriver.until until the views show the expected totals, then tap, long-press or edit and
 * poll again until both the screen and the stored transactions agree. monthReportBalances skips
 * the screens and asks ReportsPlugin for its month models directly. The analysis test reads
 * BarChart's private columns and their drawn bounds through reflection, so it can check values and
 * tap a column where it was drawn.
 */
package com.meldeza.pf.activity.reports;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.activity.reports.bi.ComplexAnalyzeReportActivity;
import com.meldeza.pf.activity.reports.day.FinanceDayReportActivity;
import com.meldeza.pf.activity.reports.day.FinanceDayReportView;
import com.meldeza.pf.activity.reports.text.FinanceReportActivity;
import com.meldeza.pf.activity.reports.transact.TranListActivity;
import com.meldeza.pf.data.controller.plugins.ReportsPlugin;
import com.meldeza.pf.data.models.reports.FinanceTextReportModel;
import com.meldeza.pf.dialogs.transaction.TransactionDialog;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;
import com.meldeza.pf.ui.widget.edit.AbsNumText;
import com.meldeza.ui.charts.barchart.BarChart;
import com.meldeza.ui.charts.barchart.BarChartColumn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The report screens opened from the main screen's drawer on a set-up install with the day's
 * transactions of ReportData: the day report, the month finance report, the analysis chart and
 * the list of all transactions; and the rules under them (month balances, drill-down totals).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReportsTest {
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    private Host host;
    private WorkplaceDriver wp;
    private ReportData data;

    @Before
    public void start() {
        host = app.host();
        wp = new WorkplaceDriver(host);
        // ReportData names the seeded account, income, group, costs and person costs that the
        // tests look up by name or id.
        data = new ReportData(wp);
    }

    /**
     * Waits up to 20 s for the drawer item's screen to be in front, then lets 1.5 s pass so its
     * first load can begin before callers read views; the returned activity is of the requested
     * type because the wait checked it.
     */
    private Activity open(int menuItem, Class<? extends Activity> screen) {
        wp.menu(menuItem);
        wp.until(() -> screen.isInstance(host.current()), 20000);
        wp.pass(1500);
        return host.current();
    }

    /**
     * The id must name a TextView in that activity, otherwise the cast or the getText call fails.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Long-presses the row, confirms the delete dialog, and waits for the transaction to go. */
    private void deleteRow(View row, java.util.UUID personCostId) {
        wp.longPress(row);
        wp.click(R.id.btn_delete);
        // The wait ends only when the person cost has no transactions left in storage, so the
        // delete has reached the data and not just the list.
        wp.until(() -> ReportData.transactions(3, personCostId).isEmpty(), 20000);
    }

    @Test
    public void dayReportShowsTheDayPerAccountAndEditsAndDeletesItsTransactions() {
        Activity report = open(R.id.menu_item_day_finance_report, FinanceDayReportActivity.class);
        // The totals arrive asynchronously, so the test polls for incomes 300 and costs 200 (120 +
        // 80) instead of reading them once.
        wp.until(() -> text(report, R.id.incomes).equals(ReportData.money("300"))
                && text(report, R.id.costs).equals(ReportData.money("200")), 20000);
        List<FinanceDayReportView> pages = new ArrayList<>();
        WorkplaceDriver.collect(report.getWindow().getDecorView(), FinanceDayReportView.class, pages);
        // Only the page for today is kept; if no page matched, get(0) would throw
        // IndexOutOfBoundsException.
        pages.removeIf(page -> !page.getDay().equals(Date.today()));
        View today = pages.get(0);
        wp.until(() -> ReportData.row(today, data.cost1.getName()) != null, 20000);
        List<String> shown = ReportData.texts(today);
        // the account's row with the day's total (300 - 120 - 80), then its transactions
        assertTrue(shown.toString(), shown.indexOf(data.account.getDisplayName()) < shown.indexOf(data.income.getDisplayName()));
        assertTrue(shown.toString(), shown.contains(ReportData.money("100")));

        // Tapping a transaction row opens its editor, and the amount is set only once the dialog's
        // views have loaded.
        wp.tap(ReportData.row(today, data.cost1.getName()));
        wp.until(() -> ReportData.transactionEditor() != null
                && WorkplaceDriver.loaded(ReportData.transactionEditor().getWindow().getDecorView()), 10000);
        TransactionDialog editor = ReportData.transactionEditor();
        ((AbsNumText) editor.findViewById(R.id.e_amount1)).setValue(new BigDecimal("150"));
        editor.findViewById(R.id.btn_complete).performClick();
        // The new amount is checked in storage first and then on screen: costs go from 200 to 200
        // - 120 + 150 = 230.
        wp.until(() -> ReportData.transactions(3, data.personCost1.getId()).get(0).getAmountDefault()
                .compareTo(new BigDecimal("150")) == 0, 20000);
        wp.until(() -> text(report, R.id.costs).equals(ReportData.money("230")), 20000);

        // Deleting the edited 150 leaves only cost2's 80 as the day's costs, and cost1's row must
        // be gone.
        deleteRow(ReportData.row(today, data.cost1.getName()), data.personCost1.getId());
        wp.until(() -> text(report, R.id.costs).equals(ReportData.money("80"))
                && ReportData.row(today, data.cost1.getName()) == null, 20000);
    }

    @Test
    public void monthReportShowsThisMonthsRowsOnesPersonsAndPastMonths() {
        Activity report = open(R.id.menu_item_finance_report, FinanceReportActivity.class);
        LinearLayout rows = report.findViewById(R.id.rows);
        wp.until(() -> ReportData.texts(rows).contains(report.getString(R.string.report_simple_finance_incomes)), 20000);
        List<String> shown = ReportData.texts(rows);
        int incomes = shown.indexOf(report.getString(R.string.report_simple_finance_incomes));
        // Each amount is the text that follows its label in traversal order, so the label's index
        // plus one finds its value.
        assertEquals(ReportData.money("300"), shown.get(incomes + 1));
        int costs = shown.indexOf(report.getString(R.string.report_simple_finance_costs));
        assertEquals(ReportData.money("200"), shown.get(costs + 1));
        assertTrue(shown.contains(report.getString(R.string.report_simple_finance_money_forecast)));

        // one person's report has no balance forecast
        View alex = WorkplaceDriver.find(report.findViewById(R.id.person_filter), v -> v.getClass().getSimpleName()
                .equals("PersonIcon") && ReportData.texts(v).contains("Alex"));
        // The person icon is matched by its class's simple name and its text "Alex"; clicking it
        // narrows the report to that person.
        alex.performClick();
        wp.until(() -> !ReportData.texts(rows).contains(report.getString(R.string.report_simple_finance_money_forecast)), 20000);

        // The previous month is a closed period, so it shows monthly incomes and an end balance;
        // the seeded transactions are all today's, which leaves 0.
        wp.tap(report.findViewById(R.id.prev));
        wp.until(() -> ReportData.texts(rows).contains(report.getString(R.string.report_simple_finance_incomes_by_month)), 20000);
        List<String> past = ReportData.texts(rows);
        assertEquals(ReportData.money("0"), past.get(past.indexOf(report.getString(R.string.report_simple_finance_incomes_by_month)) + 1));
        assertTrue(past.contains(report.getString(R.string.report_simple_finance_end_balance)));
    }

    /**
     * The month report's balances: a past month closes on what its transactions left; the
     * current month forecasts the close from what is left of the plan; a person's report has no
     * forecast.
     */
    @Test
    public void monthReportBalances() {
        // Both bookings are dated in the previous month, so they change that month's facts and
        // also carry into this month's opening balance.
        Date lastMonth = Date.today().firstDayOfMonth().addMonth(-1).next(9);
        data.book(1, data.income.getId(), 2, "1000", lastMonth);
        data.book(3, data.personCost1.getId(), 1, "400", lastMonth.next());
        // The plugin is built on the same controller as the app, so its models come from the
        // stored data without any screen.
        ReportsPlugin reports = new ReportsPlugin(data.controller);
        // both are booked and this month's opening balance is counted again with them
        wp.until(() -> WorkplaceDriver.get(reports.getFinanceReportModel(new ReportsPlugin.FinanceReportParams(
                null, Date.today().getYear(), Date.today().getMonth()))).getBalanceBeg().compareTo(new BigDecimal("700")) == 0, 20000);

        // A past month is not the active period: 1000 in and 400 out move its balance by 600,
        // which also equals its accumulations.
        FinanceTextReportModel past = WorkplaceDriver.get(reports.getFinanceReportModel(
                new ReportsPlugin.FinanceReportParams(null, lastMonth.getYear(), lastMonth.getMonth())));
        assertFalse(past.isActivePeriod());
        assertEquals(0, past.getIncomesFact().compareTo(new BigDecimal("1000")));
        assertEquals(0, past.getCostsFact().compareTo(new BigDecimal("400")));
        assertEquals(0, past.getBalanceEnd().subtract(past.getBalanceBeg()).compareTo(new BigDecimal("600")));
        assertEquals(0, past.getAccumulations().compareTo(new BigDecimal("600")));

        Date today = Date.today();
        FinanceTextReportModel now = WorkplaceDriver.get(reports.getFinanceReportModel(
                new ReportsPlugin.FinanceReportParams(null, today.getYear(), today.getMonth())));
        // In the active month the end balance is a forecast, the opening balance plus incomes
        // still due minus costs and credit payments still due; accumulations count both fact and
        // remainder.
        assertTrue(now.isActivePeriod());
        assertEquals(0, now.getIncomesFact().compareTo(new BigDecimal("300")));
        assertEquals(0, now.getCostsFact().compareTo(new BigDecimal("200")));
        assertEquals(0, now.getBalanceBeg().compareTo(new BigDecimal("700")));
        assertEquals(0, now.getBalanceEnd().compareTo(now.getBalanceBeg().add(now.getIncomesRemain())
                .subtract(now.getCostsRemain()).subtract(now.getPayCreditsRemain())));
        assertEquals(0, now.getAccumulations().compareTo(now.getIncomesFact().add(now.getIncomesRemain())
                .subtract(now.getCostsFact()).subtract(now.getCostsRemain())));

        // The model for one person is not a full report and has a zero end balance, matching the
        // forecast row the screen leaves out for a person.
        FinanceTextReportModel alex = WorkplaceDriver.get(reports.getFinanceReportModel(
                new ReportsPlugin.FinanceReportParams(WorkplaceDriver.person("Alex"), today.getYear(), today.getMonth())));
        assertFalse(alex.isFullReport());
        assertEquals(0, alex.getBalanceEnd().signum());
    }

    /**
     * Reads the chart's private columns array; null (nothing built yet) becomes an empty list so
     * pollers just keep waiting, and reflection errors become unchecked so the wait lambdas can
     * call this.
     */
    @SuppressWarnings("unchecked")
    private static List<BarChartColumn<?>> columns(BarChart chart) {
        try {
            Field field = BarChart.class.getDeclaredField("columns");
            field.setAccessible(true);
            BarChartColumn<?>[] columns = (BarChartColumn<?>[]) field.get(chart);
            return columns == null ? new ArrayList<>() : java.util.Arrays.asList(columns);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Linear search by item id; the null it returns when no column matches is what the wait
     * conditions poll on.
     */
    private static BarChartColumn<?> column(BarChart chart, Object itemId) {
        for (BarChartColumn<?> column : columns(chart)) {
            if (column.getItemId().equals(itemId)) {
                return column;
            }
        }
        return null;
    }

    /** A finger tap on the column as drawn (the chart knows its columns by where they were drawn). */
    private void tapColumn(BarChart chart, BarChartColumn<?> column) throws Exception {
        // Presses and releases at the centre of the column's drawn bounds 50 ms apart, then waits
        // past the double-tap timeout plus 1.5 s so the tap is handled as a single tap and the
        // drill-down can load.
        Field field = BarChartColumn.class.getDeclaredField("bounds");
        field.setAccessible(true);
        android.graphics.RectF bounds = (android.graphics.RectF) field.get(column);
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY(), 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bounds.centerX(), bounds.centerY(), 0));
        wp.pass(ViewConfiguration.getDoubleTapTimeout() + 1500);
    }

    /** Analysis: a group's column holds its costs' total; tapping it shows those costs, Back leaves. */
    @Test
    public void analysisDrillsIntoACostGroupAndShowsIncomes() throws Exception {
        Activity report = open(R.id.menu_item_analyze_report, ComplexAnalyzeReportActivity.class);
        BarChart chart = report.findViewById(R.id.barChart);
        wp.until(() -> column(chart, data.group.getId()) != null, 20000);
        // Lets 1.5 s of frames run so the columns are drawn and hold bounds before tapColumn reads
        // them.
        wp.frames(1500);
        BarChartColumn<?> group = column(chart, data.group.getId());
        // The group column holds its costs' total, 120 + 80 = 200.
        assertEquals(200f, group.getTargetValue1(), 0.001f);
        tapColumn(chart, group);
        wp.until(() -> column(chart, data.cost1.getId()) != null, 20000);
        float sum = 0;
        // After the drill-down every column has item type 2, and their values add up to the
        // group's 200.
        for (BarChartColumn<?> column : columns(chart)) {
            assertEquals(2, column.getItemType());
            sum += column.getTargetValue1();
        }
        assertEquals(200f, sum, 0.001f);
        assertEquals(120f, column(chart, data.cost1.getId()).getTargetValue1(), 0.001f);
        assertEquals(80f, column(chart, data.cost2.getId()).getTargetValue1(), 0.001f);

        // Back on a drilled chart returns to the group level and keeps the same activity in front.
        host.back();
        wp.until(() -> column(chart, data.group.getId()) != null, 20000);
        assertTrue(host.current() == report);

        wp.tap(report.findViewById(R.id.btnIncome));
        wp.until(() -> column(chart, data.income.getId()) != null, 20000);
        assertEquals(300f, column(chart, data.income.getId()).getTargetValue1(), 0.001f);
    }

    @Test
    public void transactionListShowsTheMonthsRowsAndDeletesOne() {
        Activity list = open(R.id.menu_item_transactions, TranListActivity.class);
        View root = list.getWindow().getDecorView();
        // The list loads asynchronously; the cost2 row showing up marks it as filled.
        wp.until(() -> ReportData.row(root, data.cost2.getName()) != null, 20000);
        List<String> shown = ReportData.texts(root);
        assertTrue(shown.toString(), shown.contains(data.income.getDisplayName()));
        assertTrue(shown.toString(), shown.contains(data.cost1.getName()));

        deleteRow(ReportData.row(root, data.cost2.getName()), data.personCost2.getId());
        // get(0) would throw if cost1's transactions had gone too, so this checks that the delete
        // removed only cost2's.
        assertNotNull(ReportData.transactions(3, data.personCost1.getId()).get(0));
    }
}
