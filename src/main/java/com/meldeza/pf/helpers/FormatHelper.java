/*
 * Keeps one shared Format per named type, creating it on first request and letting callers replace
 * any entry. get and setFormat both lock the map, so no entry is read during a change. The Format
 * objects themselves are handed out shared and are not synchronized. Callers on several threads
 * must therefore not use the same one at once.
 */
package com.meldeza.pf.helpers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FormatHelper {

    public static final String BASE_CURRENCY_FORMAT = "BaseCurrencyFormat";
    public static final String DEFAULT_DECIMAL_FORMAT = "DefaultDecimalFormat";
    public static final String CALENDAR_DATE_FORMAT = "CalendarDateFormat";
    public static final String SIMPLE_DATE_FORMAT = "SimpleDateFormat";
    public static final String CURRENCY_WITH_CENT_FORMAT = "CurrencyWithCentFormat";

    /**
     * Source-only marker naming the accepted string constants; nothing checks it at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface FormatType {}

    private static final Map<String, Format> formats = new HashMap<>();

    /**
     * Creates a format only on a cache miss, using the default locale at that moment, and keeps
     * it. BASE_CURRENCY_FORMAT has no case here, so get throws unless setFormat stored it first,
     * and a null type fails at the switch. Example: in a US locale, DEFAULT_DECIMAL_FORMAT formats
     * 1234567.6 as 1,234,568, and CURRENCY_WITH_CENT_FORMAT formats 1234.5 as 1,234.50.
     */
    public static Format get(@FormatType String formatType) {
        synchronized (formats) {
            Format f = formats.get(formatType);
            if (f == null) {
                switch (formatType) {
                    case DEFAULT_DECIMAL_FORMAT:
                        f = new DecimalFormat("###,###,###,###,###,###,##0");
                        break;
                    case CURRENCY_WITH_CENT_FORMAT:
                        f = new DecimalFormat("###,###,###,###,###,###,##0.00");
                        break;
                    case CALENDAR_DATE_FORMAT:
                        f = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
                        break;
                    case SIMPLE_DATE_FORMAT:
                        f = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                        break;
                }
                if (f == null) {
                    throw new RuntimeException("FormatHelper. Недопустимый формат");
                } else {
                    formats.put(formatType, f);
                    return f;
                }
            }
            return f;
        }
    }

    /**
     * Replaces the entry for every later get call, including types that get cannot build itself.
     */
    public static void setFormat(@FormatType String formatType, Format format) {
        synchronized (formats) {
            if (formats.get(formatType) != null) {
                formats.remove(formatType);
            }
            formats.put(formatType, format);
        }
    }

}
