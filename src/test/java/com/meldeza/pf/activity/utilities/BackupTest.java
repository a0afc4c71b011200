/*
 * Drives the backup screen against a local backup server whose per-account folders hold the zip
 * archives. It covers listing after sign-in, creating, restoring and deleting archives, the setup
 * wizard's restore, the daily auto-backup alarm and two failure cases. Before each test the server
 * is started in a fresh temporary folder, the app's backup URL is pointed at it and the signed-in
 * account is set; the server is stopped after each test. Screens are reached through the drawer
 * with the workplace driver, and conditions are polled with timeouts. What the screen shows is
 * read from the list's laid-out child rows.
 */
package com.meldeza.pf.activity.utilities;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.meldeza.pf.App;
import com.meldeza.pf.BuildSettings;
import com.meldeza.pf.Driver;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.SystemParameters;
import com.meldeza.pf.activity.MainActivity;
import com.meldeza.pf.activity.setup.SimpleSetupActivity;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.dialogs.PurgeAllDataDialog;
import com.meldeza.pf.dialogs.manage.DeleteDialog;
import com.meldeza.pf.dialogs.utils.RestoreArchiveDialog;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;
import com.meldeza.pf.recivers.alarms.BackupAlarmReceiver;
import com.meldeza.stub.backup.BackupStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backup screen from the drawer of a set-up install, the setup wizard's restore and the daily
 * auto-backup, against the backup server stand-in (stubs/) holding the signed-in account's zips.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackupTest {
    /**
     * Email set as the signed-in account; server.folder(LOGIN) is where the tests place and check
     * that account's archives.
     */
    private static final String LOGIN = "user@localhost";
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    /**
     * A new directory for each test, used as the server's root, so archives left by one test
     * cannot show up in the next.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private BackupStub server;
    private Host host;
    private WorkplaceDriver wp;

    @Before
    public void start() throws Exception {
        // The server keeps its files under the temporary folder, so tests can look at the
        // account's folder directly on disk.
        server = BackupStub.start(folder.getRoot(), "admin", "<password>");
        // A static field, assigned again in each test so the app's backup calls reach the server
        // started for this run.
        BuildSettings.BACKUP_BASE_URL = server.url();
        // The account is signed in by default, so opening the screen can list archives straight
        // away; the sign-in test changes this to get the sign-in flow.
        GoogleSignIn.accountEmail = LOGIN;
        host = app.host();
        wp = new WorkplaceDriver(host);
    }

    @After
    public void stop() {
        // Runs after every test, including those that already stopped the server to force a
        // failure.
        server.stop();
    }

    @Test
    public void signInListsTheAccountsBackups() throws Exception {
        // An archive is placed straight into the account's folder, so listing is checked without
        // going through create.
        server.folder(LOGIN).mkdirs();
        Files.write(new File(server.folder(LOGIN), "2020-01-01 10.00.00.zip").toPath(), new byte[1234]);
        GoogleSignIn.accountEmail = "";
        wp.pass(1000);
        wp.menu(R.id.menu_item_to_zip_archive);
        // The sign-in request is an activity started for a result outside the app, which the
        // driver reports as opening another app.
        wp.until(Driver::openingOtherApp, 10000);
        Activity backup = host.current();
        ShadowActivity.IntentForResult signIn = shadowOf(backup).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.intent.getAction());
        // Set before the result is delivered, so the screen finds this account when sign-in
        // returns OK.
        GoogleSignIn.accountEmail = LOGIN;
        shadowOf(backup).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        // Listing runs in the background; waits until the one archive placed above is the only
        // row.
        wp.until(() -> rows().size() == 1, 20000);
        assertEquals("2020-01-01 10.00.00.zip", rows().get(0));
        assertTrue(backup.findViewById(R.id.btn_create).isEnabled());
    }

    @Test
    public void createUploadsTheDataAndListsIt() throws Exception {
        open();
        create();
        String name = rows().get(0);
        // The name is the creation date and time, with dots between hours, minutes and seconds;
        // the name itself is the failure message.
        assertTrue(name, name.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d\\.zip"));
        // Exactly one file is on the server, and it is the archive the list shows.
        assertArrayEquals(new String[]{name}, server.folder(LOGIN).list());
        try (ZipFile zip = new ZipFile(new File(server.folder(LOGIN), name))) {
            // The zip must hold the database under the file name the system parameters give.
            assertNotNull(zip.getEntry(SystemParameters.get().getString("DATABASE_FILE")));
        }
    }

    @Test
    public void restoreBringsTheBackedUpDataBack() throws Exception {
        open();
        create();
        // A set-up name is changed after the backup, so the restore is seen to work only if the
        // original names come back.
        rename("Alex", "Changed");
        row(0).performClick();
        wp.until(() -> wp.dialog() instanceof RestoreArchiveDialog && wp.dialog().isShowing(), 10000);
        wp.click(R.id.btn_ok);
        // Waits up to a minute for the main screen to be in front once the archive has been
        // restored.
        wp.until(() -> host.current() instanceof MainActivity, 60000);
        assertSetUpNames();
    }

    @Test
    public void deleteRemovesTheBackup() throws Exception {
        open();
        create();
        String name = rows().get(0);
        // A long click asks to delete, and the dialog text must name the archive.
        row(0).performLongClick();
        wp.until(() -> wp.dialog() instanceof DeleteDialog && wp.dialog().isShowing(), 10000);
        TextView text = wp.dialog().findViewById(R.id.text1);
        assertTrue(text.getText().toString().contains(name));
        wp.click(R.id.btn_delete);
        wp.until(() -> rows().isEmpty(), 20000);
        // The archive is gone from the server as well, not just from the list.
        assertEquals(0, server.folder(LOGIN).list().length);
    }

    @Test
    public void wizardRestoreBringsABackupsDataIn() throws Exception {
        open();
        create();
        host.back();
        wp.until(() -> host.current() instanceof MainActivity, 10000);
        wp.menu(R.id.menu_item_purge_all_data);
        wp.until(() -> wp.dialog() instanceof PurgeAllDataDialog, 10000);
        wp.click(R.id.btn_delete);
        // Purging all data takes the install back to the setup wizard, with no persons left.
        wp.until(() -> host.current() instanceof SimpleSetupActivity, 60000);
        assertTrue(names().isEmpty());

        host.current().findViewById(R.id.btn_restore_from_archive).performClick();
        // The wizard opens the same backup screen, and the archive created earlier is its single
        // row.
        wp.until(() -> host.current() instanceof BackupActivity && rows().size() == 1, 20000);
        // Opened from the wizard, the screen only restores: create and the auto-backup controls
        // are hidden.
        assertFalse(host.current().findViewById(R.id.btn_create).isShown());
        assertFalse(host.current().findViewById(R.id.backup_auto_layout).isShown());
        row(0).performClick();
        wp.until(() -> wp.dialog() instanceof RestoreArchiveDialog && wp.dialog().isShowing(), 10000);
        wp.click(R.id.btn_ok);
        wp.until(() -> host.current() instanceof MainActivity, 60000);
        assertSetUpNames();
    }

    @Test
    public void autoBackupAlarmMakesABackupAndBootSetsItAgain() throws Exception {
        open();
        host.current().findViewById(R.id.sw_auto_backup).performClick();
        wp.pass(500);
        assertTrue(new SettingsModule(App.getInstance().getController()).isAutoBackupEnabled());
        AlarmManager manager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = backupAlarm(manager);
        // A wake-up alarm repeating every day, first due at hour 20 local time.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));

        // Broadcasting the alarm's own saved intent runs the backup now, as the alarm would when
        // it fires.
        host.broadcast(shadowOf(alarm.operation).getSavedIntent());
        // The account folder may not exist before the first upload, and list() gives null for a
        // missing directory, so the directory check comes first.
        wp.until(() -> server.folder(LOGIN).isDirectory() && server.folder(LOGIN).list().length == 1, 30000);

        // Cancelled first, so the check below passes only if the boot receiver schedules the alarm
        // again.
        manager.cancel(alarm.operation);
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        wp.pass(500);
        assertEquals(AlarmManager.INTERVAL_DAY, backupAlarm(manager).getIntervalMs());
    }

    @Test
    public void failedListingLeavesTheListEmptyAndCreateOn() throws Exception {
        // Stopped before the screen opens, so the listing request fails.
        server.stop();
        wp.pass(1000);
        wp.menu(R.id.menu_item_to_zip_archive);
        wp.until(() -> host.current() instanceof BackupActivity, 10000);
        // A fixed pause rather than a wait, since the check is that nothing appears.
        wp.pass(3000);
        assertTrue(rows().isEmpty());
        // the error goes to the crash reporter only: nothing is told, and an archive can still be created
        assertTrue(host.current().findViewById(R.id.btn_create).isEnabled());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void failedUploadIsToldAndCreateComesBack() throws Exception {
        open();
        // Stopped after the screen has loaded, so only the upload fails.
        server.stop();
        host.current().findViewById(R.id.btn_create).performClick();
        String text = RuntimeEnvironment.getApplication().getString(R.string.system_cant_create_archive);
        wp.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 30000);
        assertTrue(host.current().findViewById(R.id.btn_create).isEnabled());
        assertTrue(rows().isEmpty());
    }

    /**
     * Returns the first scheduled alarm whose pending intent targets BackupAlarmReceiver, and
     * fails the test if none is scheduled.
     */
    private static ShadowAlarmManager.ScheduledAlarm backupAlarm(AlarmManager manager) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (BackupAlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        throw new AssertionError("no backup alarm");
    }

    /**
     * Renames every person with the given name through the controller, then waits until the new
     * name can be read back.
     */
    private void rename(String from, String to) {
        MainContentController controller = App.getInstance().getController();
        for (Person person : WorkplaceDriver.list(controller.getPersons())) {
            if (person.getName().equals(from)) {
                person.setName(to);
                controller.updPerson(person);
            }
        }
        // the controller saves it in the background
        wp.until(() -> names().contains(to), 10000);
    }

    /** The persons are those of the set-up install, by their names. */
    private static void assertSetUpNames() {
        List<String> names = names();
        assertFalse(names.isEmpty());
        // Compares against the first set-up names, as many as are present and in the same order;
        // the line above rejects an empty list.
        assertEquals(Arrays.asList(SetUpInstall.NAMES).subList(0, names.size()), names);
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Person person : WorkplaceDriver.list(App.getInstance().getController().getPersons())) {
            names.add(person.getName());
        }
        return names;
    }

    /**
     * Child views are only the rows now laid out, so position counts from the first visible row.
     */
    private View row(int position) {
        RecyclerView list = host.current().findViewById(R.id.list);
        return list.getChildAt(position);
    }

    private void open() {
        wp.pass(1000);
        wp.menu(R.id.menu_item_to_zip_archive);
        // The screen counts as ready once create is enabled, which the sign-in test shows
        // happening after sign-in.
        wp.until(() -> host.current() instanceof BackupActivity
                && host.current().findViewById(R.id.btn_create).isEnabled(), 20000);
    }

    private void create() {
        // The row count is taken first, so this works whether or not archives are already listed;
        // it then waits for one more row.
        int before = rows().size();
        host.current().findViewById(R.id.btn_create).performClick();
        wp.until(() -> rows().size() == before + 1, 30000);
    }

    /**
     * Names in the rows now laid out, from top to bottom; rows scrolled out of view are not
     * counted.
     */
    private List<String> rows() {
        RecyclerView list = host.current().findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }
}
