package com.meldeza.pf.fragments.feed;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.app.feed.FeedMessageGoogleAdvert;

/*package */class HolderGoogleAdvertMessage extends AbsMessageHolder {
    /**
     * Feed card for message type 15: the native ad held by FeedMessageGoogleAdvert, shown as its
     * headline, body and call to action. A message without an ad leaves the texts empty.
     */
    private TextView title, message, action;

    /*package */HolderGoogleAdvertMessage(View item) {
        super(item);

        title = (TextView) findViewById(R.id.title);
        message = (TextView) findViewById(R.id.message);
        action = (TextView) findViewById(R.id.btn_action);

        Typeface medium = App.getMediumTypeface();
        title.setTypeface(medium);
        action.setTypeface(medium);

        message.setTypeface(App.getRegularTypeface());
    }

    @Override
    protected void setMessage(FeedMessage feedMessage) {
        super.setMessage(feedMessage);
        UnifiedNativeAd nativeAd = null;
        if (feedMessage instanceof FeedMessageGoogleAdvert) {
            nativeAd = ((FeedMessageGoogleAdvert) feedMessage).getNativeAd();
        }
        if (nativeAd != null) {
            title.setText(nativeAd.getHeadline());
            message.setText(nativeAd.getBody());
            action.setText(nativeAd.getCallToAction());
        } else {
            title.setText("");
            message.setText("");
            action.setText("");
        }
    }
}
