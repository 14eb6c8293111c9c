/*
 * Stand-in for com.google.android.gms.ads.AdActivity (Google Mobile Ads SDK, play-services-ads 19.x API):
 * the full-screen activity an interstitial is shown in (the SDK's manifest declares it; here the
 * app's manifest does). It shows a "Test Ad" label; when the user leaves it, the ad is closed.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class AdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView label = new TextView(this);
        label.setText("Test Ad");
        label.setGravity(Gravity.CENTER);
        setContentView(label);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InterstitialAd ad = InterstitialAd.showing;
        if (isFinishing() && ad != null) {
            InterstitialAd.showing = null;
            ad.closed();
        }
    }
}
