/*
 * Base fragment that holds a shared toolbar and lets subclasses configure it through
 * cfgToolbarByFragment, which always runs on the main thread. updToolbarByFragment may be called
 * before onCreate. Its worker thread then waits on updToolbarMarker until onCreate sets mCreated
 * and notifies, and only then posts the configuration to the main looper. Subclasses receive
 * whatever mToolbar holds, including null if setToolbar was never called.
 */
package com.meldeza.pf.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.ui.widget.FragmentView;

public abstract class FragmentWithToolbar extends RxFragment implements FragmentView.Listener {
    private Toolbar mToolbar;
    private Handler handler;
    /**
     * Written on the main thread in onCreate and read by the update threads inside the lock.
     */
    private boolean mCreated = false;
    private final Object updToolbarMarker = new Object();

    public final void updToolbarByFragment() {
        updToolbarByFragment(0);
    }

    public final void updToolbarByFragment(long duration) {
        // Each call starts a new thread, so waiting for creation never blocks the caller.
        new Thread(() -> {
            synchronized (updToolbarMarker) {
                // The flag is tested inside the same lock that onCreate takes to notify. A thread
                // that sees false is therefore already waiting before notifyAll can run.
                if (mCreated) {
                    runOnUiThread(() -> cfgToolbarByFragment(mToolbar, duration));
                } else {
                    try {
                        // If the wait throws, including on interruption, the thread ends without
                        // configuring the toolbar.
                        updToolbarMarker.wait();
                        runOnUiThread(() -> cfgToolbarByFragment(mToolbar, duration));
                    } catch (Exception ignore) {
                    }

                }
            }
        }).start();
    }

    protected void runOnUiThread(Runnable r) {
        // The handler is created on first use and bound to the main looper, so posts from any
        // thread run on the UI thread.
        if(handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(r);
    }

    protected abstract void cfgToolbarByFragment(Toolbar toolbar, long duration);

    protected final void cfgToolbar(ToolbarConfig cfg) {
        cfgToolbar(cfg, 0);
    }

    protected final void cfgToolbar(ToolbarConfig cfg, long duration) {
        // Calls are ignored while no toolbar has been set.
        if (mToolbar != null) mToolbar.config(cfg, duration);
    }

    public void setToolbar(Toolbar toolbar) {
        mToolbar = toolbar;
    }

    protected Toolbar getToolbar() { return mToolbar; }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate is final, so subclasses hook in here. Their setup finishes before mCreated is
        // set and any waiting toolbar updates are released.
        onFragmentCreate(savedInstanceState);
        mCreated = true;
        synchronized (updToolbarMarker) {updToolbarMarker.notifyAll();}
    }

    public void onFragmentCreate(@Nullable Bundle savedInstanceState){}

    protected abstract String getFragmentName();

    protected void exit() {
        // The fragment does not remove itself. It sends a close event on the bus with its name
        // under "BusParamName".
        BusEvent event = BusEvent.obtain("CloseFragment");
        event.addArg("BusParamName", getFragmentName());
        AppBus.send(event);
    }

    //++ FragmentViewListener ++//
    @Override
    public void onStartOpen(FragmentView view, long duration) { }

    @Override
    public void onEndOpen(FragmentView view) { }

    @Override
    public void onStartClose(FragmentView view, long duration) { }

    @Override
    public void onEndClose(FragmentView view) { }
    //-- FragmentViewListener --//

    /**
     * Обработчик системной кнопки back
     */
    public boolean goBack() {
        // The default returns false; subclasses override this to take part in handling back.
        return false;
    }
}
