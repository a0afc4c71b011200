package com.meldeza.pf.app;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Типы бюджета
 *
 * 1 Семья
 *   1. Без детей
 *   2. 1 сын
 *   3. 1 дочь
 *   4. Сын и дочь
 *   5. 2 сына
 *   6. 2 дочери
 *   9. Другое
 *
 * 2 Одинокий молодой человек
 * 3 Одинокая девушка
 * 4 Пара
 */
public class BudgetType {

    /** Любой */
    public static final int BUDGET_INDEFINITE = -1;

    /** Семья */
    public static final int BUDGET_FAMILY = 1;

    /** Семья без детей */
    public static final int BUDGET_FAMILY_NO_CHILDREN = 101; // 101 семья без детей

    /** Семья, 1 сын */
    public static final int BUDGET_FAMILY_1_SON = 102; // 102 семья, 1 сын

    /** Семья, 1 дочь */
    public static final int BUDGET_FAMILY_1_DAUGHTER = 103; // 103 семья, 1 дочь

    /** Семья, сын и дочь */
    public static final int BUDGET_FAMILY_SON_AND_DAUGHTER = 104; // 104 семья, сын и дочь

    /** Семья, 2 сына */
    public static final int BUDGET_FAMILY_2_SON = 105; // 105 семья, 2 сына

    /** Семья, 2 дочери */
    public static final int BUDGET_FAMILY_2_DAUGHTER = 106; // 106 семья, 2 дочери

    /** Семья, другое */
    public static final int BUDGET_FAMILY_OTHER = 199; // 199 семья, другое

    /** Молодой холостяк */
    public static final int BUDGET_SINGLE_MAN = 2; // 2 одинокий молодой человек

    /** Молодая одинокая девушка */
    public static final int BUDGET_SINGLE_GIRL = 3; // 3 одинокая девушка

    /** Пара */
    public static final int BUDGET_COUPLE = 4;
    
    /**
     * Source-only marker for int values that take the codes above, with no runtime check. Family
     * subtypes are numbered in the 1xx range under family code 1, for example 104 and 199.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

}
