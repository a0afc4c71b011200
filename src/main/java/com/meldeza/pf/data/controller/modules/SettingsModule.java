/*
 * Reads and writes user settings kept in two stores: named parameters in the IRepository and the
 * app preferences object, both reached through mContentControllerParams. Most methods get or set a
 * single key. A few combine steps: the currency format depends on the SHOW_CENTS flag, the
 * settings-complete flag is copied from preferences into the repository, and enabling auto-backup
 * writes three parameters together. Static helpers return the daily schedule for backups and for
 * the cost-entry reminder, and they hold no state.
 */
package com.meldeza.pf.data.controller.modules;

import com.meldeza.pf.app.Parameter;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.repository.IRepository;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.Calendar;

public class SettingsModule extends AbsPlugin {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. This fits in an int, so the int
     * multiplication cannot overflow before the value is widened to long.
     */
    private static final long INTERVAL_1_DAY = 24 * 60 * 60 * 1000;
    public static final String ARCHIVE_FOLDER = "Personal finance";

    public SettingsModule(ContentControllerParams ctrParams) {
        super(ctrParams);
    }

    public SettingsModule(MainContentController mainCtrl) {
        super(mainCtrl);
    }

    public SettingsModule(AbsPlugin plugin) {
        super(plugin);
    }

    /**
     * Gives -1 when BUDGET_TYPE is unset, because -1 is the fallback passed in. BUDGET_SUB_TYPE
     * below uses the same fallback and is stored separately.
     */
    public int getBudgetType() {
        IRepository repository = mContentControllerParams.getRepository();
        return repository.getIntParameter("BUDGET_TYPE", -1);
    }

    public void setBudgetType(int value) {
        IRepository repository = mContentControllerParams.getRepository();
        repository.setIntParameter("BUDGET_TYPE", value);
    }

    public int getBudgetSubType() {
        IRepository repository = mContentControllerParams.getRepository();
        return repository.getIntParameter("BUDGET_SUB_TYPE", -1);
    }

    public void setBudgetSubType(int value) {
        IRepository repository = mContentControllerParams.getRepository();
        repository.setIntParameter("BUDGET_SUB_TYPE", value);
    }

    public boolean isEnableSaveTransactByMoveIcon() {
        return mContentControllerParams.getAppPreferences().isEnableSaveTransactByMoveIcon();
    }

    public void setEnableSaveTransactByMoveIcon(boolean value) {
        mContentControllerParams.getAppPreferences().setEnableSaveTransactByMoveIcon(value);
    }

    /**
     * True only when a USER_PASSWORD parameter exists and holds a non-null, non-empty string. No
     * password is compared here.
     */
    public boolean isEnablePwd() {
        Parameter paramPwd = mContentControllerParams.getRepository().getParameterByName("USER_PASSWORD");
        if (paramPwd != null) {
            String pwd = paramPwd.getString();
            if (pwd != null && !pwd.equals("")) {
                return true;
            }
        }
        return false;
    }

    public boolean isShowAmountsWithCents() {
        return mContentControllerParams.getRepository().getBooleanParameter("SHOW_CENTS");
    }

    public void setShowAmountsWithCents(boolean value) {
        IRepository repo = mContentControllerParams.getRepository();
        repo.setBooleanParameter("SHOW_CENTS", value);
    }

    /**
     * A new DecimalFormat is built on each call from the current SHOW_CENTS value, so a change
     * made through setShowAmountsWithCents applies to the next call. With cents, 1234567.5 prints
     * as 1,234,567.50 in a locale that groups with commas. Without cents the fraction is rounded
     * half-even, so 2.5 gives 2 and 3.5 gives 4.
     */
    public Format getBaseCurrencyFormat() {
        IRepository repo = mContentControllerParams.getRepository();
        boolean showCents = repo.getBooleanParameter("SHOW_CENTS");
        if (showCents) {
            return new DecimalFormat("###,###,###,###,##0.00");
        } else {
            return new DecimalFormat("###,###,###,###,##0");
        }
    }

    public void setEnableUpdateCurrencyRates(boolean value) {
        mContentControllerParams.getAppPreferences().setEnableUpdateCurrencyRates(value);
    }

    public boolean isEnableUpdateCurrencyRates() {
        return mContentControllerParams.getAppPreferences().isEnableUpdateCurrencyRates();
    }

    /**
     * A false repository value is not taken as final. The preferences flag is read and written
     * back, so once preferences report true the repository holds true, and later calls return it
     * without reading preferences.
     */
    public boolean isSettingsCompleted() {
        IRepository repo = mContentControllerParams.getRepository();
        boolean value = repo.getBooleanParameter("SETTINGS_COMPLETE");
        if (!value) {
            value = mContentControllerParams.getAppPreferences().isSettingsCompleted();
            repo.setBooleanParameter("SETTINGS_COMPLETE", value);
        }
        return value;
    }

