/*
 * Moves data from an older SQLite database file into the current repository, once. exec checks the
 * old file's SETTINGS_COMPLETE flag and the repository's DATABASE_FROM_271_LOADED flag, purges the
 * repository, and then calls from271do. from271do opens the old file and copies parameters,
 * persons, accounts, incomes, credits, debtors, costs, transactions and calendars, in that order.
 * Old integer keys become UUIDs through fromIntId, which depends only on the number. So a foreign
 * key read in one table (ownerId, accountId, itemId, calendarId) maps to the same UUID as the row
 * inserted from another table. The cost copy deletes rows from the old file's transactions and
 * calendars, so it must run before those tables are copied.
 */
package com.meldeza.pf.data.controller.plugins;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.Const;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.app.AccountBalance;
import com.meldeza.pf.app.Parameter;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.TransactionParameter;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.calendar.Event;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.Debtor;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.repository.IRepository;
import com.meldeza.pf.helpers.CostHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

/**
 * Plugin built from another plugin; exec takes its repository from the inherited
 * mContentControllerParams.
 */
class MigrateFrom271Plugin extends AbsPlugin {
    MigrateFrom271Plugin(AbsPlugin plugin) {
        super(plugin);
    }

    // Статус данных старой версии приложения. Возвращает true - если импорт данных
    // нужно сделать.
    private boolean getCompleteStatus(String databasePath) {
        SQLiteDatabase db_from = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);

        // Reads the SETTINGS_COMPLETE row. If several rows match, the last one decides. With no
        // matching row the result stays false, so no import happens.
        Cursor c = db_from.query("parameters", new String[]{"cvalue, name"}, "name=?", new String[]{"SETTINGS_COMPLETE"}, null, null, null);
        boolean res = false;
        while(c.moveToNext()) res  = c.getString(0).equals("X");
        c.close();
        db_from.close();

