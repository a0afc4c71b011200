/*
 * Shows a static version-update card whose text comes entirely from its layout. The constructor
 * only sets a medium typeface on the two titles and a regular typeface on the seven body lines.
 * Nothing reads the message beyond the base class call in setMessage, so every instance looks the
 * same.
 */
package com.meldeza.pf.fragments.feed;

import android.graphics.Typeface;
import android.view.View;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.feed.FeedMessage;

/*package */class HolderVersionUpdateMessage extends AbsMessageHolder {

    /*package */HolderVersionUpdateMessage(View item) {
        super(item);

        Typeface medium = App.getMediumTypeface();
        Utils.setTypeface(item, R.id.title, medium);
        Utils.setTypeface(item, R.id.title2, medium);

        Typeface regular = App.getRegularTypeface();
        Utils.setTypeface(item, R.id.line1, regular);
        Utils.setTypeface(item, R.id.line2, regular);
        Utils.setTypeface(item, R.id.line3, regular);
        Utils.setTypeface(item, R.id.line4, regular);
        Utils.setTypeface(item, R.id.r2line1, regular);
        Utils.setTypeface(item, R.id.r2line2, regular);
        Utils.setTypeface(item, R.id.r2line3, regular);
    }

    @Override
    protected void setMessage(FeedMessage message) {
        // Only the base class handling runs; no view here reflects message data.
        super.setMessage(message);
    }
}
