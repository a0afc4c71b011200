/*
 * Drives the first-run setup wizard under Robolectric from a fresh launch, with a WebStub HTTP
 * stub on port 8585 serving files from stubs/data, through a Driver that taps views and polls
 * conditions. start() holds back MainActivity so the wizard stays in front; the full run releases
 * it only after the wizard has asked for it and is finishing. The tests step through the wizard's
 * ViewPager (currency, budget type, persons, income) by tapping list rows found with page() and
 * row(), follow dialogs through ShadowDialog, and check the stored results through Db, a plugin
 * subclass that exposes the repository. Gallery, registered as the "media" content provider,
 * serves a generated picture when a photo is picked.
 */
package com.meldeza.pf.activity.setup;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeza.common.base.Date;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarButton;
import com.meldeza.pf.App;
import com.meldeza.pf.Driver;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SystemParameters;
import com.meldeza.pf.activity.MainActivity;
import com.meldeza.pf.activity.utilities.BackupActivity;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.PersonRole;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.dialogs.person.PersonAvatar;
import com.meldeza.pf.fragments.person.PersonListRow;
import com.meldeza.pf.helpers.PersonHelper;
import com.meldeza.pf.ui.edititems.person.EditPersonView;
import com.meldeza.pf.ui.widget.edit.CalcNumText;
import com.meldeza.stub.web.WebStub;
import com.viewpagerindicator.PageIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first-run setup wizard, from the start: a fresh install opens SimpleSetupActivity, and the
 * wizard is driven by taps on its views to its end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SimpleSetupTest {

    private WebStub web;
    private Host host;
    private Driver driver;

    @Before
    public void start() throws Exception {
        // Each test gets a fresh stub; stop() closes the host first and then the stub.
        web = WebStub.start(8585, new File("stubs/data"));
        host = new Host();
        driver = new Driver(host);
        // held back until the wizard's end is seen (the tests of its steps stop before it)
        driver.holdBack(MainActivity.class);
        host.launch();
        // A fresh install must open the wizard, and every test starts from its first page.
        driver.waitFor(() -> host.current() instanceof SimpleSetupActivity);
    }

    @After
    public void stop() throws Exception {
        host.close();
        web.stop();
    }

    @Test
    public void wizardRunsFromStartToMainActivity() {
        Activity setup = host.current();
        Application app = RuntimeEnvironment.getApplication();

        // 1. onboarding: the slider with its pages and indicator; restore opens the backup screen
        BaseSetupPreviewSlider preview = setup.findViewById(R.id.page1);
        assertTrue(preview.isShown());
        ViewPager slides = preview.findViewById(R.id.pager);
        // The slider has four slides, and setCurrentItem(3) jumps to the last one, where the
        // action button reads "start".
        assertEquals(4, slides.getAdapter().getCount());
        assertTrue(preview.findViewById(R.id.page_indicator) instanceof PageIndicator);
        slides.setCurrentItem(3);
        driver.idle(500);
        Button action = preview.findViewById(R.id.btn_action);
        assertEquals(setup.getString(R.string.settings_btn_action_start), action.getText().toString());

        // The restore button only starts BackupActivity; the shadow application records the intent
        // without running it, so the test checks its class and its BackupActivityType extra of 1
        // and stays in the wizard.
        driver.touch(preview.findViewById(R.id.btn_restore_from_archive));
        Intent restore = shadowOf(app).getNextStartedActivity();
        assertEquals(BackupActivity.class.getName(), restore.getComponent().getClassName());
        assertEquals(1, restore.getIntExtra("BackupActivityType", 0));

        driver.tap(action);
        // Tapping start hides the slider (GONE) and shows the pager at its first step.
        driver.waitFor(() -> preview.getVisibility() == View.GONE);

        // 2. default currency
        ViewPager pager = setup.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        ListView currencies = page(pager, ListView.class);
        // USD's adapter position is looked up rather than assumed, so the test does not depend on
        // the order of the currency list.
        int usd = currency(currencies, Currency.USD);
        driver.tap(row(currencies, usd));
        // Picking a currency moves the pager on by itself.
        driver.waitFor(() -> pager.getCurrentItem() == 1);

        // 3. budget type: family, then "son and daughter" in the family dialog
        ListView budgetTypes = page(pager, ListView.class);
        // Choosing this budget type opens a dialog instead of moving on; the pager reaches step 2
        // only after a subtype is picked there.
        driver.tap(row(budgetTypes, 0));
        driver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog family = ShadowDialog.getLatestDialog();
        ListView subtypes = family.findViewById(R.id.list);
        driver.tap(row(subtypes, 3));
        driver.waitFor(() -> pager.getCurrentItem() == 2);

        // 4. persons: the preset family, one person added with an avatar
        ViewGroup list = setup.findViewById(R.id.persons_list);
        // Choosing the subtype fills the persons list with four preset rows.
        driver.waitFor(() -> list.getChildCount() == 4);
        driver.tap(setup.findViewById(R.id.add_person));
        // Passing the family dialog makes the wait hold out for a newer dialog, the role chooser.
        Dialog roleDialog = waitForDialog(family);
        ListView roleList = roleDialog.findViewById(R.id.list);
        int grandmother = 0;
        // The loop has no end check and relies on GRANDMOTHER being in the role list.
        while (((PersonRole) roleList.getAdapter().getItem(grandmother)).getId() != PersonRole.GRANDMOTHER) {
            grandmother++;
        }
        driver.tap(row(roleList, grandmother));
        EditPersonView edit = setup.findViewById(R.id.edit_frame);
        driver.waitFor(edit::isOpen);
        EditText name = edit.findViewById(R.id.name);
        name.setText("Granny");
        driver.tap(edit.findViewById(R.id.photo));
        Dialog avatars = waitForDialog(roleDialog);
        ViewGroup grid = avatars.findViewById(R.id.avatar_view);
        // the grid's first cell is the gallery, then the role's avatars
        List<PersonAvatar> offered = PersonHelper.getInstance().getAvatarsByRole(PersonRole.GRANDMOTHER);
        String avatar = "icon://" + offered.get(offered.size() - 1).getId();
        driver.tap(grid.getChildAt(offered.size()));
        driver.waitFor(() -> !avatars.isShowing());
        driver.tap(toolbarButton(setup, "Public.ToolbarAction.Save"));
        driver.waitFor(() -> list.getChildCount() == 5 && !edit.isOpen());
        // The added person is appended after the four presets, at index 4.
        PersonListRow added = (PersonListRow) list.getChildAt(4);
        assertEquals("Granny", added.getPerson().getName());

        driver.tap(setup.findViewById(R.id.next));
        driver.waitFor(() -> pager.getCurrentItem() == 3);

        // 5. monthly income on the calculator keyboard, then complete
        CalcNumText amount = setup.findViewById(R.id.income_amount);
        driver.tap(amount);
        // The keys 5, 0, 0, 0 on the calculator keyboard enter 5000; compareTo ignores the scale
        // of the value.
        for (int key : new int[]{R.id.btn5, R.id.btn0, R.id.btn0, R.id.btn0}) {
            driver.tap(setup.findViewById(key));
        }
        assertEquals(0, new BigDecimal(5000).compareTo(amount.getValue()));
        driver.tap(setup.findViewById(R.id.btn_complete));
        // the wizard's end: it asks for the main screen and finishes; the main screen opens
        driver.waitFor(() -> Driver.opening(MainActivity.class));
        assertTrue(setup.isFinishing());
        // Releasing the hold lets the requested MainActivity open.
        driver.holdBack(null);
        driver.waitFor(() -> host.current() instanceof MainActivity);

        // the database holds what the wizard made
        MainContentController controller = App.getInstance().getController();
        IRepository db = new Db(controller).repository();
        assertTrue(controller.isBaseSetupComplete());
        assertEquals(Currency.USD, controller.getDefaultCurrency());
        // the family with a son and a daughter, and the person added
        List<Person> people = db.getPersons();
        List<Integer> roles = new ArrayList<>();
        Person granny = null;
        for (Person person : people) {
            roles.add(person.getRoleId());
            if ("Granny".equals(person.getName())) granny = person;
        }
        assertEquals(6, people.size());
        // containsAll allows other roles and repeated roles beyond the listed ids.
        assertTrue(roles.containsAll(Arrays.asList(1, 11, 12, 13, 14)));
        assertNotNull(granny);
        assertEquals(PersonRole.GRANDMOTHER, granny.getRoleId());
        assertEquals(avatar, granny.getPhoto());
        // a pocket and a card for each parent
        for (Person person : people) {
            // Roles 11 and 12 must have two accounts each and every other role none; the person's
            // name is the assertion message, so a failure names the person.
            int parent = person.getRoleId() == 11 || person.getRoleId() == 12 ? 2 : 0;
            assertEquals(person.getName(), parent, db.getPersonAccounts(person.getId()).size());
        }
        List<Income> incomes = db.getIncomes();
        assertEquals(1, incomes.size());
        // The single income has exactly one active calendar, and its month budget is the 5000
        // typed on the keyboard.
        List<Calendar> incomeCalendars = db.getActiveCalendarsForItem(incomes.get(0).getItemType(), incomes.get(0).getId());
        assertEquals(1, incomeCalendars.size());
        assertEquals(0, new BigDecimal(5000).compareTo(incomeCalendars.get(0).getMonthBudgetAmount().getAmount()));
        // the rates were fetched for today before the plans were made
        assertEquals(Date.today().toString(), db.getDateParameter("UPDATE_CURRENCY").toString());
        List<Cost> costs = db.getCosts();
        assertFalse(costs.isEmpty());
        List<PersonCost> plans = db.getPersonCosts();
        assertFalse(plans.isEmpty());
        // Each planned cost must have exactly one active calendar.
        for (PersonCost plan : plans) {
            assertEquals(1, db.getActiveCalendarsForItem(plan.getItemType(), plan.getId()).size());
        }
    }

    @Test
    public void personsAreEditedAndDeletedInSetup() {
        Activity setup = host.current();
        ViewPager pager = setup.findViewById(R.id.pager);
        // Tapping the action on the first slide leaves the slider without moving to the last one.
        driver.tap(setup.findViewById(R.id.btn_action));
        driver.waitFor(() -> !setup.findViewById(R.id.page1).isShown());
        driver.tap(row(page(pager, ListView.class), 0));
        driver.waitFor(() -> pager.getCurrentItem() == 1);
        // a couple: the couple's head and two partners
        driver.tap(row(page(pager, ListView.class), 1));
        driver.waitFor(() -> pager.getCurrentItem() == 2);
        ViewGroup list = setup.findViewById(R.id.persons_list);
        driver.waitFor(() -> list.getChildCount() == 2);
        IRepository db = new Db(App.getInstance().getController()).repository();

        // edit: tap the row, rename, save
        PersonListRow row = (PersonListRow) list.getChildAt(0);
        Person partner = row.getPerson();
        driver.tap(row);
        EditPersonView edit = setup.findViewById(R.id.edit_frame);
        driver.waitFor(edit::isOpen);
        ((EditText) edit.findViewById(R.id.name)).setText("Alex");
        driver.tap(toolbarButton(setup, "Public.ToolbarAction.Save"));
        // The row object stays the same after the edit, so its own name view is polled until it
        // shows the new name.
        driver.waitFor(() -> !edit.isOpen() && "Alex".equals(((TextView) row.findViewById(R.id.name)).getText().toString()));
        assertEquals("Alex", db.getPerson(partner.getId()).getName());

        // delete: the row's delete button, then confirm
        driver.tap(row.findViewById(R.id.btn_delete_person));
        // With null, any dialog that is showing counts, here the delete confirmation.
        Dialog confirm = waitForDialog(null);
        driver.tap(confirm.findViewById(R.id.btn_delete));
        // The list is down to one row, while the repository still holds two persons.
        driver.waitFor(() -> list.getChildCount() == 1);
        for (Person person : db.getPersons()) {
            assertFalse(person.getId().equals(partner.getId()));
        }
        assertEquals(2, db.getPersons().size());
    }

    @Test
    public void photoFromGalleryIsCroppedToA250Png() throws Exception {
        Activity setup = host.current();
        ViewPager pager = setup.findViewById(R.id.pager);
        driver.tap(setup.findViewById(R.id.btn_action));
        driver.waitFor(() -> !setup.findViewById(R.id.page1).isShown());
        driver.tap(row(page(pager, ListView.class), 0));
        driver.waitFor(() -> pager.getCurrentItem() == 1);
        driver.tap(row(page(pager, ListView.class), 2));
        driver.waitFor(() -> pager.getCurrentItem() == 2);
        ViewGroup list = setup.findViewById(R.id.persons_list);
        driver.waitFor(() -> list.getChildCount() == 1);
        PersonListRow row = (PersonListRow) list.getChildAt(0);

        // a picture in the gallery, 600x400, that the media provider hands out
        Application app = RuntimeEnvironment.getApplication();
        // A 600x400 blue PNG in the cache dir is the only picture; Gallery hands it out for any
        // uri.
        File picture = new File(app.getCacheDir(), "picture.png");
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Gallery.class, "media");
        // The read permission is granted up front, so picking from the gallery does not stop at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // the row's photo, then the gallery cell of the avatar dialog
        driver.tap(row.findViewById(R.id.photo));
        Dialog avatars = waitForDialog(null);
        driver.tap(avatars.findViewById(R.id.get_from_gallery));
        driver.waitFor(Driver::openingOtherApp);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The chooser's result is delivered to the setup activity with a media uri, which Gallery
        // answers with the cached picture.
        shadowOf(setup).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));

        // cropped on the photo frame and saved
        View frame = setup.findViewById(R.id.photo_frame);
        driver.waitFor(frame::isShown);
        driver.tap(setup.findViewById(R.id.save_photo));
        IRepository db = new Db(App.getInstance().getController()).repository();
        driver.waitFor(() -> db.getPerson(row.getPerson().getId()).getPhoto().startsWith("file://"));
        assertFalse(frame.isShown());
        File saved = new File(Uri.parse(db.getPerson(row.getPerson().getId()).getPhoto()).getPath());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), size);
        // The saved file lies in the APP_PATH directory, is named img_ followed by digits with a
        // .png extension, and measures 250x250 from a 600x400 source; inJustDecodeBounds reads
        // only the size.
        assertEquals(new File(SystemParameters.get().getString("APP_PATH")), saved.getParentFile());
        assertTrue(saved.getName(), saved.getName().matches("img_\\d+\\.png"));
        assertEquals(250, size.outWidth);
        assertEquals(250, size.outHeight);
    }

    /** The gallery's media provider: each of its images is the cached picture.png. */
    public static final class Gallery extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The uri and mode are ignored: every request gets a read-only descriptor of the same
            // cached file.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "picture.png"),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Every uri reports image/png; query, insert, delete and update do nothing.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Lets the app reach its repository as its plugins do. */
    static final class Db extends AbsPlugin {
        Db(MainContentController controller) {
            super(controller);
        }

        /**
         * Reads the repository from the controller params that AbsPlugin holds, so the tests see
         * the same stored data the app writes.
         */
        IRepository repository() {
            return mContentControllerParams.getRepository();
        }
    }

    // ---- finding views

    private Dialog waitForDialog(Dialog previous) {
        // getLatestDialog is the most recently shown dialog; the wait needs it to differ from
        // previous and to be showing.
        driver.waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A ViewPager keeps neighbouring pages as children, so the page on screen is the one whose
     * left edge equals the scroll offset; at 360dp xhdpi pages are 720 px wide, so step 2 sits at
     * left 1440 with scrollX 1440. If none matches, an AssertionError names the current page.
     */
    private static <T extends View> T page(ViewPager pager, Class<T> type) {
        int current = pager.getCurrentItem();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            T found = find(child, type);
            if (found != null && found.isShown() && child.getLeft() - pager.getScrollX() == 0) {
                return found;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on page " + current);
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int currency(ListView list, int currencyId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Currency) list.getAdapter().getItem(i)).getId() == currencyId) {
                return i;
            }
        }
        throw new AssertionError("not listed: " + currencyId);
    }

    /**
     * setSelection scrolls the position into view and idle lets layout run; a ListView's children
     * are only its visible rows, so position 12 with first visible position 9 is child 3.
     */
    private View row(ListView list, int position) {
        list.setSelection(position);
        driver.idle(100);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position, row);
        return row;
    }

    /**
     * Gathers every ToolbarButton under the toolbar and returns the first one that has the action
     * and is shown, so a hidden button with the same action is passed over.
     */
    private static View toolbarButton(Activity activity, String action) {
        List<ToolbarButton> buttons = new ArrayList<>();
        collect(activity.findViewById(R.id.toolbar), buttons);
        for (ToolbarButton button : buttons) {
            if (button.getAction().equals(action) && button.isShown()) {
                return button;
            }
        }
        throw new AssertionError("no toolbar button " + action);
    }

    /**
     * Collects in pre-order and keeps searching inside a ToolbarButton for nested ones.
     */
    private static void collect(View view, List<ToolbarButton> out) {
        if (view instanceof ToolbarButton) {
            out.add((ToolbarButton) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
