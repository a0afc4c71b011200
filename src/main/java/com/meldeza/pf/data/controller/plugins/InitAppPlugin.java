/*
 * Runs the app's startup sequence as an Observable that emits localized progress strings while it
 * works. It updates and checks the repository, then performs a one-time migration from an old
 * database file. Only when settings are complete does it report a recorded crash, ensure the COR
 * account exists, recalculate every account's balances, refresh currency rates and pre-load
 * repository data. It then adjusts help and menu preferences, sets the base currency format and
 * completes. One-time steps are guarded by boolean parameters stored in the repository, so they
 * run once per database.
 */
package com.meldeza.pf.data.controller.plugins;

import android.content.Context;

import com.meldeza.common.Utils;
import com.meldeza.sws.annotation.Experimental;
import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.HelpPreferences;
import com.meldeza.pf.R;
import com.meldeza.pf.app.exchanger.IExchanger;
import com.meldeza.pf.app.exchanger.UpdateResult;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.BaseModule;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.controller.utils.UtilityPlugin;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.helpers.FormatHelper;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.Single;

public final class InitAppPlugin extends AbsPlugin {
    /**
     * Skips the update when the params hold no repository, but init later calls repository.check()
     * without a null check, so init needs a repository to be present.
     */
    private void updRepositoryIfNeed(){
        IRepository local = mContentControllerParams.getRepository();
        if(local != null){
            local.update();
        }
    }

    public InitAppPlugin(ContentControllerParams params) {
        super(params);
    }

    public InitAppPlugin(MainContentController controller) {
        super(controller);
    }

    public InitAppPlugin(AbsPlugin plugin) {
        super(plugin);
    }

