/*
 * Abstract base for finance entries such as accounts, credits, debtors and targets. It declares
 * the identity, visibility, naming, owner, currency, icon and sort accessors that subclasses
 * implement, plus the int item type codes that getItemType returns.
 */
package com.meldeza.pf.app.finance;

import com.meldeza.common.base.ItemEx;
import com.meldeza.pf.app.ItemAttr;

import java.util.UUID;

public abstract class FinanceItem extends ItemEx{

    public static final int INDEFINITE = -1;
    public static final int INCOME = 1;
    public static final int ACCOUNT = 2;
    public static final int COST = 3;
    public static final int CREDIT = 4;
    public static final int DEBTOR = 5;
    public static final int FINANCE_TARGET = 6;

    /**
     * Marker with the default class retention and no target restriction; it tags getItemType and
     * its overrides.
     */
    public @interface ItemType {}

    public abstract UUID getId();

    public abstract boolean isHidden();
    @ItemAttr.HiddenStatus
    public abstract String getHiddenStatus();
    public abstract String getName();
    public abstract String getDisplayName();
    public abstract UUID getOwnerId();
    public abstract int getCurId();
    public @ItemType abstract int getItemType();
    public abstract int getIconId();
    public abstract int getSort1();
}
