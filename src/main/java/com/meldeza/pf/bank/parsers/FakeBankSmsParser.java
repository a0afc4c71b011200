package com.meldeza.pf.bank.parsers;

import com.meldeza.banksmsparser.SberbankSmsParser;

/**
 * Парсер для заглушки SMS
 */
public class FakeBankSmsParser extends SberbankSmsParser {
}
