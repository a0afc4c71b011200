/*
 * Tests how the repository brings the app's database file up to date. Each test opens the
 * repository with Rows.repository(). The older-version tests first store rows through it, reshape
 * the file with raw SQLite into the earlier layout, set its user_version, and reset App before
 * opening a repository again. update() then check() run in that order. The tests then compare the
 * stored version with the one SQLiteRepository declares, look for each adapter's table in
 * sqlite_master, and check values the upgrade derived. The file helpers open a second connection,
 * which each try-with-resources closes before the app uses the file again.
 */
package com.meldeza.pf.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.i.ISQLiteTableAdapter;
import com.meldeza.pf.App;
import com.meldeza.pf.SystemParameters;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.data.repository.local.sqlite.SQLiteRepository;
import com.meldeza.pf.helpers.AccountHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static com.meldeza.pf.data.Rows.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The main database (personal_v2.db) as the app opens it (App.getController) and brings it up to
 * date at start (repository.update() then check(), as InitAppPlugin runs them): a new file, and
 * files left by older versions of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void newDatabaseHasCurrentVersionAndEveryAdapterTable() {
        IRepository repo = Rows.repository();
        repo.update();
        repo.check();

        // A new file must already be at the declared version and hold every adapter's table.
        assertEquals(declaredVersion(), repo.getVersion());
        assertHasAllTables(repo);
    }

    @Test
    public void updateBringsVersion3DatabaseToCurrentVersion() {
        IRepository repo = Rows.repository();
        Transaction tran = new Transaction(null, Date.create(2018, 5, 4), UUID.randomUUID(), FinanceItem.COST, UUID.randomUUID(),
                Transaction.OUT, 643, 643, new BigDecimal("10.00"), new BigDecimal("10.00"), new BigDecimal("10.00"));
        // Rows are stored through the current schema first, so the upgrade has data in the columns
        // it must rebuild or fill.
        repo.addTransaction(tran);
        FeedMessage march = new FeedMessage(null, "March", "m");
        repo.addFeedMessage(march);
        // The two messages get create stamps on different days below, so filling one date into
        // both would fail.
        FeedMessage april = new FeedMessage(null, "April", "a");
        repo.addFeedMessage(april);
        // What a version-3 file lacks, as the upgrade steps tell: the tables version 4 brought
        // (documents and bank SMS), Transactions.created, FeedMessages.priority and date.
        try (SQLiteDatabase db = openFile()) {
            for (String table : new String[]{"FinanceDocuments", "FinanceDocumentItems", "BankSms", "BankCardAccount", "BankSmsTemplates"}) {
                db.execSQL("drop table " + table);
            }
            dropColumns(db, "Transactions", "created");
            dropColumns(db, "FeedMessages", "priority", "date");
            db.execSQL("update FeedMessages set create_stamp=? where uuid=?", new Object[]{stamp(2018, 3, 1), march.getId().toString()});
            db.execSQL("update FeedMessages set create_stamp=? where uuid=?", new Object[]{stamp(2018, 4, 2), april.getId().toString()});
            // setVersion writes SQLite's user_version; the check after reopening shows the
            // repository reads it back as 3.
            db.setVersion(3);
        }

        // App is reset before the next Rows.repository(), and the version check right after
        // confirms the new repository sees the reshaped file.
        App.getInstance().reset();
        repo = Rows.repository();
        assertEquals(3, repo.getVersion());
        repo.update();
        repo.check();

        assertEquals(declaredVersion(), repo.getVersion());
        assertHasAllTables(repo);
        Set<String> indexes = names("index");
        // On failure, the message lists every index found.
        assertTrue(indexes.toString(), indexes.contains("ix_transactions_001") && indexes.contains("ix_transactions_002"));
        // Transactions.created must come out equal to the row's create stamp, read here from the
        // entry list the repository returns for 0.
        long created = entry(repo.getTranNeedUpdEntryList(0), tran.getId()).getCreateStamp();
        assertEquals(created, repo.getTransaction(tran.getId()).getCreated());
        // each message dated by its own creation day
        assertEquals(Date.create(2018, 3, 1), repo.getFeedMessage(march.getId()).getDate());
        assertEquals(Date.create(2018, 4, 2), repo.getFeedMessage(april.getId()).getDate());
        // The priority the upgrade sets is checked on the later message only.
        assertEquals(300, repo.getFeedMessage(april.getId()).getPriority());
    }

    @Test
    public void updateFromVersion1TurnsDeletedPersonsAndAccountsIntoHiddenOnes() {
        IRepository repo = Rows.repository();
        // Three cases for the upgrade to tell apart: owner is stamped deleted but owns the
        // account, nobody is stamped deleted with nothing referring to it, and active is left
        // alone.
        Person owner = Person.create(11);
        repo.addPerson(owner);
        Person nobody = Person.create(12);
        repo.addPerson(nobody);
        Person active = Person.create(1);
        repo.addPerson(active);
        Account account = Account.fromAccountType(AccountHelper.getInstance().getAccountType(AccountHelper.ID_POCKET), owner.getId(), 643);
        repo.addAccount(account);
        // version 1 deleted rows by stamping them
        long deleted = stamp(2018, 3, 14);
        try (SQLiteDatabase db = openFile()) {
            db.execSQL("update Persons set delete_stamp=? where uuid in (?, ?)",
                    new Object[]{deleted, owner.getId().toString(), nobody.getId().toString()});
            db.execSQL("update PersonAccounts set delete_stamp=? where uuid=?", new Object[]{deleted, account.getId().toString()});
            db.setVersion(1);
        }

        App.getInstance().reset();
        repo = Rows.repository();
        repo.update();
        repo.check();

        assertEquals(declaredVersion(), repo.getVersion());
        Person hidden = repo.getPerson(owner.getId());
        assertNotNull("a deleted person who still owns an account stays", hidden);
        assertEquals("D", hidden.getHiddenStatus());
        // The hidden person's active-by is the current month's end. The hidden account's is the
        // end of the month before the one its delete stamp falls in, and it drops out of the
        // balance.
        assertEquals(Date.today().lastDayOfMonth(), hidden.getActiveBy());
        assertNull("a deleted person nothing refers to is removed", entry(repo.getPersonNeedUpdEntryList(0), nobody.getId()));
        assertFalse(repo.getPerson(active.getId()).isHidden());
        Account stored = repo.getAccount(account.getId());
        assertEquals("D", stored.getHiddenStatus());
        assertEquals(Date.create(2018, 2, 28), stored.getActiveBy());
        assertFalse(stored.isIncludeToBalance());
    }

    /**
     * Fails at the first adapter whose table is missing, naming that table and listing the tables
     * found.
     */
    private static void assertHasAllTables(IRepository repo) {
        Set<String> tables = names("table");
        for (ISQLiteTableAdapter adapter : adapters(repo)) {
            String table = adapter.getSourceAdapter().getTableName();
            assertTrue(table + " missing from " + tables, tables.contains(table));
        }
    }

    /** The schema version SQLiteRepository declares. */
    private static int declaredVersion() {
        // The field is static, so the owner passed is null; the cast expects an int or Integer
        // field.
        return (Integer) read(SQLiteRepository.class, null, "DATABASE_VERSION");
    }

    /** The repository's own list of table adapters (the set it hands to its database helper). */
    @SuppressWarnings("unchecked")
    private static Set<ISQLiteTableAdapter> adapters(IRepository repo) {
        // repo must be an SQLiteRepository, or Field.get throws IllegalArgumentException, which
        // read does not catch. The emptiness check keeps the table loop from passing on an empty
        // set.
        Set<ISQLiteTableAdapter> adapters = (Set<ISQLiteTableAdapter>) read(SQLiteRepository.class, repo, "adapters");
        assertFalse(adapters.isEmpty());
        return adapters;
    }

    /**
     * setAccessible lets non-public fields be read. Checked reflection errors are rethrown
     * unchecked, so callers need no throws clause.
     */
    private static Object read(Class<?> cls, Object owner, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Set<String> names(String type) {
        Set<String> names = new HashSet<>();
        // Uses a fresh connection per call; the resources close in reverse order, the cursor
        // before the database.
        try (SQLiteDatabase db = openFile();
             Cursor c = db.rawQuery("select name from sqlite_master where type=?", new String[]{type})) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /** The app's database file, where App's start put it. */
    private static SQLiteDatabase openFile() {
        SystemParameters p = SystemParameters.get();
        File file = new File(p.getString(SystemParameters.APPLICATION_DATABASE_FOLDER), p.getString(SystemParameters.APPLICATION_DATABASE_FILE));
        assertEquals("personal_v2.db", file.getName());
        // The name check keeps the tests on the app's own file. The existence check fails with the
        // file's path, since OPEN_READWRITE without CREATE_IF_NECESSARY does not create a missing
        // file.
        assertTrue(file.getPath(), file.exists());
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Rebuilds a table without the given columns, keeping its rows and indexes (plain SQL that
     * older SQLite builds also run, unlike "alter table drop column").
     */
    private static void dropColumns(SQLiteDatabase db, String table, String... columns) {
        List<String> indexes = new ArrayList<>();
        // Index SQL is saved before the rebuild because SQLite drops a table's indexes along with
        // the table. Automatic indexes have no sql and are left out.
        try (Cursor c = db.rawQuery("select sql from sqlite_master where type='index' and tbl_name=? and sql is not null", new String[]{table})) {
            while (c.moveToNext()) {
                indexes.add(c.getString(0));
            }
        }
        List<String> kept = new ArrayList<>();
        // table_info gives the columns in declared order. Every name not listed in columns is
        // kept, and listed names that do not exist are ignored.
        try (Cursor c = db.rawQuery("pragma table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndexOrThrow("name"));
                if (!Arrays.asList(columns).contains(name)) {
                    kept.add(name);
                }
            }
        }
        // Renaming first frees the original name for the copy. The indexes follow the renamed
        // table and are dropped with it, and the saved SQL, which names the original table,
        // recreates them on the copy. An index over a dropped column makes its execSQL throw.
        db.execSQL("alter table " + table + " rename to old_" + table);
        db.execSQL("create table " + table + " as select " + String.join(",", kept) + " from old_" + table);
        db.execSQL("drop table old_" + table);
        for (String sql : indexes) {
            db.execSQL(sql);
        }
    }

    /** A moment in the middle of that day, in the device's time zone. */
    private static long stamp(int year, int month, int day) {
        // 12 * 3600 * 1000 is 43,200,000 ms, half a day past the value Date.getTimeInMillis gives.
        // The stamp therefore maps back to the same day even if a later conversion is off by a few
        // hours.
        return Date.create(year, month, day).getTimeInMillis() + 12 * 3600 * 1000L;
    }
}
