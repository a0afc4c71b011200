/*
 * Checks BillingPlugin's trial and report-purchase rules against the app's controller under
 * Robolectric. The trial end is a date parameter in the repository the plugins share, so tests
 * move it by writing that parameter directly, then ask the plugin whether a subscription is
 * active. setUp builds a new plugin before each test and reaches the repository through an
 * anonymous AbsPlugin subclass. Expected dates are built from today and the trial length read from
 * resources.
 */
package com.meldeza.pf.data.controller.plugins;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.repository.IRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** BillingPlugin's rules: the trial, its end and extension, and the Excel report purchase expiry. */
@RunWith(RobolectricTestRunner.class)
public class BillingPluginTest {
    private BillingPlugin billing;
    private IRepository repository;
    /**
     * Length of a fresh trial in days, read from the app resource so the expected dates follow
     * whatever value it holds.
     */
    private int trialDays;

    @Before
    public void setUp() {
        MainContentController controller = App.getInstance().getController();
        billing = new BillingPlugin(controller);
        // The repository the plugins share, reached as the plugins reach it.
        repository = new AbsPlugin(controller) {
            IRepository repository() {
                return mContentControllerParams.getRepository();
            }
        }.repository();
        trialDays = App.getInstance().getResources().getInteger(R.integer.subscription_trial_period);
    }

    @Test
    public void freshInstallIsInTrial() {
        assertTrue(billing.hasActiveSubscription());
        // A fresh install's trial ends trialDays after today; with 7 days, the end date is
        // today.next(7). Both sides are compared as strings.
        assertEquals(Date.today().next(trialDays).toString(), trialBy());
        assertTrue(billing.isShowTrialBanner());
    }

    @Test
    public void trialOverWithoutPurchaseIsNotActive() {
        // A trial that ended yesterday, with nothing bought, leaves no active subscription.
        setTrialBy(Date.yesterday());
        assertFalse(billing.hasActiveSubscription());
    }

    @Test
    public void purchasedSubscriptionIsActiveAfterTrial() {
        setTrialBy(Date.yesterday());
        billing.setHasActiveSubscription(true);
        assertTrue(billing.hasActiveSubscription());
    }

    @Test
    public void addTrialExtendsRunningTrialFromItsEnd() {
        // The running trial ends at today plus trialDays, so adding 10 days counts from that end,
        // giving today plus trialDays plus 10.
        billing.addTrial(10);
        assertEquals(Date.today().next(trialDays + 10).toString(), trialBy());
    }

    @Test
    public void addTrialAfterTrialOverCountsFromToday() {
        // The trial ended 5 days ago, so adding 30 counts from today: the end is today plus 30,
        // not today plus 25.
        setTrialBy(Date.today().prev(5));
        billing.addTrial(30);
        assertEquals(Date.today().next(30).toString(), trialBy());
        assertTrue(billing.hasActiveSubscription());
    }

    @Test
    public void excelReportNotBought() {
        assertNull(billing.getSimpleExcelReportPurchasedBy());
        assertFalse(billing.isSimpleExcelReportPurchased());
    }

    @Test
    public void excelReportBoughtUntilFutureDate() {
        billing.setSimpleExcelReportPurchasedBy(Date.today().addMonth(1));
        assertTrue(billing.isSimpleExcelReportPurchased());
    }

    @Test
    public void excelReportExpired() {
        billing.setSimpleExcelReportPurchasedBy(Date.yesterday());
        assertFalse(billing.isSimpleExcelReportPurchased());
    }

    @Test
    public void excelReportUnlimited() {
        billing.setSimpleExcelReportPurchasedBy(Date.MAX_DATE);
        assertTrue(billing.isSimpleExcelReportPurchased());
    }

    private String trialBy() {
        // String.valueOf turns a missing (null) parameter into "null" rather than throwing.
        return String.valueOf(repository.getDateParameter(ContentControllerParams.PARAMETER_SUBS_TRIAL_BY_DATE));
    }

    private void setTrialBy(Date date) {
        repository.setDateParameter(ContentControllerParams.PARAMETER_SUBS_TRIAL_BY_DATE, date);
    }
}
