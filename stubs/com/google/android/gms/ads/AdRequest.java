// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry reachable here
// serves. Only the members the app calls; no ad service: a banner loads no ad and tells its listener so.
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
