/*
 * Manages credits for the controller: it loads them, builds the grid, edit-window and
 * selection-list models, and adds, updates, deletes, hides and unhides them. Model builders are
 * RxJava Singles whose repository work runs only on subscription, and each path calls
 * breakIfMainThread before touching the repository. Writes go to the repository first. Item
 * calendars are then kept in step through the shared CalendarModule, and the result is reported to
 * the credit observer pool. Updates are reported through reqNotifyCreditWasChanged, which re-reads
 * the credit and recomputes its amounts for the active month before notifying. Hard deletion also
 * recomputes account balances under a shared balance lock.
 */
package com.meldeza.pf.data.controller.modules;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.app.CreditType;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.amounts.Amount;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.FinancePlugin;
import com.meldeza.pf.data.models.main.CreditGridModel;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.data.tokens.CreditEditToken;
import com.meldeza.pf.helpers.CreditHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import rx.Observable;
import rx.Single;

public class CreditModule extends AbsPlugin
{
    /**
     * Built in each constructor from `me`; add, update and delete use it to save or prune the
     * credit's calendars after the credit itself is written.
     */
    private CalendarModule calendarModule;

    public CreditModule(MainContentController controller)
    {
        super(controller);
        calendarModule = new CalendarModule(me);
    }

    public CreditModule(AbsPlugin plugin)
    {
        super(plugin);
        calendarModule = new CalendarModule(me);
    }

    //******************************************************************************************************************
    //*******************************************  получение моделей для контроллера  ******************************************
    //******************************************************************************************************************

    public Observable<CreditType> getCreditTypes()
    {
        // Emits the helper's credit types one by one, in the helper's list order.
        return Observable.from(CreditHelper.getInstance().getCreditTypes());
    }

    public Single<Credit> getCredit(UUID id)
    {
        // The lookup sits inside map, so nothing is read until the Single is subscribed, and the
        // thread check runs before the repository call.
        return Single.just(id)
                .map(id1 -> {
                    breakIfMainThread();
                    return mContentControllerParams.getRepository().getCredit(id1);
                });
    }

    /**
     * Builds an unsaved credit with a null id and does not store it; addCredit stores it later.
     */
    public Single<Credit> createCredit(String name, int iconId, UUID creditTypeId)
    {
        return Single.just(new CreateToken(name, iconId, creditTypeId))
                .map(token1 -> {
                    breakIfMainThread();
                    int currId = mContentControllerParams.getDefaultCurrency();
                    List<Person> persons = mContentControllerParams.getRepository().
                            getActivePersons(mContentControllerParams.getActiveAppDate());
                    // An owner is preset only when exactly one person is active on the active
                    // date; with zero or two or more active persons, or a null list, the owner
                    // stays null.
                    UUID personId = (persons == null || persons.size() != 1) ? null : persons.get(0).getId();

                    return new Credit(
                            null, token1.name, personId, token1.creditTypeId, currId, token1.iconId, BigDecimal.ZERO, 0
                    );
                });
    }

    /**
     * Carries the three createCredit arguments into the Single so the map step reads them from one
     * value.
     */
    private static class CreateToken
    {
        String name;
        int iconId;
        UUID creditTypeId;

        CreateToken(String name, int iconId, UUID creditTypeId)
        {
            this.name = name;
            this.iconId = iconId;
            this.creditTypeId = creditTypeId;
        }
    }

    //******************************************************************************************************************
    //*******************************************  добавление/изменение кредита  ******************************************
    //******************************************************************************************************************

