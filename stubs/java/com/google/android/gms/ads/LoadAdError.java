// Stand-in for play-services-ads (not on Maven Central): com.google.android.gms.ads.LoadAdError.
package com.google.android.gms.ads;

/**
 * Passed when an ad fails to load.
 */
public class LoadAdError extends AdError {
    private final String mMessage;

    public LoadAdError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
