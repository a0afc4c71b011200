/*
 * Computes account balances, balance corrections and plan-versus-fact totals for finance items. It
 * reads through the repository, exchanger and default currency held by the shared controller
 * parameters. A stored opening balance is kept per account and month, and the balance on any day
 * is that month's opening plus the repository's changes up to the day. reCalcAccountBalancesSince
 * rewrites the stored openings month by month from those derived balances, and corrections are
 * posted as transactions against AccountHelper's correction account. The cfg methods write
 * computed Amount values into the passed Account, Income, Credit or PersonCost instead of
 * returning them.
 */
package com.meldeza.pf.data.controller.plugins;

import android.content.Context;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.R;
import com.meldeza.pf.app.AccountBalance;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.amounts.Amount;
import com.meldeza.pf.app.calendar.Event;
import com.meldeza.pf.app.exchanger.IExchanger;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.helpers.AccountHelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;
import java.util.UUID;

public class FinancePlugin extends AbsPlugin {

	public static final float DEFAULT_PLAN_FACT_PERCENT = 5f;
	
	public FinancePlugin(MainContentController mainContentController) {
		super(mainContentController);
	}

	public FinancePlugin(AbsPlugin plugin) {
		super(plugin);
	}

	public FinancePlugin(ContentControllerParams contentControllerParams) {
		super(contentControllerParams);
	}

	/**
	 * Posts one transaction that moves an account's balance on date from oldValue to newValue,
	 * with the correction account on the other side. Both values are in the account's currency and
	 * are also converted to the default currency at date's rate. When old exceeds new, the account
	 * is placed first and the correction account second; otherwise the order is reversed, and
	 * equal values post nothing. Example: old 100 and new 60 give 40 in account currency, plus the
	 * difference of the two converted values.
	 */
	public void corAccountBalanceOnDateByTran(Account account, Date date, BigDecimal oldValue, BigDecimal newValue, String tranType, String comment) {
		final int defaultCurId = mContentControllerParams.getDefaultCurrency();
		final IRepository repository = mContentControllerParams.getRepository();
		final IExchanger exchanger = mContentControllerParams.getExchanger();
		final BigDecimal oldDefaultValue = exchanger.convert(date, account.getCurId(),defaultCurId,oldValue);
		final BigDecimal newDefaultValue = exchanger.convert(date ,account.getCurId(),defaultCurId,newValue);
		final Transaction transaction;
		if(oldValue.compareTo(newValue)>0){
			transaction = new Transaction(null, date, account.getId() , 2, AccountHelper.COR_ACCOUNT_UUID, 1,defaultCurId ,account.getCurId(),oldDefaultValue.subtract(newDefaultValue) , oldValue.subtract(newValue), oldDefaultValue.subtract(newDefaultValue));
		} else if(oldValue.compareTo(newValue)<0){
			transaction = new Transaction(null, date, AccountHelper.COR_ACCOUNT_UUID , 2, account.getId(),1,account.getCurId() , defaultCurId,newValue.subtract(oldValue),newDefaultValue.subtract(oldDefaultValue), newDefaultValue.subtract(oldDefaultValue));
		} else {
			transaction = null;
		}
		// Only a differing pair reaches the repository, and type and comment are set before the
		// insert so they are stored with it.
		if(!Utils.isNull(transaction)){
			transaction.setTranType(tranType);
			transaction.setComment(comment);
			repository.addTransaction(transaction);
		}
	}

