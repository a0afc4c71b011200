/*
 * Holder with no views of its own, used for message types the factory does not map; it only
 * records the bound message.
 */
package com.meldeza.pf.fragments.feed;

import android.view.View;

import com.meldeza.pf.app.feed.FeedMessage;

class HolderEmptyMessage extends AbsMessageHolder {

    HolderEmptyMessage(View itemView) {
        super(itemView);
    }

    @Override
    protected void setMessage(FeedMessage feedMessage) {
        super.setMessage(feedMessage);
    }
}
