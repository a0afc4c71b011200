/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.meldeza.pf.dialogs.edit.debtor;

public class DebtorEditDialog
{
}
