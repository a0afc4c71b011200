/*
 * Names the keys a keypad can offer: digits, editing and arithmetic keys, and date and comment
 * actions.
 */
package com.meldeza.pf.ui.inputs;

public enum Key {
    Indefinite,

    Num1,
    Num2,
    Num3,
    Num4,
    Num5,
    Num6,
    Num7,
    Num8,
    Num9,
    Num0,

    Delete,
    Comma,
    Ok,
    Divide,
    Multiply,
    Plus,
    Minus,
    Compute,

    SetDate,
    Yesterday,
    Today,
    Comment
}
