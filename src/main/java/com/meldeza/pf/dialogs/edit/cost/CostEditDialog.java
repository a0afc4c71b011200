/*
 * Runs the cost editing dialog: it loads the cost's edit model off the main thread, fills a
 * CostEditView, and then reacts to the view's callbacks by changing the Cost and the per-person
 * calendars in memory. Selecting a person finds or creates that person's PersonCost and calendar
 * and makes it activeCalendar, which every amount, date and repeat handler then edits.
 * personCostCalendarMap collects each PersonCost and calendar met during the session. Save checks
 * the name and passes the cost and that map to the controller in a CostEditToken, so the
 * controller receives the changes only on Save.
 */
package com.meldeza.pf.dialogs.edit.cost;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.Toast;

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
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.calendar.CalendarMonthRepeat;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.BaseModule;
import com.meldeza.pf.data.controller.modules.CalendarModule;
import com.meldeza.pf.data.controller.modules.CostModule;
import com.meldeza.pf.data.tokens.CostEditToken;
import com.meldeza.pf.dialogs.CurrencySelectionDialog;
import com.meldeza.pf.dialogs.DatePickerDialog;
import com.meldeza.pf.dialogs.ElementIconsDialog;
import com.meldeza.pf.dialogs.KeyboardDialog;
import com.meldeza.pf.dialogs.SimpleListDialog;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.dialogs.calendar.CalendarEndDateDialog;
import com.meldeza.pf.dialogs.calendar.ComplexCalendarDialog;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.widget.calendar.CalendarRepeatsDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@SuppressWarnings("ConstantConditions")
public class CostEditDialog extends DialogEx implements CostEditViewCallback {
	/**
	 * Name, icon and currency edits are written straight into this object, and save hands it on
	 * unchanged otherwise.
	 */
	private Cost cost; //стоимость-расход
	/**
	 * Calendar of the person selected in the panel; it stays null until the first onPersonSelect
	 * completes, and each amount, date and repeat handler does nothing while it is null.
	 */
	private Calendar activeCalendar;
	private CostEditView editView;
	private MainContentController controller;
	/**
	 * Every PersonCost met in this session, paired with the calendar object being edited for it;
	 * it is filled from the loaded model, extended by onPersonSelect and sent whole on save.
	 */
	private Map<PersonCost, Calendar> personCostCalendarMap;
	private BaseModule baseModule;
	private CalendarModule calendarModule;
	private CostModule costModule;
	/**
	 * Параметр, указывает на возможность выбирать валюту.
	 */
	private boolean canChangeCurrency;
	/**
	 * @param context    контекст
	 * @param controller контроллер
	 * @param cost       стоимость-расход
	 */
	public CostEditDialog(@NonNull Context context, MainContentController controller, Cost cost) {
		super(context, R.style.BaseDialogTheme);
		this.controller = controller;
		// All three modules wrap the same controller, but saving goes through controller.updCost,
		// not a module.
		this.baseModule = new BaseModule(controller);
		this.costModule = new CostModule(controller);
		this.calendarModule = new CalendarModule(controller);
		this.cost = cost;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_edit_item);
		Context context = getContext();
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setWindow(getWindow());
		ToolbarConfig toolbarCfg = ToolbarConfigFactory.get(context, ToolbarStyle.DEFAULT);
		toolbarCfg.setNavButton(new ToolbarImageButton(context, "Public.ToolbarAction.Back", R.drawable.ic_btn_back_regular));
		toolbarCfg.addLeftElement(new ToolbarText(context, context.getString(R.string.cost)));
		toolbarCfg.addRightElement(new ToolbarImageButton(context, "Public.ToolbarAction.Save", R.drawable.ic_btn_complete_regular));
		// Actions are matched by the same strings given to the buttons above; Back closes the
		// dialog without saving anything.
		toolbarCfg.setToolbarListener(item -> {
			switch (item.getAction()) {
				case "Public.ToolbarAction.Back":
					dismiss();
					break;
				case "Public.ToolbarAction.Save":
					save();
					break;
			}
		});
		ViewGroup containerView = findViewById(R.id.container);
		toolbar.setTypeface(App.getMediumTypeface());
		toolbar.config(toolbarCfg);
		editView = new CostEditView(context);
		// The callback is set before the model arrives so that setPerson1Active can trigger
		// onPersonSelect.
		editView.setCallback(this);
		containerView.addView(editView);

