package com.meldeza.pf;

import com.meldeza.pf.activity.MainActivity;
import com.meldeza.pf.activity.setup.SimpleSetupActivity;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.controller.plugins.ConfigBudgetPlugin;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.stub.web.WebStub;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * A set-up install, made as the app makes one: a first start lets init create the database and
 * route to the setup wizard; the wizard's steps then run through the app's ConfigBudgetPlugin
 * (currency, the single man's budget and its persons, named as on the wizard's persons page, their
 * accounts, the simple configuration with a monthly income); a second start then opens the main
 * screen.
 */
public final class SetUpInstall {
    /** The names given to the persons of the budget, in their order. */
    public static final String[] NAMES = {"Alex", "Kim", "Sam", "Robin", "Max", "Lee"};

    private SetUpInstall() {
    }

    /**
     * Starts the app's web server stand-in, waiting while another run on this machine holds its
     * port, and points the SMS template download at it.
     */
    public static WebStub startWeb() throws Exception {
        return startWeb(new File("stubs/data"));
    }

    /** The same, answering from the given data folder. */
    public static WebStub startWeb(File data) throws Exception {
        return startWeb(data, null);
    }

    /** The same, keeping what it receives in the given inbox folder (null: the stand-in's own). */
    public static WebStub startWeb(File data, File inbox) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (true) {
            try {
                WebStub web = inbox == null ? WebStub.start(8585, data) : WebStub.start(8585, data, inbox);
                BuildSettings.BANK_SMS_XML_DOWNLOAD_URL = web.getSmsTemplateUrl();
                return web;
            } catch (IllegalStateException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Sets up the install and starts the app again; returns the host with MainActivity in front. */
    public static Host launch() {
        Host host = new Host();
        host.launch();
        host.waitFor(() -> host.current() instanceof SimpleSetupActivity, 60000);
        host.current().finish();
        host.settle(300, 10000);

        MainContentController controller = App.getInstance().getController();
        List<String> events = new CopyOnWriteArrayList<>();
        Subscription bus = AppBus.subscribe(event -> events.add(event.getEvent()));
        try {
            controller.setDefaultCurrency(1);
            SettingsModule settings = new SettingsModule(controller);
            settings.setBudgetType(2);
            settings.setBudgetSubType(-1);
            ConfigBudgetPlugin plugin = new ConfigBudgetPlugin(controller);
            plugin.cfgPersonListByBudget(2, -1);
            host.waitFor(() -> events.contains("StartSetup.PersonConfigured"), 30000);
            // The wizard's persons page asks a name for each person.
            List<Person> persons = controller.getPersons().toList()
                    .subscribeOn(Schedulers.newThread()).toBlocking().single();
            for (int i = 0; i < persons.size(); i++) {
                persons.get(i).setName(NAMES[i]);
                controller.updPerson(persons.get(i));
            }
            host.waitFor(() -> controller.getPersons().filter(p -> p.getName().isEmpty()).count()
                    .subscribeOn(Schedulers.newThread()).toBlocking().single() == 0, 30000);
            plugin.cfgPersonAccounts();
            host.waitFor(() -> events.contains("StartSetup.AccountConfigured"), 30000);
            plugin.cfgSimpleConfig(new BigDecimal("50000"));
            host.waitFor(() -> events.contains("StartSetup.CostConfigured"), 60000);
        } finally {
            bus.unsubscribe();
        }

        host.launch();
        host.waitFor(() -> host.current() instanceof MainActivity, 60000);
        host.settle(500, 30000);
        return host;
    }

    /**
     * A test's set-up install, with the web server stand-in: started before each test, ended
     * after it (the app's screens and services, then the stand-in).
     */
    public static final class Running extends ExternalResource {
        private final File webData;
        private WebStub web;
        private Host host;

        public Running() {
            this(new File("stubs/data"));
        }

        /** With the web server stand-in answering from the given data folder. */
        public Running(File webData) {
            this.webData = webData;
        }

        @Override
        protected void before() throws Throwable {
            web = startWeb(webData);
            host = launch();
        }

        @Override
        protected void after() {
            if (host != null) {
                host.close();
            }
            if (web != null) {
                try {
                    web.stop();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        /** The host, with MainActivity in front when the test starts. */
        public Host host() {
            return host;
        }
    }
}
