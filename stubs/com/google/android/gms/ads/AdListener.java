/*
 * Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK, play-services-ads 19.x API).
 * As in the SDK, every callback does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
