/*
 * Process-wide holder for a checkout-library Billing object, created lazily by double-checked
 * locking on a volatile field. getBilling returns null until init has run. init stores the key and
 * mail and replaces billing with a new Billing. Whenever that Billing's configuration asks for the
 * public key, it gets Encryption.decrypt(mAppKey, mMail), so later init calls also change the key
 * it returns.
 */
package com.meldeza.pf.billing;

import android.content.Context;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.Billing;

/**
 * Ленивая реализация
 * Вызвать метод InAppPurchase.getInstance().init,
 * потом InAppPurchase.getInstance().getBilling() в
 * любом месте, чтобы получить инстанс.
 */
public class InAppPurchase {
  public static final String TAG = "InAppPurchase";

  private static volatile InAppPurchase instance;

  private String mAppKey;
  private String mMail;
  private Billing billing;


  public static InAppPurchase getInstance() {
    InAppPurchase localInstance = instance;
    if (localInstance == null) {
      synchronized (InAppPurchase.class) {
        localInstance = instance;
        if (localInstance == null) {
          instance = localInstance = new InAppPurchase();
        }
      }
    }
    return localInstance;
  }


  public void init(Context context, String appKey, String mail) {
    mAppKey = appKey;
    mMail = mail;
    billing = new Billing(context, new Billing.DefaultConfiguration() {
      @Nonnull
      @Override
      public String getPublicKey() {
        return Encryption.decrypt(mAppKey, mMail);
      }
    });
  }


  public Billing getBilling() {
    return billing;
  }

}
