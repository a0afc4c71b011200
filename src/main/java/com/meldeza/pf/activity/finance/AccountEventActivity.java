/*
 * Adds nothing to ActivityEx when created, and when finishing it swaps in the close animation pair
 * used for screens that open on top.
 */
package com.meldeza.pf.activity.finance;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.meldeza.pf.R;
import com.meldeza.pf.activity.abs.ActivityEx;

public class AccountEventActivity extends ActivityEx {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void finish() {
        // The transition override comes after super.finish() so that it replaces the default exit
        // animation for this close.
        super.finish();
		overridePendingTransition(R.anim.on_top_activity_close_enter, R.anim.on_top_activity_close_exit);
    }
}
