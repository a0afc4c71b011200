/*
 * Drives the persons screen of the running app and adds one person through it. Setup opens the
 * screen from the drawer. The test then clicks the add button, picks a role in the role dialog,
 * fills in the name and saves from the toolbar. It checks the result through the app-wide
 * controller's stored persons rather than through the UI. The driver's `until` calls poll a
 * condition with a timeout, and its `pass` calls let queued work run so that asynchronous loads
 * settle.
 */
package com.meldeza.pf.activity.app;

import android.widget.ListView;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.dialogs.person.PersonRoleListDialog;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** The persons screen, opened from the main screen's drawer: a person is added. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PersonsTest {
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    private Host host;
    private WorkplaceDriver wp;
    private MainContentController controller;

    @Before
    public void start() throws Exception {
        host = app.host();
        wp = new WorkplaceDriver(host);
        // The controller is the app-wide one, so persons saved through the UI can be read from it
        // without reopening any screen.
        controller = App.getInstance().getController();
        // The first pause lets the main screen finish starting before the drawer is used; the wait
        // then allows up to 20 seconds for the persons screen to become current.
        wp.pass(1000);
        wp.menu(R.id.menu_item_persons_list);
        wp.until(() -> host.current() instanceof PersonListActivity, 20000);
        wp.pass(1000);
    }

    @Test
    public void addPerson() throws Exception {
        // The count is taken before any click, so the later wait for `before + 1` detects one new
        // stored person whatever the install already holds.
        int before = WorkplaceDriver.list(controller.getPersons()).size();
        host.current().findViewById(R.id.add_person).performClick();
        wp.until(() -> wp.dialog() instanceof PersonRoleListDialog, 10000);
        wp.pass(500);
        ListView roles = wp.dialog().findViewById(R.id.list);
        // The first role row is clicked with its own view, position 0 and its adapter id, the way
        // a tap reports it; which role comes first depends on the install's data.
        roles.performItemClick(roles.getChildAt(0), 0, roles.getItemIdAtPosition(0));
        wp.pass(1000);
        ((TextView) host.current().findViewById(R.id.edit_frame).findViewById(R.id.name)).setText("Robin");
        // The save action is looked up on the toolbar by its text key, with null as the first
        // argument as in the other toolbar calls.
        wp.toolbar(null, "Public.ToolbarAction.Save");
        // Waiting on the stored count rather than on the UI means the test continues only once the
        // save has reached the controller.
        wp.until(() -> WorkplaceDriver.list(controller.getPersons()).size() == before + 1, 10000);
        // Filtering by the exact name makes the assertion fail both when the name was lost and
        // when the person was stored twice.
        List<Person> persons = WorkplaceDriver.list(controller.getPersons().filter(p -> p.getName().equals("Robin")));
        assertEquals(1, persons.size());
    }
}