	/**
	 * Rewrites the stored opening balance of each month from year/month up to the active
	 * application month, each taken as the balance on the last day of the month before. Holding
	 * UPD_BALANCE_MARKER keeps this walk from interleaving with any other code that locks the same
	 * marker. An unknown account id does nothing.
	 */
	public void reCalcAccountBalancesSince(UUID accId, int year, int month, String tranType) {
		synchronized (mContentControllerParams.UPD_BALANCE_MARKER){
			final Context ctx = mContentControllerParams.getContext();
			final IRepository repo = mContentControllerParams.getRepository();
			final Account account = repo.getAccount(accId);
			if(account!=null){
				Date date  = Date.create(year,month,1);
				final Date bYear = mContentControllerParams.getActiveAppDate().firstDayOfMonth();
				final Date lastCorDate = repo.getMinAccountBalanceDate(account.getId());
				// If the account is not active on the start date, the start moves to the first day
				// of the month of getActiveBy().
				if(!account.isActiveOnDate(date)){
					date = account.getActiveBy().firstDayOfMonth();
				}
				final Date corDate;
				// When a stored balance record exists and its minimum date is on or after the
				// start, the walk begins one month after that date instead. With no records, the
				// requested start is used. Example: start in month M and lastCorDate in month M+2
				// give a first rewrite in month M+3.
				if(!Utils.isNull(lastCorDate) && date.beforeOrEqual(lastCorDate)){
					corDate = lastCorDate.addMonth(1);
				} else {
					corDate = date;
				}
				boolean isCreditCard = false;
				// Steps through month starts from corDate to bYear inclusive; a corDate after
				// bYear writes nothing.
				for(Date curDate = corDate;curDate.beforeOrEqual(bYear);curDate = curDate.addMonth(1)){
					// On the first month where the account is not active, one CAX correction is
					// posted on the getActiveBy() date that takes the balance there to zero. The
					// flag stops later inactive months in the same call from posting it again.
					// Because it is posted before this month's balance is read, the reads that
					// follow include it.
					if(!account.isActiveOnDate(curDate) && !isCreditCard){
						isCreditCard = true;
						corAccountBalanceOnDateByTran(
								account,
								account.getActiveBy(),
								getBalanceOnDate(account.getId(), account.getActiveBy()),
								BigDecimal.ZERO,
								"CAX",
								ctx.getString(R.string.tran_system_operation_auto_correction));
					}
					// The opening of curDate's month is the full balance on the previous day, read
					// from the opening just written for the month before. Each step therefore
					// depends on the previous one, and the loop must run in ascending order.
					final BigDecimal amount = getBalanceOnDate(account.getId(),curDate.prev());
					repo.updAccountBalance(account.getId(),curDate.getYear(),curDate.getMonth(),account.getCurId(),amount,tranType);
				}
			}
		}
	}

	/**
	 * Returns only the stored opening of the month, or zero when no record exists; changes within
	 * the month are not added.
	 */
	public BigDecimal getBalanceOn1DayOfMonth(UUID accId, int year, int month) {
		final IRepository repo = mContentControllerParams.getRepository();
		final AccountBalance accountBalance = repo.getAccountBalance(accId,year,month);
		if(accountBalance==null){
			return BigDecimal.ZERO;
		}
		return accountBalance.getAmount();
	}

	/**
	 * Adds the stored opening of date's month, or zero without a record, to the repository's
	 * changes between the day before the month's first day and the day after date. The same
	 * one-day widening is used by the other range queries in this class.
	 */
	public BigDecimal getBalanceOnDate(UUID accId, Date date) {
		final IRepository repo = mContentControllerParams.getRepository();
		BigDecimal amount = BigDecimal.ZERO;
		final AccountBalance accountBalance = repo.getAccountBalance(accId,date.getYear(),date.getMonth());
		if(accountBalance!=null){
			amount = accountBalance.getAmount();
		}
		final BigDecimal changes = repo.getAccountPeriodChanges(accId,date.firstDayOfMonth().prev(),date.next());
		return amount.add(changes);
	}

	/**
	 * Sums the balances of every account except the correction account, each converted to the
	 * default currency at date's rate. With onlyFlagged false all remaining accounts count; with
	 * true only those with isIncludeToBalance() set. No accounts give zero.
	 */
	public BigDecimal getAccountsFullBalanceOnDate(Date date, boolean onlyFlagged) {
		final IRepository repo = mContentControllerParams.getRepository();
		final IExchanger exchanger = mContentControllerParams.getExchanger();
		final int defaultCurId = mContentControllerParams.getDefaultCurrency();
		final List<Account> accounts = repo.getAccounts();
		BigDecimal fullAmount = BigDecimal.ZERO;
		for(Account account:accounts){
			if(AccountHelper.isCorAccount(account)){
				continue;
			}
			if(!onlyFlagged|account.isIncludeToBalance()){
				final BigDecimal amount = exchanger.convert(date ,account.getCurId(),defaultCurId,getBalanceOnDate(account.getId(),date));
				fullAmount = fullAmount.add(amount);
			}
		}
		return fullAmount;
	}

