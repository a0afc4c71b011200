/*
 * Base for plugins that share one ContentControllerParams, passed in directly, read from a
 * MainContentController or copied from another plugin. It also offers thread helpers. Background
 * work is handed to App's doInBackground, and UI work is posted to a Handler bound to the main
 * looper. breakIfMainThread lets data loaders throw a RuntimeException when they are called on the
 * UI thread.
 */
package com.meldeza.pf.data.controller;

import android.os.Handler;
import android.os.Looper;

import com.meldeza.pf.App;
import com.meldeza.pf.services.MainBackgroundService;

/**
 * Базовый класс для так называемых плагинов для контроллера контента
 */
public abstract class AbsPlugin {
  protected AbsPlugin me = this;
  protected ContentControllerParams mContentControllerParams;
  protected void breakIfMainThread() {
    Looper mainLooper = Looper.getMainLooper();
    if (mainLooper.getThread() == Thread.currentThread()) {
      throw new RuntimeException("Получение данных должно быть не в UI потоке");
    }
  }

  private Handler uiHandler = new Handler(Looper.getMainLooper());

  public AbsPlugin(ContentControllerParams params) {
    mContentControllerParams = params;
  }


  public AbsPlugin(MainContentController controller) {
    mContentControllerParams = controller.getContentControllerParams();
  }


  public AbsPlugin(AbsPlugin plugin) {
    mContentControllerParams = plugin.mContentControllerParams;
  }


  protected void doInBackground(Runnable runnable) {
    App.getInstance().doInBackground(runnable);
  }


  protected void doInBackground(final Runnable runnable, MainBackgroundService.TaskParams params) {
    App.getInstance().doInBackground(runnable, params);
  }


  /**
   * A new thread is started only when called from the main thread; on any other thread run()
   * executes the runnable synchronously, so the call blocks until it finishes.
   */
  protected void execOnBackgroundThread(Runnable runnable) {
    Thread thread = new Thread(runnable);
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      thread.start();
    }
    else {
      thread.run();
    }
  }


  protected void runOnUiThread(Runnable runnable) {
    uiHandler.post(runnable);
  }


}
