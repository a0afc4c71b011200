/*
 * Checks the main-screen feed by reading its RecyclerView: types lists each item's view type in
 * adapter order, the card helpers scroll a card into view and return its item view, and text reads
 * one of its fields. Tests first change stored state: they book entries, age stored messages
 * through the repository, or move the trial end date. They then call restart, which relaunches the
 * app and waits for a new MainActivity whose feed has items, so the feed is built again from that
 * state. Card buttons either lead to an activity that is awaited, or are caught with tapAndCatch,
 * which idles the main looper and returns the intent the app tried to start.
 */
package com.meldeza.pf.fragments.feed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.Book;
import com.meldeza.pf.HelpPreferences;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.SetUpInstall;
import com.meldeza.pf.activity.MainActivity;
import com.meldeza.pf.activity.app.PersonListActivity;
import com.meldeza.pf.activity.reports.bi.ComplexAnalyzeReportActivity;
import com.meldeza.pf.activity.reports.day.FinanceDayReportActivity;
import com.meldeza.pf.activity.utilities.BackupActivity;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.FeedMessagePlugin;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.dialogs.reports.SendSimpleExcelReportDialog;
import com.meldeza.pf.fragments.workplace.WorkplaceDriver;
import com.meldeza.pf.helpers.FormatHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.Format;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The feed on the main screen (MainWithFeedFragment, FeedMessagePlugin): which cards a set-up
 * install shows and when, their figures, their actions, and how they close, expire and sort.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedTest {
    @Rule
    public final SetUpInstall.Running app = new SetUpInstall.Running();
    private Host host;
    private WorkplaceDriver wp;
    private MainContentController controller;
    /**
     * Formats expected amounts in the base currency format, so the strings compared match the ones
     * the cards display.
     */
    private Format amount;

    @Before
    public void start() throws Exception {
        host = app.host();
        wp = new WorkplaceDriver(host);
        controller = App.getInstance().getController();
        amount = FormatHelper.get("BaseCurrencyFormat");
        wp.pass(1000);
        // Dialogs shown at start are dismissed so that no dialog stays over the feed while cards
        // are tapped.
        ShadowDialog.getShownDialogs().forEach(d -> d.dismiss());
        loaded();
    }

    private RecyclerView feed() {
        return host.current().findViewById(R.id.feed);
    }

    /** Waits until the main screen in front has its feed loaded. */
    private void loaded() {
        // The activity check comes first, so feed() is only looked up on the main screen; an
        // adapter with no items means the feed has not loaded yet.
        wp.until(() -> host.current() instanceof MainActivity && feed() != null
                && feed().getAdapter().getItemCount() > 0, 30000);
        wp.pass(500);
    }

    /** The message types of the shown feed, in its order. */
    private List<Integer> types() {
        RecyclerView.Adapter<?> adapter = feed().getAdapter();
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            types.add(adapter.getItemViewType(i));
        }
        return types;
    }

    /** The card of the first message of the type, scrolled into view. */
    private View card(int type) {
        // indexOf finds the first card of the type, so with several type 6 cards only the first is
        // reachable here; card(String) tells those apart by title.
        int position = types().indexOf(type);
        assertTrue("no card of type " + type + " in " + types(), position >= 0);
        // Scrolling then idling is needed, because findViewHolderForAdapterPosition gives null for
        // a position that is not laid out.
        feed().scrollToPosition(position);
        wp.pass(300);
        return feed().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The card of the message with the title (type 6 cards carry theirs). */
    private View card(String title) {
        // Each position is scrolled to in turn, since only laid-out positions have a view holder;
        // the first matching title wins.
        for (int i = 0; i < feed().getAdapter().getItemCount(); i++) {
            feed().scrollToPosition(i);
            wp.pass(200);
            View card = feed().findViewHolderForAdapterPosition(i).itemView;
            if (title.contentEquals(text(card, R.id.title))) {
                return card;
            }
        }
        throw new AssertionError("no card '" + title + "'");
    }

    private static String text(View card, int id) {
        TextView view = card.findViewById(id);
        // A card without the view gives an empty string, so a comparison fails on its text rather
        // than with a null pointer.
        return view == null ? "" : view.getText().toString();
    }

    private String string(int id, Object... args) {
        return host.current().getString(id, args);
    }

    /** Starts the app again from its launcher (the feed loads anew). */
    private void restart() {
        Activity before = host.current();
        host.launch();
        // The new activity must differ from the one in front before the launch; otherwise the old
        // main screen would satisfy the wait at once.
        wp.until(() -> host.current() instanceof MainActivity && host.current() != before, 30000);
        loaded();
    }

    private static IRepository repo(MainContentController controller) {
        // The anonymous AbsPlugin subclass is only a way to reach mContentControllerParams and its
        // repository; the plugin is used for nothing else.
        return new AbsPlugin(controller) {
            IRepository repo() {
                return mContentControllerParams.getRepository();
            }
        }.repo();
    }

    /** Lets the given time pass for a stored message: its creation moves back by that much. */
    private void age(String messageId, long ms) throws Exception {
        IRepository repo = repo(controller);
        FeedMessage message = WorkplaceDriver.get(rx.Single.fromCallable(() -> repo.getFeedMessage(UUID.fromString(messageId))));
        // The created field is changed through reflection and written back with updFeedMessage, so
        // the next feed load sees the message as that much older.
        Field created = FeedMessage.class.getDeclaredField("created");
        created.setAccessible(true);
        created.setLong(message, message.getCreated() - ms);
        WorkplaceDriver.get(rx.Single.fromCallable(() -> {
            repo.updFeedMessage(message);
            return true;
        }));
    }

    /** Taps the view, and lets the app react without opening what it asks for. */
    private Intent tapAndCatch(View view) {
        view.performClick();
        // Twenty idles of 50 ms advance the main looper by one second in all, letting posted work
        // run before the started activity is read.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Robolectric records started activities instead of launching them, so the intent is read
        // back here; it is null if nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Another app (mail, messenger) that takes the intent. */
    private static void installAppFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.other";
        info.activityInfo.name = "org.example.other.Main";
        // Registers the made-up package as a handler for the intent; the tests call this before
        // tapping the cards that send mail or text.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void aNewInstallShowsItsCardsInFeedOrder() throws Exception {
        List<Integer> types = types();
        // The pinned cost diagram, then today's balance (priority 400), today's plan (350), then
        // welcome, auto-backup advice and share (300), all of today.
        assertEquals(List.of(11, 14, 13), types.subList(0, 3));
        // The last three cards share priority 300, so their order is not asserted; the remaining
        // types are sorted before the comparison.
        assertEquals(List.of(3, 4, 6), types.subList(3, types.size()).stream().sorted().toList());
        assertEquals(string(R.string.feed_card_welcome_title), text(card(3), R.id.title));
        assertEquals(string(R.string.feed_card_share_title), text(card(4), R.id.title));
        View backup = card(6);
        assertEquals(string(R.string.feed_msg_auto_backup_title), text(backup, R.id.title));
        assertEquals(string(R.string.feed_msg_auto_backup_action), text(backup, R.id.btn_action));
        // No Facebook promo while the trial runs, no photo advice before the fourth load, no Excel
        // promo nor month summary without older data, no ad (none loads).
        assertEquals(1, types.stream().filter(t -> t == 6).count());
        assertFalse(types.contains(9) || types.contains(12) || types.contains(8) || types.contains(15));
    }

    @Test
    public void cardActionsOpenWhatTheyName() throws Exception {
        Intent mail = new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:support@mail.example"));
        installAppFor(mail);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        installAppFor(share);

        // The app wraps its send intent in a chooser, so the intent it asked for is read from the
        // caught chooser's EXTRA_INTENT.
        Intent chooser = tapAndCatch(card(3).findViewById(R.id.btn_send));
        Intent asked = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, asked.getAction());
        assertEquals("mailto:support@mail.example", asked.getDataString());
        wp.pass(500);

        chooser = tapAndCatch(card(4).findViewById(R.id.btn_send));
        asked = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, asked.getAction());
        assertTrue(asked.getStringExtra(Intent.EXTRA_TEXT).endsWith(host.current().getPackageName()));
        wp.pass(500);

        card(6).findViewById(R.id.btn_action).performClick();
        wp.until(() -> host.current() instanceof BackupActivity, 20000);
        // Returns to the main screen before the cost diagram is tapped, because card() reads the
        // feed of the activity in front.
        host.back();
        wp.until(() -> host.current() instanceof MainActivity, 20000);
        wp.pass(1000);

        card(11).findViewById(R.id.cost_diagram).performClick();
        wp.until(() -> host.current() instanceof ComplexAnalyzeReportActivity, 20000);
    }

    @Test
    public void dayFiguresShowOnTheDayTodayAndBalanceCards() throws Exception {
        Book.income(Date.today(), "1000");
        Book.cost(Date.today(), "250");
        // A day card (type 7) appearing shows both bookings are stored before the restart rebuilds
        // the feed.
        wp.until(() -> types().contains(7), 20000);
        restart();
        View day = card(7);
        assertEquals(String.valueOf(Date.today().getDay()), text(day, R.id.data_day));
        assertEquals(amount.format(new BigDecimal("1000")), text(day, R.id.incomes_amount));
        assertEquals(amount.format(new BigDecimal("250")), text(day, R.id.costs_amount));
        // With no credit entries, the credits row is hidden rather than showing a zero.
        assertEquals(View.GONE, day.findViewById(R.id.credits_layout).getVisibility());

        View today = card(13);
        assertEquals(amount.format(new BigDecimal("250")), text(today, R.id.costs_amount));
        assertEquals(amount.format(new BigDecimal("1000")), text(today, R.id.incomes_amount));
        // The plan amount is not booked by the test, so it comes from the set-up install.
        assertEquals(amount.format(new BigDecimal("50000")), text(today, R.id.incomes_plan_amount));

        // Costs of the last days average over 10 days; the balance lasts balance / average days.
        View balance = card(14);
        // Worked through: 250 of costs over 10 days is 25 a day; 1000 minus 250 leaves 750; 750 /
        // 25 gives the 30 days in the end-date text.
        assertEquals(amount.format(new BigDecimal("25")), text(balance, R.id.costs_amount));
        assertEquals(amount.format(new BigDecimal("750")), text(balance, R.id.balance_amount));
        assertEquals(string(R.string.feed_today_balance_finance_report_end_date_value, 30), text(balance, R.id.end_date));

        card(7).findViewById(R.id.btn_open_report).performClick();
        wp.until(() -> host.current() instanceof FinanceDayReportActivity, 20000);
        // The report opens on the card's day, passed as today's string form under ReportDayKey.
        assertEquals(Date.today().toString(), host.current().getIntent().getStringExtra("ReportDayKey"));
    }

    @Test
    public void olderDataBringsTheLastMonthSummaryAndTheExcelPromo() throws Exception {
        // The first day of this month, moved back one month, is the first day of last month; a
        // further cost is booked one month before that.
        Date lastMonth = Date.today().firstDayOfMonth().addMonth(-1);
        Book.income(lastMonth, "3000");
        Book.cost(lastMonth, "1200");
        Book.cost(lastMonth.addMonth(-1), "100");
        // Counting from three months before this month's first day up to today covers all three
        // bookings, so the restart waits until every one is stored.
        wp.until(() -> Book.count(lastMonth.addMonth(-2), Date.today()) == 3, 20000);
        restart();

        View month = card(8);
        assertEquals(string(R.string.feed_month_finance_report_title,
                com.meldeza.common.Utils.getMonthName(host.current(), lastMonth.getMonth()),
                String.valueOf(lastMonth.getYear())), text(month, R.id.title));
        assertEquals(amount.format(new BigDecimal("3000")), text(month, R.id.incomes_amount));
        // Costs show as a negative amount, and the accumulation is 3000 - 1200 = 1800; the 100
        // booked a month earlier stays out of this card.
        assertEquals(amount.format(new BigDecimal("-1200")), text(month, R.id.costs_amount));
        assertEquals(amount.format(new BigDecimal("1800")), text(month, R.id.accumulations_amount));

        View promo = card(12);
        assertEquals(string(R.string.feed_card_excel_title), text(promo, R.id.title));
        promo.findViewById(R.id.btn_order_example).performClick();
        wp.until(() -> ShadowDialog.getLatestDialog() instanceof SendSimpleExcelReportDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000);
    }

    @Test
    public void facebookPromoShowsOnlyWhileUnpaidAndClosesForGood() throws Exception {
        // The trial end date is set to yesterday directly in the repository, so the restart sees
        // an ended trial.
        new AbsPlugin(controller) {
            void endTrial() {
                mContentControllerParams.getRepository()
                        .setDateParameter(ContentControllerParams.PARAMETER_SUBS_TRIAL_BY_DATE, Date.yesterday());
            }
        }.endTrial();
        restart();
        // Android grants the manifest's INTERNET permission at install; Robolectric does not.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        // The promo is a type 6 card like the backup advice, so it is found by its title instead
        // of its type.
        View promo = card(string(R.string.feed_msg_promo_post_fb_title));
        assertEquals(string(R.string.feed_msg_promo_post_fb_message, "30"), text(promo, R.id.message));
        assertEquals(View.VISIBLE, promo.findViewById(R.id.btn_close).getVisibility());
        // The action tap is caught rather than followed, and the started intent is inspected for
        // the screen and arguments it names.
        Intent opened = tapAndCatch(promo.findViewById(R.id.btn_action));
        // The Facebook share dialog opens (its screen, posting the app's link with its hashtag).
        assertEquals("com.facebook.FacebookActivity", opened.getComponent().getClassName());
        assertEquals("#ExpenseTracker", opened.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")
                .getBundle("params").getString("hashtag"));
        wp.pass(500);
        promo = card(string(R.string.feed_msg_promo_post_fb_title));
        promo.findViewById(R.id.btn_close).performClick();
        // After the close, a single type 6 card remains; the restart then shows that the close
        // holds across feed loads.
        wp.until(() -> types().stream().filter(t -> t == 6).count() == 1, 20000);
        restart();
        assertEquals(1, types().stream().filter(t -> t == 6).count());
    }

    @Test
    public void photoAdviceComesOnTheFourthLoadAndOpensThePersons() throws Exception {
        // Each feed load counts up to 3; the load after that brings the advice.
        for (int loads = new HelpPreferences(host.current()).getPersonPhotoHelpReq(); loads <= 3; loads++) {
            assertFalse(types().contains(9));
            restart();
        }
        View advice = card(9);
        assertEquals(string(R.string.feed_card_advice_photo_title), text(advice, R.id.title));
        advice.findViewById(R.id.btn_open).performClick();
        wp.until(() -> host.current() instanceof PersonListActivity, 20000);
        host.back();
        wp.until(() -> host.current() instanceof MainActivity, 20000);
        // On the way back from the person list, the advice must drop out of the feed within 20
        // seconds.
        wp.until(() -> !types().contains(9), 20000);
    }

    @Test
    public void cardsExpireAfterTheirTime() throws Exception {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 24L * 60 * 60 * 1000;
        // Aged one minute past three days and one minute short of it, the two messages sit on
        // either side of the three-day limit.
        age(FeedMessagePlugin.FEED_MSG_WELCOME_ID, 3 * day + 60000);
        age(FeedMessagePlugin.FEED_MSG_SHARE_FRIENDS_ID, 3 * day - 60000);
        // Costs four days and three days back give day cards of both ages; the wait counts entries
        // from five to two days back, so both must be stored.
        Book.cost(Date.today().prev(4), "10");
        Book.cost(Date.today().prev(3), "20");
        wp.until(() -> Book.count(Date.today().prev(5), Date.today().prev(2)) == 2, 20000);
        restart();
        List<Integer> types = types();
        // Welcome is past its 3 days, share not yet; a day report closes once older than 3 days.
        assertFalse(types.contains(3));
        assertTrue(types.contains(4));
        List<String> days = new ArrayList<>();
        // Each day card is scrolled into view to read its day number, since only laid-out
        // positions have a holder.
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i) == 7) {
                feed().scrollToPosition(i);
                wp.pass(200);
                days.add(text(feed().findViewHolderForAdapterPosition(i).itemView, R.id.data_day));
            }
        }
        assertTrue(days.contains(String.valueOf(Date.today().prev(3).getDay())));
        assertFalse(days.contains(String.valueOf(Date.today().prev(4).getDay())));
    }
}
