/*
 * Calls the cost edit dialog makes to fill the view: name, icon, currency, persons and calendar.
 */
package com.meldeza.pf.dialogs.edit.cost;

import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.dialogs.edit.ItemCalendarViewInterface;

import java.util.List;

public interface CostEditViewInterface extends ItemCalendarViewInterface {
	void setName(String text);

	/**
	 * The first list is shown in the panel; the second stays hidden behind a plus cell when it is
	 * not empty.
	 */
	void setPersons(List<Person> names, List<Person> hiddenNames);

	void setCostIcon(int resId);

	void setCurrency(Currency currency);

	void setPerson1Active();

	void cfgViewByCost(Cost cost);
}
