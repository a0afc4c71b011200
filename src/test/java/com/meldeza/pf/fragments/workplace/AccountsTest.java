/*
 * Drives the accounts page of the workplace through WorkplaceDriver, and checks the outcome in the
 * stored data read through the controller and its modules. start opens the accounts page. The
 * helpers list accounts, find one by name, and read an account's balance on today's date or its
 * transactions. Several tests first book an income with bookIncome, so the account already has a
 * transaction. Each test then waits on stored state, such as a name, a hidden status or a
 * correction transaction, rather than on the screen alone.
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
import com.meldeza.pf.data.controller.plugins.FinancePlugin;
import com.meldeza.pf.dialogs.KeyboardDialog;
import com.meldeza.pf.dialogs.bottom.BottomDialog;
import com.meldeza.pf.dialogs.edit.account.AccountEditDialog;
import com.meldeza.pf.dialogs.workflow.create.CreateAccountDialog;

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

import rx.Single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The accounts page of the workplace: create, edit, hide, restore, delete, and their rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountsTest {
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
        // Every test starts on the accounts page, opened from its workplace button.
        wp.open(R.id.btn_accounts);
    }

    private List<Account> accounts() {
        return WorkplaceDriver.list(new AccountModule(controller).getAccounts());
    }

    private Account account(UUID id) {
        // Gives null once the account is gone, which the hard-delete test waits for.
        return WorkplaceDriver.get(controller.getAccount(id));
    }

    private BigDecimal balance(Account account) {
        // The balance is taken on today's date, so a balance set today and entries booked today
        // both count in it.
        return WorkplaceDriver.get(Single.fromCallable(() -> new FinancePlugin(controller).getBalanceOnDate(account.getId(), Date.today())));
    }

    private Account named(String name) {
        for (Account account : accounts()) {
            if (account.getName().equals(name)) {
                return account;
            }
        }
        // With no match, the error lists every account, to show what names were there.
        throw new AssertionError("no account " + name + " in " + accounts());
    }

    @Test
    public void create() throws Exception {
        int before = accounts().size();
        // The floating new-item button opens the create dialog; its pager shows the owner list
        // first and the account list second.
        wp.activity().findViewById(R.id.fab_new_item).performClick();
        wp.until(() -> wp.dialog() instanceof CreateAccountDialog && wp.dialog().isShowing(), 10000);
        ViewPager pager = wp.dialog().findViewById(R.id.pager);
        wp.pickItem((AbsListView) pager.getChildAt(0), "Alex");
        wp.pickItem((AbsListView) pager.getChildAt(1), "Deposit");
        // The typed amount becomes the opening balance, checked below as 1500.
        wp.type("1500");
        wp.click(R.id.btn_complete);
        wp.until(() -> accounts().size() == before + 1, 10000);
        Account deposit = named("Deposit");
        assertEquals(WorkplaceDriver.person("Alex"), deposit.getOwnerId());
        // compareTo is used instead of equals, so 1500 and 1500.00 count as the same amount.
        assertEquals(0, new BigDecimal("1500").compareTo(balance(deposit)));
        // The page must also show a cell keyed by the new account's id.
        wp.until(() -> wp.cell(deposit.getId().toString()) != null, 10000);
    }

    private List<Transaction> transactions(Account account) {
        return WorkplaceDriver.transactions(2, account.getId());
    }

    /** Books income on the account, as the transaction editor does when the user saves it. */
    private void bookIncome(Account account, String amount) {
        // The first income from the module's view model is used as the source of the booking.
        Income income = WorkplaceDriver.get(new IncomeModule(controller).getIncomeViewModel()).getIncomes().get(0);
        BigDecimal value = new BigDecimal(amount);
        controller.addTransaction(new Transaction(null, Date.today(), account.getId(), 1, income.getId(), 2,
                account.getCurId(), income.getCurId(), value, value, value));
        // Waits until the transaction is stored, so the edit or delete that follows sees an
        // account with a transaction.
        wp.until(() -> !transactions(account).isEmpty(), 10000);
    }

    /** Long-press Edit, new name and balance (balance field, keyboard dialog), toolbar Save. */
    private void edit(Account account, String name, String balance) {
        wp.itemMenu(account.getId().toString(), R.id.btn_edit);
        wp.until(() -> wp.dialog() instanceof AccountEditDialog, 10000);
        AccountEditDialog editor = (AccountEditDialog) wp.dialog();
        ((EditText) editor.findViewById(R.id.name)).setText(name);
        // The balance field opens a keyboard dialog; CE clears its current figure before the new
        // one is typed.
        wp.click(R.id.balance);
        wp.until(() -> wp.dialog() instanceof KeyboardDialog, 10000);
        wp.click(R.id.btn_ce);
        wp.type(balance);
        wp.click(R.id.btn_ok);
        wp.until(() -> !wp.dialog().isShowing(), 10000);
        // Save is the editor's toolbar action, used only after the keyboard dialog has closed and
        // the editor is in front again.
        wp.toolbar(editor, "Public.ToolbarAction.Save");
    }

    @Test
    public void editWithoutTransactionsReplacesTheBalance() throws Exception {
        Account cash = named("Cash");
        edit(cash, "Wallet", "700");
        wp.until(() -> account(cash.getId()).getName().equals("Wallet"), 10000);
        assertEquals(0, new BigDecimal("700").compareTo(balance(cash)));
        assertTrue(transactions(cash).isEmpty());
    }

    @Test
    public void editWithTransactionsBooksTheCorrection() throws Exception {
        Account cash = named("Cash");
        bookIncome(cash, "1000");
        edit(cash, "Cash", "700");
        // 1000 booked and 700 asked for: the income plus one correction make two transactions, and
        // the correction is the one typed CM.
        wp.until(() -> transactions(cash).size() == 2, 10000);
        Transaction correction = transactions(cash).stream()
                .filter(t -> "CM".equals(t.getTranType())).findFirst().orElse(null);
        assertNotNull(correction);
        assertEquals(0, new BigDecimal("700").compareTo(balance(cash)));
    }

    @Test
    public void hideAndRestore() throws Exception {
        Account cash = named("Cash");
        wp.itemMenu(cash.getId().toString(), R.id.btn_hide);
        // The same id is clicked a second time, in the view the menu entry opens.
        wp.click(R.id.btn_hide);
        // Status X marks the account hidden; the restore below sets it back to an empty string.
        wp.until(() -> "X".equals(account(cash.getId()).getHiddenStatus()), 10000);

        // The switch shows hidden accounts, so the hidden account's cell can be found.
        wp.showHidden(R.id.sw_visible_account);
        wp.itemMenu(cash.getId().toString(), R.id.btn_visible);
        wp.click(R.id.btn_restore);
        wp.until(() -> "".equals(account(cash.getId()).getHiddenStatus()), 10000);
        // a restored account counts in the total balance again
        assertTrue(account(cash.getId()).isIncludeToBalance());
    }

    @Test
    public void restoreIsRefusedWhileTheOwnerIsHidden() throws Exception {
        Account card = named("Bank card");
        bookIncome(card, "250");
        // Soft-deleting the owner marks the account D, the same status a soft-deleted account gets
        // in the last test.
        controller.delPersonSoft(card.getOwnerId());
        wp.until(() -> "D".equals(account(card.getId()).getHiddenStatus()), 20000);

        wp.showHidden(R.id.sw_visible_account);
        wp.itemMenu(card.getId().toString(), R.id.btn_restore);
        // The restore entry brings up a bottom dialog; two seconds later the status must still be
        // D.
        assertTrue(wp.dialog() instanceof BottomDialog);
        wp.pass(2000);
        assertEquals("D", account(card.getId()).getHiddenStatus());
    }

    @Test
    public void deleteHardRemovesTheAccount() throws Exception {
        Account card = named("Bank card");
        bookIncome(card, "250");
        wp.itemMenu(card.getId().toString(), R.id.btn_delete);
        wp.click(R.id.btn_delete_icon);
        wp.until(() -> account(card.getId()) == null, 20000);
        // The account's transactions go with it, and its cell must also leave the page.
        assertTrue(transactions(card).isEmpty());
        wp.until(() -> wp.cell(card.getId().toString()) == null, 10000);
    }

    @Test
    public void deleteSoftClosesTheAccountWithAZeroingTransaction() throws Exception {
        Account card = named("Bank card");
        bookIncome(card, "250");
        wp.itemMenu(card.getId().toString(), R.id.btn_delete);
        wp.click(R.id.btn_hide_icon);
        wp.until(() -> "D".equals(account(card.getId()).getHiddenStatus()), 20000);
        // Soft delete keeps the account marked D and books a CCA transaction, which brings the 250
        // balance down to zero.
        assertTrue(transactions(card).stream().anyMatch(t -> "CCA".equals(t.getTranType())));
        assertEquals(0, BigDecimal.ZERO.compareTo(balance(card)));
    }
}