        return res;
    }

    /**
     * Repeats the import until it succeeds. A failed copy stores false under
     * DATABASE_FROM_271_LOADED, so the next call purges and copies again.
     */
    void exec(String databasePath) {
        IRepository repository = mContentControllerParams.getRepository();

        if (!getCompleteStatus(databasePath)) return;
        if (repository.getBooleanParameter("DATABASE_FROM_271_LOADED")) return;

        // Everything in the repository is removed before the copy, so afterwards it holds only
        // migrated data.
        repository.purgeAllData();

        repository.setBooleanParameter("DATABASE_FROM_271_LOADED", from271do(repository, databasePath));

        // SETTINGS_COMPLETE is set to true whether or not the copy succeeded.
        repository.setBooleanParameter("SETTINGS_COMPLETE", true);
    }


    // Переносит данные предыдущей версии
    private boolean from271do(IRepository repository, String databasePath){
        SQLiteDatabase db_from;
        boolean res;

        db_from = null;
        // An exception in any copy step skips the remaining steps, is sent as a crash report and
        // makes the result false. Rows that earlier steps already wrote are not removed here.
        try{
            // Opened read-write because copyCostsFrom271 deletes rows from the old file.
            db_from = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);

            // Переносим данные из таблиц.
            copyParametersFrom271(db_from, repository);
            copyPersonsFrom271(db_from, repository);
            copyAccountsFrom271(db_from, repository);
            copyIncomesFrom271(db_from, repository);
            copyCreditsFrom271(db_from, repository);
            copyDebtorsFrom271(db_from, repository);
            // Must come before transactions and calendars, because it deletes the old rows of
            // those tables that point at costs with itemId -1.
            copyCostsFrom271(db_from, repository);
            copyTransactionsFrom271(db_from, repository);
            copyCalendarsFrom271(db_from, repository);

            repository.reset();

            res = true;
        }catch (Exception e){
            res = false;
            App.sendCrashReport(e, OnErrorAction.OnlyReport);
        }finally {
            // The old file is closed on both success and failure.
            if(db_from != null) db_from.close();
        }

        return res;
    }

    // Преобразует целочисленный ключ (как в старых версиях) в UUID
    private UUID fromIntId(int id){
        // Pads with twelve zeros, appends id + 1 and keeps the last 12 characters as the UUID's
        // final group. For example, id 5 gives "0000000000006", whose last 12 characters form the
        // UUID 00000000-0000-0000-0000-000000000006.
        StringBuilder s_id = new StringBuilder("000000000000");
        s_id.append(id + 1); // Индексы увеличиваются на единицу.
        return UUID.fromString("00000000-0000-0000-0000-" + s_id.substring(s_id.length()-12));
    }

    // Перенос параметров

    private void copyParametersFrom271(SQLiteDatabase db_from, IRepository repository){
        Cursor cParam = db_from.query("parameters", new String[]{"name", "cvalue", "dvalue", "fvalue", "ivalue"}, null, null, null, null, null);

        while (cParam.moveToNext()) {
            // Each old parameter row becomes a Parameter with its name and all four value columns
            // copied.
            Parameter ins = new Parameter(cParam.getString(0), cParam.getString(1), Date.valueOf(cParam.getString(2)), cParam.getFloat(3), cParam.getInt(4));
            // Updates the parameter of that name and adds it only when the update reports failure.
            if(! repository.updParameter(ins)) repository.addParameter(ins);
        }
        cParam.close();
    }

    // переносим данные старых версий

    private void copyPersonsFrom271(SQLiteDatabase db_from, IRepository repository){
        Person ins;

        Cursor cPerson = db_from.query("persons", new String[]{"_id", "name", "roleId", "photo", "ishead", "color", "delete_date"}, null, null, null, null, null);

        while (cPerson.moveToNext()) {
            int oldKey = cPerson.getInt(0);
            // The Person gets a UUID derived from the old _id and also keeps the old integer key
            // as its last argument.
            ins = new Person(fromIntId(oldKey), cPerson.getString(1), cPerson.getInt(2), cPerson.getString(3), cPerson.getInt(5), oldKey);

            String delDate = cPerson.getString(6);

            // Each row is inserted first and updated afterwards if it was deleted. Accounts,
            // incomes, credits, debtors and person costs follow the same insert-then-hide
            // sequence.
            repository.insPerson(ins);

            if(delDate != null) {
                // A deleted person stays in the repository, active until the first day of the
                // month of deletion and marked hidden with status D. For example, a delete date on
                // the 17th yields the 1st of that month.
                ins.setActiveBy(Date.valueOf(delDate).firstDayOfMonth());
                ins.setHiddenStatus("D");
                repository.updPerson(ins);
            }
        }
        cPerson.close();
    }

    private void copyAccountsFrom271(SQLiteDatabase db_from, IRepository repository) {
        Account ins;
        UUID accountItemId;
        String accountName;
        int oldKey;

        // Счета
        Cursor cAccount = db_from.query("accounts", new String[]{"_id", "ownerId", "itemId", "iconId", "curId", "creditLimit", "typeAmount", "typeAggregate", "description", "sort1", "delete_date"}, null, null, null, null, null);

        // The sort order is the 1-based position in cursor order, not the old sort1 column.
        int sort = 1;
        while (cAccount.moveToNext()) {
            // Doubles become two-place decimals with half-even rounding. For example, 12.345
            // becomes 12.34 and 12.355 becomes 12.36.
            BigDecimal creditLimit = BigDecimal.valueOf(cAccount.getDouble(5)).setScale(2, RoundingMode.HALF_EVEN);

            int accountItemIdInt = cAccount.getInt(2);
            String accountItemIdSort = String.valueOf(accountItemIdInt);
            // The name comes from the accountItems row with that id. It is empty when there is no
            // such row, and the last row wins when there are several.
            Cursor cAccount1 = db_from.query("accountItems", new String[]{"name"}, "_id=?", new String[]{accountItemIdSort}, null, null, null);
            accountName = "";
            while(cAccount1.moveToNext()) accountName = cAccount1.getString(0);
            cAccount1.close();

            oldKey = cAccount.getInt(0);
            // Only old item ids up to 10 keep a derived item UUID; higher ids give a null item id.
            accountItemId = (accountItemIdInt > 10)? null: fromIntId(accountItemIdInt);

            String descr = cAccount.getString(8);

            ins = new Account(fromIntId(oldKey),
                    accountName,
                    fromIntId(cAccount.getInt(1)), // PersonId
                    accountItemId,
                    cAccount.getInt(4), // currencyId
                    cAccount.getInt(3), // iconId
                    creditLimit,
                    cAccount.getInt(6), // typeAmount,
                    cAccount.getInt(7), // typeAggregate
                    sort++);

            // The UUID ending in 0002 is fromIntId(1), so accounts of old item 1 store the old
            // description as the bank name, and all others store it as the description. A null
            // description becomes an empty string in both cases.
            if((accountItemId != null) && (accountItemId.toString().equals("00000000-0000-0000-0000-000000000002"))){
                if(descr == null) descr = "";
                ins.setBankName(descr);
            }
            else{
                if(descr == null) descr = "";
                ins.setDescription(descr);
            }

            String delDate = cAccount.getString(10);

            repository.insAccount(ins);

            if(delDate != null) {
                ins.setActiveBy(Date.valueOf(delDate).firstDayOfMonth());
                ins.setHiddenStatus("D");
                repository.updAccount(ins);
            }
        }

        cAccount.close();

        // остатки по счетам

        Cursor cBeginBalance = db_from.query("accountBeginRests", new String[]{"date", "accountId", "curId", "amount", "type"}, null, null, null, null, null);
        // Each opening balance gets a new random UUID. Its account id is derived from the old
        // accountId, so it matches the UUID given to that account above, and the date is kept only
        // as year and month.
        while (cBeginBalance.moveToNext()) {
            final BigDecimal amount = BigDecimal.valueOf(cBeginBalance.getDouble(3)).setScale(2, RoundingMode.HALF_EVEN);
            final UUID accountId = fromIntId(cBeginBalance.getInt(1));
            Date date = Date.valueOf(cBeginBalance.getString(0));

            AccountBalance transfer = new AccountBalance(
                    accountId,
                    date.getYear(),
                    date.getMonth(),
                    cBeginBalance.getInt(2),
                    amount,
                    cBeginBalance.getString(4));
            transfer.setId(UUID.randomUUID());

            repository.insAccountBalance(transfer);
        }
        cBeginBalance.close();
    }

    private void copyIncomesFrom271(SQLiteDatabase db_from, IRepository repository) {
        int oldKey;
        Income income;

        Cursor cIncome = db_from.query("incomes", new String[]{"_id", "ownerId", "itemId", "iconId", "curId", "sort1", "delete_date"}, null, null, null, null, null);
        UUID accountItemId;

        int sort = 1;
        while (cIncome.moveToNext()) {
            // The item name comes from incomeItems; if no row matches, the name stays empty.
            String accountItemIdSort = String.valueOf(cIncome.getInt(2));
            Cursor cIncome1 = db_from.query("incomeItems", new String[]{"name"}, "_id=?", new String[]{accountItemIdSort}, null, null, null);

            String accountName="";
            while (cIncome1.moveToNext()) accountName = cIncome1.getString(0);
            cIncome1.close();

            // Here oldKey holds the item id, not the row id. Item ids up to 15 keep a derived
            // UUID, and higher ones give null.
            oldKey = cIncome.getInt(2);
            accountItemId = (oldKey > 15)? null: fromIntId(oldKey);

            // The income's own id is derived from column _id, and its owner's id from ownerId.
            income = new Income(fromIntId(cIncome.getInt(0)),
                    accountName,
                    fromIntId(cIncome.getInt(1)),
                    accountItemId,
                    cIncome.getInt(4), // currencyId
                    cIncome.getInt(3), // iconId
                    sort++);

            String delDate = cIncome.getString(6);

            repository.insIncome(income);

            if(delDate != null) {
                income.setActiveBy(Date.valueOf(delDate).firstDayOfMonth());
                income.setHiddenStatus("D");
                repository.updIncome(income);
            }
        }
        cIncome.close();
    }

    private void copyCreditsFrom271(SQLiteDatabase db_from, IRepository repository) {
        // Кредиты

        Cursor cCredit = db_from.query("credits", new String[]{"_id", "ownerId", "itemId", "iconId", "curId", "sort1", "creditAmount", "delete_date"}, null, null, null, null, null);
        Credit ins;
        UUID accountItemId;
        int oldKey;
        String accountName;

        int sort = 1;
        while (cCredit.moveToNext()) {
            String accountItemIdSort = String.valueOf(cCredit.getInt(2));
            Cursor cCredit1 = db_from.query("creditItems", new String[]{"name"}, "_id=?", new String[]{accountItemIdSort}, null, null, null);

            accountName = "";
            while (cCredit1.moveToNext()) accountName = cCredit1.getString(0);
            cCredit1.close();

            oldKey = cCredit.getInt(2);
            // Credit item ids up to 13 keep a derived item UUID; higher ones give null.
            accountItemId = (oldKey > 13)? null: fromIntId(oldKey);

            BigDecimal amount = BigDecimal.valueOf(cCredit.getDouble(6)).setScale(2, RoundingMode.HALF_EVEN);

            ins = new Credit(fromIntId(cCredit.getInt(0)),
                    accountName,
                    fromIntId(cCredit.getInt(1)),
                    accountItemId,
                    cCredit.getInt(4), // currencyId
                    cCredit.getInt(3), // iconId
                    amount, sort++);

            String delDate = cCredit.getString(7);

            repository.insCredit(ins);

            if(delDate != null) {
                ins.setActiveBy(Date.valueOf(delDate).firstDayOfMonth());
                ins.setHiddenStatus("D");
                repository.updCredit(ins);
            }
        }
        cCredit.close();
    }

    private void copyDebtorsFrom271(SQLiteDatabase db_from, IRepository repository) {
        // Дебиторы

        Cursor cDebt = db_from.query("debtors", new String[]{"_id", "ownerId", "itemId", "iconId", "curId", "debtAmount", "delete_date"}, null, null, null, null, null);
        Debtor ins;
        String accountName;

        int sort = 1;
        while (cDebt.moveToNext()) {
            String accountItemIdSort = String.valueOf(cDebt.getInt(2));
            Cursor cDebt1 = db_from.query("debtorItems", new String[]{"name"}, "_id=?", new String[]{accountItemIdSort}, null, null, null);

            accountName = "";
            while (cDebt1.moveToNext()) accountName = cDebt1.getString(0);
            cDebt1.close();

            BigDecimal amount = BigDecimal.valueOf(cDebt.getDouble(5)).setScale(2, RoundingMode.HALF_EVEN);

            // Debtors carry no item id: the old item's name becomes the debtor name, and the
            // following text argument is empty.
            ins = new Debtor(fromIntId(cDebt.getInt(0)),
                    accountName, "",
                    fromIntId(cDebt.getInt(1)),
                    cDebt.getInt(4), // currencyId
                    amount, sort++);

            String delDate = cDebt.getString(6);

            repository.insDebtor(ins);

            if(delDate != null) {
                ins.setActiveBy(Date.valueOf(delDate).firstDayOfMonth());
                ins.setHiddenStatus("D");
                repository.updDebtor(ins);
            }
        }
        cDebt.close();
    }

    private void copyCostsFrom271(SQLiteDatabase db_from, IRepository repository) {
        int oldKey;

        // Разделы затрат
        CostGroup group;

        // Grouped by groupId, so each non-negative group yields one CostGroup even when many costs
        // share it. Group -1 is left out here and mapped to CostHelper.NOGROUP_ID below.
        Cursor cCost = db_from.query("costs", new String[]{"groupId"}, "groupId>=0", null, "groupId", null, null);
        while (cCost.moveToNext()) {
            oldKey = cCost.getInt(0);

            String accountItemIdSort = String.valueOf(oldKey);
            Cursor cGroupSub = db_from.query("costGroupItems", new String[]{"name", "iconId", "sort1"}, "_id=?", new String[]{accountItemIdSort}, null, null, null);

            String costName = "";
            int iconId = 0, sort = 0;
            while (cGroupSub.moveToNext()) {
                costName = cGroupSub.getString(0);
                iconId   = cGroupSub.getInt(1);
                sort     = cGroupSub.getInt(2);
                // Two high sort values from the old file are replaced by Const.ITEM_SORT1_MAX.
                if ((sort == Integer.MAX_VALUE) | (sort == 0x7ffffffe)) sort = Const.ITEM_SORT1_MAX;
            }
            cGroupSub.close();
            // The group id and, for old ids up to 16, the group item id are both derived from the
            // same old groupId.
            group = new CostGroup(fromIntId(oldKey),
                    costName,
                    (oldKey > 16)? null: fromIntId(oldKey),
                    iconId, sort);

            repository.insCostGroup(group);
        }
        cCost.close();

        // Подразделы затрат

        cCost = db_from.query("costs", new String[]{"groupId, itemId, curId"}, "itemId>=0", null, "groupId, itemId, curId", null, null);
        Cost costSub;
        // The cursor yields each distinct (groupId, itemId, curId) with itemId >= 0, so one Cost
        // is created per item, currency and group.
        while(cCost.moveToNext()){
            int groupId = cCost.getInt(0);
            int itemId = cCost.getInt(1);
            int curId = cCost.getInt(2);

            String accountItemIdSort = String.valueOf(itemId);

            Cursor cSub = db_from.query("costItems", new String[]{"name", "iconId", "sort1"}, "_id=?", new String[]{accountItemIdSort}, null, null, null);
            String costName = "";
            int iconId = 0, sort = 0;
            while (cSub.moveToNext()){
                costName = cSub.getString(0);
                iconId   = cSub.getInt(1);
                sort     = cSub.getInt(2);
                if((sort == Integer.MAX_VALUE) | (sort == 0x7ffffffe)) sort = Const.ITEM_SORT1_MAX;
            }
            cSub.close();

            // Идентификатор подраздела строится как itemId * 10 + curId.

            UUID costItemId;
            // Only item ids up to 126 keep a derived item UUID.
            costItemId = (itemId > 126)? null: fromIntId(itemId);
            // For example, itemId 7 and curId 3 give key 73 and the UUID ending in 000000000074.
            // Person costs below compute the same key, which links them to this Cost.
            costSub = new Cost(fromIntId(((itemId * 10) + curId)),
                    costName,
                    groupId == -1? CostHelper.NOGROUP_ID: fromIntId(groupId),
                    costItemId,
                    curId, iconId, sort);
            repository.insCost(costSub);
        }
        cCost.close();

        // Персональные затраты

        cCost = db_from.query("costs", new String[]{"_id, itemId, curId, ownerId, delete_date"}, null, null, null, null, null);
        PersonCost ins;
        while (cCost.moveToNext()) {
            oldKey = cCost.getInt(0);
            int itemId = cCost.getInt(1);
            int curId = cCost.getInt(2);
            int ownerId = cCost.getInt(3);

            // Записи с itemId=-1 не переносятся, связанные с ними транзакции и календари удаляются.
            if (itemId == -1){
                db_from.execSQL("delete from transactions where itemType=3 and itemId=" + oldKey);
                db_from.execSQL("delete from calendars where itemType=3 and itemId=" + oldKey);
                continue;
            }

            // Переносим заголовки персональных затрат

            ins = new PersonCost(fromIntId(oldKey),
                    fromIntId(((itemId * 10) + curId)),
                    null,
                    fromIntId(ownerId), 0);

            // The person cost keeps the old _id as its derived id, so transactions and calendars
            // that point at it map to the same UUID.
            repository.insPersonCost(ins);

            String delDate = cCost.getString(4);

            if(delDate != null) {
                ins.setActiveBy(Date.valueOf(delDate).firstDayOfMonth());
                ins.setHiddenStatus("D");
                repository.updPersonCost(ins);
            }
        }
        cCost.close();

    }

    private void copyTransactionsFrom271(SQLiteDatabase db_from, IRepository repository) {
        int itemType, itemId, direction, curIn, curOut, oldAccountId;
        UUID newAccountId, transactItemId;


        Cursor cTransaction = db_from.query("transactions", new String[]{"date", "accountId", "itemType", "itemId", "direction", "curIdIn", "amountIn", "curIdOut", "amountOut", "amountDefault", "comment"}, null, null, null, null, null);
        // The try-finally closes this cursor even if an insert throws; the exception still
        // propagates to from271do.
        try {
        while (cTransaction.moveToNext()) {
            final Date trnDate = Date.valueOf(cTransaction.getString(0));
            oldAccountId = cTransaction.getInt(1);
            newAccountId = fromIntId(oldAccountId);
            itemType = cTransaction.getInt(2);
            itemId = cTransaction.getInt(3);
            direction = cTransaction.getInt(4);
            curIn = cTransaction.getInt(5);
            curOut = cTransaction.getInt(7);
            BigDecimal amountIn = BigDecimal.valueOf(cTransaction.getDouble(6)).setScale(2, RoundingMode.HALF_EVEN);
            BigDecimal amountOut = BigDecimal.valueOf(cTransaction.getDouble(8)).setScale(2, RoundingMode.HALF_EVEN);
            BigDecimal amountDef = BigDecimal.valueOf(cTransaction.getDouble(9)).setScale(2, RoundingMode.HALF_EVEN);

            String comment = cTransaction.getString(10);

            // The item id is derived with fromIntId whatever the itemType is, so it matches the
            // UUID created from that old key in the target table. itemType distinguishes targets
            // whose derived UUIDs are equal.
            transactItemId = fromIntId(itemId);

            final Transaction transact;
            // A null id is passed, and the creation time is then set from the transaction date in
            // milliseconds.
            transact = new Transaction(
                    null,
                    trnDate,
                    newAccountId,
                    itemType,
                    transactItemId,
                    direction, curIn, curOut, amountIn, amountOut, amountDef);

            transact.setCreated(trnDate.toJavaDate().getTime());
            transact.setComment(comment);

            repository.addTransaction(transact);
        }
        } finally {
            cTransaction.close();
        }

        // трансактионы умолчаний...

        cTransaction = db_from.query("transactionDefault", new String[]{"accountId", "itemType", "itemId", "direction"}, null, null, null, null, null);
        while (cTransaction.moveToNext()) {
            oldAccountId = cTransaction.getInt(0);

            // Old account id -100 becomes a null account; every other id is derived.
            newAccountId = (oldAccountId == -100)? null: fromIntId(oldAccountId);

            itemType = cTransaction.getInt(1);
            itemId = cTransaction.getInt(2);
            direction = cTransaction.getInt(3);
            // The old default rows have no amount column, so zero is stored.
            BigDecimal amount = BigDecimal.ZERO;

            transactItemId = fromIntId(itemId);

            TransactionParameter transfer = new TransactionParameter(
                    null,
                    itemType, transactItemId, direction, newAccountId, amount);

            repository.addTransactionDefaultAccount(transfer);
        }
        cTransaction.close();
    }

    private void copyCalendarsFrom271(SQLiteDatabase db_from, IRepository repository) {
        // Календарь

        Cursor cJournal = db_from.query("calendars", new String[]{"_id", "itemType", "itemId", "calendarType", "startDate", "repeats", "endDate", "curId", "amount", "complete", "complete_date", "description", "week_repeat", "month_repeat", "period", "onlyWorkDays", "year_repeat_month", "year_repeat_day"}, null, null, null, null, null);
        while (cJournal.moveToNext()) {
            Calendar cal = new Calendar();
            // Calendar ids are derived from the old _id, which matches the calendarId mapping used
            // for events below.
            cal.setId(fromIntId(cJournal.getInt(0)));
            cal.setItemType(cJournal.getInt(1));
            cal.setItemId(fromIntId(cJournal.getInt(2)));
            cal.setCalendarType(cJournal.getInt(3));
            cal.setStartDate(Date.valueOf(cJournal.getString(4)));
            cal.setRepeats(cJournal.getInt(5));
            cal.setEndDate(Date.valueOf(cJournal.getString(6)));
            cal.setCurId(cJournal.getInt(7));
            cal.setAmount(BigDecimal.valueOf(cJournal.getDouble(8)).setScale(2, RoundingMode.HALF_EVEN));
            cal.setComplete(cJournal.getString(9));
            cal.setCompleteDate(Date.valueOf(cJournal.getString(10)));
            cal.setDescription(cJournal.getString(11));

            // Параметры повторов переносятся из отдельных столбцов старой таблицы.
            cal.setDatabaseRepeatsValue(
                    cJournal.getString(12),
                    cJournal.getString(13),
                    cJournal.getInt(14),
                    cJournal.getString(15),
                    cJournal.getString(16),
                    cJournal.getInt(17));

            // The repeat settings read from the separate old columns are stored together with the
            // other fields.
            repository.insCalendar(cal);
        }
        cJournal.close();

        // Календарь событий

        Cursor cEvent = db_from.query("events", new String[]{"itemType", "itemId", "calendarId", "date", "amount", "curId", "amountDefault", "visible"}, null, null, null, null, null);

        while (cEvent.moveToNext()) {
            // Events get a null id. curId (column 5) is passed before the amount (column 4) to
            // follow the constructor's order, and both amounts use two places with half-even
            // rounding.
            repository.addEvent(new Event(null,
                    cEvent.getInt(0), fromIntId(cEvent.getInt(1)),
                    fromIntId(cEvent.getInt(2)),
                    Date.valueOf(cEvent.getString(3)),
                    cEvent.getInt(5),
                    BigDecimal.valueOf(cEvent.getDouble(4)).setScale(2, RoundingMode.HALF_EVEN), // amount
                    BigDecimal.valueOf(cEvent.getDouble(6)).setScale(2, RoundingMode.HALF_EVEN),
                    null, 0,
                    cEvent.getString(7)));
        }
        cEvent.close();
    }
}
