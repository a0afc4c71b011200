package com.meldeza.pf.app.bank;

import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;

import java.util.UUID;

/**
 * Банковское SMS из входящих: текст сообщения, ссылка на созданный по нему финансовый документ и
 * состояние обработки.
 */
public class BankSmsEntry extends ItemEx {

    /**
     * Status of a processed message. A new entry has status 0 until setCompleted.
     */
    private static final int STATUS_COMPLETED = 1;

    /**
     * Assigned when the entry is stored (append); null before that.
     */
    @PrimaryKey
    private UUID uuid;

    /**
     * _id of the message in the phone's SMS store.
     */
    @Referenced
    private long messageId;

    /**
     * Phone number or name the message came from.
     */
    @Referenced
    private String sender;

    /**
     * Bank id the sender maps to; it selects the parser. Null for an unknown sender.
     */
    @Referenced
    private String senderId;

    @Referenced
    private long timestamp;

    @Referenced
    private String text;

    @Referenced
    private int status;

    /**
     * FinanceDocument built from the parsed text; null until the text has been parsed.
     */
    @Referenced
    private UUID documentId;

    /**
     * Operation chosen for the message (0: none yet; 1: set from a template or by the user).
     */
    @Referenced
    private int operation;

    /**
     * Time in milliseconds when the entry was archived; 0 while it is active.
     */
    @Referenced
    private long archived;

    public BankSmsEntry() {
    }

    public UUID getId() {
        return uuid;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Marks the message as processed: its transaction has been created, so it may be archived.
     */
    public void setCompleted() {
        this.status = STATUS_COMPLETED;
    }

    public UUID getDocumentId() {
        return documentId;
    }

    public void setDocumentId(UUID documentId) {
        this.documentId = documentId;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public long getArchived() {
        return archived;
    }

    public void setArchived(long archived) {
        this.archived = archived;
    }
}