    public void setSettingsCompleted(boolean value) {
        IRepository repo = mContentControllerParams.getRepository();
        repo.setBooleanParameter("SETTINGS_COMPLETE", value);
    }

    public boolean isAutoBackupEnabled() {
        IRepository repo = mContentControllerParams.getRepository();
        return repo.getBooleanParameter("AUTO_BACKUP_ENABLE");
    }

    /**
     * Sets the flag and stores the start time and the repeat interval in milliseconds as long
     * parameters in one call.
     */
    public void setAutoBackupEnable(long startTime, long interval) {
        IRepository repo = mContentControllerParams.getRepository();
        repo.setBooleanParameter("AUTO_BACKUP_ENABLE", true);
        repo.setLongParameter("AUTO_BACKUP_TIME", startTime);
        repo.setLongParameter("AUTO_BACKUP_INTERVAL", interval);
    }

    /**
     * Only the flag is cleared; AUTO_BACKUP_TIME and AUTO_BACKUP_INTERVAL stay stored.
     */
    public void setAutoBackupDisable() {
        IRepository repo = mContentControllerParams.getRepository();
        repo.setBooleanParameter("AUTO_BACKUP_ENABLE", false);
    }

    /**
     * Today at 20:00:00.000 in the default time zone. The day is not advanced, so a call made
     * after 20:00 returns a time already past.
     */
    public static Calendar getAutoBackupTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 20);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    public static long getAutoBackupRepeat() {
        return INTERVAL_1_DAY;
    }

    public boolean isEnableNotification() {
        return mContentControllerParams.getAppPreferences().isEnableNotification();
    }

    public void setEnableNotification(boolean value) {
        mContentControllerParams.getAppPreferences().setEnableNotification(value);
    }

    /**
     * The time fields are set first and then one day is added, so the result is 19:00 tomorrow
     * whatever the hour of the call. A call at 08:00 still gives the next day, not today.
     */
    public static Calendar getNotifyCostInsertTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 19);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal;
    }

    public static long getNotifyCostInsertRepeat() {
        return INTERVAL_1_DAY;
    }

    public void setEnableCreateCostGroup(boolean value) {
        mContentControllerParams.getAppPreferences().setEnableCreateCostGroup(value);
    }

    public boolean isVisibleHiddenAccountIcons() {
        return mContentControllerParams.getAppPreferences().isVisibleHiddenAccountIcons();
    }

    public boolean isVisibleHiddenIncomeIcons() {
        return mContentControllerParams.getAppPreferences().isVisibleHiddenIncomeIcons();
    }

    public boolean isVisibleHiddenCostIcons() {
        return mContentControllerParams.getAppPreferences().isVisibleHiddenCostIcons();
    }

    public boolean isVisibleHiddenCreditIcons() {
        return mContentControllerParams.getAppPreferences().isVisibleHiddenCreditIcons();
    }

    public void setVisibleHiddenAccountIcons(boolean value) {
        mContentControllerParams.getAppPreferences().setVisibleHiddenAccountIcons(value);
    }

    public void setVisibleHiddenIncomeIcons(boolean value) {
        mContentControllerParams.getAppPreferences().setVisibleHiddenIncomeIcons(value);
    }

    public void setVisibleHiddenCostIcons(boolean value) {
        mContentControllerParams.getAppPreferences().setVisibleHiddenCostIcons(value);
    }

    public void setVisibleHiddenCreditIcons(boolean value) {
        mContentControllerParams.getAppPreferences().setVisibleHiddenCreditIcon(value);
    }

    /**
     * The preference is an int, and only a positive value means enabled. The setter writes 1 or
     * -1, so zero reads as disabled.
     */
    public boolean isSmsParserEnable() {
        return mContentControllerParams.getAppPreferences().getSmsParserEnable() > 0;
    }

    public void setSmsParserEnable(boolean value) {
        mContentControllerParams.getAppPreferences().setSmsParserEnable(value ? 1 : -1);
    }

    /**
     * The empty string is the fallback, so an unset EMAIL comes back empty.
     */
    public String getUserEmailSync() {
        IRepository repo = mContentControllerParams.getRepository();
        return repo.getStringParameter("EMAIL", "");
    }

    public void setUserEmailSync(String value) {
        IRepository repo = mContentControllerParams.getRepository();
        repo.setStringParameter("EMAIL", value);
    }

    public boolean isOneClickExpenseRecord() {
        return mContentControllerParams.getAppPreferences().isOneClickExpenseRecord();
    }

    public void setOneClickExpenseRecord(boolean value) {
        mContentControllerParams.getAppPreferences().setOneClickExpenseRecord(value);
    }

}
