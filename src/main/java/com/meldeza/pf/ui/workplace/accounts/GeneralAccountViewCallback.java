/*
 * Receives account-grid events from GeneralAccountView as account UUIDs: taps, double taps,
 * icon-onto-icon drops and popup-menu choices.
 */
package com.meldeza.pf.ui.workplace.accounts;

import java.util.UUID;

public interface GeneralAccountViewCallback {
    void onDragIconToIcon(UUID id1, UUID id2);
    void onAccountIconPressed(UUID accountId);
    void onAccountIconDoublePressed(UUID accountId);
    void onDetailItemMenuPressed(UUID itemId);
    void onEditItemMenuPressed(UUID itemId);
    void onHideItemMenuPressed(UUID itemId);
    void onRestoreItemMenuPressed(UUID itemId);
    void onDeleteItemMenuPressed(UUID itemId);
}
