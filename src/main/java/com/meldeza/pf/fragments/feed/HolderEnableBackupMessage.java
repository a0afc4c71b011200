/*
 * Card that reuses the text-with-action layout and fills it with fixed backup texts. It is built
 * through get, which inflates the layout against the parent without attaching it. The constructor
 * then sets fonts, texts and the click listener, and hides the close button so the card cannot be
 * dismissed from itself. Its one action posts an "OpenBackupFragment" bus event.
 */
package com.meldeza.pf.fragments.feed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;

/**
 * Сообщение для рекомендации включить автоматическое резервное копирование
 */
@Deprecated
class HolderEnableBackupMessage extends AbsMessageHolder implements View.OnClickListener {

    /**
     * The constructor is private, so this static method is the only way to create the holder.
     */
    static HolderEnableBackupMessage get(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new HolderEnableBackupMessage(inflater.inflate(R.layout.card_feed_text_with_action_message, parent, false));
    }

    private HolderEnableBackupMessage(View itemView) {
        super(itemView);

        TextView title = (TextView) itemView.findViewById(R.id.title);
        TextView message = (TextView) itemView.findViewById(R.id.message);
        Button actionButton = (Button) itemView.findViewById(R.id.btn_action);

        actionButton.setOnClickListener(this);

        Typeface mediumFont = App.getMediumTypeface();

        title.setTypeface(mediumFont);
        actionButton.setTypeface(mediumFont);
        message.setTypeface(App.getRegularTypeface());

        actionButton.setOnClickListener(this);

        Context context = itemView.getContext();

        // The texts come from string resources, not from the bound message, so every bound message
        // shows the same card.
        title.setText(context.getString(R.string.feed_msg_auto_backup_title));
        message.setText(context.getString(R.string.feed_msg_auto_backup_message));
        actionButton.setText(context.getString(R.string.feed_msg_auto_backup_action));

        // The close button is hidden rather than wired up, so this card has no close action.
        itemView.findViewById(R.id.btn_close).setVisibility(View.GONE);
    }

    @Override
    protected void setMessage(FeedMessage feedMessage) {
        super.setMessage(feedMessage);
    }

    /**
     * Any click that reaches here opens the backup screen; only the action button has this
     * listener.
     */
    @Override
    public void onClick(View view) {
        UI.btnClick(() -> {
            AppBus.send(BusEvent.obtain("OpenBackupFragment"));
        });
    }
}
