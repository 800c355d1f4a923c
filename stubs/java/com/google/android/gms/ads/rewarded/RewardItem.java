// Stand-in for play-services-ads (not on Maven Central): com.google.android.gms.ads.rewarded.RewardItem.
package com.google.android.gms.ads.rewarded;

/**
 * The reward earned by watching an ad. Callers only receive it.
 */
public class RewardItem {
    RewardItem() {
    }
}
