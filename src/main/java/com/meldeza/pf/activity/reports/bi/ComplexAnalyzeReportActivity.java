/*
 * Shows a bar chart of costs or income for one month, with data from BiReportPlugin queries that
 * run on a new thread and are delivered on the main thread. Every user action edits the shared
 * ReportParams and then calls update(). These actions are picking a month, filtering by person,
 * switching between income and cost, tapping a cost group column, and pressing back. update()
 * reads reportType and updateType to choose the query and the way the chart is refreshed.
 * UPDATE_REPORT rebuilds the columns and the scale, while FILTER_BY_PERSON only lays per-person
 * filter data over the columns already shown. Tapping a cost group drills into it through
 * costGroupId, and back leaves that group before it closes the screen.
 */
package com.meldeza.pf.activity.reports.bi;

import android.animation.Animator;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.widget.RadioGroup;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.i.OnAnimationEndListener;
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
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.FinanceItemIcon;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.BaseModule;
import com.meldeza.pf.data.controller.plugins.BiReportPlugin;
import com.meldeza.pf.data.controller.plugins.RateAppPlugin;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.dialogs.feedback.EvaluateAppDialog;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.widget.panels.MonthSelectorPanel;
import com.meldeza.pf.ui.widget.panels.PersonFilterPanel;
import com.meldeza.pf.utils.ListHelper;
import com.meldeza.ui.charts.barchart.BarChart;
import com.meldeza.ui.charts.barchart.BarChartColumn;
import com.meldeza.ui.charts.barchart.BarChartColumnValue1;

