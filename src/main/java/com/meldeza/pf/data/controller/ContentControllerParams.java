/*
 * Shared state handed to content controllers and plugins. It holds the repository, the exchanger,
 * the context with its AppPreferences, parameter-name constants, marker objects and one
 * ContentObserverPool per entity type. setContext and setRepository must run before
 * getAppPreferences or any parameter method, since those read the fields directly. Default
 * currency and user UID are cached lazily from repository parameters under the private paramMarker
 * lock. resetUserParams drops that cache so the next read goes back to the repository.
 */
package com.meldeza.pf.data.controller;

import android.content.Context;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.content.ContentObserverPool;
import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Parameter;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.bank.BankSmsEntry;
import com.meldeza.pf.app.calendar.Event;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.exchanger.IExchanger;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.Debtor;
import com.meldeza.pf.app.finance.FinanceDocument;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.repository.IRepository;

import java.util.UUID;

/**
 * Параметры для всех контроллеров, необходимые для работы с БД
 */
public final class ContentControllerParams {
  /**
   * Keys of repository parameter rows; only PARAMETER_DEFAULT_CURRENCY and PARAMETER_USER_UID are
   * read or written in this class, and changing a string value orphans rows already stored under
   * the old name.
   */
  public static final String PARAMETER_SETTINGS_COMPLETE = "SETTINGS_COMPLETE";
  public static final String PARAMETER_SETTINGS_COMPLETE_DATE = "SETTINGS_COMPLETE_DATE";
  public static final String PARAMETER_DONATE1_DATE = "DONATE1_DATE";
  public static final String PARAMETER_DONATE1_INAPP = "DONATE1_IN_APP";

  public static final String PARAMETER_BANNER_PROMO_POST_FB = "BANNER_PROMO_POST_FB_SHOWN";

  public static final String PARAMETER_REMIND_RATE_DATE = "USER_REMIND_RATE_DATE";
  public static final String PARAMETER_USER_RATE_DATE = "USER_RATE_DATE";
  public static final String PARAMETER_SUBS_TRIAL_BY_DATE = "SUBSCRIPTION_TRIAL_BY_DATE";
  public static final String PARAMETER_SUBS_CHECK_DATE = "SUBSCRIPTION_CHECK_DATE";
  public static final String PARAMETER_EXCEL_REPORT_IN_APP = "EXCEL_REPORT_IN_APP_NAME";
  public static final String PARAMETER_EXCEL_REPORT_EXPIRED_DATE = "EXCEL_REPORT_EXPIRED_DATE";
  public static final String PARAMETER_USER_UID = "USER_UID";
  public static final String PARAMETER_USER_EMAIL = "EMAIL";
  public static final String PARAMETER_USER_PASSWORD = "USER_PASSWORD";
  public static final String PARAMETER_DEFAULT_CURRENCY = "DEFAULT_CURRENCY";
  public static final String PARAMETER_DATA_FROM_V271 = "DATABASE_FROM_271_LOADED";
  public static final String PARAMETER_AUTO_BACKUP = "AUTO_BACKUP_ENABLE";
  public static final String PARAMETER_AUTO_BACKUP_INTERVAL = "AUTO_BACKUP_INTERVAL";
  public static final String PARAMETER_AUTO_BACKUP_TIME = "AUTO_BACKUP_TIME";
  public static final String PARAMETER_SMS_XML_LAST_UPDATE = "SMS_XML_LAST_UPDATE";
  public static final String PARAMETER_BUDGET_SUBTYPE = "BUDGET_SUB_TYPE";
  public static final String PARAMETER_BUDGET_TYPE = "BUDGET_TYPE";
  @Deprecated
  public static final String PARAMETER_CORRECT_BALANCE = "CORRECT_BALANCE";
  public static final String PARAMETER_SHOW_CENTS = "SHOW_CENTS";
  public static final String PARAMETER_UPDATE_CURRENCY = "UPDATE_CURRENCY";
  public static final String PARAMETER_UPDATE_CUR_0501 = "UPDATE_CUR_0501";
  @Deprecated
  public static final String PARAMETER_CHECK_SAVE_TRAN_TYPE = "CHECK_CHECK_SAVE_TRAN_TYPE";
  public static final String PARAMETER_CHECK_MAIN_COST_HELP = "CHECK_MAIN_COST_HELP";
  public static final Date MIN_DATE = new Date(2000, 1, 1);
  private IRepository repository;
  private IExchanger exchanger;
  private Context context;
  private AppPreferences appPref;
  private Date mActiveAppDate;
  /**
   * -1 marks the cache as not loaded; getDefaultCurrency reloads while it holds -1, and
   * resetUserParams restores it.
   */
  private int mDefaultCurrency = -1;
  private String mUserUid;
  private String dbFileV271;

