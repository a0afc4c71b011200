package com.meldeza.pf;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Logger;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Checkout library's own log (Billing.setLogger), which tells the requests it makes. */
public final class BillingLog implements AutoCloseable {
    public final List<String> messages = new CopyOnWriteArrayList<>();

    public BillingLog() {
        Billing.setLogger((Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class},
                (proxy, method, args) -> messages.add(String.valueOf(args[1])) ? null : null));
    }

    /** Whether a purchase was asked for and refused, as the billing service is not there. */
    public boolean purchaseRefused() {
        return messages.contains("Adding pending request: PurchaseRequest")
                && messages.stream().anyMatch(m -> m.startsWith("Error response") && m.contains("PurchaseRequest"));
    }

    @Override
    public void close() {
        Billing.setLogger(Billing.newLogger());
    }
}
