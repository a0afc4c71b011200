/*
 * A persistable money movement keyed by a UUID. It records a date, a creation stamp, an account, a
 * parent object given by type and id, and a direction. It also holds in and out currency ids with
 * matching amounts plus a default amount, a comment, a type code, and a document id and position.
 * The full constructor fills the money fields, sets the comment to "" and the type to standard.
 * The no-arg constructor leaves every field null or 0, and getTranType and isStandard treat a null
 * type as standard. clone copies all sixteen fields.
 */
package com.meldeza.pf.app;

import com.meldeza.common.base.Date;
import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;
import com.meldeza.common.i.ICloneable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.UUID;

public class Transaction extends ItemEx implements ICloneable<Transaction> {
	/**
	 * Values for direction; the constructor and setDirection store any int without checking it.
	 */
	public static final int INDEFINITE = -1;
	public static final int OUT = 1;
	public static final int IN = 2;

    /**
     * Type codes for tranType. Only "S" or null counts as standard in isStandard, and the
     * comparison is case-sensitive.
     */
    public static final String TRAN_STANDARD = "S";
    public static final String TRAN_MANUAL_BALANCE_CORRECTION = "CM";
    public static final String TRAN_SYSTEM_BALANCE_CORRECTION = "CAX";
    public static final String TRAN_SYSTEM_CLOSE_ACCOUNT = "CCA";

	@PrimaryKey
	private UUID uuid;

	@Referenced
	private Date date;

	/**
	 * A long that no constructor sets; it stays 0 until setCreated is called.
	 */
	@Referenced
	private long created;
	
	@Referenced
	private UUID accountId;

	@Referenced
	private int parObjType;

	@Referenced
	private UUID parObjId;

	@Referenced
	private int direction;

	@Referenced
	private int curInId;

	@Referenced
	private int curOutId;

	@Referenced
	private BigDecimal amountIn;

	@Referenced
	private BigDecimal amountOut;

	@Referenced
	private BigDecimal amountDefault;

	@Referenced
	private String comment;

	@Referenced
	private String tranType;

	@Referenced
	private UUID docId;

	/**
	 * Has no accessor in this class. clone carries it over, and both constructors leave it 0.
	 */
	@Referenced
	private int docPos;

	public Transaction() {}

	/**
	 * created, docId and docPos are not parameters here and keep their defaults of 0 or null.
	 */
	public Transaction(UUID id, Date date, UUID accountId, int parObjType, UUID parObjId, int direction,
			int curInId, int curOutId, BigDecimal amountIn, BigDecimal amountOut, BigDecimal amountDefault) {
		super();
		uuid = id;
		this.date = date;
		this.accountId = accountId;
		this.parObjType = parObjType;
		this.parObjId = parObjId;
		this.direction = direction;
		this.curInId = curInId;
		this.curOutId = curOutId;
		this.amountIn = amountIn;
		this.amountOut = amountOut;
		this.amountDefault = amountDefault;
		this.comment = "";
		this.tranType = TRAN_STANDARD;
	}

	@Override
	public Transaction clone() {
		Transaction tr = new Transaction();
		tr.uuid = this.uuid;
		tr.date = this.date;
		tr.created = this.created;
		tr.accountId = this.accountId;
		tr.parObjType = this.parObjType;
		tr.parObjId = this.parObjId;
		tr.direction = this.direction;
		tr.curInId = this.curInId;
		tr.curOutId = this.curOutId;
        tr.amountIn = this.amountIn;
        tr.amountOut = this.amountOut;
        tr.amountDefault = this.amountDefault;
		tr.comment = this.comment;
		tr.tranType = this.tranType;
		tr.docId = this.docId;
		tr.docPos = this.docPos;
		return tr;
	}

	public UUID getId() {
		return uuid;
	}

	public void setId(UUID id) {
		this.uuid = id;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public UUID getAccountId() {
		return accountId;
	}

	public void setAccountId(UUID accountId) {
		this.accountId = accountId;
	}

	public int getParObjType() {
		return parObjType;
	}

	public void setParObjType(int parObjType) {
		this.parObjType = parObjType;
	}

	public UUID getParObjId() {
		return parObjId;
	}

	public void setParObjId(UUID parObjId) {
		this.parObjId = parObjId;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public int getCurInId() {
		return curInId;
	}

	public void setCurInId(int curInId) {
		this.curInId = curInId;
	}

	public int getCurOutId() {
		return curOutId;
	}

	public void setCurOutId(int curOutId) {
		this.curOutId = curOutId;
	}

	public BigDecimal getAmountIn() {
		return amountIn;
	}

	public void setAmountIn(BigDecimal amountIn) {
		this.amountIn = amountIn;
	}

	public BigDecimal getAmountOut() {
		return amountOut;
	}

	public void setAmountOut(BigDecimal amountOut) {
		this.amountOut = amountOut;
	}

	public BigDecimal getAmountDefault() {
		return amountDefault;
	}

	public void setAmountDefault(BigDecimal amountDefault) {
		this.amountDefault = amountDefault;
	}

	/**
	 * Replaces all three amounts together, without validation or scaling; nulls are accepted.
	 */
	public void setAmounts(BigDecimal amountIn, BigDecimal amountOut, BigDecimal amountDefault) {
		this.amountIn = amountIn;
		this.amountOut = amountOut;
		this.amountDefault = amountDefault;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Never returns null: a missing type is reported as "S", which matches isStandard.
	 */
	public String getTranType() {
		return tranType == null ? TRAN_STANDARD : tranType;
	}

	public void setTranType(String tranType) {
		this.tranType = tranType;
	}

	public boolean isStandard() {
		return tranType == null || tranType.equals(TRAN_STANDARD);
	}

	/**
	 * Exposes the docId field under the name FinDocumentId.
	 */
	public UUID getFinDocumentId() {
		return docId;
	}

	public void setFinDocumentId(UUID id) {
		this.docId = id;
	}

	/**
	 * Kept only in source, so it is dropped at compile time and marks int parameters and returns,
	 * as in TransactionParameter. It declares no value list, so it restricts nothing.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface Direction {
	}

	@Retention(RetentionPolicy.SOURCE)
	public @interface Type {
	}
}
