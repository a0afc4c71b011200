/*
 * Records which help hints have been shown and counts how often some help prompts were requested,
 * in a separate InfoStorage store named "HelpPreferences". The public key constants serve both as
 * storage keys and as arguments to the generic isHelpShown and setHelpShown, which the @HelpObj
 * string definition limits to eight listed keys. Dedicated methods cover the remaining flags and
 * the counters. setNoHelp marks a fixed set of hints as shown in one step, while reset clears the
 * whole store so every flag and counter reads as its default again.
 */
package com.meldeza.pf;

import android.content.Context;

import androidx.annotation.StringDef;

import com.meldeza.common.InfoStorage;

public final class HelpPreferences extends InfoStorage {
	private static final String PREF_NAME = "HelpPreferences";
	private static final int VERSION = 1;

	public static final String WORKPLACE_INCOME_HELP = "WorkplaceIncomeHelp";
	public static final String WORKPLACE_ACCOUNT_HELP = "WorkplaceAccountHelp";
	public static final String WORKPLACE_COST_HELP = "WorkplaceCostHelp";
	public static final String WORKPLACE_CREDIT_HELP = "WorkplaceCreditHelp";
	public static final String MAIN_SCREEN_COST_HELP = "MainScreenCostHelp";
	private final static String HAS_TRANSACTION = "HasTransaction";
	public final static String TRAN_COST_HELP = "TranCostHelp";
	public final static String EDIT_TRAN_HELP = "EditTransaction";

	private final static String SETUP_MOVE_ICON_INFO = "SetupMoveIconInfo3";

	public final static String HELP_START_USE_APP_VIDEO_REQ = "HelpStartUseAppVideoReqCount";
	public final static String SET_PERSONS_PHOTO_REQ = "SetPersonsPhotoReqCount";
	public final static String SET_PERSONS_PHOTO = "SetPersonsPhoto";
	public final static String SET_PHOTO_FROM_GALLERY = "SetPhotoFromGallery";
	private final static String WORKPLACE_PERSON_COST_HELP = "WorkplacePersonCostHelp";
	private final static String WORKPLACE_COST_MOVE_ICON_REQ = "WorkplaceCostMoveIconCount";
	public final static String WORKPLACE_COST_MOVE_ICON = "WorkplaceCostMoveIcon";

	public final static String SMS_TESTING_PERIOD_INFO = "SmsTestingPeriodInfo";

	public HelpPreferences(Context context) {
		super(context, PREF_NAME, VERSION);
	}

	@Override
	protected void beforeClearValues() {
	}

	@Override
	protected void afterClearValues() {
	}

	/**
	 * Marks six hints as shown; EDIT_TRAN_HELP and WORKPLACE_PERSON_COST_HELP are not included, so
	 * those hints still read as not shown afterwards.
	 */
	public void setNoHelp() {
		setBoolean(MAIN_SCREEN_COST_HELP, true);
		setBoolean(WORKPLACE_COST_HELP, true);
		setBoolean(WORKPLACE_INCOME_HELP, true);
		setBoolean(WORKPLACE_ACCOUNT_HELP, true);
		setBoolean(WORKPLACE_CREDIT_HELP, true);
		setBoolean(TRAN_COST_HELP, true);
	}

	/**
	 * Delegates to the base store's clearValues, wiping every key in this store, counters
	 * included.
	 */
	public void reset() {
		clearValues();
	}

	public boolean isIncomeHelpShown() {
		return getBoolean(WORKPLACE_INCOME_HELP);
	}

	public void setIncomeHelpShown(boolean value) {
		setBoolean(WORKPLACE_INCOME_HELP, value);
	}

	public boolean isAccountHelpShown() {
		return getBoolean(WORKPLACE_ACCOUNT_HELP);
	}

	public void setAccountHelpShown(boolean value) {
		setBoolean(WORKPLACE_ACCOUNT_HELP, value);
	}

	public boolean isCostHelpShown() {
		return getBoolean(WORKPLACE_COST_HELP);
	}

	public void setCostHelpShown(boolean value) {
		setBoolean(WORKPLACE_COST_HELP, value);
	}