    public void addCredit(CreditEditToken token)
    {
        breakIfMainThread();
        IRepository repository = mContentControllerParams.getRepository();
        Credit credit = token.getCredit();
        // The new credit's sort1 is set one past the current maximum so it sorts after every
        // existing credit (max 5 gives 6); it must be set before addCredit so the stored row
        // carries it.
        credit.setSort1(repository.getMaxCreditSort1() + 1);
        repository.addCredit(credit);
        // Calendars are saved only after the credit is added, so they are written against a credit
        // that is already stored.
        calendarModule.updOrCreateItemCalendars(credit, token.getEditedCalendars());

        // The four amounts are zeroed on the in-memory object before notifyInsertItem, so
        // observers get a new credit with zero totals instead of amounts computed by FinancePlugin
        // as on updates.
        credit.setMthGetCreditAmount(Amount.ZERO);
        credit.setMthPayAmountFact(Amount.ZERO);
        credit.setFullGetAmount(Amount.ZERO);
        credit.setFullPayAmount(Amount.ZERO);
        mContentControllerParams.getCreditObserverPool().notifyInsertItem(credit);
    }

    public void updCredit(CreditEditToken token)
    {
        breakIfMainThread();
        IRepository repository = mContentControllerParams.getRepository();
        Credit credit = token.getCredit();
        // Stores the edited credit, then saves its calendars, then notifies through the locked
        // path, which re-reads the credit from the repository.
        repository.updCredit(credit);
        calendarModule.updOrCreateItemCalendars(credit, token.getEditedCalendars());
        reqNotifyCreditWasChanged(credit.getId());
    }

    //******************************************************************************************************************
    //*******************************************  удаление/сокрытие кредита  ******************************************
    //******************************************************************************************************************

    /*Мягкое удаление кредита*/
    public void delCreditSoft(UUID id)
    {
        breakIfMainThread();
        // The id must resolve to a stored credit, because the private overload calls getId on the
        // result without a null check; the same holds for the other id-based delete, hide and
        // unhide methods.
        delCreditSoft(mContentControllerParams.getRepository().getCredit(id));
    }

    private void delCreditSoft(Credit credit)
    {
        breakIfMainThread();
        IRepository repository = mContentControllerParams.getRepository();
        Date activeDate = mContentControllerParams.getActiveAppDate();
        UUID creditId = credit.getId();

        // With no transactions under item type 4 for this credit, nothing needs keeping: the
        // credit and all of its calendars are removed, as in a hard delete but with no balance
        // recalculation.
        if (!repository.hasTransactions(4, creditId)) {
            repository.delCredit(credit);
            mContentControllerParams.getCreditObserverPool().notifyRemoveItem(credit);
            calendarModule.delAllFinanceItemCalendars(4, creditId);
        } else {
            // startDate is computed with prev() from the first day of the active month, and
            // endDate is the last day of the active month; endDate becomes the credit's activeBy
            // in both branches below.
            Date startDate = activeDate.firstDayOfMonth().prev();
            Date endDate  = activeDate.lastDayOfMonth();
            List<Transaction> trList = repository.getFinanceItemTransactionsAfter(
                    4, creditId, startDate);
            // The two branches store the same activeBy and "D" status and differ only in the
            // calendar cutoff. If transactions exist after startDate, calendar entries survive up
            // to endDate. If none do, calendars are pruned from startDate, so the active month
            // loses them too.
            if (!trList.isEmpty()) {
                credit.setActiveBy(endDate);
                credit.setHiddenStatus("D");
                repository.updCredit(credit);
                calendarModule.delAllFinanceItemCalendarAfterDay(4, creditId, endDate);
                reqNotifyCreditWasChanged(creditId);
            } else {
                credit.setActiveBy(endDate);
                credit.setHiddenStatus("D");
                repository.updCredit(credit);
                calendarModule.delAllFinanceItemCalendarAfterDay(4, creditId, startDate);
                reqNotifyCreditWasChanged(creditId);
            }
            // In either branch, transactions dated after endDate are removed, so the kept credit
            // has none beyond its activeBy.
            repository.delFinanceItemTransactionsAfter(4, creditId, endDate);
        }
    }

    /*Жесткое удаление кредита*/
    public void delCreditHard(UUID id)
    {
        breakIfMainThread();
        delCreditHard(mContentControllerParams.getRepository().getCredit(id));
    }

