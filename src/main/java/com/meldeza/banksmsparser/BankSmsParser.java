package com.meldeza.banksmsparser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Parses the text of a bank SMS into an operation: its type, amount, card and details (merchant,
 * payer). A parser is a list of patterns tried in order; the first that matches gives the result.
 * Each pattern is a regular expression (case-insensitive, found anywhere in the text after its
 * white space is collapsed) plus the numbers of its capturing groups that hold the card, the
 * amount and the details (0 = the pattern has no such group). The built-in banks add their patterns
 * in their constructors; XmlBankParser builds parsers from banksmspatterns.xml.
 *
 * System SMS (one-time codes, passwords) are recognised by a shared list of patterns; such messages
 * hold no operation and are not kept.
 */
public class BankSmsParser {

    /** Покупка, оплата, списание */
    public static final String TYPE_EXPENSE = "expense";
    /** Зачисление, пополнение, входящий перевод, возврат */
    public static final String TYPE_INCOME = "income";
    /** Снятие наличных */
    public static final String TYPE_CASH = "cash";

    /** Amount with optional thousands spaces and decimals: "350", "12 345,67", "1 250.5" */
    protected static final String AMOUNT = "(\\d[\\d ]*(?:[.,]\\d{1,2})?)";
    /** Currency written after an amount (longer names first, so "руб." is not read as "р") */
    protected static final String CURRENCY = "(?:руб|rur|rub|usd|eur|р|₽|\\$|€)\\.?";

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

    /** Built-in system SMS patterns, used until initSystemSms gives the file's list. */
    private static final List<String> DEFAULT_SYSTEM_SMS = Collections.unmodifiableList(Arrays.asList(
            "никому не (?:сообщайте|говорите)",
            "\\bпарол[ьяе]\\b",
            "\\bкод (?:подтверждения|для)\\b",
            "\\b(?:parol|kod)\\b"
    ));

    private static volatile List<Pattern> systemSms = compileAll(DEFAULT_SYSTEM_SMS);

    private final List<SmsPattern> patterns = new ArrayList<>();

    public BankSmsParser() {
    }

    /**
     * Adds a pattern tried after those added before it.
     *
     * @param type         operation type of a match: TYPE_EXPENSE, TYPE_INCOME, TYPE_CASH
     * @param regex        regular expression
     * @param cardGroup    group holding the card (or account) number, 0 if none
     * @param amountGroup  group holding the amount, required
     * @param detailsGroup group holding the details, 0 if none
     */
    protected void addPattern(String type, String regex, int cardGroup, int amountGroup, int detailsGroup) {
        patterns.add(new SmsPattern(type, Pattern.compile(regex, FLAGS), cardGroup, amountGroup, detailsGroup));
    }

    /**
     * @return the operation in the text, or null when no pattern matches it
     */
    public Result parseSms(String text) {
        if (text == null) return null;
        String sms = normalize(text);
        for (SmsPattern smsPattern : patterns) {
            Matcher m = smsPattern.pattern.matcher(sms);
            if (m.find()) {
                BigDecimal amount = parseAmount(group(m, smsPattern.amountGroup));
                if (amount == null) continue;
                String card = group(m, smsPattern.cardGroup);
                if (card != null) {
                    card = card.replace(" ", "");
                    if (card.equals("")) card = null;
                }
                String details = group(m, smsPattern.detailsGroup);
                return new Result(smsPattern.type, amount, card, details == null ? "" : details.trim());
            }
        }
        return null;
    }

    /**
     * Replaces the system SMS patterns with the given list (from banksmspatterns.xml). A pattern
     * that does not compile is skipped.
     */
    public static void initSystemSms(List<String> patternList) {
        systemSms = compileAll(patternList);
    }

    /**
     * True for a message that holds no operation: a one-time code, a password and the like.
     */
    public static boolean isSystemBankSms(String text) {
        if (text == null) return false;
        String sms = normalize(text);
        for (Pattern pattern : systemSms) {
            if (pattern.matcher(sms).find()) return true;
        }
        return false;
    }

    private static List<Pattern> compileAll(List<String> patternList) {
        List<Pattern> result = new ArrayList<>();
        for (String regex : patternList) {
            try {
                result.add(Pattern.compile(regex, FLAGS));
            } catch (PatternSyntaxException ignored) {
                // a bad pattern in the file must not stop the others
            }
        }
        return Collections.unmodifiableList(result);
    }

    /** No-break spaces, tabs and line breaks become single spaces. */
    private static String normalize(String text) {
        return text.replace('\u00A0', ' ').replace('\u202F', ' ').replaceAll("\\s+", " ").trim();
    }

    private static String group(Matcher m, int group) {
        return (group > 0 && group <= m.groupCount()) ? m.group(group) : null;
    }

    /**
     * "12 345,67" and "12345.67" give 12345.67; with both separators present the last one is the
     * decimal point ("1,234.50", "1.234,50"). Null when the text is no number.
     */
    static BigDecimal parseAmount(String text) {
        if (text == null) return null;
        String s = text.replace(" ", "");
        int comma = s.lastIndexOf(',');
        int dot = s.lastIndexOf('.');
        if (comma >= 0 && dot >= 0) {
            if (comma > dot) {
                s = s.replace(".", "").replace(',', '.');
            } else {
                s = s.replace(",", "");
            }
        } else if (comma >= 0) {
            s = s.replace(',', '.');
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static final class SmsPattern {
        final String type;
        final Pattern pattern;
        final int cardGroup;
        final int amountGroup;
        final int detailsGroup;

        SmsPattern(String type, Pattern pattern, int cardGroup, int amountGroup, int detailsGroup) {
            this.type = type;
            this.pattern = pattern;
            this.cardGroup = cardGroup;
            this.amountGroup = amountGroup;
            this.detailsGroup = detailsGroup;
        }
    }

    /**
     * An operation read from a bank SMS.
     */
    public static class Result {
        private final String type;
        private final BigDecimal amount;
        private final String cardIdStr;
        private final String details;

        Result(String type, BigDecimal amount, String cardIdStr, String details) {
            this.type = type;
            this.amount = amount;
            this.cardIdStr = cardIdStr;
            this.details = details;
        }

        /** TYPE_EXPENSE, TYPE_INCOME or TYPE_CASH */
        public String getType() {
            return type;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        /** Card or account as written in the SMS ("VISA1234", "*1234"), null when it has none */
        public String getCardIdStr() {
            return cardIdStr;
        }

        /** Merchant or payer, "" when the SMS names none */
        public String getDetails() {
            return details;
        }
    }
}
