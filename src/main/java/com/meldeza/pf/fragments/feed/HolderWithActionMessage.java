/*
 * Binds one feed message into a card with a title, body text, an action button and a close button,
 * and turns taps into either closing the message or an app-wide bus event. The constructor looks
 * up the views and applies fonts once. setMessage fills the texts for each bound message. onClick
 * reads the bound message only when the tap is handled.
 */
package com.meldeza.pf.fragments.feed;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;

class HolderWithActionMessage extends AbsMessageHolder implements View.OnClickListener {
    private TextView title;
    private TextView messageText;
    private Button btnAction;
    private ImageButton btnClose;

    HolderWithActionMessage(View view) {
        super(view);

        title = (TextView) view.findViewById(R.id.title);
        messageText = (TextView) view.findViewById(R.id.message);
        btnAction = (Button) view.findViewById(R.id.btn_action);
        btnAction.setOnClickListener(this);

        Typeface mediumTypeface = App.getMediumTypeface();
        title.setTypeface(mediumTypeface);
        btnAction.setTypeface(mediumTypeface);

        messageText.setTypeface(App.getRegularTypeface());

        btnAction.setOnClickListener(this);

        btnClose = (ImageButton) view.findViewById(R.id.btn_close);
    }

    @Override
    protected void setMessage(FeedMessage message) {
        super.setMessage(message);

        title.setText(message.getTitle());
        messageText.setText(message.getText());

        btnAction.setText(message.getBtnLabel());

        btnClose.setOnClickListener(this);
        // Pinned messages cannot be dismissed from the card: the close button is removed from the
        // layout for them and shown for all others.
        btnClose.setVisibility(message.isPinned() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        Runnable runnable = null;
        switch (view.getId()) {
            case R.id.btn_close:
                runnable = () -> closeCurrentMessage();
                break;
            case R.id.btn_action:
                // The bus event takes its name from the message's action and carries one argument
                // per parameter key, with the same key and value. The message is fetched when the
                // tap runs, not captured at bind time.
                runnable = () -> {
                    FeedMessage feedMessage = getFeedMessage();
                    BusEvent busEvent = BusEvent.obtain(feedMessage.getAction());
                    for (String k : feedMessage.getParamKeySet())
                        busEvent.addArg(k, feedMessage.getParameter(k));
                    AppBus.send(busEvent);
                };
                break;
            default:
                return;
        }
        // Ids other than the two buttons return above, so only a built Runnable reaches
        // UI.btnClick.
        UI.btnClick(runnable);
    }
}