	/**
	 * Fills the beginning, current and credit-inclusive balances, each as an Amount pairing the
	 * account-currency value with its default-currency conversion. A null account is left alone.
	 * The beginning converts at the month's first day and the others at date. Example: current 200
	 * with a credit limit of 500 gives 700.
	 */
	public void cfgAccountBalanceOnDate(Account account, Date date) {
		final IRepository repo = mContentControllerParams.getRepository();
		final IExchanger exchanger = mContentControllerParams.getExchanger();
		final int defaultCurId = mContentControllerParams.getDefaultCurrency();
		if(account!=null){
			BigDecimal beg = BigDecimal.ZERO;
			final AccountBalance accountBalance = repo.getAccountBalance(account.getId(),date.getYear(),date.getMonth());
			if(accountBalance!=null){
				beg = accountBalance.getAmount();
			}
			BigDecimal cur = getBalanceOnDate(account.getId(),date);
			account.setBegBalance(new Amount(beg,exchanger.convert(date.firstDayOfMonth() ,account.getCurId(), defaultCurId,beg)));
			account.setCurBalance(new Amount(cur,exchanger.convert(date, account.getCurId(), defaultCurId,cur)));
			BigDecimal withCredit = cur.add(account.getCreditLimit());
			account.setCurBalanceWithCredit(new Amount(withCredit,exchanger.convert(date,account.getCurId(),defaultCurId,withCredit)));
		}
	}

	/**
	 * Returns the gap between plan and fact as a percentage of fact: 0 when both are zero and 100
	 * when only fact is zero. Otherwise it returns 100 × (plan − fact) / fact, dividing to 7
	 * significant digits. Example: fact 80 and plan 100 give 100 × 20 / 80 = 25; fact 100 and plan
	 * 80 give −20.
	 */
	public static float deltaPlanFact(BigDecimal factAmount, BigDecimal planAmount){
		boolean b = (factAmount.compareTo(BigDecimal.ZERO)==0) & (planAmount.compareTo(BigDecimal.ZERO) == 0);
		if(b){
			return 0f;
		} else if (factAmount.compareTo(BigDecimal.ZERO)==0){
			return 100f;
		}
		return 100f * planAmount.subtract(factAmount).
				divide(factAmount, MathContext.DECIMAL32).
				floatValue();
	}

	/**
	 * Sums the transactions whose direction equals the given one. Direction 1 takes getAmountIn()
	 * and any other direction getAmountOut(), while the default-currency part is always
	 * getAmountDefault(). No matches give Amount.ZERO.
	 */
	private Amount getFactAmount(List<Transaction> transactions, int direction){
		Amount amount = Amount.ZERO;
		for(Transaction transaction:transactions){
			if(transaction.getDirection() == direction){
				final Amount tranAmount;
				if (direction==1){
					tranAmount = new Amount(transaction.getAmountIn(), transaction.getAmountDefault());
				} else {
					tranAmount = new Amount(transaction.getAmountOut(), transaction.getAmountDefault());
				}
				amount = amount.add(tranAmount);
			}
		}
		return amount;
	}

	/**
	 * Fact total over beg..end inclusive; the query bounds are widened one day on each side.
	 */
	public Amount getFinanceItemFactAmount(FinanceItem financeItem, Date beg, Date end, int direction) {
		final IRepository repo = mContentControllerParams.getRepository();
		List<Transaction> transactions = repo.getFinanceItemTransactionsBetween(
				financeItem.getItemType(),
				financeItem.getId(),
				beg.prev(),
				end.next(), true);
		return getFactAmount(transactions, direction);
	}

	/**
	 * A single day is the range from date to date.
	 */
	public Amount getFinanceItemFactAmount(FinanceItem financeItem, Date date, int direction) {
		return getFinanceItemFactAmount(financeItem, date, date, direction);
	}

	/**
	 * Covers the whole calendar month, from day 1 to lastDayOfMonth().
	 */
	public Amount getFinanceItemFactAmount(FinanceItem financeItem, int year, int month, int direction) {
		Date beg = Date.create(year, month, 1);
		Date end = beg.lastDayOfMonth();
		return getFinanceItemFactAmount(financeItem, beg, end, direction);
	}

