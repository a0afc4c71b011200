/*
 * Orders the simple Excel report through the app bus, the same way the feed's promo card does, and
 * checks what reaches the stubbed web server. That server keeps each request as one JSON line in a
 * file named after its method, in its inbox. start passes the opening dialog, order posts the bus
 * event, and send fills the report dialog and finds the stored request by the e-mail it carried.
 * The tests cover the free example, a purchase valid only by yesterday that ends in a refused
 * purchase with no dialog, and a purchase valid by today that sends the user's data.
 */
package com.meldeza.pf.dialogs.reports;

import android.widget.EditText;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.BillingLog;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.controller.plugins.BillingPlugin;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;
import com.meldeza.stub.web.WebStub;
import com.meldeza.sws.common.Request;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Excel report: the free example, and the report of the user's data behind its purchase. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExcelReportTest {
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    private Host host;
    private WorkplaceDriver wp;
    private MainContentController controller;

    @Before
    public void start() {
        host = app.host();
        wp = new WorkplaceDriver(host);
        controller = App.getInstance().getController();
        wp.pass(1000);
        wp.click(R.id.btn_ok);
    }

    /** What the feed's promo card sends: 1 from its order button, 2 from its example button. */
    private void order(int reportDataType) {
        BusEvent event = BusEvent.obtain("ReqSimpleExcelReport");
        event.addArg("BusParamReportDataType", reportDataType);
        AppBus.send(event);
        // A fixed pause rather than a wait on a condition; callers check the dialog or the billing
        // log themselves afterwards.
        wp.pass(1000);
    }

    /** Types the e-mail into the report dialog, sends, and returns the request the server kept. */
    private Request send(String email) throws Exception {
        assertTrue(String.valueOf(wp.dialog()), wp.dialog() instanceof SendSimpleExcelReportDialog);
        ((EditText) wp.dialog().findViewById(R.id.email)).setText(email);
        wp.click(R.id.btn_ok);
        // The dialog closing is taken as the sign that the request went out, with up to 30 seconds
        // for the round trip.
        wp.until(() -> !wp.dialog().isShowing(), 30000);
        // The file can hold more than one request, so this call's request is found by its e-mail;
        // the tests build addresses with System.nanoTime so that no older request matches.
        for (Request request : kept("reqSimpleExcelReport")) {
            if (email.equals(request.getString("email", null))) {
                return request;
            }
        }
        throw new AssertionError("the server kept no request for " + email);
    }

    static List<Request> kept(String method) throws Exception {
        File file = new File(WebStub.DEFAULT_INBOX, method + ".jsonl");
        List<Request> out = new ArrayList<>();
        // A missing file gives an empty list rather than an error, and send then fails with its
        // own message.
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                out.add(Request.fromJSONStr(line));
            }
        }
        return out;
    }

    @Test
    public void exampleReportIsFreeAndKeepsTheEmail() throws Exception {
        String email = "example" + System.nanoTime() + "@home.example";
        // 2 asks for the example, the free report of sample data.
        order(2);
        Request request = send(email);
        assertEquals("example_data", request.getString("report_data", null));
        assertEquals(controller.getUserUid(), request.getString("userId", null));
        // The address typed for the example is also stored as the user's e-mail in the settings
        // module.
        assertEquals(email, new SettingsModule(controller).getUserEmailSync());
    }

    @Test
    public void userDataReportAfterPurchaseExpiredStartsThePurchaseFlow() throws Exception {
        BillingPlugin billing = new BillingPlugin(controller);
        // A purchase valid by yesterday counts as expired, so ordering user data must go to
        // billing instead of the report dialog.
        billing.setSimpleExcelReportPurchasedBy(Date.yesterday());
        try (BillingLog log = new BillingLog()) {
            order(1);
            // try-with-resources closes the billing log once the refusal has been seen, before the
            // shown dialogs are checked.
            wp.until(log::purchaseRefused, 20000);
        }
        // Every dialog shown during the test is checked, not just the latest one, so no report
        // dialog may have opened at any point.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof SendSimpleExcelReportDialog));
        // After the refusal the report is still not purchased; the expired date did not turn into
        // a purchase.
        assertFalse(billing.isSimpleExcelReportPurchased());
    }

    @Test
    public void userDataReportWhilePaidSendsTheData() throws Exception {
        // Paid by test code alone: the billing stand-in answers unpaid.
        new BillingPlugin(controller).setSimpleExcelReportPurchasedBy(Date.today());
        order(1);
        Request request = send("data" + System.nanoTime() + "@home.example");
        assertEquals("user_data", request.getString("report_data", null));
        // The user-data request must contain the first of the set-up names, which the example
        // request has no reason to carry.
        assertTrue(request.toString(), request.toString().contains(SetUpInstall.NAMES[0]));
    }
}
