/*
 * Shows a pager of daily transaction lists, plus the income, cost and credit totals of the day on
 * the selected page. onCreate binds the views and builds the toolbar, then creates the page
 * adapter in onViewCreated. Only after that can the adapter get the row callback and the activity
 * register as a transaction observer, which onDestroy undoes. Transaction changes reach the
 * activity first. It reloads the totals when a change touches the visible day, then hands the
 * change to the adapter, which passes it to every page it holds.
 */
package com.meldeza.pf.activity.reports.day;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.content.ContentObserver;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.abs.ActivityEx;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.ReportsPlugin;
import com.meldeza.pf.data.models.reports.FinanceDayReportTotalsModel;
import com.meldeza.pf.dialogs.DatePickerDialog;
import com.meldeza.pf.dialogs.manage.DeleteDialog;
import com.meldeza.pf.dialogs.transaction.TransactionDialog;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.Format;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FinanceDayReportActivity extends ActivityEx
	implements ContentObserver<Transaction>, TransactionListAdapter.ListRowCallback {

	final public static String REPORT_DAY_KEY = "ReportDayKey";
	final private String TOOLBAR_ACTION_PICK_DATE = "Action.PickDate";

	private MainContentController controller;
	private ReportsPlugin reportsPlugin;
	private ViewPager pager;
	private TitlePageIndicator pageIndicator;
	private TextView incomesAmount, costsAmount, creditsAmount;
	private FinanceDayReportViewAdapter reportPageAdapter;
	private Subscription dataReportSub;
	private FinanceDayReportActivity me;
	private Format amountFormat;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		controller = App.getInstance().getController();
		reportsPlugin = new ReportsPlugin(controller);
		amountFormat = FormatHelper.get("BaseCurrencyFormat");
		setContentView(R.layout.activity_report_day_finance);
		// Must run before the toolbar setup and onViewCreated, which use the views it looks up.
		onViewCreate(savedInstanceState);

		//config toolbar
		final ToolbarConfig config = new ToolbarConfig();
		config.setStatusBarColor(getResources().getColor(R.color.day_report_activity_statusbar_color));
		config.setBackgroundColor(getResources().getColor(R.color.day_report_activity_toolbar_color));
		config.setDividerColor(getResources().getColor(R.color.day_report_activity_divider_color));
		config.setTextColor(getResources().getColor(R.color.day_report_activity_toolbar_text_color));

		config.setNavButton(new ToolbarImageButton(this, "Public.ToolbarAction.Back", R.drawable.ic_btn_back_regular));
		config.addLeftElement(new ToolbarText(me, me.getString(R.string.report_day_finance)));

		config.setToolbarListener(button -> {
			switch (button.getAction()) {
				case "Public.ToolbarAction.Back":
					onBackPressed();
					break;
				case TOOLBAR_ACTION_PICK_DATE:
					// Opens a date picker preset to the current page's day and limited to dates no
					// earlier than 355 days before today.
					final Date todayDate = reportPageAdapter.getDateByPosition(pager.getCurrentItem());
					final DatePickerDialog dialog = new DatePickerDialog(me, "Дата", todayDate, new DatePickerDialog.DialogListener() {
						@Override
						public void onSelect(Date date) {
						}
					});
					dialog.setMinDate(Date.today().prev(355));
					dialog.show();
					break;
			}
		});

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setWindow(getWindow());
		toolbar.setTypeface(App.getMediumTypeface());
		toolbar.config(config);
		onViewCreated(savedInstanceState);
		reportPageAdapter.setCallback(me);
		controller.getTransactObserverPool().add(me);
	}

	@Override
	public void onListRowPressed(Transaction transaction) {
		// The dialog gets a clone, so edits made there do not touch the instance shown in the
		// list.
		new TransactionDialog(me, controller, transaction.clone()).show();
	}

	@Override
	public void onListRowLongPressed(Transaction transaction) {
		final String message = getString(R.string.dialog_delete_transaction);

		new DeleteDialog<>(me, message, transaction, record -> {
			controller.delTransaction(record);
		}).show();
	}

	@Override
	public void onInsert(Transaction transaction) {
		Date day = reportPageAdapter.getDateByPosition(pager.getCurrentItem());
		if (day.equals(transaction.getDate())) reLoadTotals(day);
		reportPageAdapter.onInsert(transaction);
	}

	@Override
	public void onUpdate(Transaction transaction, Transaction previous) {
		// A change counts if either the new or the previous date is the visible day, so moving a
		// transaction away from that day still refreshes its totals. The single | evaluates both
		// comparisons but gives the same result as ||.
		Date day = reportPageAdapter.getDateByPosition(pager.getCurrentItem());
		if ((day.equals(transaction.getDate())) | (day.equals(previous.getDate())))
			reLoadTotals(day);
		reportPageAdapter.onUpdate(transaction, previous);
	}

	@Override
	public void onRemove(Transaction transaction) {
		Date day = reportPageAdapter.getDateByPosition(pager.getCurrentItem());
		if (day.equals(transaction.getDate())) reLoadTotals(day);
		reportPageAdapter.onRemove(transaction);
	}

	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy means the pool no longer holds this activity once
		// it is destroyed.
		controller.getTransactObserverPool().remove(me);
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// Replaces the default exit transition; it follows super.finish so that it applies to this
		// close.
		overridePendingTransition(R.anim.on_top_activity_close_enter, R.anim.on_top_activity_close_exit);
	}

	private void onViewCreate(Bundle savedInstanceState) {
		pager = (ViewPager) findViewById(R.id.pager);
		pageIndicator = (TitlePageIndicator) findViewById(R.id.page_indicator);
		incomesAmount = (TextView) findViewById(R.id.incomes);
		costsAmount = (TextView) findViewById(R.id.costs);
		creditsAmount = (TextView) findViewById(R.id.credits);
		final Typeface labelFont = App.getRegularTypeface();
		pageIndicator.setTypeface(labelFont);
		incomesAmount.setTypeface(labelFont);
		costsAmount.setTypeface(labelFont);
		creditsAmount.setTypeface(labelFont);
		Utils.setTypeface(this, R.id.incomes_label, labelFont);
		Utils.setTypeface(this, R.id.costs_label, labelFont);
		Utils.setTypeface(this, R.id.credits_label, labelFont);

	}

	private void reLoadTotals(Date day) {
		// Cancels a load still running for an earlier day, so its late result cannot overwrite the
		// totals of the day now shown.
		if ( (dataReportSub != null) && !dataReportSub.isUnsubscribed())
			dataReportSub.unsubscribe();

		// The query runs on a fresh thread, and its result is applied on the main thread, where
		// the TextViews may be touched.
		dataReportSub = reportsPlugin.getFinanceDayReportTotalsModel(day)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new SuccessSubscriber<FinanceDayReportTotalsModel>(OnErrorAction.Abort) {
					@Override
					public void onSuccess(FinanceDayReportTotalsModel totals) {
						incomesAmount.setText(amountFormat.format(totals.getIncomeAmount()));
						costsAmount.setText(amountFormat.format(totals.getCostAmount()));
						creditsAmount.setText(amountFormat.format(totals.getCreditOutAmount()));
					}
				});
		rxSubscribe(dataReportSub);
	}

	private void onViewCreated(Bundle savedInstanceState) {
		reportPageAdapter = new FinanceDayReportViewAdapter(reportsPlugin);
		// Keeps up to two pages on each side of the current one alive, so the adapter's page map
		// and event forwarding cover those pages too.
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(reportPageAdapter);

		// Totals are loaded only here and from the observer callbacks, so each page change fetches
		// the selected day's totals.
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				Date day = reportPageAdapter.getDateByPosition(position);
				reLoadTotals(day);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		pageIndicator.setViewPager(pager);

		// The starting day comes from saved state on recreation, else from the launching intent,
		// else today.
		String todayStr = null;
		if (savedInstanceState != null) todayStr = savedInstanceState.getString(REPORT_DAY_KEY);
		else todayStr = getIntent().getStringExtra(REPORT_DAY_KEY);

		// The last pager position is today. For example, a difference of 3 gives position 61 - 3 -
		// 1 = 57, which getDateByPosition maps back to three days before today. A negative
		// difference is clamped to 0, which means today.
		int page = (int) Date.diff(todayStr == null ? Date.today() : Date.valueOf(todayStr), Date.today(), 5);
		if (page < 0) page = 0;
		pager.setCurrentItem(reportPageAdapter.getCount() - page  - 1, false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the visible day as a string so that onViewCreated can reopen the same page after
		// recreation.
		outState.putString(REPORT_DAY_KEY, reportPageAdapter.
				getDateByPosition(pager.getCurrentItem()).toString());
	}
}
