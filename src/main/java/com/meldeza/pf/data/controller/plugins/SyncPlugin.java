/*
 * Builds the full-snapshot request for the utilCollectUserData call from the local repository.
 * Eleven getFull…List methods each run the inherited breakIfMainThread check and then ask the
 * repository for the update entries of one item type, always passing 0L.
 * genUserDataCollectionRequest calls all eleven in a fixed sequence. It converts each entry's item
 * through its SyncUtility converter, adds the entry's create, update and delete stamps via
 * insUpdStampInfo, and nests the resulting arrays under one data object. Every getter, and so
 * every request build, goes through breakIfMainThread before touching the repository.
 */
package com.meldeza.pf.data.controller.plugins;

import com.meldeza.common.db.UpdItemEntry;
import com.meldeza.pf.app.AccountBalance;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.bank.BankSmsEntry;
import com.meldeza.pf.app.calendar.Event;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.SyncUtility;
import com.meldeza.pf.data.repository.WrongDatabaseVersionException;
import com.meldeza.sws.common.Request;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own; all data comes through mContentControllerParams from the base class,
 * and each of the three constructors forwards to the AbsPlugin constructor taking the same
 * argument.
 */
public class SyncPlugin extends AbsPlugin {
    public SyncPlugin(ContentControllerParams contentControllerParams) {
        super(contentControllerParams);
    }

    public SyncPlugin(MainContentController mainContentController) {
        super(mainContentController);
    }

    public SyncPlugin(AbsPlugin plugin) {
        super(plugin);
    }

    /**
     * Each getFull…List method below has this same two-step shape and differs only in the
     * repository query and item type, so keep the check order and the 0L argument consistent when
     * adding another.
     */
    public List<UpdItemEntry<Person>> getFullPersonList() {
        breakIfMainThread();
        return mContentControllerParams.getRepository().getPersonNeedUpdEntryList(0L);
    }

    public List<UpdItemEntry<Transaction>> getFullTransactionList() {
        breakIfMainThread();
        return mContentControllerParams.getRepository().getTranNeedUpdEntryList(0L);
    }

    public List<UpdItemEntry<BankSmsEntry>> getFullBankSmsList() {
        breakIfMainThread();
        return mContentControllerParams.getRepository().getBankSmsNeedUpdEntryList(0L);
    }

    public List<UpdItemEntry<CostGroup>> getFullCostGroupList() {
        breakIfMainThread();
        return mContentControllerParams.getRepository().getCostGroupNeedUpdEntryList(0L);
    }

    public List<UpdItemEntry<Cost>> getFullCostList() {
        breakIfMainThread();
        return mContentControllerParams.getRepository().getCostNeedUpdEntryList(0L);
    }

    public List<UpdItemEntry<AccountBalance>> getFullAccountBalanceList() {
        breakIfMainThread();
        return mContentControllerParams.getRepository().getAccountBalanceNeedUpdEntryList(0L);
    }

    public List<UpdItemEntry<Account>> getFullAccountList() {
        breakIfMainThread();
        // Accounts come from the person-account query, matching the person_accounts key they are
        // serialized under in genUserDataCollectionRequest.
        return mContentControllerParams.getRepository().getPersonAccountNeedUpdEntryList(0L);
    }

    public List<UpdItemEntry<Income>> getFullIncomeList() {
        breakIfMainThread();
        return mContentControllerParams.getRepository().getPersonIncomeNeedUpdEntryList(0L);
    }

    public List<UpdItemEntry<PersonCost>> getFullPersonCostList() {
        breakIfMainThread();
        return mContentControllerParams.getRepository().getPersonCostNeedUpdEntryList(0L);
    }

    public List<UpdItemEntry<Credit>> getFullPersonCreditList() {
        breakIfMainThread();
        return mContentControllerParams.getRepository().getPersonCreditNeedUpdEntryList(0L);
    }

    public List<UpdItemEntry<Event>> getFullCalendarEventList() {
        breakIfMainThread();
        return mContentControllerParams.getRepository().getCalendarEventNeedUpdEntryList(0L);
    }

    /**
     * Copies the three stamps from the entry wrapper onto the already converted item JSON.
     * org.json put replaces an existing key of the same name, so any create_stamp, update_stamp or
     * delete_stamp written by a converter is overwritten here with the entry's values.
     */
    private void insUpdStampInfo(JSONObject jsonObject, UpdItemEntry<?> updItemEntry) throws Exception {
        jsonObject.put("create_stamp", updItemEntry.getCreateStamp());
        jsonObject.put("update_stamp", updItemEntry.getUpdateStamp());
        jsonObject.put("delete_stamp", updItemEntry.getDeleteStamp());
    }

