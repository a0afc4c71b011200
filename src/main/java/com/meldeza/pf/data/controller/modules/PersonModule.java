/*
 * Manages persons: reading them, adding and editing, setting a photo, three kinds of delete,
 * unhiding, and the view model for the person screen. Each delete first handles the person record
 * and notifies the person observer pool, then passes the person's incomes, costs, credits and
 * accounts to their own modules. The setup delete and the soft delete choose items by activity on
 * a date, while the hard delete takes all of them. The repository and the active app date come
 * from mContentControllerParams.
 */
package com.meldeza.pf.data.controller.modules;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.models.main.PersonFragmentModel;
import com.meldeza.pf.data.repository.IRepository;

import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.Single;

public class PersonModule extends AbsPlugin {

  /**
   * Used only by setPersonUnhidden, to get the active app date.
   */
  private BaseModule baseModule = new BaseModule(me);

  public PersonModule(ContentControllerParams contentControllerParams) {
    super(contentControllerParams);
  }

  public PersonModule(MainContentController controller) {
    super(controller);
  }

  public PersonModule(AbsPlugin controller) {
    super(controller);
  }

  //--- ПОИСК ------------------------------------------------------------------------

  public Observable<Person> getPersons() {
    // Observable.just(1).flatMap delays the repository read until subscription. getActivePersons,
    // below, reads as soon as it is called.
    return Observable.just(1)
        .flatMap(i -> {
          breakIfMainThread();
          return Observable.from(mContentControllerParams.getRepository().getPersons());
        });
  }

  public Observable<Person> getActivePersons() {
    return Observable.from(
        mContentControllerParams.getRepository()
            .getActivePersons(mContentControllerParams.getActiveAppDate()));
  }

  public Single<Person> getPerson(UUID id) {
    return Single.just(id)
        .map(_id -> {
          breakIfMainThread();
          return mContentControllerParams.getRepository().getPerson(_id);
        });
  }

  // ___ добавление ________________________________________________

  /**
   * Добавляет владельца.
   */
  public void addPerson(Person person) {
    breakIfMainThread();
    IRepository r = mContentControllerParams.getRepository();
    // One more than the current maximum of sort1 puts the new person last in the sort order.
    person.setSort1(r.getMaxPersonSort1() + 1);
    r.addPerson(person);

    mContentControllerParams.getPersonObserverPool().notifyInsertItem(person);
  }

  // ___ обновление ________________________________________________

  /**
   * Изменяет реквизиты владельца.
   */
  public void updPerson(Person person) {
    breakIfMainThread();
    mContentControllerParams.getRepository().updPerson(person);
    mContentControllerParams.getPersonObserverPool().notifyItemUpdate(person);
  }

  /**
   * Устанавливает фото для пользователя
   */
  public void setPersonPhoto(UUID personId, String photoName) {
    breakIfMainThread();
    // Any exception raised while loading, changing or saving the person is passed to
    // App.sendCrashReport with OnErrorAction.Abort instead of being thrown to the caller.
    try {
      IRepository r = mContentControllerParams.getRepository();
      Person person = r.getPerson(personId);
      person.setPersonPhoto(photoName);
      r.updPerson(person);

      mContentControllerParams.getPersonObserverPool().notifyItemUpdate(person);
    } catch (Exception e) {
      App.sendCrashReport(e, OnErrorAction.Abort);
    }
  }

  // ___ удаление ________________________________________________

  public void delPersonWhenSetup(UUID id) {
    breakIfMainThread();
    delPersonWhenSetup(mContentControllerParams.getRepository().getPerson(id));
  }

  private void delPersonWhenSetup(Person person) {
    breakIfMainThread();
    // If the id is not found, nothing happens. The person is deleted and observers are notified
    // before any owned item is removed.
    if (person != null) {
      AccountModule accListPl = new AccountModule(me);
      IncomeModule incListPl = new IncomeModule(me);

      IRepository r = mContentControllerParams.getRepository();
      UUID personId = person.getId();
      r.delPerson(person);
      mContentControllerParams.getPersonObserverPool().notifyRemoveItem(person);

      // Passing Date.MAX_DATE selects owned items by their activity on that date, not on the
      // active app date. Accounts and incomes go through their module's setup delete, costs and
      // credits through their module's hard delete, so calendars and notifications follow.
      CostModule costListPl = new CostModule(me);
      List<PersonCost> personCosts = r.getActivePersonCosts(personId, Date.MAX_DATE);
      for (PersonCost personCost : personCosts) {
        costListPl.delPersonCostHard(personCost.getId());
      }

      CreditModule creditListPl = new CreditModule(me);
      List<Credit> credits = r.getPersonActiveCredits(personId, Date.MAX_DATE);
      for (Credit credit : credits) {
        creditListPl.delCreditHard(credit.getId());
      }

      List<Account> accounts = r.getPersonActiveAccounts(personId, Date.MAX_DATE);
      for (Account account : accounts) {
        accListPl.delAccountWhenSetup(account.getId());
      }

      List<Income> incomes = r.getPersonActiveIncomes(personId, Date.MAX_DATE);
      for (Income income : incomes) {
        incListPl.delIncomeWhenSetup(income.getId());
      }
    }
  }

