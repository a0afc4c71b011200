/*
 * Implements the repository interface on a local SQLite database by handing almost every call to a
 * per-table adapter, several of which are wrapped in cached adapters whose in-memory contents
 * reset() clears. The constructor registers all table adapters in one set and passes it, with the
 * schema version, to DBHelper; purgeAllData walks the same set. A caller-driven transaction starts
 * in beginTransaction, which keeps the writable handle in a field, and ends in commitTransaction
 * or rollbackTransaction, which then close the database through the helper, so the calls must come
 * in that order. getVersion, execSQLSafe and check open and close the database themselves under a
 * shared lock object. Named parameters are stored as rows looked up by name, and the set*Parameter
 * methods update an existing row or insert a new one.
 */
package com.meldeza.pf.data.repository.local.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.db.SQLiteHelper;
import com.meldeza.common.db.UpdItemEntry;
import com.meldeza.common.db.i.ISQLiteTableAdapter;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.app.AccountBalance;
import com.meldeza.pf.app.Parameter;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.TransactionParameter;
import com.meldeza.pf.app.bank.BankCardAccount;
import com.meldeza.pf.app.bank.BankSmsEntry;
import com.meldeza.pf.app.bank.BankSmsTemplate;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.calendar.Event;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.app.feed.FeedMessageParam;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.Debtor;
import com.meldeza.pf.app.finance.FinanceDocument;
import com.meldeza.pf.app.finance.FinanceDocumentItem;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.data.repository.local.sqlite.adapters.AccountBalanceTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.AccountTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.BankCardAccountTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.BankSmsTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.BankSmsTemplateTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.CalendarEventTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.CalendarTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.CostGroupTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.CostTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.CreditTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.DebtorTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.FeedMessageParamsTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.FeedMessageTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.FinanceDocumentItemTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.FinanceDocumentTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.IncomeTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.ParameterTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.PersonCostTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.PersonTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.TransactionParamsTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.adapters.TransactionTableAdapter;
import com.meldeza.pf.data.repository.local.sqlite.cached.AccountBalanceTableCachedAdapter;
import com.meldeza.pf.data.repository.local.sqlite.cached.AccountTableCachedAdapter;
import com.meldeza.pf.data.repository.local.sqlite.cached.CalendarEventTableCachedAdapter;
import com.meldeza.pf.data.repository.local.sqlite.cached.CalendarTableCachedAdapter;
import com.meldeza.pf.data.repository.local.sqlite.cached.CostGroupTableCachedAdapter;
import com.meldeza.pf.data.repository.local.sqlite.cached.CostTableCachedAdapter;
import com.meldeza.pf.data.repository.local.sqlite.cached.CreditTableCachedAdapter;
import com.meldeza.pf.data.repository.local.sqlite.cached.IncomeTableCachedAdapter;
import com.meldeza.pf.data.repository.local.sqlite.cached.PersonCostTableCachedAdapter;
import com.meldeza.pf.data.repository.local.sqlite.cached.PersonTableCachedAdapter;
import com.meldeza.pf.data.repository.local.sqlite.cached.TransactionTableCachedAdapter;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Most public methods are one-line delegations to an adapter field. Only the transaction, version,
 * SQL, check and upsert-style methods hold logic of their own, and only getVersion, execSQLSafe
 * and check take the runSQLMarker lock.
 */
public class SQLiteRepository implements IRepository {
    /**
     * Log tag for the SQL statements that check() writes to the system log.
     */
    private static final String TAG = "IRepository";
    /**
     * Schema version number given to DBHelper in the constructor and passed again to forceUpgrade
     * by update(), so both paths target the same version.
     */
    private static int DATABASE_VERSION = 5;
    /**
     * Created once in the constructor. Every method here that works on the database directly takes
     * its handle from getWritableDatabase and finishes by calling closeDatabase.
     */
    private final SQLiteHelper dbHelper;

    /**
     * Handle of the transaction opened by beginTransaction. It is null until the first
     * beginTransaction, and while it is null commitTransaction and rollbackTransaction skip ending
     * a transaction and only close the database.
     */
    private SQLiteDatabase openDatabase;
    /**
     * Kept apart from parameterAdapter. check() reads and writes its integer flags, such as
     * TRANSACTION_TABLE_CHECK_ID, to run a repair step only once.
     */
    private final RepositoryParameterTableAdapter repositoryParameterAdapter = new RepositoryParameterTableAdapter();
    /**
     * Backs the named application parameters used by getParameterByName and the get/set*Parameter
     * family.
     */
    private final ParameterTableAdapter parameterAdapter = new ParameterTableAdapter();

    /**
     * Each cached adapter wraps a plain table adapter. The *NeedUpdEntryList methods reach the
     * wrapped adapter through getSourceAdapter() and read the table directly, while ordinary reads
     * go through the wrapper.
     */
    private final PersonTableCachedAdapter personAdapter = new PersonTableCachedAdapter(new PersonTableAdapter());
    private final TransactionTableCachedAdapter tranAdapter = new TransactionTableCachedAdapter(new TransactionTableAdapter());
    /**
     * Rows keyed by finance item type, item id and direction that hold a default account id, used
     * by getTransactionDefaultAccount and setTransactionDefaultAccount.
     */
    private final TransactionParamsTableAdapter tranParamsAdapter = new TransactionParamsTableAdapter();

    private final AccountTableCachedAdapter accountAdapter = new AccountTableCachedAdapter(new AccountTableAdapter());
    private final AccountBalanceTableCachedAdapter accountBalanceAdapter = new AccountBalanceTableCachedAdapter(new AccountBalanceTableAdapter());
    private final IncomeTableCachedAdapter incomeAdapter = new IncomeTableCachedAdapter(new IncomeTableAdapter());
    private final CostGroupTableCachedAdapter costGroupAdapter = new CostGroupTableCachedAdapter(new CostGroupTableAdapter());
    private final CostTableCachedAdapter costAdapter = new CostTableCachedAdapter(new CostTableAdapter());
    private final PersonCostTableCachedAdapter personCostAdapter = new PersonCostTableCachedAdapter(new PersonCostTableAdapter());
    private final CreditTableCachedAdapter creditAdapter = new CreditTableCachedAdapter(new CreditTableAdapter());
    /**
     * A plain adapter, not a cached one, so resetAllLocalCashes makes no reset call for it.
     */
    private final DebtorTableAdapter debtorAdapter = new DebtorTableAdapter();
    private final CalendarTableCachedAdapter calendarAdapter = new CalendarTableCachedAdapter(new CalendarTableAdapter());
    private final CalendarEventTableCachedAdapter calendarEventAdapter = new CalendarEventTableCachedAdapter(new CalendarEventTableAdapter());

    /**
     * Finance documents and their items use plain adapters. Items point at a transaction through
     * transactionId, which check() clears when that transaction has a delete stamp.
     */
    private final FinanceDocumentTableAdapter financeDocumentAdapter = new FinanceDocumentTableAdapter();
    private final FinanceDocumentItemTableAdapter financeDocumentItemTableAdapter = new FinanceDocumentItemTableAdapter();