	public boolean isCreditHelpShown() {
		return getBoolean(WORKPLACE_CREDIT_HELP);
	}

	public void setCreditHelpShown(boolean value) {
		setBoolean(WORKPLACE_CREDIT_HELP, value);
	}

	public boolean isMainScreenCostHelpShown() {
		return getBoolean(MAIN_SCREEN_COST_HELP);
	}

	public void setMainScreenCostHelpShown(boolean value) {
		setBoolean(MAIN_SCREEN_COST_HELP, value);
	}

	/**
	 * HAS_TRANSACTION is private, so this pair is the only shown way to reach it; it defaults to
	 * false.
	 */
	public boolean hasTransactions() {
		return getBoolean(HAS_TRANSACTION, false);
	}

	public void setHasTransaction(boolean value) {
		setBooleanForce(HAS_TRANSACTION, value);
	}

	/**
	 * Despite its name this reads TRAN_COST_HELP, the same key that setTranCostHelpShown and
	 * setNoHelp write.
	 */
	public boolean isTranCostSetAccountHelpShown() {
		return getBoolean(TRAN_COST_HELP, false);
	}

	public void setTranCostHelpShown(boolean value) {
		setBooleanForce(TRAN_COST_HELP, value);
	}

	public boolean isEditTranHelpShown() {
		return getBoolean(EDIT_TRAN_HELP, false);
	}

	public void setEditTranHelpShown(boolean value) {
		setBoolean(EDIT_TRAN_HELP, value);
	}

	public boolean isHelpShown(@HelpObj String object) {
		return getBoolean(object, false);
	}

	/**
	 * Only ever stores true; clearing a flag needs a dedicated setter or reset.
	 */
	public void setHelpShown(@HelpObj String object) {
		setBoolean(object, true);
	}

	public int getPersonPhotoHelpReq() {
		return getInt(SET_PERSONS_PHOTO_REQ);
	}

	/**
	 * Read-then-write increment starting from whatever getInt returns for an unset key; a stored 2
	 * becomes 3.
	 */
	public void reqPersonPhotoHelpInc() {
		setInt(SET_PERSONS_PHOTO_REQ, getInt(SET_PERSONS_PHOTO_REQ) + 1);
	}

	public void setShowHelpSetPhotoFromGallery() {
		setBoolean(SET_PHOTO_FROM_GALLERY, false);
	}

	public boolean isPersonCostHelpShown() {
		return getBoolean(WORKPLACE_PERSON_COST_HELP, false);
	}

	public void setPersonCostHelpShown(boolean value) {
		setBoolean(WORKPLACE_PERSON_COST_HELP, value);
	}

	public int getCostIconMoveHelpReq() {
		return getInt(WORKPLACE_COST_MOVE_ICON_REQ);
	}

	public void reqCostIconMoveHelpInc() {
		setInt(WORKPLACE_COST_MOVE_ICON_REQ, getInt(WORKPLACE_COST_MOVE_ICON_REQ) + 1);
	}

	public int getStartUseAppVideoHelpReq() {
		return getInt(HELP_START_USE_APP_VIDEO_REQ);
	}

	/**
	 * Goes through getStartUseAppVideoHelpReq, which reads the same key, so it behaves like the
	 * other two counters.
	 */
	public void reqStartUseAppVideoHelpInc() {
		setInt(HELP_START_USE_APP_VIDEO_REQ, getStartUseAppVideoHelpReq() + 1);
	}

	/**
	 * Lint-level restriction on the String arguments of isHelpShown and setHelpShown; it does not
	 * check values at run time, and keys such as HAS_TRANSACTION are deliberately outside it.
	 */
	@StringDef({
			WORKPLACE_INCOME_HELP,
			WORKPLACE_ACCOUNT_HELP,
			WORKPLACE_COST_HELP,
			WORKPLACE_CREDIT_HELP,
			MAIN_SCREEN_COST_HELP,
			TRAN_COST_HELP,
			EDIT_TRAN_HELP,
			SET_PERSONS_PHOTO
	}) public @interface HelpObj {
	}
}
