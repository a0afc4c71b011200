/*
 * Shows a current month between its previous and next neighbours and lets the user step one month
 * back or forward. A click computes the neighbouring month with Date and stores it through
 * setCurPeriod, which hides the forward button past the maximum period and refreshes the labels
 * with a fade. It then reports the new year and month to the callback. Periods are compared as
 * year * 100 + month integers, and setMaxPeriod only affects the button on the next setCurPeriod
 * call.
 */
package com.meldeza.pf.ui.widget.panels;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.helpers.AnimationHelper;

public class MonthSelectorPanel extends FrameLayout implements View.OnClickListener {

  /**
   * Defaults put the limit so far ahead that the forward button stays visible until setMaxPeriod
   * lowers it.
   */
  private int maxYear = 9999;
  private int maxMonth = 12;
  private int curPerMonth;
  private int curPerYear;
  private TextView curMonth;
  private TextView curYear;
  private TextView prevMonth;
  private TextView prevYear;
  private TextView nextMonth;
  private TextView nextYear;
  private View next;
  private Callback callback;

  public MonthSelectorPanel(Context context) {
    this(context, null);
  }

  public MonthSelectorPanel(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MonthSelectorPanel(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    inflate(context, R.layout.panel_month_selector, this);
    curMonth = (TextView) findViewById(R.id.curMonth);
    curYear = (TextView) findViewById(R.id.curYear);
    prevMonth = (TextView) findViewById(R.id.prevMonth);
    prevYear = (TextView) findViewById(R.id.prevYear);
    nextMonth = (TextView) findViewById(R.id.nextMonth);
    nextYear = (TextView) findViewById(R.id.nextYear);
    next = findViewById(R.id.next);
    next.setOnClickListener(this);
    findViewById(R.id.prev).setOnClickListener(this);

    Typeface typeface = App.getRegularTypeface();
    curMonth.setTypeface(typeface);
    curYear.setTypeface(typeface);
    prevMonth.setTypeface(typeface);
    prevYear.setTypeface(typeface);
    nextMonth.setTypeface(typeface);
    nextYear.setTypeface(typeface);
  }

  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  public int getCurYear() {
    return curPerYear;
  }

  public int getCurMonth() {
    return curPerMonth;
  }

  public void setCurPeriod(int year, int month) {
    setCurPeriod(year, month, false);
  }

  /**
   * Months are 1-based, as the default of 12 and periodToInt show; needClear animates the label
   * change, otherwise the labels update at once.
   */
  public void setCurPeriod(int year, int month, boolean needClear) {
    curPerYear = year;
    curPerMonth = month;
    // Tests the month after the current one: with max 2024/5 and current 2024/5, 202406 > 202405
    // hides the forward button; with current 2024/4 the next period equals the max and stays
    // reachable.
    if (periodToInt(maxYear, maxMonth) < periodToInt(curPerYear, curPerMonth + 1)) {
      // INVISIBLE rather than GONE keeps the button's space so the labels do not shift.
      next.setVisibility(View.INVISIBLE);
    } else {
      next.setVisibility(VISIBLE);
      if (periodToInt(maxYear, maxMonth) <= periodToInt(curPerYear, curPerMonth + 1)) {
        nextYear.setText("");
        nextMonth.setText("");
      }
    }
    if (needClear) {
      AnimationHelper.fadeReplaceContent(this, this::updLabels);
    } else {
      updLabels();
    }
  }

  /**
   * Packs a period into a sortable int; month 13, the month after December, rolls into January of
   * the next year, so year 2024 gives 202400 + 100 + 1 = 202501.
   */
  private int periodToInt(int year, int month) {
    if (month <= 12) {
      return year * 100 + month;
    } else {
      return year * 100 + 100 * (month / 12) + (month - 12);
    }
  }

  private void updLabels() {
    // Neighbour labels come from Date arithmetic, so for January the previous label shows December
    // of the prior year.
    Date date = Date.create(curPerYear, curPerMonth, 1);
    Date nd = date.addMonth(1);
    Date pd = date.addMonth(-1);

    Context c = getContext();
    curMonth.setText(Utils.getMonthName(c, curPerMonth));
    curYear.setText(String.valueOf(curPerYear));

    prevMonth.setText(Utils.getMonthName(c, pd.getMonth()));
    prevYear.setText(String.valueOf(pd.getYear()));

    nextMonth.setText(Utils.getMonthName(c, nd.getMonth()));
    nextYear.setText(String.valueOf(nd.getYear()));
  }

  public void setMaxPeriod(int year, int month) {
    maxYear = year;
    maxMonth = month;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.next:
        // The new period is stored and the labels refreshed before the callback runs, so
        // getCurYear and getCurMonth already return the new values inside it.
        UI.safeClick(() -> {
          Date date = Date.create(curPerYear, curPerMonth, 1).addMonth(1);
          setCurPeriod(date.getYear(), date.getMonth(), true);
          if (callback != null) {
            callback.onMonthSelect(date.getYear(), date.getMonth());
          }
        });
        break;
      case R.id.prev:
        UI.safeClick(() -> {
          Date date = Date.create(curPerYear, curPerMonth, 1).addMonth(-1);
          setCurPeriod(date.getYear(), date.getMonth(), true);
          if (callback != null) {
            callback.onMonthSelect(date.getYear(), date.getMonth());
          }
        });
        break;
    }
  }

  public interface Callback {
    void onMonthSelect(int year, int month);
  }
}
