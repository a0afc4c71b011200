package com.meldeza.banksmsparser;

/**
 * Tinkoff SMS: the operation, the card or account, the amount, the merchant and what is
 * available, e.g. "Покупка, карта *1234. 350 RUB. PYATEROCHKA. Доступно 12345.67 RUB",
 * "Пополнение, карта *1234. 5000 RUB. Доступно 17345.67 RUB",
 * "Пополнение. Карта *1234. Перевод от Иван И. 5000 RUB. Доступно 17345.67 RUB".
 */
public class TinkoffSmsParser extends BankSmsParser {

    private static final String CARD = "[.,]\\s*(?:карта|счет|счёт)\\s*(\\*\\d{4})?[^.]*\\.\\s*";
    private static final String AVAILABLE = "\\.?\\s*(?:доступно|баланс)";
    private static final String INCOME = "(?:пополнение|зачисление|поступление|возврат)";

    public TinkoffSmsParser() {
        addPattern(TYPE_EXPENSE,
                "^(?:покупка|оплата|списание)" + CARD + AMOUNT + "\\s?" + CURRENCY + "\\s*(.*?)" + AVAILABLE,
                1, 2, 3);
        addPattern(TYPE_CASH,
                "^(?:снятие|выдача)(?: наличных)?" + CARD + AMOUNT + "\\s?" + CURRENCY + "\\s*(.*?)" + AVAILABLE,
                1, 2, 3);
        addPattern(TYPE_INCOME,
                "^" + INCOME + CARD + AMOUNT + "\\s?" + CURRENCY,
                1, 2, 0);
        // the payer before the amount; the amount must be followed by what is available, so that
        // no other number in the text is taken for it
        addPattern(TYPE_INCOME,
                "^" + INCOME + CARD + "(.*?)\\.\\s*" + AMOUNT + "\\s?" + CURRENCY + AVAILABLE,
                1, 3, 2);
    }
}
