package com.meldeza.pf.data.controller.plugins;

import android.os.Looper;

import com.meldeza.pf.App;
import com.meldeza.pf.Driver;
import com.meldeza.pf.Host;
import com.meldeza.pf.activity.setup.SimpleSetupActivity;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.stub.web.WebStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The setup wizard's rules: the persons each budget type presets, and the cost plans made from
 * the monthly income. Run on the app as started, at the wizard.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigBudgetPluginTest {

    private WebStub web;
    private Host host;
    private Driver driver;
    private MainContentController controller;
    private IRepository repository;
    private ConfigBudgetPlugin plugin;

    @Before
    public void start() throws Exception {
        web = WebStub.start(8585, new File("stubs/data"));
        host = new Host();
        driver = new Driver(host);
        host.launch();
        host.waitFor(() -> host.current() instanceof SimpleSetupActivity, 60000);
        controller = App.getInstance().getController();
        plugin = new ConfigBudgetPlugin(controller);
        repository = new AbsPlugin(controller) {
            IRepository repository() {
                return mContentControllerParams.getRepository();
            }
        }.repository();
    }

    @After
    public void stop() throws Exception {
        host.close();
        web.stop();
    }

    @Test
    public void eachBudgetTypePresetsItsPersons() {
        int[][] cases = {
                // role, subtype, then the roles of the persons it presets, in their order
                {2, -1, 2, 21},              // single man: himself and a girlfriend
                {3, -1, 3, 22},              // single woman: herself and a boyfriend
                {4, -1, 4, 22, 21},          // couple
                {1, 101, 1, 23, 24},         // family: husband and wife
                {1, 102, 1, 11, 12, 13},     // with a son
                {1, 103, 1, 11, 12, 14},     // with a daughter
                {1, 104, 1, 11, 12, 13, 14}, // with a son and a daughter
                {1, 105, 1, 11, 12, 13, 13}, // with two sons
                {1, 106, 1, 11, 12, 14, 14}, // with two daughters
                {1, 199, 1, 11, 12},         // the family adds the rest itself
        };
        for (int[] c : cases) {
            List<Integer> expected = new ArrayList<>();
            for (int i = 2; i < c.length; i++) {
                expected.add(c[i]);
            }
            repository.setBooleanParameter("SETTINGS_COMPLETE", true);
            plugin.cfgPersonListByBudget(c[0], c[1]);
            waitFor(() -> roles().equals(expected));
            assertFalse(repository.getBooleanParameter("SETTINGS_COMPLETE"));
            // the first is the budget's head, and it alone
            List<Person> persons = sorted();
            for (int i = 0; i < persons.size(); i++) {
                assertEquals(Arrays.toString(c), i == 0, persons.get(i).isHead());
            }
        }
    }

    @Test
    public void costPlansShareTheMonthlyIncome() {
        controller.setDefaultCurrency(Currency.RUB);
        plugin.cfgPersonListByBudget(2, -1);
        waitFor(() -> roles().equals(Arrays.asList(2, 21)));

        plugin.cfgSimpleConfig(new BigDecimal(100000));
        waitFor(this::setupComplete);

        // the income, monthly, with the amount given
        List<Income> incomes = repository.getIncomes();
        assertEquals(1, incomes.size());
        List<Calendar> incomeCalendars = repository.getActiveCalendarsForItem(incomes.get(0).getItemType(), incomes.get(0).getId());
        assertEquals(1, incomeCalendars.size());
        assertAmount(100000, incomeCalendars.get(0).getMonthBudgetAmount().getAmount());

        // each planned cost is a share of it, owned by the head; 95% is planned in all
        Person head = repository.getHeadPerson();
        BigDecimal planned = BigDecimal.ZERO;
        for (PersonCost plan : repository.getPersonCosts()) {
            assertEquals(head.getId(), plan.getOwnerId());
            List<Calendar> calendars = repository.getActiveCalendarsForItem(plan.getItemType(), plan.getId());
            assertEquals(1, calendars.size());
            planned = planned.add(calendars.get(0).getMonthBudgetAmount().getAmount());
        }
        assertAmount(95000, planned);
        assertAmount(25000, plan(CostHelper.COST_PRODUCTS_ID));
        assertAmount(5000, plan(CostHelper.COST_LUNCH_ID));
    }

    @Test
    public void noIncomeGivesCostsWithoutPlans() {
        controller.setDefaultCurrency(Currency.RUB);
        plugin.cfgPersonListByBudget(3, -1);
        waitFor(() -> roles().equals(Arrays.asList(3, 22)));

        plugin.cfgSimpleConfig(BigDecimal.ZERO);
        waitFor(this::setupComplete);

        assertFalse(repository.getCostGroups().isEmpty());
        assertFalse(repository.getCosts().isEmpty());
        assertTrue(repository.getPersonCosts().isEmpty());
        Income income = repository.getIncomes().get(0);
        assertAmount(0, repository.getActiveCalendarsForItem(income.getItemType(), income.getId()).get(0).getMonthBudgetAmount().getAmount());
    }

    /**
     * Read straight from the repository: controller.isBaseSetupComplete() writes a false it reads
     * back, which can undo the plugin's true written meanwhile on its thread.
     */
    private boolean setupComplete() {
        return repository.getBooleanParameter("SETTINGS_COMPLETE");
    }

    private BigDecimal plan(String costElementId) {
        for (Cost cost : repository.getCosts()) {
            if (cost.getElementId().toString().equals(costElementId)) {
                List<PersonCost> plans = repository.getPersonCostsByCostId(cost.getId());
                assertEquals(1, plans.size());
                return repository.getActiveCalendarsForItem(plans.get(0).getItemType(), plans.get(0).getId()).get(0).getMonthBudgetAmount().getAmount();
            }
        }
        throw new AssertionError("no cost " + costElementId);
    }

    private static void assertAmount(long expected, BigDecimal actual) {
        assertEquals(expected + " vs " + actual, 0, BigDecimal.valueOf(expected).compareTo(actual));
    }

    private List<Person> sorted() {
        List<Person> persons = repository.getPersons();
        Collections.sort(persons, Person.orderBySort1);
        return persons;
    }

    private List<Integer> roles() {
        List<Integer> roles = new ArrayList<>();
        for (Person person : sorted()) {
            roles.add(person.getRoleId());
        }
        return roles;
    }

    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // the main looper only: the wizard, still open, would open the main screen at the end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
