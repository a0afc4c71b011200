/*
 * Tests the launch path from InitializeActivity: a fresh install runs init and lands on setup, a
 * completed setup goes to the main screen or, with a PIN, to the password check, and an init left
 * in the failed state shows an error screen whose unlock dialog decides whether init runs again.
 * Before each test a web stub is started on port 8585 with files from stubs/data and a new Host is
 * made; the stub is stopped afterwards. Tests reach later states by running a first launch and
 * then setting flags through the app's own modules and plugins. Waits poll for up to TIMEOUT.
 */
package com.meldeza.pf.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SystemParameters;
import com.meldeza.pf.activity.setup.SimpleSetupActivity;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.controller.plugins.SecurityPlugin;
import com.meldeza.pf.dialogs.utils.EnterUnlockCodeDialog;
import com.meldeza.stub.web.WebStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start path: init and its routing, and the error mode with its unlock code. */
@RunWith(RobolectricTestRunner.class)
public class InitializeActivityTest {
    /**
     * One minute in milliseconds, shared by host.waitFor and nextStartedActivity.
     */
    private static final long TIMEOUT = 60000;

    private WebStub web;
    private Host host;

    @Before
    public void setUp() throws Exception {
        web = WebStub.start(8585, new File("stubs/data"));
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        // The null check covers setUp failing before the stub started, so tearDown does not hide
        // that first error behind a NullPointerException.
        if (web != null) {
            web.stop();
        }
    }

    @Test
    public void freshInstallRunsInitAndGoesToSetup() {
        Activity init = host.launch();
        assertTrue(init instanceof InitializeActivity);

        host.waitFor(() -> host.current() instanceof SimpleSetupActivity, TIMEOUT);

        // The progress text and buttons are read from the init activity after setup has taken
        // over, so they show the last state init reached.
        TextView progress = init.findViewById(R.id.progress_text);
        assertEquals(init.getString(R.string.system_application_config), progress.getText().toString());
        assertEquals(View.GONE, init.findViewById(R.id.btn_send_support).getVisibility());
        assertEquals(View.GONE, init.findViewById(R.id.btn_unlock).getVisibility());
        // 1 is the status a completed init leaves; the unlock test expects the same value after
        // init runs again.
        assertEquals(1, App.getInstance().getInitServiceStatus());
        // Reads the database file on disk, so the test proves the schema was created and not only
        // that init reported success.
        Set<String> tables = tables();
        assertTrue(tables.toString(), tables.contains("Parameters"));
        assertTrue(tables.toString(), tables.contains("Transactions"));
        assertTrue(tables.toString(), tables.contains("system_parameters"));
    }

    @Test
    public void completedSetupGoesToMainScreen() throws Exception {
        firstLaunch();
        // Marking setup done after a full first launch turns the next launch into the
        // returning-user path.
        new SettingsModule(App.getInstance().getController()).setSettingsCompleted(true);

        host.launch();
        // MainActivity itself can't start yet (its layout lacks main_fragment): the test checks
        // the intent InitializeActivity sends.
        Intent main = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The mask keeps only these two bits, so extra flags on the intent pass, but a missing
        // CLEAR_TASK or NEW_TASK fails.
        int clearTask = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(clearTask, main.getFlags() & clearTask);

        AlarmManager alarms = (AlarmManager) App.getInstance().getSystemService(Context.ALARM_SERVICE);
        // The returning-user path also schedules an alarm; only that one is pending is checked,
        // not its time.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void completedSetupWithPinGoesToPasswordCheck() {
        firstLaunch();
        new SettingsModule(App.getInstance().getController()).setSettingsCompleted(true);
        new SecurityPlugin(App.getInstance().getController()).setUserPwd("1234");

        host.launch();
        // With a PIN set, the same launch stops at PasswordActivity instead of the main screen.
        host.waitFor(() -> host.current() instanceof PasswordActivity, TIMEOUT);
    }

    @Test
    public void wrongUnlockCodeKeepsErrorScreen() {
        Activity init = errorScreen();

        enterUnlockCode(init, "wrong1");
        host.step();

        // A wrong code keeps status 9 and leaves the same unfinished init activity on screen.
        assertEquals(9, App.getInstance().getInitServiceStatus());
        assertSame(init, host.current());
        assertFalse(init.isFinishing());
    }

    @Test
    public void unlockCodeLeavesErrorModeAndRunsInitAgain() {
        Activity init = errorScreen();

        // An accepted code resets the status; the activity finishes and starts a fresh
        // InitializeActivity, which runs init through to setup.
        enterUnlockCode(init, "skm478ab");

        assertEquals(1, App.getInstance().getInitServiceStatus());
        assertTrue(init.isFinishing());
        assertEquals(InitializeActivity.class.getName(),
                shadowOf(App.getInstance()).peekNextStartedActivity().getComponent().getClassName());
        host.waitFor(() -> host.current() instanceof SimpleSetupActivity, TIMEOUT);
    }

    /** Runs a fresh install's first start up to the setup screen. */
    private void firstLaunch() {
        host.launch();
        host.waitFor(() -> host.current() instanceof SimpleSetupActivity, TIMEOUT);
    }

    /** Idles the main looper, without following started activities, until one is started. */
    private static Intent nextStartedActivity() throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        Intent intent;
        // peek leaves the intent queued, so the caller's assertions still see it; only the main
        // looper is idled, so the host never tries to bring up MainActivity.
        while ((intent = shadowOf(App.getInstance()).peekNextStartedActivity()) == null) {
            assertTrue("no activity started", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return intent;
    }

    /** Starts with the init status the service leaves after a failed init. */
    private Activity errorScreen() {
        // The status is set before launch so the activity opens straight in error mode; one step
        // lets it show the support and unlock buttons.
        App.getInstance().setInitServiceStatus(9);
        Activity init = host.launch();
        host.step();
        assertEquals(View.VISIBLE, init.findViewById(R.id.btn_send_support).getVisibility());
        assertEquals(View.VISIBLE, init.findViewById(R.id.btn_unlock).getVisibility());
        return init;
    }

    private void enterUnlockCode(Activity init, String code) {
        init.findViewById(R.id.btn_unlock).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's string form is the failure message, so a wrong or missing dialog shows what
        // was found.
        assertTrue(String.valueOf(dialog), dialog instanceof EnterUnlockCodeDialog);
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.code)).setText(code);
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
        // OK closes the dialog whether the code is right or wrong; the outcome shows only in the
        // status and the activity.
        assertFalse(dialog.isShowing());
    }

    /** Lets UI.btnClick's delayed job and its click lock run out. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static Set<String> tables() {
        SystemParameters sp = SystemParameters.get();
        // The path is built from the same system parameters the app uses, so the test reads the
        // file init wrote.
        File file = new File(sp.getString("DATABASE_FOLDER"), sp.getString("DATABASE_FILE"));
        Set<String> names = new HashSet<>();
        // Opened read-only, and closed with its cursor by try-with-resources when the scan ends or
        // fails.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select name from sqlite_master where type = 'table'", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }
}
