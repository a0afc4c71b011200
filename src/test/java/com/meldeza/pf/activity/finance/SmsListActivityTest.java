/*
 * Runs the SMS journal screen against a stub SMS content provider. Setup registers the provider
 * and opens the journal from the drawer. One test feeds in four messages and loads them after
 * answering the permission request. It then takes a bank purchase through account and expense
 * selection into a stored transaction and archives entries, checking the stored SMS entries. A
 * second test checks that the template file copied from the assets is replaced only by a
 * successful download, and a third checks the info dialog. The `text` helper reads a TextView's
 * text by id under any root view.
 */
package com.meldeza.pf.activity.finance;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.BuildSettings;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.bank.BankSmsEntry;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.data.controller.plugins.SmsFinancePlugin;
import com.meldeza.pf.data.models.main.PersonAccountsModel;
import com.meldeza.pf.dialogs.bank.sms.OperationSelectionDialog;
import com.meldeza.pf.dialogs.bank.sms.PersonaAccountListDialog;
import com.meldeza.pf.dialogs.info.InfoSMSTestingPeriodDialog;
import com.meldeza.pf.dialogs.workflow.cost.GetPersonCostDialog;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;
import com.meldeza.stub.sms.SmsStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SMS journal, opened from the main screen's drawer on a set-up install. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SmsListActivityTest {
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    /**
     * The application both feeds messages into the stub store and resolves the string resources
     * used as expected texts.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private Host host;
    private WorkplaceDriver wp;

    @Before
    public void open() {
        host = app.host();
        wp = new WorkplaceDriver(host);
        // The stub is registered under the "sms" authority before the journal opens, so the
        // messages the test puts into the store are there to be read.
        Robolectric.buildContentProvider(SmsStore.class).create("sms");
        wp.pass(1000);
        wp.menu(R.id.menu_item_finance_sms_list);
        wp.until(() -> host.current() instanceof SmsListActivity, 20000);
        wp.pass(1000);
    }

    /**
     * The week's SMS are read (after the permission is granted); the bank's purchase is refused
     * without an account, is linked to an account and an expense, becomes a transaction and goes
     * to the archive with the completed ones; the income is archived by hand; the unknown
     * sender's SMS is not taken.
     */
    @Test
    public void smsBecomesExpenseTransactionOrIsArchived() throws Exception {
        // The short sleeps give each message a distinct receive time, which fixes the journal's
        // order: the newest message taken is listed first.
        SmsStore.receive(context, "900", "Сбербанк: карта VISA1234 заблокирована");
        Thread.sleep(20);
        SmsStore.receive(context, "900", "VISA1234 21.05.18 14:35 покупка 350р PYATEROCHKA Баланс: 12345.67р");
        Thread.sleep(20);
        SmsStore.receive(context, "Tinkoff", "Пополнение, карта *5678. 5000 RUB. Доступно 17345.67 RUB");
        Thread.sleep(20);
        SmsStore.receive(context, "+79990001122", "Покупка 100 р. Магазин");

        SmsListActivity journal = (SmsListActivity) host.current();
        journal.findViewById(R.id.btn_load_sms).performClick();
        // the system's permission screen: the test answers it
        shadowOf(context).getNextStartedActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(journal).getLastRequestedPermission();
        shadowOf(context).grantPermissions(request.requestedPermissions);
        journal.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        RecyclerView list = journal.findViewById(R.id.list);
        // Three rows: the messages of the two bank senders, while the fourth sender's message is
        // not taken; the wait also needs the question dialog to be showing.
        wp.until(() -> list.getAdapter().getItemCount() == 3 && wp.dialog() != null && wp.dialog().isShowing(), 30000);
        // asked once whether to read new SMS as they arrive
        wp.click(R.id.btn_yes);
        // Answering yes stores 1 in the SMS parser preference.
        assertEquals(1, new AppPreferences(context).getSmsParserEnable());
        wp.pass(1000);
        assertEquals("Tinkoff", text(list.getChildAt(0), R.id.sender));
        View purchase = list.getChildAt(1);
        assertEquals("900", text(purchase, R.id.sender));
        // The purchase row has no account yet, so its account name shows the unknown-account text.
        assertEquals(context.getString(R.string.sms_unknown_account), text(purchase, R.id.name1));
        // the bank's SMS that no pattern reads shows as unknown
        assertEquals(context.getString(R.string.sms_label_unknown), text(list.getChildAt(2), R.id.label1));

        purchase.findViewById(R.id.btn_action).performClick();
        wp.pass(500);
        // Acting on a row without an account only shows a toast, and nothing is booked.
        assertEquals(context.getString(R.string.sms_validation_no_account), ShadowToast.getTextOfLatestToast());

        purchase.findViewById(R.id.account_layout).performClick();
        wp.until(() -> wp.dialog() instanceof PersonaAccountListDialog
                && ((ListView) wp.dialog().findViewById(R.id.account_list)).getAdapter() != null, 20000);
        ListView accounts = wp.dialog().findViewById(R.id.account_list);
        // The first account in the picker is kept, so that the row's account text and the stored
        // transaction can later be checked against it.
        Account account = ((PersonAccountsModel.AccountRow) accounts.getAdapter().getItem(0)).getAccount();
        // The click passes a null view and id 0, so the list's listener has to go by position.
        accounts.performItemClick(null, 0, 0);
        wp.until(() -> account.getDisplayName().equals(text(list.getChildAt(1), R.id.name1)), 20000);

        list.getChildAt(1).findViewById(R.id.item_layout).performClick();
        wp.until(() -> wp.dialog() instanceof OperationSelectionDialog, 10000);
        wp.click(R.id.btn_expense);
        wp.until(() -> wp.dialog() instanceof GetPersonCostDialog, 10000);
        Dialog costs = wp.dialog();
        List<GridView> grids = new ArrayList<>();
        WorkplaceDriver.collect(costs.getWindow().getDecorView(), GridView.class, grids);
        // The cost dialog holds two grids, groups then costs; if the costs grid has no adapter
        // yet, the last group is clicked to fill it.
        wp.until(() -> grids.get(0).getAdapter() != null || grids.get(1).getAdapter() != null, 10000);
        if (grids.get(1).getAdapter() == null) {
            grids.get(0).performItemClick(null, grids.get(0).getAdapter().getCount() - 1, 0);
            wp.until(() -> grids.get(1).getAdapter() != null, 10000);
        }
        grids.get(1).performItemClick(null, 0, 0);
        wp.pickPerson(costs, null);
        String expense = context.getString(R.string.sms_operation_type_expense);
        // The row's operation text changing to the expense label shows that the choice reached the
        // row.
        wp.until(() -> !costs.isShowing() && expense.equals(text(list.getChildAt(1), R.id.operation)), 20000);

        // Completing the row books the transaction, which is then read back by the chosen
        // account's id.
        list.getChildAt(1).findViewById(R.id.btn_action).performClick();
        wp.until(() -> !WorkplaceDriver.transactions(2, account.getId()).isEmpty(), 20000);
        Transaction tran = WorkplaceDriver.transactions(2, account.getId()).get(0);
        assertEquals("S", tran.getTranType());
        assertEquals("SMS: 900", tran.getComment());
        // The amount out is the 350 from the purchase message.
        assertEquals(0, new BigDecimal("350").compareTo(tran.getAmountOut()));

        SmsFinancePlugin plugin = new SmsFinancePlugin(App.getInstance().getController());
        // Closing the first row archives that income message by hand, leaving two rows; the
        // toolbar action then archives the completed purchase, leaving one row.
        list.getChildAt(0).findViewById(R.id.btn_close).performClick();
        wp.until(() -> list.getAdapter().getItemCount() == 2, 20000);
        // the toolbar archives the completed ones
        wp.toolbar(null, "Action.ToArchive");
        wp.click(R.id.btn_yes);
        wp.until(() -> list.getAdapter().getItemCount() == 1, 20000);
        // All three entries are still stored. For each one, being archived matches having a
        // document, and status 1 belongs only to the first sender's entry that has a document.
        List<BankSmsEntry> entries = WorkplaceDriver.list(plugin.getBankSmsList());
        assertEquals(3, entries.size());
        for (BankSmsEntry entry : entries) {
            assertEquals(entry.getDocumentId() != null, entry.getArchived() > 0);
            assertEquals(entry.getSender().equals("900") && entry.getDocumentId() != null, entry.getStatus() == 1);
        }
    }

    /**
     * The template file copied from the assets at the first start is replaced by a download; a
     * failed download says so and keeps the file.
     */
    @Test
    public void templatesDownloadReplacesCopiedFile() throws Exception {
        // The file in app storage starts as a byte-for-byte copy of the asset of the same name.
        File file = new File(context.getFilesDir(), "banksmspatterns.xml");
        byte[] copied;
        try (InputStream asset = context.getAssets().open("banksmspatterns.xml")) {
            copied = asset.readAllBytes();
        }
        assertArrayEquals(copied, Files.readAllBytes(file.toPath()));
        String url = BuildSettings.BANK_SMS_XML_DOWNLOAD_URL;
        // The download address is a static field, so appending to it makes the download fail; it
        // is set back before the second download.
        BuildSettings.BANK_SMS_XML_DOWNLOAD_URL = url + ".missing";
        download(R.string.sms_download_failed);
        assertArrayEquals(copied, Files.readAllBytes(file.toPath()));

        BuildSettings.BANK_SMS_XML_DOWNLOAD_URL = url;
        download(R.string.sms_download_success);
        // After a successful download, the file equals the one under stubs/data.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/banksmspatterns.xml").toPath()),
                Files.readAllBytes(file.toPath()));
    }

    private void download(int message) {
        wp.toolbar(null, "Action.Download");
        wp.click(R.id.btn_yes);
        String text = context.getString(message);
        // The outcome shows as a dialog whose window holds a TextView with exactly the given
        // message, found by searching the whole view tree.
        wp.until(() -> wp.dialog() != null && wp.dialog().isShowing()
                && WorkplaceDriver.find(wp.dialog().getWindow().getDecorView(), v -> v instanceof TextView
                && text.contentEquals(((TextView) v).getText())) != null, 20000);
        // Dismissing the dialog keeps `wp.dialog()` from returning it during the next download.
        wp.dialog().dismiss();
        wp.pass(500);
    }

    /** The toolbar's info button shows the testing-period note, which only its button closes. */
    @Test
    public void testingPeriodInfoShows() {
        wp.toolbar(null, "Public.ToolbarAction.Info");
        Dialog info = wp.dialog();
        assertTrue(info instanceof InfoSMSTestingPeriodDialog && info.isShowing());
        assertEquals(context.getString(R.string.sms_testing_period_prompt), text(info.getWindow().getDecorView(), R.id.tv_prompt));
        // Back leaves the note open, and only its close button dismisses it.
        info.onBackPressed();
        assertTrue(info.isShowing());
        wp.click(R.id.btn_close);
        assertFalse(info.isShowing());
    }

    private static String text(View root, int id) {
        // The cast is unchecked, so the id must name a TextView under `root`.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
