/*
 * Drives the running app through three routes that end in a support mail, and checks what reaches
 * the local SMTP server. The first route is the send-support dialog on the initialize screen after
 * a failed init. The second is the next start after a crash date has been stored. The third is an
 * unlock code typed in settings. The server is started in start and stopped in stop, so each test
 * sees an empty inbox. received then waits for exactly one message, checks its recipient, the
 * database file and the user id, and hands the parts back for further checks.
 */
package com.meldeza.pf.dialogs.feedback;

import android.app.Dialog;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.SmtpStandIn;
import com.meldeza.pf.activity.InitializeActivity;
import com.meldeza.pf.activity.utilities.SettingsActivity;
import com.meldeza.pf.data.controller.modules.BaseModule;
import com.meldeza.pf.dialogs.utils.EnterUnlockCodeDialog;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import jakarta.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The support mail, through the SMTP stand-in: from the error screen, after a crash, by code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SupportMailTest {
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    private GreenMail mail;
    private Host host;
    private WorkplaceDriver wp;

    @Before
    public void start() {
        mail = SmtpStandIn.start();
        host = app.host();
        wp = new WorkplaceDriver(host);
    }

    @After
    public void stop() {
        mail.stop();
    }

    /** The one mail that arrives: to the given address, with the data files in archive.zip. */
    private List<String> received(String to) throws Exception {
        // Waits up to 60 seconds for at least one message; the length check that follows then
        // fails if a route sent more than one.
        assertTrue("no mail", mail.waitForIncomingEmail(60000, 1));
        MimeMessage[] messages = mail.getReceivedMessages();
        assertEquals(1, messages.length);
        assertEquals(to, messages[0].getAllRecipients()[0].toString());
        // The first part is searched for the user id, and in the error-screen test for the typed
        // e-mail, while the database file name must match a whole entry of the list.
        List<String> parts = SmtpStandIn.textAndArchive(messages[0]);
        assertTrue(parts.toString(), parts.contains("personal_v2.db"));
        assertTrue(parts.get(0), parts.get(0).contains(App.getInstance().getController().getUserUid()));
        return parts;
    }

    @Test
    public void errorScreenSendsTheArchiveWithTheGivenEmail() throws Exception {
        // The init service leaves status 9 after a failed init.
        App.getInstance().setInitServiceStatus(9);
        host.launch();
        wp.until(() -> host.current() instanceof InitializeActivity, 20000);
        wp.tap(host.current().findViewById(R.id.btn_send_support));
        Dialog dialog = wp.dialog();
        assertTrue(String.valueOf(dialog), dialog instanceof SendSupportDialog);

        wp.click(R.id.btn_send);
        // A click with the e-mail field still empty must leave the dialog open; only the second
        // click, after the address is set, may close it.
        assertTrue("an empty e-mail is refused", dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.email)).setText("user@home.example");
        wp.click(R.id.btn_send);
        assertFalse(dialog.isShowing());

        // The error-screen route is checked against a different recipient than the crash and
        // unlock-code routes, so the recipient also shows which route produced the mail.
        List<String> parts = received("support@mailer.example");
        assertTrue(parts.get(0), parts.get(0).contains("user@home.example"));
        wp.until(() -> host.current().getString(R.string.send_to_support_completed)
                .equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    @Test
    public void crashDateMailsTheDataAtTheNextStartAndIsCleared() throws Exception {
        BaseModule base = new BaseModule(App.getInstance().getController());
        // What App.uncaughtException records.
        base.setLastCrashedDate(Date.today());
        host.launch();

        received("notify@support.example");
        // Read only after received has returned, so the date must be gone once the mail has
        // arrived.
        assertNull(base.getLastCrashedDate());
    }

    @Test
    public void unlockCodeDb876sMailsTheData() throws Exception {
        wp.pass(1000);
        // After a second of start-up, OK is pressed on the dialog in front before the settings
        // menu is opened.
        wp.click(R.id.btn_ok);
        wp.menu(R.id.menu_item_app_settings);
        wp.until(() -> host.current() instanceof SettingsActivity, 20000);
        // The toolbar action named by this key opens the unlock-code dialog, which the next line
        // checks.
        wp.toolbar(null, "private.ToolbarAction.ADD_IN");
        assertTrue(String.valueOf(wp.dialog()), wp.dialog() instanceof EnterUnlockCodeDialog);
        ((EditText) wp.dialog().findViewById(R.id.code)).setText("db876s");
        wp.click(R.id.btn_ok);

        received("dev@support.example");
    }
}
