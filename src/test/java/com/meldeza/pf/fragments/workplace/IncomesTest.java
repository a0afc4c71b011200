/*
 * Drives the incomes page of a running app, opened by start() before each test, and checks results
 * through the controller. Incomes are read from a fresh IncomeModule view model on each call, so
 * until conditions see later changes. Edit and hide tests act on the first income from the setup.
 * The delete tests first book one transaction from that income, then check hard delete (income and
 * transactions gone) against soft delete (status "D", transaction kept).
 */
package com.meldeza.pf.fragments.workplace;

import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.EditText;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.AccountModule;
import com.meldeza.pf.data.controller.modules.IncomeModule;
import com.meldeza.pf.dialogs.edit.income.IncomeEditDialog;
import com.meldeza.pf.dialogs.workflow.create.CreateIncomeDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The incomes page of the workplace: create, edit, hide, restore, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IncomesTest {
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    private Host host;
    private WorkplaceDriver wp;
    private MainContentController controller;

    @Before
    public void start() throws Exception {
        host = app.host();
        wp = new WorkplaceDriver(host);
        controller = App.getInstance().getController();
        wp.open(R.id.btn_incomes);
    }

    private List<Income> incomes() {
        // A new IncomeModule is built on each call, so polled conditions read the current list.
        return WorkplaceDriver.get(new IncomeModule(controller).getIncomeViewModel()).getIncomes();
    }

    private Income income(UUID id) {
        return WorkplaceDriver.get(controller.getIncome(id));
    }

    /**
     * Returns the first income with the exact name. If none matches, it fails with the whole list
     * in the message.
     */
    private Income named(String name) {
        for (Income income : incomes()) {
            if (income.getName().equals(name)) {
                return income;
            }
        }
        throw new AssertionError("no income " + name + " in " + incomes());
    }

    /** The income the setup made, with some money booked from it to an account. */
    private Income incomeWithTransaction() {
        Income income = incomes().get(0);
        Account account = WorkplaceDriver.list(new AccountModule(controller).getAccounts()).get(0);
        BigDecimal value = new BigDecimal("300");
        // Books 300 between the first account and the first income, with the same amount in all
        // three value slots. The 1 here is the code passed to WorkplaceDriver.transactions to find
        // it.
        controller.addTransaction(new Transaction(null, Date.today(), account.getId(), 1, income.getId(), 2,
                account.getCurId(), income.getCurId(), value, value, value));
        wp.until(() -> !WorkplaceDriver.transactions(1, income.getId()).isEmpty(), 10000);
        return income;
    }

    @Test
    public void create() throws Exception {
        int before = incomes().size();
        wp.activity().findViewById(R.id.fab_new_item).performClick();
        wp.until(() -> wp.dialog() instanceof CreateIncomeDialog && wp.dialog().isShowing(), 10000);
        ViewPager pager = wp.dialog().findViewById(R.id.pager);
        // Pager page 0 picks the owner and page 1 picks the income kind. The typed amount and
        // btn_complete then finish the dialog.
        wp.pickItem((AbsListView) pager.getChildAt(0), "Alex");
        wp.pickItem((AbsListView) pager.getChildAt(1), "Bonus");
        wp.type("2000");
        wp.click(R.id.btn_complete);
        // Waits for exactly one more income than before, then finds it by the picked name.
        wp.until(() -> incomes().size() == before + 1, 10000);
        Income bonus = named("Bonus");
        assertEquals(WorkplaceDriver.person("Alex"), bonus.getOwnerId());
        wp.until(() -> wp.cell(bonus.getId().toString()) != null, 10000);
    }

    @Test
    public void edit() throws Exception {
        Income income = incomes().get(0);
        // Edit is reached through the item's menu, selected by the income id's string form.
        wp.itemMenu(income.getId().toString(), R.id.btn_edit);
        wp.until(() -> wp.dialog() instanceof IncomeEditDialog, 10000);
        IncomeEditDialog editor = (IncomeEditDialog) wp.dialog();
        ((EditText) editor.findViewById(R.id.name)).setText("Wages");
        wp.toolbar(editor, "Public.ToolbarAction.Save");
        wp.until(() -> income(income.getId()).getName().equals("Wages"), 10000);
    }

    @Test
    public void hideAndRestore() throws Exception {
        Income income = incomes().get(0);
        wp.itemMenu(income.getId().toString(), R.id.btn_hide);
        // Selecting hide in the item menu is followed by a press on the button with the same id.
        wp.click(R.id.btn_hide);
        wp.until(() -> "X".equals(income(income.getId()).getHiddenStatus()), 10000);

        // Hidden incomes only get cells back once this switch is on, so the menu lookup below
        // needs it.
        wp.showHidden(R.id.sw_visible_income);
        wp.itemMenu(income.getId().toString(), R.id.btn_visible);
        wp.click(R.id.btn_restore);
        wp.until(() -> "".equals(income(income.getId()).getHiddenStatus()), 10000);
    }

    @Test
    public void deleteHardRemovesTheIncomeAndItsTransactions() throws Exception {
        Income income = incomeWithTransaction();
        wp.itemMenu(income.getId().toString(), R.id.btn_delete);
        // btn_delete_icon is the hard delete, so both the income and the transaction booked by
        // incomeWithTransaction must be gone.
        wp.click(R.id.btn_delete_icon);
        wp.until(() -> income(income.getId()) == null, 20000);
        assertTrue(WorkplaceDriver.transactions(1, income.getId()).isEmpty());
    }

    @Test
    public void deleteSoftEndsTheIncomeAndKeepsItsTransactions() throws Exception {
        Income income = incomeWithTransaction();
        wp.itemMenu(income.getId().toString(), R.id.btn_delete);
        wp.click(R.id.btn_hide_icon);
        wp.until(() -> "D".equals(income(income.getId()).getHiddenStatus()), 20000);
        // Soft delete keeps the one transaction booked by incomeWithTransaction.
        assertEquals(1, WorkplaceDriver.transactions(1, income.getId()).size());
    }
}