		/**
		 * Загружаем модель расхода-стоимости и распределяем участников:
		 * у кого уже есть расход - показываются сразу, остальные скрыты.
		 */
		new CostModule(controller)
			.getCostEditModel(cost)
			.subscribeOn(Schedulers.newThread())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new SuccessSubscriber<CostModule.CostEditModel>(OnErrorAction.Abort) {
				@Override
				public void onSuccess(CostModule.CostEditModel model) {
					Cost cost = model.getCost();
					personCostCalendarMap = model.getCalendarMap();
					editView.cfgViewByCost(cost);
					List<Person> visiblePersons = new ArrayList<>();
					List<Person> allPersons = model.getPersons();
					// Removing through the iterator moves each person who owns a PersonCost in the
					// map out of allPersons and into visiblePersons, so allPersons ends up holding
					// only persons without one. Example: persons A, B and C with a PersonCost
					// owned by B give visible [B] and hidden [A, C].
					for (Iterator<Person> personIter = allPersons.iterator(); personIter.hasNext(); ) {
						Person person = personIter.next();
						for (PersonCost personCost : personCostCalendarMap.keySet()) {
							if (personCost.getOwnerId().equals(person.getId())) {
								personIter.remove();
								visiblePersons.add(person);
								break;
							}
						}
					}
					// With no existing participant, all persons are shown and none are hidden, so
					// the panel gets no plus cell.
					if (visiblePersons.size() == 0) {
						editView.setPersons(allPersons, new ArrayList<>());
					} else {
						editView.setPersons(visiblePersons, allPersons);
					}
					// Runs after setPersons so there is an icon to mark; it selects the first icon
					// after sorting, which loads that person's calendar.
					editView.setPerson1Active();
					// Until this point canChangeCurrency is false, so currency taps made before
					// the model loads are ignored.
					canChangeCurrency = model.isCanChangeCurrency();
				}
			});
	}

	@Override
	public void onNameChanged(String name) {
		cost.setName(name);
	}

	@Override
	public void reqAdjustIcon() {
		// On selection, the cost's icon id is updated and the drawable for that id is looked up to
		// refresh the header.
		new ElementIconsDialog(getContext(), CostHelper.getInstance().getCostIconsByGroup(), new ElementIconsDialog.DialogListener() {
			@Override
			public void onSelect(int iconId) {
				cost.setIconId(iconId);
				int resId = CostHelper.getInstance().getCostIconById(iconId).getResId();
				editView.setCostIcon(resId);
			}
		}).show();
	}

	@Override
	public void reqAdjustCurrency() {
		if (canChangeCurrency) {
			new CurrencySelectionDialog(getContext(), new SimpleListDialog.DialogListener<Currency>() {
				@Override
				public void onItemSelected(Currency item) {
					// новая валюта применяется к расходу и ко всем его календарям
					cost.setCurId(item.getId());
					for (Calendar calendar : personCostCalendarMap.values()) {
						calendar.setCurId(item.getId());
					}
					editView.setCurrency(item);
				}

				@Override
				public void onCreateItem(String text) {

				}
			}).show();
		}
	}

	@Override
	public void onPersonSelect(final UUID personId) {
		/**
		 * Если для участника уже есть календарь - делаем его активным.
		 * Иначе ищем PersonCost участника (или создаем новый), берем его первый актуальный
		 * календарь, а если календарей нет - создаем пустой ежемесячный.
		 */
		PersonCost pc = null;
		// There is no break, so if several keys had the same owner, the last one found would be
		// used.
		for (PersonCost personCost : personCostCalendarMap.keySet()) {
			if (personCost.getOwnerId().equals(personId)) {
				pc = personCost;
			}
		}

		// A person already in the map switches synchronously and keeps the edits made earlier to
		// their calendar object.
		if (pc != null) {
			activeCalendar = personCostCalendarMap.get(pc);
			editView.setCalendar(activeCalendar);
		}
		else {
			// map turns a missing PersonCost into a new one with a null id, tied to this cost, its
			// group, the person and the cost's current currency; zipWith then pairs it with its
			// actual calendars collected into a list.
			costModule
				.findPersonCost(cost.getId(), personId)
				.map(findedPc -> (findedPc == null) ? new PersonCost(null, cost.getId(), cost.getCostGroupId(), personId, cost.getCurId()) : findedPc)
				.flatMap(findedOrCreatedPc -> Single.just(findedOrCreatedPc)
					.zipWith(calendarModule.getActualItemCalendars(findedOrCreatedPc).toList().toSingle(), (personCost, calendars) -> new Pair<>(personCost, calendars)))
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new SuccessSubscriber<Pair<PersonCost, List<Calendar>>>(OnErrorAction.Abort) {
					@Override
					public void onSuccess(Pair<PersonCost, List<Calendar>> pair) {
						PersonCost personCost = pair.first;
						Calendar findedOrCreatedCalendar;
						List<Calendar> calendars = pair.second;
						// Only the first actual calendar is edited; when there is none, an empty
						// every-month calendar is built in the cost's currency from the app's
						// active date.
						if (calendars.size() > 0) {
							findedOrCreatedCalendar = calendars.get(0);
						}
						else {
							Date activeAppDate = baseModule.getActiveAppDate();
							findedOrCreatedCalendar = Calendar.emptyEveryMonthCalendar(personCost, cost.getCurId(), activeAppDate);
						}
						// Storing the pair sends the next selection of this person down the
						// synchronous branch and includes it in the token on save.
						personCostCalendarMap.put(personCost, findedOrCreatedCalendar);
						activeCalendar = findedOrCreatedCalendar;
						editView.setCalendar(activeCalendar);
					}
				});
		}
	}

	@Override
	public void reqAdjustMonthAmount() {
		if (activeCalendar != null) {
			// The keyboard opens at the current amount; the chosen value is written into the
			// calendar and the calendar view is redrawn.
			new KeyboardDialog(getContext(), activeCalendar.getAmount(), amount -> {
				activeCalendar.setAmount(amount);
				editView.cfgCalendar(activeCalendar);
			}).show();
		}
	}

	@Override
	public void reqAdjustPeriodAmount() {
		if (activeCalendar != null) {
			// Same flow as the month amount: both read and write the calendar's single amount.
			new KeyboardDialog(getContext(), activeCalendar.getAmount(), amount -> {
				activeCalendar.setAmount(amount);
				editView.cfgCalendar(activeCalendar);
			}).show();
		}
	}

	@Override
	public void reqAdjustBegDate() {
		if (activeCalendar != null) {
			DatePickerDialog dialog = new DatePickerDialog(getContext(), getContext().getString(R.string.calendar_date_selecting), activeCalendar.getStartDate(), date -> {
				activeCalendar.setStartDate(date);
				editView.cfgCalendar(activeCalendar);
			});
			// The start date cannot be picked earlier than the app's active date.
			dialog.setMinDate(baseModule.getActiveAppDate());
			dialog.show();
		}
	}

	@Override
	public void reqConfigCalendar() {
		if (activeCalendar != null) {
			// The calendar object returned by the dialog replaces the active reference.
			new ComplexCalendarDialog(getContext(), activeCalendar, true, calendar -> {
				activeCalendar = calendar;
				editView.cfgCalendar(activeCalendar);
			}, baseModule.getActiveAppDate()).show();
		}
	}

	@Override
	public void reqAdjustEndDate() {
		if (activeCalendar != null) {
			// Three choices: a fixed end date, a repeat count, or neither. Each path clears the
			// other setting, so an end date and a repeat count are never set together.
			new CalendarEndDateDialog(getContext(), new CalendarEndDateDialog.Callback() {
				@Override
				public void onSetDate() {
					setEndDate();
				}

				@Override
				public void onSetRepeat() {
					setRepeats();
				}

				@Override
				public void onSetNoDate() {
					// -1 is the repeat value this class treats as no count, as setRepeats shows
					// when it maps it to 0.
					activeCalendar.setRepeats(-1);
					activeCalendar.setEndDate(null);
					editView.cfgCalendar(activeCalendar);
				}
			}).show();
		}
	}

	private void setEndDate() {
		if (activeCalendar != null) {
			Date currentDate = activeCalendar.getEndDate();
			//если дата окончания не задана, начинаем с активной даты приложения
			if (currentDate == null) {
				currentDate = baseModule.getActiveAppDate();
			}
			DatePickerDialog dialog = new DatePickerDialog(getContext(), getContext().getString(R.string.calendar_date_selecting), currentDate, date -> {
				// Choosing an end date drops any repeat count.
				activeCalendar.setRepeats(-1);
				activeCalendar.setEndDate(date);
				editView.cfgCalendar(activeCalendar);
			});
			// The end date cannot be set before the start date.
			dialog.setMinDate(activeCalendar.getStartDate());
			dialog.show();
		}
	}

	private void setRepeats() {
		// Only reached from the end-date chooser, which has already checked activeCalendar for
		// null. -1 opens the picker at 0; for example, repeats 5 opens at 5 and repeats -1 opens
		// at 0.
		int currentRepeats = (activeCalendar.getRepeats() == -1) ? 0 : activeCalendar.getRepeats();
		new CalendarRepeatsDialog(getContext(), currentRepeats, newRepeats -> {
			activeCalendar.setRepeats(newRepeats);
			// A repeat count replaces any end date.
			activeCalendar.setEndDate(null);
			editView.cfgCalendar(activeCalendar);
		}).show();
	}

	@Override
	public void setCalendarEnable(boolean enable) {
		if (activeCalendar != null) {
			// Disabling resets the calendar to a plain form: the amount comes from its month
			// budget, type 2, no month repeats, no end, and a start on the first day of the
			// current month taken from Date.today(), not from the app's active date. Enabling only
			// redraws.
			if (!enable) {
				activeCalendar.setAmount(activeCalendar.getMonthBudgetAmount().getAmount());
				activeCalendar.setCalendarType(2);
				activeCalendar.setMonthRepeats(CalendarMonthRepeat.empty());
				activeCalendar.setRepeats(-1);
				activeCalendar.setStartDate(Date.today().firstDayOfMonth());
				activeCalendar.setEndDate(null);
			}
			editView.cfgCalendar(activeCalendar);
		}
	}

	private void save() {
		// Only an empty name blocks saving; a toast is shown, a user-action log entry is sent and
		// the dialog stays open.
		if (cost.getName().equals("")) {
			Toast.makeText(getContext(), getContext().getString(R.string.edit_item_validate_set_item_name), Toast.LENGTH_SHORT).show();
			App.getInstance().sendUserActionLog("Cost.Edit", "save", "validate", "Не указано название");
		}
		else {
			// The token carries the cost together with every PersonCost/calendar pair collected,
			// including pairs that were only selected and never edited; the dialog closes right
			// after handing it to the controller.
			CostEditToken token = new CostEditToken(cost, personCostCalendarMap);
			controller.updCost(token);
			dismiss();
		}
	}
}
