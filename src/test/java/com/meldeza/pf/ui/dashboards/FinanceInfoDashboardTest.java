/*
 * Checks the main screen's finance dashboard against bookings made through Book. The incomes,
 * costs, credits and balance figures are compared as text in the base-currency format, and the
 * chart's private incomes and costs totals are read by reflection. The first test books and
 * relaunches the main activity, then checks the figures and the tap into the analysis report. The
 * second test books on the running screen and checks that the same activity updates.
 */
package com.meldeza.pf.ui.dashboards;

import android.app.Activity;
import android.widget.TextView;

import com.meldeza.common.base.Date;
import com.meldeza.pf.Book;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.activity.MainActivity;
import com.meldeza.pf.activity.reports.bi.ComplexAnalyzeReportActivity;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;
import com.meldeza.pf.helpers.FormatHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.Format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The dashboard on the main screen: this month's figures and chart; a tap opens the analysis. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FinanceInfoDashboardTest {
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();

    /**
     * Reads the text a TextView shows; a missing view or a view of another type ends in an
     * exception.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The chart keeps its totals in private fields, so they are read by reflection; a renamed
     * field makes getDeclaredField throw.
     */
    private static BigDecimal chart(FinanceChart chart, String field) throws Exception {
        Field value = FinanceChart.class.getDeclaredField(field);
        value.setAccessible(true);
        return (BigDecimal) value.get(chart);
    }

    @Test
    public void showsThisMonthsFiguresAndOpensTheAnalysis() throws Exception {
        Host host = app.host();
        WorkplaceDriver wp = new WorkplaceDriver(host);
        Date firstDay = Date.today().firstDayOfMonth();
        Book.income(firstDay, "2000");
        Book.cost(Date.today(), "300");
        // Last month's cost is not this month's.
        Book.cost(firstDay.addMonth(-1), "50");
        // Waits until all three bookings are stored, counting from two months back to tomorrow so
        // that last month's cost is included.
        wp.until(() -> Book.count(firstDay.addMonth(-2), Date.today().next()) == 3, 20000);
        Activity before = host.current();
        // The main screen is launched again so it is built from the stored data; the wait requires
        // a new activity instance, not the earlier one.
        host.launch();
        wp.until(() -> host.current() instanceof MainActivity && host.current() != before, 30000);
        wp.pass(1000);

        Activity main = host.current();
        Format amount = FormatHelper.get("BaseCurrencyFormat");
        // The balance of 1650 is 2000 income minus 300 this month minus 50 last month, so it
        // counts last month's cost, while costs_amount shows only the 300.
        assertEquals(amount.format(new BigDecimal("1650")), text(main, R.id.balance_amount));
        assertEquals(amount.format(new BigDecimal("2000")), text(main, R.id.incomes_amount));
        assertEquals(amount.format(new BigDecimal("300")), text(main, R.id.costs_amount));
        // No credits were booked, so the credits figure is zero.
        assertEquals(amount.format(BigDecimal.ZERO), text(main, R.id.credits_amount));
        FinanceChart chart = main.findViewById(R.id.chart);
        // compareTo is used because the chart's BigDecimal may carry a different scale from 2000.
        assertEquals(0, new BigDecimal("2000").compareTo(chart(chart, "incomes")));
        assertEquals(0, new BigDecimal("300").compareTo(chart(chart, "costs")));

        // Tapping the dashboard opens the analysis report, which the wait checks by type.
        main.findViewById(R.id.finance_dashboard).performClick();
        wp.until(() -> host.current() instanceof ComplexAnalyzeReportActivity, 20000);
    }
    @Test
    public void bookingsChangeTheFiguresWithoutARestart() {
        Host host = app.host();
        WorkplaceDriver wp = new WorkplaceDriver(host);
        Activity main = host.current();
        Format amount = FormatHelper.get("BaseCurrencyFormat");
        // The figures are first awaited at zero income, so the later changes can be traced to the
        // bookings below.
        wp.until(() -> amount.format(BigDecimal.ZERO).equals(text(main, R.id.incomes_amount)), 20000);
        Book.income(Date.today(), "1845");
        Book.cost(Date.today(), "37.80");
        // 1845 income minus 37.80 cost gives a balance of 1807.20; all three strings must match at
        // once.
        wp.until(() -> amount.format(new BigDecimal("1845")).equals(text(main, R.id.incomes_amount))
                && amount.format(new BigDecimal("37.80")).equals(text(main, R.id.costs_amount))
                && amount.format(new BigDecimal("1807.20")).equals(text(main, R.id.balance_amount)), 20000);
        // The activity is unchanged, so the figures were updated in place without a relaunch.
        assertSame(main, host.current());
    }
}
