package com.meldeza.pf.activity.utilities;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.meldeza.common.base.Date;
import com.meldeza.common.ui.datepicker.CalendarDay;
import com.meldeza.common.ui.datepicker.DatePickerView;
import com.meldeza.pf.App;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.exchanger.IExchanger;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.controller.plugins.InitAppPlugin;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.dialogs.DatePickerDialog;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigDecimal;

import rx.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Currency rates: loaded from the web server stand-in at init (stubs/data/currency-rates.csv; the
 * install's default currency is the US dollar), shown into the default currency on a picked date
 * (drawer → Currency rates), and used by the exchanger's conversions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CurrencyRateActivityTest {
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    private Host host;
    private WorkplaceDriver wp;
    private MainContentController controller;
    private IRepository repository;
    private IExchanger exchanger;

    @Before
    public void start() throws Exception {
        host = app.host();
        wp = new WorkplaceDriver(host);
        controller = App.getInstance().getController();
        new AbsPlugin(controller) {
            {
                repository = mContentControllerParams.getRepository();
                exchanger = mContentControllerParams.getExchanger();
            }
        };
    }

    /** The value shown in the rate list's row of the currency, or null. */
    private String shownRate(int currencyId) {
        RecyclerView list = host.current().findViewById(R.id.list);
        String name = host.current().getString(Currency.get(currencyId).getNameStringId());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.name)).getText())) {
                return ((TextView) row.findViewById(R.id.value)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void ratesFromTheWebServerAreShownForTwoDates() {
        wp.pass(1000);
        wp.click(R.id.btn_ok);
        wp.menu(R.id.menu_item_currency_rates);
        wp.until(() -> host.current() instanceof CurrencyRateActivity, 20000);
        wp.until(() -> shownRate(Currency.EUR) != null, 20000);
        // today: the stand-in's 2025 rows, 106.1028 and 101.6797 roubles
        assertEquals("1.043500", shownRate(Currency.EUR));
        assertEquals("0.006350", shownRate(Currency.JPY));

        wp.toolbar(null, "ToolbarAction.SetDate");
        assertTrue(wp.dialog() instanceof DatePickerDialog);
        DatePickerView picker = wp.dialog().findViewById(R.id.calendar);
        picker.setSelectedDay(new CalendarDay(Date.create(2017, 5, 1)));
        wp.click(R.id.btn_ok);
        // the rates loaded once for 2017-05-01: the stand-in's 2017 rows
        wp.until(() -> "1.052000".equals(shownRate(Currency.EUR)), 20000);
        assertTrue(((TextView) host.current().findViewById(R.id.date)).getText().toString().contains("2017"));
    }

    @Test
    public void conversionUsesTheStoredRateAndOneToOneWithoutOne() {
        // 1000 yen cost 6.3497 dollars; a rate is stored for each currency into the default one
        assertEquals(new BigDecimal("63.50"), exchanger.convert(Date.today(), Currency.JPY, Currency.USD, new BigDecimal("10000")));
        assertEquals(new BigDecimal("104.35"), exchanger.convert(Date.today(), Currency.EUR, Currency.USD, new BigDecimal("100")));
        // the rate of the latest day on or before the date
        assertEquals(new BigDecimal("105.20"), exchanger.convert(Date.create(2018, 3, 1), Currency.EUR, Currency.USD, new BigDecimal("100")));
        // none stored before the first load's day: one to one
        assertEquals(new BigDecimal("100.00"), exchanger.convert(Date.create(2016, 1, 1), Currency.EUR, Currency.USD, new BigDecimal("100")));
    }

    @Test
    public void theDailyUpdateRunsOnlyWhenEnabled() {
        SettingsModule settings = new SettingsModule(controller);
        Date yesterday = Date.today().next(-1);
        repository.setDateParameter("UPDATE_CURRENCY", yesterday);

        settings.setEnableUpdateCurrencyRates(false);
        init();
        assertEquals(yesterday, repository.getDateParameter("UPDATE_CURRENCY"));

        settings.setEnableUpdateCurrencyRates(true);
        init();
        assertTrue(repository.getDateParameter("UPDATE_CURRENCY").after(yesterday));
    }

    /** The app's init, as the init service runs it at a start. */
    private void init() {
        new InitAppPlugin(controller).init().subscribeOn(Schedulers.newThread()).toBlocking().lastOrDefault(null);
    }
}
