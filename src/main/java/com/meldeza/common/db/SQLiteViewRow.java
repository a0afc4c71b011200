/*
 * Empty base type that bounds the row parameter of SQLiteViewAdapter.
 */
package com.meldeza.common.db;

public abstract class SQLiteViewRow {
}
