/*
 * Shows the income edit form. It inflates its layout, binds its rows and applies one typeface,
 * then forwards taps, name edits, person picks and the calendar switch to an
 * IncomeEditViewCallback. The owning dialog fills it once through cfgViewByIncome, then calls
 * cfgCalendar after each calendar change. A switch chooses between two panels: a single
 * monthly-amount row for a simple monthly calendar, or a full panel with amount, start date,
 * repeats and end date. Each callback call is skipped while no callback is set.
 */
package com.meldeza.pf.dialogs.edit.income;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.dialogs.edit.AbsEditItemView;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.helpers.IncomeHelper;

import java.text.Format;

public class IncomeEditView extends AbsEditItemView<Income> implements IncomeEditViewInterface,
                                                                       CompoundButton.OnCheckedChangeListener
{
    /**
     * Shared formatters for amounts and start dates, fetched once per view.
     */
    private final Format amountFormat = FormatHelper.get("DefaultDecimalFormat");
    private final Format dateFormat = FormatHelper.get("CalendarDateFormat");

    /**
     * Row with the monthly amount, shown instead of the calendar panel while the switch is off;
     * tapping it asks to change the amount.
     */
    private View perMthLayout;

    private TextView currencyTextView;
    private TextView amountPerMonthTextView;
    private TextView amountPerMonth1TextView;
    private TextView amountPerMonth1Label;

    public void setCallback(IncomeEditViewCallback callback)
    {
        this.callback = callback;
    }

    private IncomeEditViewCallback callback;

    /**
     * Full calendar panel, visible only while the switch is on.
     */
    private View calendarLayout;
    private TextView calendarBegDateTextView;
    private TextView calendarRepeatsTextView;
    private TextView calendarRepeatsDetailsTextView;
    private TextView calendarEndDateTextView;
    private TextView calendarAmountTextView;

    /**
     * Chooses between the monthly row and the calendar panel; its listener is attached only in
     * cfgViewByIncome.
     */
    private Switch swConfigCalendar;

    public IncomeEditView(Context context)
    {
        super(context);
    }

    @Override
    protected View onViewCreate(Context context)
    {
        return inflate(context, R.layout.edit_income_default, null);
    }

    @Override
    protected void onViewCreated()
    {
        super.onViewCreated();
        perMthLayout = findViewById(R.id.amount_per_month_layout);
        calendarLayout = findViewById(R.id.calendar_layout);

        calendarBegDateTextView = (TextView) findViewById(R.id.calendar_start_date);
        calendarRepeatsTextView = (TextView) findViewById(R.id.calendar_repeats);
        calendarRepeatsDetailsTextView = (TextView) findViewById(R.id.calendar_repeats_detail);
        calendarEndDateTextView = (TextView) findViewById(R.id.calendar_end_date);
        calendarAmountTextView = (TextView) findViewById(R.id.calendar_amount);

        currencyTextView = (TextView) findViewById(R.id.currency);
        amountPerMonthTextView = (TextView) findViewById(R.id.amount_per_month);
        amountPerMonth1TextView = (TextView) findViewById(R.id.amount_per_month1);
        amountPerMonth1Label = (TextView) findViewById(R.id.amount_per_month1_label);
        swConfigCalendar = (Switch) findViewById(R.id.config_calendar);

        // Each clickable row reports to this view's onClick, which maps the row id to a callback
        // request.
        perMthLayout.setOnClickListener(this);
        findViewById(R.id.currency_layout).setOnClickListener(this);
        findViewById(R.id.amount_per_period_layout).setOnClickListener(this);
        findViewById(R.id.calendar_repeats_layout).setOnClickListener(this);
        findViewById(R.id.calendar_start_date_layout).setOnClickListener(this);
        findViewById(R.id.calendar_end_date_layout).setOnClickListener(this);

        // One regular typeface is used for every value and label in the form.
        Typeface typeface = App.getRegularTypeface();
        currencyTextView.setTypeface(typeface);
        calendarBegDateTextView.setTypeface(typeface);
        calendarRepeatsTextView.setTypeface(typeface);
        calendarRepeatsDetailsTextView.setTypeface(typeface);
        calendarEndDateTextView.setTypeface(typeface);
        calendarAmountTextView.setTypeface(typeface);
        amountPerMonthTextView.setTypeface(typeface);
        amountPerMonth1TextView.setTypeface(typeface);
        amountPerMonth1Label.setTypeface(typeface);

        Utils.setTypeface(this, R.id.currency_label, typeface);
        Utils.setTypeface(this, R.id.amount_per_month_label, typeface);
        Utils.setTypeface(this, R.id.config_calendar_label, typeface);

        Utils.setTypeface(this, R.id.calendar_amount_label, typeface);
        Utils.setTypeface(this, R.id.calendar_start_date_label, typeface);
        Utils.setTypeface(this, R.id.calendar_repeats_label, typeface);
        Utils.setTypeface(this, R.id.calendar_end_date_label, typeface);
    }

    @Override
    public void cfgViewByIncome(Income income, Person owner, Calendar calendar)
    {
        setItemName(income.getName());
        setItemIcon(IncomeHelper.getInstance().getIconById(income.getIconId()).getResId());
        setOwnerPhoto(owner);
        setCurrency(Currency.get(income.getCurId()));

        cfgCalendar(calendar);
        // A simple monthly calendar starts with the switch off and only the monthly row visible.
        // Any other calendar starts with the switch on and the full panel visible.
        if (calendar.isSimpleMonthCalendar())
        {
            swConfigCalendar.setChecked(false);
            perMthLayout.setVisibility(VISIBLE);
            calendarLayout.setVisibility(GONE);
        }
        else
        {
            swConfigCalendar.setChecked(true);
            perMthLayout.setVisibility(GONE);
            calendarLayout.setVisibility(VISIBLE);
        }
        // The transition is set after the initial visibility, so only later toggles are animated.
        ViewGroup paramsPanel = (ViewGroup) findViewById(R.id.parameters_panel);
        paramsPanel.setLayoutTransition(new LayoutTransition());

        // Attached last so that the setChecked calls above never reach setCalendarEnable. For
        // false, that would reset the loaded calendar to the simple monthly form.
        swConfigCalendar.setOnCheckedChangeListener(this);
    }

    @Override
    public void cfgCalendar(Calendar calendar)
    {
        // Redraws every calendar row from the given calendar, so callers can change any field and
        // then call this once.
        cfgCalendarAmounts(calendar);
        cfgCalendarBegDate(calendar);
        cfgCalendarRepeats(calendar);
        cfgCalendarEndDate(calendar);
    }

    private void cfgCalendarAmounts(Calendar calendar)
    {
        // The calendar derives the monthly budget amount from its setup; calendarAmountTextView
        // shows the raw amount instead.
        Calendar.BudgetMonthAmount calendarBMA = calendar.getMonthBudgetAmount();

        calendarAmountTextView.setText(amountFormat.format(calendar.getAmount()));
        amountPerMonthTextView.setText(amountFormat.format(calendarBMA.getAmount()));
        // When the derived figure is not exact, it gets a '≈' and a space in front. For example, a
        // derived 1500 shows as ≈ followed by 1500 in the default decimal format.
        amountPerMonth1TextView.setText
                ( calendarBMA.isExactly()
                ? amountFormat.format(calendarBMA.getAmount())
                : Character.toString('≈') + " " + amountFormat.format(calendarBMA.getAmount()));
        // EVERY_MONTH is the same type setCalendarEnable(false) assigns. INVISIBLE rather than GONE
        // keeps the row's space, so the layout does not shift.
        final int visibility =
                  calendar.getCalendarType() == Calendar.EVERY_MONTH
                ? View.INVISIBLE
                : View.VISIBLE;
        amountPerMonth1TextView.setVisibility(visibility);
        amountPerMonth1Label.setVisibility(visibility);
    }

    private void cfgCalendarBegDate(Calendar calendar)
    {
        // The start date is dereferenced without a null check, so any calendar shown here needs
        // one.
        calendarBegDateTextView.setText(dateFormat.format(calendar.getStartDate().toJavaDate()));
    }

    private void cfgCalendarRepeats(Calendar calendar)
    {
        // The period and detail text come from the calendar's own description, built with this
        // view's context.
        Calendar.Periodicity calendarPeriodicity = calendar.getCalendarPeriodicity(getContext());
        calendarRepeatsTextView.setText(calendarPeriodicity.getPeriod());
        calendarRepeatsDetailsTextView.setText(calendarPeriodicity.getDetail());
    }

    private void cfgCalendarEndDate(Calendar calendar)
    {
        // Uses the same format key as the dateFormat field, fetched again on each call.
        Format format = FormatHelper.get("CalendarDateFormat");
        // Repeats -1 means there is no repeat count, so the row shows the end date, or the never
        // text when that is null too. Any other count, 0 included, shows the times text. For
        // example, repeats 3 gives calendar_view_end_times formatted with 3.
        if(calendar.getRepeats() == -1)
        {
            if(!Utils.isNull(calendar.getEndDate()))
            {
                calendarEndDateTextView.setText(format.format(calendar.getEndDate().toJavaDate()));
            }
            else
            {
                calendarEndDateTextView.setText(getContext().getString(R.string.calendar_view_end_day_never));
            }
        }
        else
        {
            calendarEndDateTextView.setText(getContext().getString
                                                    (R.string.calendar_view_end_times, calendar.getRepeats()));
        }
    }

    @Override
    protected void onIconClick()
    {
        // The view can exist without a callback; requests are dropped until setCallback is called.
        if (callback != null)
        {
            callback.reqAdjustIcon();
        }
    }

    @Override
    protected void onNameTextChanged(String newName)
    {
        if (callback != null)
        {
            callback.onNameChanged(newName);
        }
    }

    @Override
    protected void onPersonSelect(Person selectedPerson)
    {
        if (callback != null)
        {
            callback.onPersonSelect(selectedPerson);
        }
    }

    @Override
    public void setCurrency(Currency currency)
    {
        // Only the currency's ISO code is shown.
        currencyTextView.setText(currency.getIso_code());
    }

    @Override
    public void onClick(View v)
    {
        // The base class sees every click first; ids not listed below take no action here.
        super.onClick(v);

        switch (v.getId())
        {
            case R.id.currency_layout:
                if (callback != null)
                {
                    callback.reqAdjustCurrency();
                }
                break;
            case R.id.amount_per_month_layout:
                if (callback != null)
                {
                    callback.reqAdjustMonthAmount();
                }
                break;
            case R.id.amount_per_period_layout:
                if (callback != null)
                {
                    callback.reqAdjustPeriodAmount();
                }
                break;
            // Tapping the repeats row opens the full calendar configuration, not just a repeat
            // count.
            case R.id.calendar_repeats_layout:
                if (callback != null)
                {
                    callback.reqConfigCalendar();
                }
                break;
            case R.id.calendar_start_date_layout:
                if (callback != null)
                {
                    callback.reqAdjustBegDate();
                }
                break;
            case R.id.calendar_end_date_layout:
                if (callback != null)
                {
                    callback.reqAdjustEndDate();
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        switch (buttonView.getId())
        {
            case R.id.config_calendar:
                // The panels toggle before the callback runs. When turning off, the dialog then
                // resets the calendar and calls cfgCalendar, which refills the monthly row just
                // made visible.
                if (isChecked)
                {
                    perMthLayout.setVisibility(GONE);
                    calendarLayout.setVisibility(VISIBLE);
                } else
                {
                    perMthLayout.setVisibility(VISIBLE);
                    calendarLayout.setVisibility(GONE);
                }
                if (callback != null)
                {
                    callback.setCalendarEnable(isChecked);
                }
                break;
        }
    }
}
