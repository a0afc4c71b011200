/*
 * Builds the shared fixture for the report tests. The constructor searches the install's cost
 * groups for a person with active shares in at least two costs of one group, and picks that
 * person's first account not matched by `AccountHelper.isCorAccount`. It then books three
 * transactions through the controller and waits until the last one is stored. The static helpers
 * serve the tests' reads: stored transactions by item, the open transaction editor, money
 * formatted as in the reports, the shown texts under a view and the list row holding a text.
 */
package com.meldeza.pf.activity.reports;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.AccountModule;
import com.meldeza.pf.data.controller.modules.CostModule;
import com.meldeza.pf.data.controller.modules.IncomeModule;
import com.meldeza.pf.dialogs.transaction.TransactionDialog;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.helpers.FormatHelper;

import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Transactions booked through the app's controller on the set-up install, as the app books them:
 * a person's account receives 300 from the monthly income and pays 120 and 80 for that person's
 * share of two costs of one cost group, all today.
 */
final class ReportData {
    /**
     * The app-wide controller, which the credit test also uses to create a credit before booking
     * to it with `book`.
     */
    final MainContentController controller = App.getInstance().getController();
    final Account account;
    final Income income;
    final CostGroup group;
    final Cost cost1, cost2;
    final PersonCost personCost1, personCost2;

    ReportData(WorkplaceDriver wp) {
        // The first income of the income view model is the one that receives the 300.
        income = WorkplaceDriver.get(new IncomeModule(controller).getIncomeViewModel()).getIncomes().get(0);
        CostModule costs = new CostModule(controller);
        // a cost group with two costs (in their grid order) that one person has a share of
        CostGroup withTwo = null;
        UUID owner = null;
        List<Cost> shared = new ArrayList<>();
        for (CostGroup g : WorkplaceDriver.get(costs.getCostViewModel()).getCostGroups()) {
            List<Cost> groupCosts = WorkplaceDriver.list(costs.getActiveCostByCostGroup(g.getId(), Date.today()));
            // Sorting by `getSort1` puts the costs in grid order, so `cost1` is the earlier of the
            // chosen pair in the grid.
            groupCosts.sort((a, b) -> Integer.compare(a.getSort1(), b.getSort1()));
            for (Cost c : groupCosts) {
                // For each active share, every cost of the group is checked for a share of the
                // same owner; the first group and owner with two or more such costs are kept,
                // because later matches are ignored once `withTwo` is set.
                for (PersonCost pc : WorkplaceDriver.list(costs.getActivePersonCosts(c.getId()))) {
                    List<Cost> ownerCosts = new ArrayList<>();
                    for (Cost other : groupCosts) {
                        if (personCost(other, pc.getOwnerId()) != null) {
                            ownerCosts.add(other);
                        }
                    }
                    if (withTwo == null && ownerCosts.size() >= 2) {
                        withTwo = g;
                        owner = pc.getOwnerId();
                        shared = ownerCosts;
                    }
                }
            }
        }
        group = withTwo;
        // If no group qualifies, `shared` stays empty and `get(0)` throws, which fails every test
        // at setup.
        cost1 = shared.get(0);
        cost2 = shared.get(1);
        personCost1 = personCost(cost1, owner);
        personCost2 = personCost(cost2, owner);
        Account found = null;
        for (Account a : WorkplaceDriver.list(new AccountModule(controller).getAccounts())) {
            // The first account for the chosen owner that `AccountHelper.isCorAccount` rejects is
            // used for every booking.
            if (found == null && !AccountHelper.isCorAccount(a) && owner.equals(a.getOwnerId())) {
                found = a;
            }
        }
        account = found;
        // Following `book`'s item types, the income gets 300 in and the two person costs get 120
        // and 80 out.
        book(1, income.getId(), Transaction.IN, "300", Date.today());
        book(3, personCost1.getId(), Transaction.OUT, "120", Date.today());
        book(3, personCost2.getId(), Transaction.OUT, "80", Date.today());
        // Waiting for the last booking to be stored, plus a further second, lets the screens
        // opened afterwards find all three transactions.
        wp.until(() -> transactions(3, personCost2.getId()).size() == 1, 20000);
        wp.pass(1000);
    }

    private PersonCost personCost(Cost cost, UUID owner) {
        List<PersonCost> found = WorkplaceDriver.list(new CostModule(controller).getActivePersonCosts(cost.getId())
                .filter(pc -> owner.equals(pc.getOwnerId())));
        // Returns the owner's first active share in the cost, or null when there is none.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Books money between the person's account and the item (1 income, 3 person cost, 4 credit). */
    void book(int itemType, UUID itemId, int direction, String amount, Date date) {
        BigDecimal value = new BigDecimal(amount);
        // The same value fills all three amount arguments, and both currency ids are the account's
        // own.
        controller.addTransaction(new Transaction(null, date, account.getId(), itemType, itemId, direction,
                account.getCurId(), account.getCurId(), value, value, value));
    }

    static List<Transaction> transactions(int itemType, UUID itemId) {
        return WorkplaceDriver.transactions(itemType, itemId);
    }

    /** The transaction editor once it has opened; a help card shown over it is closed. */
    static TransactionDialog transactionEditor() {
        // Takes the last showing TransactionDialog among the dialogs Robolectric has recorded as
        // shown.
        TransactionDialog editor = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof TransactionDialog && dialog.isShowing()) {
                editor = (TransactionDialog) dialog;
            }
        }
        if (editor != null) {
            // Every other showing dialog is dismissed, so that the test's actions reach the
            // editor.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog != editor && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
        return editor;
    }

    /** An amount as the reports show it. */
    static String money(String amount) {
        // The reports' `BaseCurrencyFormat`; for example, `money("300")` is compared with the
        // header text as it is.
        return FormatHelper.get("BaseCurrencyFormat").format(new BigDecimal(amount));
    }

    /** The texts of the shown text views under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Views that are not shown are skipped together with everything under them, and empty
        // texts are left out.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The list row (a direct child of a RecyclerView) under the view that shows the text. */
    static View row(View root, String text) {
        // Only a shown TextView whose whole text equals the given text matches; null is returned
        // when none does.
        View label = WorkplaceDriver.find(root, v -> v instanceof TextView && v.isShown()
                && text.contentEquals(((TextView) v).getText()));
        if (label == null) {
            return null;
        }
        View row = label;
        // Climbs from the label to the ancestor that is a direct child of a RecyclerView, the list
        // item that taps and long presses act on.
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }
}
