/*
 * Fills one income row from an Income: its name, its icon looked up through IncomeHelper, and an
 * empty description. The amount is the month plan amount, formatted with the shared
 * "DefaultDecimalFormat", followed by a space and the currency symbol.
 */
package com.meldeza.pf.fragments.setup;

import android.content.Context;

import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.helpers.IncomeHelper;

class IncomeContainerRow extends AbsItemContainerRow<Income> {

    IncomeContainerRow(Context context) {
        super(context);
    }

    @Override
    protected void cfgRowByItem(Income item) {
        setName(item.getName());
        setDescription("");
        setIcon(IncomeHelper.getInstance().getIconById(item.getIconId()).getResId());
        setAmount(FormatHelper.get("DefaultDecimalFormat").format(item.getMonthPlanAmount().getValue(0)) + " " + Currency.get(item.getCurId()).getSymbol());
    }

}
