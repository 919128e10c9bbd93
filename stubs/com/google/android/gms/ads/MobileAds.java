// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry reachable here
// serves. Only the members the app calls; no ad service: a banner loads no ad and tells its listener so.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** Nothing to start: there is no ad service. */
    public static void initialize(Context context) {
    }
}