    /**
     * Removes the credit, its calendars and all of its transactions, then rebuilds the balances of
     * every account those transactions touched.
     */
    private void delCreditHard(Credit credit)
    {
        breakIfMainThread();
        IRepository repository = mContentControllerParams.getRepository();
        UUID creditId = credit.getId();
        //удаляем кредит
        repository.delCredit(credit);
        mContentControllerParams.getCreditObserverPool().notifyRemoveItem(credit);
        //удаляем календарь
        calendarModule.delAllFinanceItemCalendars(4, creditId);
        //получаем все транзакции по кредиту
        synchronized (mContentControllerParams.UPD_BALANCE_MARKER) {
            if (repository.hasTransactions(4, creditId)) {
                // Transactions are read before they are deleted because the affected account ids
                // and the earliest date come from them.
                List<Transaction> transactions = repository.getFinanceItemTransactions(4, creditId);

                //готовим список счетов на обновление
                Set<UUID> accIdToUpd = new HashSet<>();
                // Starts at MAX_DATE so the first Date.min picks the first transaction's date; the
                // loop leaves the earliest date and the set of distinct account ids.
                Date startBalanceDate = Date.MAX_DATE;
                for (Transaction transaction : transactions) {
                    accIdToUpd.add(transaction.getAccountId());
                    startBalanceDate = Date.min(startBalanceDate, transaction.getDate());
                }

                repository.delFinanceItemTransactions(4, creditId); //удаляем транзакции по кр депу
                // Recalculation starts one month after the earliest transaction: an earliest
                // transaction in month M restarts balances from month M+1 of the same timeline.
                startBalanceDate = startBalanceDate.addMonth(1);
                AccountModule accPlugin = new AccountModule(me);
                accPlugin.updAccountBalanceSinceAndNotify(startBalanceDate.getYear(), startBalanceDate.getMonth(), accIdToUpd); //обновляем данные по счетам
            }
        }
    }

    /*Скрытие кредита*/
    public void setCreditHidden(UUID id)
    {
        breakIfMainThread();
        setCreditHidden(mContentControllerParams.getRepository().getCredit(id));
    }

    /**
     * Hiding sets activeBy to MAX_DATE and status "X". Since getCreditListDialogModel keeps only
     * credits whose status equals "", a hidden credit drops out of the selection list.
     */
    private void setCreditHidden(Credit credit)
    {
        breakIfMainThread();
        IRepository repository = mContentControllerParams.getRepository();
        credit.setActiveBy(Date.MAX_DATE);
        credit.setHiddenStatus("X");
        repository.updCredit(credit);
        reqNotifyCreditWasChanged(credit.getId());
    }

    /*Отмена скрытия кредита*/
    public void setCreditUnhidden(UUID id)
    {
        breakIfMainThread();
        setCreditUnhidden(mContentControllerParams.getRepository().getCredit(id));
    }

    /**
     * Clears the status to "" and resets activeBy to MAX_DATE. This also clears a "D" status or
     * end date set by soft deletion, so the credit becomes eligible for the selection list again.
     */
    private void setCreditUnhidden(Credit credit)
    {
        breakIfMainThread();
        IRepository repository = mContentControllerParams.getRepository();
        credit.setActiveBy(Date.MAX_DATE);
        credit.setHiddenStatus("");
        repository.updCredit(credit);
        reqNotifyCreditWasChanged(credit.getId());
    }

    //******************************************************************************************************************
    //*******************************************  события - изменение кредита  ******************************************
    //******************************************************************************************************************

    /**
     * Событие - изменен кредит
     */
    public void reqNotifyCreditWasChanged(UUID creditId)
    {
        // The notify marker lock makes the re-read, amount recomputation and observer call for one
        // credit complete before another notification under the same marker starts.
        synchronized (mContentControllerParams.CREDIT_NOTIFY_MARKER) {
            notifyCreditWasChanged(creditId);
        }
    }

