/*
 * Turns the app's model objects into org.json JSONObjects with fixed key names, one static method
 * per entity type. Each method builds a new object, puts the entity id under "uuid", then copies
 * its fields. Nullable references go through ifNull, which turns them into their toString() text.
 * A missing value either becomes a default or yields null, and putting null removes the key. The
 * methods share no state and can be called in any order; the checked exception from put is passed
 * on through throws Exception.
 */
package com.meldeza.pf.data.controller;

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

import org.json.JSONObject;

public class SyncUtility {
    /**
     * Returns the value's toString() form, or null for a null value. Because org.json's put with a
     * null value removes the mapping, a null field passed through this ends up with no key in the
     * JSON at all.
     */
    private static String ifNull(Object data) {
        return data == null ? null : data.toString();
    }

    /**
     * Variant whose fallback keeps the key present. For example, a person with a null name gives
     * "name": "" instead of leaving out "name".
     */
    private static String ifNull(Object data, String defaultValue) {
        return data == null ? defaultValue : data.toString();
    }
    
    /**
     * Serializes a Person. Name and photo fall back to an empty string. activeBy becomes its
     * string form, and its key is left out when it is null.
     */
    public static JSONObject personToJson(Person person) throws Exception {
        JSONObject personObj = new JSONObject();
        personObj.put("uuid", person.getId());
            personObj.put("activeBy", ifNull(person.getActiveBy()));
            personObj.put("hidden", person.getHiddenStatus());
            personObj.put("roleId", person.getRoleId());
            // Name and photo use the two-argument ifNull, so these keys always appear in the
            // output even when the person has no value.
            personObj.put("name", ifNull(person.getName(), ""));
            personObj.put("photo", ifNull(person.getPhoto(), ""));
            personObj.put("color", person.getPersonColor());
            personObj.put("sort1", person.getSort1());
            return personObj;
    }

    /**
     * Serializes a Transaction. Amounts, ids and comment are stored as strings via ifNull, and
     * each key is left out when its value is null.
     */
    public static JSONObject tranToJson(Transaction tran) throws Exception {
        JSONObject tranObj = new JSONObject();
        tranObj.put("uuid", tran.getId());
        // The date is converted without ifNull, so a transaction with a null date throws
        // NullPointerException. A non-null date is therefore a precondition.
        tranObj.put("date", tran.getDate().toString());
            tranObj.put("accountId", ifNull(tran.getAccountId()));
            // parObjType is stored as returned. parObjId is its string form, and its key is
            // omitted when null.
            tranObj.put("parObjType", tran.getParObjType());
            tranObj.put("parObjId", ifNull(tran.getParObjId()));
            tranObj.put("direction", tran.getDirection());
            tranObj.put("curInId", tran.getCurInId());
            tranObj.put("curOutId", tran.getCurOutId());
            // The amounts go out as their toString() text rather than as JSON numbers.
            tranObj.put("amountIn", ifNull(tran.getAmountIn()));
            tranObj.put("amountOut", ifNull(tran.getAmountOut()));
            tranObj.put("amountDefault", ifNull(tran.getAmountDefault()));
            tranObj.put("comment", ifNull(tran.getComment()));
            // The key "docId" carries the value of getFinDocumentId.
            tranObj.put("docId", ifNull(tran.getFinDocumentId()));
            tranObj.put("tranType", ifNull(tran.getTranType()));
            return tranObj;
    }

    /**
     * Serializes a calendar Event. The date is required, because it is converted with toString()
     * directly, while calendarId, itemId, amounts and visible are optional.
     */
    public static JSONObject calendarEventToJson(Event event) throws Exception {
        JSONObject calendarEventObj = new JSONObject();
        calendarEventObj.put("uuid", event.getId());
            calendarEventObj.put("calendarId", ifNull(event.getCalendarId()));
            calendarEventObj.put("date", event.getDate().toString());
            calendarEventObj.put("itemType", event.getItemType());
            calendarEventObj.put("itemId", ifNull(event.getItemId()));
            calendarEventObj.put("curId", event.getCurId());
            // The key "amount" holds getAmountEvent's value.
            calendarEventObj.put("amount", ifNull(event.getAmountEvent()));
            calendarEventObj.put("amountDefault", ifNull(event.getAmountDefault()));
            calendarEventObj.put("visible", ifNull(event.getVisible()));
            return calendarEventObj;
    }

