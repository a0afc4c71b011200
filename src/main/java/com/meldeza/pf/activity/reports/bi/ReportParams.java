/*
 * Holds the report screen's current choices and chart scale. The activity changes its fields one
 * by one before each update() call. init() sets the starting state: the cost report, no group,
 * today's year and month, and a full reload.
 */
package com.meldeza.pf.activity.reports.bi;

import com.meldeza.common.base.Date;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.ui.charts.barchart.BarChartColumn;

import java.util.List;
import java.util.UUID;

class ReportParams
{
  static final int REPORT_COST_BY_MONTH = 0;
  static final int REPORT_INCOME_BY_MONTH = 1;

  static final int UPDATE_REPORT = 1;
  static final int FILTER_BY_PERSON = 2;

  int reportType;
  UUID costGroupId;
  CostGroup costGroup;
  int year;
  int month;
  int updateType = UPDATE_REPORT;
  boolean resetBeforeUpdate = false;
  List<UUID> personIds;
  /**
   * The chart's upper bound, which callers set to 0 before a full reload so that the new columns
   * rebuild it.
   */
  float maxValue;

  List<BarChartColumn<UUID>> incomeBarChartData;
  List<BarChartColumn<UUID>> costBarChartData;

  static ReportParams init()
  {
    Date today = Date.today();
    ReportParams result = new ReportParams();
    result.reportType = ReportParams.REPORT_COST_BY_MONTH;
    result.costGroupId = null;
    result.year = today.getYear();
    result.month = today.getMonth();
    return result;
  }

  public void updateBy(ReportParams part)
  {

  }

  void setMaxValue(float maxValue)
  {
    this.maxValue = maxValue;
  }

  /**
   * Keeps a running maximum. From 0, the inputs 120, 450 and 300 end at 450. A value at or below
   * the current maximum, including a negative one, leaves it unchanged.
   */
  void setMaxValueOrUpdate(float newValue)
  {
    if (newValue > maxValue)
      maxValue = newValue;
  }
}
