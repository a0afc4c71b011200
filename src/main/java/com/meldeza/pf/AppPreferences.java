/*
 * Typed getters and setters over one named key-value store (InfoStorage "AppPreferences", version
 * 1), each pair reading and writing a single private string key. Getters that pass an explicit
 * default return it until a value is stored, for example true for currency-rate updates,
 * start-state reset, subscription check-date reset, Firebase token refresh, cost-group creation,
 * notifications and one-click expense recording. Dates are stored as strings through Date.toString
 * and read back with Date.valueOf. Some setters call the base class's *Force variants and others
 * the plain ones, so a new key should follow the choice made for its neighbours.
 */
package com.meldeza.pf;

import android.content.Context;

import com.meldeza.common.InfoStorage;
import com.meldeza.common.base.Date;

public final class AppPreferences extends InfoStorage {
	/**
	 * PREF_NAME and VERSION go to the base constructor; a different name points at a different
	 * store, so values already saved would stop being read.
	 */
	private static final String PREF_NAME = "AppPreferences";
	private static final int VERSION = 1;

	/**
	 * These strings are the persisted key names and need not match the constant names
	 * (HAS_APP_SUBSCRIPTION is stored as "HasActiveSubscription"); renaming a string leaves
	 * earlier values under the old key unread.
	 */
	private final static String HAS_APP_SUBSCRIPTION = "HasActiveSubscription";
	private final static String NEED_RESET_START_STATE = "NeedResetStartState";
	private final static String NEED_RESET_SUBS_CHECK_DATE = "NeedResetSubscriptionCheckDate";
	private final static String LAST_DATE_START_APP = "LastDateStartApp";
	private final static String ENABLE_SAVE_TRAN_BY_MOVE_ICON = "SaveTransactByMoveIcon";
	private final static String ENABLE_UPD_CURRENCY_RATE = "EnableUpdateCurrencyRate";
	private final static String INIT_SERVICE_STATUS = "InitServiceStatus";
	@Deprecated
	private final static String SETTINGS_COMPLETE = "SettingCompleteStatus";
	private final static String MAIN_ACTIVITY_ON_STOP = "MainActivityOnStop";
	private final static String SHOW_TRIAL_BANNER = "ShowTrialBanner";
	private final static String VALID_COST_TRAN_COUNT = "ValidCostTransactionCount";
	private final static String VALID_INCOME_TRAN_COUNT = "ValidIncomeTransactionCount";
	private final static String VALID_ACCOUNT_TRAN_COUNT = "ValidAccountTransactionCount";
	private final static String LAST_CRASHED_DATE = "LastCrashedDate";
	private final static String FEED_HAS_NEW_MESSAGE = "FeedHasNewMessage";
	private final static String NEED_REFRESH_FIREBASE_TOKEN = "NeedRefreshFirebaseToken";
	private final static String ENABLE_CREATE_COST_GROUP = "EnableCreateCostGroup";
	private final static String ENABLE_NOTIFICATION = "EnableNotification";
	private final static String VISIBLE_HIDDEN_ACCOUNT_ICON = "VisibleHiddenAccountIcon";
	private final static String VISIBLE_HIDDEN_INCOME_ICON = "VisibleHiddenIncomeIcon";
	private final static String VISIBLE_HIDDEN_COST_ICON = "VisibleHiddenCostIcon";
	private final static String VISIBLE_HIDDEN_CREDIT_ICON = "VisibleHiddenCreditIcon";
    private final static String SMS_PARSER_ENABLE_STATE = "SmsParserEnableState";
	private final static String INC_IN_MENU_SIMPLE_EXCEL_REPORT = "IncludeInMenuSimpleExcelReport";
    private final static String ONE_CLICK_EXPENSE_RECORD = "OneClickExpenseRecord";

	public AppPreferences(Context context) {
		super(context, PREF_NAME, VERSION);
	}

	/**
	 * Left empty: clearing this store needs no extra work before or after.
	 */
	protected void beforeClearValues() {
	}

	protected void afterClearValues() {
	}

	/**
	 * Read without an explicit default, so an unset status comes back as whatever
	 * InfoStorage.getInt returns for a missing key.
	 */
	public int getInitApplicationServiceStatus() {
		return getInt(INIT_SERVICE_STATUS);
	}

