package com.meldeza.banksmsparser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import java.io.File;
import java.math.BigDecimal;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each bank's parser on its SMS texts: a purchase, an income and a text it must not take. Each
 * text goes through the built-in parser and through the bank's patterns in the asset
 * banksmspatterns.xml, which replace the built-in ones once the app has the file.
 */
public class BankSmsParsersTest {
    private static Document asset;

    @BeforeClass
    public static void readAsset() throws Exception {
        asset = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/assets/banksmspatterns.xml"));
    }

    @Test
    public void sberbank() {
        for (BankSmsParser parser : parsers(new SberbankSmsParser(), "sberbank")) {
            check(parser.parseSms("VISA1234 21.05.18 14:35 покупка 350р PYATEROCHKA Баланс: 12345.67р"),
                    "expense", "350", "VISA1234", "PYATEROCHKA");
            check(parser.parseSms("MIR-1234 12:34 Зачисление 5 000р Баланс: 17 345.67р"),
                    "income", "5000", "MIR-1234", "");
            assertNull(parser.parseSms("Сбербанк Онлайн: вход в приложение 21.05.18 14:35"));
        }
    }

    @Test
    public void tinkoff() {
        for (BankSmsParser parser : parsers(new TinkoffSmsParser(), "tinkoff")) {
            check(parser.parseSms("Покупка, карта *1234. 350 RUB. PYATEROCHKA. Доступно 12345.67 RUB"),
                    "expense", "350", "*1234", "PYATEROCHKA");
            check(parser.parseSms("Пополнение. Карта *1234. Перевод от Иван И. 5000 RUB. Доступно 17345.67 RUB"),
                    "income", "5000", "*1234", "Перевод от Иван И");
            assertNull(parser.parseSms("Кэшбэк за май будет начислен на счет в июне"));
        }
    }

    @Test
    public void alfaBank() {
        for (BankSmsParser parser : parsers(new AlfaBankSmsParser(), "alfabank")) {
            check(parser.parseSms("1234*5678 Pokupka Uspeshno Summa: 350,00 RUR Ostatok: 12345,67 RUR RU/MOSCOW/PYATEROCHKA 21.05.2018 14:35:00"),
                    "expense", "350.00", "1234*5678", "RU/MOSCOW/PYATEROCHKA");
            check(parser.parseSms("1234*5678 Postuplenie Summa: 5000,00 RUR Ostatok: 17345,67 RUR 21.05.2018 14:35:00"),
                    "income", "5000", "1234*5678", "");
            assertNull(parser.parseSms("Karta *5678 zablokirovana. Tel. 88002000000"));
        }
    }

    /** The senders the asset maps to banks, and the messages that hold no operation. */
    @Test
    public void assetSendersAndSystemSms() {
        Map<String, String> phones = XmlBankParser.obtainBankPhoneMap(asset);
        assertEquals("sberbank", phones.get("900"));
        assertEquals("tinkoff", phones.get("Tinkoff"));
        assertEquals("alfabank", phones.get("Alfa-Bank"));
        assertNull(phones.get("+79990001122"));
        BankSmsParser.initSystemSms(XmlBankParser.obtainSystemSmsPatternList(asset));
        assertTrue(BankSmsParser.isSystemBankSms("Код подтверждения: 1234. Никому не сообщайте его"));
        assertFalse(BankSmsParser.isSystemBankSms("VISA1234 покупка 350р PYATEROCHKA Баланс: 12345.67р"));
    }

    private static BankSmsParser[] parsers(BankSmsParser builtIn, String bankId) {
        return new BankSmsParser[]{builtIn, XmlBankParser.obtain(asset, bankId)};
    }

    private static void check(BankSmsParser.Result result, String type, String amount, String card, String details) {
        assertNotNull(result);
        assertEquals(type, result.getType());
        assertEquals(0, new BigDecimal(amount).compareTo(result.getAmount()));
        assertEquals(card, result.getCardIdStr());
        assertEquals(details, result.getDetails());
    }
}
