/*
 * Round-trips each entity kind through the repository that Rows.repository() opens for the test.
 * The usual order: add, reload(), and compare the read-back with the local object through
 * Rows.assertStored. Then change fields, write them with the upd methods, reload and compare
 * again. Then delete, reload and expect null. For synchronized kinds, the row is finally looked up
 * in the repository's need-update entry list for its delete stamp, and purged. Parents are added
 * before their children and deleted after them. The local objects are kept in step with every
 * write, because they are the expected values of later comparisons.
 */
package com.meldeza.pf.data;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.Host;
import com.meldeza.pf.app.AccountBalance;
import com.meldeza.pf.app.Parameter;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.bank.BankCardAccount;
import com.meldeza.pf.app.bank.BankSmsEntry;
import com.meldeza.pf.app.bank.BankSmsTemplate;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.calendar.CalendarMonthRepeat;
import com.meldeza.pf.app.calendar.CalendarWeekRepeat;
import com.meldeza.pf.app.calendar.Event;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostElement;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.costs.CostGroupElement;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.FinanceDocument;
import com.meldeza.pf.app.finance.FinanceDocumentItem;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.helpers.CreditHelper;
import com.meldeza.pf.helpers.IncomeHelper;
import com.meldeza.pf.services.MainBackgroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import static com.meldeza.pf.data.Rows.assertStored;
import static com.meldeza.pf.data.Rows.complete;
import static com.meldeza.pf.data.Rows.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Create, read, update and delete of each entity kind through the app's repository
 * (SQLiteRepository and its cached adapters). Every read-back comes from the database file: the
 * cached adapters' queued writes are let finish on MainBackgroundService's database thread and
 * the caches are dropped (IRepository.reset) before reading. Each stored field of an item is
 * compared, so a table adapter that binds a field to the wrong column, or not at all, fails here.
 */
