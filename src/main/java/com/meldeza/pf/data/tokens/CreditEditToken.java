/*
 * Carries a Credit together with the calendars edited and deleted alongside it, and hands each
 * back unchanged through its getter.
 */
package com.meldeza.pf.data.tokens;

import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.finance.Credit;

import java.util.ArrayList;
import java.util.List;

public final class CreditEditToken {
  private Credit         credit;
  private List<Calendar> editedCalendars;
  private List<Calendar> deletedCalendars;

  /**
   * Wraps the single calendar in a new one-element list and leaves deletedCalendars null, so
   * getDeletedCalendars returns null for tokens built this way.
   */
  public CreditEditToken(Credit credit, Calendar calendar) {
    this.credit = credit;
    List<Calendar> calendars = new ArrayList<>(1);
    calendars.add(calendar);
    this.editedCalendars = calendars;
  }

  public CreditEditToken(
     Credit credit,
     List<Calendar> editedCalendars,
     List<Calendar> deletedCalendars) {
    this.credit = credit;
    // Both lists are stored by reference, so later changes to the caller's lists show through the
    // getters.
    this.editedCalendars = editedCalendars;
    this.deletedCalendars = deletedCalendars;
  }

  public Credit getCredit() {
    return credit;
  }

  public List<Calendar> getEditedCalendars() {
    return editedCalendars;
  }

  public List<Calendar> getDeletedCalendars() {
    return deletedCalendars;
  }

}
