/*
 * Setters an item editor offers for owner photo, icon, name, person list and name editability.
 */
package com.meldeza.pf.dialogs.edit;

import com.meldeza.pf.app.Person;

import java.util.List;

public interface AbsEditItemInterface {

	void setOwnerPhoto(Person person);
	void setItemIcon(int iconId);
	void setItemName(String text);
	void setPersons(List<Person> persons);
	void setNameCanChange(boolean status);
	
}
