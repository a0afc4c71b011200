/*
 * Produces two models for a widget-side caller, each as an rx Single whose work runs only on
 * subscription. getMainActivityModel wraps the repository's head person. getMainDashboardModel
 * gathers the active persons, accounts, incomes, person costs and credits for the active app date.
 * It fills in their balances and fact amounts through a FinancePlugin, then builds the dashboard
 * model from those lists.
 */
package com.meldeza.pf.data.controller.plugins;

import com.meldeza.common.base.Date;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.models.main.MainActivityModel;
import com.meldeza.pf.data.models.main.MainDashboardModel;
import com.meldeza.pf.data.repository.IRepository;

import java.util.List;

import rx.Single;

public final class WidgetDataPlugin extends AbsPlugin {//NO_UCD_CLASS
    public WidgetDataPlugin(ContentControllerParams contentControllerParams) {
        super(contentControllerParams);
    }

    public WidgetDataPlugin(MainContentController mainContentController) {
        super(mainContentController);
    }

    public WidgetDataPlugin(AbsPlugin plugin) {
        super(plugin);
    }

    public Single<MainActivityModel> getMainActivityModel() {
        return Single.create(e -> {
            // The check runs inside the create lambda, so it applies to the thread that
            // subscribes, not the one that calls getMainActivityModel.
            breakIfMainThread();
            Person headPerson = mContentControllerParams.getRepository().getHeadPerson();
            MainActivityModel model = new MainActivityModel(headPerson);
            e.onSuccess(model);
        });
    }

    public Single<MainDashboardModel> getMainDashboardModel() {
        return Single.create(e -> {
            FinancePlugin financePlugin = new FinancePlugin(me);
            IRepository repository = mContentControllerParams.getRepository();
            // The active app date is read at subscription time and drives every query below; its
            // year and month pick the single month whose fact amounts are computed.
            Date appDate = mContentControllerParams.getActiveAppDate();
            int year = appDate.getYear();
            int month = appDate.getMonth();
            List<Person> persons = repository.getActivePersons(appDate);
            List<Account> accounts = repository.getActiveAccounts(appDate);
            // Accounts are changed in place: each gets its balance as of appDate from the finance
            // plugin before the list goes into the model.
            for (Account account : accounts) {
                financePlugin.cfgAccountBalanceOnDate(account, appDate);
            }
            // item type: 2 for incomes, 1 for costs and credits
            List<Income> incomes = repository.getActiveIncomes(appDate);
            for (Income income : incomes) {
                income.setFactAmount(financePlugin.getFinanceItemFactAmount(income, year, month, 2));
            }
            List<PersonCost> costs = repository.getActivePersonCosts(appDate);
            for (PersonCost personCost : costs) {
                personCost.setFactAmount(financePlugin.getFinanceItemFactAmount(personCost, year, month, 1));
            }
            List<Credit> credits = repository.getActiveCredits(appDate);
            for (Credit credit : credits) {
                // Credits store the result as their monthly payment fact amount rather than
                // through setFactAmount.
                credit.setMthPayAmountFact(financePlugin.getFinanceItemFactAmount(credit, year, month, 1));
            }
            MainDashboardModel model = new MainDashboardModel(persons, accounts, incomes, costs, credits);
            e.onSuccess(model);
        });
    }
}
