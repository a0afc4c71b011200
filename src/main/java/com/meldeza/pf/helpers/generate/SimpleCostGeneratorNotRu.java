/*
 * Generates costs for a user currency curId through the shared generator. The income is converted
 * from curId into currency 0 at construction. After generation, each calendar amount is converted
 * from 0 into that calendar's own currency id and normalized, and no currency ids are changed.
 */
package com.meldeza.pf.helpers.generate;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.exchanger.IExchanger;
import com.meldeza.pf.data.models.cost.CostGenerateModel;

import java.math.BigDecimal;
import java.util.List;

public final class SimpleCostGeneratorNotRu extends AbsSimpleCostGenerator {

    private IExchanger exchanger;

    public SimpleCostGeneratorNotRu(List<Person> listPerson, int curId, BigDecimal incomeAmount, IExchanger exchanger) {
        super(listPerson, curId, incomeAmount);
        this.exchanger = exchanger;
        setMthIncomeAmount(exchanger.convert(Date.today(), curId, 0, incomeAmount));
        App.SystemLog("SimpleCostGeneratorNotRu");
    }

        @Override
        public CostGenerateModel generate() {
            CostGenerateModel generatorModel = super.generate();

            for (Calendar c:
                 generatorModel.getCalendars() ) {
                // The target currency comes from each calendar rather than from curId, so each
                // calendar keeps whatever currency id the base generation gave it.
                c.setAmount(normalize(exchanger.convert(Date.today(), 0, c.getCurId(), c.getAmount())));
            }
            return generatorModel;
        }

}
