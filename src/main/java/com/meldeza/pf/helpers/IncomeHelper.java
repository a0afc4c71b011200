/*
 * Holds app-wide income reference data: a list of default income types read from string and
 * integer array resources, and a fixed table of eighteen income icons keyed by number. One shared
 * instance is created lazily. init(Context) must run before any getter or generator, because both
 * the type list and the icon table stay null until then. The two generate methods look up the
 * advance and salary types in that list and turn them into Income records for a person, but only
 * for certain role ids.
 */
package com.meldeza.pf.helpers;

import android.content.Context;
import android.util.SparseArray;

import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.R;
import com.meldeza.pf.app.IncomeType;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.FinanceItemIcon;
import com.meldeza.pf.app.finance.IconColorGroup;
import com.meldeza.pf.app.finance.Income;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class IncomeHelper {

    /**
     * These are compared against each type's UUID in its toString form, so they must be written
     * the way UUID.toString prints them: lowercase hex in the 8-4-4-4-12 layout.
     */
    public static final String INCOME_ADVANCE_ID = "00000000-0000-0000-0000-000000000001";
    public static final String INCOME_SALARY_ID = "00000000-0000-0000-0000-000000000002";
    public static final String INCOME_BONUS_ID = "00000000-0000-0000-0000-000000000004";
    public static final String INCOME_ARENDA_ID = "00000000-0000-0000-0000-000000000010";

    /**
     * Filled only by init, so it is null until then and replaced wholesale if init runs again.
     */
    private List<IncomeType> incomeTypes;
    private SparseArray<FinanceItemIcon> mIcons;

    /**
     * volatile so that a thread which sees a non-null reference in the unsynchronized first check
     * also sees the constructor's writes.
     */
    private static volatile IncomeHelper instance;

    public static IncomeHelper getInstance() {

        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both passed the outer test from building two
        // instances.
        if (instance == null) {
            synchronized (IncomeHelper.class) {
                if (instance == null) {
                    instance = new IncomeHelper();
                }
            }
        }

        return instance;
    }

    private IncomeHelper() {
    }


    /**
     * The two steps touch separate fields, so their order is free; calling init again rebuilds
     * both from scratch and discards the old list and table.
     */
    public void init(Context context) {
        initIncomeTypes(context);
        initIcons();
    }

    private void initIncomeTypes(Context context) {

        // The four arrays are parallel, so index i of each describes the same type. The uuid
        // array's length sets the count, so a shorter names, icons or sort array throws
        // ArrayIndexOutOfBoundsException, and UUID.fromString throws IllegalArgumentException on
        // an entry that is not a valid UUID.
        String[] typesUuid = context.getResources().getStringArray(R.array.default_income_types_uuid);
        String[] typesNames = context.getResources().getStringArray(R.array.default_income_types_name);
        int[] typesIcons = context.getResources().getIntArray(R.array.default_income_types_icon);
        int[] typesSort1 = context.getResources().getIntArray(R.array.default_income_types_sort1);

        incomeTypes = new ArrayList<>();
        for (int i = 0; i < typesUuid.length; i++) {
            incomeTypes.add(new IncomeType(UUID.fromString(typesUuid[i]), typesNames[i], typesIcons[i], typesSort1[i]));
        }
    }

    private void initIcons() {
        // Each key equals the id passed to its FinanceItemIcon, so getIconById(k) returns the icon
        // whose own id is k. Keys 12 and 17 use the same drawable and colour group.
        mIcons = new SparseArray<>();

        mIcons.put(0, new FinanceItemIcon(0, R.drawable.icon_income_avance_unperssed, IconColorGroup.BLUE));
        mIcons.put(1, new FinanceItemIcon(1, R.drawable.icon_income_aliment_unperssed, IconColorGroup.RED));
        mIcons.put(2, new FinanceItemIcon(2, R.drawable.icon_income_arenda_unperssed, IconColorGroup.GREEN));
        mIcons.put(3, new FinanceItemIcon(3, R.drawable.icon_income_business_unperssed, IconColorGroup.YELLOW));
        mIcons.put(4, new FinanceItemIcon(4, R.drawable.icon_income_bonus_unperssed, IconColorGroup.RED));
        mIcons.put(5, new FinanceItemIcon(5, R.drawable.icon_income_percent_unperssed, IconColorGroup.YELLOW));
        mIcons.put(6, new FinanceItemIcon(6, R.drawable.icon_income_dividents_unperssed, IconColorGroup.YELLOW));
        mIcons.put(7, new FinanceItemIcon(7, R.drawable.icon_income_salary_unperssed, IconColorGroup.GREEN));
        mIcons.put(8, new FinanceItemIcon(8, R.drawable.icon_income_pensia_unperssed, IconColorGroup.BLUE));
        mIcons.put(9, new FinanceItemIcon(9, R.drawable.icon_income_gifts_unperssed, IconColorGroup.BLUE));
        mIcons.put(10, new FinanceItemIcon(10, R.drawable.icon_income_award_unperssed, IconColorGroup.YELLOW));
        mIcons.put(11, new FinanceItemIcon(11, R.drawable.icon_income_sell_unperssed, IconColorGroup.RED));
        mIcons.put(12, new FinanceItemIcon(12, R.drawable.icon_income_other_unperssed, IconColorGroup.VIOLET));
        mIcons.put(13, new FinanceItemIcon(13, R.drawable.icon_income_social_unperssed, IconColorGroup.RED));
        mIcons.put(14, new FinanceItemIcon(14, R.drawable.icon_income_stipendia_unperssed, IconColorGroup.YELLOW));
        mIcons.put(15, new FinanceItemIcon(15, R.drawable.icon_income_insurance_unperssed, IconColorGroup.GREEN));
        mIcons.put(16, new FinanceItemIcon(16, R.drawable.icon_income_business2_unperssed, IconColorGroup.YELLOW));
        mIcons.put(17, new FinanceItemIcon(17, R.drawable.icon_income_other_unperssed, IconColorGroup.VIOLET));
    }

    /**
     * SparseArray keeps its keys sorted, so walking valueAt from 0 to size-1 yields icons in
     * ascending id order, 0 through 17. Each call builds a new list, so callers may modify it
     * without touching the table.
     */
    public List<FinanceItemIcon> getIcons() {

        List<FinanceItemIcon> result = new ArrayList<>(mIcons.size());

        for (int i = 0, count = mIcons.size(); i < count; i++) {
            result.add(mIcons.valueAt(i));
        }

        return result;
    }

    /**
     * Returns null for an id with no entry, such as 18 or -1, since SparseArray.get does so for
     * missing keys.
     */
    public FinanceItemIcon getIconById(int id) {
        return mIcons.get(id);
    }

    /**
     * Matches by exact string equality between each type's UUID string and id, and returns
     * whatever ListFilter.find gives for that predicate; an uppercase id string therefore does not
     * match.
     */
    public IncomeType getIncomeType(String id) {
        return ListFilter.find(incomeTypes, incomeType -> incomeType.getId().toString().equals(id));
    }

    /**
     * Hands out the stored list itself rather than a copy, so a change a caller makes is seen by
     * every later lookup and generator call.
     */
    public List<IncomeType> getIncomeTypes() {
        return incomeTypes;
    }

    /**
     * Results carry the person's id and the given curId. Example: a person with role id 2 gets
     * [advance, salary], while role id 21 gets an empty list here even though generateCoupleSet
     * would give it both.
     */
    public List<Income> generateGeneralSet(Person person, int curId) {
        List<Income> result = new ArrayList<>();

        // only these role ids get the default advance and salary incomes
        switch (person.getRoleId()) {
            case 2:
            case 3:
            case 11:
            case 12:
            case 23:
            case 24:
                break;
            default:
                return result;
        }

        // sort1 is set after creation, replacing any value fromIncomeType gave it, so the advance
        // always gets 1 and the salary 2.
        Income income = Income.fromIncomeType(getIncomeType(INCOME_ADVANCE_ID), person.getId(), curId);
        income.setSort1(1);
        result.add(income);

        income = Income.fromIncomeType(getIncomeType(INCOME_SALARY_ID), person.getId(), curId);
        income.setSort1(2);
        result.add(income);

        return result;
    }

    /**
     * Has the same output shape as generateGeneralSet but a different role filter. Role ids 23 and
     * 24 pass both filters, so calling both methods for such a person yields four incomes.
     */
    public List<Income> generateCoupleSet(Person person, int curId) {
        List<Income> result = new ArrayList<>();

        // only these role ids get the default advance and salary incomes
        switch (person.getRoleId()) {
            case 21:
            case 22:
            case 23:
            case 24:
                break;
            default:
                return result;
        }

        Income income = Income.fromIncomeType(getIncomeType(INCOME_ADVANCE_ID), person.getId(), curId);
        income.setSort1(1);
        result.add(income);

        income = Income.fromIncomeType(getIncomeType(INCOME_SALARY_ID), person.getId(), curId);
        income.setSort1(2);
        result.add(income);

        return result;
    }

}
