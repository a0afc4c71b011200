/*
 * Specializes the generic item container for incomes by supplying IncomeContainerRow as the row
 * created for each income.
 */
package com.meldeza.pf.fragments.setup;

import android.content.Context;

import com.meldeza.pf.app.finance.Income;

class IncomeContainer extends AbsItemContainer<Income> {

    IncomeContainer(Context context, ContainerCallback<Income> callback) {
        super(context, callback);
    }

    @Override
    AbsItemContainerRow<Income> createItemRow(Context context) {
        return new IncomeContainerRow(context);
    }

}
