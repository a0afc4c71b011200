/*
 * Checks that the workplace grids show what the modules' models hold, follow controller changes,
 * and that Back closes nested views one level at a time. The shown helpers gather views of a given
 * type under a root and keep only those on screen. They are used both across the whole window and
 * inside one grid. The accounts test works out the expected cells from the model, compares them
 * with the drawn cells, then adds an account and waits for one more cell. The Back test stacks a
 * transaction editor over a cost group's second level and presses Back three times.
 */
package com.meldeza.pf.fragments.workplace;

import android.view.View;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.activity.MainActivity;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.AccountModule;
import com.meldeza.pf.data.controller.modules.CostModule;
import com.meldeza.pf.data.controller.modules.IncomeModule;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.data.models.main.AccountGridModel;
import com.meldeza.pf.data.tokens.AccountEditToken;
import com.meldeza.pf.ui.workplace.PersonParallaxGrid;
import com.meldeza.pf.ui.workplace.WorkplaceView;
import com.meldeza.pf.ui.workplace.accounts.GeneralAccountView;
import com.meldeza.pf.ui.workplace.costs.GeneralCostView;
import com.meldeza.pf.ui.workplace.transaction.TransactionView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The workplace grids: rows per person from the modules' models, kept current, and Back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GridsTest {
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

    private <T extends View> List<T> shown(Class<?> type) {
        // Searches the window of whichever activity the host has as current.
        return shown(host.current().getWindow().getDecorView(), type);
    }

    /**
     * The caller picks T; views are collected by the runtime type and not checked against T. Views
     * that are not shown are dropped, so hidden leftovers are not counted.
     */
    private static <T extends View> List<T> shown(View root, Class<?> type) {
        List<T> views = new ArrayList<>();
        WorkplaceDriver.collect(root, type, views);
        views.removeIf(v -> !v.isShown());
        return views;
    }

    @Test
    public void accountsPageShowsARowPerPersonAndFollowsTheController() throws Exception {
        wp.open(R.id.btn_accounts);
        AccountGridModel model = WorkplaceDriver.get(new AccountModule(controller).getAccountViewModel());
        Set<UUID> persons = new HashSet<>();
        model.getPersons().forEach(p -> persons.add(p.getId()));
        Set<String> expected = new HashSet<>();
        Set<UUID> owners = new HashSet<>();
        // An account counts only if it is not hidden and its owner is among the model's persons.
        // For example, three such accounts with two distinct owners expect three item cells and
        // two person cells.
        for (Account account : model.getAccounts()) {
            if (!account.isHidden() && persons.contains(account.getOwnerId())) {
                expected.add(account.getId().toString());
                owners.add(account.getOwnerId());
            }
        }
        Set<String> cells = new HashSet<>();
        // Searching under the first shown GeneralAccountView keeps cells from other views out of
        // the count.
        View grid = this.<View>shown(GeneralAccountView.class).get(0);
        for (PersonParallaxGrid.ItemCell<?> cell : GridsTest.<PersonParallaxGrid.ItemCell<?>>shown(grid, PersonParallaxGrid.ItemCell.class)) {
            cells.add(cell.getItemId());
        }
        assertEquals(expected, cells);
        // One PersonCell is expected for each distinct owner of a counted account.
        assertEquals(owners.size(), shown(grid, PersonParallaxGrid.PersonCell.class).size());

        // A new account reaches the page through the controller's account observers.
        Account cash = model.getAccounts().stream().filter(a -> a.getName().equals("Cash")).findFirst().get();
        // The clone of "Cash" gets a null id and a new name before it is added with a zero amount.
        Account wallet = cash.clone();
        wallet.setId(null);
        wallet.setName("Wallet");
        controller.addAccount(new AccountEditToken(wallet, BigDecimal.ZERO));
        // The same grid view is polled, so the count can only grow if that view updates itself on
        // the controller's change.
        wp.until(() -> shown(grid, PersonParallaxGrid.ItemCell.class).size() == expected.size() + 1, 10000);
    }

    @Test
    public void backClosesTheEditorThenTheSecondLevelThenTheWorkplace() throws Exception {
        wp.open(R.id.btn_costs);
        WorkplaceView workplace = host.current().findViewById(R.id.workplace);
        CostModule costs = new CostModule(controller);
        CostGroup group = WorkplaceDriver.get(costs.getCostViewModel()).getCostGroups().get(0);
        wp.until(() -> wp.costCell(group.getId()) != null, 10000);
        // Tapping the group's icon opens its second level; its first active cost's cell confirms
        // it.
        wp.tap(wp.costCell(group.getId()).findViewById(R.id.icon));
        Cost cost = WorkplaceDriver.list(costs.getActiveCostByCostGroup(group.getId(), Date.today())).get(0);
        wp.until(() -> wp.costCell(cost.getId()) != null, 10000);
        // A transaction draft (as a tap on an income makes one) opens the editor over the page.
        Income income = WorkplaceDriver.get(new IncomeModule(controller).getIncomeViewModel()).getIncomes().get(0);
        // Makes a transaction draft for the first income, which puts a TransactionView over the
        // page.
        controller.createIncomeTransaction(income.getId());
        wp.until(() -> !shown(TransactionView.class).isEmpty(), 10000);

        // The grid is captured before Back is pressed so its level-2 state can be checked after
        // each press.
        GeneralCostView grid = this.<GeneralCostView>shown(GeneralCostView.class).get(0);
        // The first Back closes only the editor; the second level must still be open.
        host.back();
        wp.until(() -> shown(TransactionView.class).isEmpty(), 10000);
        assertTrue(grid.isOpenLevel2());
        // The second Back closes the second level but leaves the workplace open.
        host.back();
        wp.until(() -> !grid.isOpenLevel2(), 10000);
        assertTrue(workplace.isOpen());
        // The third Back closes the workplace, and the current activity must still be
        // MainActivity.
        host.back();
        wp.until(() -> !workplace.isOpen(), 10000);
        assertTrue(host.current() instanceof MainActivity);
    }
}
