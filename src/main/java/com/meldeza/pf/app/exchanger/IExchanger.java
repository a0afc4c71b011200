/*
 * Contract for currency conversion: convert amounts, list stored rates, update rates for a date,
 * and clear any cached state.
 */
package com.meldeza.pf.app.exchanger;

import com.meldeza.common.base.Date;
import com.meldeza.pf.app.CurrencyRate;

import java.math.BigDecimal;
import java.util.List;

public interface IExchanger {
    BigDecimal convert(Date date, int from, int to, BigDecimal value);

    List<CurrencyRate> getCurrencyRates(int to, Date date);

    UpdateResult update(Date date, int curToId);

    void reset();
}
