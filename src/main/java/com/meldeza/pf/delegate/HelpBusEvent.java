/*
 * Describes one help action as a string taken from the constants below. Instances are made only
 * through obtain and expose just that action string. BusAction lists the same six constants, so
 * lint can check that string arguments annotated with it use one of them.
 */
package com.meldeza.pf.delegate;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class HelpBusEvent {
  // ----- BUS EVENT -----
  public static final String HELP_MAIN_FRAGMENT_BTN_COST_PRESSED         = "Help.MainFragmentBntCostPressed";
  public static final String HELP_COST_FRAGMENT_BTN_GROUP_PRESSED        = "Help.CostFragmentBntGroupPressed";
  public static final String HELP_COST_FRAGMENT_BTN_COST_L1_PRESSED      = "Help.CostFragmentBntCostL1Pressed";
  public static final String HELP_COST_FRAGMENT_BTN_COST_L2_PRESSED      = "Help.CostFragmentBntCostL2Pressed";
  public static final String HELP_COST_FRAGMENT_POPUP_MENU               = "Help.CostFragmentPopupMenu";
  public static final String HELP_COST_FRAGMENT_COST_GROUP_EXPANDED      = "Help.CostFragmentBntGroupExpanded";

  @StringDef({HELP_COST_FRAGMENT_BTN_GROUP_PRESSED, HELP_COST_FRAGMENT_BTN_COST_L1_PRESSED,
      HELP_COST_FRAGMENT_BTN_COST_L2_PRESSED, HELP_COST_FRAGMENT_POPUP_MENU,
      HELP_MAIN_FRAGMENT_BTN_COST_PRESSED, HELP_COST_FRAGMENT_COST_GROUP_EXPANDED})
  @Retention(RetentionPolicy.SOURCE)
  public
  @interface BusAction {
  }

  /**
   * Set to the string given to obtain, and never changed afterwards since the class has no setter.
   */
  private String event;
  private String[] args;

  /**
   * Private, so obtain is the only way to create an event, and each call makes a new instance.
   */
  private HelpBusEvent(String event) {
    this.event = event;
    this.args = new String[0];
  }

  /**
   * Create a new instance of HelpBusEvent.
   * @param event is a type for send to bus.
   * @return a new instance
   */
  public static HelpBusEvent obtain(String event) {return new HelpBusEvent(event);}

  public String getEvent() {
    return event;
  }
}
