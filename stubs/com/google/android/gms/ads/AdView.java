/*
 * Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK, play-services-ads 19.x API):
 * the banner view placed in layouts. There is no ad service on this host: loadAd records the
 * request and, on the main looper, shows a "Test Ad" label as its banner (as Google's test ads
 * are labelled) and reports it loaded to the AdListener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private AdListener adListener;
    private AdRequest request;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * A newer request replaces one still pending, so only the latest is reported loaded.
     */
    public void loadAd(final AdRequest adRequest) {
        // Unlike the SDK, which throws when the ad size or ad unit id is unset, this stub checks
        // neither.
        request = adRequest;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (request != adRequest) {
                    return;
                }
                TextView banner = new TextView(getContext());
                banner.setText("Test Ad");
                banner.setGravity(Gravity.CENTER);
                removeAllViews();
                addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }
}
