/*
 * Callbacks from an item editor: picked person, name edits, icon adjustment requests.
 */
package com.meldeza.pf.dialogs.edit;

import com.meldeza.pf.app.Person;

public interface AbsEditItemCallback {
	void onPersonSelect(Person person);
	void onNameChanged(String text);
	void reqAdjustIcon();
}
