/*
 * Shows a one-month text finance report. onCreate reads the active app date, builds nine ReportRow
 * views and adds seven of them to the rows container. It then loads the person list into the
 * person filter and a FinanceTextReportModel for the active month with a null person, both
 * asynchronously. Changing the person or the month queries ReportsPlugin again, using the other
 * panel's current value. Each result reaches cfgReportByModel on the main thread, which picks
 * active-period or plain-month labels and amounts and hides the end-balance and credit rows when
 * the model calls for it.
 */
package com.meldeza.pf.activity.reports.text;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.meldeza.common.base.Date;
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
import com.meldeza.pf.app.Person;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.BaseModule;
import com.meldeza.pf.data.controller.plugins.ReportsPlugin;
import com.meldeza.pf.data.models.reports.FinanceTextReportModel;
import com.meldeza.pf.helpers.AnimationHelper;
import com.meldeza.pf.rx.SimpleSubscriber;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.widget.panels.MonthSelectorPanel;
import com.meldeza.pf.ui.widget.panels.PersonFilterPanel;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FinanceReportActivity
	extends ActivityEx
	implements PersonFilterPanel.Callback, MonthSelectorPanel.Callback
{
	/**
	 * Alias of this, set first in onCreate; used as the Context for rows, strings and the toolbar
	 * text.
	 */
	private FinanceReportActivity me;

	private MainContentController controller;
	private BaseModule baseModule;
	private ReportsPlugin reportsPlugin;

	/**
	 * Read once in onCreate, before the views are set up, because onViewCreate uses it to
	 * initialize the month selector.
	 */
	private Date appActiveDate;
	// periods from this date on show both balance amounts
	private final Date endAllBalancePeriod = Date.create(2017, 5, 1);

	// *** Views
	private PersonFilterPanel personFilter;
	private MonthSelectorPanel monthSelector;
	/**
	 * Starts fully transparent; the first report fades it in, and later month changes fade-replace
	 * its content.
	 */
	private ScrollView report_data;
	private LinearLayout rows;

	/**
	 * Labels and amounts of these rows are rewritten on every report by cfgReportByModel.
	 */
	private ReportRow balanceBeg;
	private ReportRow incomes;
	private ReportRow costs;
	private ReportRow getCredits;
	private ReportRow payCredits;
	private ReportRow giveDebtors;
	private ReportRow getBackDebtors;
	private ReportRow balanceEnd;
	private ReportRow accumulations;

	// *** Overrides
	/***
	 * Lifecycle: onCreate
	 */
	@Override
	protected void onCreate (@Nullable Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		me = this;

		controller = App.getInstance().getController();
		baseModule = new BaseModule(controller);
		reportsPlugin = new ReportsPlugin(controller);
		// Must be set before onViewCreate runs below, since the month selector is configured from
		// it.
		appActiveDate = baseModule.getActiveAppDate();

		setContentView(R.layout.activity_report_simple_finance);
		// Binds views and builds rows before the toolbar is set up; data loading starts only at
		// the end, in onViewCreated, once every view exists.
		onViewCreate (savedInstanceState);

		ToolbarConfig config = ToolbarConfigFactory.get(this, ToolbarStyle.DEFAULT);
		config.setNavButton(new ToolbarImageButton(this, "Public.ToolbarAction.Back", R.drawable.ic_btn_back_regular));
		config.addLeftElement(new ToolbarText(me, me.getString(R.string.report_simple_finance)));
		// Only the Back action is handled; any other action string falls through the switch with
		// no effect.
		config.setToolbarListener(toolbarButton -> {
			String action = toolbarButton.getAction();
			switch (action) {
				case "Public.ToolbarAction.Back":
					onBackPressed();
					break;
			}
		});

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setWindow(getWindow());
		toolbar.setTypeface(App.getMediumTypeface());
		toolbar.config(config);

		// continue creating
		onViewCreated(savedInstanceState);
	}

	@Override
	public void finish () {
		super.finish();
		// Called after super.finish so the close animation replaces the default transition.
		overridePendingTransition(R.anim.on_top_activity_close_enter, R.anim.on_top_activity_close_exit);
	}

	// *** View Event Handlers
	/***
	 * Initial view setup
	 */
	private void onViewCreate (Bundle savedInstanceState) {
		// *** initial setup DOM
		personFilter = findViewById(R.id.person_filter);
		personFilter.setCallback(this);
		monthSelector = findViewById(R.id.month_selector);
		// Both the maximum and the current period are the active month, so the selector opens on
		// it.
		monthSelector.setMaxPeriod(appActiveDate.getYear(), appActiveDate.getMonth());
		monthSelector.setCurPeriod(appActiveDate.getYear(), appActiveDate.getMonth());
		monthSelector.setCallback(this);
		report_data = findViewById(R.id.report_data);
		// Kept hidden until the first report arrives, so empty rows are never shown.
		report_data.setAlpha(0);

		rows = findViewById(R.id.rows);

		balanceBeg = new ReportRow(me, R.drawable.simple_report_accounts, ReportRow.DEFAULT_COLOR);
		balanceEnd = new ReportRow(me, R.drawable.simple_report_accounts, ReportRow.DEFAULT_COLOR);
		incomes = new ReportRow(me, R.drawable.simple_report_incomes, ReportRow.GREEN_COLOR);
		costs = new ReportRow(me, R.drawable.simple_report_costs, ReportRow.RED_COLOR);
		getCredits = new ReportRow(me, R.drawable.simple_report_credits, ReportRow.GREEN_COLOR);
		payCredits = new ReportRow(me, R.drawable.simple_report_credits, ReportRow.RED_COLOR);
		giveDebtors = new ReportRow(me, R.drawable.simple_report_debtors, ReportRow.RED_COLOR);
		getBackDebtors = new ReportRow(me, R.drawable.simple_report_debtors, ReportRow.GREEN_COLOR);
		accumulations = new ReportRow(me, R.drawable.simple_report_accums, ReportRow.DEFAULT_COLOR);

		// Gives the rows captions before any data arrives; cfgReportByModel resets them for each
		// report.
		setActivePeriodLabels();

		rows.addView(balanceBeg);
		rows.addView(incomes);
		rows.addView(costs);

		rows.addView(getCredits);

		// INVISIBLE keeps the icon's space, so this row's text stays aligned with the getCredits
		// row above, which shows the same credits icon.
		payCredits.setIconVisibility(View.INVISIBLE);
		rows.addView(payCredits);

		rows.addView(balanceEnd);
		rows.addView(accumulations);
	}

	/***
	 * onCreated
	 */
	private void onViewCreated (Bundle savedInstanceState) {
		// load persons for person selector
		controller
			.getPersons()
			.subscribeOn(Schedulers.newThread())
			.observeOn(AndroidSchedulers.mainThread())
			.toList()
			.subscribe(new SimpleSubscriber<List<Person>>(OnErrorAction.Abort) {
				@Override
				public void onNext (List<Person> persons) {
					// toList collects every emitted person, so this runs once with the whole list,
					// on the main thread.
					personFilter.setPersons(persons);
				}
			});

		// load report
		Date period = baseModule.getActiveAppDate();

		// Passes a null person because the filter starts with no selection. Work runs on a new
		// thread and the result is delivered on the main thread, where the row views may be
		// changed.
		reportsPlugin
			.getFinanceReportModel(new ReportsPlugin.FinanceReportParams(null, period.getYear(), period.getMonth()))
			.subscribeOn(Schedulers.newThread())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new SuccessSubscriber<FinanceTextReportModel>(OnErrorAction.Abort) {
				@Override
				public void onSuccess(FinanceTextReportModel report) {
					// The rows are filled inside the first fade-in of report_data rather than
					// before it starts.
					AnimationHelper.fadeInContent(report_data, () -> {
						cfgReportByModel(report);
						// set layout transition after animation to prevent rows jump animation
						rows.setLayoutTransition(new LayoutTransition());
					});
				}
			});
	}

	// *** Business Logic and Helpers
	@Override
	public void onFilter (Person person) {
		// load report
		UUID personUID = person != null ? person.getId() : null;
		// Keeps the selected month and changes only the person; a null person passes a null UID.
		// Rows are updated in place with no fade.
		int year = monthSelector.getCurYear();
		int month = monthSelector.getCurMonth();

		reportsPlugin
			.getFinanceReportModel(new ReportsPlugin.FinanceReportParams(personUID, year, month))
			.subscribeOn(Schedulers.newThread())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new SuccessSubscriber<FinanceTextReportModel>(OnErrorAction.Abort) {
				@Override
				public void onSuccess(FinanceTextReportModel report) {
					cfgReportByModel(report);
				}
			});
	}

	@Override
	public void onMonthSelect (int year, int month) {
		// load report
		Person person = personFilter.getCurPerson();
		// Keeps the current person filter; the new month's report is swapped in through
		// fadeReplaceContent.
		UUID personUID = person != null ? person.getId() : null;

		reportsPlugin
			.getFinanceReportModel(new ReportsPlugin.FinanceReportParams(personUID, year, month))
			.subscribeOn(Schedulers.newThread())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new SuccessSubscriber<FinanceTextReportModel>(OnErrorAction.Abort) {
				@Override
				public void onSuccess(FinanceTextReportModel report) {
					AnimationHelper.fadeReplaceContent(report_data, () -> FinanceReportActivity.this.cfgReportByModel(report));
				}
			});
	}

	// *** View Helpers
	private void setActivePeriodLabels () {
		// An empty second label hides label2 in ReportRow, so those rows show a single caption.
		balanceBeg.setLabels(me.getString(R.string.report_simple_finance_money_rest), "");
		incomes.setLabels(me.getString(R.string.report_simple_finance_incomes), me.getString(R.string.report_simple_finance_incomes_remain));
		costs.setLabels(me.getString(R.string.report_simple_finance_costs), me.getString(R.string.report_simple_finance_costs_remain));
		getCredits.setLabels(me.getString(R.string.report_simple_finance_credits_get), "");
		payCredits.setLabels(me.getString(R.string.report_simple_finance_credits), me.getString(R.string.report_simple_finance_credits_remain));
		giveDebtors.setLabels(me.getString(R.string.report_simple_finance_debtors_give), "");
		getBackDebtors.setLabels(me.getString(R.string.report_simple_finance_debtors), me.getString(R.string.report_simple_finance_debtors_remain));
		balanceEnd.setLabels(me.getString(R.string.report_simple_finance_money_forecast), "");
		accumulations.setLabels(me.getString(R.string.report_simple_finance_accumulation_forecast), "");
	}

	/**
	 * Every second label is empty here, so past months show one caption per row.
	 */
	private void setMonthDefaultLabels () {
		balanceBeg.setLabels(me.getString(R.string.report_simple_finance_begin_balance), "");
		incomes.setLabels(me.getString(R.string.report_simple_finance_incomes_by_month), "");
		costs.setLabels(me.getString(R.string.report_simple_finance_costs_by_month), "");
		getCredits.setLabels(me.getString(R.string.report_simple_finance_credits_get), "");
		payCredits.setLabels(me.getString(R.string.report_simple_finance_credits), "");
		giveDebtors.setLabels(me.getString(R.string.report_simple_finance_debtors_give), "");
		getBackDebtors.setLabels(me.getString(R.string.report_simple_finance_debtors), "");
		balanceEnd.setLabels(me.getString(R.string.report_simple_finance_end_balance), "");
		accumulations.setLabels(me.getString(R.string.report_simple_finance_accumulation_by_month), "");
	}

	/**
	 * The active period shows fact and remain pairs for incomes, costs, paid credits and returned
	 * debts. The balances show the extra "All" amount only for periods from endAllBalancePeriod
	 * on.
	 */
	private void setActivePeriodAmounts (FinanceTextReportModel report) {

		// afterOrEqual means the boundary period itself already gets both balance amounts.
		if (report.getPeriod().afterOrEqual(endAllBalancePeriod)) {
			balanceBeg.setAmounts(report.getBalanceBeg(), report.getBalanceBegAll());
		} else {
			balanceBeg.setAmount1Only(report.getBalanceBeg());
		}
		incomes.setAmounts(report.getIncomesFact(), report.getIncomesRemain());
		costs.setAmounts(report.getCostsFact(), report.getCostsRemain());
		getCredits.setAmount1Only(report.getGetCredits());
		payCredits.setAmounts(report.getPayCreditsFact(), report.getPayCreditsRemain());
		giveDebtors.setAmount1Only(report.getGiveDebtors());
		getBackDebtors.setAmounts(report.getGetBackDebtorsFact(), report.getGetBackDebtorsRemain());
		if (report.getPeriod().afterOrEqual(endAllBalancePeriod)) {
			balanceEnd.setAmounts(report.getBalanceEnd(), report.getBalanceEndAll());
		} else {
			balanceEnd.setAmount1Only(report.getBalanceEnd());
		}
		accumulations.setAmount1WithPercent(report.getAccumulations(), report.getAccumulationPercent());
	}

	/**
	 * Matches setActivePeriodAmounts except that each flow shows only its fact value; balance and
	 * accumulation handling is identical.
	 */
	private void setMonthDefaultAmounts (FinanceTextReportModel report) {
		if (report.getPeriod().afterOrEqual(endAllBalancePeriod)) {
			balanceBeg.setAmounts(report.getBalanceBeg(), report.getBalanceBegAll());
		} else {
			balanceBeg.setAmount1Only(report.getBalanceBeg());
		}
		incomes.setAmount1Only(report.getIncomesFact());
		costs.setAmount1Only(report.getCostsFact());
		getCredits.setAmount1Only(report.getGetCredits());
		payCredits.setAmount1Only(report.getPayCreditsFact());
		giveDebtors.setAmount1Only(report.getGiveDebtors());
		getBackDebtors.setAmount1Only(report.getGetBackDebtorsFact());
		if (report.getPeriod().afterOrEqual(endAllBalancePeriod)) {
			balanceEnd.setAmounts(report.getBalanceEnd(), report.getBalanceEndAll());
		} else {
			balanceEnd.setAmount1Only(report.getBalanceEnd());
		}
		accumulations.setAmount1WithPercent(report.getAccumulations(), report.getAccumulationPercent());
	}

	/***
	 * Config report elements for actual report
	 * @param report data object
	 */
	private void cfgReportByModel (FinanceTextReportModel report) {
		// Labels and amounts are switched together so the captions match how many amounts each row
		// shows.
		if (report.isActivePeriod()) {
			setActivePeriodLabels();
			setActivePeriodAmounts(report);
		} else {
			setMonthDefaultLabels();
			setMonthDefaultAmounts(report);
		}

		// hide "end balance" for the active period when the report is not full
		if (report.isActivePeriod() & !report.isFullReport()) {
			balanceEnd.setVisibility(View.GONE);
		} else {
			balanceEnd.setVisibility(View.VISIBLE);
		}

		// hide "get/return credits" if the period has no credit operations
		if ((report.getGetCredits().compareTo(BigDecimal.ZERO) == 0) & (report.getPayCreditsFact().compareTo(BigDecimal.ZERO) == 0) & (report.getPayCreditsRemain().compareTo(BigDecimal.ZERO) == 0)) {
			// Credit rows are hidden only when received, paid and remaining credits all equal
			// zero. compareTo is used because BigDecimal.equals also compares scale, so 0.00 would
			// not equal ZERO.
			getCredits.setVisibility(View.GONE);
			payCredits.setVisibility(View.GONE);
		} else {
			getCredits.setVisibility(View.VISIBLE);
			payCredits.setVisibility(View.VISIBLE);
		}

	}
}
