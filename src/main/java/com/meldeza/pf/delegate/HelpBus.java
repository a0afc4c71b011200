/*
 * Static publish/subscribe channel for help events, built like AppBus but typed to HelpBusEvent;
 * events sent with no subscriber are dropped and are not replayed later.
 */
package com.meldeza.pf.delegate;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * PUB/SUB for help action.
 */

public class HelpBus {
  private static PublishSubject<HelpBusEvent> publishSubject = PublishSubject.create();

  public static void send(HelpBusEvent event) {
    if (publishSubject.hasObservers()) publishSubject.onNext(event);
  }

  public static Subscription subscribe(Action1<HelpBusEvent> action1) {
    return publishSubject.subscribe(action1);
  }
}
