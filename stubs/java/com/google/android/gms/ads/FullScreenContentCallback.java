// Stand-in for play-services-ads (not on Maven Central): com.google.android.gms.ads.FullScreenContentCallback.
package com.google.android.gms.ads;

/**
 * Events of a full screen ad. Subclasses override the ones they need.
 */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
