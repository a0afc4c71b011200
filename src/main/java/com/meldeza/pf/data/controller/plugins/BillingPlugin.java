package com.meldeza.pf.data.controller.plugins;

import android.content.Context;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.R;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.repository.IRepository;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.RequestListener;

import javax.annotation.Nonnull;

import rx.Single;

/**
 * Подписка, пробный период и платные возможности приложения.
 * The subscription state lives in AppPreferences ("HasActiveSubscription"), the trial end date and
 * the in-app purchases in repository parameters.
 */
public class BillingPlugin extends AbsPlugin {

    /** Подписка, которую покупает пользователь (MainActivity, CostInputActivity) */
    private static final String SUBSCRIPTION_SKU = "sub_base_001_1usd";

    /** In-app продукт Excel-отчета, если другой не сохранен в EXCEL_REPORT_IN_APP_NAME */
    private static final String DEFAULT_EXCEL_REPORT_IN_APP = "in_app_report_excel";

    /** Через сколько дней снова проверять подписку в Google Play */
    private static final int CHECK_SUBSCRIPTION_INTERVAL_DAYS = 1;

    /** Trial init and the check date are read and written under this lock. */
    private static final Object TRIAL_MARKER = new Object();

    public BillingPlugin(MainContentController mainContentController) {
        super(mainContentController);
    }

    public BillingPlugin(AbsPlugin plugin) {
        super(plugin);
    }

    private IRepository repo() {
        return mContentControllerParams.getRepository();
    }

    private AppPreferences pref() {
        return mContentControllerParams.getAppPreferences();
    }

    // ---------------------------------------------------------------------------------------------
    // Подписка

    /**
     * True when the build needs no subscription, when Google Play holds a valid subscription
     * purchase (as last validated or bought), or while the trial period lasts.
     */
    public boolean hasActiveSubscription() {
        if (!isNeedAppSubscription()) return true;

        if (pref().hasAppSubscription()) return true;

        return Date.today().beforeOrEqual(getTrialByDate());
    }

    private boolean isNeedAppSubscription() {
        final Context context = mContentControllerParams.getContext();
        return context.getResources().getBoolean(R.bool.need_app_subscription);
    }

    public void setHasActiveSubscription(boolean value) {
        pref().setHasAppSubscription(value);
    }

    /**
     * The next validatePurchases asks Google Play again, whatever date was stored.
     */
    public void resetNextDateCheckSubscription() {
        synchronized (TRIAL_MARKER) {
            repo().setDateParameter(ContentControllerParams.PARAMETER_SUBS_CHECK_DATE, Date.today());
        }
    }

