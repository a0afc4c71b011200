/*
 * Shows a credit's fields and its payment calendar, and turns taps into requests on a
 * CreditEditViewCallback. onViewCreated binds the text views, registers this view as click
 * listener on six row layouts and applies the regular typeface. The host fills it once with
 * cfgViewByCredit. After each single edit the host calls cfgCalendar, setCurrency, setCreditAmount
 * or a base setter to refresh just that part. The view keeps no credit or calendar of its own, so
 * every display is rebuilt from the object passed in.
 */
package com.meldeza.pf.dialogs.edit.credit;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.dialogs.edit.AbsEditItemView;
import com.meldeza.pf.helpers.CreditHelper;
import com.meldeza.pf.helpers.FormatHelper;

import java.math.BigDecimal;
import java.text.Format;

public class CreditEditView extends AbsEditItemView<Income> implements CreditEditViewInterface {

    /**
     * Shared by the credit amount, the period amount and the per-month amount.
     */
    private final Format amountFormat = FormatHelper.get("DefaultDecimalFormat");
    private final Format dateFormat = FormatHelper.get("CalendarDateFormat");

    /**
     * May be null. Every forwarding method checks it, so taps made before setCallback are dropped.
     */
    private CreditEditViewCallback callback;

    private TextView currencyTextView;
    private TextView creditAmountTextView;

    private TextView calendarAmountTextView;

    private TextView amountPerMonth1TextView;

    private TextView amountPerMonth1Label;

    private TextView calendarBegDateTextView;
    private TextView calendarEndDateTextView;
    private TextView calendarRepeatsTextView;
    private TextView calendarRepeatsDetailsTextView;

    public void setCallback(CreditEditViewCallback callback) {
        this.callback = callback;
    }


    public CreditEditView(Context context) {
        super(context);
    }

    @Override
    protected View onViewCreate(Context context) {
        return View.inflate(context, R.layout.edit_credit_default, null);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();

        calendarBegDateTextView = (TextView) findViewById(R.id.calendar_start_date);
        calendarRepeatsTextView = (TextView) findViewById(R.id.calendar_repeats);
        calendarRepeatsDetailsTextView = (TextView) findViewById(R.id.calendar_repeats_detail);
        calendarEndDateTextView = (TextView) findViewById(R.id.calendar_end_date);
        creditAmountTextView = (TextView) findViewById(R.id.credit_amount);
        calendarAmountTextView = (TextView) findViewById(R.id.calendar_amount);
        amountPerMonth1TextView = (TextView) findViewById(R.id.amount_per_month1);
        amountPerMonth1Label = (TextView) findViewById(R.id.amount_per_month1_label);
        currencyTextView = (TextView) findViewById(R.id.currency);


        // These six rows are routed through onClick below. The icon, name and owner controls reach
        // this view through the onIconClick, onNameTextChanged and onPersonSelect hooks instead.
        findViewById(R.id.currency_layout).setOnClickListener(this);
        findViewById(R.id.credit_amount_layout).setOnClickListener(this);

        findViewById(R.id.amount_per_period_layout).setOnClickListener(this);

        findViewById(R.id.calendar_repeats_layout).setOnClickListener(this);
        findViewById(R.id.calendar_start_date_layout).setOnClickListener(this);
        findViewById(R.id.calendar_end_date_layout).setOnClickListener(this);


        Typeface typeface = App.getRegularTypeface();
        currencyTextView.setTypeface(typeface);
        creditAmountTextView.setTypeface(typeface);
        calendarBegDateTextView.setTypeface(typeface);
        calendarRepeatsTextView.setTypeface(typeface);
        calendarRepeatsDetailsTextView.setTypeface(typeface);
        calendarEndDateTextView.setTypeface(typeface);
        calendarAmountTextView.setTypeface(typeface);
        amountPerMonth1TextView.setTypeface(typeface);
        amountPerMonth1Label.setTypeface(typeface);

        Utils.setTypeface(this, R.id.currency_label, typeface);
        Utils.setTypeface(this, R.id.credit_amount_label, typeface);
        Utils.setTypeface(this, R.id.calendar_amount_label, typeface);
        Utils.setTypeface(this, R.id.calendar_start_date_label, typeface);
        Utils.setTypeface(this, R.id.calendar_repeats_label, typeface);
        Utils.setTypeface(this, R.id.calendar_end_date_label, typeface);

    }

