/*
 * Checks the transaction lists opened for one item from its workplace page. `ReportData`, built
 * before each test, picks a person's account and books 300 in from an income and 120 and 80 out to
 * two costs. Each test opens one item's list through the item's menu, waits for the header amount,
 * and then checks names, rows, editing or deletion. `opened` waits for the target activity and
 * lets its loads run before any views are read.
 */
package com.meldeza.pf.activity.reports;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.meldeza.common.base.Date;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.activity.reports.transact.AccountTranListActivity;
import com.meldeza.pf.activity.reports.transact.CostTranListActivity;
import com.meldeza.pf.activity.reports.transact.CreditTranListActivity;
import com.meldeza.pf.activity.reports.transact.IncomeTranListActivity;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.CreditType;
import com.meldeza.pf.data.controller.modules.CreditModule;
import com.meldeza.pf.data.tokens.CreditEditToken;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * One item's transactions, opened from the item on its workplace page: the income's, the
 * account's, the cost's and the credit's lists with their headers; rows open the transaction for
 * editing and a long press deletes one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ItemTranListsTest {
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    private Host host;
    private WorkplaceDriver wp;
    private ReportData data;

    @Before
    public void start() {
        host = app.host();
        wp = new WorkplaceDriver(host);
        // Booking happens in the `ReportData` constructor, so every test starts with its three
        // transactions already stored.
        data = new ReportData(wp);
    }

    private Activity opened(Class<? extends Activity> screen) {
        wp.until(() -> screen.isInstance(host.current()), 20000);
        // The extra pause after the activity appears gives its lists time to load before rows are
        // searched.
        wp.pass(1500);
        return host.current();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void incomeListShowsFactAndPlanAndDeletesATransaction() {
        wp.open(R.id.btn_incomes);
        wp.itemMenu(data.income.getId().toString(), R.id.btn_detail);
        Activity list = opened(IncomeTranListActivity.class);
        // The header's first amount is the 300 booked from the income, formatted the way the
        // reports show money; the second shows 50000, which `ReportData` does not book.
        wp.until(() -> text(list, R.id.amount1).equals(ReportData.money("300")), 20000);
        assertEquals(data.income.getDisplayName(), text(list, R.id.item_name));
        assertEquals(ReportData.money("50000"), text(list, R.id.amount2));
        View root = list.getWindow().getDecorView();
        wp.until(() -> ReportData.row(root, data.account.getDisplayName()) != null, 20000);
        // Tapping the account's row opens the transaction editor; `transactionEditor` closes any
        // dialog shown over it, and the editor is dismissed so the list can be used again.
        wp.tap(ReportData.row(root, data.account.getDisplayName()));
        wp.until(() -> ReportData.transactionEditor() != null, 10000);
        ReportData.transactionEditor().dismiss();
        wp.pass(500);

        // Deleting the row removes the only transaction booked to the income, so the income's
        // stored list becomes empty.
        wp.longPress(ReportData.row(root, data.account.getDisplayName()));
        wp.click(R.id.btn_delete);
        wp.until(() -> ReportData.transactions(1, data.income.getId()).isEmpty(), 20000);
    }

    @Test
    public void accountListShowsTheBalanceAndTheAccountsTransactions() {
        wp.open(R.id.btn_accounts);
        wp.itemMenu(data.account.getId().toString(), R.id.btn_detail);
        Activity list = opened(AccountTranListActivity.class);
        // The account's balance is 300 in minus 120 and 80 out, which is 100.
        wp.until(() -> text(list, R.id.amount1).equals(ReportData.money("100")), 20000);
        View root = list.getWindow().getDecorView();
        // The second cost's row signals that the list has loaded; the shown texts must then
        // include the first cost and the income too.
        wp.until(() -> ReportData.row(root, data.cost2.getName()) != null, 20000);
        List<String> shown = ReportData.texts(root);
        assertTrue(shown.toString(), shown.contains(data.cost1.getName()));
        assertTrue(shown.toString(), shown.contains(data.income.getDisplayName()));
    }

    @Test
    public void costListShowsTheCostsFactAndPlan() {
        wp.open(R.id.btn_costs);
        // The cost is reached by opening its group's cell, then long-pressing the first cost's
        // icon for its menu.
        wp.until(() -> wp.costCell(data.group.getId()) != null, 10000);
        wp.tap(wp.costCell(data.group.getId()).findViewById(R.id.icon));
        wp.until(() -> wp.costCell(data.cost1.getId()) != null, 10000);
        wp.longPress(wp.costCell(data.cost1.getId()).findViewById(R.id.icon));
        wp.click(R.id.btn_detail);
        Activity list = opened(CostTranListActivity.class);
        // The header shows the first cost's 120, the cost's name and its group's name.
        wp.until(() -> text(list, R.id.amount1).equals(ReportData.money("120")), 20000);
        assertEquals(data.cost1.getName(), text(list, R.id.item_name));
        assertEquals(data.group.getName(), text(list, R.id.item_name2));
        View root = list.getWindow().getDecorView();
        wp.until(() -> ReportData.row(root, data.account.getDisplayName()) != null, 20000);
    }

    @Test
    public void creditListShowsItsPayments() {
        // A credit of the first credit type is created, given the person as owner, and saved with
        // the calendar from its edit model.
        CreditType type = WorkplaceDriver.list(new CreditModule(data.controller).getCreditTypes()).get(0);
        Credit credit = WorkplaceDriver.get(data.controller.createCredit(type));
        credit.setOwnerId(WorkplaceDriver.person("Alex"));
        data.controller.addCredit(new CreditEditToken(credit,
                WorkplaceDriver.get(new CreditModule(data.controller).getCreditEditModel(credit)).getCalendar()));
        wp.until(() -> !WorkplaceDriver.get(new CreditModule(data.controller).getCreditViewModel()).getCredits().isEmpty(), 10000);
        Credit saved = WorkplaceDriver.get(new CreditModule(data.controller).getCreditViewModel()).getCredits().get(0);
        // A payment of 250 is booked to the saved credit today through `ReportData`'s account, and
        // the credit list's header must then show 250.
        data.book(4, saved.getId(), 1, "250", Date.today());
        wp.until(() -> ReportData.transactions(4, saved.getId()).size() == 1, 10000);

        wp.menu(R.id.menu_item_credits_list);
        wp.until(() -> wp.cell(saved.getId().toString()) != null, 10000);
        wp.itemMenu(saved.getId().toString(), R.id.btn_detail);
        Activity list = opened(CreditTranListActivity.class);
        wp.until(() -> text(list, R.id.amount1).equals(ReportData.money("250")), 20000);
        View root = list.getWindow().getDecorView();
        wp.until(() -> ReportData.row(root, data.account.getDisplayName()) != null, 20000);
    }
}
