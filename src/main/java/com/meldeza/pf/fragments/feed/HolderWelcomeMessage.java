/*
 * Shows a static welcome card with a send button that posts a SendFeedback event on AppBus through
 * UI.btnClick. The constructor styles the button, title and text3 in the medium typeface, and
 * text1 and email in the regular one. setMessage reads nothing from the message itself.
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

/*package */class HolderWelcomeMessage extends AbsMessageHolder implements View.OnClickListener {

    /*package */HolderWelcomeMessage(View v) {
        super(v);

        Button btnSend = (Button) v.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);
        Typeface medium = App.getMediumTypeface();
        btnSend.setTypeface(medium);
        Utils.setTypeface(v, R.id.title, medium);
        // text3 takes the medium typeface like the title, unlike the other body lines.
        Utils.setTypeface(v, R.id.text3, medium);

        Typeface regular = App.getRegularTypeface();
        Utils.setTypeface(v, R.id.text1, regular);
        Utils.setTypeface(v, R.id.email, regular);
    }

    @Override
    protected void setMessage(FeedMessage message) {
        super.setMessage(message);
    }

    @Override
    public void onClick(View v) {
        // The clicked view is not checked, so any view using this listener sends the feedback
        // event.
        UI.btnClick(new Runnable() {
            @Override
            public void run() {
                AppBus.send(BusEvent.obtain("SendFeedback"));
            }
        });
    }
}
