/*
 * Runs the main screen's workplace in Robolectric on an install that the SetUpInstall.Running rule
 * has set up. Each test presses buttons, switches and drawer entries through WorkplaceDriver. It
 * then reads the outcome back from the app's SettingsModule, HelpPreferences or controller rather
 * than from the screen. start() has to run before each test, because it takes the host from the
 * rule and builds the driver and controller that the tests use.
 */
package com.meldeza.pf.fragments.workplace;

import com.meldeza.pf.App;
import com.meldeza.pf.HelpPreferences;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.activity.setup.SimpleSetupActivity;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.dialogs.PurgeAllDataDialog;
import com.meldeza.pf.dialogs.help.AccountHelpTutorial1Dialog;
import com.meldeza.pf.ui.workplace.WorkplaceView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The workplace settings dialog, the page tutorials and purging all data (drawer). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsHelpPurgeTest {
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

    @Test
    public void settingsDialogSwitchesShowHiddenItemsPerPage() throws Exception {
        wp.open(R.id.btn_accounts);
        // The module reads the stored switches through the same controller, so the assertions
        // below check the stored settings rather than the switch views.
        SettingsModule settings = new SettingsModule(controller);
        wp.toolbar(null, "Open.Settings");
        wp.click(R.id.sw_visible_account);
        wp.click(R.id.sw_visible_income);
        wp.click(R.id.sw_visible_cost);
        wp.click(R.id.sw_visible_credit);
        // One click per switch turning all four on means each one starts off; the second click on
        // the cost switch then has to turn it back off.
        assertTrue(settings.isVisibleHiddenAccountIcons() && settings.isVisibleHiddenIncomeIcons()
                && settings.isVisibleHiddenCostIcons() && settings.isVisibleHiddenCreditIcons());
        wp.click(R.id.sw_visible_cost);
        assertFalse(settings.isVisibleHiddenCostIcons());
    }

    @Test
    public void pageTutorialShowsOnFirstOpenAndFromTheInfoButton() throws Exception {
        HelpPreferences help = new HelpPreferences(App.getInstance());
        // Precondition: the account tutorial has not been seen on this install yet, so the first
        // opening of the page must show it and set the flag.
        assertFalse(help.isAccountHelpShown());
        wp.open(R.id.btn_accounts);
        assertTrue(wp.dialog() instanceof AccountHelpTutorial1Dialog);
        assertTrue(help.isAccountHelpShown());
        wp.dialog().dismiss();

        host.back();
        WorkplaceView workplace = host.current().findViewById(R.id.workplace);
        wp.until(() -> !workplace.isOpen(), 10000);
        // Clears Robolectric's record of shown dialogs; without this, dialog() would still return
        // the first tutorial, now dismissed, and the check after reopening could not tell whether
        // a new tutorial appeared.
        ShadowDialog.reset();
        wp.open(R.id.btn_accounts);
        assertFalse(wp.dialog() instanceof AccountHelpTutorial1Dialog);

        // The info button brings the tutorial back even though its flag is already set.
        wp.toolbar(null, "Action.AccountHelp");
        assertTrue(wp.dialog() instanceof AccountHelpTutorial1Dialog);
    }

    @Test
    public void purgeAllDataRestartsIntoSetup() throws Exception {
        // Lets a second of main-thread time and background work pass before the drawer is opened.
        wp.pass(1000);
        wp.menu(R.id.menu_item_purge_all_data);
        wp.until(() -> wp.dialog() instanceof PurgeAllDataDialog, 10000);
        wp.click(R.id.btn_delete);
        // Confirming the purge has to end in SimpleSetupActivity, and the wait allows up to 60 s
        // for that.
        wp.until(() -> host.current() instanceof SimpleSetupActivity, 60000);
        assertTrue(WorkplaceDriver.list(controller.getPersons()).isEmpty());
        assertFalse(controller.isBaseSetupComplete());
    }
}
