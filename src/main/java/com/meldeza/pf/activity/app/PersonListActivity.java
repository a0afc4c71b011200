/*
 * Hosts a single toolbar-driven fragment and covers it with a lock overlay while the bound
 * background service reports a running task, or while bus events ask for it. onCreate wires the
 * layout's toolbar into the fragment. onStart subscribes to the app bus and binds the service, and
 * onStop undoes both. The lock state is checked once the service connects, or straight away on
 * start if the bound flag is already set. Back presses are ignored while the overlay shows.
 */
package com.meldeza.pf.activity.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.View;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.abs.FragmentActivityEx;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.delegate.OnBusEventReceive;
import com.meldeza.pf.fragments.FragmentWithToolbar;
import com.meldeza.pf.services.MainBackgroundService;
import com.meldeza.pf.ui.widget.LockView;

import rx.Subscription;

public class PersonListActivity extends FragmentActivityEx implements OnBusEventReceive {
    /**
     * Set in onStart and released in onStop, so bus events reach onEventReceive only between those
     * two calls.
     */
    private Subscription appBusSubs;
    private MainBackgroundService mainBackgroundService;
    private ServiceConnection mainBackgroundServiceConn;
    /**
     * True only from onServiceConnected until onServiceDisconnected or onStop, so
     * mainBackgroundService may be read only while it holds.
     */
    private boolean isMainBackgroundServiceBound = false;
    private LockView lockView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_list);

        lockView = ((LockView) findViewById(R.id.lock_frame));
        final Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        toolbar.setWindow(this.getWindow());
        toolbar.setTypeface(App.getMediumTypeface());

        // The fragment is looked up by its layout id and cast to FragmentWithToolbar; it receives
        // the toolbar first and then updates it for its own content.
        FragmentWithToolbar fragment = (FragmentWithToolbar) getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        fragment.setToolbar(toolbar);
        fragment.updToolbarByFragment();
    }

    @Override
    public void finish() {
        super.finish();
        // Set right after finish so the custom close animation replaces the default transition.
        overridePendingTransition(R.anim.on_top_activity_close_enter, R.anim.on_top_activity_close_exit);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The lock cases in onEventReceive post their view changes through runOnUiThread, so they
        // apply on the UI thread whichever thread delivers the event.
        appBusSubs = AppBus.subscribe(this::onEventReceive);
        if (!isMainBackgroundServiceBound) {
            Intent intent = new Intent(this, MainBackgroundService.class);
            mainBackgroundServiceConn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    PersonListActivity.this.mainBackgroundService = ((MainBackgroundService.LocalBinder) service).getService();
                    isMainBackgroundServiceBound = true;
                    // Checked here because binding is asynchronous: the task state can only be
                    // read once the binder has been delivered.
                    lockActivityIfNeed();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    isMainBackgroundServiceBound = false;
                    mainBackgroundService = null;
                }
            };
            bindService(intent, mainBackgroundServiceConn, Context.BIND_AUTO_CREATE);
        } else {
            // With the flag already set, the overlay is refreshed from the current service without
            // binding again.
            lockActivityIfNeed();
        }
    }

    @Override
    protected void onStop() {
        // The service is unbound whenever a bind was requested, even if the connection has not
        // completed yet. Clearing the flag makes the next onStart bind again with a new connection.
        appBusSubs.unsubscribe();
        if (mainBackgroundServiceConn != null) {
            unbindService(mainBackgroundServiceConn);
            mainBackgroundServiceConn = null;
            isMainBackgroundServiceBound = false;
        }
        super.onStop();
    }

    private void lockActivityIfNeed() {
        if (!isMainBackgroundServiceBound) {
            return;
        }
        // A non-null task shows the overlay with the task's description as its text; a null task
        // hides the overlay completely.
        MainBackgroundService.BgTask bgTask = mainBackgroundService.getBgTask();
        if (!Utils.isNull(bgTask)) {
            lockView.setText(bgTask.getDescription());
            lockView.setVisibility(View.VISIBLE);
        } else {
            lockView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // While the overlay is visible the press is swallowed, and this also applies to the
        // CloseFragment bus event, which comes through here.
        if (lockView.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        }
    }

    @Override
    public void onEventReceive(BusEvent busEvent) {
        switch (busEvent.getEvent()) {
            case "System.LockActivity":
                // The label comes from the event's BusParamLabel string; the null check skips the
                // update when lockView has not been set.
                runOnUiThread(() -> {
                    if (lockView != null) {
                        lockView.setText(busEvent.getString("BusParamLabel"));
                        lockView.setVisibility(View.VISIBLE);
                    }
                });
                break;

            case "System.UnLockActivity":
                runOnUiThread(() -> {
                    if (lockView != null) {
                        lockView.setVisibility(View.GONE);
                    }
                });
                break;

            case "CloseFragment":
                // Goes through onBackPressed, so a visible lock overlay also blocks this close.
                onBackPressed();
                break;

            default: // do nothing
        }
    }
}
