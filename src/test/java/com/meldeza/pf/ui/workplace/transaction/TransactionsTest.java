/*
 * Exercises the workplace's transaction editor through the ways of opening it: tapping or dragging
 * incomes, accounts, costs and credits, and pressing rows of the account report. Helpers find the
 * shown TransactionView, in a TransactionDialog when one is on top, type digits on its keyboard
 * and press complete, and pick accounts from the account list dialog. Balances and stored
 * transactions are read back through the controller's modules and plugins. Tests that need the
 * editor straight away mark its tutorial as seen first, and licence tests move the trial end date
 * into the past. Storage is polled because saves finish in the background.
 */
package com.meldeza.pf.ui.workplace.transaction;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.meldeza.common.base.Date;
import com.meldeza.common.ui.datepicker.DatePickerView;
import com.meldeza.pf.App;
import com.meldeza.pf.HelpPreferences;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.activity.reports.transact.AccountTranListActivity;
import com.meldeza.pf.app.CreditType;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.AccountModule;
import com.meldeza.pf.data.controller.modules.CostModule;
import com.meldeza.pf.data.controller.modules.CreditModule;
import com.meldeza.pf.data.controller.modules.IncomeModule;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.controller.modules.TransactionModule;
import com.meldeza.pf.data.controller.plugins.BillingPlugin;
import com.meldeza.pf.data.controller.plugins.FinancePlugin;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.data.tokens.AccountEditToken;
import com.meldeza.pf.data.tokens.CreditEditToken;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.dialogs.DatePickerDialog;
import com.meldeza.pf.dialogs.finance.CreditAction1Dialog;
import com.meldeza.pf.dialogs.finance.account.PersonaAccountListDialog;
import com.meldeza.pf.dialogs.finance.cost.ChoosePersonCostDialog;
import com.meldeza.pf.dialogs.help.TransCostHelpTutorialDialog;
import com.meldeza.pf.dialogs.payment.PaymentBuySubsDialog;
import com.meldeza.pf.dialogs.payment.PaymentTrialFBDialog;
import com.meldeza.pf.dialogs.transaction.CommentDialog;
import com.meldeza.pf.dialogs.transaction.TransactionDialog;
import com.meldeza.pf.dialogs.workflow.cost.GetPersonCostDialog;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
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
    /**
     * A fresh set-up install per test, wrapped around start() by JUnit.
     */
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    /**
     * Host, driver and controller are rebuilt in start() for every test and shared by all helpers.
     */
    private Host host;
    private WorkplaceDriver wp;
    private MainContentController controller;

    @Before
    public void start() throws Exception {
        host = app.host();
        wp = new WorkplaceDriver(host);
        controller = App.getInstance().getController();
    }

    /**
     * Reads the accounts anew on each call, so an account added during a test is found.
     */
    private List<Account> accounts() {
        return WorkplaceDriver.list(new AccountModule(controller).getAccounts());
    }

    /**
     * The balance is computed in a Single for today's date and waited on, so bookings dated
     * earlier, like the three-days-back cost, count.
     */
    private BigDecimal balance(UUID accountId) {
        return WorkplaceDriver.get(Single.fromCallable(() -> new FinancePlugin(controller).getBalanceOnDate(accountId, Date.today())));
    }

    /** The shown transaction editor: in the dialog on top when that is a TransactionDialog, else on the workplace. */
    private TransactionView editor() {
        List<TransactionView> shown = new ArrayList<>();
        // A showing TransactionDialog covers the workplace, so its window is searched; otherwise
        // the activity's window is.
        View root = wp.dialog() instanceof TransactionDialog && wp.dialog().isShowing()
                ? wp.dialog().getWindow().getDecorView() : wp.activity().getWindow().getDecorView();
        WorkplaceDriver.collect(root, TransactionView.class, shown);
        // Editors that are not shown are dropped; returning null when none remains lets tests
        // assert that no editor opened.
        shown.removeIf(v -> !v.isShown());
        return shown.isEmpty() ? null : shown.get(0);
    }

    /** Waits for the editor to show with its transaction loaded. */
    private void editorLoaded() {
        // editor() is called again on each poll because the shown editor can change while it
        // loads.
        wp.until(() -> editor() != null && WorkplaceDriver.loaded(editor()), 10000);
    }

    /** Types the amount on the editor's keyboard and presses the complete button. */
    private void complete(String digits) {
        // Keys are looked up inside the editor's own keyboard, so an editor in a dialog gets the
        // presses. An empty string presses only complete, which the zero-amount test relies on.
        TransactionView editor = editor();
        for (char c : digits.toCharArray()) {
            int id = wp.activity().getResources().getIdentifier("btn" + c, "id", wp.activity().getPackageName());
            editor.findViewById(R.id.keyboard).findViewById(id).performClick();
            wp.pass(200);
        }
        editor.findViewById(R.id.btn_complete).performClick();
        // The 1.5 s pause lets the save or the refusal toast happen before the caller checks.
        wp.pass(1500);
    }

    private Income income() {
        // Takes the first income of the view model, then waits until its cell is on screen so
        // tests can tap it.
        Income income = WorkplaceDriver.get(new IncomeModule(controller).getIncomeViewModel()).getIncomes().get(0);
        wp.until(() -> wp.cell(income.getId().toString()) != null, 10000);
        return income;
    }

    /** Books income on the account through the controller, as a saved editor does. */
    private void bookIncome(Account account, String amount) {
        // The income's currency and the account's currency are both passed, and the same value
        // fills all three amount arguments.
        Income income = WorkplaceDriver.get(new IncomeModule(controller).getIncomeViewModel()).getIncomes().get(0);
        BigDecimal value = new BigDecimal(amount);
        controller.addTransaction(new Transaction(null, Date.today(), account.getId(), 1, income.getId(), 2,
                account.getCurId(), income.getCurId(), value, value, value));
        // Waits until the balance equals the booked value, so callers use it on an account that
        // starts at zero, as the later totals such as 1000 - 250 = 750 assume.
        wp.until(() -> balance(account.getId()).compareTo(value) == 0, 10000);
    }

    /** The income page's "to an account" panel, the drop target in move-icon mode. */
    private View incomePanel() {
        // The panel is matched by simple class name anywhere under the activity's window.
        return WorkplaceDriver.find(wp.activity().getWindow().getDecorView(),
                v -> v.getClass().getSimpleName().equals("IncomeAccountPanel"));
    }

    /** Turns move-icon mode on as the settings screen's switch does. */
    private void moveIconMode() {
        new SettingsModule(controller).setEnableSaveTransactByMoveIcon(true);
        // The setting is saved before the bus event is sent, so screens that react to
        // UserChangeSaveTranType read the new value.
        AppBus.send(BusEvent.obtain("UserChangeSaveTranType"));
        wp.pass(500);
    }

    /** The editor's first-transaction tutorial counts as seen (the income test goes through it). */
    private void editorHelpShown() {
        new HelpPreferences(App.getInstance()).setTranCostHelpShown(true);
    }

    /**
     * Reaches the repository through an anonymous AbsPlugin subclass and sets the trial end date
     * parameter; yesterday makes the install unpaid.
     */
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
        // Waits for the dialog and for list rows, so that pickItem has rows to match by name.
        wp.until(() -> wp.dialog() instanceof PersonaAccountListDialog && wp.dialog().isShowing()
                && ((ListView) wp.dialog().findViewById(R.id.account_list)).getChildCount() > 0, 10000);
        wp.pickItem((ListView) wp.dialog().findViewById(R.id.account_list), name);
    }

    private Account account(String name) {
        // get() throws if no account has the name, so a wrong name fails at once.
        return accounts().stream().filter(a -> a.getName().equals(name)).findFirst().get();
    }

    @Test
    public void incomeTappedIntoTheEditorRaisesTheAccountBalance() throws Exception {
        // This test does not mark the editor tutorial as seen, so the tutorial dialog appears
        // below.
        wp.open(R.id.btn_incomes);
        Income income = income();
        Account cash = account("Cash");
        // The balance before the booking is kept, so the check works whatever Cash held at the
        // start.
        BigDecimal before = balance(cash.getId());
        wp.tap(wp.cell(income.getId().toString()).findViewById(R.id.icon));
        editorLoaded();
        // The first transaction's tutorial; when it goes, the account list opens.
        wp.until(() -> wp.dialog() instanceof TransCostHelpTutorialDialog && wp.dialog().isShowing(), 10000);
        wp.dialog().dismiss();
        pickAccount("Cash");
        complete("1200");
        // The balance must rise by exactly 1200, for example from 0 to 1200.
        wp.until(() -> balance(cash.getId()).compareTo(before.add(new BigDecimal("1200"))) == 0, 10000);
    }

    @Test
    public void incomeDraggedOntoAnAccountInMoveIconMode() throws Exception {
        // Move-icon mode and the income help flag are set before the income page opens.
        moveIconMode();
        new HelpPreferences(App.getInstance()).setIncomeHelpShown(true);
        wp.open(R.id.btn_incomes);
        Income income = income();
        Account card = account("Bank card");
        BigDecimal before = balance(card.getId());
        editorHelpShown();
        // The drag carries the label DragIncomeIcon and the income id as its data, and it is
        // dropped on the income panel.
        wp.drag(wp.cell(income.getId().toString()).findViewById(R.id.icon), incomePanel(), "DragIncomeIcon", income.getId().toString());
        editorLoaded();
        // item_in opens the account list for the receiving side.
        editor().findViewById(R.id.item_in).performClick();
        pickAccount("Bank card");
        complete("300");
        // The card's balance must rise by exactly the 300 typed.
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
        // Dragging Cash's icon onto the card's cell opens the editor; 250 typed then moves from
        // Cash to the card.
        wp.drag(wp.cell(cash.getId().toString()).findViewById(R.id.icon), wp.cell(card.getId().toString()), "DragAccountIcon", cash.getId().toString());
        editorLoaded();
        complete("250");
        wp.until(() -> balance(card.getId()).compareTo(new BigDecimal("250")) == 0, 10000);
        // 1000 - 250 leaves 750 on Cash, which is checked after the card reaches 250.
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
        editorLoaded();
        // Tapping the card fills its side of the transfer; item_out sets the source to Cash.
        editor().findViewById(R.id.item_out).performClick();
        pickAccount("Cash");
        complete("100");
        wp.until(() -> balance(card.getId()).compareTo(new BigDecimal("100")) == 0, 10000);
        // 1000 - 100 leaves 900 on Cash.
        assertEquals(0, new BigDecimal("900").compareTo(balance(cash.getId())));
    }

    /** Opens the first cost group's second level and returns its first cost. */
    private Cost firstCost() {
        // The first cost group's icon is tapped to open its second level, where its costs are
        // shown.
        wp.open(R.id.btn_costs);
        CostModule costs = new CostModule(controller);
        CostGroup group = WorkplaceDriver.get(costs.getCostViewModel()).getCostGroups().get(0);
        wp.until(() -> wp.costCell(group.getId()) != null, 10000);
        wp.tap(wp.costCell(group.getId()).findViewById(R.id.icon));
        List<Cost> list = WorkplaceDriver.list(costs.getActiveCostByCostGroup(group.getId(), Date.today()));
        // The group's active costs are sorted ascending by getSort1, and the lowest is awaited on
        // screen and returned.
        list.sort(Comparator.comparingInt(Cost::getSort1));
        wp.until(() -> wp.costCell(list.get(0).getId()) != null, 10000);
        return list.get(0);
    }

    /** Taps the cost and, when its persons are asked for, picks the given person. */
    private void tapCost(Cost cost, String person) {
        // The dialog that was on top before the tap is remembered, so that a new one can be told
        // apart from it.
        Dialog before = wp.dialog();
        wp.tap(wp.costCell(cost.getId()).findViewById(R.id.icon));
        // the cost's persons to choose from, the editor (one person) or, unpaid, the buy dialogs
        wp.until(() -> editor() != null
                || wp.dialog() != null && wp.dialog() != before && wp.dialog().isShowing(), 10000);
        // The person list appears only for some costs; otherwise the editor or a buy dialog is
        // already up and nothing more is done.
        if (wp.dialog() instanceof ChoosePersonCostDialog && wp.dialog().isShowing()) {
            wp.pickPerson(wp.dialog(), person);
        }
    }

    private List<Transaction> costTransactions(Account account) {
        // Type code 2 transactions on the account, narrowed to parent object type 3; removeIf
        // needs a modifiable list.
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
        editorLoaded();
        editor().findViewById(R.id.item_out).performClick();
        pickAccount("Cash");
        complete("45");
        // 1000 - 45 leaves 955 on Cash, and exactly one matching transaction must exist.
        wp.until(() -> balance(cash.getId()).compareTo(new BigDecimal("955")) == 0, 10000);
        assertEquals(1, costTransactions(cash).size());
    }

    @Test
    public void costUnpaidAsksToBuyAndStoresNothing() throws Exception {
        // With the trial over, the first tap brings PaymentTrialFBDialog; after it is dismissed,
        // the second tap brings PaymentBuySubsDialog.
        setTrialBy(Date.yesterday());
        Cost cost = firstCost();
        tapCost(cost, "Alex");
        wp.until(() -> wp.dialog() instanceof PaymentTrialFBDialog && wp.dialog().isShowing(), 10000);
        // No editor may open while the payment dialog is shown.
        assertNull(editor());
        wp.dialog().dismiss();
        wp.pass(500);
        tapCost(cost, "Alex");
        wp.until(() -> wp.dialog() instanceof PaymentBuySubsDialog && wp.dialog().isShowing(), 10000);
        wp.click(R.id.btn_cancel);
        assertNull(editor());
        // After cancelling, no editor and no transaction on Cash remain.
        assertTrue(costTransactions(account("Cash")).isEmpty());
    }

    @Test
    public void costDraggedOntoAPersonWhenPaid() throws Exception {
        editorHelpShown();
        setTrialBy(Date.yesterday());
        // Paid: set by the test alone, as the billing stand-in answers unpaid.
        new BillingPlugin(controller).setHasActiveSubscription(true);
        // Move-icon mode is turned on after the subscription flag, so the drag path runs on a paid
        // install.
        moveIconMode();
        new HelpPreferences(App.getInstance()).setCostHelpShown(true);
        Account cash = account("Cash");
        bookIncome(cash, "1000");
        Cost cost = firstCost();
        // The drop target is the first shown view whose class name contains
        // PersonPanel$PersonIcon, a person icon on the workplace.
        View person = WorkplaceDriver.find(wp.activity().getWindow().getDecorView(), v -> v.isShown()
                && v.getClass().getName().contains("PersonPanel$PersonIcon"));
        wp.drag(wp.costCell(cost.getId()).findViewById(R.id.icon), person, "DragCostIcon", cost.getId().toString());
        editorLoaded();
        editor().findViewById(R.id.item_out).performClick();
        pickAccount("Cash");
        complete("30");
        wp.until(() -> costTransactions(cash).size() == 1, 10000);
        // One cost transaction is stored, and 1000 - 30 leaves 970 on Cash.
        assertEquals(0, new BigDecimal("970").compareTo(balance(cash.getId())));
    }

    @Test
    public void creditTappedPaysFromTheAccount() throws Exception {
        editorHelpShown();
        Account cash = account("Cash");
        bookIncome(cash, "1000");
        // A credit of the first credit type is created, owned by Alex, and saved with the calendar
        // from its edit model before the credits list opens.
        CreditType type = WorkplaceDriver.list(new CreditModule(controller).getCreditTypes()).get(0);
        Credit credit = WorkplaceDriver.get(controller.createCredit(type));
        credit.setOwnerId(WorkplaceDriver.person("Alex"));
        controller.addCredit(new CreditEditToken(credit,
                WorkplaceDriver.get(new CreditModule(controller).getCreditEditModel(credit)).getCalendar()));
        wp.menu(R.id.menu_item_credits_list);
        wp.until(() -> !WorkplaceDriver.get(new CreditModule(controller).getCreditViewModel()).getCredits().isEmpty(), 10000);
        Credit saved = WorkplaceDriver.get(new CreditModule(controller).getCreditViewModel()).getCredits().get(0);
        // Waits for the saved credit's cell, since the list fills after the data arrives.
        wp.until(() -> wp.cell(saved.getId().toString()) != null, 10000);
        wp.tap(wp.cell(saved.getId().toString()).findViewById(R.id.icon));
        wp.until(() -> wp.dialog() instanceof CreditAction1Dialog && wp.dialog().isShowing(), 10000);
        // The pay button of the credit action dialog opens the editor with the credit as the
        // target.
        wp.click(R.id.btn_pay_credit);
        editorLoaded();
        editor().findViewById(R.id.item_out).performClick();
        pickAccount("Cash");
        complete("200");
        // One type code 4 transaction on the credit, and 1000 - 200 leaves 800 on Cash.
        wp.until(() -> WorkplaceDriver.transactions(4, saved.getId()).size() == 1, 10000);
        assertEquals(0, new BigDecimal("800").compareTo(balance(cash.getId())));
    }

    @Test
    public void editorDialogsSetAccountDefaultCostDateAndNote() throws Exception {
        editorHelpShown();
        Account cash = account("Cash");
        bookIncome(cash, "1000");
        Cost cost = firstCost();
        UUID alex = WorkplaceDriver.person("Alex");
        // The person cost for this cost and Alex is fetched or created first, so its id can serve
        // as the key for reading the default account.
        UUID draftCost = WorkplaceDriver.get(Single.fromCallable(() -> new CostModule(controller).getOrCreatePersonCost(cost.getId(), alex))).getId();
        tapCost(cost, "Alex");
        editorLoaded();
        // The account, kept as the default for this cost by the list's switch.
        editor().findViewById(R.id.item_out).performClick();
        wp.until(() -> wp.dialog() instanceof PersonaAccountListDialog && wp.dialog().isShowing(), 10000);
        ((Switch) wp.dialog().findViewById(R.id.btn_default)).setChecked(true);
        pickAccount("Cash");
        // Polls until the stored default for that person cost is Cash; a missing default maps to a
        // random UUID, so the comparison is false instead of a null value in the Single.
        wp.until(() -> cash.getId().equals(WorkplaceDriver.get(Single.fromCallable(() -> {
            Account account = new TransactionModule(controller).getTransactionDefaultAccount(3, draftCost, 1);
            return account == null ? null : account.getId();
        }).map(id -> id == null ? UUID.randomUUID() : id))), 10000);
        // Another cost, from the cost dialog.
        editor().findViewById(R.id.item_in).performClick();
        wp.until(() -> wp.shown(GetPersonCostDialog.class) != null, 10000);
        Dialog costDialog = wp.shown(GetPersonCostDialog.class);
        ViewPager pager = costDialog.findViewById(R.id.pager);
        AbsListView groups = (AbsListView) pager.getChildAt(0);
        // At least two groups are awaited because the second one, at position 1, is chosen, so the
        // new cost comes from a different group than the tapped one.
        wp.until(() -> groups.getChildCount() > 1, 10000);
        groups.performItemClick(groups.getChildAt(1), 1, 0);
        wp.pass(1000);
        AbsListView costs = (AbsListView) pager.getChildAt(1);
        wp.until(() -> costs.getChildCount() > 0, 10000);
        // The adapter item is read before the click, so its id can be compared with the stored
        // transaction.
        Cost other = (Cost) costs.getAdapter().getItem(0);
        costs.performItemClick(costs.getChildAt(0), 0, 0);
        wp.pickPerson(costDialog, "Alex");
        // The date, three days back, from the calendar.
        Date day = Date.today().prev(3);
        editor().findViewById(R.id.btn_get_date).performClick();
        wp.until(() -> wp.dialog() instanceof DatePickerDialog && wp.dialog().isShowing(), 10000);
        ((DatePickerView) wp.dialog().findViewById(R.id.calendar)).onDayOfMonthSelected(day.getYear(), day.getMonth() - 1, day.getDay());
        wp.click(R.id.btn_ok);
        // The date label must match the medium date format for the default locale.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(day.getTimeInMillis()),
                ((TextView) editor().findViewById(R.id.date_value)).getText().toString());
        // The note, from the keyboard's note key.
        editor().findViewById(R.id.btn_comment).performClick();
        wp.until(() -> wp.dialog() instanceof CommentDialog && wp.dialog().isShowing(), 10000);
        ((EditText) wp.dialog().findViewById(R.id.etComment)).setText("groceries");
        wp.click(R.id.btn_ok);
        complete("60");
        wp.until(() -> costTransactions(cash).size() == 1, 10000);
        Transaction stored = costTransactions(cash).get(0);
        // The stored transaction carries the chosen day, the note and 60 as its outgoing amount.
        assertEquals(day, stored.getDate());
        assertEquals("groceries", stored.getComment());
        assertEquals(0, new BigDecimal("60").compareTo(stored.getAmountOut()));
        // The parent object id is a person cost, and its cost id must be the cost picked from the
        // dialog, not the first one tapped.
        assertEquals(other.getId(), WorkplaceDriver.get(new CostModule(controller).getPersonCost(stored.getParObjId())).getCostId());
    }

    @Test
    public void editorRefusesNoAccountThenAZeroAmount() throws Exception {
        editorHelpShown();
        wp.open(R.id.btn_incomes);
        Income income = income();
        wp.tap(wp.cell(income.getId().toString()).findViewById(R.id.icon));
        editorLoaded();
        // Completing without an account shows the must-select-account toast, and nothing is saved.
        complete("100");
        assertEquals(wp.activity().getString(R.string.alert_must_select_account), ShadowToast.getTextOfLatestToast());
        editor().findViewById(R.id.item_in).performClick();
        pickAccount("Cash");
        // btn_ce clears the amount, so completing with no digits triggers the verify-amount toast
        // while the editor stays open.
        editor().findViewById(R.id.btn_ce).performClick();
        complete("");
        assertEquals(wp.activity().getString(R.string.alert_verify_transaction_amount), ShadowToast.getTextOfLatestToast());
        assertTrue(editor() != null);
        // Neither refusal stored anything against the income.
        assertTrue(WorkplaceDriver.transactions(1, income.getId()).isEmpty());
    }

    @Test
    public void amountInASecondCurrencyIsConverted() throws Exception {
        editorHelpShown();
        // Cash is cloned with its id cleared, a new name and currency id 2, then added with a zero
        // opening balance.
        Account euros = account("Cash").clone();
        euros.setId(null);
        euros.setName("Euros");
        euros.setCurId(2);
        controller.addAccount(new AccountEditToken(euros, BigDecimal.ZERO));
        wp.until(() -> accounts().stream().anyMatch(a -> a.getName().equals("Euros")), 10000);
        wp.open(R.id.btn_incomes);
        Income income = income();
        wp.tap(wp.cell(income.getId().toString()).findViewById(R.id.icon));
        editorLoaded();
        editor().findViewById(R.id.item_in).performClick();
        pickAccount("Euros");
        // The second amount field is visible once the chosen account's currency differs from the
        // income's.
        assertEquals(View.VISIBLE, editor().findViewById(R.id.amount2).getVisibility());
        complete("100");
        wp.until(() -> WorkplaceDriver.transactions(1, income.getId()).size() == 1, 10000);
        Transaction stored = WorkplaceDriver.transactions(1, income.getId()).get(0);
        BigDecimal hundred = new BigDecimal("100");
        // The expected amount comes from the same controller conversion at today's rate; asserting
        // that it differs from 100 keeps a rate of one from passing the test.
        BigDecimal inEuros = controller.exchange(Date.today(), income.getCurId(), 2, hundred);
        assertTrue(inEuros.compareTo(hundred) != 0);
        // 100 leaves the income side, and the converted amount arrives on the account and becomes
        // its whole balance.
        assertEquals(0, hundred.compareTo(stored.getAmountOut()));
        assertEquals(0, inEuros.compareTo(stored.getAmountIn()));
        assertEquals(0, inEuros.compareTo(balance(account("Euros").getId())));
    }

    @Test
    public void transactionEditedThenDeletedFromTheAccountReport() throws Exception {
        editorHelpShown();
        Account cash = account("Cash");
        bookIncome(cash, "1000");
        wp.open(R.id.btn_accounts);
        wp.until(() -> wp.cell(cash.getId().toString()) != null, 10000);
        // The account cell's item menu opens the detail report.
        wp.itemMenu(cash.getId().toString(), R.id.btn_detail);
        wp.until(() -> host.current() instanceof AccountTranListActivity, 10000);
        wp.pass(1000);
        AccountTranListActivity report = (AccountTranListActivity) host.current();
        // The only transaction on Cash at this point is the 1000 booked above.
        Transaction tran = WorkplaceDriver.transactions(2, cash.getId()).get(0);
        // A row pressed: the editor in a TransactionDialog, saved as an update.
        report.onListRowPressed(tran);
        editorLoaded();
        // btn_ce clears the loaded 1000 so that 800 replaces it instead of extending it.
        editor().findViewById(R.id.btn_ce).performClick();
        complete("800");
        wp.until(() -> balance(cash.getId()).compareTo(new BigDecimal("800")) == 0, 10000);
        // Still one transaction, so the save updated the row rather than adding a second one.
        assertEquals(1, WorkplaceDriver.transactions(2, cash.getId()).size());
        // A row long-pressed: deleted after the question.
        report.onListRowLongPressed(WorkplaceDriver.transactions(2, cash.getId()).get(0));
        // Confirming the delete question removes the row, and the balance returns to zero.
        wp.click(R.id.btn_delete);
        wp.until(() -> WorkplaceDriver.transactions(2, cash.getId()).isEmpty(), 10000);
        assertEquals(0, BigDecimal.ZERO.compareTo(balance(cash.getId())));
    }
}
