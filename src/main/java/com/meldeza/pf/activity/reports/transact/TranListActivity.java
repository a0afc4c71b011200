/*
 * Shows the user's transactions month by month in a swipeable pager, with the last of 60 pages
 * being the current month, and lets a person filter narrow every page to rows owned by that
 * person. Each page is a list that loads its rows on a background thread and fills them on the
 * main thread. The activity registers itself with the controller's transaction observer pool.
 * Updates and removals are turned into report rows and then applied to the pages that are
 * currently loaded. Tapping a row opens an edit dialog, and a long press asks to delete the
 * transaction.
 */
package com.meldeza.pf.activity.reports.transact;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;

import com.meldeza.common.base.Date;
import com.meldeza.common.content.ContentObserver;
import com.meldeza.common.ui.ex.ViewPagerEx;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfigFactory;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarStyle;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.abs.ActivityEx;
import com.meldeza.pf.activity.reports.transact.adapters.TransactionListReportAdapter;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.ReportsPlugin;
import com.meldeza.pf.data.models.reports.TransactionListReportRow;
import com.meldeza.pf.dialogs.manage.DeleteDialog;
import com.meldeza.pf.dialogs.transaction.TransactionDialog;
import com.meldeza.pf.helpers.AnimationHelper;
import com.meldeza.pf.rx.SimpleSubscriber;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.widget.panels.PersonFilterPanel;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import rx.Observable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TranListActivity extends ActivityEx
        implements PersonFilterPanel.Callback,
        TransactionListReportAdapter.ListRowCallback,
        ContentObserver<Transaction> {

    /**
     * Keeps a reference to the activity so that anonymous subscribers and lambdas, where this
     * would mean the inner object, can pass the activity as context or callback.
     */
    private TranListActivity me;
    private MainContentController controller;
    /**
     * Used by the activity for observer events, separate from the plugin the pager adapter creates
     * for its own page loads.
     */
    private ReportsPlugin reportsPlugin;

    private Toolbar toolbar;
    private ViewPagerEx pager;
    private TitlePageIndicator pageIndicator;
    private PersonFilterPanel personFilterPanel;
    private View personFilterLayout;

    private MonthReportAdapter monthReportAdapter;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        me = this;
        controller = App.getInstance().getController();
        reportsPlugin = new ReportsPlugin(controller);

        setContentView(R.layout.activity_report_transaction_list);

        // The pager and indicator are looked up here, before the toolbar. onViewCreated, at the
        // end of onCreate, relies on both being set.
        onViewCreate(savedInstanceState);

        ToolbarConfig cfg = ToolbarConfigFactory.get(me, ToolbarStyle.DEFAULT);

        cfg.setNavButton(
                new ToolbarImageButton(
                        me,
                        "Public.ToolbarAction.Back",
                        R.drawable.ic_btn_back_regular
                )
        );

        String title = getString(R.string.report_transaction_list);
        cfg.addLeftElement(new ToolbarText(me, title));

        // Matches the action string given to the nav button above, so that only the back button
        // triggers onBackPressed.
        cfg.setToolbarListener(button -> {
            switch (button.getAction()) {
                case "Public.ToolbarAction.Back":
                    onBackPressed();
            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setWindow(getWindow());
        toolbar.setTypeface(App.getMediumTypeface());
        toolbar.config(cfg);

        personFilterLayout = findViewById(R.id.person_filter_layout);
        personFilterPanel = (PersonFilterPanel) findViewById(R.id.person_filter);

        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
        }

        onViewCreated(savedInstanceState);
    }

    private void onViewCreate(Bundle savedInstanceState) {

        pager = (ViewPagerEx) findViewById(R.id.pager);
        pageIndicator = (TitlePageIndicator) findViewById(R.id.page_indicator);

        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        Typeface mediumTypeface = App.getRegularTypeface();

        pageIndicator.setTypeface(mediumTypeface);
    }


    private void onViewCreated(Bundle savedInstanceState) {

        // The activity is passed as the row callback, so taps on any page come back to
        // onListRowPressed and onListRowLongPressed.
        monthReportAdapter = new MonthReportAdapter(controller, me);
        pager.setAdapter(monthReportAdapter);
        pageIndicator.setViewPager(pager);

        // With 60 pages the index is 59, which getDateByPosition maps to the current month. This
        // opens the report on today's month, without animation.
        pager.setCurrentItem(monthReportAdapter.getCount() - 1, false);

        controller.getActivePersons()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber<Person>(OnErrorAction.Abort) {

                    @Override
                    public void onNext(Person person) {
                        personFilterPanel.addPerson(person);
                    }

                    @Override
                    public void onCompleted() {
                        // The filter callback is attached only after every active person has been
                        // added, so onFilter cannot fire while the panel is still being filled.
                        personFilterPanel.setCallback(me);
                    }
                });

        // From here on, transaction changes reach onUpdate and onRemove. onDestroy removes the
        // registration.
        controller.getTransactObserverPool().add(me);
    }

    // PersonFilterPanel.Callback
    @Override
    public void onFilter(Person person) {
        // A null person clears the filter. The adapter then reloads every loaded page without
        // filtering.
        monthReportAdapter.onFilter(person != null ? person.getId() : null);
    }

    // TransactionListReportAdapter.ListRowCallback
    @Override
    public void onListRowPressed(Transaction tran) {
        // The dialog gets a clone, so its edits work on a copy rather than the instance held by
        // the list row.
        TransactionDialog dialog = new TransactionDialog(me, controller, tran.clone());
        dialog.show();
        App.getInstance().sendUserActionLog("TranListReport", "onListRowPressed",
                "", "редактирование");
    }

    @Override
    public void onListRowLongPressed(Transaction tran) {
        String message = getString(R.string.dialog_delete_transaction);

        // The lambda deletes through the controller. This method does not touch the pages
        // themselves; rows leave a page only in onRemove or onUpdate.
        new DeleteDialog<>(me, message, tran,
                (tran1) -> {
                    controller.delTransaction(tran1);
                }
        ).show();
        App.getInstance().sendUserActionLog("TranListReport", "onListRowLongPressed",
                "", "удаление");
    }

    // ContentObserver<Transaction>
    @Override
    public void onInsert(Transaction tran) {
    }

    /**
     * Holds the updated row (row1) and the previous row (row2) so that Single.zip can hand both to
     * onUpdate's subscriber at once.
     */
    private static final class UpdateToken {
        TransactionListReportRow row1;
        TransactionListReportRow row2;

        UpdateToken(TransactionListReportRow row1, TransactionListReportRow row2) {
            this.row1 = row1;
            this.row2 = row2;
        }
    }

    @Override
    public void onUpdate(Transaction tran, Transaction previous) {
        // Both transactions are resolved to report rows in parallel, and the adapter is called
        // only when both lookups succeed. The adapter is always called on the main thread, because
        // it changes views.
        Single.zip(
                reportsPlugin.getTransactionListReportRow(tran),
                reportsPlugin.getTransactionListReportRow(previous),
                UpdateToken::new
        )
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<UpdateToken>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(UpdateToken token) {
                        monthReportAdapter.onUpdateTransaction(token.row1, token.row2);
                    }
                });
    }

    @Override
    public void onRemove(Transaction tran) {
        // The row is resolved off the main thread, and its removal is applied on the main thread.
        reportsPlugin.getTransactionListReportRow(tran)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<TransactionListReportRow>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(TransactionListReportRow removeRow) {
                        monthReportAdapter.onDeleteTransaction(removeRow);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Unregisters before teardown, so the observer pool stops calling into a destroyed
        // activity and its pager.
        controller.getTransactObserverPool().remove(me);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The transition override comes after super.finish(), so the close animation replaces the
        // default one for this exit.
        super.finish();

        overridePendingTransition(
                R.anim.on_top_activity_close_enter,
                R.anim.on_top_activity_close_exit
        );
    }

    /**
     * Each page object is the Date of its month. The views map links each of these Dates to the
     * list view currently attached for that page. personId holds the active filter, which new
     * pages apply on creation and onFilter reapplies to loaded pages.
     */
    private static class MonthReportAdapter
            extends PagerAdapter {

        private final SimpleDateFormat dateFormatter;

        /**
         * Holds only the pages the pager has instantiated and not yet destroyed. onFilter,
         * onUpdateTransaction and onDeleteTransaction act on these entries alone.
         */
        private Map<Date, MonthReportListView> views;

        private TransactionListReportAdapter.ListRowCallback listRowCallback;

        private ReportsPlugin reportsPlugin;

        /**
         * Null means no filter. Otherwise a row is kept when its account owner or its item owner
         * has this id.
         */
        private UUID personId;

        private int MAX_PERIODS = 60;

        private int contentRowType = 1;

        MonthReportAdapter(MainContentController controller,
                           TransactionListReportAdapter.ListRowCallback listRowCallback) {
            final Locale locale = Locale.getDefault();

            String pattern = "MMM yyyy";

            // Above API 18 the skeleton is turned into the locale's preferred month-and-year
            // pattern. Older versions keep the literal pattern.
            if (Build.VERSION.SDK_INT > 18)
                pattern = DateFormat.getBestDateTimePattern(locale, "MMM yyyy");

            this.dateFormatter = new SimpleDateFormat(pattern, locale);
            this.dateFormatter.applyLocalizedPattern(pattern);

            views = new HashMap<>(4);
            this.listRowCallback = listRowCallback;
            reportsPlugin = new ReportsPlugin(controller);
        }

        @Override
        public int getCount() {
            return MAX_PERIODS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Date date = getDateByPosition(position);
            return dateFormatter.format(date.toJavaDate());
        }

        // The last page is the current month, earlier pages go back one month each
        private Date getDateByPosition(int position) {
            // Example: position 59 adds 0 months, giving the first day of the current month.
            // Position 0 adds -59 months, giving 59 months earlier.
            return Date.today().firstDayOfMonth().addMonth(position - MAX_PERIODS + 1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context context = container.getContext();

            Date date = getDateByPosition(position);

            // The view carries its month's date, which isViewFromObject compares with the page
            // key.
            MonthReportListView recyclerView = new MonthReportListView(context, date);

            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            final TransactionListReportAdapter adapter
                    = new TransactionListReportAdapter(listRowCallback);

            adapter.setContentRowType(contentRowType);
            recyclerView.setAdapter(adapter);

            container.addView(recyclerView);

            // The range passed runs from the day before the month's first day to the day after its
            // last day. Which transactions fall inside is decided by getTransactionsUnsafe.
            Observable<TransactionListReportRow> observable
                    = reportsPlugin.getTransactionsUnsafe(
                            date.firstDayOfMonth().prev(),
                            date.lastDayOfMonth().next())
                    .flatMapSingle(tran -> reportsPlugin.getTransactionListReportRow(tran));
            
            // personId is read once, when the page is built. Later filter changes reach this page
            // through onFilter.
            if (personId != null) {
                observable = observable
                        .filter(row -> {
                            Person accountOwner = row.getAccountOwner();
                            Person itemOwner = row.getItemOwner();

                            boolean accountBelongs = accountOwner != null &&
                                    accountOwner.getId().equals(personId);

                            boolean itemBelongs = itemOwner != null &&
                                    itemOwner.getId().equals(personId);

                            return accountBelongs | itemBelongs;
                        });
            }

            // All matching rows are collected into one list, so the adapter receives the page's
            // content in a single call on the main thread.
            observable.subscribeOn(Schedulers.newThread())
                    .toList()
                    .toSingle()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SuccessSubscriber<List<TransactionListReportRow>>(OnErrorAction.Abort) {
                        @Override
                        public void onSuccess(List<TransactionListReportRow> rows) {
                            adapter.setContentList(rows);
                        }
                    });

            views.put(date, recyclerView);

            // The Date, not the view, is the page key the pager hands back to isViewFromObject and
            // destroyItem.
            return date;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            MonthReportListView recyclerView = (MonthReportListView) view;
            Date date = (Date) object;
            return recyclerView.getDate().equals(date);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Date date = (Date) object;
            // The key's view is removed from the container and dropped from the map, so later
            // filter, update and delete calls skip this page.
            container.removeView(views.get(date));
            views.remove(date);
        }

        /**
         * Only pages in views are reloaded. Pages created later read the new personId in
         * instantiateItem.
         */
        void onFilter(UUID personId) {
            this.personId = personId;

            for (Date date : views.keySet()) {
                Observable<TransactionListReportRow> observable
                        = reportsPlugin.getTransactionsUnsafe(
                        date.firstDayOfMonth().prev(),
                        date.lastDayOfMonth().next())
                        .flatMapSingle(tran -> reportsPlugin.getTransactionListReportRow(tran));

                if (this.personId != null) {
                    observable = observable
                            .filter(row -> {
                                Person accountOwner = row.getAccountOwner();
                                Person itemOwner = row.getItemOwner();

                                boolean accountBelongs = accountOwner != null &&
                                        accountOwner.getId().equals(this.personId);

                                boolean itemBelongs = itemOwner != null &&
                                        itemOwner.getId().equals(this.personId);

                                return accountBelongs | itemBelongs;
                            });
                }

                observable
                        .subscribeOn(Schedulers.newThread())
                        .toList()
                        .toSingle()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<List<TransactionListReportRow>>(OnErrorAction.Abort) {
                            @Override
                            public void onSuccess(List<TransactionListReportRow> rows) {
                                MonthReportListView view = views.get(date);
                                // The page may have been destroyed while its rows were loading. In
                                // that case the result is discarded.
                                if (view == null)
                                    return;
                                // The list contents are swapped inside a fade, rather than
                                // replaced at once.
                                AnimationHelper.fadeReplaceContent(view, () -> {
                                    TransactionListReportAdapter adapter = (TransactionListReportAdapter) view.getAdapter();
                                    adapter.setContentList(rows);
                                });
                            }
                        });


            }
        }

        /**
         * row1 is the transaction's new row and row2 its previous one. Every loaded page is
         * visited, because the change may move the transaction to another month.
         */
        void onUpdateTransaction(TransactionListReportRow row1,
                                 TransactionListReportRow row2) {
            for (MonthReportListView view : views.values()) {
                TransactionListReportAdapter adapter = (TransactionListReportAdapter) view.getAdapter();

                Date monthFirstDate = view.getDate().firstDayOfMonth();
                Date monthLastDate = view.getDate().lastDayOfMonth();

                Date tranDate = row1.getDate();

                // For every loaded page, row2 is replaced by row1 only when row1's date lies
                // inside that page's month and, with a filter set, row1 belongs to the selected
                // person. In every other case row1 is removed from that page.
                if (tranDate.afterOrEqual(monthFirstDate) & tranDate.beforeOrEqual(monthLastDate)) {
                    if (personId != null) {
                        Person accountOwner = row1.getAccountOwner();
                        Person itemOwner = row1.getItemOwner();

                        boolean accountBelongs = accountOwner != null &&
                                accountOwner.getId().equals(personId);

                        boolean itemBelongs = itemOwner != null &&
                                itemOwner.getId().equals(personId);

                        if (accountBelongs | itemBelongs)
                            adapter.updContentRow(row1, row2);
                        else
                            adapter.delContentRow(row1);
                    } else {
                        adapter.updContentRow(row1, row2);
                    }
                } else
                    adapter.delContentRow(row1);
            }
        }

        /**
         * The row is removed from every loaded page without checking its month, leaving each
         * adapter to ignore rows it does not hold.
         */
        void onDeleteTransaction(TransactionListReportRow row) {
            for (MonthReportListView recyclerView : views.values()) {
                TransactionListReportAdapter adapter = (TransactionListReportAdapter) recyclerView.getAdapter();
                adapter.delContentRow(row);
            }
        }
    }

    /**
     * A plain list view that also remembers the first day of the month it shows. The adapter uses
     * this date to match pages and to test which month an updated row belongs to.
     */
    private static class MonthReportListView extends RecyclerView {

        private Date date;

        public MonthReportListView(Context context, Date date) {
            super(context);
            this.date = date;
        }

        public Date getDate() {
            return date;
        }
    }
}
