/*
 * Callback that receives an app BusEvent and hands it to the implementer.
 */
package com.meldeza.pf.delegate;

public interface OnBusEventReceive {
  void onEventReceive(BusEvent busEvent);
}
