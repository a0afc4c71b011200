/*
 * Finance item of the target kind with no fields of its own. getItemType returns FINANCE_TARGET
 * and isHidden returns false. Every other accessor returns null or zero, so its instances carry no
 * id, name, owner, currency, icon or sort value.
 */
package com.meldeza.pf.app.finance;

import java.util.UUID;

public class FinanceTarget extends FinanceItem {

    @Override
    public UUID getId() {
        return null;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public String getHiddenStatus() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public UUID getOwnerId() {
        return null;
    }

    @Override
    public int getCurId() {
        return 0;
    }

    @Override
    public @ItemType int getItemType() {
        return FINANCE_TARGET;
    }

    @Override
    public int getIconId() {
        return 0;
    }

    @Override
    public int getSort1() {
        return 0;
    }
}
