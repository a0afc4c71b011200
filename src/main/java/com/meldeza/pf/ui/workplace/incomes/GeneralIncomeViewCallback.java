/*
 * Receives the taps, popup menu choices and panel drops that GeneralIncomeView relays, each
 * identified by the income's UUID.
 */
package com.meldeza.pf.ui.workplace.incomes;

import java.util.UUID;

public interface GeneralIncomeViewCallback {
    void onIncomeIconPressed(UUID incomeId);

    void onIncomeIconDoublePressed(UUID incomeId);

    void onEditItemMenuPressed(UUID incomeId);

    void onDeleteItemMenuPressed(UUID incomeId);

    void onHideItemMenuPressed(UUID incomeId);

    void onRestoreItemMenuPressed(UUID incomeId);

    void onDetailItemMenuPressed(UUID id);

    void onIconDragToAccountPanel(UUID incomeId);
}
