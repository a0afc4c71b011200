package com.meldeza.pf.helpers.generate;

import android.util.Pair;

import com.meldeza.common.base.Date;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.models.cost.CostGenerateModel;
import com.meldeza.pf.helpers.CostHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the default grouped cost set of {@link EmptyCostGenerator} and plans each cost as a
 * share of the monthly income: one person cost of the head person per planned cost, with an
 * every-month calendar from the first of the current month. Amounts are worked out in the income's
 * currency as set (subclasses set it in currency 0) and carry the curId given at construction.
 */
public abstract class AbsSimpleCostGenerator implements ICostGenerator {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Monthly plan of a cost element in percent of the monthly income. About 95% is planned, the
     * rest is left free. Costs not listed (the holiday) get no monthly plan.
     */
    private static final Map<String, BigDecimal> MONTH_SHARES = new HashMap<>();

    static {
        // food 30%
        MONTH_SHARES.put(CostHelper.COST_PRODUCTS_ID, new BigDecimal("25"));
        MONTH_SHARES.put(CostHelper.COST_LUNCH_ID, new BigDecimal("5"));
        // utilities 12%
        MONTH_SHARES.put(CostHelper.COST_KV_PLATA_ID, new BigDecimal("6"));
        MONTH_SHARES.put(CostHelper.COST_E_ENERGIYA_ID, new BigDecimal("2"));
        MONTH_SHARES.put(CostHelper.COST_GAZ_ID, new BigDecimal("1"));
        MONTH_SHARES.put(CostHelper.COST_VODA_ID, new BigDecimal("1"));
        MONTH_SHARES.put(CostHelper.COST_OTOPLENIE_ID, new BigDecimal("2"));
        // telecom 4%
        MONTH_SHARES.put(CostHelper.COST_INTERNET_ID, new BigDecimal("1"));
        MONTH_SHARES.put(CostHelper.COST_TV_ID, new BigDecimal("1"));
        MONTH_SHARES.put(CostHelper.COST_CELL_PHONE_ID, new BigDecimal("2"));
        // leisure 9%
        MONTH_SHARES.put(CostHelper.COST_RESTORAN_ID, new BigDecimal("3"));
        MONTH_SHARES.put(CostHelper.COST_FILM_ID, new BigDecimal("1"));
        MONTH_SHARES.put(CostHelper.COST_POKET_MONEY_ID, new BigDecimal("3"));
        MONTH_SHARES.put(CostHelper.COST_PRESENTS_ID, new BigDecimal("2"));
        // bad habits 4%
        MONTH_SHARES.put(CostHelper.COST_ALCHOGOL_ID, new BigDecimal("2"));
        MONTH_SHARES.put(CostHelper.COST_SIGARETS_ID, new BigDecimal("2"));
        // looks 12%
        MONTH_SHARES.put(CostHelper.COST_KOSMETICS_ID, new BigDecimal("2"));
        MONTH_SHARES.put(CostHelper.COST_DRESS_ID, new BigDecimal("6"));
        MONTH_SHARES.put(CostHelper.COST_SALON_ID, new BigDecimal("2"));
        MONTH_SHARES.put(CostHelper.COST_SPORT_ID, new BigDecimal("2"));
        // car 7%
        MONTH_SHARES.put(CostHelper.COST_CAR_CLEAN_ID, new BigDecimal("1"));
        MONTH_SHARES.put(CostHelper.COST_CAR_GAS_ID, new BigDecimal("5"));
        MONTH_SHARES.put(CostHelper.COST_CAR_PARK_ID, new BigDecimal("1"));
        // transport 4%
        MONTH_SHARES.put(CostHelper.COST_TAXI_ID, new BigDecimal("1"));
        MONTH_SHARES.put(CostHelper.COST_TRANSPORT_ID, new BigDecimal("3"));
        // flat 4%
        MONTH_SHARES.put(CostHelper.COST_PROM_TOVAR_ID, new BigDecimal("2"));
        MONTH_SHARES.put(CostHelper.COST_OTHER_TOVAR_ID, new BigDecimal("2"));
        // medicine 2%
        MONTH_SHARES.put(CostHelper.COST_DRAGS_ID, new BigDecimal("2"));
        // education 4%
        MONTH_SHARES.put(CostHelper.COST_LESSON_ID, new BigDecimal("2"));
        MONTH_SHARES.put(CostHelper.COST_SCHOOL_ID, new BigDecimal("2"));
        // pets 3%
        MONTH_SHARES.put(CostHelper.COST_PETS_FOOD_ID, new BigDecimal("1"));
        MONTH_SHARES.put(CostHelper.COST_PETS_TOILET_ID, new BigDecimal("1"));
        MONTH_SHARES.put(CostHelper.COST_PETS_OTHER_ID, new BigDecimal("1"));
    }

    private List<Person> listPerson;
    private int curId;
    private BigDecimal mthIncomeAmount;

    public AbsSimpleCostGenerator(List<Person> listPerson, int curId, BigDecimal mthIncomeAmount) {
        this.listPerson = listPerson;
        this.curId = curId;
        this.mthIncomeAmount = mthIncomeAmount;
    }

    /**
     * Replaces the monthly income the plans are sized from, e.g. with the income converted into
     * currency 0.
     */
    protected void setMthIncomeAmount(BigDecimal mthIncomeAmount) {
        this.mthIncomeAmount = mthIncomeAmount;
    }

    /**
     * Rounds a planned amount to whole currency units.
     */
    protected BigDecimal normalize(BigDecimal amount) {
        return amount.setScale(0, RoundingMode.HALF_UP);
    }

    @Override
    public CostGenerateModel generate() {
        CostGenerateModel generateModel = new EmptyCostGenerator(curId).generate();

        Person owner = getOwner();
        Date startDate = Date.today().firstDayOfMonth();

        // Every cost gets an entry; a cost without a plan (or without an owner) an empty list.
        Map<Cost, List<Pair<PersonCost, Calendar>>> costPersonCostMap = new HashMap<>();
        for (CostGroup costGroup : generateModel.getCostGroups()) {
            for (Cost cost : generateModel.getCosts(costGroup)) {
                List<Pair<PersonCost, Calendar>> pairs = new ArrayList<>();
                BigDecimal share = MONTH_SHARES.get(cost.getElementId().toString());
                if (owner != null && share != null) {
                    // Cost and group ids are set when the cost is stored.
                    PersonCost personCost = new PersonCost(null, null, null, owner.getId(), curId);
                    Calendar calendar = Calendar.emptyEveryMonthCalendar(curId, startDate);
                    calendar.setAmount(normalize(mthIncomeAmount.multiply(share).divide(HUNDRED)));
                    pairs.add(new Pair<>(personCost, calendar));
                }
                costPersonCostMap.put(cost, pairs);
            }
        }
        generateModel.setCostPersonCostMap(costPersonCostMap);

        return generateModel;
    }

    /**
     * The head person (the household), else the first person; null for an empty list.
     */
    private Person getOwner() {
        if (listPerson.isEmpty()) {
            return null;
        }
        for (Person person : listPerson) {
            if (person.isHead()) {
                return person;
            }
        }
        return listPerson.get(0);
    }
}
