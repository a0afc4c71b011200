/*
 * Drives the running app through its UI with WorkplaceDriver and then checks what the repository
 * holds. The first test opens a cost's edit dialog, sets its calendar to repeat every day and end
 * after 40 times, and saves. It then polls the calendars of the cost's person costs until one with
 * that rule appears, and checks the calendar it replaced and its 40 events. The second test opens
 * the list of planned events from the menu and polls until the first income's name and a 50000
 * amount share one row. Each wait goes through wp.until with a timeout in milliseconds, because
 * results show up some time after the action that causes them.
 */
package com.meldeza.pf.app.calendar;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.activity.app.calendar.CalendarEventsListActivity;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.CalendarModule;
import com.meldeza.pf.data.controller.modules.CostModule;
import com.meldeza.pf.data.controller.modules.IncomeModule;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.dialogs.calendar.CalendarEndDateDialog;
import com.meldeza.pf.dialogs.calendar.ComplexCalendarDialog;
import com.meldeza.pf.dialogs.edit.cost.CostEditDialog;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.ui.widget.calendar.CalendarRepeatsDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Planning payments with a calendar from an item's edit dialog, and the calendar of planned
 * events opened from the drawer, on a set-up install (whose wizard planned each item monthly).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarPlanTest {
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    /**
     * Set anew by start() for each test. wp performs the taps, long presses, typing and waits on
     * host's screens. controller is the one App.getInstance() holds, and every module and
     * repository() below is built on it.
     */
    private Host host;
    private WorkplaceDriver wp;
    private MainContentController controller;

    @Before
    public void start() {
        host = app.host();
        wp = new WorkplaceDriver(host);
        controller = App.getInstance().getController();
    }

    /**
     * Builds a throwaway anonymous AbsPlugin on the controller only to reach the inherited
     * mContentControllerParams and return its repository. Each call builds a new plugin.
     */
    private IRepository repository() {
        return new AbsPlugin(controller) {
            IRepository get() {
                return mContentControllerParams.getRepository();
            }
        }.get();
    }

    /**
     * Asks a new CalendarModule for the person cost's current calendars and turns the result into
     * a plain list. The polls below call this again on each try.
     */
    private List<Calendar> calendars(PersonCost personCost) {
        return WorkplaceDriver.list(new CalendarModule(controller).getActualItemCalendars(personCost));
    }

    /**
     * Cost edit dialog → calendar switch on → repeats: every day (ComplexCalendarDialog) → end:
     * after 40 times (CalendarEndDateDialog, CalendarRepeatsDialog) → save: the old monthly
     * calendar is closed and the new one has its 40 daily events, this month's stored at once and
     * the next month's through the background service's queue.
     */
    @Test
    public void costPlannedEveryDayForFortyTimes() {
        // Picks the first cost group, the first cost in it that is active today, and that cost's
        // active person costs. The UI steps below tap exactly these ids.
        CostModule costs = new CostModule(controller);
        CostGroup group = WorkplaceDriver.get(costs.getCostViewModel()).getCostGroups().get(0);
        Cost cost = WorkplaceDriver.list(costs.getActiveCostByCostGroup(group.getId(), Date.today())).get(0);
        List<PersonCost> personCosts = WorkplaceDriver.list(costs.getActivePersonCosts(cost.getId()));
        // Calendars as they were before the edit; after the save, the closed calendar must be
        // found among them.
        List<Calendar> before = new ArrayList<>();
        personCosts.forEach(pc -> before.addAll(calendars(pc)));

        wp.open(R.id.btn_costs);
        wp.until(() -> wp.costCell(group.getId()) != null, 10000);
        wp.tap(wp.costCell(group.getId()).findViewById(R.id.icon));
        wp.until(() -> wp.costCell(cost.getId()) != null, 10000);
        // The group must be expanded by the tap above before the cost's cell exists. A long press
        // on the cost's icon brings up the actions that hold btn_edit.
        wp.longPress(wp.costCell(cost.getId()).findViewById(R.id.icon));
        wp.click(R.id.btn_edit);
        wp.until(() -> wp.dialog() instanceof CostEditDialog, 10000);
        CostEditDialog editor = (CostEditDialog) wp.dialog();
        View amountPerMonth = editor.findViewById(R.id.amount_per_month_layout);
        wp.until(amountPerMonth::isShown, 10000);

        editor.findViewById(R.id.config_calendar).performClick();
        wp.pass(1000);
        editor.findViewById(R.id.calendar_repeats_layout).performClick();
        wp.until(() -> wp.dialog() instanceof ComplexCalendarDialog && wp.dialog().isShowing(), 10000);
        // The weekly choice is clicked before set_everyday, then btn_complete. The wait for the
        // dialog to close comes before the repeats text is read.
        wp.click(R.id.everyweek_calendar);
        wp.click(R.id.set_everyday);
        wp.click(R.id.btn_complete);
        wp.until(() -> !wp.dialog().isShowing(), 10000);
        assertEquals(editor.getContext().getString(R.string.calendar_every_day),
                ((TextView) editor.findViewById(R.id.calendar_repeats)).getText().toString());

        editor.findViewById(R.id.calendar_end_date_layout).performClick();
        wp.until(() -> wp.dialog() instanceof CalendarEndDateDialog && wp.dialog().isShowing(), 10000);
        // row2 of the end-date dialog opens CalendarRepeatsDialog, where the typed 40 becomes the
        // number of repeats.
        wp.click(R.id.row2);
        wp.until(() -> wp.dialog() instanceof CalendarRepeatsDialog && wp.dialog().isShowing(), 10000);
        wp.type("40");
        wp.click(R.id.btn_ok);
        wp.until(() -> editor.getContext().getString(R.string.calendar_view_end_times, 40)
                .contentEquals(((TextView) editor.findViewById(R.id.calendar_end_date)).getText()), 10000);
        wp.toolbar(editor, "Public.ToolbarAction.Save");
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand out the match. If several calendars match, the last one found wins.
        Calendar[] planned = new Calendar[1];
        wp.until(() -> {
            for (PersonCost pc : personCosts) {
                for (Calendar c : calendars(pc)) {
                    if (c.getCalendarType() == Calendar.EVERY_DAY && c.getRepeats() == 40) {
                        planned[0] = c;
                    }
                }
            }
            return planned[0] != null;
        }, 20000);
        // The new calendar points back to the one it replaced. That calendar must come from the
        // snapshot and now be complete.
        assertNotNull(planned[0].getPrevCalendarId());
        Calendar old = repository().getCalendar(planned[0].getPrevCalendarId());
        assertTrue(before.stream().anyMatch(c -> c.getId().equals(old.getId())));
        assertTrue(old.isComplete());
        // This is the longest wait of the test, since the calendar is found before all of its
        // events are stored.
        wp.until(() -> repository().getCalendarEvents(planned[0].getId()).size() == 40, 30000);
        List<Event> events = repository().getCalendarEvents(planned[0].getId());
        // The events are sorted by date rather than taken in repository order. With 40 daily
        // repeats, indexes run 0 to 39, so the last event is start.next(39), 39 days after the
        // first.
        events.sort(Event.orderByDate);
        assertEquals(planned[0].getStartDate(), events.get(0).getDate());
        assertEquals(planned[0].getStartDate().next(39), events.get(39).getDate());
    }

    @Test
    public void calendarOfPlannedEventsShowsTheMonthsEventsWithAmounts() {
        Income income = WorkplaceDriver.get(new IncomeModule(controller).getIncomeViewModel()).getIncomes().get(0);
        wp.menu(R.id.menu_item_calendar_events);
        wp.until(() -> host.current() instanceof CalendarEventsListActivity, 20000);
        Activity screen = host.current();
        String amount = FormatHelper.get("BaseCurrencyFormat").format(new BigDecimal("50000"));
        wp.until(() -> {
            View name = WorkplaceDriver.find(screen.getWindow().getDecorView(), v -> v instanceof TextView
                    && v.isShown() && income.getDisplayName().contentEquals(((TextView) v).getText()));
            if (name == null) {
                return false;
            }
            // Three parents up from the name view is taken as the row, and the amount is searched
            // for only inside it, so a 50000 in another row does not count. A change in how deeply
            // the row layout nests the name moves this walk.
            View row = (View) name.getParent().getParent().getParent();
            return WorkplaceDriver.find(row, v -> v instanceof TextView
                    && amount.contentEquals(((TextView) v).getText())) != null;
        }, 20000);
    }
}
