/*
 * Deprecated record of an account event: a UUID key, a created value, event type, currency id,
 * amount, text and archived flag, each annotated @Referenced. It has no constructors or accessors
 * of its own. Event types are the int constants SMS, VOICE and USER, and Type is a source-retained
 * marker.
 */
package com.meldeza.pf.app.finance;

import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.UUID;

@Deprecated
public class AccountEvent extends ItemEx {

    public static final int SMS = 0;
    public static final int VOICE = 1;
    public static final int USER = 2;

    @PrimaryKey
    private UUID uuid;
    @Referenced
    private int created;
    @Referenced
    private int eventType;
    @Referenced
    private int curId;
    @Referenced
    private BigDecimal amount;
    @Referenced
    private String text;
    @Referenced
    private int archived;

    @Retention(RetentionPolicy.SOURCE)
    @interface Type {}

}
