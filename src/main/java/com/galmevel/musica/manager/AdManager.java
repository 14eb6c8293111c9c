/*
 * Keeps one shared instance that loads a banner and an interstitial ad with the Google Mobile Ads
 * SDK and limits how often the interstitial appears. showInterstitialAd reads the interstitial
 * field directly, so loadInterstitialAd must run first. After each close, the interstitial
 * requests a new ad so a later call can show it again.
 */
package com.galmevel.musica.manager;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.galmevel.musica.R;

public class AdManager {
    private static final AdManager INSTANCE = new AdManager();
    private InterstitialAd interstitialAd;
    /**
     * Counts calls to showInterstitialAd starting at 1, so call n sees the value n.
     */
    private int showCounter = 1;
    private AdView bannerAd;

    public static AdManager getInstance() {
        return INSTANCE;
    }

    /**
     * Stores the view in bannerAd and requests an ad for it; every listener callback is empty, so
     * banner load results and clicks are ignored.
     */
    public void loadBannerAd(AdView banner) {
        bannerAd = banner;
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);

        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    public void loadInterstitialAd(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.big_banner));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {
                // Requests a fresh ad as soon as one is dismissed, because an interstitial ad can
                // be shown only once per load.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Shows the interstitial only on every fifth call and only when an ad is loaded: calls 5, 10
     * and 15 show, and calls 1 to 4 do not. The counter advances even when nothing is loaded, so
     * if the fifth call is skipped, the next chance is call 10.
     */
    public void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            if (showCounter % 5 == 0) {
                interstitialAd.show();
            }
        }

        showCounter = showCounter + 1;
    }
}