	/**
	 * Sums event amounts and their default-currency parts; an empty list gives Amount.ZERO.
	 */
	private Amount getPlanAmount(List<Event> events){
		Amount amount = Amount.ZERO;
		for(Event event : events) {
			amount = amount.add(new Amount(event.getAmountEvent(),event.getAmountDefault()));
		}
		return amount;
	}

	/**
	 * Plan total over beg..end, queried with the same one-day widening as the fact totals.
	 */
	public Amount getFinancePlanAmount(FinanceItem financeItem, Date beg, Date end) {
		final IRepository repo = mContentControllerParams.getRepository();
		final List<Event> events = repo.getFinanceItemEventsBetween(
				financeItem.getItemType(),
				financeItem.getId(),
				beg.prev(), end.next(), true);
		return getPlanAmount(events);
	}

	public Amount getFinancePlanAmount(FinanceItem financeItem, int year, int month) {
		Date beg = Date.create(year,month,1);
		return getFinancePlanAmount(financeItem, beg, beg.lastDayOfMonth());
	}

	/**
	 * Income fact uses direction 2, so it sums getAmountOut() values.
	 */
	public void cfgIncomeFactAmountByPeriod(Income income, int year, int month) {
		income.setFactAmount(getFinanceItemFactAmount(income, year, month, 2));
	}

	/**
	 * One event query runs from the day before the active application month's first day to the day
	 * after the requested month's last day. The first plan amount sums every event in that range.
	 * The second sums only those dated from the active month's first day through the active
	 * application date, filtered from the same list.
	 */
	public void cfgIncomePlanAmountsByPeriod(Income income, int year, int month) {
		final IRepository repo = mContentControllerParams.getRepository();
		final Date firstAppDay = mContentControllerParams.getActiveAppDate();
		final Date beg = firstAppDay.firstDayOfMonth().prev();
		final Date end = Date.create(year, month, 1).lastDayOfMonth().next();
		final List<Event> eventsInPeriod = repo.getFinanceItemEventsBetween(
				income.getItemType(),
				income.getId(),
				beg, end);
		final List<Event> historyEvents = ListFilter.findAll(eventsInPeriod, t-> t.getDate().after(beg) & t.getDate().beforeOrEqual(firstAppDay));
		income.setPlanAmounts(getPlanAmount(eventsInPeriod), getPlanAmount(historyEvents));
	}

	/**
	 * The monthly setters get direction 1 and direction 2 totals for the month. The full setters
	 * use the same directions from MIN_DATE to Date.MAX_DATE, so year and month do not affect
	 * them.
	 */
	public void cfgCreditFactAmountByPeriod(Credit credit, int year, int month) {
		credit.setMthPayAmountFact(getFinanceItemFactAmount(credit, year, month, 1));
		credit.setMthGetCreditAmount(getFinanceItemFactAmount(credit, year, month, 2));
		credit.setFullPayAmount(getFinanceItemFactAmount(credit, ContentControllerParams.MIN_DATE, Date.MAX_DATE, 1));
		credit.setFullGetAmount(getFinanceItemFactAmount(credit, ContentControllerParams.MIN_DATE, Date.MAX_DATE, 2));
	}

	/**
	 * Person cost fact uses direction 1, so it sums getAmountIn() values.
	 */
	public void cfgPersonCostFactAmountByPeriod(PersonCost personCost, int year, int month) {
		personCost.setFactAmount(getFinanceItemFactAmount(personCost, year, month,1));
	}

	/**
	 * Uses the same period and history split as the income plan, applied to a person cost.
	 */
	public void cfgPersonCostPlanAmountsByPeriod(PersonCost personCost, int year, int month) {
		final IRepository repo = mContentControllerParams.getRepository();
		final Date firstAppDay = mContentControllerParams.getActiveAppDate();
		final Date beg = firstAppDay.firstDayOfMonth().prev();
		final Date end = Date.create(year, month, 1).lastDayOfMonth().next();
		final List<Event> eventsInPeriod = repo.getFinanceItemEventsBetween(
				personCost.getItemType(),
				personCost.getId(),
				beg, end);
		final List<Event> historyEvents = ListFilter.findAll(eventsInPeriod, t-> t.getDate().after(beg) & t.getDate().beforeOrEqual(firstAppDay));
		personCost.setPlanAmounts(getPlanAmount(eventsInPeriod), getPlanAmount(historyEvents));
	}

}
