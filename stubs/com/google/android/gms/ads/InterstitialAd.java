/*
 * Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads SDK, play-services-ads 19.x
 * API). There is no ad service on this host: loadAd becomes loaded on the main looper and tells
 * the AdListener; show() works only when loaded: as in the SDK it opens the ad full screen in
 * AdActivity and leaves it not loaded; the AdListener hears onAdClosed when AdActivity closes.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    /**
     * The ad AdActivity shows now, told when it closes.
     */
    static InterstitialAd showing;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private AdListener adListener;
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * As in the SDK, the ad unit id must be set first.
     */
    public void loadAd(AdRequest adRequest) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Loading always succeeds here, and onAdFailedToLoad is never called; the SDK
                // calls it when no ad is served.
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        showing = this;
        context.startActivity(new Intent(context, AdActivity.class));
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }

    void closed() {
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