    private void notifyCreditWasChanged(UUID creditId)
    {
        // If the credit is no longer in the repository, nothing is sent.
        Credit credit = mContentControllerParams.getRepository().getCredit(creditId);
        if (credit != null) {
            Date activeAppDate = mContentControllerParams.getActiveAppDate();
            int year = activeAppDate.getYear();
            int month = activeAppDate.getMonth();
            FinancePlugin financePlugin = new FinancePlugin(me);
            // Fact amounts are configured for the active app date's year and month on the freshly
            // read object, so observers receive repository data plus current-month figures, not
            // the caller's instance.
            financePlugin.cfgCreditFactAmountByPeriod(credit, year, month);
            mContentControllerParams.getCreditObserverPool().notifyItemUpdate(credit);
        }
    }

    //**********************************************************************************************************************
    //********************************************  Модели для контроллеров  ******************************************
    //**********************************************************************************************************************

    /*Получение кредита модели для грида*/
    public Single<CreditGridModel> getCreditViewModel()
    {
        // All work runs on subscription; the plugin and parameters are read first, and the thread
        // check still comes before any repository query.
        return Single.create(subscriber -> {
            FinancePlugin financePlugin = new FinancePlugin(me);
            IRepository repository      = mContentControllerParams.getRepository();
            Date activeAppDate         = mContentControllerParams.getActiveAppDate();

            breakIfMainThread();
            //формируем список активных владельцев
            List<Person> personList = repository.getActivePersons(activeAppDate);
            //подсчитываем полные взятые/выплаченные
            List<Credit> creditList = repository.getActiveCredits(activeAppDate);
            // Each active credit gets lifetime totals over MIN_DATE to MAX_DATE; the amount
            // computed with selector 1 is stored as fullPayAmount and the one with selector 2 as
            // fullGetAmount.
            for (Credit credit : creditList) {
                credit.setFullPayAmount(financePlugin
                        .getFinanceItemFactAmount(credit, ContentControllerParams.MIN_DATE, Date.MAX_DATE, 1));
                credit.setFullGetAmount(financePlugin
                        .getFinanceItemFactAmount(credit, ContentControllerParams.MIN_DATE, Date.MAX_DATE, 2));
            }

            subscriber.onSuccess(new CreditGridModel(personList, creditList));
        });

    }

    /*Получение кредита модели для окна редактирования*/
    public Single<CreditEditModel> getCreditEditModel(Credit credit)
    {
        return Single.just(credit)
                .map(credit1 -> {
                    // Works for both unsaved credits (null id, as from createCredit) and stored
                    // ones.
                    IRepository repository = mContentControllerParams.getRepository();
                    Date activeAppDate = mContentControllerParams.getActiveAppDate();
                    breakIfMainThread();
                    //получаем список владельцев
                    List<Person> personList = repository.getActivePersons(activeAppDate);
                    // Removes hidden persons from the list returned by getActivePersons, so that
                    // list must be mutable.
                    ListFilter.removeAll(personList, person -> person.isHidden()); //и убираем из него скрытых
                    //и владельца данного кредита
                    Person credOwner = Utils.isNull(credit1.getOwnerId()) ? null : repository.getPerson(credit1.getOwnerId());
                    //проверяем возможность изменить валюту
                    boolean canChangeCurr = Utils.isNull(credit1.getId()) //кредит не создан
                            || !repository.hasTransactions(credit1.getItemType(), credit1.getId()); //по данному кредиту нет транзакций

                    List<Calendar> calendarList;
                    // Both branches leave at least one calendar in the list. An unsaved credit
                    // gets a fresh empty monthly calendar for the active date, and a stored credit
                    // with no active calendars gets one appended to the repository's list, which
                    // must therefore be mutable.
                    if (credit1.getId() == null) { //если кредит еще не создан, то берем пустой ежемесячный календарь
                        calendarList = new ArrayList<>(1);
                        calendarList.add(Calendar.emptyEveryMonthCalendar(credit1, credit1.getCurId(), activeAppDate));
                    } else {
                        //если активных календарей нет, добавляем пустой ежемесячный
                        calendarList = repository.getActiveCalendarsForItem(credit1.getItemType(), credit1.getId());
                        if (calendarList.isEmpty()) {
                            calendarList.add(Calendar.emptyEveryMonthCalendar(credit1, credit1.getCurId(), activeAppDate));
                        }
                    }

                    return new CreditEditModel(credit1, personList, credOwner, canChangeCurr, calendarList);
                });
    }

