/*
 * Manages income sources: reading them, adding, editing and three kinds of delete, hiding and
 * unhiding them, and building the view models the screens use. Every write goes to the repository
 * from mContentControllerParams, then reaches listeners through the income observer pool. Calendar
 * changes go through calendarModule. Fact and plan amounts for the active month are filled in by a
 * FinancePlugin built for each call. Balance recalculation and change notices are wrapped in locks
 * on markers kept in mContentControllerParams. The writing methods and the bodies of the returned
 * Singles call breakIfMainThread first, so they are meant to run off the main thread.
 */
package com.meldeza.pf.data.controller.modules;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.app.IncomeType;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.amounts.Amount;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.FinancePlugin;
import com.meldeza.pf.data.models.main.IncomeGridModel;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.data.tokens.IncomeEditToken;
import com.meldeza.pf.helpers.IncomeHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import rx.Observable;
import rx.Single;

public class IncomeModule extends AbsPlugin {

  /**
   * One CalendarModule is built from this module and shared by every method that adds, updates or
   * deletes the calendar events of an income.
   */
  private CalendarModule calendarModule = new CalendarModule(me);

  public IncomeModule(MainContentController controller) {
    super(controller);
  }

  public IncomeModule(AbsPlugin controller) {
    super(controller);
  }

  //--- ПОИСК ------------------------------------------------------------------------

  public Observable<IncomeType> getIncomeTypes() {
    // The list is read when this method is called, not when the Observable is subscribed.
    return Observable.from(IncomeHelper.getInstance().getIncomeTypes());
  }

  public Single<Income> getIncome(UUID id) {
    // Single.just(id).map delays the repository read until subscription, so it runs on whatever
    // thread the subscriber chooses.
    return Single.just(id)
        .map(_id -> {
          breakIfMainThread();
          return mContentControllerParams.getRepository().getIncome(_id);
        });
  }

  /**
   * Unlike getIncome, these helpers read the repository as soon as they are called.
   */
  private Observable<Income> getPersonIncomes(Person owner) {
    return Observable.from(mContentControllerParams.getRepository().getPersonIncomes(
        owner.getId()));
  }

  private Observable<Income> getPersonActiveIncomes(Person owner) {
    IRepository r = mContentControllerParams.getRepository();
    Date activeDate = mContentControllerParams.getActiveAppDate();
    return Observable.from(r.getPersonActiveIncomes(owner.getId(), activeDate));
  }

  // ___ добавление ________________________________________________

  /**
   * Создает источник доходов по умолчанию. Привязка к владельцу по
   * умолчанию - если в списке один пользователеь.
   *
   * @param name имя/описание дохода
   * @param iconId идентификатор иконки
   * @param elementId идентификатор элемента (типа дохода)
   */
  @Deprecated
  public void createIncome(String name, int iconId, UUID elementId) {
    breakIfMainThread();
    IRepository r = mContentControllerParams.getRepository();
    int appCurrencyId = mContentControllerParams.getDefaultCurrency();
    Date activeDate = mContentControllerParams.getActiveAppDate();

    List<Person> persons = r.getActivePersons(activeDate);
    UUID ownerId = persons != null && persons.size() == 1 ? persons.get(0).getId() : null;

    new Income(null, name, ownerId, elementId, appCurrencyId, iconId, 0);
  }

  /**
   * Saves a new income from the edit token, stores its calendar events, computes its plan amounts
   * for the active month, and only then tells observers, so they receive a fully filled item.
   */
  public void addIncome(IncomeEditToken token) {
    breakIfMainThread();
    IRepository r = mContentControllerParams.getRepository();
    Date activeDate = mContentControllerParams.getActiveAppDate();
    FinancePlugin fp = new FinancePlugin(me);

    int year = activeDate.getYear();
    int month = activeDate.getMonth();

    // создаем новый источник доходов
    Income income = token.getIncome();
    // One more than the current maximum of sort1 puts the new income at the end of the sort order,
    // for example after incomes sorted 1 to 4 it gets 5.
    income.setSort1(r.getMaxIncomeSort1() + 1);
    r.addIncome(income);

    // фиксируем изменения в каледаре
    calendarModule.updOrCreateItemCalendars(income, token.getEditedCalendars());

    // фиксируем плановые значения
    income.setFactAmount(Amount.ZERO);
    // The fact amount is simply set to zero here and not computed. Only the plan amounts are
    // calculated, for the active year and month.
    fp.cfgIncomePlanAmountsByPeriod(income, year, month);

    // уведомляем подписчиков
    mContentControllerParams.getIncomeObserverPool().notifyInsertItem(income);
  }

