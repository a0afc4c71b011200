/*
 * App-wide publish/subscribe channel: one static PublishSubject, shared by all callers, carries
 * BusEvent objects to every current subscriber.
 */
package com.meldeza.pf.delegate;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class AppBus {
  private static PublishSubject<BusEvent> publishSubject = PublishSubject.create();

  public static void send(BusEvent event) {
    // With no subscribers the event is dropped, and PublishSubject does not replay, so late
    // subscribers miss earlier events.
    if (publishSubject.hasObservers()) {publishSubject.onNext(event);}
  }

  public static Subscription subscribe(Action1<BusEvent> action1) {
    return publishSubject.subscribe(action1);
  }
}
