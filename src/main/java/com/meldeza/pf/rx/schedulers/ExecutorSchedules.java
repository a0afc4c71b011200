package com.meldeza.pf.rx.schedulers;

import com.meldeza.sws.annotation.Experimental;

import rx.Scheduler;

/**
 * Фабрика для получения Scheduler с пулами потоками.
 */
@Experimental
public class ExecutorSchedules {

    /**
     * TODO: еще не реализовано
     * Scheduler для операций с Database.
     *
     * @return пока всегда null
     */
    public static Scheduler databaseScheduler() {
        // Callers receive null, so they must check it before passing the result to an operator.
        return null; // TODO impl async database shedule
    }
}
