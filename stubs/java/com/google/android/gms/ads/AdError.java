// Stand-in for play-services-ads (not on Maven Central): com.google.android.gms.ads.AdError.
package com.google.android.gms.ads;

/**
 * Passed when an ad fails to show. The stand-in never fails, so nothing creates one.
 */
public class AdError {
}