    private final FeedMessageTableAdapter feedMessageAdapter = new FeedMessageTableAdapter();
    private final FeedMessageParamsTableAdapter feedMessageParamsAdapter = new FeedMessageParamsTableAdapter();

    /**
     * Bank SMS entries, card accounts and SMS templates use plain adapters, so resetAllLocalCashes
     * makes no reset call for them.
     */
    private final BankSmsTableAdapter bankSmsTableAdapter = new BankSmsTableAdapter();
    private final BankCardAccountTableAdapter bankCardAccountTableAdapter = new BankCardAccountTableAdapter();
    private final BankSmsTemplateTableAdapter bankSmsTemplateTableAdapter = new BankSmsTemplateTableAdapter();

    /**
     * Holds every adapter registered in the constructor. Because it is a HashSet, purgeAllData
     * visits the adapters in hash order, not in registration order.
     */
    private final Set<ISQLiteTableAdapter> adapters = new HashSet<ISQLiteTableAdapter>();

    /**
     * Lock object that serializes getVersion, execSQLSafe and check. The delegating CRUD methods
     * and the begin/commit/rollback methods do not synchronize on it.
     */
    private final Object runSQLMarker = new Object();

    /**
     * Registers all 22 adapter fields in the adapters set before building the helper.
     */
    public SQLiteRepository(Context context, String dbName, String dbPath) {
        adapters.add(repositoryParameterAdapter);
        adapters.add(parameterAdapter);
        adapters.add(personAdapter);
        adapters.add(accountAdapter);
        adapters.add(accountBalanceAdapter);
        adapters.add(incomeAdapter);
        adapters.add(creditAdapter);
        adapters.add(debtorAdapter);
        adapters.add(costGroupAdapter);
        adapters.add(costAdapter);
        adapters.add(personCostAdapter);
        adapters.add(tranAdapter);
        adapters.add(tranParamsAdapter);
        adapters.add(calendarAdapter);
        adapters.add(calendarEventAdapter);
        adapters.add(financeDocumentAdapter);
        adapters.add(financeDocumentItemTableAdapter);
        adapters.add(feedMessageAdapter);
        adapters.add(feedMessageParamsAdapter);
        adapters.add(bankSmsTableAdapter);
        adapters.add(bankCardAccountTableAdapter);
        adapters.add(bankSmsTemplateTableAdapter);

        // The helper is built after the set is filled, so it receives every adapter together with
        // DATABASE_VERSION.
        dbHelper = new DBHelper(context, dbName, dbPath, DATABASE_VERSION, adapters);
    }

    @Override
    public void beginTransaction() {
        // Opens a writable handle and keeps it in openDatabase so that commitTransaction or
        // rollbackTransaction can end this same transaction later. No lock is taken, so the calls
        // are expected to come from one caller in sequence.
        openDatabase = dbHelper.getWritableDatabase();
        openDatabase.beginTransaction();
    }

    @Override
    public void commitTransaction() {
        // Marking the transaction successful before endTransaction makes SQLite commit it. The
        // helper closes the database afterwards even when no transaction handle was set.
        if (openDatabase != null) {
            openDatabase.setTransactionSuccessful();
            openDatabase.endTransaction();
        }

        dbHelper.closeDatabase();
    }

    @Override
    public void rollbackTransaction() {
        // Ending the transaction without setTransactionSuccessful makes Android's SQLiteDatabase
        // roll back all changes made since beginTransaction.
        if (openDatabase != null) {
            openDatabase.endTransaction();
        }

        dbHelper.closeDatabase();
    }

    @Override
    public int getVersion() {
        synchronized (runSQLMarker) {
            // Opens the database only to read its stored user version, then closes it before
            // returning the value.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int version = db.getVersion();
            dbHelper.closeDatabase();
            return version;
        }
    }

    @Override
    public void execSQLSafe(String sql) {
        synchronized (runSQLMarker) {
            // Runs a single statement in its own transaction. Any exception is swallowed, the
            // transaction ends without being marked successful, so the statement's changes are
            // rolled back and the caller gets no signal that it failed.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.beginTransaction();
                db.execSQL(sql);
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
            dbHelper.closeDatabase();
        }
    }

    @Override
    public void update() {
        // Delegates to the helper to run the upgrade path up to DATABASE_VERSION.
        dbHelper.forceUpgrade(DATABASE_VERSION);
    }

    @Override
    public void reset() {
        // Only drops the in-memory caches; the stored data is not touched.
        resetAllLocalCashes();
    }

