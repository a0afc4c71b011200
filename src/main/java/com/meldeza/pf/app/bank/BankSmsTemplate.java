package com.meldeza.pf.app.bank;

import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;

import java.util.UUID;

/**
 * Шаблон классификации банковского SMS: для категории операции, банка и текста (деталей) SMS
 * хранит элемент, на который такие операции относились, и сколько раз.
 */
public class BankSmsTemplate extends ItemEx {

    /**
     * Assigned by SQLite when the template is stored (append).
     */
    @PrimaryKey
    private int id;

    /**
     * Operation category, e.g. "expense".
     */
    @Referenced
    private String category;

    @Referenced
    private String senderId;

    @Referenced
    private String smsText;

    @Referenced
    private int itemType;

    @Referenced
    private UUID itemId;

    @Referenced
    private UUID costId;

    /**
     * How often the template has been applied; the most frequent one wins.
     */
    @Referenced
    private int frequency;

    public BankSmsTemplate() {
    }

    public int getItemType() {
        return itemType;
    }

    public UUID getItemId() {
        return itemId;
    }

    public UUID getCostId() {
        return costId;
    }

    public int getFrequency() {
        return frequency;
    }
}
