/*
 * A base subscriber that ignores completion and reports a stream error to App.sendCrashReport with
 * its OnErrorAction, unless that action is Nothing; subclasses supply onNext.
 */
package com.meldeza.pf.rx;

import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;

import rx.Subscriber;

public abstract class SimpleSubscriber<T> extends Subscriber<T> {

    private OnErrorAction onErrorAction;


    public SimpleSubscriber(OnErrorAction onErrorAction) {
        this.onErrorAction = onErrorAction;
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        if(onErrorAction != OnErrorAction.Nothing) {
            App.sendCrashReport(e, onErrorAction);
        }
    }

    /**
     * Gives a subscriber that discards every item, for when only the error reporting is needed.
     */
    public static <A> SimpleSubscriber<A> empty(OnErrorAction onErrorAction) {
        return new SimpleSubscriber<A>(onErrorAction) {
            @Override
            public void onNext(A a) {

            }
        };
    }
}
