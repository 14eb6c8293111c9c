/*
 * Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, play-services-ads 19.x API).
 * There is no ad service on this host; initialize keeps the application id for the process.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static String applicationId;

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        applicationId = appId;
    }
}
