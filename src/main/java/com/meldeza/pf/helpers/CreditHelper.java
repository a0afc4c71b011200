/*
 * Holds the app-wide catalogue of credit types and credit icons as a lazily created singleton.
 * init must be called with a Context before the getters. It builds the credit types from parallel
 * resource arrays and fills the icon table, which getIcons and getIconById then read. Before init
 * both fields are null, so getIcons and getIconById throw and getCreditTypes returns null.
 */
package com.meldeza.pf.helpers;

import android.content.Context;
import android.util.SparseArray;

import com.meldeza.pf.R;
import com.meldeza.pf.app.CreditType;
import com.meldeza.pf.app.finance.FinanceItemIcon;
import com.meldeza.pf.app.finance.IconColorGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class CreditHelper {

    private List<CreditType> creditTypes;
    private SparseArray<FinanceItemIcon> mIcons;

    private static volatile CreditHelper instance;

    /**
     * Double-checked locking on the volatile field, so only one instance is created across
     * threads.
     */
    public static CreditHelper getInstance() {
        if (instance == null) {
            synchronized (CreditHelper.class) {
                if (instance == null) {
                    instance = new CreditHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Repeated calls rebuild the credit types but keep the first icon table, because initIcons
     * returns early once it exists.
     */
    public void init(Context context) {
        initCreditTypes(context);
        initIcons();
    }

    /**
     * Entry i of each of the four arrays describes one type, and the UUID array sets the count. A
     * shorter array throws ArrayIndexOutOfBoundsException, and a malformed UUID throws
     * IllegalArgumentException.
     */
    private void initCreditTypes(Context context) {
        String[] rawUuids, rawNames;
        int[] rawIcons, rawSorts;

        rawUuids = context.getResources().getStringArray(R.array.default_credit_types_uuid);
        rawNames = context.getResources().getStringArray(R.array.default_credit_types_name);
        rawIcons = context.getResources().getIntArray(R.array.default_credit_types_icon);
        rawSorts = context.getResources().getIntArray(R.array.default_credit_types_sort1);

        creditTypes = new ArrayList<>();
        for (int i = 0, size = rawUuids.length; i < size; i++) {
            creditTypes.add(new CreditType(UUID.fromString(rawUuids[i]), rawNames[i], rawIcons[i], rawSorts[i]));
        }
    }

    /**
     * Icon IDs run from 0 to 14, each key equal to the ID stored in its icon.
     */
    private void initIcons() {
        if (mIcons != null) {
            return;
        }
        mIcons = new SparseArray<>();
        mIcons.put(0, new FinanceItemIcon(0, R.drawable.icon_credit_money_unpressed, IconColorGroup.RED));
        mIcons.put(1, new FinanceItemIcon(1, R.drawable.icon_credit_holiday_unpressed, IconColorGroup.GREEN));
        mIcons.put(2, new FinanceItemIcon(2, R.drawable.icon_credit_car_unpressed, IconColorGroup.BLUE));
        mIcons.put(3, new FinanceItemIcon(3, R.drawable.icon_credit_house_unpressed, IconColorGroup.GREEN));
        mIcons.put(4, new FinanceItemIcon(4, R.drawable.icon_credit_remont_unpressed, IconColorGroup.BLUE));
        mIcons.put(5, new FinanceItemIcon(5, R.drawable.icon_credit_furniture_unpressed, IconColorGroup.BLUE));
        mIcons.put(6, new FinanceItemIcon(6, R.drawable.icon_credit_tehnic_unpressed, IconColorGroup.BLUE));
        mIcons.put(7, new FinanceItemIcon(7, R.drawable.icon_credit_medicine_unpressed, IconColorGroup.RED));
        mIcons.put(8, new FinanceItemIcon(8, R.drawable.icon_credit_edu_unpressed, IconColorGroup.GREEN));
        mIcons.put(9, new FinanceItemIcon(9, R.drawable.icon_credit_dress_1_unpressed, IconColorGroup.YELLOW));
        mIcons.put(10, new FinanceItemIcon(10, R.drawable.icon_credit_presents_unpressed, IconColorGroup.BLUE));
        mIcons.put(11, new FinanceItemIcon(11, R.drawable.icon_credit_party_unpressed, IconColorGroup.YELLOW));
        mIcons.put(12, new FinanceItemIcon(12, R.drawable.icon_credit_flat_unpressed, IconColorGroup.GREEN));
        mIcons.put(13, new FinanceItemIcon(13, R.drawable.icon_credit_other_unpressed, IconColorGroup.VIOLET));
        mIcons.put(14, new FinanceItemIcon(14, R.drawable.icon_credit_dress_2_unpressed, IconColorGroup.YELLOW));
    }

    /**
     * Results come in ascending ID order, since SparseArray keeps its keys sorted. A fresh list is
     * built on each call.
     */
    public List<FinanceItemIcon> getIcons() {
        List<FinanceItemIcon> resultList = new ArrayList<>(mIcons.size());

        for (int i = 0, size = mIcons.size(); i < size; i++) {
            resultList.add(mIcons.valueAt(i));
        }
        return resultList;
    }

    /**
     * Returns the helper's own list rather than a copy, so a caller that modifies it changes what
     * every later caller gets.
     */
    public List<CreditType> getCreditTypes() {
        return creditTypes;
    }

    /**
     * Returns null for an ID outside 0 to 14.
     */
    public FinanceItemIcon getIconById(int id) {
        return mIcons.get(id);
    }

}
