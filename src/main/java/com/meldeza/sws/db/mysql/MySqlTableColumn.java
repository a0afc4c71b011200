/*
 * Describes one table column: its name, SQL type, optional size text and whether it allows NULL.
 * Constructors that take no allowNull argument leave it false, and sqlSize stays null unless it is
 * given.
 */
package com.meldeza.sws.db.mysql;

public class MySqlTableColumn {
	private String name, sqlType;
	private String sqlSize;
	/**
	 * Package-private field that defaults to false when not set.
	 */
	boolean allowNull;

	public MySqlTableColumn(String name, String sqlType) {
		this.name = name;
		this.sqlType = sqlType;
	}

	public MySqlTableColumn(String name, String sqlType, boolean allowNull) {
		this.name = name;
		this.sqlType = sqlType;
		this.allowNull = allowNull;
	}

	public MySqlTableColumn(String name, String sqlType, String sqlSize) {
		this.name = name;
		this.sqlType = sqlType;
		this.sqlSize = sqlSize;
		this.allowNull = false;
	}

	public MySqlTableColumn(String name, String sqlType, String sqlSize, boolean allowNull) {
		this.name = name;
		this.sqlType = sqlType;
		this.sqlSize = sqlSize;
		this.allowNull = allowNull;
	}

	public String getName() {
		return name;
	}

	public String getSqlType() {
		return sqlType;
	}

	public String getSqlSize() {
		return sqlSize;
	}

	public boolean isAllowNull() {
		return allowNull;
	}
}
