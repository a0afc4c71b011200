/*
 * A base subscriber that ignores emitted items and reports a stream error to App.sendCrashReport
 * with its OnErrorAction, unless that action is Nothing; subclasses supply onCompleted.
 */
package com.meldeza.pf.rx;

import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;

import rx.Subscriber;

public abstract class CompleteSubscriber<T> extends Subscriber<T> {

    private OnErrorAction onErrorAction;


    public CompleteSubscriber(OnErrorAction onErrorAction) {
        this.onErrorAction = onErrorAction;
    }

    @Override
    public void onError(Throwable e) {
        if(onErrorAction != OnErrorAction.Nothing) {
            App.sendCrashReport(e, onErrorAction);
        }
    }

    @Override
    public void onNext(T t) {

    }
}
