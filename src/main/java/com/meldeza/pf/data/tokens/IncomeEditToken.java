/*
 * Carries an Income together with the calendars edited and deleted with it, through three
 * constructors: no calendar, one calendar, or explicit edited and deleted lists.
 */
package com.meldeza.pf.data.tokens;

import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.finance.Income;

import java.util.ArrayList;
import java.util.List;

public final class IncomeEditToken {
  private Income         income;
  private List<Calendar> editedCalendars;
  private List<Calendar> deletedCalendars;

  public IncomeEditToken(Income income) {
    this.income = income;
    // Starts with an empty, mutable edited list; deletedCalendars stays null here, as it also does
    // in the one-calendar constructor.
    this.editedCalendars = new ArrayList<>();
  }

  public IncomeEditToken(Income income, Calendar calendar) {
    this.income = income;
    List<Calendar> calendars = new ArrayList<>(1);
    calendars.add(calendar);
    this.editedCalendars = calendars;
  }

  public IncomeEditToken(
     Income income,
     List<Calendar> editedCalendars,
     List<Calendar> deletedCalendars) {
    this.income = income;
    // The lists are kept by reference, not copied, so the caller and the token share them.
    this.editedCalendars = editedCalendars;
    this.deletedCalendars = deletedCalendars;
  }

  public Income getIncome() {
    return income;
  }

  public List<Calendar> getEditedCalendars() {
    return editedCalendars;
  }

  public List<Calendar> getDeletedCalendars() {
    return deletedCalendars;
  }

}
