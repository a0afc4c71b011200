/*
 * A feed message of type MESSAGE_GOOGLE_ADVERT with empty title and text that owns one native ad.
 * setNativeAd destroys any previous ad before storing the new one, and releaseGoogleAdvert
 * destroys the current one.
 */
package com.meldeza.pf.app.feed;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.UUID;

public class FeedMessageGoogleAdvert extends FeedMessage {

    private UnifiedNativeAd nativeAd;

    public FeedMessageGoogleAdvert(UUID uuid) {
        super(uuid, "", "", MESSAGE_GOOGLE_ADVERT);
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
        if (null != this.nativeAd) {
            this.nativeAd.destroy();
        }
        this.nativeAd = nativeAd;
    }

    public UnifiedNativeAd getNativeAd() {
        return this.nativeAd;
    }

    public void releaseGoogleAdvert() {
        if (null != nativeAd) {
            nativeAd.destroy();
        }
    }

}
