/*
 * Checks the service codes typed into the unlock-code dialog on the settings screen. One pair of
 * codes switches cost groups off and on, one buys the Excel report for good, one runs update
 * statements fetched from the web server, one is a promo the server refuses, and one restarts the
 * app. The install reads web data from a directory that holds the usual rates plus an update
 * script. Each test starts on the settings screen after the first-days dialogs are dismissed, and
 * the main screen is kept for the reset check. enter() types one code and requires the dialog to
 * close.
 */
package com.meldeza.pf.activity.utilities;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.activity.MainActivity;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.controller.plugins.BillingPlugin;
import com.meldeza.pf.dialogs.bottom.BottomDialog;
import com.meldeza.pf.dialogs.utils.EnterUnlockCodeDialog;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;
import com.meldeza.stub.web.WebStub;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The service codes typed into the settings toolbar's more button (EnterUnlockCodeDialog). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EnterUnlockCodeTest {
    /** The statements the web server stand-in sends for getUpdScript. */
    private static final String UPD_SCRIPT = "update Parameters set ivalue = 3 where name = 'BUDGET_TYPE';\n"
            + "update Parameters set ivalue = 7 where name = 'BUDGET_SUB_TYPE';\n";

    /**
     * The install reads its web data from the directory webData() builds, so the update code gets
     * the statements above.
     */
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running(webData());
    private Host host;
    private WorkplaceDriver wp;
    private MainContentController controller;
    private Activity main;

    /** The stand-in's data: the usual rates, and an update script. */
    private static File webData() {
        try {
            // Written again for every test; REPLACE_EXISTING lets reruns overwrite files left in
            // the directory.
            File dir = new File("target/web-data-upd-script");
            Files.createDirectories(dir.toPath());
            // The rates file is copied so that loading rates at init still finds its data.
            Files.copy(new File("stubs/data/currency-rates.csv").toPath(), new File(dir, "currency-rates.csv").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            Files.write(new File(dir, "upd-script.sql").toPath(), UPD_SCRIPT.getBytes(StandardCharsets.UTF_8));
            return dir;
        } catch (IOException e) {
            // Rethrown unchecked because a field initializer cannot throw a checked IOException.
            throw new UncheckedIOException(e);
        }
    }

    @Before
    public void start() throws Exception {
        host = app.host();
        wp = new WorkplaceDriver(host);
        controller = App.getInstance().getController();
        wp.pass(1000);
        // the trial and help dialogs of the first days
        while (wp.dialog() != null && wp.dialog().isShowing()) {
            wp.dialog().dismiss();
            wp.pass(500);
        }
        // Kept so the reset test can tell a new main screen from this one and check that this one
        // is destroyed.
        main = host.current();
        wp.menu(R.id.menu_item_app_settings);
        wp.until(() -> host.current() instanceof SettingsActivity, 20000);
        wp.pass(500);
    }

    private void enter(String code) {
        // The toolbar's more action opens the code dialog.
        wp.toolbar(null, "private.ToolbarAction.ADD_IN");
        Dialog dialog = wp.dialog();
        assertTrue(dialog instanceof EnterUnlockCodeDialog);
        ((EditText) dialog.findViewById(R.id.code)).setText(code);
        wp.click(R.id.btn_ok);
        // Every code tried here closes the dialog, including the one the server later refuses.
        assertFalse(dialog.isShowing());
    }

    private Date trialBy() {
        // An anonymous plugin subclass, used only to reach mContentControllerParams and read the
        // trial end date from the repository.
        return new AbsPlugin(controller) {
            Date get() {
                return mContentControllerParams.getRepository().getDateParameter(ContentControllerParams.PARAMETER_SUBS_TRIAL_BY_DATE);
            }
        }.get();
    }

    @Test
    public void costGroupScanAndExcelCodesSetWhatTheySet() {
        AppPreferences preferences = new AppPreferences(App.getInstance());
        enter("costL2dis");
        assertFalse(preferences.isEnableCreateCostGroup());
        enter("costL2en");
        assertTrue(preferences.isEnableCreateCostGroup());
        enter("scan123");

        BillingPlugin billing = new BillingPlugin(controller);
        assertFalse(billing.isSimpleExcelReportPurchased());
        enter("excel1");
        // The Excel report counts as bought with no end, shown by the maximum date.
        assertEquals(Date.MAX_DATE, billing.getSimpleExcelReportPurchasedBy());
        assertTrue(billing.isSimpleExcelReportPurchased());
        // None of these codes leaves the settings screen.
        assertTrue(host.current() instanceof SettingsActivity);
    }

    @Test
    public void upd456RunsTheStatementsTheServerSends() {
        SettingsModule settings = new SettingsModule(controller);
        // The set-up install starts with budget type 2.
        assertEquals(2, settings.getBudgetType());
        enter("upd456");
        // The statements run in the background; waits on the value set by the last statement, then
        // checks the first.
        wp.until(() -> settings.getBudgetSubType() == 7, 20000);
        assertEquals(3, settings.getBudgetType());
    }

    @Test
    public void promo1IsRefusedByTheServerAndTheTrialStaysAsItWas() throws Exception {
        // Read before the code is entered, for comparison at the end.
        Date trialBy = trialBy();
        enter("promo1");
        wp.until(() -> wp.dialog() instanceof BottomDialog, 20000);
        String refused = host.current().getString(R.string.alert_cant_activate_promo1);
        // Looks for the refusal text anywhere in the bottom dialog's views.
        assertTrue(WorkplaceDriver.find(wp.dialog().getWindow().getDecorView(), v -> v instanceof TextView
                && refused.contentEquals(((TextView) v).getText())) != null);
        // The server writes each promo request as one line; the newest line must carry this user's
        // id.
        List<String> received = Files.readAllLines(new File(WebStub.DEFAULT_INBOX, "reqPromo1.jsonl").toPath());
        assertTrue(received.get(received.size() - 1).contains(controller.getUserUid()));
        // A pause, so that any late change to the trial would have happened before the comparison.
        wp.pass(1000);
        assertEquals(trialBy, trialBy());
    }

    @Test
    public void resetRestartsTheAppThroughInitializeActivity() {
        Activity settings = host.current();
        enter("reset");
        // Waits for a main screen that is not the one kept at the start.
        wp.until(() -> host.current() instanceof MainActivity && host.current() != main, 30000);
        assertTrue(settings.isDestroyed());
        assertTrue(main.isDestroyed());
    }
}
