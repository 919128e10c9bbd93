// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry reachable here
// serves. Only the members the app calls; no ad service: a banner loads no ad and tells its listener so.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A banner as wide as asked (in dp) and of the standard banner height. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Fixed height 50; the real height adapts to the device.
        return new AdSize(width, 50);
    }
}
