/*
 * Stores interview state in an InfoStorage store: the interview id, whether the interview still
 * has to be sent, a user comment and free-named boolean flags. It uses the same store name and
 * version as UtilityPreferences.
 */
package com.meldeza.pf.pref;

import android.content.Context;

import com.meldeza.common.InfoStorage;
import com.meldeza.common.Utils;

/**
 * Параметры опроса пользователя
 */
public class UserInterviewPref extends InfoStorage {
    private static final String PREF_NAME = "UtilityPreferences";
    private final static int VERSION = 1;

    final private String INTERVIEW_ID = "InterviewId";

    final private String NEED_SEND_TO_SERVER = "NeedSendInterviewToServer";

    final private String USER_COMMENT = "UserComment";


    public UserInterviewPref(Context context) {
        super(context, PREF_NAME, VERSION);
    }

    public void setNeedSendToServer(boolean needSend) {
        setBoolean(NEED_SEND_TO_SERVER, needSend);
    }


    public boolean isNeedSendToServer() {
       return getBoolean(NEED_SEND_TO_SERVER);
    }

    public void setInterviewId(int interviewId) {
        setInt(INTERVIEW_ID, interviewId);
    }

    public int getInterviewId() {
        // Returns -1 when no interview id has been stored.
        return getInt(INTERVIEW_ID, -1);
    }

    /**
     * parName is used as the key directly, so a name equal to one of the fixed keys reads or
     * overwrites that value.
     */
    public void setBoolParameter(String parName, boolean parValue) {
        setBoolean(parName, parValue);
    }

    public boolean getBoolParameter(String parName) {
        return getBoolean(parName);
    }

    public void setUserComment(String userComment) {
        // A null comment is stored as an empty string, matching the read default.
        setString(USER_COMMENT, Utils.ifNull(userComment, ""));
    }

    public String getUserComment() {
        return getString(USER_COMMENT, "");
    }

    @Override
    protected void afterClearValues() {

    }

    @Override
    protected void beforeClearValues() {

    }

}
