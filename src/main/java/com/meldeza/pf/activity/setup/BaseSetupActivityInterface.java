/*
 * Callbacks for each step of the first-run setup, from leaving the start preview, through the
 * configured pages, to completion.
 */
package com.meldeza.pf.activity.setup;

/**
 * Интерфейс для передачи основных событий настройки страниц
 */
public interface BaseSetupActivityInterface {

    void pageStartComplete();

    void setCurrencyCompleted(int currency);

    void setBudgetCompleted(int type, int preset);

    void cfgPersonsCompleted();

    void cfgAccountsCompleted();

    void cfgIncomesCompleted();

    void complete();
}
