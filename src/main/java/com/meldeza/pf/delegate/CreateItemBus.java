/*
 * A separate static channel, apart from AppBus, that carries item-creation events. Its nested
 * BusEvent wraps an item with an integer type tag, and send drops an event when nothing is
 * subscribed. Inside this class the name BusEvent means the nested class, not the package-level
 * BusEvent.
 */
package com.meldeza.pf.delegate;

import android.support.annotation.IntDef;

import com.meldeza.pf.app.Transaction;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * PUB/SUB from ROOT Activity to it's fragments for create new item from Popup menu.
 */

@Deprecated
public class CreateItemBus {
  private static PublishSubject<BusEvent> publishSubject = PublishSubject.create();

  public static void send(BusEvent event) {
    if (publishSubject.hasObservers()) publishSubject.onNext(event);
  }

  public static Subscription subscribe(Action1<BusEvent> action1) {
    return publishSubject.subscribe(action1);
  }

  public final static class BusEvent {
    @ItemType private int    itemType;
    private             Object item;

    private BusEvent(int itemType, Object item) {
      this.itemType = itemType;
      this.item = item;
    }

    public BusEvent(Transaction tran) {
      // This is the only public way to build an event, so itemType is TRANSACTION and the cast in
      // getTransaction matches the stored item.
      this(ItemType.TRANSACTION, tran);
    }

    public int getItemType() {
      return itemType;
    }

    public Transaction getTransaction() {
      return (Transaction) item;
    }
  }

  @IntDef(value = ItemType.TRANSACTION)
  @Retention(RetentionPolicy.SOURCE)
  public @interface ItemType {
    int TRANSACTION = 6;
  }
}
