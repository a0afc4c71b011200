package com.meldeza.pf.activity;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.activity.app.PersonListActivity;
import com.meldeza.pf.activity.finance.SmsListActivity;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.BillingPlugin;
import com.meldeza.pf.dialogs.payment.PaymentBuySubsDialog;
import com.meldeza.pf.dialogs.payment.PaymentTrialDialog;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;
import com.meldeza.pf.ui.workplace.WorkplaceView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main screen: its dialogs on focus, its buttons and its drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    private Host host;
    private WorkplaceDriver wp;
    private MainContentController controller;

    @Before
    public void start() throws Exception {
        host = app.host();
        wp = new WorkplaceDriver(host);
        controller = App.getInstance().getController();
    }

    /**
     * True if any dialog shown since the last ShadowDialog.reset has the given type, whether or
     * not it is still open.
     */
    private static boolean shown(Class<? extends Dialog> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        return dialogs.stream().anyMatch(type::isInstance);
    }

    /** The trial runs out, and the main screen is started again (as on the next day). */
    private void endTrialAndRestart() {
        wp.pass(1000);
        // The anonymous subclass exists only to reach the plugin's repository and set the trial
        // end date to yesterday.
        new AbsPlugin(controller) {
            void endTrial() {
                mContentControllerParams.getRepository()
                        .setDateParameter(ContentControllerParams.PARAMETER_SUBS_TRIAL_BY_DATE, Date.yesterday());
            }
        }.endTrial();
        // Clearing the shown-dialog list makes shown() after the relaunch see only the new
        // screen's dialogs, so the first start's trial dialog no longer counts.
        ShadowDialog.reset();
        Activity first = host.current();
        host.launch();
        // The new MainActivity must differ from the first, so the wait does not end on the screen
        // that was already up.
        wp.until(() -> host.current() instanceof MainActivity && host.current() != first, 20000);
        wp.pass(1000);
    }

    @Test
    public void trialDialogOnceThenBuyDialogWhileUnpaid() throws Exception {
        wp.pass(1000);
        // On the first start the trial dialog shows and the buy dialog does not; after the trial
        // ends it is the other way round.
        assertTrue(shown(PaymentTrialDialog.class));
        assertFalse(shown(PaymentBuySubsDialog.class));
        endTrialAndRestart();
        assertTrue(shown(PaymentBuySubsDialog.class));
        assertFalse(shown(PaymentTrialDialog.class));
    }

    @Test
    public void buyItemLeavesTheAppUnpaidWithTheBillingStandIn() throws Exception {
        endTrialAndRestart();
        // Cancel dismisses the buy dialog that the relaunch left on screen, so the drawer can be
        // reached.
        wp.click(R.id.btn_cancel);
        wp.menu(R.id.menu_item_buy_subscription);
        wp.pass(2000);
        assertTrue(host.current() instanceof MainActivity);
        assertFalse(new BillingPlugin(controller).hasActiveSubscription());
    }

    @Test
    public void buttonsOpenTheWorkplacePages() throws Exception {
        WorkplaceView workplace = host.current().findViewById(R.id.workplace);
        ViewPager pager = workplace.findViewById(R.id.pager);
        int[] buttons = {R.id.btn_incomes, R.id.btn_accounts, R.id.btn_costs};
        // Button index i opens pager page i, so btn_accounts shows page 1; waiting for the
        // workplace to close keeps the next open from overlapping the closing one.
        for (int page = 0; page < buttons.length; page++) {
            wp.open(buttons[page]);
            assertEquals(page, pager.getCurrentItem());
            host.back();
            wp.until(() -> !workplace.isOpen(), 10000);
        }
        // The SMS button leaves the workplace and starts SmsListActivity instead.
        host.current().findViewById(R.id.btn_sms).performClick();
        wp.until(() -> host.current() instanceof SmsListActivity, 20000);
    }

    @Test
    public void drawerPersonsOpensThePersonsScreen() throws Exception {
        wp.pass(1000);
        // The first start's trial dialog is dismissed before the drawer is used.
        wp.click(R.id.btn_ok);
        wp.menu(R.id.menu_item_persons_list);
        wp.until(() -> host.current() instanceof PersonListActivity, 20000);
    }
}
