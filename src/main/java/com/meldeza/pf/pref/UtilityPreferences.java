/*
 * Keeps two values in an InfoStorage store: the next date for collecting user data, held as the
 * string form of Date, and an update version number.
 */
package com.meldeza.pf.pref;

import android.content.Context;

import com.meldeza.common.InfoStorage;
import com.meldeza.common.base.Date;

public class UtilityPreferences extends InfoStorage {

    private static final String PREF_NAME = "UtilityPreferences";
    private final static int VERSION = 1;

    final private String NEXT_DATE_USER_DATA_COLLECT = "next_date_user_data_collect";
    final private String USER_DATA_UPD_VERSION = "user_data_update_version";

    public UtilityPreferences(Context context) {
        super(context, PREF_NAME, VERSION);
    }

    public Date getUserDataCollectNextDate() {
        // With nothing stored, the fixed fallback string is parsed instead.
        return Date.valueOf(getString(NEXT_DATE_USER_DATA_COLLECT, "20000101"));
    }

    public void setUserDataCollectNextDate(Date date) {
        // A null date is ignored and leaves the stored value unchanged.
        if (date != null) setStringForce(NEXT_DATE_USER_DATA_COLLECT, date.toString());
    }

    public int getUserDataUpdVersion() {
        // Returns 0 when no version has been stored.
        return getInt(USER_DATA_UPD_VERSION, 0);
    }

    public void setUserDataUpdVersion(int ver) {
        setIntForce(USER_DATA_UPD_VERSION, ver);
    }

    @Override
    protected void beforeClearValues() {

    }

    @Override
    protected void afterClearValues() {

    }
}