import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ComplexAnalyzeReportActivity extends ActivityEx
    implements MonthSelectorPanel.Callback, PersonFilterPanel.Callback, RadioGroup.OnCheckedChangeListener,
               BarChart.OnColumnClickListener
{
  /**
   * Refers to the activity inside anonymous listeners, where this would mean the listener.
   */
  private ComplexAnalyzeReportActivity me;

  private MainContentController controller;
  private BaseModule baseModule;
  private BiReportPlugin biReportPlugin;
  private RateAppPlugin rateAppPlugin;

  private MonthSelectorPanel monthSelector;
  private PersonFilterPanel personFilter;
  private BarChart barChart;
  private RadioGroup incomeOrCost;

  /**
   * Shared by every callback and by update(); subscriber callbacks read it later on the main
   * thread, so they draw whatever values it holds when the data arrives, not when it was
   * requested.
   */
  private ReportParams reportParams;

  /**
   * The plugins are built before the layout because onViewCreate reads the active app date through
   * baseModule; the toolbar is configured between the two view steps.
   */
  protected void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    me = this;

    controller = App.getInstance().getController();
    baseModule = new BaseModule(controller);
    biReportPlugin = new BiReportPlugin(controller);
    rateAppPlugin = new RateAppPlugin(controller);

    setContentView(R.layout.activity_report_complex_analyze);
    // Must run before onViewCreated, because it binds personFilter, which the persons subscription
    // later fills.
    onViewCreate(savedInstanceState);

    ToolbarConfig config = ToolbarConfigFactory.get(this, ToolbarStyle.DEFAULT);
    config.setNavButton(new ToolbarImageButton(this, "Public.ToolbarAction.Back", R.drawable.ic_btn_back_regular));
    config.addLeftElement(new ToolbarText(me, me.getString(R.string.report_complex_analyze_title)));
    // Only the back action is handled, and it goes through onBackPressed so that a drilled-in cost
    // group is left before the screen closes.
    config.setToolbarListener(button -> {
      switch(button.getAction())
      {
        case "Public.ToolbarAction.Back":
          onBackPressed();
      }
    });

    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    toolbar.setWindow(getWindow());
    toolbar.setTypeface(App.getMediumTypeface());
    toolbar.config(config);

    onViewCreated(savedInstanceState);
  }

  public void finish()
  {
    super.finish();
    // Called after super.finish() so that the given close animations replace the default exit
    // transition.
    overridePendingTransition(R.anim.on_top_activity_close_enter, R.anim.on_top_activity_close_exit);
  }

  private void onViewCreate(Bundle savedInstanceState)
  {
    // Starts on the cost report for today's year and month, with no cost group.
    reportParams = ReportParams.init();

    monthSelector = (MonthSelectorPanel)findViewById(R.id.month_selector);
    barChart = (BarChart)findViewById(R.id.barChart);
    barChart.setOnColumnClickListener(this);

    Date appDate = baseModule.getActiveAppDate();
    // The app's active date is passed as the selector's upper period, while the starting period
    // comes from reportParams.
    monthSelector.setMaxPeriod(appDate.getYear(), appDate.getMonth());
    monthSelector.setCurPeriod(reportParams.year, reportParams.month);
    monthSelector.setCallback(this);

    personFilter = (PersonFilterPanel)findViewById(R.id.person_filter);
    personFilter.setCallback(this);

    incomeOrCost = (RadioGroup)findViewById(R.id.groupIncomeCost);
    incomeOrCost.setOnCheckedChangeListener(this);
  }

  private void onViewCreated(Bundle savedInstanceState)
  {
    // Loads all persons on a new thread, gathers them into one list and hands that list to the
    // filter panel on the main thread.
    this.rxSubscribe(controller.getPersons()
                               .subscribeOn(Schedulers.newThread())
                               .toList()
                               .toSingle()
                               .observeOn(AndroidSchedulers.mainThread())
                               .subscribe(new SuccessSubscriber<List<Person>>(OnErrorAction.Abort)
    {
      public void onSuccess(List<Person> persons)
      {
        personFilter.setPersons(persons);
      }
    }));
  }

  /**
   * Each time focus returns, the chart reloads after 300 ms and the rate prompt is checked after
   * 800 ms. The reload reuses the current updateType, so if the last action was a person filter,
   * only the filter data is fetched again.
   */
  protected void onUserHasFocus()
  {
    super.onUserHasFocus();
    Utils.postDelayed(() -> { update(); }, 300);
    Utils.postDelayed(() -> {
      // если пора спрашиваем не о нраве нет нашего приложения в маркете
      if (rateAppPlugin.canAskUserToRateApp())
        reqRateApp();
    }, 800);
  }

  /**
   * A good rating and a poor rating are each posted on AppBus as events. Remind later pushes the
   * next prompt 5 days ahead, and close pushes it 31 days ahead.
   */
  private void reqRateApp()
  {
    new EvaluateAppDialog(me, true, "ComplexAnalyzeReportActivity", new EvaluateAppDialog.ResultListener() {
      public void onSuccessRate()
      {
        AppBus.send(BusEvent.obtain("RateInMarket"));
      }
      public void onFailRate(int rate, String message)
      {
        BusEvent event = new BusEvent("SendEvaluateMessage", "BusParam0", rate);
        event.addArg("BusParamMessage", message);
        AppBus.send(event);
      }
      public void onRemindLater()
      {
        rateAppPlugin.setRemindRateDate(Date.today().next(5));
      }
      public void onClose()
      {
        rateAppPlugin.setRemindRateDate(Date.today().next(31));
      }
    }).show();
  }

  /**
   * Resets maxValue to 0 so the new month's columns set a fresh scale, then asks for a full reload
   * with the hide animation. costGroupId is kept, so a drilled-in group stays selected when the
   * month changes.
   */
  public void onMonthSelect(int year, int month)
  {
    reportParams.year = year;
    reportParams.month = month;
    reportParams.maxValue = 0;
    reportParams.updateType = ReportParams.UPDATE_REPORT;
    reportParams.resetBeforeUpdate = true;
    update();
  }

  /**
   * A null person clears the filter by setting personIds to null; otherwise the list holds that
   * one id. FILTER_BY_PERSON makes update() fetch only the overlay, which leaves the columns and
   * maxValue as they are.
   */
  public void onFilter(Person person)
  {
    reportParams.personIds = person != null ? ListHelper.wrap(person.getId()) : null;
    reportParams.updateType = ReportParams.FILTER_BY_PERSON;
    reportParams.resetBeforeUpdate = true;
    update();
  }

  /**
   * Switching to income drops the drilled-in group, so coming back to costs afterwards starts at
   * the top level. Both cases zero maxValue and ask for a full reload.
   */
  public void onCheckedChanged(RadioGroup group, @IdRes int checkedId)
  {
    switch(checkedId)
    {
      case R.id.btnIncome:
        reportParams.reportType = ReportParams.REPORT_INCOME_BY_MONTH;
        reportParams.updateType = ReportParams.UPDATE_REPORT;
        reportParams.resetBeforeUpdate = true;
        reportParams.costGroupId = null;
        reportParams.costGroup = null;
        reportParams.maxValue = 0;
        update();
        break;
      case R.id.btnCost:
        reportParams.reportType = ReportParams.REPORT_COST_BY_MONTH;
        reportParams.updateType = ReportParams.UPDATE_REPORT;
        reportParams.resetBeforeUpdate = true;
        reportParams.maxValue = 0;
        update();
        break;
    }
  }

  /**
   * A column tap drills in only in the cost report and only for item type 1. The column's item id
   * becomes costGroupId, while costGroup is filled later, when update() loads that group.
   */
  public void onClick(BarChart chart, BarChartColumn<?> column)
  {
    // item type 1 is a cost group column
    if (reportParams.reportType == ReportParams.REPORT_COST_BY_MONTH &
        column.getItemType() == 1)
    {
      reportParams.updateType = ReportParams.UPDATE_REPORT;
      reportParams.resetBeforeUpdate = true;
      reportParams.costGroupId = (UUID)column.getItemId();
      reportParams.maxValue = 0;
      update();
    }
  }

  /**
   * reportType chooses between income and cost, and updateType chooses between a full column
   * reload and a person-filter overlay. Each subscription goes through rxSubscribe.
   */
  private void update()
  {
    switch(reportParams.reportType)
    {
      case ReportParams.REPORT_INCOME_BY_MONTH:
      {
        if (reportParams.updateType == ReportParams.UPDATE_REPORT)
        {
          // Income has no drill-down, so the group label is cleared.
          barChart.setGroupLabel("", null);

          // doOnNext runs on the worker thread and raises maxValue to each column's target value.
          // Starting from 0, the columns 120, 450 and 300 leave maxValue at 450. If a caller did
          // not reset it, a larger old maximum stays. The columns are then sorted in descending
          // order, here 450, 300, 120.
          rxSubscribe(biReportPlugin.getIncomeByMonthData(reportParams.personIds, reportParams.year, reportParams.month)
                              .subscribeOn(Schedulers.newThread())
                              .doOnNext(column -> reportParams.setMaxValueOrUpdate(column.getTargetValue1()))
                              .sorted((column1, column2) -> Double.compare(column2.getTargetValue1(), column1.getTargetValue1()))
                              .toList()
                              .toSingle()
                              .observeOn(AndroidSchedulers.mainThread())
                              .subscribe(new SuccessSubscriber<List<BarChartColumn<?>>>(OnErrorAction.Abort)
          {
            public void onSuccess(List<BarChartColumn<?>> columns)
            {
              // When resetBeforeUpdate is set, the old bars are hidden first and the new scale and
              // columns are applied once the hide animation ends. Otherwise they are applied at
              // once.
              if (reportParams.resetBeforeUpdate)
              {
                barChart.hideChartData(new OnAnimationEndListener() {
                  public void onAnimationEnd(Animator animation)
                  {
                    barChart.setMaxValue(reportParams.maxValue);
                    barChart.setColumns(columns);
                  }
                });
              }
              else
              {
                barChart.setMaxValue(reportParams.maxValue);
                barChart.setColumns(columns);
              }
            }
          }));
        }

        if (reportParams.updateType == ReportParams.FILTER_BY_PERSON)
        {
          // Fetches per-person values for the same month and sets them as filter data over the
          // current columns; maxValue is not touched.
          rxSubscribe(biReportPlugin.getIncomeByMonthFilter(reportParams.personIds, reportParams.year, reportParams.month)
                              .subscribeOn(Schedulers.newThread())
                              .toList()
                              .toSingle()
                              .observeOn(AndroidSchedulers.mainThread())
                              .subscribe(new SuccessSubscriber<List<BarChartColumnValue1<?>>>(OnErrorAction.Abort)
          {
            public void onSuccess(List<BarChartColumnValue1<?>> filterCostColumns)
            {
              barChart.setFilterChartData(filterCostColumns, null);
            }
          }));
        }
        break;
      }
      case ReportParams.REPORT_COST_BY_MONTH:
      {
        if (reportParams.updateType == ReportParams.UPDATE_REPORT)
        {
          Observable<BarChartColumn<?>> getCostByMonthData;

          // Without a group, the top-level cost columns load and the label is cleared. With a
          // group, the CostGroup is loaded first and stored for the label, and then that group's
          // columns are queried.
          if (reportParams.costGroupId == null)
          {
            barChart.setGroupLabel("", null);
            getCostByMonthData = biReportPlugin.getCostByMonthData(reportParams.personIds, reportParams.year, reportParams.month);
          }
          else
          {
            getCostByMonthData = controller.getCostGroup(reportParams.costGroupId)
                                           .doOnSuccess(costGroup -> reportParams.costGroup = costGroup)
                                           .flatMapObservable(costGroup -> biReportPlugin.getCostByMonthData(reportParams.costGroupId,
                                                      reportParams.personIds, reportParams.year, reportParams.month));
          }

          rxSubscribe(getCostByMonthData.subscribeOn(Schedulers.newThread())
                              .doOnNext(column -> reportParams.setMaxValueOrUpdate(column.getTargetValue1()))
                              .sorted((column1, column2) -> Double.compare(column2.getTargetValue1(), column1.getTargetValue1()))
                              .toList()
                              .toSingle()
                              .observeOn(AndroidSchedulers.mainThread())
                              .subscribe(new SuccessSubscriber<List<BarChartColumn<?>>>(OnErrorAction.Abort)
          {
            public void onSuccess(List<BarChartColumn<?>> columns)
            {
              if (reportParams.resetBeforeUpdate)
              {
                barChart.hideChartData(new OnAnimationEndListener() {
                  public void onAnimationEnd(Animator animation)
                  {
                    // The label is set only here, after the animation, from the costGroup that
                    // doOnSuccess stored. The icon is resolved through CostHelper from the group's
                    // icon id. The path with no reset sets no label.
                    CostGroup contextCostGroup = reportParams.costGroup;
                    if (contextCostGroup != null)
                    {
                      FinanceItemIcon icon = CostHelper.getInstance().getGroupIconById(contextCostGroup.getIconId());
                      barChart.setGroupLabel(contextCostGroup.getName(), me.getResources().getDrawable(icon.getResId()));
                    }
                    barChart.setMaxValue(reportParams.maxValue);
                    barChart.setColumns(columns);
                  }
                });
              }
              else
              {
                barChart.setMaxValue(reportParams.maxValue);
                barChart.setColumns(columns);
              }
            }
          }));
        }

        if (reportParams.updateType == ReportParams.FILTER_BY_PERSON)
        {
          Observable<BarChartColumnValue1<?>> getCostByMonthFilter;

          // The filter data follow the same scope as the columns: top-level costs without a group,
          // and that group's breakdown with one.
          if (reportParams.costGroupId == null)
          {
            getCostByMonthFilter = biReportPlugin.getCostByMonthFilter(reportParams.personIds, reportParams.year, reportParams.month);
          }
          else
          {
            getCostByMonthFilter = biReportPlugin.getCostByMonthFilter(reportParams.costGroupId,
                                        reportParams.personIds, reportParams.year, reportParams.month);
          }

          rxSubscribe(getCostByMonthFilter.subscribeOn(Schedulers.newThread())
                              .toList()
                              .toSingle()
                              .observeOn(AndroidSchedulers.mainThread())
                              .subscribe(new SuccessSubscriber<List<BarChartColumnValue1<?>>>(OnErrorAction.Abort)
          {
            public void onSuccess(List<BarChartColumnValue1<?>> filterCostColumns)
            {
              barChart.setFilterChartData(filterCostColumns, null);
            }
          }));
        }
        break;
      }
    }
  }

  /**
   * Back inside a drilled-in cost group returns to the top-level cost chart with a full reload.
   * From the top level, or from the income report, the activity closes.
   */
  public void onBackPressed()
  {

    switch(reportParams.reportType)
    {
      case ReportParams.REPORT_COST_BY_MONTH:
      {
        if (reportParams.costGroupId != null)
        {
          reportParams.costGroupId = null;
          reportParams.costGroup = null;
          reportParams.updateType = ReportParams.UPDATE_REPORT;
          reportParams.resetBeforeUpdate = true;
          update();
        }
        else
        {
          super.onBackPressed();
        }
        break;
      }
      case ReportParams.REPORT_INCOME_BY_MONTH:
      {
        super.onBackPressed();
        break;
      }
    }
  }
}