	public void setInitApplicationServiceStatus(int value) {
		setIntForce(INIT_SERVICE_STATUS, value);
	}

	@Deprecated
	public boolean isSettingsCompleted() {
		return getBoolean(SETTINGS_COMPLETE);
	}

	@Deprecated
	public void setSettingsComplete(boolean value) {
		setBooleanForce(SETTINGS_COMPLETE, value);
	}

	public void setShowTrialBanner(boolean value) {
		setBooleanForce(SHOW_TRIAL_BANNER, value);
	}

	public boolean isShowTrialBanner() {
		return getBoolean(SHOW_TRIAL_BANNER);
	}

	public void setMainActivityOnStop(long value) {
		setLongForce(MAIN_ACTIVITY_ON_STOP, value);
	}

	public long getMainActivityOnStop() {
		return getLong(MAIN_ACTIVITY_ON_STOP);
	}

	public void setEnableUpdateCurrencyRates(boolean value) {
		setBooleanForce(ENABLE_UPD_CURRENCY_RATE, value);
	}

	/**
	 * Defaults to true, so rate updates count as enabled until false is explicitly stored.
	 */
	public boolean isEnableUpdateCurrencyRates() {
		return getBoolean(ENABLE_UPD_CURRENCY_RATE, true);
	}

	public int getValidCostTranCount() {
		return getInt(VALID_COST_TRAN_COUNT);
	}

	public void setValidCostTranCount(int value) {
		setInt(VALID_COST_TRAN_COUNT, value);
	}

	public int getValidIncomeTranCount() {
		return getInt(VALID_INCOME_TRAN_COUNT);
	}

	public void setValidIncomeTranCount(int value) {
		setInt(VALID_INCOME_TRAN_COUNT, value);
	}

	public int getValidAccountTranCount() {
		return getInt(VALID_ACCOUNT_TRAN_COUNT);
	}

	public void setValidAccountTranCount(int value) {
		setInt(VALID_ACCOUNT_TRAN_COUNT, value);
	}

	public boolean isEnableSaveTransactByMoveIcon() {
		return getBoolean(ENABLE_SAVE_TRAN_BY_MOVE_ICON, false);
	}

	public void setEnableSaveTransactByMoveIcon(boolean value) {
		setBoolean(ENABLE_SAVE_TRAN_BY_MOVE_ICON, value);
	}

	/**
	 * Falls back to "20000101" when nothing is stored, so callers always get a non-null Date; that
	 * fallback must parse with Date.valueOf just like the strings setLastDateStartApp writes.
	 */
	public Date getLastDateStartApp() {
		return Date.valueOf(getString(LAST_DATE_START_APP, "20000101"));
	}

	/**
	 * value must be non-null, since toString is called on it directly.
	 */
	public void setLastDateStartApp(Date value) {
		setStringForce(LAST_DATE_START_APP, value.toString());
	}

	public boolean hasAppSubscription() {
		return getBoolean(HAS_APP_SUBSCRIPTION, false);
	}

	public void setHasAppSubscription(boolean value) {
		setBooleanForce(HAS_APP_SUBSCRIPTION, value);
	}

	public boolean isNeedResetStartState() {
		return getBoolean(NEED_RESET_START_STATE, true);
	}

	public void setNeedResetStartState(boolean value) {
		setBooleanForce(NEED_RESET_START_STATE, value);
	}

	public boolean isNeedResetSubsCheckDate() {
		return getBoolean(NEED_RESET_SUBS_CHECK_DATE, true);
	}

	public void setNeedResetSubsCheckDate(boolean value) {
		setBooleanForce(NEED_RESET_SUBS_CHECK_DATE, value);
	}

	/**
	 * An empty string marks "no crash recorded", and this getter maps it to null instead of
	 * passing it to Date.valueOf.
	 */
	public Date getLastCrashedDate() {
		String value = getString(LAST_CRASHED_DATE, "");
		if (value.equals("")) {
			return null;
		} else {
			return Date.valueOf(value);
		}
	}

