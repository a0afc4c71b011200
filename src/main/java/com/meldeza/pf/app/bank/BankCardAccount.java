package com.meldeza.pf.app.bank;

import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;

import java.util.UUID;

/**
 * Привязка банковской карты (отправитель + номер карты из сообщения) к счету приложения.
 */
public class BankCardAccount extends ItemEx {

    /**
     * Assigned when the mapping is stored (append); null before that.
     */
    @PrimaryKey
    private UUID uuid;

    /**
     * Source of the card id, e.g. "sms".
     */
    @Referenced
    private String type;

    @Referenced
    private String sender;

    /**
     * Card id as the message shows it (stored in column cardId).
     */
    @Referenced
    private String card;

    @Referenced
    private UUID accountId;

    public BankCardAccount() {
    }

    public BankCardAccount(String type) {
        this.type = type;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setCardId(String cardId) {
        this.card = cardId;
    }

    public UUID getAccountId() {
        return accountId;
    }

    public void setAccountId(UUID accountId) {
        this.accountId = accountId;
    }
}
