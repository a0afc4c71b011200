/*
 * A single-value subscriber for rx.Single that reports an error to App.sendCrashReport with its
 * OnErrorAction, unless the action is Nothing; subclasses supply onSuccess.
 */
package com.meldeza.pf.rx;

import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;

import rx.SingleSubscriber;

public abstract class SuccessSubscriber<T> extends SingleSubscriber<T> {

    private OnErrorAction onErrorAction;

    public SuccessSubscriber(OnErrorAction onErrorAction) {
        this.onErrorAction = onErrorAction;
    }

    @Override
    public void onError(Throwable e) {
        if(onErrorAction != OnErrorAction.Nothing) {
            App.sendCrashReport(e, onErrorAction);
        }
    }

    /**
     * Gives a subscriber that discards the value, for when only the error reporting is needed.
     */
    public static <A> SuccessSubscriber<A> empty(OnErrorAction onErrorAction) {
        return new SuccessSubscriber<A>(onErrorAction) {
            @Override
            public void onSuccess(A a) {

            }
        };
    }
}