  /**
   * Stateless objects whose identity is all that matters; each is created once per instance, so
   * every holder of this params object sees the same markers.
   */
  public final Object ACCOUNT_NOTIFY_MARKER = new Object();
  public final Object INCOME_NOTIFY_MARKER = new Object();
  public final Object CREDIT_NOTIFY_MARKER = new Object();
  public final Object PERSON_COST_NOTIFY_MARKER = new Object();
  public final Object UPD_CALENDAR_MARKER = new Object();
  public final Object UPD_BALANCE_MARKER = new Object();
  /**
   * Private lock guarding mDefaultCurrency and mUserUid together with their repository writes.
   */
  private final Object paramMarker = new Object();
  public final Object UPD_COST_ORDER_MARKER = new Object();

  public Context getContext() {
    return context;
  }

  public void setContext(final Context context) {
    this.context = context;
    appPref = new AppPreferences(context);
  }

  public AppPreferences getAppPreferences() {
    return appPref;
  }

  public IRepository getRepository() {
    return repository;
  }

  public void setRepository(final IRepository repository) {
    this.repository = repository;
  }

  public IExchanger getExchanger() {
    return exchanger;
  }

  public void setExchanger(final IExchanger exchanger) {
    this.exchanger = exchanger;
  }


  /**
   * Accepts events whose date lies strictly between firstDayOfMonth().prev() and
   * lastDayOfMonth().next() of the active date. For any March date the bounds are the last day of
   * February and 1 April, so 1 and 31 March pass while 1 April fails. Both comparisons are always
   * evaluated because of the non-short-circuit &.
   */
  private final ListFilter.Filter<Event> currentMonthEventFilter = event -> {
    Date date = getActiveAppDate();
    Date firstDate = date.firstDayOfMonth().prev();
    Date lastDate = date.lastDayOfMonth().next();
    Date eventDate = event.getDate();
    return eventDate.after(firstDate) & eventDate.before(lastDate);
  };


  public ListFilter.Filter<Event> getCurrentMonthEventFilter() {
    return currentMonthEventFilter;
  }

  public ContentObserverPool<Person> getPersonObserverPool() {
    return personObserverPool;
  }

  public ContentObserverPool<Account> getAccountObserverPool() {
    return accountObserverPool;
  }

  public ContentObserverPool<Income> getIncomeObserverPool() {
    return incomeObserverPool;
  }

  public ContentObserverPool<CostGroup> getCostGroupObserverPool() {
    return costGroupObserverPool;
  }

  public ContentObserverPool<Cost> getCostObserverPool() {
    return costObserverPool;
  }

  public ContentObserverPool<PersonCost> getPersonCostObserverPool() {
    return personCostObserverPool;
  }

  public ContentObserverPool<Credit> getCreditObserverPool() {
    return creditObserverPool;
  }

  /**
   * One pool per entity type, created with this object, so every controller sharing the instance
   * shares the same observers; the earlier pools are exposed through getters, the later ones as
   * public final fields.
   */
  private final ContentObserverPool<Person> personObserverPool = new ContentObserverPool<>();

  private final ContentObserverPool<Account> accountObserverPool = new ContentObserverPool<>();

  private final ContentObserverPool<Income> incomeObserverPool = new ContentObserverPool<>();

