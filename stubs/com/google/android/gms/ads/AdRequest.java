/*
 * Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK, play-services-ads 19.x API).
 * There is no ad service on this host; a request is a plain value handed to AdView.loadAd and
 * InterstitialAd.loadAd.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
