package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener (play-services-ads is not served): the callbacks an
 * AdLoader reports to. Called members only.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
