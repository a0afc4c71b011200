package com.meldeza.pf.data.controller.plugins;

import com.meldeza.common.base.Date;
import com.meldeza.pf.app.CurrencyRate;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.MainContentController;

import rx.Observable;

/**
 * Currency rates kept by the exchanger.
 */
public class CurrencyPlugin extends AbsPlugin {

    public CurrencyPlugin(MainContentController controller) {
        super(controller);
    }

    /**
     * Emits each stored rate into curToId on the date. The rates are read on the subscribing
     * thread, which must not be the main thread.
     */
    public Observable<CurrencyRate> getCurrencyRates(int curToId, Date date) {
        return Observable.just(0)
                .flatMap(dat -> {
                    breakIfMainThread();
                    return Observable.from(mContentControllerParams.getExchanger().getCurrencyRates(curToId, date));
                });
    }
}
