/*
 * Declares an empty class with no members and no Android base type.
 */
package com.meldeza.pf.activity.feedback;

public class DonateActivity {
}
