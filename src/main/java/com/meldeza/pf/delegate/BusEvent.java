/*
 * Describes one message for the app bus: an action string plus a string-to-string argument map.
 * Typed values are turned into strings when added and parsed back by the typed getters, so a key
 * written with addArg(String, int) should be read with getInt. An event is created through obtain
 * or one of the single-argument constructors, and more arguments are then added with addArg before
 * it is sent.
 */
package com.meldeza.pf.delegate;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BusEvent {
  // ----- BUS EVENT -----
  public static final String NOACTION                      = "NoAction";

  public static final String CLOSE_FRAGMENT                = "CloseFragment";
  public static final String OPEN_BACKUP_FRAGMENT          = "OpenBackupFragment";
  public static final String OPEN_CREDIT_FRAGMENT          = "OpenCreditFragment";
  public static final String OPEN_DAY_FINANCE_REPORT       = "OpenFinanceDayReport";
  public static final String OPEN_COMPLEX_REPORT           = "OpenComplexAnalyzeReport";
  public static final String OPEN_MAIN_MENU                = "OpenMainMenu";
  public static final String OPEN_SETTINGS                 = "OpenSettings";
  public static final String OPEN_URL                      = "OpenUrl";
  // for person rec.
  public static final String OPEN_PERSON_FRAGMENT          = "OpenPersonFragment";

  public static final String SET_INVISIBLE_HIDDEN_ITEMS    = "SetInvisibleHiddenItems";
  public static final String SET_VISIBLE_HIDDEN_ITEMS      = "SetVisibleHiddenItems";
  public static final String RATE_IN_MARKET                = "RateInMarket";
  public static final String RESTART_APPLICATION           = "RestartApplication";
  public static final String SEND_EVALUATE_MESSAGE         = "SendEvaluateMessage";
  public static final String SEND_FEEDBACK                 = "SendFeedback";
  public static final String SEND_INVITE                   = "SendInvite";
  public static final String BUY_SUBSCRIPTION              = "BuySubscription";

  // SETTINGS event
  public static final String USER_CHANGE_SAVE_TRAN_TYPE    = "UserChangeSaveTranType";

  /**
   * REQ to all activity lock all UI operations
   */
  public static final String UI_LOCK_ACTIVITY              = "System.LockActivity";
  /**
   * These actions are plain strings, so senders and receivers must use the exact same constant
   * value to match.
   */
  public static final String UI_UNLOCK_ACTIVITY            = "System.UnLockActivity";

  // ----- START SETUP BUS EVENT -----
  public static final String START_SETUP_RUN               = "StartSetup.Run";
  public static final String START_SETUP_REQ_MTH_INCOME    = "StartSetup.ReqMonthIncome";
  public static final String START_SETUP_ACCOUNT_CONFIGURED = "StartSetup.AccountConfigured";
  public static final String START_SETUP_INCOME_CONFIGURED = "StartSetup.IncomeConfigured";
  public static final String START_SETUP_COST_CONFIGURED   = "StartSetup.CostConfigured";
  public static final String START_SETUP_PERSON_CONFIGURED = "StartSetup.PersonConfigured";
  public static final String START_SETUP_SET_CURRENCY      = "StartSetup.SetCurrency";
  public static final String START_SETUP_BUDGET_SELECTED   = "StartSetup.BudgetSelected";
  // REQ to remove dupl. events
  public static final String START_SETUP_ACCOUNT_PURGE     = "StartSetup.AccountPurge";
  public static final String START_SETUP_INCOME_PURGE      = "StartSetup.IncomePurge";
  public static final String START_SETUP_PERSON_PURGE      = "StartSetup.PersonPurge";

  // REQ to generate simple report to Excel
  public static final String REQ_SIMPLE_EXCEL_REPORT       = "ReqSimpleExcelReport";

  // from FEED FRAGMENT
  public static final String OPEN_FEED_FRAGMENT            = "OpenFeedFragment";
  public static final String FEED_MSG_CLOSED               = "FeedMessageClosed";
  public static final String FEED_MSG_RECEIVE_MSG          = "FeedMessageReceiveMessage";

  // ----- Message box presets -----
  public static final String MSG_DONATE1                   = "MoneyDonate1";
  // send promo msg for share in FaceBook
  public static final String MSG_PROMO_FACEBOOK_POST       = "FacebookPost";

  // ----- PARAMS -----
  public static final String PARAM0                        = "BusParam0";
  /**
   * Keys for the argument map; BusParams below groups these keys as its allowed values.
   */
  public static final String PARAM1                        = "BusParam1";
  public static final String PARAM_URL                     = "BusParamUrl";
  public static final String PARAM_UUID                    = "BusParamUuid";
  public static final String PARAM_MESSAGE                 = "BusParamMessage";
  public static final String PARAM_DATE                    = "BusParamDate";
  public static final String PARAM_NAME                    = "BusParamName";
  public static final String PARAM_ITEM_TYPE               = "BusParamItemType";
  public static final String PARAM_REPORT_DATA_TYPE        = "BusParamReportDataType";
  public static final String PARAM_LABEL                   = "BusParamLabel";

  // ----- STRUCTURE -----
  @StringDef({NOACTION, CLOSE_FRAGMENT, OPEN_BACKUP_FRAGMENT, OPEN_MAIN_MENU, OPEN_DAY_FINANCE_REPORT,
      OPEN_COMPLEX_REPORT, OPEN_SETTINGS,
      OPEN_URL, RATE_IN_MARKET, RESTART_APPLICATION, SEND_EVALUATE_MESSAGE, SEND_FEEDBACK, SEND_INVITE,
      START_SETUP_RUN, START_SETUP_REQ_MTH_INCOME, START_SETUP_ACCOUNT_CONFIGURED, START_SETUP_INCOME_CONFIGURED,
      START_SETUP_COST_CONFIGURED, START_SETUP_PERSON_CONFIGURED, START_SETUP_BUDGET_SELECTED,
      USER_CHANGE_SAVE_TRAN_TYPE,
      REQ_SIMPLE_EXCEL_REPORT,
      UI_LOCK_ACTIVITY, UI_UNLOCK_ACTIVITY, BUY_SUBSCRIPTION,
      OPEN_PERSON_FRAGMENT,
      OPEN_FEED_FRAGMENT, FEED_MSG_CLOSED, FEED_MSG_RECEIVE_MSG})
  @Retention(RetentionPolicy.SOURCE)
  public
  @interface BusAction {
  }

  /**
   * Like BusAction, this annotation has source retention: lint can use it to check annotated
   * string arguments at compile time, but nothing checks the values while the app runs.
   */
  @StringDef({PARAM0, PARAM1, PARAM_URL, PARAM_UUID, PARAM_MESSAGE, PARAM_DATE, PARAM_NAME, PARAM_ITEM_TYPE,
      PARAM_REPORT_DATA_TYPE, PARAM_LABEL})
  @Retention(RetentionPolicy.SOURCE)
  public
  @interface BusParams {
  }

  // ----- END STRUCTURE -----

  private String                   event = NOACTION;
  /**
   * Arguments are kept as strings keyed by name; adding the same key twice overwrites the earlier
   * value, and HashMap also accepts null values.
   */
  private final Map<String,String> args  = new HashMap<>();

  /**
   * Create a new instance of BusEvent.
   * You can add simple params
   * - String     {@link #addArg(String, String)}
   * - UUID       {@link #addArg(String, UUID)}
   * - Date       {@link #addArg(String, Date)}
   * - int        {@link #addArg(String, int)}
   * @param event is a type for send to bus.
   * @return a new instance
   */
  public static BusEvent obtain(String event) {return new BusEvent(event);}

  /**
   * Private and takes no argument value, so it is only reachable through obtain.
   */
  @Deprecated
  private BusEvent(String event) {
    this.event = event;
  }

  /**
   * Stores the int in decimal form, so 42 becomes "42", which getInt parses back to 42.
   */
  public BusEvent(String event, String key0, int param0) {
    this.event = event;
    args.put(key0, String.valueOf(param0));
  }

  // TODO: merge #1 and #2 constructors
  public BusEvent(String event, String key0, String param0) {
    // Stores the string as it is; a null param0 is stored as null and reads back as null from
    // getString.
    this.event = event;
    args.put(key0, param0);
  }

  public BusEvent(String event, String key0, @NonNull UUID param0) {
    this.event = event;
    // String.valueOf on a UUID gives its standard hyphenated text, which getUUID turns back into a
    // UUID with UUID.fromString.
    args.put(key0, String.valueOf(param0));
  }

  public void addArg(String key, String param) {
    args.put(key, param);
  }

  public void addArg(String key, @Nullable UUID param) {
    // A null UUID is stored as a null value rather than skipped, so the key exists but getString
    // and getUUID both return null for it.
    args.put(key, (param != null)? param.toString() : null);
  }

  public void addArg(String key, @Nullable Date param) {
    // Same null handling as the UUID overload; a non-null date is stored as its toString text, and
    // getDate hands that text to Date.valueOf.
    args.put(key, (param != null)? param.toString() : null);
  }

  public void addArg(String key, int param) {
    // Overwrites any earlier value under the same key, whatever type it was added with.
    args.put(key, String.valueOf(param));
  }


  public String getEvent() {
    return event;
  }

  /**
   * Returns null both for a missing key and for a key stored with a null value.
   */
  public String getString(String key) {return args.get(key);}

  public String getString(String key, String d) {return Utils.ifNull(args.get(key), d);}

  public int getInt(String key) {
    // A missing key leads to Integer.valueOf(null), which throws NumberFormatException, and a
    // non-numeric value throws the same; use the two-argument form when the key may be absent.
    return Integer.valueOf(args.get(key));
  }

  public int getInt(String key, int d) {
    String value = args.get(key);
    // The default is used only when the value is null or missing; a present but non-numeric value
    // still throws. Example: with no entry this returns d, and with "7" it returns 7.
    return value != null? Integer.valueOf(value) : d;
  }

  @Nullable
  public UUID getUUID(String key) {
    String value = args.get(key);
    if (value == null) return null;
    // UUID.fromString throws IllegalArgumentException when the stored text is not in UUID form.
    return UUID.fromString(value);
  }

  @Nullable
  public Date getDate(String key) {
    String value = args.get(key);
    if (value == null) return null;
    // Parsing the stored text is left entirely to Date.valueOf.
    return Date.valueOf(value);
  }

}
