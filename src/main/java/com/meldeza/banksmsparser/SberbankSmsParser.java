package com.meldeza.banksmsparser;

/**
 * Sberbank SMS (number 900): card or account first, then the optional date and time, the
 * operation, the amount and the balance, e.g.
 * "VISA1234 21.05.18 14:35 покупка 350р PYATEROCHKA Баланс: 12345.67р",
 * "MIR-1234 12:34 Зачисление 5 000р Баланс: 17 345.67р",
 * "ECMC1234 12:34 перевод 1000р от ИВАН И. Баланс: 2000р".
 */
public class SberbankSmsParser extends BankSmsParser {

    private static final String HEAD = "^([A-ZА-ЯЁ]+[- ]?\\d{4})\\s+(?:\\d{2}\\.\\d{2}\\.\\d{2,4}\\s+)?(?:\\d{1,2}:\\d{2}\\s+)?";
    private static final String BALANCE = "\\s*(?:баланс|доступно)";

    public SberbankSmsParser() {
        addPattern(TYPE_EXPENSE,
                HEAD + "(?:покупка|оплата услуг|оплата|списание)\\s+" + AMOUNT + "\\s?" + CURRENCY + "\\s*(.*?)" + BALANCE,
                1, 2, 3);
        addPattern(TYPE_CASH,
                HEAD + "(?:выдача наличных|выдача|снятие наличных|снятие)\\s+" + AMOUNT + "\\s?" + CURRENCY + "\\s*(.*?)" + BALANCE,
                1, 2, 3);
        addPattern(TYPE_INCOME,
                HEAD + "перевод\\s+" + AMOUNT + "\\s?" + CURRENCY + "\\s*(от\\s.*?)" + BALANCE,
                1, 2, 3);
        addPattern(TYPE_INCOME,
                HEAD + "(?:зачисление зарплаты|зачисление пенсии|зачисление|поступление|пополнение|возврат покупки|возврат)\\s+"
                        + AMOUNT + "\\s?" + CURRENCY + "\\s*(.*?)" + BALANCE,
                1, 2, 3);
    }
}
