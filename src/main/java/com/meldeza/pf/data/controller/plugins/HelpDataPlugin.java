/*
 * Builds fixed sample grid models for help screens from in-memory objects; the repository is
 * neither read nor written. Every model shares a list of four sample persons with fixed ids, and
 * the sample accounts, incomes and credit use those ids as owners. Each method returns an rx
 * Single whose body runs on subscription, so every subscription builds fresh objects with new
 * random ids. All amounts are zero except the sample credit's values of 1000.
 */
package com.meldeza.pf.data.controller.plugins;

import android.content.Context;

import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.amounts.Amount;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.models.main.AccountGridModel;
import com.meldeza.pf.data.models.main.CostGridLevel2Model;
import com.meldeza.pf.data.models.main.CostGridModel;
import com.meldeza.pf.data.models.main.CreditGridModel;
import com.meldeza.pf.data.models.main.IncomeGridModel;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.helpers.IncomeHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rx.Single;

final public class HelpDataPlugin extends AbsPlugin {

	/**
	 * Fixed person ids, shared between the persons built in getHelpTutorialPersonList and the
	 * owner ids given to the sample items below, so items and persons refer to each other.
	 */
	private final static UUID HELP_FAMILY_ID = UUID.fromString("00000000-0000-0000-0000-000000000001");
	private final static UUID HELP_FATHER_ID = UUID.fromString("00000000-0000-0000-0000-000000000002");
	private final static UUID HELP_MOTHER_ID = UUID.fromString("00000000-0000-0000-0000-000000000003");
	private final static UUID HELP_SON_ID = UUID.fromString("00000000-0000-0000-0000-000000000004");

	public HelpDataPlugin(MainContentController mainContentController) {
		super(mainContentController);
	}

	public HelpDataPlugin(AbsPlugin plugin) {
		super(plugin);
	}

	public HelpDataPlugin(ContentControllerParams contentControllerParams) {
		super(contentControllerParams);
	}

	/**
	 * Builds the four sample persons with names read from string resources, so they follow the
	 * app's locale. A new list is created on every call, so each model gets its own.
	 */
	private List<Person> getHelpTutorialPersonList(){
		final Context ctx = mContentControllerParams.getContext();
		List<Person> list = new ArrayList<>(4);
		list.add(new Person(HELP_FAMILY_ID, ctx.getString(R.string.family_name_default), 1, "drawable://2130837800", -1, 0));
		list.add(new Person(HELP_FATHER_ID, ctx.getString(R.string.role_father), 11, "drawable://2130837801", -1, 1));
		list.add(new Person(HELP_MOTHER_ID, ctx.getString(R.string.role_mother), 12, "drawable://2130837802", -1, 2));
		list.add(new Person(HELP_SON_ID, ctx.getString(R.string.role_child_boy), 13, "drawable://2130837798", -1, 3));
		return list;
	}