  // ___ обновление ________________________________________________

  /**
   * Изменяет реквизиты источника доходов, их надо подготовить.
   *
   * @param token форма редактирования источника дохода
   */
  public void updIncome(IncomeEditToken token) {
    // The income in the token must already hold its edited values. This method only saves it,
    // stores its calendar events and recomputes its amounts.
    breakIfMainThread();
    IRepository r = mContentControllerParams.getRepository();
    Income i = token.getIncome();
    r.updIncome(i);

    // фиксируем изменения в каледаре
    calendarModule.updOrCreateItemCalendars(i, token.getEditedCalendars());

    // The notice reloads the income from the repository, so the save must come first.
    reqNotifyIncomeWasChanged(i.getId());
  }

  // ___ удаление доходов ___________________________________________________

  public void delIncomeWhenSetup(UUID id) {
    // This delete removes the income and every calendar event it has, and does nothing with its
    // transactions. The income must exist, because nothing here checks for null.
    breakIfMainThread();
    IRepository r = mContentControllerParams.getRepository();

    Income i = r.getIncome(id);
    r.delIncome(i);

    // планы удаляем полностью
    calendarModule.delAllFinanceItemCalendars(i.getItemType(), i.getId());

    mContentControllerParams.getIncomeObserverPool().notifyRemoveItem(i);
  }

  public void delIncomeSoft(UUID id) {
    // The soft delete keeps the history of an income that has transactions and removes the income
    // completely when it has none.
    breakIfMainThread();
    delIncomeSoft(mContentControllerParams.getRepository().getIncome(id));
  }

  private void delIncomeSoft(Income income) {
    breakIfMainThread();

    IRepository r = mContentControllerParams.getRepository();
    Date activeDate = mContentControllerParams.getActiveAppDate();
    UUID itemId = income.getId();

    // With no transactions there is no history to keep, so the income and all its events are
    // removed exactly as in the setup delete.
    if (!r.hasTransactions(1, itemId)) {
      // удаление - как удаление из SETUP, без проводок
      r.delIncome(income);
      mContentControllerParams.getIncomeObserverPool().notifyRemoveItem(income);
      // родительский и плановые события
      calendarModule.delAllFinanceItemCalendars(1, itemId);
      return;
    }

    // For an active date of 10 May, afterDate is 30 April and dtEnd is 31 May.
    Date afterDate = activeDate.firstDayOfMonth().prev();
    Date dtEnd = activeDate.lastDayOfMonth();
    // Both branches end the income on dtEnd and mark it "D". They differ only in the cut-off for
    // calendar events. If there are transactions after afterDate, events after 31 May are removed
    // and May's events stay. If not, events after 30 April are removed as well.
    if (!r.getFinanceItemTransactionsAfter(1, itemId, afterDate).isEmpty()) {
      // есть проводки в будущем - плавающая дата
      income.setActiveBy(dtEnd);
      income.setHiddenStatus("D");
      r.updIncome(income);
      // удаляем следующие события, в активном месяце не удаляем
      calendarModule.delAllFinanceItemCalendarAfterDay(1, itemId, dtEnd);

      reqNotifyIncomeWasChanged(itemId);
    } else {
      // всех проводок в прошлом, удаляем все события
      income.setActiveBy(dtEnd);
      income.setHiddenStatus("D");
      r.updIncome(income);
      calendarModule.delAllFinanceItemCalendarAfterDay(1, itemId,
          afterDate);

      reqNotifyIncomeWasChanged(itemId);

    }
    // проводки после активного месяца удаляем в конце
    r.delFinanceItemTransactionsAfter(1, itemId, dtEnd);
  }

  public void delIncomeHard(UUID id) {
    // The hard delete removes the income, all its calendar events and all its transactions, then
    // recomputes the balances of the accounts those transactions touched.
    breakIfMainThread();
    delIncomeHard(mContentControllerParams.getRepository().getIncome(id));
  }