  public void delPersonSoft(UUID id) {
    breakIfMainThread();
    delPersonSoft(mContentControllerParams.getRepository().getPerson(id));
  }

  private void delPersonSoft(Person person) {
    // The soft delete ends the person on the last day of the active month and marks it "X", then
    // soft deletes only the items active on the active date.
    breakIfMainThread();
    if (person != null) {
      IRepository r = mContentControllerParams.getRepository();
      Date currentDate = mContentControllerParams.getActiveAppDate();
      person.setActiveBy(currentDate.lastDayOfMonth());
      person.setHiddenStatus("X");
      r.updPerson(person);

      mContentControllerParams.getPersonObserverPool().notifyItemUpdate(person);

      UUID personId = person.getId();

      // Each soft delete of an income keeps or removes the income's history depending on its
      // transactions.
      IncomeModule incListPl = new IncomeModule(me);
      List<Income> incomes = r.getPersonActiveIncomes(personId, currentDate);
      for (Income income : incomes) {
        incListPl.delIncomeSoft(income.getId());
      }

      CostModule accListPl = new CostModule(me);
      List<PersonCost> personCosts = r.getActivePersonCosts(personId, currentDate);
      for (PersonCost personCost : personCosts) {
        accListPl.delPersonCostSoft(personCost.getId());
      }

      CreditModule creditListPl = new CreditModule(me);
      List<Credit> credits = r.getPersonActiveCredits(personId, currentDate);
      for (Credit credit : credits) {
        creditListPl.delCreditSoft(credit.getId());
      }

      AccountModule accountListPl = new AccountModule(me);
      List<Account> accounts = r.getPersonActiveAccounts(personId, currentDate);
      for (Account account : accounts) {
        accountListPl.delAccountSoft(account.getId());
      }
    }
  }

  public void delPersonHard(UUID id) {
    breakIfMainThread();
    delPersonHard(mContentControllerParams.getRepository().getPerson(id));
  }

  private void delPersonHard(Person person) {
    breakIfMainThread();
    if (person != null) {
      // The hard delete uses the full lists of incomes, costs, credits and accounts, not only
      // active ones, and deletes each item hard.
      IRepository r = mContentControllerParams.getRepository();
      UUID personId = person.getId();
      r.delPerson(person);
      mContentControllerParams.getPersonObserverPool().notifyRemoveItem(person);

      IncomeModule incListPl = new IncomeModule(me);
      List<Income> incomes = r.getPersonIncomes(personId);
      for (Income income : incomes) {
        incListPl.delIncomeHard(income.getId());
      }

      CostModule accListPl = new CostModule(me);
      List<PersonCost> personCosts = r.getPersonCosts(personId);
      for (PersonCost personCost : personCosts) {
        accListPl.delPersonCostHard(personCost.getId());
      }

      CreditModule creditListPl = new CreditModule(me);
      List<Credit> credits = r.getPersonCredits(personId);
      for (Credit credit : credits) {
        creditListPl.delCreditHard(credit.getId());
      }

      AccountModule accountListPl = new AccountModule(me);
      List<Account> accounts = r.getPersonAccounts(personId);
      for (Account account : accounts) {
        accountListPl.delAccountHard(account.getId());
      }
    }
  }

  // ___ включение/выключение владельцев ___________________________

  public void setPersonUnhidden(UUID id) {
    breakIfMainThread();
    setPersonUnhidden(mContentControllerParams.getRepository().getPerson(id));
  }

  private void setPersonUnhidden(Person person) {
    breakIfMainThread();
    if (person != null) {
      IRepository r = mContentControllerParams.getRepository();
      // Both branches clear the status and remove the end date. A person who was not active on the
      // active date is reported as inserted, because observers showing active persons do not have
      // it yet. An active person is reported as updated.
      if (!person.isActiveOnDate(baseModule.getActiveAppDate())) {
        person.setHiddenStatus("");
        person.setActiveBy(Date.MAX_DATE);
        r.updPerson(person);
        mContentControllerParams.getPersonObserverPool().notifyInsertItem(person);
      } else {
        person.setHiddenStatus("");
        person.setActiveBy(Date.MAX_DATE);
        r.updPerson(person);
        mContentControllerParams.getPersonObserverPool().notifyItemUpdate(person);
      }
    }
  }

  //========= МОДЕЛИ ПРЕДСТАВЛЕНИЙ ================================

  public Single<PersonFragmentModel> getPersonFragmentModel() {
    // The body runs on subscription and reads the persons active on the active app date.
    return Single.create(sub -> {
      breakIfMainThread();
      IRepository r = mContentControllerParams.getRepository();
      Date activeDate = mContentControllerParams.getActiveAppDate();
      sub.onSuccess(new PersonFragmentModel(r.getActivePersons(activeDate)));
    });
  }
}
