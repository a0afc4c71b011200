/*
 * Debounces user actions through one static lock flag shared by every caller in the process.
 * safeClick runs a job immediately and clears the lock 25 ms later. btnClick defers the job by 150
 * ms on Lollipop and later, or 75 ms before that, and clears the lock 200 ms after locking. While
 * the flag is set, both methods silently drop new jobs.
 */
package com.meldeza.common.ui;

import android.os.Build;
import android.os.Handler;

/**
 * 与UI相关的一些设计与实现
 */
public final class UI {
    private static final int SAFE_CLICK_DELAY = 25, DEFAULT_UNLOCK_DELAY = 200;
    private static boolean lockWindow;

    /**
     * 当前窗口是否可以注册新的事件（防止重复操作）
     *
     * @return 是否可行
     */
    private static boolean isReady(){
        return !lockWindow;
    }

    /**
     * 暂时锁定窗口，防止窗口重复操作
     *
     * @see #unLockWindow()
     * @see #unLockWindow(int)
     */
    private static void setLockWindow(){
        lockWindow = true;
    }

    /**
     * 解锁窗口
     *
     * @see #unLockWindow(int)
     */
    private static void unLockWindow(){
        unLockWindow(DEFAULT_UNLOCK_DELAY);
    }

    /**
     * 延时解锁窗口
     *
     * @param delay 延时（ms）
     * @see #unLockWindow()
     */
    private static void unLockWindow(int delay){
        if (delay > 0) {
            // Handler() binds to the calling thread's Looper, so callers must be on a thread that
            // has one, such as the UI thread.
            new Handler().postDelayed(() -> lockWindow = false, delay);
        } else {
            lockWindow = false;
        }
    }

    /**
     * 安全执行某操作（防止重复点击和操作）。
     * 使用{@link #setLockWindow()}和{@link #unLockWindow(int)}，并在{@value #SAFE_CLICK_DELAY}ms后解锁。
     *
     * @param job 需要防重操作
     */
    public static void safeClick(final Runnable job){
        if (isReady()) {
            setLockWindow();
            job.run();
            // The job runs before the unlock is scheduled, so a tap arriving while it runs, or
            // within 25 ms after, is ignored.
            unLockWindow(SAFE_CLICK_DELAY);
        }
    }

    /**
     * 点击Button按钮，延时执行操作，在android L以上等待时间更长
     *
     * @param job 需要执行的操作
     */
    public static void btnClick(final Runnable job){
        if (isReady()) {
            setLockWindow();
            new Handler().postDelayed(job, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 150 : 75);
            // The unlock at 200 ms falls after the job's scheduled start at 150 or 75 ms, so a
            // second tap cannot queue another job before the first one runs.
            unLockWindow();
        }
    }
}
