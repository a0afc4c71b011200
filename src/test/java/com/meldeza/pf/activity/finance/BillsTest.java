/*
 * Exercises bills in the finance documents screen from start to finish. The tests open the list
 * from the drawer and build a bill in its dialog: they add lines through the cost picker, price
 * them on the keyboard dialog and delete one. They then complete the bill and check the stored
 * documents, their items and the Cash account's balance. All line helpers read the shared `bill`
 * field, which `newBill` or a tapped list row sets, so one of those must run first. Stored state
 * is read afresh through plugins over the app-wide controller, and every wait polls with a
 * timeout.
 */
package com.meldeza.pf.activity.finance;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.FinanceDocument;
import com.meldeza.pf.app.finance.FinanceDocumentItem;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.AccountModule;
import com.meldeza.pf.data.controller.plugins.FinDocumentPlugin;
import com.meldeza.pf.data.controller.plugins.FinancePlugin;
import com.meldeza.pf.dialogs.KeyboardDialog;
import com.meldeza.pf.dialogs.finance.account.PersonaAccountListDialog;
import com.meldeza.pf.dialogs.transaction.MultiCostDocumentDialog;
import com.meldeza.pf.dialogs.workflow.cost.GetPersonCostDialog;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.ui.widget.text.CurTextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import rx.Single;

import static org.junit.Assert.assertEquals;

