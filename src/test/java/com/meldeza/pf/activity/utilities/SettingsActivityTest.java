/*
 * Tests the settings screen reached from the drawer: what each switch stores, the SMS permission
 * request, the daily cost reminder alarm, the PIN dialog and the user id shown. Setup opens the
 * screen once. Helpers flip a switch and let it settle, start the app again from the launcher, and
 * find the reminder through its pending intent and the alarm manager. Some settings take effect
 * only at the next start, so tests restart the app and, when needed, open the settings again.
 */
package com.meldeza.pf.activity.utilities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Switch;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.activity.MainActivity;
import com.meldeza.pf.activity.PasswordActivity;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.controller.plugins.SecurityPlugin;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.dialogs.sequrity.SetPwdDialog;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.recivers.alarms.NotifyReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen (drawer → Settings): its switches, the PIN dialog and the user's id. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsActivityTest {
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    private Host host;
    private WorkplaceDriver wp;
    private MainContentController controller;
    private SettingsModule settings;

    @Before
    public void start() throws Exception {
        host = app.host();
        wp = new WorkplaceDriver(host);
        controller = App.getInstance().getController();
        settings = new SettingsModule(controller);
        openSettings();
    }

    /** Opens the settings from the drawer of the main screen in front. */
    private void openSettings() {
        wp.pass(1000);
        // the trial and help dialogs of the first days
        while (wp.dialog() != null && wp.dialog().isShowing()) {
            wp.dialog().dismiss();
            wp.pass(500);
        }
        wp.menu(R.id.menu_item_app_settings);
        wp.until(() -> host.current() instanceof SettingsActivity, 20000);
        wp.pass(500);
    }

    /**
     * Clicks the switch, then waits briefly so its handler stores the setting before the caller
     * reads it.
     */
    private Switch flip(int switchId) {
        Switch sw = host.current().findViewById(switchId);
        sw.performClick();
        wp.pass(300);
        return sw;
    }

    /** The app starts again (as from the launcher) and its main screen is in front. */
    private void startAgain() {
        // Remembered so the wait needs a new main activity, not the one already in front.
        Activity first = host.current();
        host.launch();
        wp.until(() -> host.current() instanceof MainActivity && host.current() != first, 30000);
    }

    private PendingIntent reminder() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, NotifyReceiver.class).setAction("com.meldeza.REMEMBER_INSERT_COST");
        // FLAG_NO_CREATE returns null when no matching pending intent exists, so this only looks
        // the reminder up and does not create it.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
    }

    /** The reminder's alarms set in the alarm manager. */
    private static List<ShadowAlarmManager.ScheduledAlarm> reminderAlarms() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Matches by action alone; alarms with no operation are skipped.
            if (alarm.operation != null && "com.meldeza.REMEMBER_INSERT_COST".equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found.add(alarm);
            }
        }
        return found;
    }

    @Test
    public void switchesStoreTheirSettingsAndTheUserIdIsShown() {
        Activity screen = host.current();
        TextView userId = screen.findViewById(R.id.userId);
        assertEquals("Id: " + controller.getUserUid(), userId.getText().toString());

        // Showing cents starts off, so one click turns it on.
        assertTrue(flip(R.id.sw_show_cents).isChecked());
        assertTrue(settings.isShowAmountsWithCents());

        // Currency updates start on, so one click turns them off.
        assertFalse(flip(R.id.sw_set_enable_upd_currency_rates).isChecked());
        assertFalse(settings.isEnableUpdateCurrencyRates());

        // A copy-on-write list lets events be added from another thread while the test reads it.
        List<String> events = new CopyOnWriteArrayList<>();
        Subscription bus = AppBus.subscribe(event -> events.add(event.getEvent()));
        try {
            flip(R.id.sw_set_enable_move_icons);
        } finally {
            // Unsubscribed in finally, so the listener does not outlive this step even if the flip
            // throws.
            bus.unsubscribe();
        }
        assertTrue(settings.isEnableSaveTransactByMoveIcon());
        assertTrue(events.contains("UserChangeSaveTranType"));

        // bank SMS parsing asks for the SMS permissions first (the system's screen, which the
        // host does not open); the user grants them
        screen.findViewById(R.id.sw_set_enable_sms_notification).performClick();
        // Runs the click's queued work on the main looper before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertNotNull(request);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(
                Arrays.asList(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)));
        // Still off until the permissions are granted.
        assertFalse(settings.isSmsParserEnable());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The result is delivered by hand, because the system's permission screen is never shown.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertTrue(settings.isSmsParserEnable());
        // Turning it off needs no permission step.
        flip(R.id.sw_set_enable_sms_notification);
        assertFalse(settings.isSmsParserEnable());

        // amounts show their cents from the next start on
        assertEquals("1,235", FormatHelper.get("BaseCurrencyFormat").format(new BigDecimal("1234.56")));
        // Until the restart the formatter still rounds to whole units, so 1234.56 shows as 1,235.
        startAgain();
        assertEquals("1,234.56", FormatHelper.get("BaseCurrencyFormat").format(new BigDecimal("1234.56")));
    }

    @Test
    public void reminderOffCancelsTheAlarmAndOnSetsItAtTheNextStart() {
        // on by default: the main screen set it at its start
        assertTrue(((Switch) host.current().findViewById(R.id.sw_set_enable_notification)).isChecked());
        // Exactly one pending intent and one alarm exist for the reminder.
        assertNotNull(reminder());
        assertEquals(1, reminderAlarms().size());

        flip(R.id.sw_set_enable_notification);
        // Turning it off cancels at once: no pending intent and no alarm are left.
        assertFalse(settings.isEnableNotification());
        assertNull(reminder());
        assertTrue(reminderAlarms().isEmpty());

        startAgain();
        // A restart with the reminder off does not set it again.
        assertNull(reminder());

        openSettings();
        flip(R.id.sw_set_enable_notification);
        assertTrue(settings.isEnableNotification());
        // Turning it back on does not set the alarm until the next start.
        assertNull(reminder());
        startAgain();
        assertNotNull(reminder());
        assertEquals(1, reminderAlarms().size());
        // After the restart the reminder repeats daily.
        assertEquals(AlarmManager.INTERVAL_DAY, reminderAlarms().get(0).interval);
    }

    @Test
    public void pinSetInSettingsIsAskedAtTheNextStart() {
        // Turning the switch on opens the PIN dialog.
        flip(R.id.sw_set_password);
        assertTrue(wp.dialog() instanceof SetPwdDialog);
        wp.type("2580");
        // The PIN is typed twice, and the second entry confirms the first.
        wp.type("2580");
        assertFalse(wp.dialog().isShowing());
        assertTrue(settings.isEnablePwd());
        assertEquals("2580", new SecurityPlugin(controller).getUserPwd());

        host.launch();
        // With a PIN set, the next launch asks for it before the main screen.
        wp.until(() -> host.current() instanceof PasswordActivity, 30000);
    }

    @Test
    public void pinsThatDoNotMatchAreRefusedAndAskedAgain() {
        flip(R.id.sw_set_password);
        // a tap outside does not close it: only Back or a matching PIN does
        wp.dialog().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -50, -50, 0));
        assertTrue(wp.dialog().isShowing());
        wp.type("1234");
        wp.type("4321");
        // PINs that differ are refused with a toast, the dialog stays open and the setting stays
        // off.
        assertEquals(host.current().getString(R.string.pwd_not_same), ShadowToast.getTextOfLatestToast());
        assertTrue(wp.dialog().isShowing());
        assertFalse(settings.isEnablePwd());

        wp.type("1234");
        wp.type("1234");
        assertFalse(wp.dialog().isShowing());
        assertEquals("1234", new SecurityPlugin(controller).getUserPwd());

        // switched off, the PIN is cleared
        assertFalse(flip(R.id.sw_set_password).isChecked());
        // The switch and the setting are both off again.
        assertFalse(settings.isEnablePwd());
    }
}
