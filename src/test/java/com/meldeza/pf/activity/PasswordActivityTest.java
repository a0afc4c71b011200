/*
 * Checks the PIN screen shown at launch for an install marked set up with the PIN 2580. Before the
 * launch a web stub is started, and the settings flag and the PIN are written through the
 * repository and SecurityPlugin. The driver holds back MainActivity, so a right PIN shows up as a
 * start request before the main screen runs. Digits are entered by touching the screen's key
 * buttons, and the host and the stub are stopped after each test.
 */
package com.meldeza.pf.activity;

import android.content.Intent;

import com.meldeza.pf.App;
import com.meldeza.pf.Driver;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.SecurityPlugin;
import com.meldeza.pf.ui.widget.edit.PinCodeEditText;
import com.meldeza.stub.web.WebStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PIN check at start: an app that is set up and has a PIN asks for it before the main
 * screen. The PIN is typed on the screen's own keyboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PasswordActivityTest {

    private WebStub web;
    private Host host;
    private Driver driver;
    private PasswordActivity screen;

    @Before
    public void start() throws Exception {
        web = WebStub.start(8585, new File("stubs/data"));
        // an install that went through setup and then set a PIN
        MainContentController controller = App.getInstance().getController();
        // Sets SETTINGS_COMPLETE directly in the repository through an anonymous plugin, so the
        // launch skips setup without running it.
        new AbsPlugin(controller) {
            void setupDone() {
                mContentControllerParams.getRepository().setBooleanParameter("SETTINGS_COMPLETE", true);
            }
        }.setupDone();
        new SecurityPlugin(controller).setUserPwd("2580");

        host = new Host();
        driver = new Driver(host);
        // held back until the check's answer is seen
        driver.holdBack(MainActivity.class);
        host.launch();
        driver.waitFor(() -> host.current() instanceof PasswordActivity);
        screen = (PasswordActivity) host.current();
    }

    @After
    public void stop() throws Exception {
        host.close();
        web.stop();
    }

    @Test
    public void rightPinOpensMainActivity() {
        // Touching 2, 5, 8 and 0 enters the PIN set in start; a match requests MainActivity with
        // CLEAR_TASK, so the PIN screen is cleared from the task.
        type(R.id.btn2, R.id.btn5, R.id.btn8, R.id.btn0);
        assertTrue(Driver.opening(MainActivity.class));
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Releasing the hold lets the held start go through, and the wait confirms the main screen
        // opens.
        driver.holdBack(null);
        driver.waitFor(() -> host.current() instanceof MainActivity);
    }

    @Test
    public void wrongPinIsRefusedAndThreeEndTheCheck() {
        PinCodeEditText field = screen.findViewById(R.id.text);

        // 1234 does not match: the screen shows the incorrect-PIN toast, clears the field and
        // stays open.
        type(R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4);
        assertEquals(screen.getString(R.string.pwd_incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals("", field.getValue());
        assertFalse(screen.isFinishing());
        assertFalse(Driver.opening(MainActivity.class));

        // A second wrong PIN still keeps the screen; a third, 2588, finishes it without starting
        // the main screen.
        type(R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4);
        assertFalse(screen.isFinishing());
        type(R.id.btn2, R.id.btn5, R.id.btn8, R.id.btn8);
        // back to the start screen, which asks again
        assertTrue(screen.isFinishing());
        assertFalse(Driver.opening(MainActivity.class));
    }

    private void type(int... keys) {
        for (int key : keys) {
            driver.touch(screen.findViewById(key));
        }
    }
}