/** Bills (multi-cost documents): from the drawer's Bills list, lines added, priced and deleted, saved and updated. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BillsTest {
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    private Host host;
    private WorkplaceDriver wp;
    private MainContentController controller;
    /**
     * The account found by name in setup; `get()` throws there if the install has no account of
     * that name.
     */
    private Account cash;
    /**
     * The bill dialog currently open; every line helper reads its views.
     */
    private Dialog bill;

    @Before
    public void start() throws Exception {
        host = app.host();
        wp = new WorkplaceDriver(host);
        controller = App.getInstance().getController();
        cash = WorkplaceDriver.list(new AccountModule(controller).getAccounts()).stream()
                .filter(a -> a.getName().equals("Cash")).findFirst().get();
    }

    private BigDecimal balance() {
        // Wrapping the plugin call in a `Single` lets `WorkplaceDriver.get` return its value like
        // the plugins' other results; the balance is Cash's as of today.
        return WorkplaceDriver.get(Single.fromCallable(() -> new FinancePlugin(controller).getBalanceOnDate(cash.getId(), Date.today())));
    }

    private List<FinanceDocument> bills() {
        // Reads the stored documents of type 0 afresh on each call; the first test's wait for
        // exactly one bill expects none to exist before it.
        return WorkplaceDriver.list(new FinDocumentPlugin(controller).getFinanceDocumentsByType(0));
    }

    /** The bill dialog's line rows, in list order (the "add a line" row left out). */
    private List<View> lines() {
        RecyclerView list = bill.findViewById(R.id.tran_list);
        List<View> rows = new ArrayList<>();
        // A row counts as a line when it holds an amount view, which the add row lacks; only
        // laid-out children are looked at, not the adapter's items.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.amount) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /** Presses a view of the bill dialog. */
    private void press(int viewId) {
        // The pause before lets the dialog settle, and the longer one after lets the click's work
        // finish before the caller reads the dialog again.
        wp.pass(300);
        bill.findViewById(viewId).performClick();
        wp.pass(1000);
    }

    /** Adds a line with the bill's "+" button: the group and cost at the given places, for Alex. */
    private void addLine(int group, int cost) {
        int before = lines().size();
        press(R.id.fab_new_item);
        wp.until(() -> wp.shown(GetPersonCostDialog.class) != null, 10000);
        Dialog dialog = wp.shown(GetPersonCostDialog.class);
        ViewPager pager = dialog.findViewById(R.id.pager);
        // The picker's pager holds the cost groups as its first page and the chosen group's costs
        // as its second; for example, `addLine(1, 0)` picks the first cost of the second group.
        AbsListView groups = (AbsListView) pager.getChildAt(0);
        // Waiting for more children than the position ensures the row at that position exists
        // before it is clicked; the id passed is 0 in both lists.
        wp.until(() -> groups.getChildCount() > group, 10000);
        groups.performItemClick(groups.getChildAt(group), group, 0);
        wp.pass(1000);
        AbsListView costs = (AbsListView) pager.getChildAt(1);
        wp.until(() -> costs.getChildCount() > cost, 10000);
        costs.performItemClick(costs.getChildAt(cost), cost, 0);
        // The person is picked by name inside the same picker, which then closes; the helper
        // returns only once the new line row is laid out.
        wp.pickPerson(dialog, "Alex");
        wp.until(() -> !dialog.isShowing() && lines().size() == before + 1, 10000);
    }

    /** Sets the line's amount on the keyboard dialog its amount opens. */
    private void price(int line, String digits) {
        // `line` is a position in `lines()`, so after a delete the later lines move down by one.
        lines().get(line).findViewById(R.id.amount).performClick();
        wp.until(() -> wp.dialog() instanceof KeyboardDialog && wp.dialog().isShowing(), 10000);
        // Clearing first makes the typed digits the whole amount, rather than digits appended to
        // the line's current one.
        wp.click(R.id.btn_ce);
        wp.type(digits);
        // The dialog is kept before OK is pressed, so the wait watches this keyboard and not
        // whatever dialog is current afterwards.
        Dialog keyboard = wp.dialog();
        wp.click(R.id.btn_ok);
        wp.until(() -> !keyboard.isShowing(), 10000);
    }

    private void deleteLine(int line) {
        int before = lines().size();
        // A long press on the row brings up its actions, from which the delete button is then
        // clicked.
        lines().get(line).performLongClick();
        wp.pass(500);
        wp.click(R.id.btn_delete);
        wp.until(() -> lines().size() == before - 1, 10000);
    }

    /** Opens a new bill with the Bills list's "+" button and picks the Cash account for it. */
    private void newBill() {
        host.current().findViewById(R.id.fab_new_item).performClick();
        wp.until(() -> wp.shown(MultiCostDocumentDialog.class) != null, 10000);
        bill = wp.shown(MultiCostDocumentDialog.class);
        // the bill has loaded its document (its date shows), which the account list needs
        wp.until(() -> ((TextView) bill.findViewById(R.id.date)).length() > 0, 10000);
        // Pressing the account area opens the account picker; the wait also needs its list to have
        // rows so that `pickItem` can find the Cash row.
        press(R.id.account_layout);
        wp.until(() -> wp.dialog() instanceof PersonaAccountListDialog && wp.dialog().isShowing()
                && ((ListView) wp.dialog().findViewById(R.id.account_list)).getChildCount() > 0, 10000);
        wp.pickItem(wp.dialog().findViewById(R.id.account_list), "Cash");
    }

    /** Leaves the Bills list and opens it again from the drawer, with the given number of rows. */
    private RecyclerView reopenList(int rows) {
        // Going back and reopening from the drawer makes the list load again, so its rows show
        // what was stored.
        host.back();
        wp.until(() -> !(host.current() instanceof BillListActivity), 10000);
        wp.menu(R.id.menu_item_finance_documents);
        wp.until(() -> host.current() instanceof BillListActivity, 10000);
        RecyclerView list = host.current().findViewById(R.id.list);
        // `rows` is the number of laid-out list children the caller expects, such as 2 after two
        // saved bills.
        wp.until(() -> list.getChildCount() == rows, 10000);
        return list;
    }

    @Test
    public void newBillFromTheDrawerBooksItsLinesAndTotalsThem() throws Exception {
        wp.menu(R.id.menu_item_finance_documents);
        wp.until(() -> host.current() instanceof BillListActivity, 10000);
        wp.pass(1000);
        newBill();
        // Three lines are added: the first two costs of the first group and the first cost of the
        // second group.
        addLine(0, 0);
        addLine(0, 1);
        addLine(1, 0);
        // The lines are priced 120, 35 and 50, and the 35 line is then deleted, leaving two lines
        // that total 120 + 50 = 170.
        price(0, "120");
        price(1, "35");
        price(2, "50");
        deleteLine(1);
        // The balance is read just before completing, so the later wait checks that completing
        // took exactly 170 from Cash.
        BigDecimal before = balance();
        press(R.id.btn_complete);
        wp.until(() -> bills().size() == 1, 10000);
        FinanceDocument bill = bills().get(0);
        // `compareTo` ignores scale, which `BigDecimal.equals` would compare, so 170 matches
        // however many decimals the stored total carries.
        assertEquals(0, new BigDecimal("170").compareTo(bill.getTotal()));
        List<FinanceDocumentItem> items = WorkplaceDriver.get(new FinDocumentPlugin(controller).getFinanceDocumentModel(bill.getId())).getDocumentItems();
        assertEquals(2, items.size());
        wp.until(() -> balance().compareTo(before.subtract(new BigDecimal("170"))) == 0, 10000);

        // The list, opened again, shows the saved bill.
        RecyclerView list = reopenList(1);
        // In this list the row's amount shows as a plain 170.
        assertEquals("170", ((TextView) list.getChildAt(0).findViewById(R.id.amount)).getText().toString());
    }

    @Test
    public void tappedBillOpensWithItsLinesAndSavesAnEditedLineToItself() throws Exception {
        wp.menu(R.id.menu_item_finance_documents);
        wp.until(() -> host.current() instanceof BillListActivity, 10000);
        // Two bills are saved first: one with a single line of 120, and one with two lines of 40 +
        // 60 = 100.
        newBill();
        addLine(0, 0);
        price(0, "120");
        press(R.id.btn_complete);
        wp.until(() -> bills().size() == 1, 10000);
        newBill();
        addLine(0, 0);
        addLine(1, 0);
        price(0, "40");
        price(1, "60");
        press(R.id.btn_complete);
        wp.until(() -> bills().size() == 2, 10000);

        // A tap on the 100 bill's row opens it with its two lines; its 40 line becomes 45.
        RecyclerView list = reopenList(2);
        // The row order is not assumed; the 100 bill is whichever of the first two rows shows 100.
        View row = "100".equals(((TextView) list.getChildAt(0).findViewById(R.id.amount)).getText().toString())
                ? list.getChildAt(0) : list.getChildAt(1);
        row.performClick();
        wp.until(() -> wp.shown(MultiCostDocumentDialog.class) != null, 10000);
        bill = wp.shown(MultiCostDocumentDialog.class);
        // Waiting for two line rows confirms that the dialog has loaded the stored bill's lines.
        wp.until(() -> lines().size() == 2, 10000);
        // Its header shows Cash's balance, as a new bill's header does.
        TextView header = (TextView) ((CurTextView) bill.findViewById(R.id.account_balance)).getChildAt(0);
        assertEquals(FormatHelper.get("CurrencyWithCentFormat").format(balance()), header.getText().toString());
        // The 40 line is told from the 60 line by the start of its amount text, so decimals after
        // the 40 do not matter.
        int line = ((TextView) lines().get(0).findViewById(R.id.amount)).getText().toString().startsWith("40") ? 0 : 1;
        price(line, "45");
        BigDecimal before = balance();
        press(R.id.btn_complete);
        // Raising 40 to 45 makes the bill 105, so completing it again must take only the
        // difference of 5 from Cash, not another 105.
        wp.until(() -> balance().compareTo(before.subtract(new BigDecimal("5"))) == 0, 10000);
        // There are still two bills, and the one totalling 105 keeps its two items, so the edit
        // updated the opened bill instead of adding a new one.
        assertEquals(2, bills().size());
        FinanceDocument edited = bills().stream().filter(b -> b.getTotal().compareTo(new BigDecimal("105")) == 0).findFirst().get();
        assertEquals(2, WorkplaceDriver.get(new FinDocumentPlugin(controller).getFinanceDocumentModel(edited.getId())).getDocumentItems().size());
    }
}