    /**
     * Starts the trial if it was never started (when the build needs a subscription). Then, when
     * the check date has come, asks Google Play (through the started checkout) whether the
     * subscription is purchased: a valid purchase sets the stored state to true and its absence to
     * false. When billing is not supported or the request fails, the stored state is kept and the
     * check is repeated at the next start.
     */
    public void validatePurchases(Checkout checkout) {
        if (isNeedAppSubscription()) getTrialByDate();

        final Date checkDate;
        synchronized (TRIAL_MARKER) {
            checkDate = repo().getDateParameter(ContentControllerParams.PARAMETER_SUBS_CHECK_DATE, ContentControllerParams.MIN_DATE);
        }
        if (checkDate.after(Date.today())) return;

        checkout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(@Nonnull BillingRequests requests, @Nonnull String product, boolean billingSupported) {
                if (!ProductTypes.SUBSCRIPTION.equals(product)) return;
                if (!billingSupported) {
                    App.SystemLog("InAppPurchase", "validatePurchases: subscriptions not supported, state kept: " + pref().hasAppSubscription());
                    return;
                }

                requests.isPurchased(ProductTypes.SUBSCRIPTION, SUBSCRIPTION_SKU, new RequestListener<Boolean>() {
                    @Override
                    public void onSuccess(@Nonnull Boolean purchased) {
                        App.SystemLog("InAppPurchase", "validatePurchases: " + SUBSCRIPTION_SKU + " purchased: " + purchased);
                        setHasActiveSubscription(purchased);
                        synchronized (TRIAL_MARKER) {
                            repo().setDateParameter(ContentControllerParams.PARAMETER_SUBS_CHECK_DATE,
                                    Date.today().next(CHECK_SUBSCRIPTION_INTERVAL_DAYS));
                        }
                    }

                    @Override
                    public void onError(int response, @Nonnull Exception e) {
                        App.SystemErr("InAppPurchase", "validatePurchases error: code=" + response + ", " + Utils.ifNull(e.getMessage(), ""));
                    }
                });
            }
        });
    }

    /**
     * Погашение (consume) купленного in-app продукта, чтобы его можно было купить снова.
     */
    public static void consume(ActivityCheckout checkout, String inApp, String token, String detail) {
        checkout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(@Nonnull BillingRequests requests) {
                requests.consume(token, new RequestListener<Object>() {
                    @Override
                    public void onSuccess(@Nonnull Object result) {
                        App.SystemLog("InAppPurchase", "Consume success: " + inApp + ", " + detail);
                    }

                    @Override
                    public void onError(int response, @Nonnull Exception e) {
                        App.SystemErr("InAppPurchase", "Consume error: " + inApp + ", code=" + response + ", " + Utils.ifNull(e.getMessage(), ""));
                        App.getInstance().sendUserActionLog("InAppPurchase", "Consume.Error: code=" + response, inApp, detail);
                    }
                });
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Пробный период

    /**
     * Last day of the trial. The first call starts the trial: today plus
     * R.integer.subscription_trial_period days, and the trial banner is to be shown once.
     */
    private Date getTrialByDate() {
        synchronized (TRIAL_MARKER) {
            Date trialBy = repo().getDateParameter(ContentControllerParams.PARAMETER_SUBS_TRIAL_BY_DATE);
            if (trialBy == null) {
                final int period = mContentControllerParams.getContext().getResources().getInteger(R.integer.subscription_trial_period);
                trialBy = Date.today().next(period);
                repo().setDateParameter(ContentControllerParams.PARAMETER_SUBS_TRIAL_BY_DATE, trialBy);
                pref().setShowTrialBanner(true);
            }
            return trialBy;
        }
    }

    /**
     * Продлевает пробный период на days дней, считая от его конца или, если он уже прошел, от
     * сегодняшнего дня. An unlimited trial (Date.MAX_DATE) stays so.
     */
    public void addTrial(int days) {
        synchronized (TRIAL_MARKER) {
            final Date from = Date.max(getTrialByDate(), Date.today());
            repo().setDateParameter(ContentControllerParams.PARAMETER_SUBS_TRIAL_BY_DATE, Date.min(from.next(days), Date.MAX_DATE));
        }
    }

    /**
     * Пробный период без ограничения срока.
     */
    public void setUnlimTrial() {
        synchronized (TRIAL_MARKER) {
            repo().setDateParameter(ContentControllerParams.PARAMETER_SUBS_TRIAL_BY_DATE, Date.MAX_DATE);
        }
    }

    public boolean isShowTrialBanner() {
        return pref().isShowTrialBanner();
    }

    public void setTrialBannerShow(boolean value) {
        pref().setShowTrialBanner(value);
    }

    // ---------------------------------------------------------------------------------------------
    // Промо: пост в Facebook

    /**
     * True once the Facebook post offer has been shown.
     */
    public boolean isShowPromoFbPostBanner() {
        return repo().getBooleanParameter(ContentControllerParams.PARAMETER_BANNER_PROMO_POST_FB);
    }

    public void setShowPromoFbPostBanner(boolean value) {
        repo().setBooleanParameter(ContentControllerParams.PARAMETER_BANNER_PROMO_POST_FB, value);
    }

    // ---------------------------------------------------------------------------------------------
    // Простой Excel-отчет

    /**
     * Последний день доступа к отчету: null - не куплен, Date.MAX_DATE - без ограничения.
     */
    public Date getSimpleExcelReportPurchasedBy() {
        return repo().getDateParameter(ContentControllerParams.PARAMETER_EXCEL_REPORT_EXPIRED_DATE);
    }

    public void setSimpleExcelReportPurchasedBy(Date date) {
        repo().setDateParameter(ContentControllerParams.PARAMETER_EXCEL_REPORT_EXPIRED_DATE, date);
    }

    public boolean isSimpleExcelReportPurchased() {
        final Date purchasedBy = getSimpleExcelReportPurchasedBy();
        return purchasedBy != null && Date.today().beforeOrEqual(purchasedBy);
    }

    /**
     * In-app продукт, которым покупается отчет: тот, что сохранен в EXCEL_REPORT_IN_APP_NAME (его
     * показывает промо-сообщение ленты), иначе продукт по умолчанию.
     */
    public String getSimpleExcelReportAppInSync() {
        final String inApp = repo().getStringParameter(ContentControllerParams.PARAMETER_EXCEL_REPORT_IN_APP, "");
        return Utils.ifNullOrEmpty(inApp, DEFAULT_EXCEL_REPORT_IN_APP);
    }

    public Single<String> getSimpleExcelReportAppIn() {
        return Single.fromCallable(this::getSimpleExcelReportAppInSync);
    }

    // ---------------------------------------------------------------------------------------------
    // Пожертвования

    public void setDonatePurchased(String inApp) {
        repo().setDateParameter(ContentControllerParams.PARAMETER_DONATE1_DATE, Date.today());
        repo().setStringParameter(ContentControllerParams.PARAMETER_DONATE1_INAPP, inApp);
    }
}