	/**
	 * null is stored as "", so setLastCrashedDate(null) followed by getLastCrashedDate() returns
	 * null again, while any real Date round-trips through toString and valueOf.
	 */
	public void setLastCrashedDate(Date value) {
		setStringForce(LAST_CRASHED_DATE, value == null ? "" : value.toString());
	}

	public boolean isFeedHasNewMessages() {
		return getBoolean(FEED_HAS_NEW_MESSAGE, false);
	}

	/**
	 * The feed flag has two fixed-value setters instead of a boolean one; both write the same key
	 * that isFeedHasNewMessages reads with default false.
	 */
	public void setFeedHasNotNewMessages() {
		setBooleanForce(FEED_HAS_NEW_MESSAGE, false);
	}


	public void setFeedHasNewMessages() {
		setBooleanForce(FEED_HAS_NEW_MESSAGE, true);
	}

	public boolean isNeedRefreshFirebaseToken() {
		return getBoolean(NEED_REFRESH_FIREBASE_TOKEN, true);
	}

	public void setNeedRefreshFirebaseToken(boolean value) {
		setBooleanForce(NEED_REFRESH_FIREBASE_TOKEN, value);
	}

	public boolean isEnableCreateCostGroup() {
		return getBoolean(ENABLE_CREATE_COST_GROUP, true);
	}

	public void setEnableCreateCostGroup(boolean value) {
		setBoolean(ENABLE_CREATE_COST_GROUP, value);
	}

	public boolean isEnableNotification() {
		return getBoolean(ENABLE_NOTIFICATION, true);
	}

	public void setEnableNotification(boolean value) {
		setBoolean(ENABLE_NOTIFICATION, value);
	}

	/**
	 * The four hidden-icon visibility flags (account, income, cost, credit) each default to false;
	 * the credit setter below is named in the singular.
	 */
	public boolean isVisibleHiddenAccountIcons() {
		return getBoolean(VISIBLE_HIDDEN_ACCOUNT_ICON, false);
	}

	public boolean isVisibleHiddenIncomeIcons() {
		return getBoolean(VISIBLE_HIDDEN_INCOME_ICON, false);
	}

	public boolean isVisibleHiddenCostIcons() {
		return getBoolean(VISIBLE_HIDDEN_COST_ICON, false);
	}

	public boolean isVisibleHiddenCreditIcons() {
		return getBoolean(VISIBLE_HIDDEN_CREDIT_ICON, false);
	}

	public void setVisibleHiddenAccountIcons(boolean value) {
		setBoolean(VISIBLE_HIDDEN_ACCOUNT_ICON, value);
	}

	public void setVisibleHiddenIncomeIcons(boolean value) {
		setBoolean(VISIBLE_HIDDEN_INCOME_ICON, value);
	}

	public void setVisibleHiddenCostIcons(boolean value) {
		setBoolean(VISIBLE_HIDDEN_COST_ICON, value);
	}

	public void setVisibleHiddenCreditIcon(boolean value) {
		setBoolean(VISIBLE_HIDDEN_CREDIT_ICON, value);
	}

	/**
	 * The SMS parser state is an int rather than a boolean and reads as 0 when unset; this class
	 * gives no meaning to other values.
	 */
	public void setSmsParserEnable(int value) {
		setInt(SMS_PARSER_ENABLE_STATE, value);
	}

	public int getSmsParserEnable() {
		return getInt(SMS_PARSER_ENABLE_STATE, 0);
	}

	/**
	 * Reads a flag with default false despite lacking an "is" prefix; it pairs with
	 * setIncInMenuSimpleExcelReport.
	 */
	public boolean incInMenuSimpleExcelReport() {
		return getBoolean(INC_IN_MENU_SIMPLE_EXCEL_REPORT, false);
	}

	public void setIncInMenuSimpleExcelReport(boolean value) {
		setBoolean(INC_IN_MENU_SIMPLE_EXCEL_REPORT, value);
	}

    public boolean isOneClickExpenseRecord() {
        return getBoolean(ONE_CLICK_EXPENSE_RECORD, true);
    }

    public void setOneClickExpenseRecord(boolean value) {
		setBoolean(ONE_CLICK_EXPENSE_RECORD, value);
    }
}