    @Override
    public void check() {
        synchronized (runSQLMarker) {
            // Both repair steps run in one transaction. If either throws, the exception is sent as
            // a crash report and the transaction ends unmarked, which undoes the changes made
            // through db.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // Makes sure the repository parameter table exists before its flag is read below.
                repositoryParameterAdapter.createIfNotExist(db);

                // One-time fill of the "created" column in the transaction table from create_stamp
                if (repositoryParameterAdapter.getIntParameter("TRANSACTION_TABLE_CHECK_ID", 0)<1) {
                    // The flag is read with default 0, so a missing row counts as not yet done.
                    // Once the flag is set to 1, later calls skip this copy.
                    db.execSQL("update " + tranAdapter.getTableName() + " set created=create_stamp");
                    repositoryParameterAdapter.setIntParameter("TRANSACTION_TABLE_CHECK_ID", 1);
                }


                // The item table name is needed both in the join and in each per-row update.
                String tableName = financeDocumentItemTableAdapter.getTableName();

                // Look for uuid of all finance document items referenced to the deleted transactions
                String sql = "select di.uuid from " + tableName + " di inner join " + tranAdapter.getTableName() + " t on di.transactionId = t.uuid where not t.delete_stamp is null";
                App.SystemLog(TAG, sql);

                // Collects the uuids first and updates them one by one afterwards, while the
                // cursor is still open.
                Cursor cursor = db.rawQuery(sql, null);
                // On an empty result, moveToFirst leaves the cursor after the last row, so the
                // loop body never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // A null uuid becomes an empty string, which is then bound as the key of the
                    // update.
                    String uuid = Utils.ifNull(cursor.getString(0), "");

                    App.SystemLog(TAG, "update " + tableName + " set transactionId=null where uuid='" + uuid + "'");
                    // The logged text quotes the uuid only for reading; the executed statement
                    // binds it as a parameter.
                    db.execSQL("update " + tableName + " set transactionId=null where uuid=?", new Object[]{uuid});

                    cursor.moveToNext();
                }
                cursor.close();

                // Reached only if the whole loop and the one-time copy finished without an
                // exception.
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                App.sendCrashReport(ex, OnErrorAction.OnlyReport);
            } finally {
                db.endTransaction();
            }
            // Called after the finally block, so the database is closed whether the transaction
            // committed or was rolled back after a reported exception.
            dbHelper.closeDatabase();
        }
    }


    /**
     * Resets only the cached adapters: person, account, income, cost group, cost, person cost,
     * credit, account balance, transaction, calendar and calendar event. Plain adapters get no
     * reset call here.
     */
    private void resetAllLocalCashes() {
        personAdapter.reset();
        accountAdapter.reset();
        incomeAdapter.reset();
        costGroupAdapter.reset();
        costAdapter.reset();
        personCostAdapter.reset();
        creditAdapter.reset();
        accountBalanceAdapter.reset();
        tranAdapter.reset();

        calendarAdapter.reset();
        calendarEventAdapter.reset();
    }

    @Override
    public Parameter getParameterByName(final String name) {
        // Filters on the name column. With no match it returns null; with several rows of the same
        // name it returns the first one the filter yields.
        List<Parameter> p = parameterAdapter.filter("name=?",  name);
        if (p.size() == 0) {
            return null;
        } else {
            return p.get(0);
        }
    }

    @Override
    public void addParameter(final Parameter param) {
        // Inserts without checking for an existing row of that name; setParameter is the path that
        // updates when a row already exists.
        parameterAdapter.insert(param);
    }

    @Override
    public void addParameter(String name, String value) {
        // Builds the row from name and string value, with the remaining constructor arguments set
        // to null, 0.0F and 0L. It inserts without a name check, so a repeated call can leave two
        // rows of one name, and getParameterByName then returns the first.
        Parameter param = new Parameter(name, value, null, 0.0F, 0L);
        parameterAdapter.insert(param);
    }

    @Override
    public void addParameter(String name, int value) {
        // Same layout as setIntParameter: an empty string in the string slot and the integer in
        // the last constructor slot.
        Parameter param = new Parameter(name, "", null, 0.0F, value);
        parameterAdapter.insert(param);
    }

    @Override
    public boolean updParameter(final Parameter param) {
        // The lookup only decides whether a row of that name exists; the update then writes the
        // passed object. If no row exists it returns false and writes nothing.
        Parameter oldParam = getParameterByName(param.getName());
        if (oldParam != null) {
            parameterAdapter.update(param);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean updParameter(String name, String value) {
        // Loads the stored row and changes only its string value, so other stored values of the
        // row are kept.
        Parameter param = getParameterByName(name);
        if (param != null) {
            param.setStrValue(value);
            parameterAdapter.update(param);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean updParameter(String name, int value) {
        // Loads the stored row and changes only its integer value. It returns false without
        // inserting when the name is unknown.
        Parameter param = getParameterByName(name);
        if (param != null) {
            param.setIntValue(value);
            parameterAdapter.update(param);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void delParameter(String name) {
        // An unknown name is ignored without error.
        final Parameter param = getParameterByName(name);
        if (param != null) {
            parameterAdapter.delete(param);
        }
    }

    /**
     * Update-or-insert. A first setIntParameter("A", 5) finds no row, so updParameter returns
     * false and addParameter inserts. A second call finds the row and updates it instead.
     */
    private void setParameter(Parameter parameter) {
        if (!updParameter(parameter))
            addParameter(parameter);
    }

    @Override
    public boolean getBooleanParameter(String parameterName) {
        Parameter parameter = getParameterByName(parameterName);
        // True only when a row exists and its string is exactly "X". A missing row, an empty
        // string or any other text such as "x" gives false.
        return ((parameter != null) && "X".equals(parameter.getString()));
    }

    @Override
    public void setBooleanParameter(String parameterName, boolean value) {
        // Encodes true as "X" and false as an empty string, which getBooleanParameter reads back
        // as false.
        String sVal = value ? "X" : "";
        Parameter parameter = new Parameter(parameterName, sVal);
        setParameter(parameter);
    }

    @Override
    public String getStringParameter(String parameterName) {
        // Passes null as the default, so an unknown name yields null.
        return getStringParameter(parameterName, null);
    }

    @Override
    public String getStringParameter(String parameterName, String defaultValue) {
        // The default applies only when no row of that name exists; an existing row returns its
        // string as stored.
        Parameter parameter = getParameterByName(parameterName);
        if (parameter != null)
            return parameter.getString();
        else
            return defaultValue;
    }

    @Override
    public void setStringParameter(String parameterName, String value) {
        Parameter parameter = new Parameter(parameterName, value);
        setParameter(parameter);
    }

    @Override
    public Date getDateParameter(String parameterName) {
        // Passes null as the default, so an unknown name yields null.
        return getDateParameter(parameterName, null);
    }

    @Override
    public Date getDateParameter(String parameterName, Date defaultValue) {
        Parameter parameter = getParameterByName(parameterName);
        if (parameter != null) {
            // The default is returned both when the row is missing and when Utils.isNull holds for
            // the row's stored date.
            if (Utils.isNull(parameter.getDate()))
                return defaultValue;
            else
                return parameter.getDate();
        }
        else {
            return defaultValue;
        }
    }

    @Override
    public void setDateParameter(String parameterName, Date date) {
        Parameter parameter = new Parameter(parameterName, date);
        setParameter(parameter);
    }

    @Override
    public int getIntParameter(String parameterName) {
        // Passes 0 as the default, so an unknown name reads as 0.
        return getIntParameter(parameterName, 0);
    }

    @Override
    public int getIntParameter(String parameterName, int defaultValue) {
        // The default applies only when the row is missing; an existing row returns its integer
        // field even if the row was written by a string setter.
        Parameter parameter = getParameterByName(parameterName);
        if (parameter != null)
            return parameter.getInt();
        else
            return defaultValue;
    }

    @Override
    public void setIntParameter(String parameterName, int value) {
        // Goes through setParameter, so an existing row of this name is updated rather than
        // duplicated.
        Parameter parameter = new Parameter(parameterName, "", null, 0.0F, value);
        setParameter(parameter);
    }

    @Override
    public long getLongParameter(String parameterName) {
        // Passes 0L as the default, so an unknown name reads as 0.
        return getLongParameter(parameterName, 0L);
    }

    @Override
    public long getLongParameter(String parameterName, long defaultValue) {
        Parameter parameter = getParameterByName(parameterName);
        if (parameter != null)
            return parameter.getLong();
        else
            return defaultValue;
    }

    @Override
    public void setLongParameter(String parameterName, long value) {
        // Uses the same constructor layout as the integer setter, with the long in the last slot.
        Parameter parameter = new Parameter(parameterName, "", null, 0.0F, value);
        setParameter(parameter);
    }

    @Override
    public void purgeAllData() {
        // Iterates the adapters set, so the purge order follows the HashSet rather than any
        // dependency between tables.
        for (ISQLiteTableAdapter adapter: adapters) {
            adapter.purgeData();
        }
    }

    @Override
    public void purgePersons() {
        personAdapter.purgeData();
    }

    @Override
    public void purgeAccounts() {
        // Purging accounts also purges their stored balances, which belong to accounts.
        accountAdapter.purgeData();
        accountBalanceAdapter.purgeData();
    }

    @Override
    public void purgeIncomes() {
        incomeAdapter.purgeData();
    }

    @Override
    public void purgeCosts() {
        // Purges cost groups, costs and person costs together.
        costGroupAdapter.purgeData();
        costAdapter.purgeData();
        personCostAdapter.purgeData();
    }

    @Override
    public void purgeCalendars() {
        // Purges calendars together with their events.
        calendarAdapter.purgeData();
        calendarEventAdapter.purgeData();
    }

    @Override
    public List<UpdItemEntry<Person>> getPersonNeedUpdEntryList(long lastUpdate) {
        // Reads directly from the wrapped table adapter, bypassing the cache, and passes
        // lastUpdate with true. The same pattern is repeated for each *NeedUpdEntryList method
        // below.
        return personAdapter.getSourceAdapter().readDiffFromDatabase(lastUpdate, true);
    }

    @Override
    public List<UpdItemEntry<Transaction>> getTranNeedUpdEntryList(long lastUpdate) {
        return tranAdapter.getSourceAdapter().readDiffFromDatabase(lastUpdate, true);
    }

    @Override
    public List<UpdItemEntry<Event>> getCalendarEventNeedUpdEntryList(long lastUpdate) {
        return calendarEventAdapter.getSourceAdapter().readDiffFromDatabase(lastUpdate, true);
    }

    @Override
    public List<UpdItemEntry<BankSmsEntry>> getBankSmsNeedUpdEntryList(long lastUpdate) {
        return bankSmsTableAdapter.getSourceAdapter().readDiffFromDatabase(lastUpdate, true);
    }

    @Override
    public List<UpdItemEntry<CostGroup>> getCostGroupNeedUpdEntryList(long lastUpdate) {
        return costGroupAdapter.getSourceAdapter().readDiffFromDatabase(lastUpdate, true);
    }

    @Override
    public List<UpdItemEntry<Cost>> getCostNeedUpdEntryList(long lastUpdate) {
        return costAdapter.getSourceAdapter().readDiffFromDatabase(lastUpdate, true);
    }

    @Override
    public List<UpdItemEntry<AccountBalance>> getAccountBalanceNeedUpdEntryList(long lastUpdate) {
        return accountBalanceAdapter.getSourceAdapter().readDiffFromDatabase(lastUpdate, true);
    }

    @Override
    public List<UpdItemEntry<Account>> getPersonAccountNeedUpdEntryList(long lastUpdate) {
        return accountAdapter.getSourceAdapter().readDiffFromDatabase(lastUpdate, true);
    }

    @Override
    public List<UpdItemEntry<Income>> getPersonIncomeNeedUpdEntryList(long lastUpdate) {
        return incomeAdapter.getSourceAdapter().readDiffFromDatabase(lastUpdate, true);
    }

    @Override
    public List<UpdItemEntry<PersonCost>> getPersonCostNeedUpdEntryList(long lastUpdate) {
        return personCostAdapter.getSourceAdapter().readDiffFromDatabase(lastUpdate, true);
    }

    @Override
    public List<UpdItemEntry<Credit>> getPersonCreditNeedUpdEntryList(long lastUpdate) {
        return creditAdapter.getSourceAdapter().readDiffFromDatabase(lastUpdate, true);
    }

    @Override
    public List<Person> getPersons() {
        // false excludes deleted persons; the two-argument overloads let the caller include them.
        return personAdapter.getAll(false);
    }

    @Override
    public List<Person> getActivePersons(Date forDate) {
        // Delegates with includeDeleted false, so only non-deleted persons active on forDate are
        // returned.
        return personAdapter.getActive(forDate, false);
    }

    @Override
    public List<Person> getActivePersons(Date forDate, boolean includeDeleted) {
        return personAdapter.getActive(forDate, includeDeleted);
    }

    @Override
    public Person getPerson(UUID id) {
        return personAdapter.get(id, false);
    }

    @Override
    public Person getPerson(UUID id, boolean includeDeleted) {
        return personAdapter.get(id, includeDeleted);
    }

    @Override
    public Person getHeadPerson() {
        return personAdapter.getHeadPerson();
    }

    @Override
    public void insPerson(Person person) {
        // insert and append are separate adapter operations. Each entity exposes insert as ins*
        // and append as add*.
        personAdapter.insert(person);
    }

    @Override
    public void addPerson(Person person) {
        personAdapter.append(person);
    }

    @Override
    public void updPerson(Person person) {
        personAdapter.update(person);
    }

    @Override
    public void delPerson(Person person) {
        personAdapter.delete(person);
    }

    @Override
    public int getMaxPersonSort1() {
        return personAdapter.getMaxPersonSort1();
    }

    @Override
    public AccountBalance getAccountBalance(UUID accountId, int year, int month) {
        // The lookup key is the account id plus year and month.
        return accountBalanceAdapter.getAccountBalance(accountId, year, month);
    }

    @Override
    public @Nullable Date getMinAccountBalanceDate(UUID accountId) {
        // Nullable per the annotation, so callers must handle null.
        return accountBalanceAdapter.getMinAccountBalanceDate(accountId);
    }

    @Override
    public @Nullable Date getMaxAccountBalanceDate(UUID accountId) {
        return accountBalanceAdapter.getMaxAccountBalanceDate(accountId);
    }

    /**
     * Overload without an account id that asks the adapter for the maximum balance date across its
     * data.
     */
    @Override
    public Date getMaxAccountBalanceDate() {
        return accountBalanceAdapter.getMaxAccountBalanceDate();
    }

    @Override
    public void insAccountBalance(AccountBalance balance) {
        accountBalanceAdapter.insert(balance);
    }

    @Override
    public void addAccountBalance(AccountBalance balance) {
        accountBalanceAdapter.append(balance);
    }

    /**
     * Upsert of the balance for accountId, year and month. A new row takes curId, amount and type.
     * An existing row only has its amount changed; curId and type are ignored for it.
     * BigDecimal.equals compares scale as well as value, so 10.0 against 10.00 counts as a change
     * and is written.
     */
    @Override
    public void updAccountBalance(UUID accountId, int year, int month, int curId, BigDecimal amount, String type) {
        // The existing balance is looked up first so the method can choose between appending a new
        // row and updating only the amount.
        AccountBalance balance = accountBalanceAdapter.getAccountBalance(accountId, year, month);
        if (balance == null) {
            balance = new AccountBalance(accountId, year, month, curId, amount, type);
            accountBalanceAdapter.append(balance);
        } else {
            if (!balance.getAmount().equals(amount)) {
                balance.setAmount(amount);
                accountBalanceAdapter.update(balance);
            }
        }
    }

    @Override
    public void delAccountBalance(UUID accountId, int year, int month) {
        accountBalanceAdapter.delete(accountId, year, month);
    }

    @Override
    public void delAllAccountBalances(UUID accountId) {
        // Removes every stored month of balances for the account.
        accountBalanceAdapter.removeAll(accountId);
    }

    @Override
    public Transaction getTransaction(UUID id) {
        // No includeDeleted argument is passed here.
        return tranAdapter.get(id);
    }

    @Override
    public List<Transaction> getTransactions() {
        return tranAdapter.getAll(false);
    }

    @Override
    public List<Transaction> getTransactions(boolean includeDeleted) {
        return tranAdapter.getAll(includeDeleted);
    }

    @Override
    public List<Transaction> getTransactions(Date from, Date to) {
        return tranAdapter.getTransactionsBetween(from, to, false);
    }

    @Override
    public List<Transaction> getTransactions(Date from, Date to, boolean includeDeleted) {
        return tranAdapter.getTransactionsBetween(from, to, includeDeleted);
    }

    @Override
    public List<Transaction> getFinanceItemTransactions(int financeItemType, UUID financeItemId) {
        // The range 2000-01-01 to Date.MAX_DATE serves as the whole-history query, so transactions
        // dated before 2000 fall outside it.
        return tranAdapter.getFinanceItemTransactionsBetween(financeItemType, financeItemId, Date.create(2000, 1, 1), Date.MAX_DATE, false);
    }

    @Override
    public List<Transaction> getFinanceItemTransactions(int financeItemType, UUID financeItemId, boolean includeDeleted) {
        return tranAdapter.getFinanceItemTransactionsBetween(financeItemType, financeItemId, Date.create(2000, 1, 1), Date.MAX_DATE, includeDeleted);
    }

    @Override
    public List<Transaction> getFinanceItemTransactionsBetween(int financeItemType, UUID financeItemId, Date from, Date to) {
        return tranAdapter.getFinanceItemTransactionsBetween(financeItemType, financeItemId, from, to, false);
    }

    @Override
    public List<Transaction> getFinanceItemTransactionsBetween(int financeItemType, UUID financeItemId, Date from, Date to, boolean includeDeleted) {
        return tranAdapter.getFinanceItemTransactionsBetween(financeItemType, financeItemId, from, to, includeDeleted);
    }

    @Override
    public List<Transaction> getFinanceItemTransactionsAfter(int financeItemType, UUID financeItemId, Date from) {
        // Open-ended variant: the upper bound is Date.MAX_DATE.
        return tranAdapter.getFinanceItemTransactionsBetween(financeItemType, financeItemId, from, Date.MAX_DATE, false);
    }

    @Override
    public List<Transaction> getFinanceItemTransactionsAfter(int financeItemType, UUID financeItemId, Date from, boolean includeDeleted) {
        return tranAdapter.getFinanceItemTransactionsBetween(financeItemType, financeItemId, from, Date.MAX_DATE, includeDeleted);
    }

    @Override
    public List<Transaction> getTransactionsByItemTypeBetween(int financeItemType, Date from, Date to) {
        return tranAdapter.getTransactionsByItemTypeBetween(financeItemType, from, to, false);
    }

    @Override
    public List<Transaction> getTransactionsByItemTypeBetween(int financeItemType, Date from, Date to, boolean includeDeleted) {
        return tranAdapter.getTransactionsByItemTypeBetween(financeItemType, from, to, includeDeleted);
    }

    @Override
    public void addTransaction(Transaction transaction) {
        tranAdapter.append(transaction);
    }

    @Override
    public void updTransaction(Transaction transaction) {
        tranAdapter.update(transaction);
    }

    @Override
    public void delTransaction(Transaction transaction) {
        tranAdapter.delete(transaction);
    }

    @Override
    public void delFinanceItemTransactions(int financeItemType, UUID financeItemId) {
        // Uses 2000-01-01 as the start, so this deletes the same range that
        // getFinanceItemTransactions reads.
        tranAdapter.delFinanceItemTransactionsAfter(financeItemType, financeItemId, Date.create(2000,1,1));
    }

    @Override
    public void delFinanceItemTransactionsAfter(int financeItemType, UUID financeItemId, Date from) {
        tranAdapter.delFinanceItemTransactionsAfter(financeItemType, financeItemId, from);
    }

    @Override
    public boolean hasTransactions() {
        // True as soon as the adapter counts at least one transaction.
        return tranAdapter.count() > 0;
    }

    @Override
    public boolean hasTransactions(int financeItemType, UUID financeItemId) {
        return tranAdapter.count(financeItemType, financeItemId) > 0;
    }

    @Override
    public Date getFirstTransactDate() {
        return tranAdapter.getFirstTransactDate();
    }

    @Override
    public void addTransactionDefaultAccount(TransactionParameter parameter) {
        tranParamsAdapter.append(parameter);
    }

    @Override
    public void insFinanceDocument(FinanceDocument document) {
    }

    @Override
    public UUID getTransactionDefaultAccount(int financeItemType, UUID financeItemId, int direction) {
        // Looks up one row keyed by item type, item id and direction, and returns its account id,
        // or null when no row matches.
        TransactionParameter parameter = tranParamsAdapter.selectSingle("parObjType=? and parObjId=? and direction=?",
                financeItemType, financeItemId, direction);
        return parameter == null ? null : parameter.getAccountId();
    }

    @Override
    public void setTransactionDefaultAccount(int financeItemType, UUID financeItemId, UUID accountId, int direction) {
        TransactionParameter parameter = tranParamsAdapter.selectSingle("parObjType=? and parObjId=? and direction=?",
                financeItemType, financeItemId, direction);
        // Upsert. A new row gets null as its first constructor argument and BigDecimal.ZERO as the
        // amount. An existing row has only its account id changed.
        if (parameter == null) {
            parameter = new TransactionParameter(null, financeItemType, financeItemId, direction, accountId, BigDecimal.ZERO);
            tranParamsAdapter.append(parameter);
        } else {
            parameter.setAccountId(accountId);
            tranParamsAdapter.update(parameter);
        }
    }

    @Override
    public List<CostGroup> getCostGroups() {
        // Passes false, excluding deleted cost groups; the overload lets the caller choose.
        return costGroupAdapter.getAll(false);
    }

    @Override
    public List<CostGroup> getCostGroups(boolean includeDeleted) {
        return costGroupAdapter.getAll(includeDeleted);
    }

    @Override
    public List<CostGroup> getActiveCostGroups(Date forDate) {
        return costGroupAdapter.getActive(forDate, false);
    }

    @Override
    public void insCostGroup(CostGroup item) {
        costGroupAdapter.insert(item);
    }

    @Override
    public void addCostGroup(CostGroup group) {
        costGroupAdapter.append(group);
    }

    @Override
    public void updCostGroup(CostGroup group) {
        costGroupAdapter.update(group);
    }

    @Override
    public void delCostGroup(CostGroup group) {
        costGroupAdapter.delete(group);
    }

    @Override
    public CostGroup getCostGroupById(UUID groupId) {
        // Passes false, so a deleted group is not returned by this overload.
        return costGroupAdapter.get(groupId, false);
    }

    @Override
    public CostGroup getCostGroupById(UUID groupId, boolean includeDeleted) {
        return costGroupAdapter.get(groupId, includeDeleted);
    }

    @Override
    public List<Cost> getCosts() {
        return costAdapter.getAll(false);
    }

    @Override
    public List<Cost> getCosts(boolean includeDeleted) {
        return costAdapter.getAll(includeDeleted);
    }

    @Override
    public List<Cost> getActiveCosts(Date forDate) {
        return costAdapter.getActive(forDate, false);
    }

    @Override
    public List<Cost> getCostsByGroupId(UUID groupId) {
        // Passes false, excluding deleted costs in the group.
        return costAdapter.getCostsByGroupId(groupId, false);
    }

    @Override
    public List<Cost> getCostsByGroupId(UUID groupId, boolean includeDeleted) {
        return costAdapter.getCostsByGroupId(groupId, includeDeleted);
    }

    @Override
    public List<Cost> getActiveCostsByGroupId(UUID groupId, Date forDate) {
        // Combines the group filter with activity on forDate and excludes deleted costs.
        return costAdapter.getActiveCostsByGroupId(groupId, forDate, false);
    }

    @Override
    public Cost getCost(UUID id) {
        return costAdapter.get(id, false);
    }

    @Override
    public Cost getCost(UUID id, boolean includeDeleted) {
        return costAdapter.get(id, includeDeleted);
    }

    @Override
    public void insCost(Cost cost) {
        costAdapter.insert(cost);
    }

    @Override
    public void addCost(Cost cost) {
        costAdapter.append(cost);
    }

    @Override
    public void updCost(Cost cost) {
        costAdapter.update(cost);
    }

    @Override
    public void delCost(Cost cost) {
        costAdapter.delete(cost);
    }

    @Override
    public List<PersonCost> getPersonCosts() {
        return personCostAdapter.getAll(false);
    }

    @Override
    public List<PersonCost> getPersonCosts(boolean includeDeleted) {
        return personCostAdapter.getAll(includeDeleted);
    }

    @Override
    public List<PersonCost> getActivePersonCosts(Date forDate) {
        return personCostAdapter.getActive(forDate, false);
    }

    @Override
    public List<PersonCost> getPersonCosts(UUID personId) {
        return personCostAdapter.getPersonCosts(personId, false);
    }

    @Override
    public List<PersonCost> getActivePersonCosts(UUID personId, Date forDate) {
        return personCostAdapter.getActivePersonCosts(personId, forDate, false);
    }

    @Override
    public PersonCost getPersonCost(UUID pCostId) {
        return personCostAdapter.get(pCostId, false);
    }

    @Override
    public PersonCost getPersonCost(UUID pCostId, boolean includeDeleted) {
        return personCostAdapter.get(pCostId, includeDeleted);
    }

    @Override
    public PersonCost findPersonCost(UUID costId, UUID personId) {
        // Looks up the link between one cost and one person; no includeDeleted argument is passed.
        return personCostAdapter.findPersonCost(costId, personId);
    }

    @Override
    public List<PersonCost> getPersonCostsByCostId(UUID costId) {
        // Passes false, excluding deleted person costs of this cost.
        return personCostAdapter.getPersonCostsByCostId(costId, false);
    }

    @Override
    public List<PersonCost> getPersonCostsByCostId(UUID costId, boolean includeDeleted) {
        return personCostAdapter.getPersonCostsByCostId(costId, includeDeleted);
    }

    @Override
    public List<PersonCost> getActivePersonCostsByCostId(UUID costId, Date forDate) {
        return personCostAdapter.getActivePersonCostsByCostId(costId, forDate, false);
    }

    @Override
    public void insPersonCost(PersonCost pCost) {
        personCostAdapter.insert(pCost);
    }

    @Override
    public void addPersonCost(PersonCost pCost) {
        personCostAdapter.append(pCost);
    }

    @Override
    public void updPersonCost(PersonCost pCost) {
        personCostAdapter.update(pCost);
    }

    @Override
    public void delPersonCost(PersonCost pCost) {
        personCostAdapter.delete(pCost);
    }

    @Override
    public List<Account> getAccounts() {
        // Passes false, excluding deleted accounts.
        return accountAdapter.getAll(false);
    }

    @Override
    public List<Account> getActiveAccounts(Date forDate) {
        return accountAdapter.getActive(forDate, false);
    }

    @Override
    public Account getAccount(UUID pAccountId) {
        return accountAdapter.get(pAccountId, false);
    }

    @Override
    public Account getAccount(UUID pAccountId, boolean includeDeleted) {
        return accountAdapter.get(pAccountId, includeDeleted);
    }

    @Override
    public List<Account> getPersonAccounts(UUID personId) {
        // Passes false, excluding deleted accounts of the person.
        return accountAdapter.getPersonAccounts(personId, false);
    }

    @Override
    public List<Account> getPersonActiveAccounts(UUID personId, Date forDate) {
        // Accounts of the person that are active on forDate, excluding deleted ones.
        return accountAdapter.getPersonActiveAccounts(personId, forDate, false);
    }

    @Override
    public void insAccount(Account account) {
        accountAdapter.insert(account);
    }

    @Override
    public void addAccount(Account account) {
        accountAdapter.append(account);
    }

    @Override
    public void updAccount(Account account) {
        accountAdapter.update(account);
    }

    @Override
    public void delAccount(Account account) {
        accountAdapter.delete(account);
    }

    @Override
    public int getMaxAccountSort1() {
        // Delegates the highest sort1 value among accounts to the adapter.
        return accountAdapter.getMaxAccountSort1();
    }

    @Override
    public List<Income> getIncomes() {
        // Passes false, excluding deleted incomes.
        return incomeAdapter.getAll(false);
    }

    @Override
    public List<Income> getIncomes(boolean includeDeleted) {
        return incomeAdapter.getAll(includeDeleted);
    }

    @Override
    public List<Income> getActiveIncomes(Date forDate) {
        return incomeAdapter.getActive(forDate, false);
    }

    @Override
    public Income getIncome(UUID pIncomeId) {
        return incomeAdapter.get(pIncomeId, false);
    }

    @Override
    public Income getIncome(UUID pIncomeId, boolean includeDeleted) {
        return incomeAdapter.get(pIncomeId, includeDeleted);
    }

    @Override
    public List<Income> getPersonIncomes(UUID personId) {
        // Passes false, excluding deleted incomes of the person.
        return incomeAdapter.getPersonIncomes(personId, false);
    }

    @Override
    public List<Income> getPersonActiveIncomes(UUID personId, Date forDate) {
        return incomeAdapter.getPersonActiveIncomes(personId, forDate, false);
    }

    @Override
    public void insIncome(Income income) {
        incomeAdapter.insert(income);
    }

    @Override
    public void addIncome(Income income) {
        incomeAdapter.append(income);
    }

    @Override
    public void updIncome(Income income) {
        incomeAdapter.update(income);
    }

    @Override
    public void delIncome(Income income) {
        incomeAdapter.delete(income);
    }

    @Override
    public int getMaxIncomeSort1() {
        return incomeAdapter.getMaxIncomeSort1();
    }

    @Override
    public List<Credit> getCredits() {
        // Passes false, excluding deleted credits.
        return creditAdapter.getAll(false);
    }

    @Override
    public List<Credit> getActiveCredits(Date forDate) {
        return creditAdapter.getActive(forDate, false);
    }

    @Override
    public Credit getCredit(UUID pCreditId) {
        return creditAdapter.get(pCreditId, false);
    }

    @Override
    public Credit getCredit(UUID pCreditId, boolean includeDeleted) {
        return creditAdapter.get(pCreditId, includeDeleted);
    }

    @Override
    public List<Credit> getPersonCredits(UUID personId) {
        // Passes false, excluding deleted credits of the person.
        return creditAdapter.getPersonCredits(personId, false);
    }

    @Override
    public List<Credit> getPersonActiveCredits(UUID personId, Date forDate) {
        return creditAdapter.getPersonActiveCredits(personId, forDate, false);
    }

    @Override
    public void insCredit(Credit credit) {
        creditAdapter.insert(credit);
    }

    @Override
    public void addCredit(Credit credit) {
        creditAdapter.append(credit);
    }

    @Override
    public void updCredit(Credit credit) {
        creditAdapter.update(credit);
    }

    @Override
    public void delCredit(Credit credit) {
        creditAdapter.delete(credit);
    }

    @Override
    public int getMaxCreditSort1() {
        return creditAdapter.getMaxAccountSort1();
    }

    @Override
    public void insDebtor(Debtor debtor) {
        // Debtors have write methods here but no read method in this repository.
        debtorAdapter.insert(debtor);
    }

    @Override
    public void addDebtor(Debtor debtor) {
        debtorAdapter.append(debtor);
    }

    @Override
    public void updDebtor(Debtor debtor) {
        debtorAdapter.update(debtor);
    }

    @Override
    public void delDebtor(Debtor debtor) {
        debtorAdapter.delete(debtor);
    }

    @Override
    public List<Calendar> getCalendars() {
        return calendarAdapter.geAll(false);
    }

    @Override
    public List<Calendar> getCalendars(boolean includeDeleted) {
        return calendarAdapter.geAll(includeDeleted);
    }

    @Override
    public List<Calendar> getCalendarsForItem(int itemType, UUID itemId) {
        // Passes false, so deleted calendars of the item are excluded.
        return calendarAdapter.getCalendarsForItem(itemType, itemId, false);
    }

    @Override
    public List<Calendar> getActiveCalendarsForItem(int itemType, UUID itemId) {
        return calendarAdapter.getActiveCalendarsForItem(itemType, itemId, false);
    }

    @Override
    public Calendar getCalendar(UUID pCalendarId) {
        // No includeDeleted argument is passed here.
        return calendarAdapter.get(pCalendarId);
    }

    @Override
    public void insCalendar(Calendar calendar) {
        calendarAdapter.insert(calendar);
    }

    @Override
    public void addCalendar(Calendar calendar) {
        calendarAdapter.append(calendar);
    }

    @Override
    public void updCalendar(Calendar calendar) {
        calendarAdapter.update(calendar);
    }

    @Override
    public void delCalendar(Calendar calendar) {
        calendarAdapter.delete(calendar);
    }

    @Override
    public void delFinanceItemCalendarsWithEvents(int itemType, UUID itemId) {
        // Removes the item's calendars first and then its events, both keyed by item type and item
        // id.
        calendarAdapter.delFinanceItemCalendars(itemType, itemId);
        calendarEventAdapter.delFinanceItemEvents(itemType, itemId);
    }

    @Override
    public List<Event> getAllEventsBetween(Date from, Date to) {
        // Passes false, excluding deleted events in the range.
        return calendarEventAdapter.getAllEventsBetween(from, to, false);
    }

    @Override
    public List<Event> getAllEventsBetween(Date from, Date to, boolean includeDeleted) {
        return calendarEventAdapter.getAllEventsBetween(from, to, includeDeleted);
    }

    @Override
    public void addEvent(Event event) {
        calendarEventAdapter.append(event);
    }

    @Override
    public void updEvent(Event event) {
        calendarEventAdapter.update(event);
    }

    @Override
    public void delEvent(Event event) {
        calendarEventAdapter.delete(event);
    }

    @Override
    public void addAllEvents(List<Event> events) {
        // Hands the whole list to the adapter in one call rather than appending events one by one.
        calendarEventAdapter.addAllEvents(events);
    }

    @Override
    public void updAllEvents(List<Event> events) {
        calendarEventAdapter.updAllEvents(events);
    }

    @Override
    public void delAllEvents(List<Event> events) {
        calendarEventAdapter.delAllEvents(events);
    }

    @Override
    public void delCalendarEventsAfter(UUID calendarId, Date fromDate) {
        // Removes a calendar's events from fromDate on.
        calendarEventAdapter.delCalendarEventsAfter(calendarId, fromDate);
    }

    @Override
    public List<Event> getFinanceItemEventsBetween(int itemType, UUID itemId, Date from, Date to) {
        return calendarEventAdapter.getFinanceItemEventsBetween(itemType, itemId, from, to, false);
    }

    @Override
    public List<Event> getFinanceItemEventsBetween(int itemType, UUID itemId, Date from, Date to, boolean includeDeleted) {
        return calendarEventAdapter.getFinanceItemEventsBetween(itemType, itemId, from, to, includeDeleted);
    }

    @Override
    public List<Event> getFinanceItemEventsAfter(int itemType, UUID itemId, Date from) {
        // Open-ended variant: the upper bound is Date.MAX_DATE and deleted events are excluded.
        return calendarEventAdapter.getFinanceItemEventsBetween(itemType, itemId, from, Date.MAX_DATE, false);
    }

    @Override
    public List<Event> getCalendarEventsBetween(UUID calendarId, Date from, Date to) {
        return calendarEventAdapter.getCalendarEventsBetween(calendarId, from, to, false);
    }

    @Override
    public List<Event> getCalendarEvents(UUID calendarId) {
        // Uses the same 2000-01-01 to Date.MAX_DATE whole-history range as the transaction
        // lookups, and excludes deleted events.
        return calendarEventAdapter.getCalendarEventsBetween(calendarId, Date.create(2000, 1, 1), Date.MAX_DATE, false);
    }

    @Override
    public BigDecimal getAccountPeriodChanges(UUID accountId, Date from, Date to) {
        // Sums a signed change over the period. It passes true, so transactions carrying a delete
        // stamp are counted too.
        BigDecimal sum = BigDecimal.ZERO;
        // item type 2 is an account
        List<Transaction> transactions = getFinanceItemTransactionsBetween(2, accountId, from, to, true);
        for (Transaction t: transactions) {
            // Direction 2 adds amountIn.
            if (t.getDirection() == 2) {
                sum = sum.add(t.getAmountIn());
            }
            // For direction 1, amountIn is added when the counterpart is this same account,
            // otherwise amountOut is subtracted. Example: a direction 2 row with amountIn 100,
            // plus a direction 1 row to another account with amountOut 40, gives 100 - 40 = 60.
            // Rows with any other direction add nothing.
            if (t.getDirection() == 1) {
                sum = sum.add(t.getParObjType() == 2 && t.getParObjId().equals(accountId) ? t.getAmountIn() : t.getAmountOut().negate());
            }
        }
        return sum;
    }

    @Override
    public List<FeedMessage> getActiveFeedMessages(Date date) {
        // Returns every message whose closed column is 0.
        return feedMessageAdapter.filter("closed=0");
    }

    @Override
    public List<FeedMessage> getActiveFeedMessagesByType(Date date, int msgType) {
        // Same closed=0 filter, narrowed to the given msgType.
        return feedMessageAdapter.filter("closed=0 and msgType=?", msgType);
    }

    @Override
    public FeedMessage getFeedMessage(UUID messageId) {
        return feedMessageAdapter.getById(messageId);
    }

    @Override
    public void insFeedMessage(FeedMessage message) {
        feedMessageAdapter.insert(message);
    }

    @Override
    public void addFeedMessage(FeedMessage message) {
        feedMessageAdapter.append(message);
    }

    @Override
    public void updFeedMessage(FeedMessage message) {
        feedMessageAdapter.update(message);
    }

    @Override
    public void delFeedMessage(FeedMessage message) {
        feedMessageAdapter.delete(message);
    }

    @Override
    public FeedMessage getDayReportFeedMessage(Date date) {
        // Selects one message whose msgType is 7 and whose date column equals the given date.
        return feedMessageAdapter.selectSingle("msgType=? and date=?", 7, date);
    }

    @Override
    public List<FeedMessageParam> getFeedMessageParams(UUID messageId) {
        return feedMessageParamsAdapter.filter("messageId=?", messageId);
    }

    @Override
    public void setFeedMessageParam(UUID messageId, String key, String value) {
        // Upsert keyed by messageId and key: an existing row gets the new value, otherwise a new
        // row is appended.
        FeedMessageParam p = feedMessageParamsAdapter.selectSingle("messageId=? and key=?", messageId, key);
        if (p != null) {
            p.setValue(value);
            feedMessageParamsAdapter.update(p);
        } else {
            p = new FeedMessageParam(messageId, key, value);
            feedMessageParamsAdapter.append(p);
        }
    }

    @Override
    public String getFeedMessageParam(UUID messageId, String key, String defaultValue) {
        FeedMessageParam p = feedMessageParamsAdapter.selectSingle("messageId=? and key=?", messageId, key);
        // Returns defaultValue only when no row exists; a stored row returns its value as is.
        return p != null ? p.getValue() : defaultValue;
    }

    @Override
    public void updCostSort1(UUID costId, int sort1) {
        // Looks up only a non-deleted cost; an unknown or deleted id leaves everything unchanged
        // without error.
        Cost cost = costAdapter.get(costId, false);
        if (cost != null) {
            cost.setSort1(sort1);
            costAdapter.update(cost);
        }
    }

    @Override
    public void updCostGroupSort1(UUID costGroupId, int sort1) {
        // Same rule as updCostSort1: a missing or deleted group is skipped.
        CostGroup costGroup = costGroupAdapter.get(costGroupId, false);
        if (costGroup !=null) {
            costGroup.setSort1(sort1);
            costGroupAdapter.update(costGroup);
        }
    }

    @Override
    public List<FinanceDocument> getFinanceDocuments() {
        return financeDocumentAdapter.selectAll();
    }

    @Override
    public List<FinanceDocument> getFinanceDocumentsByType(int docType) {
        // Filters documents on the docType column.
        return financeDocumentAdapter.filter("docType=?", docType);
    }

    @Override
    public FinanceDocument getFinanceDocument(UUID uuid) {
        // Answers null at once for an id that Utils.isNull rejects, without querying the adapter.
        if (Utils.isNull(uuid)) {
            return null;
        } else {
            return financeDocumentAdapter.getById(uuid);
        }
    }

    @Override
    public void addFinanceDocument(FinanceDocument document) {
        financeDocumentAdapter.append(document);
    }

    @Override
    public void updFinanceDocument(FinanceDocument document) {
        financeDocumentAdapter.update(document);
    }

    @Override
    public void delFinanceDocument(FinanceDocument document) {
        financeDocumentAdapter.delete(document);
    }

    @Override
    public List<FinanceDocumentItem> getFinanceDocumentItems(UUID docId) {
        // Returns all items whose docId column matches the document id.
        return financeDocumentItemTableAdapter.filter("docId=?", docId);
    }

    @Override
    public List<FinanceDocumentItem> findFinanceDocumentItemsByTran(UUID transactionId) {
        // Finds items linked to a transaction through the transactionId column that check() may
        // clear.
        return financeDocumentItemTableAdapter.filter("transactionId=?", transactionId);
    }

    @Override
    public void addFinanceDocumentItem(FinanceDocumentItem docItem) {
        financeDocumentItemTableAdapter.append(docItem);
    }

    @Override
    public void updFinanceDocumentItem(FinanceDocumentItem docItem) {
        financeDocumentItemTableAdapter.update(docItem);
    }

    @Override
    public void delFinanceDocumentItem(FinanceDocumentItem docItem) {
        financeDocumentItemTableAdapter.delete(docItem);
    }

    @Override
    public List<BankSmsEntry> getBankSmsList() {
        return bankSmsTableAdapter.selectAll();
    }

    @Override
    public List<BankSmsEntry> getBankSmsActiveList() {
        // Returns only entries whose archived column is 0.
        return bankSmsTableAdapter.filter("archived=0");
    }

    @Override
    public void addBankSms(BankSmsEntry bankSms) {
        bankSmsTableAdapter.append(bankSms);
    }

    @Override
    public void updBankSms(BankSmsEntry bankSms) {
        bankSmsTableAdapter.update(bankSms);
    }

    @Override
    public void delBankSms(BankSmsEntry bankSms) {
        bankSmsTableAdapter.delete(bankSms);
    }

    @Override
    public BankSmsEntry findBankSms(BankSmsEntry bankSms) {
        // Matches on timestamp alone. If several entries share a timestamp, the first the filter
        // yields is returned; with none, null.
        List<BankSmsEntry> smsList = bankSmsTableAdapter.filter("timestamp=?", bankSms.getTimestamp());
        return (smsList.size() == 0) ? null : smsList.get(0);
    }

    @Override
    public BankSmsEntry findBankSmsByMessageId(long messageId) {
        // Matches on messageId, returning the first hit or null.
        List<BankSmsEntry> smsList = bankSmsTableAdapter.filter("messageId=?", messageId);
        return (smsList.size() == 0) ? null : smsList.get(0);
    }

    @Override
    public BankSmsEntry findBankSmsByDocId(UUID docId) {
        // Looks up the entry linked to a finance document through its documentId column.
        return bankSmsTableAdapter.selectSingle("documentId=?", docId);
    }

    /**
     * type, sender and cardId are matched against the columns of the same names.
     */
    @Override
    public BankCardAccount findBankCardAccount(String type, String sender, String cardId) {
        return bankCardAccountTableAdapter.selectSingle("type=?  and sender=? and cardId=?", type, sender, cardId);
    }

    @Override
    public void addBankCardAccount(BankCardAccount account) {
        // Appends a new card account row.
        bankCardAccountTableAdapter.append(account);
    }

    @Override
    public void updBankCardAccount(BankCardAccount account) {
        bankCardAccountTableAdapter.update(account);
    }

    @Override
    public void delBankCardAccount(BankCardAccount account) {
        bankCardAccountTableAdapter.delete(account);
    }

    /**
     * category, senderId and smsText must equal the columns of the same names exactly; all
     * matching rows are returned.
     */
    @Override
    public List<BankSmsTemplate> findBankSmsTemplate(String category, String senderId, String smsText) {
        return bankSmsTemplateTableAdapter.filter("category=? and senderId=? and smsText=?", category, senderId, smsText);
    }

    @Override
    public void addBankSmsTemplate(BankSmsTemplate item) {
        bankSmsTemplateTableAdapter.append(item);
    }

    @Override
    public void updBankSmsTemplate(BankSmsTemplate item) {
        bankSmsTemplateTableAdapter.update(item);
    }

    @Override
    public void delBankSmsTemplate(BankSmsTemplate item) {
        bankSmsTemplateTableAdapter.delete(item);
    }
}
