package com.meldeza.pf.recivers;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.meldeza.pf.App;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.Host;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.activity.finance.SmsListActivity;
import com.meldeza.pf.app.bank.BankSmsEntry;
import com.meldeza.pf.data.controller.plugins.SmsFinancePlugin;
import com.meldeza.pf.data.models.banksms.BankSmsRow;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;
import com.meldeza.stub.sms.SmsStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.math.BigDecimal;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bank SMS arrive on a set-up install: each is put in the phone's inbox and broadcast; with SMS
 * parsing on, the app's SmsReceiver stores the banks' SMS, parsed, and posts the notification.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SmsReceiverTest {
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();

    @Test
    public void bankSmsOfEachBankIsParsedAndNotified() throws Exception {
        Host host = app.host();
        Application context = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(SmsStore.class).create("sms");
        SmsFinancePlugin plugin = new SmsFinancePlugin(App.getInstance().getController());
        // parsing not switched on yet: the broadcast is ignored
        receive(host, plugin, "900", "VISA1234 21.05.18 14:35 покупка 350р PYATEROCHKA Баланс: 12345.67р", 0);
        // as the settings switch stores it; the day's inbox is read, the unknown sender's SMS not taken
        new AppPreferences(context).setSmsParserEnable(1);
        receive(host, plugin, "+79990001122", "Покупка 100 р. Магазин", 1);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notification = notifications.getNotification(202);
        assertNotNull(notification);
        assertTrue(shadowOf(notification).getContentText().toString().contains("350"));
        receive(host, plugin, "Tinkoff", "Пополнение, карта *5678. 5000 RUB. Доступно 17345.67 RUB", 2);
        receive(host, plugin, "Alfa-Bank",
                "1234*4321 Pokupka Uspeshno Summa: 120,50 RUR Ostatok: 12345,67 RUR RU/MOSCOW/CAFE 21.05.2018 14:35:00", 3);

        // the newest notification (it replaces the earlier ones) opens the SMS journal, which clears it
        notifications.getNotification(202).contentIntent.send();
        host.waitFor(() -> host.current() instanceof SmsListActivity, 20000);
        assertNull(notifications.getNotification(202));

        check(plugin, "900", "VISA1234", "350");
        check(plugin, "Tinkoff", "*5678", "5000");
        check(plugin, "Alfa-Bank", "1234*4321", "120.50");
    }

    /** The SMS arrives; the test waits until the app has stored the given number of bank SMS. */
    private static void receive(Host host, SmsFinancePlugin plugin, String sender, String text, int stored) {
        SmsStore.receive(RuntimeEnvironment.getApplication(), sender, text);
        host.broadcast(new Intent(SmsStore.SMS_RECEIVED));
        // the receiver reads the inbox 5 s after the broadcast
        host.settle(7000, 30000);
        host.waitFor(() -> WorkplaceDriver.list(plugin.getBankSmsList()).size() == stored, 30000);
    }

    private static void check(SmsFinancePlugin plugin, String sender, String card, String amount) {
        List<BankSmsEntry> entries = WorkplaceDriver.list(plugin.getBankSmsList().filter(e -> e.getSender().equals(sender)));
        assertEquals(1, entries.size());
        BankSmsRow row = WorkplaceDriver.get(plugin.getBankSmsRow(entries.get(0)));
        assertEquals(0, new BigDecimal(amount).compareTo(row.getTotal()));
        assertEquals(card, plugin.obtainCardId(entries.get(0)));
    }
}
