package com.meldeza.pf.ui.workplace.transaction;

import android.view.View;
import android.widget.ListView;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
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
import java.util.List;
import java.util.UUID;

import rx.Single;

import static org.junit.Assert.assertEquals;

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
        Income income = WorkplaceDriver.get(new IncomeModule(controller).getIncomeViewModel()).getIncomes().get(0);
        Account cash = account("Cash");
        BigDecimal before = balance(cash.getId());
        wp.until(() -> wp.cell(income.getId().toString()) != null, 10000);
        wp.tap(wp.cell(income.getId().toString()).findViewById(R.id.icon));
        wp.until(() -> editor() != null, 10000);
        wp.pass(1000);
        com.meldeza.pf.LaunchAppShow.show("t1-tutorial", wp.dialog());
        wp.dialog().dismiss();
        pickAccount("Cash");
        com.meldeza.pf.LaunchAppShow.show(91, wp.activity());
        complete("1200");
        wp.until(() -> balance(cash.getId()).compareTo(before.add(new BigDecimal("1200"))) == 0, 10000);
        com.meldeza.pf.LaunchAppShow.show(92, wp.activity());
    }
}
