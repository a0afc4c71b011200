package com.meldeza.pf.app.finance;

import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Позиция финансового документа: сумма, отнесенная на элемент (itemType/itemId, для расходов еще
 * costId), и проводка, созданная по ней.
 */
public class FinanceDocumentItem extends ItemEx {

    /**
     * Assigned when the item is stored (append); null for an item not stored yet.
     */
    @PrimaryKey
    private UUID uuid;

    @Referenced
    private UUID docId;

    @Referenced
    private String text;

    /**
     * Type of the finance item the amount goes to (3: person cost); -1 while unclassified.
     */
    @Referenced
    private int itemType;

    @Referenced
    private UUID itemId;

    @Referenced
    private UUID costId;

    @Referenced
    private BigDecimal qty;

    /**
     * Unit of the quantity.
     */
    @Referenced
    private String meinh;

    @Referenced
    private BigDecimal total;

    /**
     * Transaction created for this item (stored in column transactionId); null until it exists.
     */
    @Referenced
    private UUID tranId;

    public FinanceDocumentItem() {
    }

    public UUID getId() {
        return uuid;
    }

    public void setDocId(UUID docId) {
        this.docId = docId;
    }

    public String getText() {
        return text;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public UUID getItemId() {
        return itemId;
    }

    public void setItemId(UUID itemId) {
        this.itemId = itemId;
    }

    public UUID getCostId() {
        return costId;
    }

    public void setCostId(UUID costId) {
        this.costId = costId;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public void setMeinh(String meinh) {
        this.meinh = meinh;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public UUID getTranId() {
        return tranId;
    }

    public void setTranId(UUID tranId) {
        this.tranId = tranId;
    }
}