    /**
     * Serializes a BankSmsEntry. messageId, timestamp, status, operation and archived are stored
     * as returned, and text falls back to an empty string.
     */
    public static JSONObject bankSmsToJson(BankSmsEntry bankSms) throws Exception {
        JSONObject bankSmsObj = new JSONObject();
        bankSmsObj.put("uuid", bankSms.getId());
            bankSmsObj.put("messageId", bankSms.getMessageId());
            bankSmsObj.put("sender", ifNull(bankSms.getSender()));
            bankSmsObj.put("senderId", ifNull(bankSms.getSenderId()));
            bankSmsObj.put("timestamp", bankSms.getTimestamp());
            // Text uses the default form, so the "text" key is always present.
            bankSmsObj.put("text", ifNull(bankSms.getText(), ""));
            bankSmsObj.put("status", bankSms.getStatus());
            bankSmsObj.put("documentId", ifNull(bankSms.getDocumentId()));
            bankSmsObj.put("operation", bankSms.getOperation());
            bankSmsObj.put("archived", bankSms.getArchived());
            return bankSmsObj;
    }

    /**
     * Serializes a CostGroup. groupElementId and activeBy are stored as strings, and their keys
     * are omitted when null; name defaults to an empty string.
     */
    public static JSONObject costGroupToJson(CostGroup costGroup) throws Exception {
        JSONObject costGroupObj = new JSONObject();
        costGroupObj.put("uuid", costGroup.getId());
            costGroupObj.put("activeBy", ifNull(costGroup.getActiveBy()));
            costGroupObj.put("hidden", costGroup.getHiddenStatus());
            costGroupObj.put("name", ifNull(costGroup.getName(), ""));
            costGroupObj.put("groupElementId", ifNull(costGroup.getGroupElementId()));
            costGroupObj.put("iconId", costGroup.getIconId());
            costGroupObj.put("sort1", costGroup.getSort1());
            return costGroupObj;
    }

    /**
     * Serializes a Cost. It has the same shared fields as the group, plus costGroupId, elementId
     * and curId.
     */
    public static JSONObject costToJson(Cost cost) throws Exception {
        JSONObject costObj = new JSONObject();
        costObj.put("uuid", cost.getId());
            costObj.put("activeBy", ifNull(cost.getActiveBy()));
            costObj.put("hidden", cost.getHiddenStatus());
            costObj.put("name", ifNull(cost.getName(), ""));
            costObj.put("costGroupId", ifNull(cost.getCostGroupId()));
            costObj.put("elementId", ifNull(cost.getElementId()));
            costObj.put("curId", cost.getCurId());
            costObj.put("iconId", cost.getIconId());
            costObj.put("sort1", cost.getSort1());
            return costObj;
    }

    /**
     * Serializes an AccountBalance. Its fields are id, date, accountId, curId, amount and type.
     */
    public static JSONObject accountBalanceToJson(AccountBalance accountBalance) throws Exception {
        JSONObject accountBalanceObj = new JSONObject();
        accountBalanceObj.put("uuid", accountBalance.getId());
            // Unlike the transaction and event dates, this date goes through ifNull, so a null
            // balance date drops the "date" key instead of throwing.
            accountBalanceObj.put("date", ifNull(accountBalance.getDate()));
            accountBalanceObj.put("accountId", ifNull(accountBalance.getAccountId()));
            accountBalanceObj.put("curId", accountBalance.getCurId());
            accountBalanceObj.put("amount", ifNull(accountBalance.getAmount()));
            accountBalanceObj.put("type", ifNull(accountBalance.getType()));
            return accountBalanceObj;
    }

