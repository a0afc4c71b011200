/*
 * Drives the credits page of a running app, reached through the drawer menu, and checks results
 * through the controller. start() waits for the workplace view to report open and then pauses
 * before any test begins. The credit(boolean) helper stores a credit directly through the
 * controller, can book one transaction against it, and waits until the page shows its cell. Each
 * test after create therefore starts from a single known credit. The two delete tests differ in
 * their outcome: hard delete removes the credit and its transactions, while soft delete sets
 * status "D" and keeps the one transaction.
 */
package com.meldeza.pf.fragments.workplace;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.app.CreditType;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.AccountModule;
import com.meldeza.pf.data.controller.modules.CreditModule;
import com.meldeza.pf.data.tokens.CreditEditToken;
import com.meldeza.pf.dialogs.create.CreateCreditDialog;
import com.meldeza.pf.dialogs.edit.credit.CreditEditDialog;
import com.meldeza.pf.ui.workplace.WorkplaceView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The credits page of the workplace, opened from the drawer: create, edit, hide, restore, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CreditsTest {
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    private Host host;
    private WorkplaceDriver wp;
    private MainContentController controller;

    @Before
    public void start() throws Exception {
        host = app.host();
        wp = new WorkplaceDriver(host);
        controller = App.getInstance().getController();
        // The page is opened from the drawer menu, not from a workplace button, so the wait on
        // isOpen and the pause follow before any cell is used.
        wp.menu(R.id.menu_item_credits_list);
        WorkplaceView workplace = wp.activity().findViewById(R.id.workplace);
        wp.until(workplace::isOpen, 10000);
        wp.pass(1000);
    }

    private List<Credit> credits() {
        // A new CreditModule is built on each call, so each poll of an until condition sees the
        // current list.
        return WorkplaceDriver.get(new CreditModule(controller).getCreditViewModel()).getCredits();
    }

    private Credit credit(UUID id) {
        return WorkplaceDriver.get(controller.getCredit(id));
    }

    /** A credit of Alex's, saved as its edit dialog saves it; with a payment booked when asked. */
    private Credit credit(boolean withTransaction) {
        // Uses the first credit type. The credit that createCredit returns gets an owner and is
        // then stored through addCredit, together with the calendar from its edit model.
        CreditType type = WorkplaceDriver.list(new CreditModule(controller).getCreditTypes()).get(0);
        Credit credit = WorkplaceDriver.get(controller.createCredit(type));
        credit.setOwnerId(WorkplaceDriver.person("Alex"));
        controller.addCredit(new CreditEditToken(credit,
                WorkplaceDriver.get(new CreditModule(controller).getCreditEditModel(credit)).getCalendar()));
        // This relies on the setup having no credits, so a size of 1 means the new one. The stored
        // credit is then read back from the list rather than reusing the local object.
        wp.until(() -> credits().size() == 1, 10000);
        Credit saved = credits().get(0);
        if (withTransaction) {
            Account account = WorkplaceDriver.list(new AccountModule(controller).getAccounts()).get(0);
            BigDecimal value = new BigDecimal("400");
            // Books 400 between the first account and the credit, with the same amount in all
            // three value slots. The 4 here is the same code later passed to
            // WorkplaceDriver.transactions to find it.
            controller.addTransaction(new Transaction(null, Date.today(), account.getId(), 4, saved.getId(), 2,
                    account.getCurId(), saved.getCurId(), value, value, value));
            wp.until(() -> !WorkplaceDriver.transactions(4, saved.getId()).isEmpty(), 10000);
        }
        // itemMenu needs the credit's cell on the page, so it is awaited before returning.
        wp.until(() -> wp.cell(saved.getId().toString()) != null, 10000);
        return saved;
    }

    @Test
    public void create() throws Exception {
        wp.activity().findViewById(R.id.fab_new_item).performClick();
        wp.until(() -> wp.dialog() instanceof CreateCreditDialog && wp.dialog().isShowing(), 10000);
        // Choosing a type opens the editor for a new credit, whose name the assertion below
        // expects to match that type.
        wp.pickItem((ListView) wp.dialog().findViewById(R.id.list), "Car loan");
        wp.until(() -> wp.dialog() instanceof CreditEditDialog, 10000);
        CreditEditDialog editor = (CreditEditDialog) wp.dialog();
        // the editor has loaded the credit's model, persons included
        wp.until(() -> WorkplaceDriver.find(editor.getWindow().getDecorView(),
                v -> v.getClass().getSimpleName().equals("PersonIcon")) != null, 10000);
        wp.click(R.id.owner_photo);
        // The isShown filter skips PersonIcon views that exist but are not visible. The first
        // visible one becomes the owner, and the assertion below checks it is the expected person.
        View alex = WorkplaceDriver.find(editor.getWindow().getDecorView(), v -> v.getClass().getSimpleName().equals("PersonIcon")
                && v.isShown());
        alex.performClick();
        wp.pass(1000);
        wp.toolbar(editor, "Public.ToolbarAction.Save");
        wp.until(() -> credits().size() == 1, 10000);
        Credit credit = credits().get(0);
        assertEquals("Car loan", credit.getName());
        assertEquals(WorkplaceDriver.person("Alex"), credit.getOwnerId());
        wp.until(() -> wp.cell(credit.getId().toString()) != null, 10000);
    }

    @Test
    public void edit() throws Exception {
        Credit credit = credit(false);
        // Edit is reached through the item's menu, selected by the credit id's string form.
        wp.itemMenu(credit.getId().toString(), R.id.btn_edit);
        wp.until(() -> wp.dialog() instanceof CreditEditDialog, 10000);
        CreditEditDialog editor = (CreditEditDialog) wp.dialog();
        ((EditText) editor.findViewById(R.id.name)).setText("Bike loan");
        wp.toolbar(editor, "Public.ToolbarAction.Save");
        wp.until(() -> credit(credit.getId()).getName().equals("Bike loan"), 10000);
    }

    @Test
    public void hideAndRestore() throws Exception {
        Credit credit = credit(false);
        wp.itemMenu(credit.getId().toString(), R.id.btn_hide);
        // Selecting hide in the item menu is followed by a press on the button with the same id.
        wp.click(R.id.btn_hide);
        wp.until(() -> "X".equals(credit(credit.getId()).getHiddenStatus()), 10000);

        // With hidden items shown, the hidden credit's menu offers btn_visible, which leads to
        // restore.
        wp.showHidden(R.id.sw_visible_credit);
        wp.itemMenu(credit.getId().toString(), R.id.btn_visible);
        wp.click(R.id.btn_restore);
        wp.until(() -> "".equals(credit(credit.getId()).getHiddenStatus()), 10000);
    }

    @Test
    public void deleteHardRemovesTheCreditAndItsTransactions() throws Exception {
        Credit credit = credit(true);
        wp.itemMenu(credit.getId().toString(), R.id.btn_delete);
        // Hard delete: the credit lookup turns null and its booked transaction goes with it.
        wp.click(R.id.btn_delete_icon);
        wp.until(() -> credit(credit.getId()) == null, 20000);
        assertTrue(WorkplaceDriver.transactions(4, credit.getId()).isEmpty());
    }

    @Test
    public void deleteSoftEndsTheCreditAndKeepsItsTransactions() throws Exception {
        Credit credit = credit(true);
        wp.itemMenu(credit.getId().toString(), R.id.btn_delete);
        wp.click(R.id.btn_hide_icon);
        wp.until(() -> "D".equals(credit(credit.getId()).getHiddenStatus()), 20000);
        // Exactly the one transaction booked by credit(true) must still be there.
        assertEquals(1, WorkplaceDriver.transactions(4, credit.getId()).size());
    }
}
