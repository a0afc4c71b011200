/*
 * Base activity that collects Rx subscriptions registered by subclasses and unsubscribes them when
 * the activity is destroyed. It also fires a one-time hook the first time its window gains focus
 * after creation. Subclasses call rxSubscribe while running and override onUserHasFocus for work
 * that needs a focused window.
 */
package com.meldeza.pf.activity.abs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Window;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;

import java.util.HashSet;
import java.util.Set;

import rx.Subscription;

@SuppressLint("Registered")
public class ActivityEx extends Activity {
    /**
     * Created lazily on the first rxSubscribe, so an activity that never subscribes keeps it null;
     * being a HashSet, a subscription added twice is stored once.
     */
    private Set<Subscription> subscriptions;
    private boolean isJustCreated = true;

    protected void rxSubscribe(Subscription subscription) {
        if (Utils.isNull(subscriptions)) {
            subscriptions = new HashSet<>(1);
        }
        subscriptions.add(subscription);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        // Set again here so that a newly created instance fires onUserHasFocus on its first focus
        // gain.
        isJustCreated = true;
    }

    @Override
    protected void onDestroy() {
        App.SystemLog("ActivityEx: unsubscribe: " + this.getClass().getSimpleName());
        if (subscriptions != null) {
            for (Subscription sub : subscriptions) {
                // Null entries and subscriptions that are already finished are skipped, so only
                // live ones are cancelled.
                if (sub != null && !sub.isUnsubscribed()) {
                    sub.unsubscribe();
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flag is cleared after the hook runs, so later focus changes do not call it again.
        if (hasFocus & isJustCreated) {
            onUserHasFocus();
            isJustCreated = false;
        }
    }

    @TargetApi(21)
    protected void setStatusBarColor(int color) {
        Window window = getWindow();
        // setStatusBarColor exists only from API 21, so on older devices this method does nothing.
        if (window != null && Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(color);
        }
    }

    protected void onUserHasFocus() {/** inner Event **/}
}