    /**
     * Serializes an Account, including the credit limit and the two boolean flags. bankName and
     * description default to an empty string, so those keys are always present.
     */
    public static JSONObject personAccountToJson(Account account) throws Exception {
        JSONObject personAccountObj = new JSONObject();
        personAccountObj.put("uuid", account.getId());
            personAccountObj.put("activeBy", ifNull(account.getActiveBy()));
            personAccountObj.put("hidden", account.getHiddenStatus());
            personAccountObj.put("name", ifNull(account.getName(), ""));
            personAccountObj.put("ownerId", ifNull(account.getOwnerId()));
            personAccountObj.put("accountTypeId", ifNull(account.getAccountTypeId()));
            personAccountObj.put("curId", account.getCurId());
            personAccountObj.put("iconId", account.getIconId());
            // The credit limit is written as text and left out when null. The two flags after it
            // are stored as returned booleans.
            personAccountObj.put("creditLimit", ifNull(account.getCreditLimit()));
            personAccountObj.put("showWithCreditLimit", account.isShowWithCreditLimit());
            personAccountObj.put("includeToBalance", account.isIncludeToBalance());
            personAccountObj.put("sort1", account.getSort1());
            personAccountObj.put("bankName", ifNull(account.getBankName(), ""));
            personAccountObj.put("description", ifNull(account.getDescription(), ""));
            return personAccountObj;
    }

    /**
     * Serializes an Income with the owner, element, currency, icon and sort fields. Name defaults
     * to an empty string.
     */
    public static JSONObject personIncomeToJson(Income income) throws Exception {
        JSONObject personIncomeObj = new JSONObject();
        personIncomeObj.put("uuid", income.getId());
            personIncomeObj.put("activeBy", ifNull(income.getActiveBy()));
            personIncomeObj.put("hidden", income.getHiddenStatus());
            personIncomeObj.put("name", ifNull(income.getName(), ""));
            personIncomeObj.put("ownerId", ifNull(income.getOwnerId()));
            personIncomeObj.put("elementId", ifNull(income.getElementId()));
            personIncomeObj.put("curId", income.getCurId());
            personIncomeObj.put("iconId", income.getIconId());
            personIncomeObj.put("sort1", income.getSort1());
            return personIncomeObj;
    }

    /**
     * Serializes a PersonCost. Its output has no name, icon or sort keys, only the link from owner
     * to cost plus the active and hidden state.
     */
    public static JSONObject personCostToJson(PersonCost personCost) throws Exception {
        JSONObject personCostObj = new JSONObject();
        personCostObj.put("uuid", personCost.getId());
            personCostObj.put("activeBy", ifNull(personCost.getActiveBy()));
            personCostObj.put("hidden", personCost.getHiddenStatus());
            personCostObj.put("ownerId", ifNull(personCost.getOwnerId()));
            personCostObj.put("costId", ifNull(personCost.getCostId()));
            return personCostObj;
    }

    /**
     * Serializes a Credit. It has the same layout as an income, plus the credit amount.
     */
    public static JSONObject personCreditToJson(Credit credit) throws Exception {
        JSONObject personCreditObj = new JSONObject();
        personCreditObj.put("uuid", credit.getId());
            personCreditObj.put("activeBy", ifNull(credit.getActiveBy()));
            personCreditObj.put("hidden", credit.getHiddenStatus());
            personCreditObj.put("name", ifNull(credit.getName(), ""));
            personCreditObj.put("ownerId", ifNull(credit.getOwnerId()));
            personCreditObj.put("elementId", ifNull(credit.getElementId()));
            personCreditObj.put("curId", credit.getCurId());
            personCreditObj.put("iconId", credit.getIconId());
            personCreditObj.put("sort1", credit.getSort1());
            // The credit amount is written as its toString() text, and the key is omitted when the
            // amount is null.
            personCreditObj.put("creditAmount", ifNull(credit.getCreditAmount()));
            return personCreditObj;
    }
}
