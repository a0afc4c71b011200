/*
 * Events the cost edit view sends up: name edits, person selection, icon and currency requests,
 * plus calendar events.
 */
package com.meldeza.pf.dialogs.edit.cost;

import com.meldeza.pf.dialogs.edit.ItemCalendarViewCallback;

import java.util.UUID;

public interface CostEditViewCallback extends ItemCalendarViewCallback {
	void onNameChanged(String text);

	void onPersonSelect(UUID personId);

	void reqAdjustIcon();

	void reqAdjustCurrency();
}