  private void delIncomeHard(Income income) {
    breakIfMainThread();
    // If the id is not found, nothing happens.
    if (income != null) {
      IRepository r = mContentControllerParams.getRepository();
      UUID itemId = income.getId();
      r.delIncome(income);
      mContentControllerParams.getIncomeObserverPool().notifyRemoveItem(income);
      // удаляем родительское событие и все связанные
      calendarModule.delAllFinanceItemCalendars(1, itemId);

      // Transactions are deleted and balances recalculated under UPD_BALANCE_MARKER, so this work
      // does not overlap with other balance updates that lock the same marker.
      synchronized (mContentControllerParams.UPD_BALANCE_MARKER) {
        // пересчет балансов счетов
        if (r.hasTransactions(1, itemId)) {
          List<Transaction> transactions =
              r.getFinanceItemTransactions(1, itemId);
          Set<UUID> accountIds = new HashSet<>();
          // The loop gathers each affected account once, in a HashSet, and the earliest
          // transaction date. Starting from MAX_DATE lets the first transaction date always win.
          Date minDate = Date.MAX_DATE;
          for (Transaction transaction : transactions) {
            accountIds.add(transaction.getAccountId());
            minDate = Date.min(minDate, transaction.getDate());
          }
          // The transactions are read above before this delete, because the account set and the
          // start date come from them.
          r.delFinanceItemTransactions(1, itemId);
          // скматываю вперед
          minDate = minDate.addMonth(1);
          new AccountModule(me).updAccountBalanceSinceAndNotify(minDate.getYear(),
              minDate.getMonth(), accountIds);

        }
      }
    }
  }

  // ___ включение/выключение доходов ___________________________

  public void setIncomeHidden(UUID id) {
    // Hiding sets status "X" and makes the income active with no end date. A soft delete instead
    // uses "D" and ends the income on the last day of the active month.
    breakIfMainThread();
    setIncomeHidden(mContentControllerParams.getRepository().getIncome(id));
  }

  private void setIncomeHidden(Income income) {
    breakIfMainThread();
    IRepository r = mContentControllerParams.getRepository();

    income.setActiveBy(Date.MAX_DATE);
    income.setHiddenStatus("X");

    r.updIncome(income);

    reqNotifyIncomeWasChanged(income.getId());
  }

  public void setIncomeUnhidden(UUID id) {
    breakIfMainThread();
    setIncomeUnhidden(mContentControllerParams.getRepository().getIncome(id));
  }

  private void setIncomeUnhidden(Income income) {
    breakIfMainThread();
    IRepository r = mContentControllerParams.getRepository();

    // Unhiding clears the status and also removes any end date, so an income that was soft deleted
    // becomes active again too.
    income.setActiveBy(Date.MAX_DATE);
    income.setHiddenStatus("");

    r.updIncome(income);

    reqNotifyIncomeWasChanged(income.getId());
  }

  //____ обновление событий и уведомление ____________________________________________

  public void reqNotifyIncomeWasChanged(UUID incomeId) {
    // All change notices lock on INCOME_NOTIFY_MARKER, so two changes cannot recompute and notify
    // the same income at the same time.
    synchronized (mContentControllerParams.INCOME_NOTIFY_MARKER) {
      notifyIncomeWasChanged(incomeId);
    }
  }

  private void notifyIncomeWasChanged(UUID incomeId) {
    // The income is reloaded so observers get the saved state. If it is no longer in the
    // repository, no notice is sent.
    Income i = mContentControllerParams.getRepository().getIncome(incomeId);
    if (i != null) {
      Date activeDate = mContentControllerParams.getActiveAppDate();
      FinancePlugin fp = new FinancePlugin(me);

      int year = activeDate.getYear();
      int month = activeDate.getMonth();

      // фиксируем фактические и плановые значения
      fp.cfgIncomeFactAmountByPeriod(i, year, month);
      fp.cfgIncomePlanAmountsByPeriod(i, year, month);

      mContentControllerParams.getIncomeObserverPool().notifyItemUpdate(i);
    }
  }

  //--- МОДЕЛИ ПРЕДСТАВЛЕНИЙ ------------------------------------------------------------------

  public Single<IncomeGridModel> getIncomeViewModel() {
    // Builds the grid from persons and incomes active on the active app date, each income filled
    // with fact and plan amounts for the active year and month.
    return Single.create(sub -> {
      breakIfMainThread();

      FinancePlugin fp = new FinancePlugin(me);
      IRepository r = mContentControllerParams.getRepository();
      Date activeDate = mContentControllerParams.getActiveAppDate();

      int year = activeDate.getYear();
      int month = activeDate.getMonth();

      List<Person> persons = r.getActivePersons(activeDate);

      List<Income> incomes = r.getActiveIncomes(activeDate);
      for (Income i : incomes) {
        fp.cfgIncomeFactAmountByPeriod(i, year, month);
        fp.cfgIncomePlanAmountsByPeriod(i, year, month);
      }

      sub.onSuccess(new IncomeGridModel(persons, incomes));
    });
  }

