/*
 * Backs the feed list with a sorted message list and animates changes with DiffUtil. Each edit
 * copies the current list into oldListMsg, changes curListMsg in place, and then lets the shared
 * diff callback compare the two lists and dispatch the changes. setFeedMessages must be called
 * before any edit, because the edit methods read curListMsg without a null check.
 */
package com.meldeza.pf.fragments.feed;

import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.meldeza.pf.app.feed.FeedMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class FeedMessageAdapter extends RecyclerView.Adapter<AbsMessageHolder> {

    /**
     * Snapshot of the list as it was before the current edit. Each edit method refills it, and
     * only the diff callback reads it.
     */
    private final List<FeedMessage> oldListMsg = new ArrayList<FeedMessage>();
    /**
     * The very list passed to setFeedMessages, which later edits change in place.
     */
    private List<FeedMessage> curListMsg;
    private final FeedMessageDiffCallback diffUtilCallback = new FeedMessageDiffCallback();

    private static final int INS_POSITION_DEFAULT = 0;

    @Override
    public int getItemViewType(int position) {
        // The message type doubles as the view type, which FeedMessageHolderFactory maps to a
        // card.
        return curListMsg.get(position).getMessageType();
    }

    @NonNull
    @Override
    public AbsMessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return FeedMessageHolderFactory.create(parent, viewType);
    }

    @Override
    public void onBindViewHolder(AbsMessageHolder holder, int position) {
        holder.setMessage(curListMsg.get(position));
    }

    @Override
    public int getItemCount() {
        // Zero until the first setFeedMessages call.
        return (null == curListMsg) ? 0 : curListMsg.size();
    }

    public void setFeedMessages(List<FeedMessage> messages) {
        curListMsg = messages;
        // Rebinds everything without animation; the fragment uses this for the initial load.
        notifyDataSetChanged();
    }

    public void delFeedMessageById(final UUID uuidMsg) {
        oldListMsg.clear();
        oldListMsg.addAll(curListMsg);

        // Only the first message with a matching id is removed. With no match the diff is empty
        // and no change is dispatched.
        Iterator<FeedMessage> feedMsgItr = curListMsg.iterator();
        while (feedMsgItr.hasNext()) {
            FeedMessage feedMsg = feedMsgItr.next();
            if (feedMsg.getId().equals(uuidMsg)) {
                feedMsgItr.remove();
                break;
            }
        }
        DiffUtil.calculateDiff(diffUtilCallback).dispatchUpdatesTo(this);
    }

    public int addFeedMessage(FeedMessage msg) {
        oldListMsg.clear();
        oldListMsg.addAll(curListMsg);

        curListMsg.add(msg);
        Collections.sort(curListMsg, FeedMessage.defaultFeedOrder);

        DiffUtil.calculateDiff(diffUtilCallback).dispatchUpdatesTo(this);
        // Position 0 is returned wherever the sort placed the new message.
        return INS_POSITION_DEFAULT;
    }

    /**
     * Replaces by id: it removes the old entry, appends the new one and re-sorts, so a changed
     * sort key moves the card. If the id is absent, the message is simply inserted.
     */
    public void updFeedMessage(FeedMessage msg) {
        oldListMsg.clear();
        oldListMsg.addAll(curListMsg);

        Iterator<FeedMessage> feedMsgItr = curListMsg.iterator();
        while (feedMsgItr.hasNext()) {
            FeedMessage feedMsg = feedMsgItr.next();
            if (feedMsg.getId().equals(msg.getId())) {
                feedMsgItr.remove();
                break;
            }
        }

        curListMsg.add(msg);
        Collections.sort(curListMsg, FeedMessage.defaultFeedOrder);
        DiffUtil.calculateDiff(diffUtilCallback).dispatchUpdatesTo(this);
    }

    private class FeedMessageDiffCallback extends DiffUtil.Callback {

        @Override
        public int getOldListSize() {
            return oldListMsg.size();
        }

        @Override
        public int getNewListSize() {
            return curListMsg.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldListMsg.get(oldItemPosition).getId().equals(curListMsg.get(newItemPosition).getId());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Always false, so every item kept across the two lists is also reported as changed
            // and rebound.
            return false;
        }
    }
}