	/**
	 * Emits six sample accounts: three for the father, two for the mother and one for the son.
	 * Each is created from an account type looked up in AccountHelper by a fixed id string. Each
	 * gets a random id and zero for all three balances.
	 */
	public Single<AccountGridModel> getAccountViewHelpModel(){
		return Single.create(emitter->{
			final int defaultCurrency = mContentControllerParams.getDefaultCurrency();
			final List<Person> persons = getHelpTutorialPersonList();
			final List<Account> accounts = new ArrayList<>();
			final Amount startAmount = Amount.ZERO;
			Account account;
			account =	Account.fromAccountType(AccountHelper.getInstance().getAccountType("00000000-0000-0000-0000-000000000001"), HELP_FATHER_ID, defaultCurrency);
			// A random id replaces whatever fromAccountType set, so account ids differ on every
			// subscription.
			account.setId(UUID.randomUUID());
			// The same Amount.ZERO instance is shared by all three balance setters of every
			// account.
			account.setBegBalance(startAmount);
			account.setCurBalance(startAmount);
			account.setCurBalanceWithCredit(startAmount);
			accounts.add(account);
			account =	Account.fromAccountType(AccountHelper.getInstance().getAccountType("00000000-0000-0000-0000-000000000002"), HELP_FATHER_ID, defaultCurrency);
			account.setId(UUID.randomUUID());
			account.setBegBalance(startAmount);
			account.setCurBalance(startAmount);
			account.setCurBalanceWithCredit(startAmount);
			accounts.add(account);
			account =	Account.fromAccountType(AccountHelper.getInstance().getAccountType("00000000-0000-0000-0000-000000000008"), HELP_FATHER_ID, defaultCurrency);
			account.setId(UUID.randomUUID());
			account.setBegBalance(startAmount);
			account.setCurBalance(startAmount);
			account.setCurBalanceWithCredit(startAmount);
			accounts.add(account);
			account =	Account.fromAccountType(AccountHelper.getInstance().getAccountType("00000000-0000-0000-0000-000000000001"), HELP_MOTHER_ID, defaultCurrency);
			account.setId(UUID.randomUUID());
			account.setBegBalance(startAmount);
			account.setCurBalance(startAmount);
			account.setCurBalanceWithCredit(startAmount);
			accounts.add(account);
			account =	Account.fromAccountType(AccountHelper.getInstance().getAccountType("00000000-0000-0000-0000-000000000002"), HELP_MOTHER_ID, defaultCurrency);
			account.setId(UUID.randomUUID());
			account.setBegBalance(startAmount);
			account.setCurBalance(startAmount);
			account.setCurBalanceWithCredit(startAmount);
			accounts.add(account);
			account =	Account.fromAccountType(AccountHelper.getInstance().getAccountType("00000000-0000-0000-0000-000000000001"), HELP_SON_ID, defaultCurrency);
			account.setId(UUID.randomUUID());
            // Only the son's account also sets an icon id, 22.
            account.setIconId(22);
			account.setBegBalance(startAmount);
			account.setCurBalance(startAmount);
			account.setCurBalanceWithCredit(startAmount);

			accounts.add(account);
			// The model carries the persons and the accounts in the order they were added.
			emitter.onSuccess(new AccountGridModel(persons, accounts));
		});
	}

	/**
	 * Emits three sample incomes from fixed income type ids, two for the father and one for the
	 * mother. Each has a random id and zero for fact and both plan amounts. setPlanAmounts takes
	 * the same pair of period total and history total that FinancePlugin passes.
	 */
	public Single<IncomeGridModel> getIncomeViewHelpModel(){
		return Single.create(emitter->{
			final int defaultCurrency = mContentControllerParams.getDefaultCurrency();
			final List<Person> persons = getHelpTutorialPersonList();
			final List<Income> incomes = new ArrayList<>();
			final Amount startAmount = Amount.ZERO;
			Income income;
			income =	Income.fromIncomeType(IncomeHelper.getInstance().getIncomeType("00000000-0000-0000-0000-000000000002"), HELP_FATHER_ID, defaultCurrency);
			income.setId(UUID.randomUUID());
			income.setFactAmount(startAmount);
			income.setPlanAmounts(startAmount, startAmount);
			incomes.add(income);
			income =	Income.fromIncomeType(IncomeHelper.getInstance().getIncomeType("00000000-0000-0000-0000-000000000004"), HELP_FATHER_ID, defaultCurrency);
			income.setId(UUID.randomUUID());
			income.setFactAmount(startAmount);
			income.setPlanAmounts(startAmount, startAmount);
			incomes.add(income);
			income =	Income.fromIncomeType(IncomeHelper.getInstance().getIncomeType("00000000-0000-0000-0000-000000000002"), HELP_MOTHER_ID, defaultCurrency);
			income.setId(UUID.randomUUID());
			income.setFactAmount(startAmount);
			income.setPlanAmounts(startAmount, startAmount);
			incomes.add(income);
			emitter.onSuccess(new IncomeGridModel(persons, incomes));
		});
	}

