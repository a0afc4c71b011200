/*
 * Receives credit ids from GeneralCreditView for taps, double taps, each popup-menu action, and
 * credits dropped on the account panel.
 */
package com.meldeza.pf.ui.workplace.credits;

import java.util.UUID;

public interface GeneralCreditViewCallback {
    void onCreditIconPressed(UUID id);
    void onCreditIconDoublePressed(UUID id);
    void onEditItemMenuPressed(UUID id);
    void onDeleteItemMenuPressed(UUID id);
    void onRestoreItemMenuPressed(UUID id);
    void onHideItemMenuPressed(UUID id);
    void onDetailItemMenuPressed(UUID id);
    void onIconDragToAccountPanel(UUID creditId);
}
