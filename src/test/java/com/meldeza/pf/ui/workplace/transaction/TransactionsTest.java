package com.meldeza.pf.ui.workplace.transaction;

import android.view.View;
import android.widget.ListView;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.HelpPreferences;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.CreditType;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.modules.CostModule;
import com.meldeza.pf.data.controller.modules.CreditModule;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.data.controller.plugins.BillingPlugin;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.data.tokens.CreditEditToken;
import com.meldeza.pf.dialogs.finance.CreditAction1Dialog;
import com.meldeza.pf.dialogs.finance.cost.ChoosePersonCostDialog;
import com.meldeza.pf.dialogs.help.TransCostHelpTutorialDialog;
import com.meldeza.pf.dialogs.payment.PaymentBuySubsDialog;
import com.meldeza.pf.dialogs.payment.PaymentTrialFBDialog;
import com.meldeza.pf.ui.workplace.costs.ChoosePersonCostView;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.AccountModule;
import com.meldeza.pf.data.controller.modules.IncomeModule;
import com.meldeza.pf.data.controller.plugins.FinancePlugin;
import com.meldeza.pf.dialogs.finance.account.PersonaAccountListDialog;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import rx.Single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Recording transactions on the workplace: every path into the editor, its dialogs and its rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TransactionsTest {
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
    }

    private List<Account> accounts() {
        return WorkplaceDriver.list(new AccountModule(controller).getAccounts());
    }

    private BigDecimal balance(UUID accountId) {
        return WorkplaceDriver.get(Single.fromCallable(() -> new FinancePlugin(controller).getBalanceOnDate(accountId, Date.today())));
    }

    private TransactionView editor() {
        List<TransactionView> shown = new ArrayList<>();
        WorkplaceDriver.collect(wp.activity().getWindow().getDecorView(), TransactionView.class, shown);
        shown.removeIf(v -> !v.isShown());
        return shown.isEmpty() ? null : shown.get(0);
    }

    /** Types the amount on the editor's keyboard and presses the complete button. */
    private void complete(String digits) {
        TransactionView editor = editor();
        for (char c : digits.toCharArray()) {
            int id = wp.activity().getResources().getIdentifier("btn" + c, "id", wp.activity().getPackageName());
            editor.findViewById(R.id.keyboard).findViewById(id).performClick();
            wp.pass(200);
        }
        editor.findViewById(R.id.btn_complete).performClick();
        wp.pass(1500);
    }

    private Income income() {
        Income income = WorkplaceDriver.get(new IncomeModule(controller).getIncomeViewModel()).getIncomes().get(0);
        wp.until(() -> wp.cell(income.getId().toString()) != null, 10000);
        return income;
    }

    /** Books income on the account through the controller, as a saved editor does. */
    private void bookIncome(Account account, String amount) {
        Income income = WorkplaceDriver.get(new IncomeModule(controller).getIncomeViewModel()).getIncomes().get(0);
        BigDecimal value = new BigDecimal(amount);
        controller.addTransaction(new Transaction(null, Date.today(), account.getId(), 1, income.getId(), 2,
                account.getCurId(), income.getCurId(), value, value, value));
        wp.until(() -> balance(account.getId()).compareTo(value) == 0, 10000);
    }

    /** The income page's "to an account" panel, the drop target in move-icon mode. */
    private View incomePanel() {
        return WorkplaceDriver.find(wp.activity().getWindow().getDecorView(),
                v -> v.getClass().getSimpleName().equals("IncomeAccountPanel"));
    }

    /** Turns move-icon mode on as the settings screen's switch does. */
    private void moveIconMode() {
        new SettingsModule(controller).setEnableSaveTransactByMoveIcon(true);
        AppBus.send(BusEvent.obtain("UserChangeSaveTranType"));
        wp.pass(500);
    }

    /** The editor's first-transaction tutorial counts as seen (the income test goes through it). */
    private void editorHelpShown() {
        new HelpPreferences(App.getInstance()).setTranCostHelpShown(true);
    }

    private void setTrialBy(Date date) {
        IRepository repository = new AbsPlugin(controller) {
            IRepository repository() {
                return mContentControllerParams.getRepository();
            }
        }.repository();
        repository.setDateParameter(ContentControllerParams.PARAMETER_SUBS_TRIAL_BY_DATE, date);
    }

    /** Picks the account with the given name in the account list dialog on top. */
    private void pickAccount(String name) {
        wp.until(() -> wp.dialog() instanceof PersonaAccountListDialog && wp.dialog().isShowing()
                && ((ListView) wp.dialog().findViewById(R.id.account_list)).getChildCount() > 0, 10000);
        wp.pickItem((ListView) wp.dialog().findViewById(R.id.account_list), name);
    }

    private Account account(String name) {
        return accounts().stream().filter(a -> a.getName().equals(name)).findFirst().get();
    }

    @Test
    public void incomeTappedIntoTheEditorRaisesTheAccountBalance() throws Exception {
        wp.open(R.id.btn_incomes);
        Income income = income();
        Account cash = account("Cash");
        BigDecimal before = balance(cash.getId());
        wp.tap(wp.cell(income.getId().toString()).findViewById(R.id.icon));
        wp.until(() -> editor() != null, 10000);
        // The first transaction's tutorial; when it goes, the account list opens.
        wp.until(() -> wp.dialog() instanceof TransCostHelpTutorialDialog && wp.dialog().isShowing(), 10000);
        wp.dialog().dismiss();
        pickAccount("Cash");
        complete("1200");
        wp.until(() -> balance(cash.getId()).compareTo(before.add(new BigDecimal("1200"))) == 0, 10000);
    }

    @Test
    public void incomeDraggedOntoAnAccountInMoveIconMode() throws Exception {
        moveIconMode();
        new HelpPreferences(App.getInstance()).setIncomeHelpShown(true);
        wp.open(R.id.btn_incomes);
        Income income = income();
        Account card = account("Bank card");
        BigDecimal before = balance(card.getId());
        editorHelpShown();
        wp.drag(wp.cell(income.getId().toString()).findViewById(R.id.icon), incomePanel(), "DragIncomeIcon", income.getId().toString());
        wp.until(() -> editor() != null, 10000);
        editor().findViewById(R.id.item_in).performClick();
        pickAccount("Bank card");
        complete("300");
        wp.until(() -> balance(card.getId()).compareTo(before.add(new BigDecimal("300"))) == 0, 10000);
    }

    @Test
    public void accountDraggedOntoAnotherMovesTheMoney() throws Exception {
        editorHelpShown();
        Account cash = account("Cash");
        Account card = account("Bank card");
        bookIncome(cash, "1000");
        wp.open(R.id.btn_accounts);
        wp.until(() -> wp.cell(card.getId().toString()) != null, 10000);
        wp.drag(wp.cell(cash.getId().toString()).findViewById(R.id.icon), wp.cell(card.getId().toString()), "DragAccountIcon", cash.getId().toString());
        wp.until(() -> editor() != null, 10000);
        complete("250");
        wp.until(() -> balance(card.getId()).compareTo(new BigDecimal("250")) == 0, 10000);
        assertEquals(0, new BigDecimal("750").compareTo(balance(cash.getId())));
    }

    @Test
    public void accountTappedOpensATransferToIt() throws Exception {
        editorHelpShown();
        Account cash = account("Cash");
        Account card = account("Bank card");
        bookIncome(cash, "1000");
        wp.open(R.id.btn_accounts);
        wp.until(() -> wp.cell(card.getId().toString()) != null, 10000);
        wp.tap(wp.cell(card.getId().toString()).findViewById(R.id.icon));
        wp.until(() -> editor() != null, 10000);
        editor().findViewById(R.id.item_out).performClick();
        pickAccount("Cash");
        complete("100");
        wp.until(() -> balance(card.getId()).compareTo(new BigDecimal("100")) == 0, 10000);
        assertEquals(0, new BigDecimal("900").compareTo(balance(cash.getId())));
    }

    /** Opens the first cost group's second level and returns its first cost. */
    private Cost firstCost() {
        wp.open(R.id.btn_costs);
        CostModule costs = new CostModule(controller);
        CostGroup group = WorkplaceDriver.get(costs.getCostViewModel()).getCostGroups().get(0);
        wp.until(() -> wp.costCell(group.getId()) != null, 10000);
        wp.tap(wp.costCell(group.getId()).findViewById(R.id.icon));
        List<Cost> list = WorkplaceDriver.list(costs.getActiveCostByCostGroup(group.getId(), Date.today()));
        list.sort(Comparator.comparingInt(Cost::getSort1));
        wp.until(() -> wp.costCell(list.get(0).getId()) != null, 10000);
        return list.get(0);
    }

    /** Taps the cost and, when its persons are asked for, picks the given person. */
    private void tapCost(Cost cost, String person) {
        wp.tap(wp.costCell(cost.getId()).findViewById(R.id.icon));
        wp.pass(1000);
        if (wp.dialog() instanceof ChoosePersonCostDialog && wp.dialog().isShowing()) {
            View row = WorkplaceDriver.find(wp.dialog().getWindow().getDecorView(), v -> v instanceof ChoosePersonCostView.PersonRow
                    && ((ChoosePersonCostView.PersonRow) v).getPersonName().equals(person));
            row.performClick();
            wp.pass(1000);
        }
    }

    private List<Transaction> costTransactions(Account account) {
        List<Transaction> list = WorkplaceDriver.transactions(2, account.getId());
        list.removeIf(t -> t.getParObjType() != 3);
        return list;
    }

    @Test
    public void costTappedInTheTrialIsStored() throws Exception {
        editorHelpShown();
        Account cash = account("Cash");
        bookIncome(cash, "1000");
        Cost cost = firstCost();
        tapCost(cost, "Alex");
        wp.until(() -> editor() != null, 10000);
        editor().findViewById(R.id.item_out).performClick();
        pickAccount("Cash");
        complete("45");
        wp.until(() -> balance(cash.getId()).compareTo(new BigDecimal("955")) == 0, 10000);
        assertEquals(1, costTransactions(cash).size());
    }

    @Test
    public void costUnpaidAsksToBuyAndStoresNothing() throws Exception {
        setTrialBy(Date.yesterday());
        Cost cost = firstCost();
        tapCost(cost, "Alex");
        wp.until(() -> wp.dialog() instanceof PaymentTrialFBDialog && wp.dialog().isShowing(), 10000);
        assertNull(editor());
        wp.dialog().dismiss();
        wp.pass(500);
        tapCost(cost, "Alex");
        wp.until(() -> wp.dialog() instanceof PaymentBuySubsDialog && wp.dialog().isShowing(), 10000);
        wp.click(R.id.btn_cancel);
        assertNull(editor());
        assertTrue(costTransactions(account("Cash")).isEmpty());
    }

    @Test
    public void costDraggedOntoAPersonWhenPaid() throws Exception {
        editorHelpShown();
        setTrialBy(Date.yesterday());
        // Paid: set by the test alone, as the billing stand-in answers unpaid.
        new BillingPlugin(controller).setHasActiveSubscription(true);
        moveIconMode();
        new HelpPreferences(App.getInstance()).setCostHelpShown(true);
        Account cash = account("Cash");
        bookIncome(cash, "1000");
        Cost cost = firstCost();
        View person = WorkplaceDriver.find(wp.activity().getWindow().getDecorView(), v -> v.isShown()
                && v.getClass().getName().contains("PersonPanel$PersonIcon"));
        wp.drag(wp.costCell(cost.getId()).findViewById(R.id.icon), person, "DragCostIcon", cost.getId().toString());
        wp.until(() -> editor() != null, 10000);
        editor().findViewById(R.id.item_out).performClick();
        pickAccount("Cash");
        complete("30");
        wp.until(() -> costTransactions(cash).size() == 1, 10000);
        assertEquals(0, new BigDecimal("970").compareTo(balance(cash.getId())));
    }

    @Test
    public void creditTappedPaysFromTheAccount() throws Exception {
        editorHelpShown();
        Account cash = account("Cash");
        bookIncome(cash, "1000");
        CreditType type = WorkplaceDriver.list(new CreditModule(controller).getCreditTypes()).get(0);
        Credit credit = WorkplaceDriver.get(controller.createCredit(type));
        credit.setOwnerId(WorkplaceDriver.person("Alex"));
        controller.addCredit(new CreditEditToken(credit,
                WorkplaceDriver.get(new CreditModule(controller).getCreditEditModel(credit)).getCalendar()));
        wp.menu(R.id.menu_item_credits_list);
        wp.until(() -> !WorkplaceDriver.get(new CreditModule(controller).getCreditViewModel()).getCredits().isEmpty(), 10000);
        Credit saved = WorkplaceDriver.get(new CreditModule(controller).getCreditViewModel()).getCredits().get(0);
        wp.until(() -> wp.cell(saved.getId().toString()) != null, 10000);
        wp.tap(wp.cell(saved.getId().toString()).findViewById(R.id.icon));
        wp.until(() -> wp.dialog() instanceof CreditAction1Dialog && wp.dialog().isShowing(), 10000);
        wp.click(R.id.btn_pay_credit);
        wp.until(() -> editor() != null, 10000);
        editor().findViewById(R.id.item_out).performClick();
        pickAccount("Cash");
        complete("200");
        wp.until(() -> WorkplaceDriver.transactions(4, saved.getId()).size() == 1, 10000);
        assertEquals(0, new BigDecimal("800").compareTo(balance(cash.getId())));
    }
}
