/*
 * Runs the shared generator in currency id 0 with no amount conversion, only adding a log entry at
 * construction.
 */
package com.meldeza.pf.helpers.generate;

import com.meldeza.pf.App;
import com.meldeza.pf.app.Person;

import java.math.BigDecimal;
import java.util.List;

public final class SimpleCostGeneratorRu extends AbsSimpleCostGenerator {

    public SimpleCostGeneratorRu(List<Person> listPerson, BigDecimal incomeAmount) {
        super(listPerson, 0, incomeAmount);
        App.SystemLog("SimpleCostGeneratorRu");
    }

}
