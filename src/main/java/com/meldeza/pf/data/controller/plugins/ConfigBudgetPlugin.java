/*
 * Runs the first-time budget setup as a chain of background steps that share one repository: the
 * persons are rebuilt from a chosen household kind, then accounts and income sources are generated
 * for each active person, then costs are generated from the planned monthly income. Each public
 * step reads what the earlier steps stored and reports its end on the UI thread through an AppBus
 * event named after the step. The persons step clears SETTINGS_COMPLETE, and only the cost steps
 * set it back to true, along with today's date in SETTINGS_COMPLETE_DATE. A shorter path,
 * cfgSimpleConfig, replaces the income steps with one income for the head person and then creates
 * the costs in the same way.
 */
package com.meldeza.pf.data.controller.plugins;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Pair;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.PersonRole;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.exchanger.IExchanger;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.AccountModule;
import com.meldeza.pf.data.controller.modules.CalendarModule;
import com.meldeza.pf.data.controller.modules.IncomeModule;
import com.meldeza.pf.data.models.cost.CostGenerateModel;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.data.tokens.AccountEditToken;
import com.meldeza.pf.data.tokens.IncomeEditToken;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.helpers.IncomeHelper;
import com.meldeza.pf.helpers.generate.EmptyCostGenerator;
import com.meldeza.pf.helpers.generate.SimpleCostGeneratorNotRu;
import com.meldeza.pf.helpers.generate.SimpleCostGeneratorRu;
import com.meldeza.pf.services.MainBackgroundService;
import com.meldeza.sws.common.Request;
import com.meldeza.sws.common.ServerResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Single;

// Конфигурация семейного бюджета в автоматическом режиме
// Например: создание кошельков и т.п.
public class ConfigBudgetPlugin extends AbsPlugin {
	/**
	 * Constructor by ContentControllerParams
	 */
	public ConfigBudgetPlugin(ContentControllerParams contentControllerParams) {
		// Each constructor only forwards to AbsPlugin. That class supplies
		// mContentControllerParams, me, doInBackground and runOnUiThread, which every method below
		// relies on.
		super(contentControllerParams);
	}

	/**
	 * Constructor by MainContentController
	 */
	public ConfigBudgetPlugin(MainContentController contentController) {
		super(contentController);
	}

	/**
	 * Constructor by another plugin
	 */
	public ConfigBudgetPlugin(AbsPlugin plugin) {
		super(plugin);
	}

