package com.meldeza.pf.app;

import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;

import java.util.UUID;

/**
 * Тип счета (кошелек, карта, вклад ...)
 */
public class AccountType extends ItemEx implements Element {

    /**
     * Set by the five-argument constructor or setId; the no-argument constructor leaves it null.
     */
    @PrimaryKey
    private UUID uuid;
    @Referenced
    private String name;
    @Referenced
    private int sort1;
    @Referenced
    private int iconId;
    @Referenced
    private String description;

    /**
     * Leaves the id, name and description null and both ints at zero.
     */
    public AccountType() {}

    /**
     * Icon comes before sort1, as in IncomeType and CreditType; the description comes last.
     */
    public AccountType(UUID uuid, String name, int iconId, int sort1, String description) {
        this.uuid = uuid;
        this.name = name;
        this.sort1 = sort1;
        this.iconId = iconId;
        this.description = description;
    }

    public UUID getId() {
        return uuid;
    }

    public void setId(UUID uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSort1() {
        return sort1;
    }

    public void setSort1(int sort1) {
        this.sort1 = sort1;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
