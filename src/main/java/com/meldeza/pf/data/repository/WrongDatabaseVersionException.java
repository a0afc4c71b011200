/*
 * Checked exception type declaring no fields or constructors of its own.
 */
package com.meldeza.pf.data.repository;

public class WrongDatabaseVersionException extends Exception {
}
