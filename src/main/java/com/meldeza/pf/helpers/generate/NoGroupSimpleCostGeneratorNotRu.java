/*
 * Adapts the no-group generator to a user currency curId. The income is converted from curId into
 * currency 0 before the base generation runs. Afterwards every calendar amount is converted back
 * from 0 into curId and normalized, and calendars, costs and person costs are all stamped with
 * curId.
 */
package com.meldeza.pf.helpers.generate;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.exchanger.IExchanger;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.models.cost.CostGenerateModel;

import java.math.BigDecimal;
import java.util.List;

@Deprecated
public final class NoGroupSimpleCostGeneratorNotRu extends NoGroupSimpleCostGeneratorRu {

    private int curId;
    private IExchanger exchanger;

    public NoGroupSimpleCostGeneratorNotRu(List<Person> listPerson, int curId, BigDecimal incomeAmount, IExchanger exchanger) {
        super(listPerson, incomeAmount);
        this.curId = curId;
        this.exchanger = exchanger;
        // The superclass constructor received the raw curId amount; this replaces it with the
        // value converted at today's rate into currency 0, the currency id the base generation is
        // given.
        setMthIncomeAmount(exchanger.convert(Date.today(), curId, 0, incomeAmount));
        App.SystemLog("NoGroupSimpleCostGeneratorNotRu");
    }

    @Override
    public CostGenerateModel generate() {
        CostGenerateModel generateModel = super.generate();
        //convert calendars
        for (Calendar calendar : generateModel.getCalendars()) {
            calendar.setAmount(normalize(exchanger.convert(Date.today(), 0, curId, calendar.getAmount())));
            calendar.setCurId(curId);
        }
        //convert costs to curId
        for (CostGroup costGroup : generateModel.getCostGroups()) {
            for (Cost cost : generateModel.getCosts(costGroup)) {
                cost.setCurId(curId);
            }
            for (PersonCost personCost : generateModel.getPersonCostsAll()) {
                personCost.setCurId(curId);
            }
        }
        return generateModel;
    }

}