	/**
	 * Emits one sample credit owned by the family person, with its name from a string resource and
	 * the default currency.
	 */
	public Single<CreditGridModel> getCreditViewHelpModel(){
		return Single.create(emitter->{
			final Context ctx = mContentControllerParams.getContext();
			final int defaultCurrency = mContentControllerParams.getDefaultCurrency();
			final List<Person> persons = getHelpTutorialPersonList();
			final List<Credit> credits = new ArrayList<>(1);
			// One Amount instance with 1000 in both its account-currency and default-currency
			// parts serves all four setters, so the monthly and full figures are equal.
			final Amount startAmount = new Amount(BigDecimal.valueOf(1000l),BigDecimal.valueOf(1000l));
			Credit credit = new Credit(UUID.randomUUID(), ctx.getString(R.string.default_credit_type_cash), HELP_FAMILY_ID,null, defaultCurrency, 0, BigDecimal.ZERO, 0);
			credit.setMthGetCreditAmount(startAmount);
			credit.setMthPayAmountFact(startAmount);
			credit.setFullGetAmount(startAmount);
			credit.setFullPayAmount(startAmount);
			credits.add(credit);
			emitter.onSuccess(new CreditGridModel(persons, credits));
		});
	}

	/**
	 * Emits thirteen cost groups built from fixed element id strings in CostHelper, each with a
	 * random id. The cost list and the person-cost list stay empty.
	 */
	public Single<CostGridModel> getCostViewHelpModel(){
		return Single.create(emitter->{
            final List<Person> persons = getHelpTutorialPersonList();
            final List<CostGroup> costGroups = new ArrayList<>();
            costGroups.add(CostGroup.fromElement(CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000001"),UUID.randomUUID()));
            costGroups.add(CostGroup.fromElement(CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000002"),UUID.randomUUID()));
            costGroups.add(CostGroup.fromElement(CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000003"), UUID.randomUUID()));
            costGroups.add(CostGroup.fromElement(CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000004"), UUID.randomUUID()));
            costGroups.add(CostGroup.fromElement(CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000006"), UUID.randomUUID()));
            costGroups.add(CostGroup.fromElement(CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000007"), UUID.randomUUID()));
            costGroups.add(CostGroup.fromElement(CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000008"), UUID.randomUUID()));
            costGroups.add(CostGroup.fromElement(CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000009"), UUID.randomUUID()));
            costGroups.add(CostGroup.fromElement(CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000010"), UUID.randomUUID()));
            costGroups.add(CostGroup.fromElement(CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000011"), UUID.randomUUID()));
            costGroups.add(CostGroup.fromElement(CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000012"), UUID.randomUUID()));
            costGroups.add(CostGroup.fromElement(CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000013"), UUID.randomUUID()));
            costGroups.add(CostGroup.fromElement(CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000014"), UUID.randomUUID()));

            final List<Cost> costs = new ArrayList<>();
            final List<PersonCost> personCosts = new ArrayList<>();
            emitter.onSuccess(new CostGridModel(costGroups, costs, persons, personCosts));
		});
	}

	/**
	 * Builds the second-level sample: one cost group and two costs in the default currency, with
	 * no person costs. Single.just(1).map runs the builder when subscribed, as Single.create does
	 * above. The mapper ignores its argument.
	 */
	public Single<CostGridLevel2Model> getCostViewLevel2HelpModel(){
		return Single.just(1).map(i->{
			final int defaultCurrency = mContentControllerParams.getDefaultCurrency();
			final CostGroup costGroup = CostGroup.fromElement(CostHelper.getInstance().getCostGroupElement("00000000-0000-0000-0000-000000000001"),UUID.randomUUID());
			final List<Cost> costs = new ArrayList<>();
			costs.add(Cost.fromElement(CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000002"),defaultCurrency, UUID.randomUUID()));
			costs.add(Cost.fromElement(CostHelper.getInstance().getCostElement("00000000-0000-0000-0000-000000000001"),defaultCurrency, UUID.randomUUID()));
			final List<PersonCost> personCosts = new ArrayList<>();
			return new CostGridLevel2Model(costGroup, costs, personCosts);
		});
	}

}
