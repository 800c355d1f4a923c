// Stand-in for play-services-ads (not on Maven Central): com.google.android.gms.ads.rewarded.RewardedAd.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * A plain rewarded ad: no network and nothing drawn. load() hands an ad to the callback on the
 * main looper after a short delay. show() reports it shown, then the reward for a full viewing,
 * then dismissed.
 */
public class RewardedAd {
    static final long LOAD_DELAY_MS = 300;

    private FullScreenContentCallback mCallback;
    private ServerSideVerificationOptions mOptions;

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, final RewardedAdLoadCallback callback) {
        Log.i("RewardedAd", "load " + adUnitId);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onAdLoaded(new RewardedAd());
            }
        }, LOAD_DELAY_MS);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        mOptions = options;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        if (mOptions != null) {
            Log.i("RewardedAd", "show user=" + mOptions.mUserId + " data=" + mOptions.mCustomData);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FullScreenContentCallback callback = mCallback;
                if (callback != null) callback.onAdShowedFullScreenContent();
                listener.onUserEarnedReward(new RewardItem());
                if (callback != null) callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