@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
    /**
     * The currency id used for every item, amount and balance below.
     */
    private static final int RUB = 643;

    /**
     * host serves only the polling wait in reload(); repo is opened anew before each test.
     */
    private Host host;
    private IRepository repo;

    @Before
    public void setUp() {
        host = new Host();
        repo = Rows.repository();
    }

    @Test
    public void personAccountTransactionAndBalance() {
        Person person = complete(Person.create(1));
        repo.addPerson(person);
        Account account = complete(Account.fromAccountType(
                AccountHelper.getInstance().getAccountType(AccountHelper.ID_CARD), person.getId(), RUB));
        repo.addAccount(account);
        // No person cost row is stored; the transaction and the default-account link refer to this
        // id only.
        UUID personCostId = UUID.randomUUID();
        Transaction tran = complete(new Transaction(null, Date.create(2024, 3, 15), account.getId(),
                FinanceItem.COST, personCostId, Transaction.OUT, RUB, RUB,
                new BigDecimal("250.50"), new BigDecimal("250.50"), new BigDecimal("250.50")));
        repo.addTransaction(tran);
        // A balance is keyed by account, year and month, which the get, update and delete calls
        // below all pass.
        AccountBalance balance = new AccountBalance(account.getId(), 2024, 3, RUB, new BigDecimal("1500.25"), AccountBalance.USER_CREATED);
        repo.addAccountBalance(balance);
        // There is one default account per item kind, item id and direction. A second set for the
        // same key replaces the first, as the later check with otherAccountId shows.
        repo.setTransactionDefaultAccount(FinanceItem.COST, personCostId, account.getId(), Transaction.OUT);

        reload();
        assertStored(person, repo.getPerson(person.getId()));
        assertStored(account, repo.getAccount(account.getId()));
        // The lists by owner and by finance item each find the single stored row.
        assertEquals(1, repo.getPersonAccounts(person.getId()).size());
        assertStored(tran, repo.getTransaction(tran.getId()));
        assertEquals(1, repo.getFinanceItemTransactions(FinanceItem.COST, personCostId).size());
        assertStored(balance, repo.getAccountBalance(account.getId(), 2024, 3));
        assertEquals(account.getId(), repo.getTransactionDefaultAccount(FinanceItem.COST, personCostId, Transaction.OUT));

        person.setName("Anna");
        person.setSort1(7);
        repo.updPerson(person);
        account.setBankName("Second bank");
        account.setCreditLimit(new BigDecimal("20000.00"));
        repo.updAccount(account);
        tran.setDate(Date.create(2024, 3, 16));
        tran.setAmounts(new BigDecimal("99.90"), new BigDecimal("99.90"), new BigDecimal("99.90"));
        tran.setComment("lunch");
        repo.updTransaction(tran);
        // updAccountBalance takes the key and values rather than the object, so balance's amount
        // is set by hand to stay the expected value.
        balance.setAmount(new BigDecimal("1400.00"));
        repo.updAccountBalance(account.getId(), 2024, 3, RUB, balance.getAmount(), AccountBalance.USER_CREATED);
        UUID otherAccountId = UUID.randomUUID();
        repo.setTransactionDefaultAccount(FinanceItem.COST, personCostId, otherAccountId, Transaction.OUT);

        reload();
        assertStored(person, repo.getPerson(person.getId()));
        assertStored(account, repo.getAccount(account.getId()));
        assertStored(tran, repo.getTransaction(tran.getId()));
        assertStored(balance, repo.getAccountBalance(account.getId(), 2024, 3));
        assertEquals(otherAccountId, repo.getTransactionDefaultAccount(FinanceItem.COST, personCostId, Transaction.OUT));

        // Children are deleted before their parents: transaction, balance, account, then person.
        repo.delTransaction(tran);
        repo.delAccountBalance(account.getId(), 2024, 3);
        repo.delAccount(account);
        repo.delPerson(person);

        reload();
        assertNull(repo.getTransaction(tran.getId()));
        assertNull(repo.getAccountBalance(account.getId(), 2024, 3));
        assertNull(repo.getAccount(account.getId()));
        assertNull(repo.getPerson(person.getId()));
        // synchronized tables keep deleted rows, stamped, for the sync diff
        assertTrue(entry(repo.getTranNeedUpdEntryList(0), tran.getId()).getDeleteStamp() > 0);
        assertTrue(entry(repo.getAccountBalanceNeedUpdEntryList(0), balance.getId()).getDeleteStamp() > 0);
        assertTrue(entry(repo.getPersonAccountNeedUpdEntryList(0), account.getId()).getDeleteStamp() > 0);
        assertTrue(entry(repo.getPersonNeedUpdEntryList(0), person.getId()).getDeleteStamp() > 0);

        // Purging removes the stamped rows for good. purgeAccounts also takes the account's
        // balance rows, as the third check shows.
        repo.purgePersons();
        repo.purgeAccounts();
        assertNull(entry(repo.getPersonNeedUpdEntryList(0), person.getId()));
        assertNull(entry(repo.getPersonAccountNeedUpdEntryList(0), account.getId()));
        assertNull(entry(repo.getAccountBalanceNeedUpdEntryList(0), balance.getId()));
    }

    @Test
    public void incomeWithItsCalendarAndEvents() {
        Person owner = complete(Person.create(1));
        repo.addPerson(owner);
        Income income = complete(Income.fromIncomeType(
                IncomeHelper.getInstance().getIncomeType(IncomeHelper.INCOME_SALARY_ID), owner.getId(), RUB));
        repo.addIncome(income);
        // An empty monthly calendar for the income, starting on day 10. Index 9 of the 31 day
        // flags marks that same day 10.
        Calendar calendar = Calendar.emptyEveryMonthCalendar(income, RUB, Date.create(2024, 1, 10));
        int[] days = new int[31];
        days[9] = 1;
        calendar.setMonthRepeats(new CalendarMonthRepeat(days, 1, true));
        calendar.setAmount(new BigDecimal("50000.00"));
        // The calendar is stored after its income and before the event, which refers to both the
        // income's id and the calendar's id.
        repo.addCalendar(complete(calendar));
        Event event = new Event(null, FinanceItem.INCOME, income.getId(), calendar.getId(), Date.create(2024, 1, 10), RUB,
                new BigDecimal("50000.00"), new BigDecimal("50000.00"), null, 0, "X");
        repo.addEvent(event);

        reload();
        assertStored(income, repo.getIncome(income.getId()));
        assertEquals(1, repo.getPersonIncomes(owner.getId()).size());
        Calendar stored = repo.getCalendar(calendar.getId());
        assertStored(calendar, stored);
        // The month repeat options are compared with equals, separately from assertStored.
        assertEquals(calendar.getMonthRepeats(), stored.getMonthRepeats());
        assertEquals(1, repo.getCalendarsForItem(FinanceItem.INCOME, income.getId()).size());
        assertStored(event, single(repo.getCalendarEvents(calendar.getId())));
        // The query asks for the item's events after a date earlier than the event's date, so it
        // must find the one event.
        assertEquals(1, repo.getFinanceItemEventsAfter(FinanceItem.INCOME, income.getId(), Date.create(2024, 1, 1)).size());

        income.setName("Salary, main job");
        income.setSort1(3);
        repo.updIncome(income);
        // The stored calendar is switched to weekly, with flags at index 0 and 2 every 2 weeks.
        // Its week options are checked after the reload, as the month options were.
        calendar.setCalendarType(Calendar.EVERY_WEEK);
        calendar.setWeekRepeats(new CalendarWeekRepeat(new int[]{1, 0, 1, 0, 0, 0, 0}, 2));
        calendar.setAmount(new BigDecimal("12000.00"));
        repo.updCalendar(calendar);
        // The event is moved two days later and given the new amount before updEvent writes it.
        event.setDate(Date.create(2024, 1, 12));
        event.setAmountEvent(new BigDecimal("12000.00"));
        repo.updEvent(event);

        reload();
        assertStored(income, repo.getIncome(income.getId()));
        stored = repo.getCalendar(calendar.getId());
        assertStored(calendar, stored);
        assertEquals(calendar.getWeekRepeats(), stored.getWeekRepeats());
        assertStored(event, single(repo.getCalendarEvents(calendar.getId())));

        // Deleted in the order event, calendar, income.
        repo.delEvent(event);
        repo.delCalendar(calendar);
        repo.delIncome(income);

        reload();
        assertNull(repo.getIncome(income.getId()));
        assertNull(repo.getCalendar(calendar.getId()));
        // The deleted calendar has no events to list, yet the event's row stays stamped in the
        // sync list until purgeCalendars runs.
        assertTrue(repo.getCalendarEvents(calendar.getId()).isEmpty());
        assertTrue(entry(repo.getPersonIncomeNeedUpdEntryList(0), income.getId()).getDeleteStamp() > 0);
        assertTrue(entry(repo.getCalendarEventNeedUpdEntryList(0), event.getId()).getDeleteStamp() > 0);

        // purgeIncomes clears the income's row, and purgeCalendars the event's.
        repo.purgeIncomes();
        repo.purgeCalendars();
        assertNull(entry(repo.getPersonIncomeNeedUpdEntryList(0), income.getId()));
        assertNull(entry(repo.getCalendarEventNeedUpdEntryList(0), event.getId()));
    }

    @Test
    public void credit() {
        Person owner = complete(Person.create(1));
        repo.addPerson(owner);
        // A credit of the first type CreditHelper lists, owned by owner.
        Credit credit = complete(new Credit(null, "Car loan", owner.getId(),
                CreditHelper.getInstance().getCreditTypes().get(0).getId(), RUB, 2, new BigDecimal("300000.00"), 1));
        repo.addCredit(credit);

        reload();
        assertStored(credit, repo.getCredit(credit.getId()));
        assertEquals(1, repo.getPersonCredits(owner.getId()).size());

        credit.setName("Car loan, refinanced");
        credit.setCreditAmount(new BigDecimal("250000.00"));
        repo.updCredit(credit);

        reload();
        assertStored(credit, repo.getCredit(credit.getId()));

        // For credits, only the delete stamp is checked; no purge follows.
        repo.delCredit(credit);

        reload();
        assertNull(repo.getCredit(credit.getId()));
        assertTrue(entry(repo.getPersonCreditNeedUpdEntryList(0), credit.getId()).getDeleteStamp() > 0);
    }

    @Test
    public void costGroupCostAndPersonCost() {
        Person person = complete(Person.create(1));
        repo.addPerson(person);
        // The group and cost elements come from CostHelper's lists, so the stored rows point at
        // ids the app knows.
        CostGroupElement groupElement = CostHelper.getInstance().getCostGroupElements().get(0);
        CostGroup group = complete(new CostGroup(null, groupElement.getName(), groupElement.getId(), groupElement.getIconId(), 1));
        repo.addCostGroup(group);
        CostElement element = CostHelper.getInstance().getCostElementsByGroup(groupElement.getId()).get(0);
        Cost cost = complete(new Cost(null, element.getName(), group.getId(), element.getId(), RUB, element.getIconId(), 1));
        repo.addCost(cost);
        // A person cost ties together a cost, its group and a person.
        PersonCost personCost = complete(new PersonCost(null, cost.getId(), group.getId(), person.getId(), RUB));
        repo.addPersonCost(personCost);

        reload();
        assertStored(group, repo.getCostGroupById(group.getId()));
        assertStored(cost, repo.getCost(cost.getId()));
        assertEquals(1, repo.getCostsByGroupId(group.getId()).size());
        PersonCost stored = repo.getPersonCost(personCost.getId());
        assertStored(personCost, stored);
        // group and currency of a person cost come from its cost's row
        assertEquals(group.getId(), stored.getCostGroupId());
        assertEquals(RUB, stored.getCurId());
        // the callers pass (costId, personId)
        assertStored(personCost, repo.findPersonCost(cost.getId(), person.getId()));

        group.setName("Home");
        repo.updCostGroup(group);
        // updCostGroupSort1 writes the sort by id alone, so group.setSort1 afterwards only keeps
        // the expected copy in step.
        repo.updCostGroupSort1(group.getId(), 5);
        group.setSort1(5);
        cost.setName("Rent");
        // Only the cost is given the new currency. The person cost is not updated with one, yet
        // after the reload it reports 840 too.
        cost.setCurId(840);
        repo.updCost(cost);
        personCost.setActiveBy(Date.create(2024, 6, 30));
        repo.updPersonCost(personCost);

        reload();
        assertStored(group, repo.getCostGroupById(group.getId()));
        assertStored(cost, repo.getCost(cost.getId()));
        stored = repo.getPersonCost(personCost.getId());
        assertStored(personCost, stored);
        assertEquals(840, stored.getCurId());

        // Deleted in the order person cost, cost, group.
        repo.delPersonCost(personCost);
        repo.delCost(cost);
        repo.delCostGroup(group);

        reload();
        assertNull(repo.getPersonCost(personCost.getId()));
        assertNull(repo.getCost(cost.getId()));
        assertNull(repo.getCostGroupById(group.getId()));
        assertTrue(entry(repo.getPersonCostNeedUpdEntryList(0), personCost.getId()).getDeleteStamp() > 0);
        assertTrue(entry(repo.getCostNeedUpdEntryList(0), cost.getId()).getDeleteStamp() > 0);
        assertTrue(entry(repo.getCostGroupNeedUpdEntryList(0), group.getId()).getDeleteStamp() > 0);

        // A single purgeCosts call clears the person cost, cost and group rows.
        repo.purgeCosts();
        assertNull(entry(repo.getPersonCostNeedUpdEntryList(0), personCost.getId()));
        assertNull(entry(repo.getCostNeedUpdEntryList(0), cost.getId()));
        assertNull(entry(repo.getCostGroupNeedUpdEntryList(0), group.getId()));
    }

    @Test
    public void financeDocumentWithItems() {
        // Type 2 is the key that getFinanceDocumentsByType is queried with below.
        FinanceDocument doc = complete(new FinanceDocument(2));
        repo.addFinanceDocument(doc);
        // The transaction's account and item ids are random; only its own id matters, as the
        // item's link.
        Transaction tran = new Transaction(null, Date.create(2024, 4, 2), UUID.randomUUID(), FinanceItem.COST, UUID.randomUUID(),
                Transaction.OUT, RUB, RUB, new BigDecimal("80.00"), new BigDecimal("80.00"), new BigDecimal("80.00"));
        repo.addTransaction(tran);
        FinanceDocumentItem bread = new FinanceDocumentItem();
        bread.setDocId(doc.getId());
        bread.setTranId(tran.getId());
        repo.addFinanceDocumentItem(complete(bread));
        // milk has no transaction, so the lookup by transaction returns bread alone.
        FinanceDocumentItem milk = new FinanceDocumentItem();
        milk.setDocId(doc.getId());
        repo.addFinanceDocumentItem(complete(milk));

        assertStored(doc, repo.getFinanceDocument(doc.getId()));
        assertEquals(1, repo.getFinanceDocumentsByType(2).size());
        assertEquals(2, repo.getFinanceDocumentItems(doc.getId()).size());
        assertStored(bread, single(repo.findFinanceDocumentItemsByTran(tran.getId())));

        doc.setTotal(new BigDecimal("123.45"));
        doc.setDetails("corrected");
        repo.updFinanceDocument(doc);
        bread.setQty(new BigDecimal("2.000"));
        bread.setTotal(new BigDecimal("80.00"));
        repo.updFinanceDocumentItem(bread);

        assertStored(doc, repo.getFinanceDocument(doc.getId()));
        assertStored(bread, single(repo.findFinanceDocumentItemsByTran(tran.getId())));

        // check() unlinks items from transactions that were deleted
        repo.delTransaction(tran);
        // reload() comes between the delete and check(), so the deletion is in the file by the
        // time check() runs.
        reload();
        repo.check();
        assertTrue(repo.findFinanceDocumentItemsByTran(tran.getId()).isEmpty());

        repo.delFinanceDocumentItem(milk);
        // After milk is deleted, bread is the one item left; it is not deleted before the
        // document.
        assertEquals(1, repo.getFinanceDocumentItems(doc.getId()).size());
        repo.delFinanceDocument(doc);
        assertNull(repo.getFinanceDocument(doc.getId()));
        assertTrue(repo.getFinanceDocumentsByType(2).isEmpty());
    }

    @Test
    public void bankSmsCardAccountAndTemplate() {
        BankSmsEntry sms = complete(new BankSmsEntry());
        // An archived value of 0 counts as active; setting a nonzero time later takes the SMS off
        // the active list.
        sms.setArchived(0);
        repo.addBankSms(sms);
        // The card is found again by the kind given to the constructor, its sender and its card
        // id.
        BankCardAccount card = new BankCardAccount("sms");
        card.setSender("900");
        card.setCardId("*1234");
        card.setAccountId(UUID.randomUUID());
        repo.addBankCardAccount(card);
        BankSmsTemplate template = new BankSmsTemplate();
        // nothing in the app writes templates and the class has no setters
        Rows.set(template, "category", "expense");
        Rows.set(template, "senderId", "900");
        Rows.set(template, "smsText", "Purchase 100 RUB SHOP");
        repo.addBankSmsTemplate(complete(template));

        assertStored(sms, repo.findBankSmsByMessageId(sms.getMessageId()));
        assertStored(sms, repo.findBankSmsByDocId(sms.getDocumentId()));
        assertStored(sms, repo.findBankSms(sms));
        assertEquals(1, repo.getBankSmsActiveList().size());
        assertStored(card, repo.findBankCardAccount("sms", "900", "*1234"));
        assertStored(template, single(repo.findBankSmsTemplate("expense", "900", "Purchase 100 RUB SHOP")));

        sms.setCompleted();
        sms.setArchived(System.currentTimeMillis());
        repo.updBankSms(sms);
        card.setAccountId(UUID.randomUUID());
        repo.updBankCardAccount(card);
        // Raising the frequency by one gives the update a changed value to compare.
        Rows.set(template, "frequency", template.getFrequency() + 1);
        repo.updBankSmsTemplate(template);

        assertStored(sms, repo.findBankSmsByMessageId(sms.getMessageId()));
        assertTrue(repo.getBankSmsActiveList().isEmpty());
        assertStored(card, repo.findBankCardAccount("sms", "900", "*1234"));
        assertStored(template, single(repo.findBankSmsTemplate("expense", "900", "Purchase 100 RUB SHOP")));

        // The SMS row stays behind, stamped for sync, while the card and the template are gone
        // outright.
        repo.delBankSms(sms);
        repo.delBankCardAccount(card);
        repo.delBankSmsTemplate(template);

        assertNull(repo.findBankSmsByMessageId(sms.getMessageId()));
        assertTrue(entry(repo.getBankSmsNeedUpdEntryList(0), sms.getId()).getDeleteStamp() > 0);
        assertNull(repo.findBankCardAccount("sms", "900", "*1234"));
        assertTrue(repo.findBankSmsTemplate("expense", "900", "Purchase 100 RUB SHOP").isEmpty());
    }

    @Test
    public void parameters() {
        // FULL is stored as an object; the other parameters go through the typed setters, each
        // keyed by name.
        Parameter full = complete(new Parameter("FULL", "text"));
        repo.addParameter(full);
        assertStored(full, repo.getParameterByName("FULL"));

        repo.setStringParameter("EMAIL", "anna@example.org");
        repo.setIntParameter("BUDGET_TYPE", 3);
        // 12,345,678,901 exceeds the int maximum of 2,147,483,647, so any round trip through an
        // int would change it.
        repo.setLongParameter("AUTO_BACKUP_TIME", 12_345_678_901L);
        // A leap day checks that the date comes back unchanged.
        repo.setDateParameter("UPDATE_CURRENCY", Date.create(2024, 2, 29));
        repo.setBooleanParameter("SHOW_CENTS", true);
        assertEquals("anna@example.org", repo.getStringParameter("EMAIL"));
        assertEquals(3, repo.getIntParameter("BUDGET_TYPE"));
        assertEquals(12_345_678_901L, repo.getLongParameter("AUTO_BACKUP_TIME"));
        assertEquals(Date.create(2024, 2, 29), repo.getDateParameter("UPDATE_CURRENCY"));
        assertTrue(repo.getBooleanParameter("SHOW_CENTS"));

        repo.setStringParameter("EMAIL", "boris@example.org");
        repo.setIntParameter("BUDGET_TYPE", 4);
        repo.setBooleanParameter("SHOW_CENTS", false);
        // updParameter returns true for a stored name and false for a missing one. It does not
        // create the missing one, as the null for MISSING below shows.
        assertTrue(repo.updParameter("FULL", 77));
        assertFalse(repo.updParameter("MISSING", "x"));
        assertEquals("boris@example.org", repo.getStringParameter("EMAIL"));
        assertEquals(4, repo.getIntParameter("BUDGET_TYPE"));
        assertFalse(repo.getBooleanParameter("SHOW_CENTS"));
        // FULL answers with the int it was updated to, while its string keeps the value it was
        // created with.
        assertEquals(77, repo.getIntParameter("FULL"));
        assertEquals(full.getString(), repo.getStringParameter("FULL"));
        assertNull(repo.getStringParameter("MISSING"));

        repo.delParameter("EMAIL");
        assertNull(repo.getParameterByName("EMAIL"));
        // A missing parameter gives back the default that was passed.
        assertEquals("none", repo.getStringParameter("EMAIL", "none"));
    }

    @Test
    public void feedMessageWithParams() {
        FeedMessage message = complete(new FeedMessage(null, "Welcome", "Hello", FeedMessage.MESSAGE_WELCOME));
        // A closed value of 0 makes the message active for today; setting closed to the current
        // time later removes it from the active list.
        message.setClosed(0);
        repo.addFeedMessage(message);
        // Setting url again replaces the value rather than adding a second param, so only one
        // param remains.
        repo.setFeedMessageParam(message.getId(), "url", "https://example.org/a");

        assertStored(message, repo.getFeedMessage(message.getId()));
        assertEquals(1, repo.getActiveFeedMessagesByType(Date.today(), FeedMessage.MESSAGE_WELCOME).size());
        assertEquals("https://example.org/a", repo.getFeedMessageParam(message.getId(), "url", null));

        message.setTitle("Welcome back");
        message.setClosed(System.currentTimeMillis());
        repo.updFeedMessage(message);
        repo.setFeedMessageParam(message.getId(), "url", "https://example.org/b");

        assertStored(message, repo.getFeedMessage(message.getId()));
        assertTrue(repo.getActiveFeedMessagesByType(Date.today(), FeedMessage.MESSAGE_WELCOME).isEmpty());
        assertEquals(1, repo.getFeedMessageParams(message.getId()).size());
        assertEquals("https://example.org/b", repo.getFeedMessageParam(message.getId(), "url", null));

        repo.delFeedMessage(message);
        assertNull(repo.getFeedMessage(message.getId()));
    }

    /** Lets the cached adapters' queued writes finish, then drops the caches. */
    private void reload() {
        // The latch task is queued with the database task params, behind the writes already queued
        // there. The wait ends once it has counted down, or after 20 s.
        CountDownLatch done = new CountDownLatch(1);
        App.getInstance().doInBackground(done::countDown, MainBackgroundService.TaskParams.dbTaskParams());
        host.waitFor(() -> done.getCount() == 0, 20000);
        // reset comes only after the wait, so reads after it go to a file that already holds the
        // queued writes.
        repo.reset();
    }

    /**
     * Asserts exactly one element and returns it.
     */
    private static <T> T single(List<T> list) {
        assertEquals(1, list.size());
        return list.get(0);
    }
}