	// Начальная настройка Базы: Персоны
	@SuppressLint("SwitchIntDef")
	public void cfgPersonListByBudget(final int familyKindId, final int familyBudgetId) {
		// The whole rebuild runs on a background thread. The three purge events are posted to the
		// UI thread first, so listeners hear that persons, accounts and incomes are being wiped.
		doInBackground(() -> {
			runOnUiThread(() -> {
				AppBus.send(BusEvent.obtain("StartSetup.PersonPurge"));
				AppBus.send(BusEvent.obtain("StartSetup.AccountPurge"));
				AppBus.send(BusEvent.obtain("StartSetup.IncomePurge"));
			});

			final Context context = mContentControllerParams.getContext();
			final IRepository repository = mContentControllerParams.getRepository();

			// Очистка Базовых таблиц
			repository.purgePersons();
			// Calendars and costs are wiped as well, so no row is left pointing at a deleted
			// person. SETTINGS_COMPLETE goes back to false until cfgPersonCostsFinish sets it true
			// again.
			repository.purgeAccounts();
			repository.purgeIncomes();
			repository.purgeCalendars();
			repository.purgeCosts();
			repository.setBooleanParameter("SETTINGS_COMPLETE", false);

			// Kind 1 hands the choice to cfgFamilyBudget. Any id not listed falls to default: the
			// person table stays empty, but PersonConfigured is still sent.
			switch(familyKindId) {
				case 1: {
					// Семья
					cfgFamilyBudget(familyBudgetId);
					break;
				}

				case 2: {
					// Холостяк
					Person personSelf;
					int sort;

					// The maximum sort is read again before each insert, so new persons get
					// consecutive values. If the maximum is 5, this person gets 6, the next read
					// returns 6, and the next person gets 7.
					sort = repository.getMaxPersonSort1();
					Person person = Person.create(PersonRole.getRoleById(2));
					person.setSort1(sort + 1);
					repository.addPerson(person);

					sort = repository.getMaxPersonSort1();
					personSelf = Person.create(PersonRole.getRoleById(21));
					personSelf.setPersonIcon(3);
					personSelf.setSort1(sort + 1);
					repository.addPerson(personSelf);

					// The user-action log gets a fixed screen, category and action, plus a label
					// for the chosen kind.
					App.getInstance().sendUserActionLog(
							"BaseSetupActivity",
							"Настройка",
							"Выбор бюджета",
							"Холостяк"
					);
					break;
				}

				case 3: {
					// Девушка
					Person personSelf;
					int sort;

					sort = repository.getMaxPersonSort1();
					Person person = Person.create(PersonRole.getRoleById(3));
					person.setSort1(sort + 1);
					repository.addPerson(person);

					sort = repository.getMaxPersonSort1();
					personSelf = Person.create(PersonRole.getRoleById(22));
					personSelf.setSort1(sort + 1);
					repository.addPerson(personSelf);

					App.getInstance().sendUserActionLog(
							"BaseSetupActivity",
							"Настройка",
							"Выбор бюджета",
							"Девушка"
					);
					break;
				}

				case 4: {
					// Живем вместе
					Person personSelf;
					int sort;

					// This role-4 person is the only one given the default couple name. Role id 4
					// on the head person is also what makes the account and income steps pick
					// their couple sets.
					sort = repository.getMaxPersonSort1();
					Person person = Person.create(PersonRole.getRoleById(4));
					person.setName(context.getString(R.string.couple_name_default));
					person.setSort1(sort + 1);
					repository.addPerson(person);

					sort = repository.getMaxPersonSort1();
					personSelf = Person.create(PersonRole.getRoleById(22));
					personSelf.setSort1(sort + 1);
					repository.addPerson(personSelf);

					sort = repository.getMaxPersonSort1();
					Person partner = Person.create(PersonRole.getRoleById(21));
					partner.setSort1(sort + 1);
					repository.addPerson(partner);

					App.getInstance().sendUserActionLog(
							"BaseSetupActivity",
							"Настройка",
							"Выбор бюджета",
							"Живем вместе"
					);
					break;
				}

				default: {
					break;
				}
			}

			// Sent in every branch, the default included, so the caller can move on to the account
			// step.
			runOnUiThread(() -> AppBus.send(BusEvent.obtain("StartSetup.PersonConfigured")));
		});
	}

	/**
	 * Runs on the background thread of cfgPersonListByBudget, after the purge. Each case first
	 * stores a role-1 family person with the default family name, then the members, each with its
	 * own icon and the next sort value. The switch has no default, so an unknown id stores no
	 * person and sends no log.
	 */
	private void cfgFamilyBudget(int familyBudgetId) {
		Person personFamily;
		Person personSelf;
		int sort;

		final Context context = mContentControllerParams.getContext();
		final IRepository repository = mContentControllerParams.getRepository();

		switch(familyBudgetId) {
			case 101: {
				// Семья без детей

				// создание папки для Семейного бюджета
				sort = repository.getMaxPersonSort1();
				// The family person is inserted before the members, so it takes the lowest of the
				// new sort values.
				personFamily = Person.create(PersonRole.getRoleById(1));
				personFamily.setPersonIcon(14);
				personFamily.setName(context.getString(R.string.family_name_default));
				personFamily.setSort1(sort + 1);
				repository.addPerson(personFamily);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(23));
				personSelf.setPersonIcon(2);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(24));
				personSelf.setPersonIcon(3);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				App.getInstance().sendUserActionLog(
						"BaseSetupActivity",
						"Настройка",
						"Выбор бюджета",
						"Семья без детей"
				);
				break;
			}

