/*
 * Edits a Calendar repeat schedule inside a FrameLayout built from one inflated layout. The form
 * holds a name, an amount with its currency symbol, a start date, a periodicity switch, four type
 * buttons, a three-page pager of week, month and year settings, and an end-condition label.
 * setCalendar must run first, because the end-condition handlers and getCalendar all read the
 * stored Calendar. It also copies the start date, repeat count and end date into pending fields,
 * which the date and repeat dialogs then change. The type buttons and the pager keep each other in
 * step through onCheck and the page listener. On the complete button, the current page is
 * validated, and getCalendar writes every pending value back into the same Calendar before the
 * Callback's onSave receives it.
 */
package com.meldeza.pf.ui.widget.calendar;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.meldeza.common.Typefaces;
import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.calendar.CalendarMonthRepeat;
import com.meldeza.pf.app.calendar.CalendarWeekRepeat;
import com.meldeza.pf.app.calendar.CalendarYearRepeat;
import com.meldeza.pf.dialogs.DatePickerDialog;
import com.meldeza.pf.dialogs.KeyboardDialog;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.ui.widget.FragmentView;
import com.meldeza.pf.ui.widget.edit.AbsEditText;
import com.meldeza.pf.ui.widget.edit.EditNumText;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

public class ComplexCalendarView extends FragmentView implements
		TypeButton.OnCheckedChangeListener, AbsEditText.OnSelectListener,
		View.OnClickListener, CalendarEndDateSelector.Callback {

	AnimatorSet anim;

	/**
	 * When true, setSimple has hidden the name, periodicity and amount rows.
	 */
	private boolean simple = false;

	private ViewGroup contentView;
	private View nameLayout;
	private View startDateLayout;
	private View periodicityLayout;
	private View repeatSettingsLayout;
	private View amountLayout;

	private TypeButton everyDayCalendar;
	private TypeButton everyWeekCalendar;
	private TypeButton everyMonthCalendar;
	private TypeButton everyYearCalendar;
	private CalendarEndDateSelector endDateSelector;
	private EditText name;
	private EditNumText amount;
	private TextView currency;
	private TextView starDate;
	private TextView endDate;
	private Button btnComplete;

	private Switch setPeriodicitySwitch;

	private ViewPager typeCalendarPager;
	private CalendarTypeAdapter calendarTypeAdapter;

	private EveryWeekView everyWeekView;
	private EveryMonthView everyMonthView;
	private EveryYearView everyYearView;

	/**
	 * Pending repeat count; -1 means no count limit, so the end is calendarEndDate, or no end when
	 * that is null. getCalendar copies it out only while the periodicity switch is on.
	 */
	private int calendarRepeats;
	/**
	 * Pending end date; the repeat-count dialog clears it and the date picker resets the count to
	 * -1, so the last end-condition choice wins.
	 */
	private Date calendarEndDate;
	/**
	 * Pending start date, seeded by setCalendar and replaced by the start-date picker; setCalendar
	 * formats it at once, so it must not be null there.
	 */
	private Date calendarStartDate;
	/**
	 * Lower bound for the start-date picker, set only through setMinDate.
	 */
	private Date mMinDate;

	private Callback callback;

	/**
	 * The Calendar being edited; getCalendar mutates and returns this same instance rather than
	 * building a new one.
	 */
	private Calendar calendar;

	public ComplexCalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The layout is inflated into a separate FrameLayout that is then added as a child, so
		// every findViewById below searches through it.
		contentView = new FrameLayout(context);
		inflate(context, R.layout.widget_complex_calendar_layout, contentView);
		addView(contentView);

		nameLayout = findViewById(R.id.name_layout);
		startDateLayout = findViewById(R.id.start_date_layout);
		periodicityLayout = findViewById(R.id.periodicity_layout);
		repeatSettingsLayout = findViewById(R.id.repeat_settings);
		amountLayout = findViewById(R.id.amount_layout);

		everyDayCalendar = (TypeButton) findViewById(R.id.everyday_calendar);
		everyWeekCalendar = (TypeButton) findViewById(R.id.everyweek_calendar);
		everyMonthCalendar = (TypeButton) findViewById(R.id.everymonth_calendar);
		everyYearCalendar = (TypeButton) findViewById(R.id.everyyear_calendar);
		endDateSelector = (CalendarEndDateSelector) findViewById(R.id.end_date_selector);
		endDateSelector.setCallback(this);

		name = (EditText) findViewById(R.id.name);
		amount = (EditNumText) findViewById(R.id.amount);
		currency = (TextView) findViewById(R.id.currency);
		starDate = (TextView) findViewById(R.id.start_date);
		endDate = (TextView) findViewById(R.id.end_date);
		btnComplete = (Button) findViewById(R.id.btn_complete);

		setPeriodicitySwitch = (Switch) findViewById(R.id.set_periodicity);

		typeCalendarPager = (ViewPager) findViewById(R.id.pager);
		calendarTypeAdapter = new CalendarTypeAdapter();

		everyWeekView = new EveryWeekView(context);
		everyMonthView = new EveryMonthView(context);
		everyYearView = new EveryYearView(context);
		// Page order matters: index 0 is the week page, 1 the month page and 2 the year page, and
		// onCheck, the page listener, valid and getCalendar all rely on these indices.
		calendarTypeAdapter.addPage(everyWeekView);
		calendarTypeAdapter.addPage(everyMonthView);
		calendarTypeAdapter.addPage(everyYearView);
		typeCalendarPager.setAdapter(calendarTypeAdapter);

		btnComplete.setTypeface(App.getMediumTypeface());
		Typeface bodyTextTypeface = App.getRegularTypeface();

		starDate.setTypeface(bodyTextTypeface);
		endDate.setTypeface(bodyTextTypeface);

		everyWeekView.setTypeface(bodyTextTypeface);
		everyMonthView.setTypeface(bodyTextTypeface);
		everyYearView.setTypeface(bodyTextTypeface);

		name.setTypeface(bodyTextTypeface);
		TextView amountLabel = (TextView) findViewById(R.id.amount_label);
		amountLabel.setTypeface(bodyTextTypeface);
		TextView startDateLabel = (TextView) findViewById(R.id.start_date_label);
		startDateLabel.setTypeface(bodyTextTypeface);
		TextView repeatsLabel = (TextView) findViewById(R.id.repeats_label);
		repeatsLabel.setTypeface(bodyTextTypeface);
		TextView endDateLabel = (TextView) findViewById(R.id.end_date_label);
		endDateLabel.setTypeface(bodyTextTypeface);

		currency.setTypeface(Typefaces.getCurrencyFont());

		everyDayCalendar.setOnCheckedChangeListener(this);
		everyWeekCalendar.setOnCheckedChangeListener(this);
		everyMonthCalendar.setOnCheckedChangeListener(this);
		everyYearCalendar.setOnCheckedChangeListener(this);
		amount.setOnSelectListener(this);
		// Toggling the switch only shows or hides the repeat settings and swaps the start-date
		// label; getCalendar reads the switch state itself later.
		setPeriodicitySwitch
				.setOnCheckedChangeListener((buttonView, isChecked) -> setPeriodicity(isChecked));
		starDate.setOnClickListener(this);

		btnComplete.setOnClickListener(this);
		findViewById(R.id.footer).setOnClickListener(this);

		// Swiping the pager checks the matching type button, so the buttons follow the page; a
		// swipe to page 0 selects the week button, not the every-day one.
		typeCalendarPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					public void onPageScrolled(int position, float arg1,
							int positionOffsetPixels) {
					}

					public void onPageScrollStateChanged(int arg0) {
					}

					public void onPageSelected(int position) {
						switch (position) {
						case 0:
							setCalendarType(Calendar.EVERY_WEEK);
							break;
						case 1:
							setCalendarType(Calendar.EVERY_MONTH);
							break;
						case 2:
							setCalendarType(Calendar.EVERY_YEAR);
							break;
						}
					}
				});
		// The view opens on the year page; setCalendar moves it for every type except EVERY_NEVER.
		typeCalendarPager.setCurrentItem(2);
		mMode = 1;
	}

	/**
	 * Простая версия.
	 * <p/>
	 * В простой версии скрыты название, сумма и периодичность.
	 */

	public boolean isSimple() {
		return simple;
	}

	/**
	 * Passing true hides the name, periodicity and amount rows and gives the start date and its
	 * label the medium typeface; passing false only records the flag and shows nothing again.
	 */
	public void setSimple(boolean isSimple) {
		simple = isSimple;
		if (isSimple) {
			nameLayout.setVisibility(View.GONE);
			periodicityLayout.setVisibility(View.GONE);
			amountLayout.setVisibility(View.GONE);
			Typeface mediumText = App.getMediumTypeface();
			starDate.setTypeface(mediumText);
			TextView startDateLabel = (TextView) findViewById(R.id.start_date_label);
			startDateLabel.setTypeface(mediumText);
		}
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Constructor for views built in code; it attaches the callback after the full constructor has
	 * wired up all children.
	 */
	public ComplexCalendarView(Context context, Callback callback) {
		this(context, null, 0);
		this.callback = callback;
	}

	public ComplexCalendarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public interface Callback {
		void onSave(Calendar calendar);
	}

	/**
	 * Shows the repeat settings with the recurring start-day label when on; otherwise hides them
	 * and uses the one-time label.
	 */
	private void setPeriodicity(boolean isSet) {
		TextView startDateLabel = (TextView) findViewById(R.id.start_date_label);
		if (isSet) {
			repeatSettingsLayout.setVisibility(View.VISIBLE);
			startDateLabel.setText(getContext().getString(
					R.string.calendar_view_start_day));
		} else {
			repeatSettingsLayout.setVisibility(View.GONE);
			startDateLabel.setText(getContext().getString(
					R.string.calendar_view_start_day_once));
		}
	}

	/**
	 * Checks exactly one type button for the given type, or none for an unknown value such as -1.
	 * EVERY_DAY checks the week button, matching the week page where the every-day switch sits;
	 * this method never checks the every-day button.
	 */
	private void setCalendarType(int type) {
		switch (type) {
		case Calendar.EVERY_DAY:
			everyDayCalendar.setChecked(false);
			everyWeekCalendar.setChecked(true);
			everyMonthCalendar.setChecked(false);
			everyYearCalendar.setChecked(false);
			break;
		case Calendar.EVERY_WEEK:
			everyDayCalendar.setChecked(false);
			everyWeekCalendar.setChecked(true);
			everyMonthCalendar.setChecked(false);
			everyYearCalendar.setChecked(false);
			break;
		case Calendar.EVERY_MONTH:
			everyDayCalendar.setChecked(false);
			everyWeekCalendar.setChecked(false);
			everyMonthCalendar.setChecked(true);
			everyYearCalendar.setChecked(false);
			break;
		case Calendar.EVERY_YEAR:
			everyDayCalendar.setChecked(false);
			everyWeekCalendar.setChecked(false);
			everyMonthCalendar.setChecked(false);
			everyYearCalendar.setChecked(true);
			break;
		default:
			everyDayCalendar.setChecked(false);
			everyWeekCalendar.setChecked(false);
			everyMonthCalendar.setChecked(false);
			everyYearCalendar.setChecked(false);
		}
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
	}

	/**
	 * Runs when a type button is checked. It re-syncs all four buttons and animates the pager to
	 * the page for that type, with page 0 serving both the every-day and week buttons.
	 */
	@Override
	public void onCheck(TypeButton triggeredView) {
		switch (triggeredView.getId()) {
		case R.id.everyday_calendar:
			setCalendarType(Calendar.EVERY_DAY);
			typeCalendarPager.setCurrentItem(0, true);
			break;
		case R.id.everyweek_calendar:
			setCalendarType(Calendar.EVERY_WEEK);
			typeCalendarPager.setCurrentItem(0, true);
			break;
		case R.id.everymonth_calendar:
			setCalendarType(Calendar.EVERY_MONTH);
			typeCalendarPager.setCurrentItem(1, true);
			break;
		case R.id.everyyear_calendar:
			setCalendarType(Calendar.EVERY_YEAR);
			typeCalendarPager.setCurrentItem(2, true);
			break;
		default:
			setCalendarType(-1);
			typeCalendarPager.setCurrentItem(0, true);
			break;
		}
	}

	/**
	 * Opens the numeric keyboard dialog only for the amount field and only while this view is
	 * open; the dialog starts from the current amount and writes the chosen value back.
	 */
	@Override
	public void onSelect(AbsEditText view) {
		boolean shouldOpenKeyboard = view.getId() == R.id.amount;

		if (isOpen() & shouldOpenKeyboard) {
			new KeyboardDialog(getContext(), amount.getValue(),
					(BigDecimal value) -> amount.setValue(value)).show();
		}
	}

	/**
	 * Picking an end date sets the count to -1 so that setEndDateLabel shows the date. This
	 * requires setCalendar to have run, because it reads the stored Calendar.
	 */
	@Override
	public void endByDate(CalendarEndDateSelector selector) {

		// The picker starts on the end date stored in the Calendar, or on today when that is null,
		// and cannot go before the Calendar's start date.
		Date startDate = calendar.getEndDate();
		DatePickerDialog dialog = new DatePickerDialog(getContext(),
				getContext().getString(R.string.calendar_date_selecting),
				startDate == null ? Date.today() : startDate,
				calendarEndDate -> {
					calendarRepeats = -1;
					this.calendarEndDate = calendarEndDate;
					setEndDateLabel(calendarRepeats, this.calendarEndDate);
				});
		dialog.setMinDate(calendar.getStartDate());
		dialog.show();
	}

	/**
	 * Choosing a count clears the pending end date, so the label shows the count. The dialog is
	 * seeded with the stored count, with -1 (no limit) mapped to 0.
	 */
	@Override
	public void repeats(CalendarEndDateSelector selector) {
		int maxRepeats = calendar.getRepeats() != -1 ? calendar.getRepeats()
				: 0;

		CalendarRepeatsDialog dialog = new CalendarRepeatsDialog(getContext(),
				maxRepeats,
				repeats -> {
					calendarRepeats = repeats;
					calendarEndDate = null;
					setEndDateLabel(calendarRepeats, calendarEndDate);
				});
		dialog.show();
	}

	/**
	 * Repeats with no end: there is no count and no end date, so the label shows the never text.
	 */
	@Override
	public void doAlways(CalendarEndDateSelector selector) {
		calendarRepeats = -1;
		calendarEndDate = null;
		setEndDateLabel(calendarRepeats, calendarEndDate);
	}

	/**
	 * Consumes the back press only to close an open end-condition selector; otherwise it returns
	 * false so the caller handles it.
	 */
	@Override
	public boolean goBack() {
		if (endDateSelector.isOpen()) {
			endDateSelector.close();
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Saving happens only when the current page passes its check and a callback is set; a
		// failed check has already shown its toast.
		case R.id.btn_complete:
			UI.btnClick(() -> {
				if (valid() && callback != null) {
					callback.onSave(getCalendar());
				}
			});
			break;
		// The start-date picker opens on the pending start date, is bounded below by mMinDate, and
		// refreshes the label in CalendarDateFormat on pick.
		case R.id.start_date:
			DatePickerDialog dialog = new DatePickerDialog(getContext(),
					getContext().getString(R.string.calendar_date_selecting),
					calendarStartDate,
					calendarStartDate -> {
						this.calendarStartDate = calendarStartDate;
						Format format = FormatHelper.get("CalendarDateFormat");
						starDate.setText(format
								.format(this.calendarStartDate.toJavaDate()));
					});
			dialog.setMinDate(mMinDate);
			dialog.show();
			break;
		// Tapping the footer opens the end-condition selector, whose choices return through
		// endByDate, repeats and doAlways.
		case R.id.footer:
			endDateSelector.open();
			break;
		}
	}

	public void setMinDate(Date minDate) {
		mMinDate = minDate;
	}

	/**
	 * Delegates to the check of the page now shown; the other pages are not checked, and an
	 * unexpected position logs a message and yields false.
	 */
	private boolean valid() {
		boolean valid = false;

		switch (typeCalendarPager.getCurrentItem()) {
		case 0:
			valid = everyWeekView.check();
			break;
		case 1:
			valid = everyMonthView.check();
			break;
		case 2:
			valid = everyYearView.check();
			break;
		default:
			App.SystemLog("Неизветное положение typeCalendarPager");
		}

		return valid;
	}

	/**
	 * Loads a Calendar into the view and the pending fields; getCalendar later writes back into
	 * this same object. The start date is formatted straight away, so it must be non-null.
	 */
	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;

		calendarStartDate = calendar.getStartDate();
		calendarRepeats = calendar.getRepeats();
		calendarEndDate = calendar.getEndDate();
		Format format = FormatHelper.get("CalendarDateFormat");

		name.setText(calendar.getDescription());
		amount.setValue(calendar.getAmount());
		currency.setText(Currency.get(calendar.getCurId()).getSymbol());

		starDate.setText(format.format(calendarStartDate.toJavaDate()));

		// EVERY_NEVER only turns the periodicity switch off. The other types leave the switch as it is
		// and load their page.
		switch (calendar.getCalendarType()) {
		// Every-day uses the week page with the every-day switch on; the stored week repeats are
		// not loaded into the page.
		case Calendar.EVERY_DAY:
			typeCalendarPager.setCurrentItem(0, false);
			everyWeekView.setEveryday(true);
			break;
		case Calendar.EVERY_WEEK:
			typeCalendarPager.setCurrentItem(0, false);
			CalendarWeekRepeat weekRepeats = calendar.getWeekRepeats();
			everyWeekView.setValues(weekRepeats.getDays(),
					weekRepeats.getPeriod());
			break;
		case Calendar.EVERY_MONTH:
			typeCalendarPager.setCurrentItem(1, false);
			CalendarMonthRepeat monthRepeats = calendar.getMonthRepeats();
			everyMonthView.setValues(monthRepeats.getDays(),
					monthRepeats.getPeriod(), monthRepeats.isOnlyWorkDays());
			break;
		case Calendar.EVERY_YEAR:
			typeCalendarPager.setCurrentItem(2, false);
			CalendarYearRepeat yearRepeats = calendar.getYearRepeats();
			everyYearView.setValues(yearRepeats.getMonths(),
					yearRepeats.getDay());
			break;
		case Calendar.EVERY_NEVER:
			setPeriodicitySwitch.setChecked(false);
			break;
		}
		// Uses the Calendar's own count and end date, which match the pending fields just copied.
		setEndDateLabel(calendar.getRepeats(), calendar.getEndDate());
	}

	/**
	 * Shows the end condition: a count when repeats is not -1, else the formatted date, else the
	 * never text. For example, repeats 5 gives the calendar_view_end_times string filled with 5,
	 * whatever date is passed.
	 */
	private void setEndDateLabel(int repeats, Date date) {
		Format format = FormatHelper.get("CalendarDateFormat");
		if (repeats == -1) {
			if (!Utils.isNull(date))
				endDate.setText(format.format(date.toJavaDate()));
			else
				endDate.setText(getContext().getString(
						R.string.calendar_view_end_day_never));
		} else {
			endDate.setText(getContext().getString(
					R.string.calendar_view_end_times, repeats));
		}
	}

	/**
	 * Writes the form back into the edited Calendar and returns it, so setCalendar must run first.
	 * The repeat type comes from the pager's current page, not from the type buttons.
	 */
	public Calendar getCalendar() {
		calendar.setDescription(name.getText().toString());
		calendar.setAmount(amount.getValue());
		calendar.setStartDate(calendarStartDate);

		if (setPeriodicitySwitch.isChecked()) {
			switch (typeCalendarPager.getCurrentItem()) {
			case 0:
				// Every day stores EVERY_DAY and leaves the existing week repeats unchanged.
				if (everyWeekView.isEveryDay())
					calendar.setCalendarType(Calendar.EVERY_DAY);
				else {
					calendar.setCalendarType(Calendar.EVERY_WEEK);
					calendar.setWeekRepeats(new CalendarWeekRepeat(everyWeekView
							.getDays(), everyWeekView.getPeriod()));
				}
				break;
			case 1:
				calendar.setCalendarType(Calendar.EVERY_MONTH);
				calendar.setMonthRepeats(new CalendarMonthRepeat(
						everyMonthView.getDays(), everyMonthView.getPeriod(),
						everyMonthView.isWorkOnly()));
				break;
			case 2:
				calendar.setCalendarType(Calendar.EVERY_YEAR);
				calendar.setYearRepeats(new CalendarYearRepeat(
						everyYearView.getMonth(), everyYearView.getDay()));
				break;
			}
			// The pending end condition is copied only for periodic calendars.
			calendar.setRepeats(calendarRepeats);
			calendar.setEndDate(calendarEndDate);
		} else {
			// no periodicity: one-time entry
			calendar.setCalendarType(Calendar.EVERY_NEVER);
			calendar.setRepeats(-1);
			calendar.setEndDate(null);
		}
		return calendar;
	}

	/**
	 * Serves a fixed list of pre-built pages. The item object for each position is the page view
	 * itself, which is why isViewFromObject compares the two directly.
	 */
	private static class CalendarTypeAdapter extends PagerAdapter {

		List<View> pages = null;

		CalendarTypeAdapter() {
			pages = new ArrayList<View>();
		}

		void addPage(View page) {
			pages.add(page);
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			// Reuses the same page instance each time, adding it to the pager here and removing it
			// again in destroyItem.
			View v = pages.get(position);
			((ViewPager) collection).addView(v, 0);
			return v;
		}

		@Override
		public void destroyItem(View container, int position, Object view) {
			((ViewPager) container).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "111";
		}
	}
}
