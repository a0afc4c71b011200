/*
 * Drives quick cost entry from the home-screen widgets on a set-up install. A widget is placed
 * through Robolectric's shadow AppWidgetManager, and its cost button starts CostInputActivity.
 * Helper methods then walk the cost dialog, the account, date and note controls and the digit
 * keyboard. Results are read back from storage by filtering the Cash account's transactions, so
 * the tests check what was stored and not only what was shown. The second test first moves the
 * trial end date into the past, so the licence gate shows the buy dialog and nothing reaches
 * storage.
 */
package com.meldeza.pf.recivers.widget;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.activity.CostInputActivity;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.AccountModule;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.dialogs.finance.account.PersonaAccountListDialog;
import com.meldeza.pf.dialogs.payment.PaymentBuySubsDialog;
import com.meldeza.pf.dialogs.transaction.CommentDialog;
import com.meldeza.pf.dialogs.workflow.cost.GetPersonCostDialog;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.math.BigDecimal;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Quick cost from the home-screen widgets: their layouts, their buttons, CostInputActivity and its licence gate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WidgetsTest {
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    /**
     * These three are rebuilt in start() for every test and shared by the helpers below.
     */
    private Host host;
    private WorkplaceDriver wp;
    private MainContentController controller;

    @Before
    public void start() throws Exception {
        host = app.host();
        wp = new WorkplaceDriver(host);
        // The helpers build modules on this controller to read back what the widget's activity
        // stored.
        controller = App.getInstance().getController();
    }

    /** Places the provider's widget on the home screen (its layout inflated, its onUpdate run). */
    private View widget(Class<? extends AppWidgetProvider> provider, int layout) {
        // createWidget returns the new widget id, and getViewFor turns that id back into the
        // inflated view whose buttons are clicked.
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        return manager.getViewFor(manager.createWidget(provider, layout));
    }

    /**
     * Looks the account up by display name; get() throws if no account is named Cash, so a broken
     * set-up fails here rather than later.
     */
    private Account cash() {
        return WorkplaceDriver.list(new AccountModule(controller).getAccounts()).stream()
                .filter(a -> a.getName().equals("Cash")).findFirst().get();
    }

    /**
     * Keeps transactions of type code 2 on the account whose parent object type is 3; removeIf
     * edits the driver's list in place, so that list must be modifiable.
     */
    private List<Transaction> costTransactions(Account account) {
        List<Transaction> list = WorkplaceDriver.transactions(2, account.getId());
        list.removeIf(t -> t.getParObjType() != 3);
        return list;
    }

    /** Taps the widget's cost button; CostInputActivity opens with its cost dialog. */
    private void open(View widget) {
        widget.findViewById(R.id.add_to_card).performClick();
        // Waits up to 10 s for the activity to become current, then lets a further second pass so
        // its cost dialog can open before pickCost looks for it.
        wp.until(() -> host.current() instanceof CostInputActivity, 10000);
        wp.pass(1000);
    }

    /** Picks the first cost of the first group in the cost dialog, for Alex. */
    private void pickCost() {
        // The dialog can open after a delay, so it is polled for before any of its views are read.
        wp.until(() -> wp.shown(GetPersonCostDialog.class) != null, 10000);
        Dialog dialog = wp.shown(GetPersonCostDialog.class);
        ViewPager pager = dialog.findViewById(R.id.pager);
        // The pager's first page lists groups and fills asynchronously, so its rows are awaited
        // before the first one is clicked.
        wp.until(() -> ((AbsListView) pager.getChildAt(0)).getChildCount() > 0, 10000);
        AbsListView groups = (AbsListView) pager.getChildAt(0);
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        wp.pass(1000);
        // The second page is read only after the group click and a one-second pause, because its
        // rows belong to the group just chosen.
        AbsListView costs = (AbsListView) pager.getChildAt(1);
        wp.until(() -> costs.getChildCount() > 0, 10000);
        costs.performItemClick(costs.getChildAt(0), 0, 0);
        wp.pickPerson(dialog, "Alex");
    }

    /**
     * Each character presses the keyboard key whose id name is "btn" plus that character, so "75"
     * presses btn7 and then btn5, with a 200 ms pause after each press.
     */
    private void type(String digits) {
        for (char c : digits.toCharArray()) {
            int id = wp.activity().getResources().getIdentifier("btn" + c, "id", wp.activity().getPackageName());
            wp.activity().findViewById(R.id.keyboard).findViewById(id).performClick();
            wp.pass(200);
        }
    }

    @Test
    public void simpleWidgetRecordsACostWithItsAccountDateAndNote() throws Exception {
        // The account is fetched before the widget opens, so the final check can filter stored
        // transactions by its id.
        Account cash = cash();
        open(widget(WidgetSimpleProvider.class, R.layout.app_widget_simple_widget));
        pickCost();
        // The account row opens the account list; the wait also requires list rows, so that
        // pickItem has a "Cash" row to match.
        wp.activity().findViewById(R.id.account_layout).performClick();
        wp.until(() -> wp.dialog() instanceof PersonaAccountListDialog && wp.dialog().isShowing()
                && ((ListView) wp.dialog().findViewById(R.id.account_list)).getChildCount() > 0, 10000);
        wp.pickItem(wp.dialog().findViewById(R.id.account_list), "Cash");
        // The yesterday button sets the date that the stored transaction is compared with below.
        wp.activity().findViewById(R.id.btn_yesterday).performClick();
        wp.activity().findViewById(R.id.btn_comment).performClick();
        wp.until(() -> wp.dialog() instanceof CommentDialog && wp.dialog().isShowing(), 10000);
        ((EditText) wp.dialog().findViewById(R.id.etComment)).setText("lunch");
        wp.click(R.id.btn_ok);
        type("75");
        wp.activity().findViewById(R.id.btn_complete).performClick();
        // Saving finishes in the background, so storage is polled until exactly one matching
        // transaction exists.
        wp.until(() -> costTransactions(cash).size() == 1, 10000);
        Transaction stored = costTransactions(cash).get(0);
        // compareTo ignores scale, so a stored 75.00 still matches 75.
        assertEquals(0, new BigDecimal("75").compareTo(stored.getAmountOut()));
        assertEquals(Date.yesterday(), stored.getDate());
        assertEquals("lunch", stored.getComment());
    }

    @Test
    public void threeButtonWidgetUnpaidAsksToBuyAndStoresNothing() throws Exception {
        // An anonymous AbsPlugin subclass reaches mContentControllerParams, which gives access to
        // the repository.
        IRepository repository = new AbsPlugin(controller) {
            IRepository repository() {
                return mContentControllerParams.getRepository();
            }
        }.repository();
        // A trial end date of yesterday makes the install unpaid, so the licence gate applies to
        // the widget's activity.
        repository.setDateParameter(ContentControllerParams.PARAMETER_SUBS_TRIAL_BY_DATE, Date.yesterday());
        View widget = widget(Widget3BtnProvider.class, R.layout.app_widget_3_btn);
        open(widget);
        // Unpaid: the buy dialog comes first, over the cost dialog.
        wp.until(() -> wp.dialog() instanceof PaymentBuySubsDialog && wp.dialog().isShowing(), 10000);
        wp.click(R.id.btn_cancel);
        // The window focus goes back to the cost dialog below, which then loads its groups.
        wp.shown(GetPersonCostDialog.class).onWindowFocusChanged(true);
        // The same pick path as the paid test is used, so the difference in outcome comes only
        // from the gate.
        pickCost();
        type("40");
        wp.activity().findViewById(R.id.btn_complete).performClick();
        wp.pass(1000);
        // After completion the buy dialog is up again and Cash holds no cost transaction, which
        // shows the gate stopped the save.
        assertTrue(wp.dialog() instanceof PaymentBuySubsDialog && wp.dialog().isShowing());
        assertTrue(costTransactions(cash()).isEmpty());
    }
}
