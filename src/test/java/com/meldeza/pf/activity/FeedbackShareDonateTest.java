/*
 * Drives the main screen of a set-up install through three outward paths: the feedback drawer
 * item, the donate page with its purchase, and the Facebook share that extends the trial. Each
 * test starts from the rule's running host, lets the main screen settle and dismisses its first
 * dialog with OK, then acts through WorkplaceDriver and the app bus. Other apps' screens are never
 * opened; the tests read the intent the app hands to the system instead. Trial and donation dates
 * are read straight from the app's repository through a throwaway plugin subclass.
 */
package com.meldeza.pf.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebView;

import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.BillingLog;
import com.meldeza.pf.BuildConfig;
import com.meldeza.pf.Driver;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.activity.utilities.DonateActivity;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's feedback mail, Facebook share and donations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedbackShareDonateTest {
    /**
     * The rule supplies a running install; start takes its host, and the fields below are set from
     * it before each test.
     */
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    private Host host;
    private WorkplaceDriver wp;
    private MainContentController controller;

    @Before
    public void start() {
        host = app.host();
        wp = new WorkplaceDriver(host);
        controller = App.getInstance().getController();
        // Waiting a second lets the main screen's first dialog appear, so the OK click lands on it
        // and the drawer is reachable afterwards.
        wp.pass(1000);
        wp.click(R.id.btn_ok);
    }

    /** Picks a drawer item that opens another app's screen, and returns the intent it sends. */
    private Intent otherApp(int itemId) {
        // Opens the drawer through the toolbar's menu action and lets its frames run before the
        // item is looked up in the current activity.
        wp.toolbar(null, "Public.ToolbarAction.Menu");
        wp.frames(1000);
        host.current().findViewById(itemId).performClick();
        // Idling gives the click's handler time to ask for the outside screen;
        // getNextStartedActivity then takes that intent off the queue, so a later call sees only
        // newer starts.
        new Driver(host).idle(3000);
        assertTrue(Driver.openingOtherApp());
        return shadowOf(App.getInstance()).getNextStartedActivity();
    }

    @Test
    public void feedbackSendsTheMailIntentWithTheAppsSubject() {
        // The phone has a mail app.
        ComponentName mailApp = new ComponentName("org.mail.example", "org.mail.example.Compose");
        // Registers a compose activity with a SENDTO filter on the mailto scheme, so a mailto
        // intent resolves on the shadow package manager.
        shadowOf(App.getInstance().getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(App.getInstance().getPackageManager()).addIntentFilterForActivity(mailApp, filter);

        Intent chooser = otherApp(R.id.menu_item_feedback_send);
        // The mail intent arrives wrapped in a chooser, so it is read back from the chooser's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
        // The subject is the string resource, then " v. ", then the version name; a resource
        // "Feedback" with version 2.0 gives "Feedback v. 2.0".
        assertEquals(App.getInstance().getString(R.string.feedback_email_subject) + " v. " + BuildConfig.VERSION_NAME,
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void donateOpensThePageAndThePurchaseStaysUnpaid() {
        wp.menu(R.id.menu_item_donate);
        wp.until(() -> host.current() instanceof DonateActivity, 20000);
        WebView browser = host.current().findViewById(R.id.browser);
        // The page is checked by the URL last loaded into the shadowed WebView; no page content is
        // read.
        assertEquals("https://donations.example/donate.html", shadowOf(browser).getLastLoadedUrl());
        host.back();
        wp.until(() -> host.current() instanceof MainActivity, 20000);

        try (BillingLog log = new BillingLog()) {
            AppBus.send(BusEvent.obtain("MoneyDonate1"));
            wp.until(log::purchaseRefused, 20000);
        }
        // A refused purchase must leave no donation date stored.
        assertNull(parameter(ContentControllerParams.PARAMETER_DONATE1_DATE));
    }

    /** The app's repository parameter, as the app's plugins read it. */
    private Object parameter(String name) {
        // The anonymous subclass exists only to reach the plugin's mContentControllerParams from
        // the test.
        return new AbsPlugin(controller) {
            Object get() {
                return mContentControllerParams.getRepository().getDateParameter(name);
            }
        }.get();
    }

    /**
     * Shares from the promo (bus "FacebookPost"), and answers in the SDK's share screen as the
     * user would: the SDK's result goes back to the main screen.
     */
    private void share(int days, boolean posted) {
        Activity main = host.current();
        BusEvent event = BusEvent.obtain("FacebookPost");
        event.addArg("days", days);
        AppBus.send(event);
        wp.until(() -> host.current() instanceof FacebookActivity, 20000);
        Activity facebook = host.current();
        Bundle values = new Bundle();
        values.putString("post_id", "1");
        // A post_id in the result bundle marks a posted share; a cancel exception instead marks
        // the user backing out of the SDK screen.
        Intent result = posted
                ? NativeProtocol.createProtocolResultIntent(facebook.getIntent(), values, null)
                : NativeProtocol.createProtocolResultIntent(facebook.getIntent(), null, new FacebookOperationCanceledException());
        int code = posted ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        facebook.setResult(code, result);
        facebook.finish();
        // Finishing the SDK screen does not by itself hand the result back here, so it is
        // delivered to the main screen directly with the same request intent.
        shadowOf(main).receiveResult(facebook.getIntent(), code, result);
        wp.until(() -> host.current() == main, 20000);
    }

    @Test
    public void facebookShareAddsTrialDaysOnlyOnSuccess() {
        // Android grants the manifest's normal permissions at install; Robolectric does not.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.INTERNET);
        // The trial end date before any share, kept to compare against after each share.
        Date trialBy = (Date) parameter(ContentControllerParams.PARAMETER_SUBS_TRIAL_BY_DATE);

        share(7, false);
        // A cancelled share leaves the trial end date unchanged; dates are compared by their
        // string forms.
        assertEquals(trialBy.toString(), parameter(ContentControllerParams.PARAMETER_SUBS_TRIAL_BY_DATE).toString());

        share(7, true);
        // A posted share moves the end date 7 days on, matching the days argument the share event
        // carried.
        assertEquals(trialBy.next(7).toString(), parameter(ContentControllerParams.PARAMETER_SUBS_TRIAL_BY_DATE).toString());
    }
}
