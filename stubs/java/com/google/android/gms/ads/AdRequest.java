// Stand-in for play-services-ads (not on Maven Central): com.google.android.gms.ads.AdRequest.
package com.google.android.gms.ads;

/**
 * An ad request. The stand-in carries no targeting data.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
