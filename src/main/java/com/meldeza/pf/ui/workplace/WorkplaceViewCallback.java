/*
 * Creation requests that the workplace view sends to the screen hosting it.
 */
package com.meldeza.pf.ui.workplace;

public interface WorkplaceViewCallback {
    void reqCreateIncome();

    void reqCreateCost();

    void reqCreateCostGroup();

    void reqCreateCredit();

    void reqCreateAccount();
}