    /*Получение кредита модели для окна выбора кредита*/
    public Single<CreditListDialogModel> getCreditListDialogModel(int currId)
    {
        // currId -1 selects credits in any currency; any other value selects only credits in that
        // currency.
        return Single.just(currId)
                .map(currIdTmp -> {
                    breakIfMainThread();
                    IRepository repository = mContentControllerParams.getRepository();

                    Set<Person> persons = new HashSet<>();
                    // -1 означает любую валюту
                    List<Credit> credits = ListFilter.findAll(repository.getActiveCredits(mContentControllerParams.getActiveAppDate()),
                            credit1 -> (credit1.getCurId() == currIdTmp | currIdTmp == -1) &
                                    credit1.getHiddenStatus().equals(""));

                    List<CreditRow> rows = new ArrayList<>();
                    // Each row pairs a credit with its owner looked up by owner id. The owners go
                    // into a HashSet, so an owner shared by several credits is stored once, by
                    // Person equality.
                    for (Credit credit : credits) {
                        Person person = repository.getPerson(credit.getOwnerId(),true);
                        rows.add(new CreditRow(credit, person));
                        persons.add(person);
                    }
                    return new CreditListDialogModel(persons, rows);
                });
    }

    //**********************************************************************************************************************
    //******************************************************  models  ******************************************************
    //**********************************************************************************************************************

    public static class CreditEditModel
    {
        private Credit credit;
        private List<Person> persons;
        private Person owner;
        private boolean canChangeCurrency;
        private List<Calendar> calendars;

        /**
         * Holds the results gathered in getCreditEditModel without copying them, so callers share
         * those lists.
         */
        CreditEditModel(Credit credit, List<Person> persons, Person owner, boolean cCanChangeCurrency,
                        List<Calendar> calendars)
        {
            this.credit = credit;
            this.persons = persons;
            this.owner = owner;
            this.canChangeCurrency = cCanChangeCurrency;
            this.calendars = calendars;
        }

        public Credit getCredit()
        {
            return credit;
        }

        public List<Person> getPersons()
        {
            return persons;
        }

        public Person getOwner()
        {
            return owner;
        }

        public boolean isCanChangeCurrency()
        {
            return canChangeCurrency;
        }

        /*
        * В каждом кредите может быть только один календарь.
        * */
        @Deprecated
        public List<Calendar> getCalendars() {
            return calendars;
        }

        /**
         * Returns the first calendar. Lists built by getCreditEditModel always hold at least one,
         * so get(0) cannot fail there, but a model built with an empty list would throw.
         */
        public Calendar getCalendar()
        {
            return calendars.get(0);
        }
    } //CreditEditModel

    /**
     * Output of getCreditListDialogModel: the filtered rows plus the distinct set of their owners.
     */
    public static class CreditListDialogModel
    {
        private Set<Person> persons;
        private List<CreditRow> credits;

        CreditListDialogModel(Set<Person> persons, List<CreditRow> credits)
        {
            this.persons = persons;
            this.credits = credits;
        }

        public List<CreditRow> getCreditRows()
        {
            return credits;
        }

        public Set<Person> getPersons()
        {
            return persons;
        }
    }

    /**
     * One selectable line of the credit list: the credit and the owner fetched for it when the
     * list was built.
     */
    public static class CreditRow
    {
        private Credit credit;
        private Person owner;

        CreditRow(Credit credit, Person owner)
        {
            this.credit = credit;
            this.owner = owner;
        }

        public Credit getCredit()
        {
            return credit;
        }

        public Person getOwner()
        {
            return owner;
        }
    }

}
