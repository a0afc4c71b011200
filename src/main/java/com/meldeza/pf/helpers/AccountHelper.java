/*
 * Holds the app-wide catalogue of account types and account icons, and builds default accounts for
 * a person. init must run once with a Context. It reads the account types from parallel resource
 * arrays and fills the icon table, and the getters read those two structures, so calling them
 * before init fails on a null field. Icons are grouped for display lazily on the first request,
 * and that grouping is then cached. The generate methods look up the pocket and card types by
 * fixed ID and turn each into an Account for the person's ID and currency, choosing a variant by
 * the person's role.
 */
package com.meldeza.pf.helpers;

import android.content.Context;
import android.util.SparseArray;

import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.AccountType;
import com.meldeza.pf.app.Group;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.FinanceItemIcon;
import com.meldeza.pf.app.finance.IconColorGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AccountHelper {

    /**
     * These fixed type IDs are compared as strings against AccountType.getId().toString().
     * UUID.toString yields lowercase hex, and these constants match because they hold only digits
     * and dashes.
     */
    public static final String ID_POCKET = "00000000-0000-0000-0000-000000000001";
    public static final String ID_BANK_ACCOUNT = "00000000-0000-0000-0000-000000000008";
    public static final String ID_VKLAD = "00000000-0000-0000-0000-000000000007";
    public static final String ID_DEPOSIT = "00000000-0000-0000-0000-000000000006";
    public static final String ID_CARD = "00000000-0000-0000-0000-000000000002";
    public static final String ID_E_MONEY = "00000000-0000-0000-0000-000000000011";
    public static final String ID_COR_ACCOUNT = "00000000-0000-0000-0000-000000000404";
    /**
     * Parsed once so that isCorAccount can compare UUIDs with equals instead of formatting each ID
     * as a string.
     */
    public static final UUID COR_ACCOUNT_UUID = UUID.fromString(ID_COR_ACCOUNT);

    /**
     * Icon table keyed by icon ID, where each key equals the ID stored inside its FinanceItemIcon.
     * It is filled by initIcons and is null until init runs.
     */
    private SparseArray<FinanceItemIcon> mIcons;

    /**
     * Cache for getIconsByGroup. It is null until the first call and is then returned as is.
     */
    private Map<Group, List<FinanceItemIcon>> mIconsByGroupMap;

    private static volatile AccountHelper instance;

    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to other
     * threads. The second null check inside the lock stops two threads that both saw null from
     * creating two instances.
     */
    public static AccountHelper getInstance() {
        if (instance == null) {
            synchronized (AccountHelper.class) {
                if (instance == null) {
                    instance = new AccountHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before any getter that reads account types or icons. A second call rebuilds both
     * tables.
     */
    public void init(Context context) {
        initAccountTypes(context);
        initIcons();
    }

    private AccountHelper() { }

    private List<AccountType> accountTypes;
    /**
     * Reads five resource arrays indexed in parallel, so entry i of each describes one type. The
     * UUID array's length drives the loop, so any shorter array throws
     * ArrayIndexOutOfBoundsException. A malformed UUID string throws IllegalArgumentException from
     * UUID.fromString.
     */
    private void initAccountTypes(Context context) {
        String[] rawUuids = context.getResources().getStringArray(R.array.default_account_types_uuid);
        String[] rawNames = context.getResources().getStringArray(R.array.default_account_types_name);
        int[] rawIcons = context.getResources().getIntArray(R.array.default_account_types_icon);
        int[] rawSorts = context.getResources().getIntArray(R.array.default_account_types_sort1);
        String[] descriptions = context.getResources().getStringArray(R.array.default_account_types_descriptions);

        accountTypes = new ArrayList<>();
        for (int i = 0, size = rawUuids.length; i < size; i++) {
            AccountType acType = new AccountType(UUID.fromString(rawUuids[i]), rawNames[i], rawIcons[i], rawSorts[i], descriptions[i]);
            accountTypes.add(acType);
        }
    }


    /**
     * Icon IDs run from 0 to 29 with no gaps. The ID passed to FinanceItemIcon repeats the key, so
     * an icon reports the same ID however it was found.
     */
    private void initIcons() {
        mIcons = new SparseArray<>();

        mIcons.put(0, new FinanceItemIcon(0, R.drawable.icon_account_wallet_unpressed, IconColorGroup.BLUE));
        mIcons.put(1, new FinanceItemIcon(1, R.drawable.icon_account_visa_b_unpressed, IconColorGroup.BLUE));
        mIcons.put(2, new FinanceItemIcon(2, R.drawable.icon_account_cash_unpressed, IconColorGroup.GREEN));
        mIcons.put(3, new FinanceItemIcon(3, R.drawable.icon_account_safe_unpressed, IconColorGroup.GREEN));
        mIcons.put(4, new FinanceItemIcon(4, R.drawable.icon_account_deposit_box_unpressed, IconColorGroup.RED));
        mIcons.put(5, new FinanceItemIcon(5, R.drawable.icon_account_deposit_02_unpressed, IconColorGroup.YELLOW));
        mIcons.put(6, new FinanceItemIcon(6, R.drawable.icon_account_deposit_01_unpressed, IconColorGroup.BLUE));
        mIcons.put(7, new FinanceItemIcon(7, R.drawable.icon_account_bank_unpressed, IconColorGroup.YELLOW));
        mIcons.put(8, new FinanceItemIcon(8, R.drawable.icon_account_checks_unpressed, IconColorGroup.VIOLET));
        mIcons.put(9, new FinanceItemIcon(9, R.drawable.icon_account_saving_unpressed, IconColorGroup.YELLOW));
        mIcons.put(10, new FinanceItemIcon(10, R.drawable.icon_account_ewallet_unpressed, IconColorGroup.GREEN));
        mIcons.put(11, new FinanceItemIcon(11, R.drawable.icon_account_visa_g_unpressed, IconColorGroup.GREEN));
        mIcons.put(12, new FinanceItemIcon(12, R.drawable.icon_account_visa_y_unpressed, IconColorGroup.YELLOW));
        mIcons.put(13, new FinanceItemIcon(13, R.drawable.icon_account_visa_r_unpressed, IconColorGroup.RED));
        mIcons.put(14, new FinanceItemIcon(14, R.drawable.icon_account_mcard_b_unpressed, IconColorGroup.BLUE));
        mIcons.put(15, new FinanceItemIcon(15, R.drawable.icon_account_mcard_g_unpressed, IconColorGroup.GREEN));
        mIcons.put(16, new FinanceItemIcon(16, R.drawable.icon_account_mcard_y_unpressed, IconColorGroup.YELLOW));
        mIcons.put(17, new FinanceItemIcon(17, R.drawable.icon_account_mcard_r_unpressed, IconColorGroup.RED));
        mIcons.put(18, new FinanceItemIcon(18, R.drawable.icon_account_maestro_b_unpressed, IconColorGroup.BLUE));
        mIcons.put(19, new FinanceItemIcon(19, R.drawable.icon_account_maestro_g_unpressed, IconColorGroup.GREEN));
        mIcons.put(20, new FinanceItemIcon(20, R.drawable.icon_account_maestro_y_unpressed, IconColorGroup.YELLOW));
        mIcons.put(21, new FinanceItemIcon(21, R.drawable.icon_account_maestro_r_unpressed, IconColorGroup.RED));
        mIcons.put(22, new FinanceItemIcon(22, R.drawable.icon_account_wallet2_unpressed, IconColorGroup.YELLOW));
        mIcons.put(23, new FinanceItemIcon(23, R.drawable.icon_account_correction_unpressed, IconColorGroup.YELLOW));

        mIcons.put(24, new FinanceItemIcon(24, R.drawable.icon_account_bank_roket_unpressed, IconColorGroup.YELLOW));
        mIcons.put(25, new FinanceItemIcon(25, R.drawable.icon_account_bank_chelinvest_unpressed, IconColorGroup.YELLOW));
        mIcons.put(26, new FinanceItemIcon(26, R.drawable.icon_account_bank_sber_g_unpressed, IconColorGroup.GREEN));
        mIcons.put(27, new FinanceItemIcon(27, R.drawable.icon_account_bank_sber_y_unpressed, IconColorGroup.YELLOW));

        mIcons.put(28, new FinanceItemIcon(28, R.drawable.icon_account_trash_y_unpressed, IconColorGroup.YELLOW));
        mIcons.put(29, new FinanceItemIcon(29, R.drawable.icon_account_bank_roket_g_unpressed, IconColorGroup.GREEN));
    }

    /**
     * SparseArray keeps its keys sorted, so valueAt walks them in ascending ID order and the
     * result runs from icon 0 to icon 29. A new list is built on each call.
     */
    public List<FinanceItemIcon> getIcons() {
        List<FinanceItemIcon> resultList = new ArrayList<>(mIcons.size());

        for (int i = 0, size = mIcons.size(); i < size; i++) {
            resultList.add(mIcons.valueAt(i));
        }
        return resultList;
    }

    /**
     * Builds five groups with IDs 1 to 5 whose names come from string resources. The names stay in
     * the language active at the first call for as long as the map is cached. The same map object
     * is returned every time, so changes a caller makes to it persist. It is a HashMap, so
     * iterating its groups gives no set order, while each list keeps the order written here. Icon
     * 23 is placed in no group and is reachable only through getIcons or getIconById.
     */
    public Map<Group, List<FinanceItemIcon>> getIconsByGroup() {
        if (mIconsByGroupMap != null) {
            return mIconsByGroupMap;
        }
        mIconsByGroupMap = new HashMap<>();

        Group cashGroup = new Group(1, App.getInstance().getString(R.string.account_icon_group_pocket));
        List<FinanceItemIcon> cashList = new ArrayList<>();
        // List order is what callers see, so cash icons come out as 0, 22, 2, 9 rather than by ID.
        cashList.add(mIcons.get(0));
        cashList.add(mIcons.get(22));
        cashList.add(mIcons.get(2));
        cashList.add(mIcons.get(9));

        mIconsByGroupMap.put(cashGroup, cashList);

        Group visaGroup = new Group(2, App.getInstance().getString(R.string.account_icon_group_visa));
        List<FinanceItemIcon> visaList = new ArrayList<>();
        visaList.add(mIcons.get(1));
        visaList.add(mIcons.get(11));
        visaList.add(mIcons.get(12));
        visaList.add(mIcons.get(13));

        mIconsByGroupMap.put(visaGroup, visaList);

        Group masterCardGroup = new Group(3, App.getInstance().getString(R.string.account_icon_group_mc));
        List<FinanceItemIcon> masterCardList = new ArrayList<>();
        masterCardList.add(mIcons.get(14));
        masterCardList.add(mIcons.get(15));
        masterCardList.add(mIcons.get(16));
        masterCardList.add(mIcons.get(17));

        mIconsByGroupMap.put(masterCardGroup, masterCardList);

        Group maestroGroup = new Group(4, App.getInstance().getString(R.string.account_icon_group_maestro));
        List<FinanceItemIcon> maestroList = new ArrayList<>();
        maestroList.add(mIcons.get(18));
        maestroList.add(mIcons.get(19));
        maestroList.add(mIcons.get(20));
        maestroList.add(mIcons.get(21));

        mIconsByGroupMap.put(maestroGroup, maestroList);

        Group otherGroup = new Group(5, App.getInstance().getString(R.string.account_icon_group_other));
        List<FinanceItemIcon> otherList = new ArrayList<>();
        otherList.add(mIcons.get(3));
        otherList.add(mIcons.get(4));
        otherList.add(mIcons.get(5));
        otherList.add(mIcons.get(6));
        otherList.add(mIcons.get(7));
        otherList.add(mIcons.get(8));
        otherList.add(mIcons.get(10));
        otherList.add(mIcons.get(24));
        otherList.add(mIcons.get(25));
        otherList.add(mIcons.get(26));
        otherList.add(mIcons.get(27));
        otherList.add(mIcons.get(28));
        otherList.add(mIcons.get(29));

        mIconsByGroupMap.put(otherGroup, otherList);

        return mIconsByGroupMap;
    }

    /**
     * Returns null for an ID with no entry, such as 30 or -1, as SparseArray.get does.
     */
    public FinanceItemIcon getIconById(int id) {
        return mIcons.get(id);
    }

    /**
     * Works on a copy, so removing the bank-account type here leaves the full list intact.
     * getAccountType can still find that type by its ID.
     */
    public List<AccountType> getAccountTypes() {
        List<AccountType> res = new ArrayList<>();
        res.addAll(accountTypes);
        ListFilter.removeAll(res, (AccountType t) -> t.getId().toString().equals(ID_BANK_ACCOUNT));
        return res;
    }

    /**
     * Linear search that matches each type's ID string against id. The ID_ constants above are
     * valid inputs.
     */
    public AccountType getAccountType(String id) {
        return ListFilter.find(accountTypes, (AccountType t) -> t.getId().toString().equals(id));
    }

    /**
     * Role IDs 11, 2 and 23 get pocket and card accounts built with the plain fromAccountType
     * overload. Roles 3, 12 and 24 get the overload with an extra last argument: 22 for the pocket
     * and 21 for the card. Any other role returns an empty list, never null. Example: role 12
     * yields [pocket with 22, card with 21].
     */
    public List<Account> generateGeneralSet(Person person, int targetCurrencyId) {
        List<Account> result = new ArrayList<>();
        Account first, second;
        switch (person.getRoleId()) {
            case 11:
            case 2:
            case 23:
                first = Account.fromAccountType(getAccountType(ID_POCKET), person.getId(), targetCurrencyId);
                second = Account.fromAccountType(getAccountType(ID_CARD), person.getId(), targetCurrencyId);
                break;
            case 3:
            case 12:
            case 24:
                first = Account.fromAccountType(getAccountType(ID_POCKET), person.getId(), targetCurrencyId, 22);
                second = Account.fromAccountType(getAccountType(ID_CARD), person.getId(), targetCurrencyId, 21);
                break;
            default:
                return result;
        }
        result.add(first);
        result.add(second);
        return result;
    }

    /**
     * Same shape as generateGeneralSet with its own role sets. Roles 21 and 24 take the variant
     * with 22 and 21, roles 22 and 23 take the plain one, and any other role gets an empty list.
     * Roles 23 and 24 get the same variant from both methods.
     */
    public List<Account> generateCoupleSet(Person person, int targetCurrencyId) {
        List<Account> result = new ArrayList<>();
        Account first, second;
        switch (person.getRoleId()) {
            case 21:
            case 24:
                first = Account.fromAccountType(getAccountType(ID_POCKET), person.getId(), targetCurrencyId, 22);
                second = Account.fromAccountType(getAccountType(ID_CARD), person.getId(), targetCurrencyId, 21);
                break;
            case 22:
            case 23:
                first = Account.fromAccountType(getAccountType(ID_POCKET), person.getId(), targetCurrencyId);
                second = Account.fromAccountType(getAccountType(ID_CARD), person.getId(), targetCurrencyId);
                break;
            default:
                return result;
        }
        result.add(first);
        result.add(second);
        return result;
    }

    /**
     * Throws NullPointerException when acc is null; a null ID inside acc gives false.
     */
    public static boolean isCorAccount(Account acc) {
        return isCorAccount(acc.getId());
    }
    public static boolean isCorAccount(UUID id) {
        return id != null && id.equals(COR_ACCOUNT_UUID);
    }
}
