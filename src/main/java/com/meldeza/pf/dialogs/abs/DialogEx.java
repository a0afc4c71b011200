/*
 * Base dialog that adds a one-time hook for the first moment its window gains focus. It also
 * tracks Rx subscriptions so that dismissing the dialog unsubscribes them, and offers helpers for
 * the status bar color and for running an action after dismissal. Every constructor sets
 * isJustCreated, and that flag limits onUserHasFocus to a single call. Subclasses may register
 * subscriptions with rxSubscribe at any point before dismiss.
 */
package com.meldeza.pf.dialogs.abs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Window;
import android.view.WindowManager;

import com.meldeza.common.ui.UI;

import java.util.HashSet;
import java.util.Set;

import rx.Subscription;

public abstract class DialogEx extends Dialog {
    private int mWindowAnimations;

    public DialogEx(@NonNull Context context) {
        super(context);
        isJustCreated = true;
    }

    public DialogEx(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        isJustCreated = true;
    }

    protected DialogEx(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        isJustCreated = true;
    }

    private void tryDisableWindowAnimations() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            mWindowAnimations = params.windowAnimations;
            params.windowAnimations = 0;
            window.setAttributes(params);
        }
    }

    private void tryEnableWindowAnimations() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.windowAnimations = mWindowAnimations;
            window.setAttributes(params);
        }
    }

    /**
     * True from construction until the first focus gain. Once cleared it is never set again, so
     * later focus changes do not rerun onUserHasFocus.
     */
    private boolean isJustCreated = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flag is cleared only after the hook returns, so a hook that throws leaves it set and
        // the next focus gain calls the hook again.
        if (hasFocus & isJustCreated) {
            onUserHasFocus();
            isJustCreated = false;
        }
    }

    /**
     * Called once, the first time the dialog window gains focus.
     */
    protected void onUserHasFocus() {

    }

    /**
     * Created lazily on the first rxSubscribe call. Because it is a HashSet, registering the same
     * subscription twice keeps one entry.
     */
    private Set<Subscription> subscriptions;

    protected void rxSubscribe(Subscription subscription) {
        if (subscriptions == null) {
            subscriptions = new HashSet<>(1);
        }
        subscriptions.add(subscription);
    }

    @Override
    public void dismiss() {

        // Active subscriptions are cancelled before super.dismiss() runs. Null entries and
        // subscriptions that are already unsubscribed are skipped.
        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                if (subscription != null && !subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                }
            }
        }
        super.dismiss();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setStatusBarColor(int color) {
        Window window = getWindow();
        if (window != null) {
            // Below Lollipop, or when there is no window, this method does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(color);
            }
        }
    }

    protected void btnClick(Runnable action) {
        UI.btnClick(action);
    }

    protected void dismissAndPost(Runnable runnable) {
        dismissAndPost(runnable, 0);
    }

    protected void dismissAndPost(Runnable runnable, int i) {
        // A positive delay dismisses first, then posts the runnable to a Handler bound to the
        // calling thread's Looper, so this path needs a thread with a Looper. Zero or a negative
        // value, as the one-argument overload passes, runs the runnable synchronously right after
        // dismiss().
        if (i > 0) {
            dismiss();
            new Handler().postDelayed(runnable, i);
        } else {
            dismiss();
            runnable.run();
        }
    }

}
