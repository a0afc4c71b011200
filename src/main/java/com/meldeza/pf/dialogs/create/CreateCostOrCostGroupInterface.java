/*
 * Two ways to create a cost: inside a group, or with no group.
 */
package com.meldeza.pf.dialogs.create;

public interface CreateCostOrCostGroupInterface {
    void createCostGroup();

    void createCostNoGroup();
}
