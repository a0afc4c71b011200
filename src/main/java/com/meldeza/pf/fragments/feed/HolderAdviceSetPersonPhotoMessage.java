/*
 * Advice card with a close button and an open button. Both dismiss the card through
 * closeCurrentMessage, and the open button also posts an "OpenPersonFragment" bus event. Fonts are
 * set once in the constructor, since setMessage sets no text from the message.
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

class HolderAdviceSetPersonPhotoMessage extends AbsMessageHolder implements View.OnClickListener {

    HolderAdviceSetPersonPhotoMessage(View itemView) {
        super(itemView);

        findViewById(R.id.btn_close).setOnClickListener(this);
        Button openButton = (Button) findViewById(R.id.btn_open);
        openButton.setOnClickListener(this);

        Typeface mediumFont = App.getMediumTypeface();
        openButton.setTypeface(mediumFont);

        Utils.setTypeface(itemView, R.id.title, mediumFont);
        Utils.setTypeface(itemView, R.id.message, App.getRegularTypeface());
    }

    @Override
    protected void setMessage(FeedMessage feedMessage) {
        super.setMessage(feedMessage);
    }

    @Override
    public void onClick(View view) {
        // The holder itself is the listener for both buttons, so the view id decides the action.
        switch (view.getId()) {
            case R.id.btn_close:
                UI.btnClick(() -> closeCurrentMessage());
                break;
            case R.id.btn_open:
                UI.btnClick(() -> {
                    // The close request is sent before the navigation request.
                    closeCurrentMessage();
                    AppBus.send(BusEvent.obtain("OpenPersonFragment"));
                });
                break;
        }
    }
}