    @Override
    public void cfgViewByCredit(Credit credit, Person owner, Calendar calendar) {
        // The icon and the currency are looked up from the ids stored on the credit, and the
        // calendar rows are filled by cfgCalendar.
        setItemName(credit.getName());
        setItemIcon(CreditHelper.getInstance().getIconById(credit.getIconId()).getResId());
        setOwnerPhoto(owner);
        setCurrency(Currency.get(credit.getCurId()));
        setCreditAmount(credit.getCreditAmount());
        cfgCalendar(calendar);
    }


    @Override
    public void cfgCalendar(Calendar calendar) {
        // All four calendar rows are refreshed together, because a change to one calendar field
        // can alter the text of others, such as the per-month amount or the end row.
        cfgCalendarAmounts(calendar);
        cfgCalendarBegDate(calendar);
        cfgCalendarRepeats(calendar);
        cfgCalendarEndDate(calendar);
    }


    private void cfgCalendarAmounts(Calendar calendar) {
        // The per-month figure comes from the calendar. When it is not exact, it is shown with an
        // approximately-equal sign and a space in front.
        Calendar.BudgetMonthAmount budgetMonthAmount = calendar.getMonthBudgetAmount();

        calendarAmountTextView.setText(amountFormat.format(calendar.getAmount()));
        amountPerMonth1TextView.setText(budgetMonthAmount.isExactly() ? amountFormat.format(budgetMonthAmount.getAmount())
                : Character.toString('\u2248') + " " + amountFormat.format(budgetMonthAmount.getAmount()));

        int visibility;
        int calendarType = calendar.getCalendarType();

        // the per-month amount is hidden (space kept) for calendar type 2
        if (calendarType == 2) {
            visibility = View.INVISIBLE;
        } else {
            visibility = View.VISIBLE;
        }
        // Label and value share one visibility, so the label never shows without its figure.
        amountPerMonth1TextView.setVisibility(visibility);
        amountPerMonth1Label.setVisibility(visibility);

    }

    private void cfgCalendarBegDate(Calendar calendar) {
        // Requires a non-null start date.
        calendarBegDateTextView.setText(dateFormat.format(calendar.getStartDate().toJavaDate()));
    }

    private void cfgCalendarRepeats(Calendar calendar) {
        // The period and detail texts both come from the calendar's periodicity, built with this
        // view's context.
        Calendar.Periodicity periodicity = calendar.getCalendarPeriodicity(getContext());
        calendarRepeatsTextView.setText(periodicity.getPeriod());
        calendarRepeatsDetailsTextView.setText(periodicity.getDetail());

    }

    private void cfgCalendarEndDate(Calendar calendar) {
        // Uses the same format key as the dateFormat field, looked up again here.
        Format dateFormat = FormatHelper.get("CalendarDateFormat");
        // A count of -1 means the end is given by date: a set date is formatted and a null one
        // shows the never text. Any other count goes through a format string; for example, repeats
        // of 5 fills calendar_view_end_times with 5.
        if (calendar.getRepeats() == -1) {
            if (!Utils.isNull(calendar.getEndDate())) {
                calendarEndDateTextView.setText(dateFormat.format(calendar.getEndDate().toJavaDate()));
            } else {
                calendarEndDateTextView.setText(getContext().getString(R.string.calendar_view_end_day_never));
            }
        } else {
            calendarEndDateTextView.setText(getContext().getString(R.string.calendar_view_end_times, calendar.getRepeats()));
        }
    }


    /**
     * Each base hook forwards to the callback only when one is set.
     */
    @Override
    protected void onIconClick() {
        if (callback != null) {
            callback.reqAdjustIcon();
        }
    }
    @Override
    protected void onNameTextChanged(String name) {
        if (callback != null) {
            callback.onNameChanged(name);
        }
    }
    @Override
    protected void onPersonSelect(Person person) {
        if (callback != null) {
            callback.onPersonSelect(person);
        }
    }

    @Override
    public void setCurrency(Currency currency) {
        // Only the ISO code is displayed.
        currencyTextView.setText(currency.getIso_code());
    }

    @Override
    public void setCreditAmount(BigDecimal creditAmount) {
        creditAmountTextView.setText(amountFormat.format(creditAmount));
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first. The switch then forwards row taps by id, and ids
        // not listed are ignored here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.currency_layout:
                if (callback != null) {
                    callback.reqAdjustCurrency();
                }
                break;
            case R.id.credit_amount_layout:
                if (callback != null) {
                    callback.reqAdjustCreditAmount();
                }
                break;
            case R.id.amount_per_period_layout:
                if (callback != null) {
                    callback.reqAdjustPeriodAmount();
                }
                break;
            // The repeats row opens the full calendar configuration rather than a repeats-only
            // prompt.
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
        }
    }
}
