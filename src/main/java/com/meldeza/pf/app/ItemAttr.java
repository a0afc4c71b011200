package com.meldeza.pf.app;

/**
 * Атрибуты для UI, определяющие внешнее представление
 */
public class ItemAttr {

    /** Видимый */
    public static final String HIDDEN_STATUS_VISIBLE = "";

    /** Скрытый, неактивный */
    public static final String HIDDEN_STATUS_INVISIBLE = "X";

    /** Удалён */
    public static final String HIDDEN_STATUS_DELETED = "D";

    /**
     * With no retention or target given, it has class retention and marks the String codes above.
     * VISIBLE is the empty string.
     */
    public @interface HiddenStatus {
    }

}
