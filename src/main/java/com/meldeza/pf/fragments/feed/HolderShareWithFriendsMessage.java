/*
 * Shows a fixed invite card whose only control is a send button. A tap posts a SendInvite event on
 * AppBus through UI.btnClick. The constructor sets typefaces on the title, message and button, and
 * setMessage only calls the base class.
 */
package com.meldeza.pf.fragments.feed;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;

/*package */class HolderShareWithFriendsMessage extends AbsMessageHolder implements View.OnClickListener {

    /*package */HolderShareWithFriendsMessage(View v) {
        super(v);
        Button btnSend = (Button) v.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);
        Typeface medium = App.getMediumTypeface();
        Utils.setTypeface(v, R.id.title, medium);
        btnSend.setTypeface(medium);
        Utils.setTypeface(v, R.id.message, App.getRegularTypeface());
        btnSend.setOnClickListener(this);
    }

    @Override
    protected void setMessage(FeedMessage message) {
        super.setMessage(message);
    }

    @Override
    public void onClick(View v) {
        // onClick does not check which view was tapped, so every view given this listener sends
        // the same event.
        UI.btnClick(new Runnable() {
            @Override
            public void run() {
                AppBus.send(BusEvent.obtain("SendInvite"));
            }
        });
    }
}
