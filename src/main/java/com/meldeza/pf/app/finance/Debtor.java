/*
 * Holds one debtor: key, name, photo, owner, currency, debt amount, sort value, description,
 * active-by date and hidden status. getItemType reports DEBTOR. The FinanceItem accessors for
 * name, display name, owner, currency, icon and sort return fixed null or zero values and do not
 * read the fields. getId and the active-by and hidden members are the ones backed by fields.
 */
package com.meldeza.pf.app.finance;

import com.meldeza.common.base.Date;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;
import com.meldeza.pf.app.ItemAttr;

import java.math.BigDecimal;
import java.util.UUID;

public class Debtor extends FinanceItem {

    @PrimaryKey
    private UUID uuid;

    @Referenced
    private Date activeBy;

    @Referenced
    private String hidden;

    @Referenced
    private String name;

    @Referenced
    private String photo;

    @Referenced
    private UUID ownerId;

    @Referenced
    private int curId;

    @Referenced
    private BigDecimal debtAmount;

    @Referenced
    private int sort1;

    @Referenced
    private String description;

    public Debtor() {
    }

    /**
     * Stores photo and debtAmount along with the key fields, while description, activeBy and
     * hidden stay null.
     */
    public Debtor(UUID uuid,
                  String name,
                  String photo,
                  UUID ownerId,
                  int curId,
                  BigDecimal debtAmount,
                  int sort1) {
        this.uuid = uuid;
        this.name = name;
        this.ownerId = ownerId;
        this.curId = curId;
        this.debtAmount = debtAmount;
        this.sort1 = sort1;
        this.photo = photo;
    }

    /**
     * Delegates to the inherited toString, with no name added, unlike Account and Credit.
     */
    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public UUID getId() {
        return uuid;
    }

    public void setId(UUID uuid) {
        this.uuid = uuid;
    }

    public Date getActiveBy() {
        return activeBy;
    }

    public void setActiveBy(Date activeBy) {
        this.activeBy = activeBy;
    }

    /**
     * No activeBy means active on every date. Otherwise date.beforeOrEqual(activeBy) decides, and
     * date must be non-null.
     */
    public boolean isActiveOnDate(Date date) {
        return (activeBy == null || date.beforeOrEqual(activeBy));
    }

    @Override
    public boolean isHidden() {
        return !(hidden == null || hidden.equals(""));
    }

    @Override
    @ItemAttr.HiddenStatus
    public String getHiddenStatus() {
        // A null status is reported as the empty string, matching isHidden, which treats both as
        // visible.
        if (hidden == null)
            return "";
        else
            return hidden;
    }

    public void setHiddenStatus(@ItemAttr.HiddenStatus String hiddenStatus) {
        this.hidden = hiddenStatus;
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
    public @ItemType
    int getItemType() {
        return FinanceItem.DEBTOR;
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