    public Request genUserDataCollectionRequest() throws Exception {
        // Repositories reporting a version below 5 are rejected before any data is read or a
        // request object exists, so callers get the exception rather than a partial request.
        if (mContentControllerParams.getRepository().getVersion() < 5) {
            //FIXME - completely wrong situation.
            throw new WrongDatabaseVersionException();
        }

        // Top-level parameters identify the user and carry the default currency; all item data
        // goes into the single nested data object attached at the end.
        Request request = new Request("utilCollectUserData");
        request.addRequestParameter("userId", mContentControllerParams.getUserUid());
        request.addRequestParameter("database_version", 4);
        request.addRequestParameter("default_currency", mContentControllerParams.getDefaultCurrency());
        // dataJson collects one array per item type under snake_case keys. An empty list still
        // puts its key with an empty array, so every successful build contains all eleven keys.
        JSONObject dataJson = new JSONObject();
        // TODO - replace this mess with generics...

        {
            // Each block below follows one pattern: load the full list, convert each item with its
            // SyncUtility converter, add the stamps, append. For example, two person entries give
            // a two-element persons array, each object holding the converter's fields plus the
            // three stamps.
            List<UpdItemEntry<Person>> persons = getFullPersonList();
            JSONArray jsonArray = new JSONArray();
            for (UpdItemEntry<Person> person : persons) {
                JSONObject personJson = SyncUtility.personToJson(person.getItem());
                insUpdStampInfo(personJson, person);
                jsonArray.put(personJson);
            }
            dataJson.put("persons", jsonArray);
        }

        {
            List<UpdItemEntry<Transaction>> transactions = getFullTransactionList();
            JSONArray jsonArray = new JSONArray();
            for (UpdItemEntry<Transaction> transaction : transactions) {
                JSONObject jsonObject = SyncUtility.tranToJson(transaction.getItem());
                insUpdStampInfo(jsonObject, transaction);
                jsonArray.put(jsonObject);
            }
            dataJson.put("transactions", jsonArray);
        }

        {
            // Calendar events are handled third, but dataJson is keyed by name, so the block order
            // only sets the sequence of repository reads and conversions.
            List<UpdItemEntry<Event>> events = getFullCalendarEventList();
            JSONArray jsonArray = new JSONArray();
            for (UpdItemEntry<Event> event : events) {
                JSONObject jsonObject = SyncUtility.calendarEventToJson(event.getItem());
                insUpdStampInfo(jsonObject, event);
                jsonArray.put(jsonObject);
            }
            dataJson.put("calendar_events", jsonArray);
        }

        {
            List<UpdItemEntry<BankSmsEntry>> bankSmsEntries = getFullBankSmsList();
            JSONArray jsonArray = new JSONArray();
            for (UpdItemEntry<BankSmsEntry> bankSmsEntry : bankSmsEntries) {
                JSONObject jsonObject = SyncUtility.bankSmsToJson(bankSmsEntry.getItem());
                insUpdStampInfo(jsonObject, bankSmsEntry);
                jsonArray.put(jsonObject);
            }
            dataJson.put("bank_sms", jsonArray);
        }

        {
            List<UpdItemEntry<CostGroup>> costGroups = getFullCostGroupList();
            JSONArray jsonArray = new JSONArray();
            for (UpdItemEntry<CostGroup> costGroup : costGroups) {
                JSONObject jsonObject = SyncUtility.costGroupToJson(costGroup.getItem());
                insUpdStampInfo(jsonObject, costGroup);
                jsonArray.put(jsonObject);
            }
            dataJson.put("cost_groups", jsonArray);
        }

        {
            List<UpdItemEntry<Cost>> costs = getFullCostList();
            JSONArray jsonArray = new JSONArray();
            for (UpdItemEntry<Cost> cost : costs) {
                JSONObject jsonObject = SyncUtility.costToJson(cost.getItem());
                insUpdStampInfo(jsonObject, cost);
                jsonArray.put(jsonObject);
            }
            dataJson.put("costs", jsonArray);
        }

        {
            List<UpdItemEntry<AccountBalance>> accountBalances = getFullAccountBalanceList();
            JSONArray jsonArray = new JSONArray();
            for (UpdItemEntry<AccountBalance> accountBalance : accountBalances) {
                JSONObject jsonObject = SyncUtility.accountBalanceToJson(accountBalance.getItem());
                insUpdStampInfo(jsonObject, accountBalance);
                jsonArray.put(jsonObject);
            }
            dataJson.put("account_balances", jsonArray);
        }

        {
            List<UpdItemEntry<Account>> accounts = getFullAccountList();
            JSONArray jsonArray = new JSONArray();
            for (UpdItemEntry<Account> account : accounts) {
                JSONObject jsonObject = SyncUtility.personAccountToJson(account.getItem());
                insUpdStampInfo(jsonObject, account);
                jsonArray.put(jsonObject);
            }
            dataJson.put("person_accounts", jsonArray);
        }

        {
            List<UpdItemEntry<Income>> incomes = getFullIncomeList();
            JSONArray jsonArray = new JSONArray();
            for (UpdItemEntry<Income> income : incomes) {
                JSONObject jsonObject = SyncUtility.personIncomeToJson(income.getItem());
                insUpdStampInfo(jsonObject, income);
                jsonArray.put(jsonObject);
            }
            dataJson.put("person_incomes", jsonArray);
        }

        {
            List<UpdItemEntry<PersonCost>> personCosts = getFullPersonCostList();
            JSONArray jsonArray = new JSONArray();
            for (UpdItemEntry<PersonCost> personCost : personCosts) {
                JSONObject jsonObject = SyncUtility.personCostToJson(personCost.getItem());
                insUpdStampInfo(jsonObject, personCost);
                jsonArray.put(jsonObject);
            }
            dataJson.put("person_costs", jsonArray);
        }

        {
            List<UpdItemEntry<Credit>> personCredits = getFullPersonCreditList();
            JSONArray jsonArray = new JSONArray();
            for (UpdItemEntry<Credit> personCredit : personCredits) {
                JSONObject jsonObject = SyncUtility.personCreditToJson(personCredit.getItem());
                insUpdStampInfo(jsonObject, personCredit);
                jsonArray.put(jsonObject);
            }
            dataJson.put("person_credits", jsonArray);
        }

        // The data object is attached only after all eleven sections finish; an exception from any
        // repository call, converter or put leaves the method before a request is returned.
        request.addRequestParameter("data", dataJson);
        // enable_log is sent on every request, with an empty string as its value.
        request.addRequestParameter("enable_log", "");
        return request;
    }
}
