/*
 * Base class for the feed card holders. It keeps the message the adapter last bound, and gives
 * subclasses shortcuts to views and the context inside the card.
 */
package com.meldeza.pf.fragments.feed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;

import java.util.UUID;

abstract class AbsMessageHolder extends RecyclerView.ViewHolder {

    private FeedMessage feedMessage;

    AbsMessageHolder(View itemView) {
        super(itemView);
    }

    protected void setMessage(FeedMessage feedMessage) {
        this.feedMessage = feedMessage;
    }

    protected View findViewById(int id) {
        return itemView.findViewById(id);
    }

    protected Context getContext() {
        return itemView.getContext();
    }

    protected FeedMessage getFeedMessage() {
        return feedMessage;
    }

    protected UUID getMessageId() {
        return feedMessage.getId();
    }

    /**
     * Posts a "FeedMessageClosed" bus event that carries the bound message's id, and FeedFragment
     * deletes the message when it receives it. setMessage must have run first, or feedMessage is
     * null here.
     */
    protected void closeCurrentMessage() {
        BusEvent event = BusEvent.obtain("FeedMessageClosed");
        event.addArg("BusParamUuid", feedMessage.getId());
        AppBus.send(event);
    }

}