  private final ContentObserverPool<CostGroup> costGroupObserverPool = new ContentObserverPool<>();

  private final ContentObserverPool<Cost> costObserverPool = new ContentObserverPool<>();

  private final ContentObserverPool<PersonCost> personCostObserverPool = new ContentObserverPool<>();

  private final ContentObserverPool<Credit> creditObserverPool = new ContentObserverPool<>();

  public final ContentObserverPool<Debtor> DEBTOR_OBSERVER_POOL = new ContentObserverPool<>();

  public final ContentObserverPool<Transaction> TRANSACT_OBSERVER_POOL = new ContentObserverPool<>();

  public final ContentObserverPool<FeedMessage> FEED_MESSAGE_OBSERVER_POOL = new ContentObserverPool<>();

  public final ContentObserverPool<FinanceDocument> FIN_DOCUMENT_OBSERVER_POOL = new ContentObserverPool<>();

  public final ContentObserverPool<BankSmsEntry> BANK_SMS_OBSERVER_POOL = new ContentObserverPool<>();

  /**
   * Recomputes Date.today() on every call and overwrites mActiveAppDate, so the result follows the
   * clock and changes once the day changes.
   */
  public Date getActiveAppDate() {
    mActiveAppDate = Date.today();
    return mActiveAppDate;
  }

  /**
   * Lazy load: with no stored parameter it falls back to the id of Currency.get(0) without
   * persisting it, and that fallback stays cached until setDefaultCurrency saves a value or
   * resetUserParams clears the cache.
   */
  public int getDefaultCurrency() {
    synchronized (paramMarker) {
      if (mDefaultCurrency == -1) {
        Parameter parameterByName = repository.getParameterByName(PARAMETER_DEFAULT_CURRENCY);
        mDefaultCurrency = (parameterByName != null ? parameterByName.getInt() : Currency.get(0).getId());
      }
    }
    return mDefaultCurrency;
  }

  public void setDefaultCurrency(int defaultCurrency) {
    synchronized (paramMarker) {
      // The repository is written before the cache, so if the write throws, the cached value is
      // left unchanged.
      repository.setIntParameter(PARAMETER_DEFAULT_CURRENCY, defaultCurrency);
      this.mDefaultCurrency = defaultCurrency;
    }
  }


  public void setUserUid(String uid) {
    synchronized (paramMarker) {
      // The cache is updated before the repository write, so the new uid stays cached even if that
      // write throws.
      mUserUid = uid;
      repository.setStringParameter(PARAMETER_USER_UID, mUserUid);
    }
  }


  /**
   * Three paths. If a uid is cached, it only checks that the parameter row exists and re-adds it
   * if missing. If nothing is cached but a row exists, it loads that row. If neither, it generates
   * a random UUID string and adds it, so the same uid is returned from then on.
   */
  public String getUserUid() {
    synchronized (paramMarker) {
      if (Utils.isNull(mUserUid)) {
        final Parameter parameterByName = repository.getParameterByName(PARAMETER_USER_UID);
        if (parameterByName != null) {
          mUserUid = parameterByName.getString();
        } else {
          mUserUid = UUID.randomUUID().toString();
          repository.addParameter(PARAMETER_USER_UID, mUserUid);
        }
      } else {
        final Parameter uidParam = repository.getParameterByName(PARAMETER_USER_UID);
        if (null == uidParam) {
          repository.addParameter(PARAMETER_USER_UID, mUserUid);
        }
      }
    }
    return mUserUid;
  }


  /**
   * Only clears the two caches; stored parameters stay, and the next getter call reloads them from
   * the current repository.
   */
  public void resetUserParams() {
    synchronized (paramMarker) {
      mDefaultCurrency = -1;
      mUserUid = null;
    }
  }


  public void setDbFileV271(String dbFileV271) {
    this.dbFileV271 = dbFileV271;
  }


  public String getDbFileV271() {
    return dbFileV271;
  }


  /**
   * Both null and "" mean no older database file is set.
   */
  public boolean hasDbFileV271() {
    return null != dbFileV271 && !dbFileV271.equals("");
  }
}