    /**
     * The lambda runs again on every subscription, repeating all steps. breakIfMainThread is
     * called before any repository work, so subscribers are expected to run this off the main
     * thread.
     */
    public Observable<String> init(){
        return Observable.unsafeCreate(subscriber -> {

            final Context context = mContentControllerParams.getContext();
            final SettingsModule settingsModule = new SettingsModule(me);
            final FinancePlugin financePlugin = new FinancePlugin(me);
            final IRepository repository = mContentControllerParams.getRepository();

            App.SystemLog("BaseController: init");

            breakIfMainThread();


            subscriber.onNext(context.getString(R.string.system_application_config));
            updRepositoryIfNeed();

            repository.check();

            // The flag is set whether or not a v271 file exists or the date test passes, so
            // migration is considered only on the first run and never retried.
            if(!repository.getBooleanParameter("DATABASE_FROM_271_LOADED")){
                if(mContentControllerParams.hasDbFileV271()) {
                    // Migration runs only if the repository's latest balance date is on or before
                    // this cutoff. For example, an active date in mid-May gives May 1, then
                    // February 1.
                    final Date loadedDate = mContentControllerParams.getActiveAppDate().firstDayOfMonth().addMonth(-3);
                    if (repository.getMaxAccountBalanceDate().beforeOrEqual(loadedDate)) {
                        subscriber.onNext(context.getString(R.string.system_migrate_from_v271));
                        new MigrateFrom271Plugin(me).exec(mContentControllerParams.getDbFileV271());

                        // User parameters are reset after migrated data is loaded.
                        mContentControllerParams.resetUserParams();
                    }
                }

                repository.setBooleanParameter("DATABASE_FROM_271_LOADED", true);
            }

            if (settingsModule.isSettingsCompleted()) {

                BaseModule baseModule = new BaseModule(me);
                // A recorded crash date is logged and the database is sent to support. The date is
                // then cleared, so each recorded crash is reported once.
                if (Utils.notIsNull(baseModule.getLastCrashedDate())) {
                    App.SystemLog("Предыдущая дата падения приложения: " + baseModule.getLastCrashedDate());

                    UtilityPlugin utilityPlugin = new UtilityPlugin(me);
                    utilityPlugin.sendDbToSupport("notify@support.example", "Runtime exception", "Ошибка во время выполнения приложения");
                    baseModule.setLastCrashedDate(null);
                }

                // The account is inserted only when missing, so repeated starts don't duplicate
                // it. It uses the default currency from the params.
                if (Utils.isNull(repository.getAccount(AccountHelper.COR_ACCOUNT_UUID))){
                    repository.insAccount(new Account(AccountHelper.COR_ACCOUNT_UUID
                            , context.getString(R.string.account_cor_name), UUID.fromString("00000000-0000-0000-0000-000000000404")
                            , null, mContentControllerParams.getDefaultCurrency()
                            , 23, BigDecimal.ZERO, 0, 0, 9999));
                }

                final Date activeAppDate = mContentControllerParams.getActiveAppDate();
                subscriber.onNext(context.getString(R.string.system_update_account_balance));

                List<Account> accounts = repository.getAccounts();
                Date minBalanceDate, maxBalanceDate;
                Date nowMonth = activeAppDate.firstDayOfMonth();
                // Recalculation starts at the earlier of the current month's first day and the
                // account's latest balance date. With a latest balance in March and an active date
                // in May, it starts from March. With a latest balance in July, it starts from May.
                // Accounts with no balances start from the current month.
                for(Account account: accounts){
                    minBalanceDate = repository.getMinAccountBalanceDate(account.getId());
                    maxBalanceDate = repository.getMaxAccountBalanceDate(account.getId());
                    if(!Utils.isNull(maxBalanceDate)) {
                        App.SystemLog(account.getDisplayName() + ": minBalanceDate: " + minBalanceDate + ", maxBalanceDate: " + maxBalanceDate);

                        Date d = Date.min(nowMonth, maxBalanceDate);
                        financePlugin.reCalcAccountBalancesSince(account.getId(), d.getYear(), d.getMonth(), "A");
                    } else {
                        financePlugin.reCalcAccountBalancesSince(account.getId(), nowMonth.getYear(), nowMonth.getMonth(), "A");
                    }
                }

                IExchanger exchanger = mContentControllerParams.getExchanger();
                int currencyBase = mContentControllerParams.getDefaultCurrency();
                // This fixed-date rate update sets its flag only on success, so a failed update is
                // retried on every start until it succeeds.
                if(!repository.getBooleanParameter("UPDATE_CUR_0501")) {
                    subscriber.onNext(context.getString(R.string.system_update_currencies_rate));
                    UpdateResult result = exchanger.update(Date.create(2017, 5, 1), currencyBase);
                    if (result.isSuccess()) {
                        repository.setBooleanParameter("UPDATE_CUR_0501", true);
                    } else {
                        App.SystemErr(result.getMessage());
                    }
                }

                // The MIN_DATE default makes this true on first run when updates are enabled. The
                // stored date advances only on success, so a failure is retried at the next init.
                if (settingsModule.isEnableUpdateCurrencyRates() && repository.getDateParameter("UPDATE_CURRENCY", ContentControllerParams.MIN_DATE)
                        .before(activeAppDate) | false) {

                    subscriber.onNext(context.getString(R.string.system_update_currencies_rate));
                    UpdateResult result = exchanger.update(activeAppDate, currencyBase);
                    if (result.isSuccess()) {
                        repository.setDateParameter("UPDATE_CURRENCY", activeAppDate);
                    } else {
                        App.SystemErr("CurrencyRepository", result.getMessage());
                    }
                }

                // Called whether or not either update ran.
                exchanger.reset();

                // Прогрев кешей репозитория
                repository.getCalendars(true);
                // Today is used as both bounds, so these calls only load the caches rather than
                // fetch a range.
                repository.getAllEventsBetween(Date.today(), Date.today());
                repository.getTransactions(Date.today(), Date.today(), true);
                repository.getCostGroups(true);
                repository.getCosts(true);
                repository.getPersonCosts(true);
            }

            // This and the following steps run even when settings are incomplete.
            final HelpPreferences helpPreferences = new HelpPreferences(context);
            // Runs once per database: the help flag is set to whether any transactions already
            // exist.
            if (!repository.getBooleanParameter("CHECK_MAIN_COST_HELP")) {
                helpPreferences.setMainScreenCostHelpShown(repository.hasTransactions());
                repository.setBooleanParameter("CHECK_MAIN_COST_HELP", true);
            }

            // Only a false value is refreshed here; once true, it is never cleared by this code.
            if (!helpPreferences.hasTransactions()) {
                helpPreferences.setHasTransaction(repository.hasTransactions());
            }

            // Лениво подключаем фитчу упрощенного эксель отчета
            final Date firstTransactionDate = repository.getFirstTransactDate();
            // Enables the simple Excel report when the first transaction is more than a month
            // before today. Nothing here disables it again.
            if (firstTransactionDate != null && firstTransactionDate.before(Date.today().addMonth(-1))) {
                new AppPreferences(context).setIncInMenuSimpleExcelReport(true);
            }

            FormatHelper.setFormat("BaseCurrencyFormat", settingsModule.getBaseCurrencyFormat());

            subscriber.onCompleted();
        });
    }

    @Experimental
    public Single<Boolean> hotTransactionCache(){
        // Loads today's transactions into the repository cache and then emits true. It shares the
        // main-thread guard used by init.
        return Single.create(subscriber -> {
            breakIfMainThread();

            mContentControllerParams.getRepository().getTransactions(Date.today(), Date.today(), true);

            subscriber.onSuccess(true);
        });
    }

}
