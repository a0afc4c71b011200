/*
 * Describes one income item by uuid, name, icon id and sort position, and exposes these through
 * Element so it can be used wherever an Element is expected.
 */
package com.meldeza.pf.app;

import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;

import java.util.UUID;

/**
 * Тип дохода (статья дохода)
 */
public class IncomeType extends ItemEx implements Element {

    @PrimaryKey
    private UUID uuid;
    @Referenced
    private String name;
    @Referenced
    private int sort1;
    @Referenced
    private int iconId;

    public IncomeType() {}

    /**
     * The parameter order is name, iconId, sort1. Swapping the last two compiles because both are
     * int, but it stores the icon as the sort position.
     */
    public IncomeType(UUID uuid, String name, int iconId, int sort1) {
        this.uuid = uuid;
        this.name = name;
        this.sort1 = sort1;
        this.iconId = iconId;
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

}
