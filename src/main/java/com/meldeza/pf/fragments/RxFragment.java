/*
 * Fragment that collects RxJava subscriptions through rxSubscribe and, when its view is destroyed,
 * unsubscribes each one still active.
 */
package com.meldeza.pf.fragments;

import android.support.v4.app.Fragment;

import com.meldeza.pf.App;

import java.util.HashSet;
import java.util.Set;

import rx.Subscription;

public class RxFragment extends Fragment{
    private Set<Subscription> subscriptions;

    protected void rxSubscribe(Subscription subscription) {
        if(subscriptions == null) {
            // The set is created on first use, and adding the same subscription twice stores it
            // only once.
            subscriptions = new HashSet<>(1);
        }
        subscriptions.add(subscription);
    }

    @Override
    public void onDestroyView() {
        App.SystemLog("RxFragment: unsubscribe: " + this.getClass().getSimpleName());
        if(subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                // Null entries and subscriptions that have already ended are skipped.
                if(subscription != null && !subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                }
            }
        }
        // The set is never cleared. On a later onDestroyView its entries are skipped because they
        // are already unsubscribed.
        super.onDestroyView();
    }
}