  public Single<IncomeEditModel> getIncomeEditModel(Income income) {
    return Single.just(income)
        .map(i -> {
          breakIfMainThread();
          IRepository r = mContentControllerParams.getRepository();
          Date startPeriod = mContentControllerParams.getActiveAppDate();

          List<Person> persons = r.getActivePersons(startPeriod);
          // Persons that report isHidden are taken out of the owner choices.
          ListFilter.removeAll(persons, p -> p.isHidden());

          Person owner = Utils.isNull(i.getOwnerId()) ? null : r.getPerson(i.getOwnerId(), true);

          // The currency can be changed only for an income that is not saved yet (null id) or has
          // no transactions.
          boolean canChangeCurrency = Utils.isNull(i.getId()) || !r
              .hasTransactions(i.getItemType(), i.getId());

          List<Calendar> calendars;
          // A new income, or a saved one with no active calendars, gets a single empty monthly
          // calendar starting on the active date, so the list is never empty.
          if (i.getId() == null) {
            calendars = new ArrayList<>(1);
            calendars.add(Calendar.emptyEveryMonthCalendar(i, i.getCurId(), startPeriod));
          } else {
            calendars = r.getActiveCalendarsForItem(i.getItemType(), i.getId());
            if (calendars.isEmpty()) {
              calendars.add(Calendar.emptyEveryMonthCalendar(i, i.getCurId(), startPeriod));
            }
          }

          return new IncomeEditModel(i, persons, owner, canChangeCurrency, calendars);
        });
  }

  /**
   * IncomeEditModel holds the data for the edit screen. getIncomeCalendar takes the first
   * calendar, which getIncomeEditModel makes sure exists.
   */
  public static class IncomeEditModel {

    private Income income;
    private List<Person> persons; // список всех участников (для назначения)
    private Person owner;
    private boolean canChangeCurrency;
    private List<Calendar> calendars;

    IncomeEditModel(Income income, List<Person> persons, Person owner,
        boolean canChangeCurrency, List<Calendar> calendars) {
      this.income = income;
      this.persons = persons;
      this.owner = owner;
      this.canChangeCurrency = canChangeCurrency;
      this.calendars = calendars;
    }

    public Income getIncome() {
      return income;
    }

    public void setIncome(Income income) {
      this.income = income;
    }

    public List<Person> getPersons() {
      return persons;
    }

    public Person getOwner() {
      return owner;
    }

    public boolean isCanChangeCurrency() {
      return canChangeCurrency;
    }

    @Deprecated
    public List<Calendar> getCalendars() {
      return calendars;
    }

    public Calendar getIncomeCalendar() {
      return calendars.get(0);
    }
  }

  /**
   * A curId of -1 lists active incomes in every currency. Any other value lists only incomes in
   * that currency. Either way, only incomes whose hidden status is an empty string are included.
   */
  public Single<IncomeListDialogModel> getIncomeListDialogModel(int curId) {
    return Single.just(curId)
        .map(currencyId -> {
          breakIfMainThread();
          IRepository r = mContentControllerParams.getRepository();

          // A HashSet, so an owner of several incomes is added to the owner list once.
          Set<Person> persons = new HashSet<>();
          List<Income> incomes = r.getActiveIncomes(
              mContentControllerParams.getActiveAppDate());
          incomes = ListFilter.findAll(incomes,
              i -> (i.getCurId() == currencyId | currencyId == -1) & i.getHiddenStatus().equals("")
          );
          List<IncomeRow> rows = new ArrayList<>();
          for (Income i : incomes) {
            Person own = r.getPerson(i.getOwnerId(), true);
            rows.add(new IncomeRow(i, own));
            persons.add(own);
          }

          return new IncomeListDialogModel(persons, rows);
        });
  }

  /**
   * Holds the owners of the listed incomes and one row for each income, in the order of the
   * filtered list.
   */
  public static class IncomeListDialogModel {

    private Set<Person> persons;
    private List<IncomeRow> incomes;

    IncomeListDialogModel(Set<Person> persons, List<IncomeRow> incomes) {
      this.persons = persons;
      this.incomes = incomes;
    }

    public List<IncomeRow> getIncomeRows() {
      return incomes;
    }

    public Set<Person> getPersons() {
      return persons;
    }
  }

  /**
   * IncomeRow pairs one income with its owner as loaded from the repository.
   */
  public static class IncomeRow {

    private Income income;
    private Person owner;

    IncomeRow(Income income, Person owner) {
      this.income = income;
      this.owner = owner;
    }

    public Income getIncome() {
      return income;
    }

    public Person getOwner() {
      return owner;
    }
  }
}