			case 102: {
				// Семья 1 сын

				// создание папки для Семейного бюджета
				sort = repository.getMaxPersonSort1();
				personFamily = Person.create(PersonRole.getRoleById(1));
				personFamily.setPersonIcon(17);
				personFamily.setName(context.getString(R.string.family_name_default));
				personFamily.setSort1(sort + 1);
				repository.addPerson(personFamily);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(11));
				personSelf.setPersonIcon(2);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(12));
				personSelf.setPersonIcon(3);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(13));
				personSelf.setPersonIcon(8);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				App.getInstance().sendUserActionLog(
						"BaseSetupActivity",
						"Настройка",
						"Выбор бюджета",
						"Семья 1 сын"
				);
				break;
			}

			case 103: {
				// Семья 1 дочка

				// создание папки для Семейного бюджета
				sort = repository.getMaxPersonSort1();
				personFamily = Person.create(PersonRole.getRoleById(1));
				personFamily.setPersonIcon(16);
				personFamily.setName(context.getString(R.string.family_name_default));
				personFamily.setSort1(sort + 1);
				repository.addPerson(personFamily);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(11));
				personSelf.setPersonIcon(2);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(12));
				personSelf.setPersonIcon(3);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(14));
				personSelf.setPersonIcon(7);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				App.getInstance().sendUserActionLog(
						"BaseSetupActivity",
						"Настройка",
						"Выбор бюджета",
						"Семья 1 дочка"
				);
				break;
			}

			case 104: {
				// Семья сын и дочка

				// создание папки для Семейного бюджета
				sort = repository.getMaxPersonSort1();
				personFamily = Person.create(PersonRole.getRoleById(1));
				personFamily.setPersonIcon(1);
				personFamily.setName(context.getString(R.string.family_name_default));
				personFamily.setSort1(sort + 1);
				repository.addPerson(personFamily);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(11));
				personSelf.setPersonIcon(4);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(12));
				personSelf.setPersonIcon(5);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(13));
				personSelf.setPersonIcon(8);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(14));
				personSelf.setPersonIcon(9);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				App.getInstance().sendUserActionLog(
						"BaseSetupActivity",
						"Настройка",
						"Выбор бюджета",
						"Семья сын и дочка"
				);
				break;
			}

			case 105: {
				// Семья 2 сына

				// создание папки для Семейного бюджета
				sort = repository.getMaxPersonSort1();
				personFamily = Person.create(PersonRole.getRoleById(1));
				personFamily.setPersonIcon(0);
				personFamily.setName(context.getString(R.string.family_name_default));
				personFamily.setSort1(sort + 1);
				repository.addPerson(personFamily);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(11));
				personSelf.setPersonIcon(2);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(12));
				personSelf.setPersonIcon(3);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(13));
				personSelf.setPersonIcon(8);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				sort = repository.getMaxPersonSort1();
				// Cases 105 and 106 insert the same role twice and tell the two persons apart only
				// by icon.
				personSelf = Person.create(PersonRole.getRoleById(13));
				personSelf.setPersonIcon(10);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				App.getInstance().sendUserActionLog(
						"BaseSetupActivity",
						"Настройка",
						"Выбор бюджета",
						"Семья 2 сына"
				);
				break;
			}

			case 106: {
				// Семья 2 дочки

				// создание папки для Семейного бюджета
				sort = repository.getMaxPersonSort1();
				personFamily = Person.create(PersonRole.getRoleById(1));
				personFamily.setPersonIcon(1);
				personFamily.setName(context.getString(R.string.family_name_default));
				personFamily.setSort1(sort + 1);
				repository.addPerson(personFamily);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(11));
				personSelf.setPersonIcon(4);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(12));
				personSelf.setPersonIcon(5);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(14));
				personSelf.setPersonIcon(9);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(14));
				personSelf.setPersonIcon(7);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				App.getInstance().sendUserActionLog(
						"BaseSetupActivity",
						"Настройка",
						"Выбор бюджета",
						"Семья 2 дочки"
				);
				break;
			}

			// Unlike the other family cases, this one adds just two members after the family
			// person.
			case 199: {
				// Семья свой выбор

				// создание папки для Семейного бюджета
				sort = repository.getMaxPersonSort1();
				personFamily = Person.create(PersonRole.getRoleById(1));
				personFamily.setPersonIcon(15);
				personFamily.setName(context.getString(R.string.family_name_default));
				personFamily.setSort1(sort + 1);
				repository.addPerson(personFamily);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(11));
				personSelf.setPersonIcon(4);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				sort = repository.getMaxPersonSort1();
				personSelf = Person.create(PersonRole.getRoleById(12));
				personSelf.setPersonIcon(5);
				personSelf.setSort1(sort + 1);
				repository.addPerson(personSelf);

				App.getInstance().sendUserActionLog(
						"BaseSetupActivity",
						"Настройка",
						"Выбор бюджета",
						"Семья свой выбор"
				);
				break;
			}
		}
	}

	// Настройка кошельков

	public void cfgPersonAccounts() {
		// Accounts are generated only on a database that has no user accounts yet. The event's
		// BusParam0 reports 1 when generation was attempted and 0 when it was skipped.
		doInBackground(() -> {
			boolean bAccountAuto = true;
			AccountModule accountModule = new AccountModule(ConfigBudgetPlugin.this);
			final Context context = mContentControllerParams.getContext();
			final IRepository repository = mContentControllerParams.getRepository();
			final Date mActiveAppDate = mContentControllerParams.getActiveAppDate();

			final int curId = mContentControllerParams.getDefaultCurrency();

			// 0. Нулевой, служебный счет
			UUID id = AccountHelper.COR_ACCOUNT_UUID;
			// The service account is looked up by its fixed id and inserted only when it is
			// missing, so running this step again does not create a duplicate.
			Account accountCor = repository.getAccount(id);
			if(Utils.isNull(accountCor)) {
				String name = context.getString(R.string.account_cor_name);
				accountCor = new Account(
						id,
						name,
						UUID.fromString("00000000-0000-0000-0000-000000000404"),
						null,
						curId,
						23,
						BigDecimal.ZERO,
						0,
						0,
						9999
				);
				repository.insAccount(accountCor);
			}

			// 1.
			List<Person> personList = repository.getActivePersons(mActiveAppDate);
			List<Account> listAll = repository.getAccounts();

			// 2. Исключить служебный счет
			ListFilter.removeAll(listAll, account -> account.getId().equals(id));

			// 3.
			if(listAll.isEmpty()) {
				// 4. Общие операции
				for(Person person : personList) {
					// listAll is reused here for this person's own accounts. A person who already
					// has any accounts is skipped.
					listAll = repository.getPersonAccounts(person.getId());
					if(listAll.isEmpty()) {
						Person headPerson = repository.getHeadPerson();
						// 5. Генерация кошельков для `person`
						List<Account> accounts;
						// The head person is read again for each person. The couple set is used
						// only when the head person exists and has role id 4. Otherwise, null head
						// included, the general set is used.
						if(headPerson == null || headPerson.getRoleId() != 4) {
							accounts = AccountHelper.getInstance().generateGeneralSet(person, curId);
						} else {
							accounts = AccountHelper.getInstance().generateCoupleSet(person, curId);
						}
						// 6.
						for(Account account : accounts) {
							// Accounts go through AccountModule, not straight into the repository,
							// each wrapped in a token paired with BigDecimal.ZERO.
							accountModule.addAccount(new AccountEditToken(account, BigDecimal.ZERO));
						}
					}
				}
			} else {
				bAccountAuto = false;
			}

			int accountAuto = bAccountAuto ? 1 : 0;
			// accountAuto is copied into an effectively final int so the UI lambda can capture it.
			runOnUiThread(() -> AppBus.send(new BusEvent("StartSetup.AccountConfigured", "BusParam0", accountAuto)));
		});
	}

	// Настройка Источников дохода

	public void cfgPersonIncomes() {
		doInBackground(() -> {
			// The result is worked out on the background thread; only the event is sent on the UI
			// thread.
			final int incomeAuto = cfgPersonIncomesInner();
			runOnUiThread(() -> AppBus.send(new BusEvent("StartSetup.IncomeConfigured", "BusParam0", incomeAuto)));
		});
	}

	/**
	 * Returns 1 when income sources were generated and 0 when any income already existed. Unlike
	 * the account step, there is no check per person: once the income table is empty, every active
	 * person gets a full set.
	 */
	private int cfgPersonIncomesInner() {
		boolean bIncomeAuto = true;
		IncomeModule incomeModule = new IncomeModule(ConfigBudgetPlugin.this);
		final IRepository repository = mContentControllerParams.getRepository();
		final Date mActiveAppDate = mContentControllerParams.getActiveAppDate();
		final int curId = mContentControllerParams.getDefaultCurrency();

		List<Person> personList = repository.getActivePersons(mActiveAppDate);
		List<Income> listAll = repository.getIncomes();

		// With no active persons the loop does nothing, but the method still returns 1.
		if(listAll.isEmpty()) {
			// 1. Общие операции
			for(Person person : personList) {
				Person headPerson = repository.getHeadPerson();
				// 2. Генерация источниов дохода для `person`
				List<Income> list;
				// Same rule as for accounts: the couple set only when the head person exists with
				// role id 4.
				if(headPerson == null || headPerson.getRoleId() != 4) {
					list = IncomeHelper.getInstance().generateGeneralSet(person, curId);
				} else {
					list = IncomeHelper.getInstance().generateCoupleSet(person, curId);
				}
				// 3.
				for(Income income : list) {
					incomeModule.addIncome(new IncomeEditToken(income));
				}
			}
		} else {
			bIncomeAuto = false;
		}

		return bIncomeAuto ? 1 : 0;
	}

	/**
	 * Makes two exchanger updates for the default currency and records their outcome as repository
	 * parameters. The first is for the active app date, the second for a fixed date.
	 */
	private void updPreventCurrencyRates() {
		final IRepository repository = mContentControllerParams.getRepository();
		final IExchanger exchanger = mContentControllerParams.getExchanger();
		final Date mActiveAppDate = mContentControllerParams.getActiveAppDate();
		final int curId = mContentControllerParams.getDefaultCurrency();

		{
			final Date onDate = mActiveAppDate;
			// On success UPDATE_CURRENCY is set to today. On failure it is set to a fixed past
			// date instead, so the stored value shows that no update for the current date
			// succeeded.
			final Date updCurrencyDate = exchanger.update(onDate, curId).isSuccess() ? Date.today() : Date.create(2017, 1, 1);
			repository.setDateParameter("UPDATE_CURRENCY", updCurrencyDate);
		}

		{
			final Date onDate = Date.create(2017, 5, 1);
			// Only whether this update succeeded is stored, not a date.
			repository.setBooleanParameter("UPDATE_CUR_0501", exchanger.update(onDate, curId).isSuccess());
		}
	}

	/**
	 * 4. Настройка рсходов
	 */
	public void cfgPersonCosts() {
		// The task name and UI-lock parameters are built on the calling thread before the
		// background work begins. The background work runs under those parameters.
		final Context context = mContentControllerParams.getContext();
		final String taskName = context.getString(R.string.settings_cfg_completing);
		final MainBackgroundService.TaskParams taskParams = MainBackgroundService.TaskParams.uiLockTaskParams("Окончане настройки: Создание расходов", taskName);

		doInBackground(() -> {
			final IRepository repository = mContentControllerParams.getRepository();

			// для начала обновим курсы валют
			updPreventCurrencyRates();
			// обновили

			// активные приходы
			BigDecimal mthIncomeAll = BigDecimal.ZERO;

			// Only incomes with exactly one active calendar add to the monthly total. Incomes with
			// none or several are left out. For example, single-calendar incomes of 1000 and 500
			// plus one income with two calendars give 1500.
			for(Income income : repository.getIncomes()) {
				List<Calendar> calendars = repository.getActiveCalendarsForItem(income.getItemType(), income.getId());
				if(calendars.size() == 1) {
					mthIncomeAll = mthIncomeAll.add(calendars.get(0).getMonthBudgetAmount().getAmount());
				}
			}
			App.SystemLog("mthIncomeAll: " + mthIncomeAll.toPlainString());

			// The costs are created before cfgPersonCostsFinish marks setup complete, so the flag
			// is set only after every cost is stored.
			cfgPersonCostsInner(mthIncomeAll);

			cfgPersonCostsFinish();
		}, taskParams);
	}

	/**
	 * Shared by cfgPersonCosts and cfgSimpleConfig. It stores cost groups, costs, person costs and
	 * their calendars from one generated model, then saves the model's cost-group flag in the
	 * preferences.
	 */
	private void cfgPersonCostsInner(final BigDecimal mthIncomeAll) {
		final IRepository repository = mContentControllerParams.getRepository();
		final IExchanger exchanger = mContentControllerParams.getExchanger();
		final int curId = mContentControllerParams.getDefaultCurrency();
		final Date activeAppDate = mContentControllerParams.getActiveAppDate();

		// The active persons and the monthly income choose the generator. An income of zero or
		// less gives the empty set; a positive income with currency id 0 gives the first template;
		// any other currency gives the template that also takes the exchanger.
		List<Person> personList = repository.getActivePersons(activeAppDate);

		// создание расходов: при наличии прихода - по рублевому или валютному шаблону, иначе пустой набор
		final CostGenerateModel costGenerate = (mthIncomeAll.compareTo(BigDecimal.ZERO) > 0
				? curId == 0 ? new SimpleCostGeneratorRu(personList, mthIncomeAll)
				: new SimpleCostGeneratorNotRu(personList, curId, mthIncomeAll, exchanger)
				: new EmptyCostGenerator(curId)).generate();

		List<CostGroup> costGroups = costGenerate.getCostGroups();
		List<Calendar> allCalendars = new ArrayList<>();
		// process
		for(CostGroup costGroup : costGroups) {
			// A group with a null id is stored first. Its costs then take the group id as it
			// stands after that insert.
			if(costGroup.getId() == null) {
				// новая группа
				repository.addCostGroup(costGroup);
			}
			// group within costs
			final List<Cost> costs = costGenerate.getCosts(costGroup);
			// A group whose getCosts returns null is kept, but no costs are stored for it.
			if(costs != null) {
				for(Cost cost : costs) {
					// The group id is set before addCost, and the cost id is read only after
					// addCost. Changing this order would store links to the wrong values.
					cost.setCostGroupId(costGroup.getId());
					repository.addCost(cost);
					// add all personCost to db
					for(Pair<PersonCost, Calendar> pair : costGenerate.getPersonCostsAndCalendars(cost)) {
						PersonCost personCost = pair.first;
						// Each person cost is linked to its cost and group before it is stored.
						// Its id, read after the insert, is what the matching calendar points to.
						personCost.setCostId(cost.getId());
						personCost.setCostGroupId(cost.getCostGroupId());
						repository.addPersonCost(personCost);
						// collect calendars, added below
						Calendar calendar = pair.second;
						// Each calendar is bound to its person cost by item type and id, then kept
						// to be added after all costs.
						calendar.setItemType(personCost.getItemType());
						calendar.setItemId(personCost.getId());
						allCalendars.add(calendar);
					}
				}
			}
		}

		// Calendars are added only after every cost and person cost is stored, through
		// CalendarModule rather than the repository directly.
		final CalendarModule calendarModule = new CalendarModule(me);
		for(Calendar calendar : allCalendars) {
			calendarModule.addCalendar(calendar);
		}

		// The preference comes from the generator used, so the empty set and the templates can
		// turn group creation on or off.
		mContentControllerParams.getAppPreferences().setEnableCreateCostGroup(costGenerate.isEnableCreateCostGroup());
	}

	private void cfgPersonCostsFinish() {
		final IRepository repository = mContentControllerParams.getRepository();

		// настройка ПРОЙДЕНА!!!
		repository.setBooleanParameter("SETTINGS_COMPLETE", true);
		// This step and the flag above are the only writes that end setup. A run that stops
		// earlier leaves SETTINGS_COMPLETE false, as cfgPersonListByBudget set it.
		repository.setDateParameter("SETTINGS_COMPLETE_DATE", Date.today());

		// CostConfigured is sent at the end of both cfgPersonCosts and cfgSimpleConfig.
		runOnUiThread(() -> AppBus.send(BusEvent.obtain("StartSetup.CostConfigured")));
	}

	/**
	 * Плановая сумма доходов за текущий месяц
	 */
	public Single<BigDecimal> getIncomePlanAmount() {
		// Nothing is read until the Single is subscribed to. Each subscription reads the incomes
		// again and emits a single sum.
		return Single.create(subscriber -> {
			final IRepository repository = mContentControllerParams.getRepository();
			final List<Income> incomes = repository.getIncomes();

			BigDecimal mthIncomeAll = BigDecimal.ZERO;

			FinancePlugin financePlugin = new FinancePlugin(me);
			// The range always covers the current calendar month by today's date, not the active
			// app date. For example, any day in a month gives that month's first and last day.
			Date d1 = Date.today().firstDayOfMonth();
			Date d2 = d1.lastDayOfMonth();
			for(Income income : incomes) {
				// Every income adds the plan amount FinancePlugin gives for that range, read with
				// getValue(1). This differs from cfgPersonCosts, which sums single active
				// calendars.
				mthIncomeAll = mthIncomeAll.add(financePlugin.getFinancePlanAmount(income, d1, d2).getValue(1));
			}
			subscriber.onSuccess(mthIncomeAll);
		});
	}

	/**
	 * 5. Настройка простейшего варианта
	 */
	public void cfgSimpleConfig(final BigDecimal mthIncomeAmount) {
		// Used instead of the per-person income step. The caller passes the monthly income amount,
		// and costs are generated from that amount rather than from a sum over stored incomes.
		final Context context = mContentControllerParams.getContext();
		final String taskName = context.getString(R.string.settings_cfg_completing);
		final MainBackgroundService.TaskParams taskParams = MainBackgroundService.TaskParams.uiLockTaskParams("Окончане настройки: Создание расходов", taskName);

		doInBackground(() -> {
			// для начала обновим курсы валют
			updPreventCurrencyRates();
			// обновили

			final IRepository repository = mContentControllerParams.getRepository();
			final int curId = mContentControllerParams.getDefaultCurrency();
			final Date activeAppDate = mContentControllerParams.getActiveAppDate();

			// A head person must exist; headPerson.getId() is called without a null check, so
			// setup must already have stored one.
			final Person headPerson = repository.getHeadPerson();

			// One income is created for the head person in the default currency; its id starts as
			// null.
			Income incomeSet1 = new Income(null, context.getString(R.string.settings_common_income_name), headPerson.getId(), null,
					curId, 7, 0);
			repository.addIncome(incomeSet1);

			CalendarModule calendarModule = new CalendarModule(me);
			// The calendar repeats every month from the first day of the active month, and its
			// amount is set to the given income before it is added.
			Calendar calendarIncomeSet1 = Calendar
					.emptyEveryMonthCalendar(incomeSet1, curId, activeAppDate.firstDayOfMonth());
			calendarIncomeSet1.setAmount(mthIncomeAmount);
			calendarModule.addCalendar(calendarIncomeSet1);

			// запускаем создание расходов
			cfgPersonCostsInner(mthIncomeAmount);

			// The cost step above runs first. With a network connection, a separate thread then
			// sends the persons and the income amount as a reqGenerateExpenses request. Setup does
			// not wait for that thread, so cfgPersonCostsFinish can mark setup complete before the
			// request ends.
			if(App.isNetworkConnected()) {
				new Thread() {
					// Each person is sent only as its id and role id.
					private JSONObject personToJSON(Person person) throws Exception {
						JSONObject value = new JSONObject();
						value.put("uuid", person.getId());
						value.put("roleId", person.getRoleId());
						return value;
					}

					@Override
					public void run() {
						try {
							IRepository repository = mContentControllerParams.getRepository();

							// The request carries version 1 and one reqParams object: the amount
							// as a string, the default currency id and every stored person.
							Request request = new Request("reqGenerateExpenses");
							request.addRequestParameter("version", 1);

							JSONObject inputParams = new JSONObject();
							inputParams.put("mthIncomeAmount", mthIncomeAmount.toString());
							inputParams.put("curId", mContentControllerParams.getDefaultCurrency());

							List<Person> persons = repository.getPersons();
							JSONArray jsonArray = new JSONArray();
							for(Person person : persons) {
								jsonArray.put(personToJSON(person));
							}

							inputParams.put("persons", jsonArray);

							request.addRequestParameter("reqParams", inputParams);

							// The response is only written to the system log. Nothing in the
							// repository changes because of it.
							final ServerResponse serverResponse = App.getWebServerClient().sendRequestSafe(request);
							App.SystemLog("WebRequest", "code: " + serverResponse.getCode());
							App.SystemLog("WebRequest", "type: " + serverResponse.getContentType());
							App.SystemLog("WebRequest", "content: " + serverResponse.getContent());

						} catch(Exception e) {
							// Any failure in building or sending the request only makes a crash
							// report. The setup already done stays as it is.
							App.sendCrashReport(e, OnErrorAction.OnlyReport);
						}
					}
				}.start();
			}

			// завершение настройки
			cfgPersonCostsFinish();
		}, taskParams);
	}
}
