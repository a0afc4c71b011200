/*
 * Abstract FragmentActivity base with the same one-time focus hook as ActivityEx: onUserHasFocus
 * runs on the first window-focus gain after each onCreate, and setStatusBarColor applies only on
 * API 21 and above.
 */
package com.meldeza.pf.activity.abs;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

public abstract class FragmentActivityEx extends FragmentActivity {
    private boolean isJustCreated = true;

    @Override
    protected void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        isJustCreated = true;
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flag is cleared after the first call, so later focus changes skip the hook.
        if (hasFocus & isJustCreated) {
            onUserHasFocus();
            isJustCreated = false;
        }
    }

    @TargetApi(21)
    protected void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(color);
        }
    }

    protected void onUserHasFocus() {/** inner Event **/}
}
