/*
 * Bundles a Cost with a map from PersonCost to Calendar so both travel together as one value; the
 * constructor keeps the given map reference and the getter returns that same reference.
 */
package com.meldeza.pf.data.tokens;

import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.finance.PersonCost;

import java.util.Map;

public final class CostEditToken {
  private Cost        cost;
  Map<PersonCost, Calendar> calendarMap;

   public CostEditToken(Cost cost, Map<PersonCost, Calendar> calendarMap) {
      this.cost = cost;
      this.calendarMap = calendarMap;
   }

   public Cost getCost() {
      return cost;
   }

   public Map<PersonCost, Calendar> getCalendarMap() {
      return calendarMap;
   }

}
