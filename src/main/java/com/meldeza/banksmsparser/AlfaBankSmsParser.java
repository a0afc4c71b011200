package com.meldeza.banksmsparser;

/**
 * Alfa-Bank SMS, in Latin transliteration with the card first, e.g.
 * "1234*5678 Pokupka Uspeshno Summa: 350,00 RUR Ostatok: 12345,67 RUR RU/MOSCOW/PYATEROCHKA 21.05.2018 14:35:00",
 * "1234*5678 Postuplenie Summa: 5000,00 RUR Ostatok: 17345,67 RUR 21.05.2018 14:35:00",
 * or with the card after the word "karta" ("карта"), e.g.
 * "Karta *5678: Pokupka 350.00 RUR; PYATEROCHKA; 21.05.2019 14:35, dostupno 12345.67 RUR".
 */
public class AlfaBankSmsParser extends BankSmsParser {

    private static final String HEAD = "^(\\d{4}\\*\\d{4})\\s+";
    private static final String SUMMA = "(?:\\s+uspeshno)?\\s+summa:\\s*" + AMOUNT + "\\s?" + CURRENCY
            + "\\s+ostatok:\\s*\\d[\\d ]*(?:[.,]\\d{1,2})?\\s?" + CURRENCY + "\\s*(.*?)\\s*\\d{2}\\.\\d{2}\\.\\d{4}";
    private static final String KARTA = "^(?:karta|карта)\\s*(\\*\\d{4})[:.]?\\s*";
    private static final String KARTA_TAIL = "\\s+" + AMOUNT + "\\s?" + CURRENCY + "[;.,]\\s*(?:(.*?)[;.,]\\s*)?\\d{2}\\.\\d{2}\\.\\d{2,4}";

    public AlfaBankSmsParser() {
        addPattern(TYPE_EXPENSE, HEAD + "(?:pokupka|oplata|spisanie)" + SUMMA, 1, 2, 3);
        addPattern(TYPE_CASH, HEAD + "(?:vydacha nalichnyh|vydacha|snyatie)" + SUMMA, 1, 2, 3);
        addPattern(TYPE_INCOME, HEAD + "(?:postuplenie|popolnenie|zachislenie|vozvrat)" + SUMMA, 1, 2, 3);
        addPattern(TYPE_EXPENSE, KARTA + "(?:pokupka|oplata|покупка|оплата)" + KARTA_TAIL, 1, 2, 3);
        addPattern(TYPE_CASH, KARTA + "(?:vydacha|snyatie|выдача|снятие)(?: nalichnyh| наличных)?" + KARTA_TAIL, 1, 2, 3);
        addPattern(TYPE_INCOME, KARTA + "(?:postuplenie|popolnenie|поступление|пополнение)" + KARTA_TAIL, 1, 2, 3);
    }
}
