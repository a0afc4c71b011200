/*
 * Gives plugins the app's active date, the last-crash date kept in app preferences, and a full
 * reset of user data. The reset is lazy: nothing runs until the returned Observable is subscribed,
 * and the subscribing thread must not be the main thread.
 */
package com.meldeza.pf.data.controller.modules;

import android.content.Context;

import com.meldeza.common.base.Date;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.HelpPreferences;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.repository.IRepository;

import rx.Observable;

public class BaseModule extends AbsPlugin {
    //------------------------------------------------------- Constructors --------------------------------------------
    public BaseModule(ContentControllerParams contentControllerParams) {
        super(contentControllerParams);
    }

    public BaseModule(MainContentController contentController) {
        super(contentController);
    }

    public BaseModule(AbsPlugin plugin) {
        super(plugin);
    }
    //----------------------------------------------- Package Public ---------------------------------------------------
    /**
     * Return actual date for this application.
     */
    public Date getActiveAppDate(){
        return mContentControllerParams.getActiveAppDate();
    }

    public Observable<Void> purgeAllUserData(){
        // The body runs on the subscriber's thread, and breakIfMainThread is called before
        // anything else. The stream emits no items and only completes once every reset step below
        // has finished.
        return Observable.unsafeCreate(s -> {
            breakIfMainThread();
            Context context = mContentControllerParams.getContext();
            IRepository repository = mContentControllerParams.getRepository();
            AppPreferences appPreferences = mContentControllerParams.getAppPreferences();
            // The repository is emptied first, then the flags and counters in preferences are
            // reset so that they agree with the now empty data.
            repository.purgeAllData();
            mContentControllerParams.setUserUid(mContentControllerParams.getUserUid());
            repository.setBooleanParameter("DATABASE_FROM_271_LOADED", true);
            // Clearing the settings-complete flag, resetting help state, zeroing the three
            // valid-transaction counters and setting the SMS parser to 0 put these preferences
            // back to their start values.
            appPreferences.setSettingsComplete(false);
            HelpPreferences helpPreferences = new HelpPreferences(context);
            helpPreferences.reset();
            appPreferences.setValidIncomeTranCount(0);
            appPreferences.setValidAccountTranCount(0);
            appPreferences.setValidCostTranCount(0);
            appPreferences.setSmsParserEnable(0);
            s.onCompleted();
        });
    }

    /**
     * Stored through app preferences, so the value outlives this module instance and is read back
     * by getLastCrashedDate.
     */
    public void setLastCrashedDate(Date date){
        mContentControllerParams.getAppPreferences().setLastCrashedDate(date);
    }

    public Date getLastCrashedDate(){
        return mContentControllerParams.getAppPreferences().getLastCrashedDate();
    }


}
