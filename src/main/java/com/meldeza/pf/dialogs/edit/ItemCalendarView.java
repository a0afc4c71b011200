/*
 * Shows a calendar's budget settings and turns taps into requests for the owner to edit them. A
 * switch chooses between two panels: a simple per-month amount panel and a full calendar panel
 * with start date, repetition, end date and period amount. setCalendar fills both panels through
 * cfgCalendar and picks the panel to match the calendar. cfgCalendar alone refreshes the texts
 * without touching the switch. Each handled tap and switch change is forwarded to an
 * ItemCalendarViewCallback, so setCallback must be called for them to have any effect beyond the
 * panel swap; with no callback they are ignored.
 */
package com.meldeza.pf.dialogs.edit;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.helpers.FormatHelper;

import java.text.Format;

/**
 * Acts as its own click and switch listener; the view id decides which action runs.
 */
public class ItemCalendarView extends FrameLayout
        implements 
        ItemCalendarViewInterface,
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private View perMthLayout;          //!< группа View настройки бюджета за месяц
    private ItemCalendarViewCallback callback;                  //!< Callback для callback событий View
    private View calendarLayout;        //!< группа View настройки бюджета по календарю
    private TextView calendarBegDateTextView;       //!< Отображает дату начала действия
    private TextView calendarRepeatsTextView;        //!< Отображает период повторения
    /**
     * Second line of the repetition text, taken from Periodicity.getDetail.
     */
    private TextView calendarRepeatsDetailsTextView;
    private TextView calendarEndDateTextView;     //!< Отображает дату окончания действия
    private TextView calendarAmountTextView;          //!< Отображает сумму предстоящего начисления
    private TextView amountPerMonthTextView;          //!< Отображает сумму начисления в мес
    /**
     * Per-month amount shown inside the calendar panel; hidden for monthly calendars.
     */
    private TextView amountPerMonth1TextView;
    private TextView amountPerMonth1Label;
    /**
     * Checked means the full calendar panel is shown, unchecked the per-month panel.
     */
    private Switch swConfigCalendar;

    /**
     * Both formats are looked up by key from FormatHelper once per view.
     */
    private final Format amountFormat = FormatHelper.get("DefaultDecimalFormat");
    private final Format dateFormat = FormatHelper.get("CalendarDateFormat");

    /**
     * Inflates the layout into this frame and caches its child views; it must run before any
     * setter, since they all use these fields. Click listeners go on the row layouts rather than
     * the text views, so a tap anywhere on a row reacts.
     */
    private void init(Context context) {
        View.inflate(context, R.layout.widget_item_calendar_layout2, this);
        perMthLayout = findViewById(R.id.amount_per_month_layout);
        calendarLayout = findViewById(R.id.calendar_layout);
        calendarBegDateTextView = (TextView) findViewById(R.id.calendar_start_date);
        calendarRepeatsTextView = (TextView) findViewById(R.id.calendar_repeats);
        calendarRepeatsDetailsTextView = (TextView) findViewById(R.id.calendar_repeats_detail);
        calendarEndDateTextView = (TextView) findViewById(R.id.calendar_end_date);
        calendarAmountTextView = (TextView) findViewById(R.id.calendar_amount);
        amountPerMonthTextView = (TextView) findViewById(R.id.amount_per_month);
        amountPerMonth1TextView = (TextView) findViewById(R.id.amount_per_month1);
        amountPerMonth1Label = (TextView) findViewById(R.id.amount_per_month1_label);
        swConfigCalendar = (Switch) findViewById(R.id.config_calendar);

        perMthLayout.setOnClickListener(this);
        findViewById(R.id.amount_per_period_layout).setOnClickListener(this);

        findViewById(R.id.calendar_repeats_layout).setOnClickListener(this);
        findViewById(R.id.calendar_start_date_layout).setOnClickListener(this);
        findViewById(R.id.calendar_end_date_layout).setOnClickListener(this);

        // In the layout editor preview the application typefaces are not looked up; the listeners
        // above are already set, so only the fonts differ.
        if (isInEditMode()) return;

        Typeface regular = App.getRegularTypeface();
        calendarBegDateTextView.setTypeface(regular);
        calendarRepeatsTextView.setTypeface(regular);
        calendarRepeatsDetailsTextView.setTypeface(regular);
        calendarEndDateTextView.setTypeface(regular);
        calendarAmountTextView.setTypeface(regular);
        amountPerMonthTextView.setTypeface(regular);
        amountPerMonth1TextView.setTypeface(regular);
        amountPerMonth1Label.setTypeface(regular);
        // Labels that never change later are not kept as fields and get their font by id.
        Utils.setTypeface(this, R.id.amount_per_month_label, regular);
        Utils.setTypeface(this, R.id.config_calendar_label, regular);
        Utils.setTypeface(this, R.id.calendar_amount_label, regular);
        Utils.setTypeface(this, R.id.calendar_start_date_label, regular);
        Utils.setTypeface(this, R.id.calendar_repeats_label, regular);
        Utils.setTypeface(this, R.id.calendar_end_date_label, regular);
    }

    public void setCallback(ItemCalendarViewCallback callback) {
        this.callback = callback;
    }

    /**
     * All constructors end in init, so views built in code and from XML are set up the same way.
     */
    public ItemCalendarView(Context context) {
        this(context, null);
    }

    public ItemCalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Fills the panels and sets the switch to match the calendar without reporting it as a user
     * change.
     */
    @Override
    public void setCalendar(Calendar calendar) {
        ViewGroup parent = (ViewGroup)findViewById(R.id.parameters_panel);
        // The listener is detached so the setChecked calls below do not fire onCheckedChanged and
        // send setCalendarEnable back to the callback.
        swConfigCalendar.setOnCheckedChangeListener(null);
        // Layout transitions are off while visibilities change, so the first panel appears without
        // animation; they are restored at the end so later user toggles animate.
        parent.setLayoutTransition(null);

        cfgCalendar(calendar);

        // A simple month calendar shows the per-month panel with the switch off; any other
        // calendar shows the calendar panel with the switch on.
        if (calendar.isSimpleMonthCalendar()) {
            swConfigCalendar.setChecked(false);
            perMthLayout.setVisibility(VISIBLE);
            calendarLayout.setVisibility(GONE);
        } else {
            swConfigCalendar.setChecked(true);
            perMthLayout.setVisibility(GONE);
            calendarLayout.setVisibility(VISIBLE);
        }
        swConfigCalendar.setOnCheckedChangeListener(this);
        parent.setLayoutTransition(new LayoutTransition());
    }

    /**
     * Refreshes every text from the calendar but leaves the switch and panel visibility alone, so
     * it can run after each edit.
     */
    @Override
    public void cfgCalendar(Calendar calendar) {
        cfgCalendarAmounts(calendar);
        cfgCalendarBegDate(calendar);
        cfgCalendarRepeats(calendar);
        cfgCalendarEndDate(calendar);
    }

    /**
     * The month budget supplies both per-month texts; the copy in the calendar panel gets the
     * approximately-equal sign when the month figure is not exact.
     */
    private void cfgCalendarAmounts(Calendar calendar) {
        Calendar.BudgetMonthAmount mbudget = calendar.getMonthBudgetAmount();

        calendarAmountTextView.setText(amountFormat.format(calendar.getAmount()));
        amountPerMonthTextView.setText(amountFormat.format(mbudget.getAmount()));

        // Example: an inexact month amount formatted as 100 is shown as the sign, a space, then
        // 100.
        amountPerMonth1TextView.setText(mbudget.isExactly() ?
                amountFormat.format(mbudget.getAmount()) :
                (Character.toString('\u2248') + " " + amountFormat.format(mbudget.getAmount())));
        // INVISIBLE rather than GONE keeps the row's space, so the panel layout does not shift for
        // monthly calendars.
        int vis = calendar.getCalendarType() == Calendar.EVERY_MONTH ? INVISIBLE : VISIBLE;
        amountPerMonth1TextView.setVisibility(vis);
        amountPerMonth1Label.setVisibility(vis);
    }

    private void cfgCalendarBegDate(Calendar calendar) {
        // The start date is converted to java.util.Date because the Format works on that type.
        calendarBegDateTextView.setText(dateFormat.format(calendar.getStartDate().toJavaDate()));
    }

    private void cfgCalendarRepeats(Calendar calendar) {
        // The period and its detail both come from one Periodicity built with this view's Context.
        Calendar.Periodicity per = calendar.getCalendarPeriodicity(getContext());
        calendarRepeatsTextView.setText(per.getPeriod());
        calendarRepeatsDetailsTextView.setText(per.getDetail());
    }

    private void cfgCalendarEndDate(Calendar calendar) {
        final Format format = FormatHelper.get("CalendarDateFormat");
        // -1 repeats means the calendar is limited by end date (or never ends)
        if (calendar.getRepeats() == -1) {
            if ( ! Utils.isNull(calendar.getEndDate())) {
                calendarEndDateTextView.setText(
                        format.format(calendar.getEndDate().toJavaDate()));
            } else {
                calendarEndDateTextView.setText(
                        getContext().getString(R.string.calendar_view_end_day_never));
            }
        } else {
            // Any other repeat count is inserted into a string resource; for 5 repeats the
            // resource is formatted with 5.
            calendarEndDateTextView.setText(
                    getContext().getString(R.string.calendar_view_end_times, calendar.getRepeats()));
        }
    }

    /**
     * Runs only for user changes once setCalendar has reattached the listener; it swaps the panels
     * and reports the new state.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.config_calendar:
                if (isChecked) {
                    perMthLayout.setVisibility(GONE);
                    calendarLayout.setVisibility(VISIBLE);
                } else {
                    perMthLayout.setVisibility(VISIBLE);
                    calendarLayout.setVisibility(GONE);
                }
                if (callback != null) {
                    callback.setCalendarEnable(isChecked);
                }
                break;
        }
    }

    /**
     * Each row id maps to one callback request; taps from other views fall through without action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.amount_per_period_layout:
                if (callback != null) callback.reqAdjustPeriodAmount();
                break;
            case R.id.calendar_repeats_layout:
                if (callback != null) {
                    callback.reqConfigCalendar();
                }
                break;
            case R.id.calendar_start_date_layout:
                if (callback != null) {
                    callback.reqAdjustBegDate();
                }
                break;
            case R.id.calendar_end_date_layout:
                if (callback != null) {
                    callback.reqAdjustEndDate();
                }
                break;
            case R.id.amount_per_month_layout:
                if (callback != null) {
                    callback.reqAdjustMonthAmount();
                }
                break;
        }
    }

}
