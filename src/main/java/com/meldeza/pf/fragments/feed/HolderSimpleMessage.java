/*
 * Shows a generic feed card whose title and body come straight from the message, with a close
 * button. The constructor binds the two text views and the button and sets typefaces. setMessage
 * copies getTitle and getText on every call, so binding a new message replaces both texts.
 */
package com.meldeza.pf.fragments.feed;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.feed.FeedMessage;

/*package */class HolderSimpleMessage extends AbsMessageHolder implements View.OnClickListener {
    private TextView title, messageText;

    /*package */HolderSimpleMessage(View item) {
        super(item);
        title = (TextView) item.findViewById(R.id.title);
        messageText = (TextView) item.findViewById(R.id.message);
        Button closeBtn = (Button) item.findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(this);

        Typeface medium = App.getMediumTypeface();
        closeBtn.setTypeface(medium);
        title.setTypeface(medium);
        messageText.setTypeface(App.getRegularTypeface());
    }

    @Override
    protected void setMessage(FeedMessage message) {
        super.setMessage(message);
        title.setText(message.getTitle());
        messageText.setText(message.getText());
    }

    @Override
    public void onClick(View v) {
        // No view check is made: any click on a view using this listener closes the current
        // message through UI.btnClick.
        UI.btnClick(new Runnable() {
            @Override
            public void run() {
                closeCurrentMessage();
            }
        });
    }
}
