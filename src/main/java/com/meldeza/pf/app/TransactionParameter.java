/*
 * A persistable record keyed by a UUID that links an amount and an account to a parent object,
 * given by type and id, and a direction. It has plain getters and setters; the parent type and
 * direction carry Transaction's source-only Type and Direction markers. The no-arg constructor
 * leaves every field null or 0.
 */
package com.meldeza.pf.app;

import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;

import java.math.BigDecimal;
import java.util.UUID;

public class TransactionParameter extends ItemEx {
	@PrimaryKey
	private UUID uuid;

	@Referenced
	private int parObjType;

	@Referenced
	private UUID parObjId;

	@Referenced
	private int direction;

	@Referenced
	private UUID accountId;

	@Referenced
	private BigDecimal amount;

	public TransactionParameter() {}

	/**
	 * The objectId argument is stored as parObjId. The amount and the ids are stored without
	 * checks, so nulls are accepted.
	 */
	public TransactionParameter(UUID id, int parObjType, UUID objectId, int direction, UUID accountId, BigDecimal amount) {
		super();
		this.uuid = id;
		this.parObjType = parObjType;
		this.parObjId = objectId;
		this.direction = direction;
		this.accountId = accountId;
		this.amount = amount;
	}

	public UUID getId() {
		return uuid;
	}

	public void setId(UUID id) {
		this.uuid = id;
	}

	/**
	 * Transaction.Type is a source-only marker with no values, so any int passes through here.
	 */
	@Transaction.Type
	public int getParObjType() {
		return parObjType;
	}

	public void setParObjType(@Transaction.Type int parObjType) {
		this.parObjType = parObjType;
	}

	public UUID getParObjId() {
		return parObjId;
	}

	public void setParObjId(UUID parObjId) {
		this.parObjId = parObjId;
	}

	@Transaction.Direction
	public int getDirection() {
		return direction;
	}

	public void setDirection(@Transaction.Direction int direction) {
		this.direction = direction;
	}

	public UUID getAccountId() {
		return accountId;
	}

	public void setAccountId(UUID id) {
		this.accountId = id;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
}
