/*
 * Shows the feed messages in a RecyclerView and keeps the list in step with stored content.
 * Messages are loaded off the main thread, sorted by the default feed order and handed to the
 * adapter. Only after that does the fragment listen to the controller's observer pool for inserts
 * and removals, and to the app bus for close requests from cards. A close request deletes the
 * message through the plugin; the adapter row is removed only when the observer reports the
 * removal. Both listeners are detached in onDestroyView.
 */
package com.meldeza.pf.fragments.feed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldeza.common.Utils;
import com.meldeza.common.content.ContentObserver;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.FeedMessagePlugin;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.delegate.OnBusEventReceive;
import com.meldeza.pf.fragments.RxFragment;
import com.meldeza.pf.rx.SuccessSubscriber;

import java.util.List;
import java.util.UUID;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FeedFragment extends RxFragment implements OnBusEventReceive {

    private RecyclerView messageList;
    private FeedMessageAdapter messageAdapter;
    private MainContentController controller;
    private FeedMessagePlugin feedMesagePlugin;
    private Subscription appBusSub;
    private ContentObserver<FeedMessage> feedMessageObserver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controller = App.getInstance().getController();
        feedMesagePlugin = new FeedMessagePlugin(controller);

        // The callbacks drive the adapter directly, so they need the adapter built in onCreateView
        // and an already loaded list. That is why the observer is registered only in onSuccess.
        feedMessageObserver = new ContentObserver<FeedMessage>() {

            @Override
            public void onInsert(FeedMessage msg) {
                // addFeedMessage re-sorts the list and returns 0, so each insert scrolls the list
                // back to the top.
                int positionList = messageAdapter.addFeedMessage(msg);
                messageList.scrollToPosition(positionList);
            }

            @Override
            public void onUpdate(FeedMessage msg, FeedMessage previous) {
            }

            @Override
            public void onRemove(FeedMessage msg) {
                // Removes the row by id. An id that is not in the list leaves the adapter
                // unchanged.
                messageAdapter.delFeedMessageById(msg.getId());
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with no parent, so the layout_ attributes on its root element are
        // not applied.
        View fragmentView = inflater.inflate(R.layout.fragment_lenta, null);

        messageList = (RecyclerView) fragmentView.findViewById(R.id.messages);
        messageAdapter = new FeedMessageAdapter();

        messageList.setLayoutManager(new LinearLayoutManager(getContext()));
        messageList.setAdapter(messageAdapter);

        Utils.setTypeface(fragmentView, R.id.header_text, App.getMediumTypeface());
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Loading and sorting run on a new thread, and the result is delivered on the main thread,
        // where views may be touched. If the load fails, onSuccess never runs, so neither listener
        // is registered and appBusSub stays null.
        rxSubscribe(
                feedMesagePlugin.getFeedMessages()
                        .sorted((msg1, msg2) -> FeedMessage.defaultFeedOrder.compare(msg1, msg2))
                        .toList()
                        .toSingle()
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<List<FeedMessage>>(OnErrorAction.OnlyReport) {

                            @Override
                            public void onSuccess(List<FeedMessage> messages) {
                                messageAdapter.setFeedMessages(messages);
                                // Registering here, after the adapter has its list, means no
                                // insert or removal can reach an adapter whose list is still null.
                                controller.getFeedMessageObserverPool().add(feedMessageObserver);
                                appBusSub = AppBus.subscribe(busEvent -> onEventReceive(busEvent));
                            }

                        })
        );
    }

    @Override
    public void onEventReceive(BusEvent busEvent) {
        switch (busEvent.getEvent()) {
            case "FeedMessageClosed":
                // Id of the card that asked to close. It is passed to delFeedMessage even when
                // null; only the logging step below checks for null.
                UUID curUUID = busEvent.getUUID("BusParamUuid");
                feedMesagePlugin.delFeedMessage(curUUID);

                if (null != curUUID) {
                    // Closing the message with this fixed id also sends a user-action log entry.
                    if (curUUID.toString().equals("00000000-0000-0000-0000-000000000003")) {
                        App.getInstance().sendUserActionLog("Facebook", "Promo1", "Closed", "");
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // appBusSub stays null when loading never succeeded, hence the check.
        if (null != appBusSub) {
            appBusSub.unsubscribe();
        }
        // Removing the observer stops callbacks into an adapter whose views are being torn down.
        controller.getFeedMessageObserverPool().remove(feedMessageObserver);
        super.onDestroyView();
    }
}
