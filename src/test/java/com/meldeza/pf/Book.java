package com.meldeza.pf;

import com.meldeza.common.base.Date;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.helpers.AccountHelper;

import java.math.BigDecimal;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Books transactions on a set-up install as the transaction editor saves them (through the
 * controller): a cost paid from the user's first account, an income received on it.
 */
public final class Book {
    private Book() {
    }

    private static <T> T read(Callable<T> query) {
        FutureTask<T> task = new FutureTask<>(query);
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static IRepository repo(MainContentController controller) {
        return new AbsPlugin(controller) {
            IRepository repo() {
                return mContentControllerParams.getRepository();
            }
        }.repo();
    }

    /** Number of the install's transactions between the days (both excluded). */
    public static int count(Date after, Date before) {
        MainContentController controller = App.getInstance().getController();
        return read(() -> repo(controller).getTransactions(after, before, true).size());
    }

    /** The install's first account of the user's own (not the system's correction account). */
    private static Account account(MainContentController controller) {
        return read(() -> repo(controller).getAccounts().stream()
                .filter(a -> !AccountHelper.isCorAccount(a)).findFirst().get());
    }

    /** A cost of the first person cost, paid on the day from the first account. */
    public static void cost(Date day, String amount) {
        MainContentController controller = App.getInstance().getController();
        Account account = account(controller);
        PersonCost cost = read(() -> repo(controller).getPersonCosts().get(0));
        BigDecimal value = new BigDecimal(amount);
        controller.addTransaction(new Transaction(null, day, account.getId(), 3, cost.getId(), 1,
                cost.getCurId(), account.getCurId(), value, value, value));
    }

    /** An income of the first income, received on the day on the first account. */
    public static void income(Date day, String amount) {
        MainContentController controller = App.getInstance().getController();
        Account account = account(controller);
        Income income = read(() -> repo(controller).getIncomes().get(0));
        BigDecimal value = new BigDecimal(amount);
        controller.addTransaction(new Transaction(null, day, account.getId(), 1, income.getId(), 2,
                account.getCurId(), income.getCurId(), value, value, value));
    }
}
