package com.teltalin.teltalin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;

/**
 * Lazily created singleton with one AdOrientation per screen orientation. getInstance has no
 * locking, so call it from a single thread to keep one instance.
 */
public class ApplicationAdManager {
    private static ApplicationAdManager mInstance;
    private ApplicationAdManager(){
    }

    public static ApplicationAdManager getInstance(){
        if(mInstance==null){
            mInstance=new ApplicationAdManager();
        }
        return mInstance;
    }
    AdOrientation mPortrait=new AdOrientation();
    AdOrientation mLandscape=new AdOrientation();


    private String getInterstitialAdId(){
        return "ca-app-pub-0000000000000000/0000000001";
    }
    private String getRewardAdId(){
        return "ca-app-pub-0000000000000000/0000000002";
    }
    /**
     * Each orientation keeps its own interstitial and rewarded ad. A loading flag per ad type lets
     * the show methods avoid starting a second load while one is pending.
     */
    class AdOrientation{
        Runnable mInterstitialDone=null;
        private InterstitialAd mInterstitialAd;
        private boolean isLoadingInterstitial=false;
        private RewardedAd mRewardedAd;
        private boolean isLoadingRewarded=false;
        private boolean mReward=false;

        boolean isInterstitialLoaded(){
            return mInterstitialAd!=null;
        }
        void LoadInterstitial(Context context){
            AdRequest adRequest = new AdRequest.Builder().build();
            // The earlier ad is cleared first, so isInterstitialLoaded reports false until this
            // load's callback stores the new ad.
            mInterstitialAd=null;
            isLoadingInterstitial=true;
            InterstitialAd.load(context,getInterstitialAdId(), adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            // The mInterstitialAd reference will be null until
                            // an ad is loaded.
                            mInterstitialAd = interstitialAd;
                            isLoadingInterstitial=false;
                            Log.i("InterstitialAd", "onAdLoaded");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Handle the error
                            Log.i("InterstitialAd", loadAdError.getMessage());
                            isLoadingInterstitial=false;
                            mInterstitialAd = null;
                        }
                    });
        }
        void CancelInterstitial(){
            mInterstitialDone=null;
        }
        /**
         * If no ad is ready, done runs at once and a load starts unless one is pending. Otherwise
         * done runs only after the ad is dismissed or fails to show.
         */
        void ShowInterstitial(Activity context, Runnable done){
            if (mInterstitialAd == null) {
                if(!isLoadingInterstitial){

                    LoadInterstitial(context.getApplicationContext());
                }
                if(done!=null){
                    done.run();
                }
                return;
            }
            // Held in a field rather than captured, so CancelInterstitial can drop it while the ad
            // is on screen.
            mInterstitialDone=done;
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                }
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    if(mInterstitialDone !=null){
                        mInterstitialDone.run();
                    }
                    // An interstitial can be shown only once, so it is dropped and the next one is
                    // requested straight away.
                    mInterstitialAd=null;
                    LoadInterstitial(context.getApplicationContext());
                    mInterstitialDone=null;
                    Log.d("TAG", "The ad was shown.");
                }
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show: done runs and the ad is
                    // replaced, as after a dismissal.
                    onAdDismissedFullScreenContent();
                }
            });
            if(mInterstitialAd!=null) {
                mInterstitialAd.show(context);
            }


        }


        /**
         * Returns early only when an ad is already held. It does not check isLoadingRewarded, so
         * callers test that flag before calling.
         */
        void LoadRewardedAd(Context context) {
            if(mRewardedAd!=null)
                return;
            AdRequest adRequest=new AdRequest.Builder().build();

            isLoadingRewarded=true;
            RewardedAd.load(context, getRewardAdId(),
                    adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            Log.d("rewardedAds", loadAdError.getMessage());
                            isLoadingRewarded=false;
                            mRewardedAd=null;
                        }

                        @Override
                        public void onAdLoaded(RewardedAd rewardedAd) {
                            mRewardedAd=rewardedAd;
                            isLoadingRewarded=false;
                            Log.d("rewardedAds", "Ad was loaded.");
                        }
                    });

        }
        boolean isRewardedAdLoaded(){
            return mRewardedAd!=null;
        }

        /**
         * With no ad ready, notready runs at once after a load is started if none is pending, so
         * notready must not be null. Otherwise reward or notReward runs only on dismissal, and
         * notReward when the ad fails to show.
         */
        void ShowRewardedAd(Activity context, String identifier, Runnable reward, Runnable notReward, Runnable notready){
            if (mRewardedAd == null) {
                if(!isLoadingRewarded) {
                    LoadRewardedAd(context.getApplicationContext());
                }
                notready.run();
                Log.d("rewardedAds", "The rewarded ad wasn't ready yet.");
                return;
            }
            // Reset for each showing. onUserEarnedReward sets it before dismissal, and the dismiss
            // callback reads it to choose reward or notReward.
            mReward=false;


            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback(){

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.

                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    mRewardedAd = null;
                    // As after a dismissal without reward: the next ad loads and notReward runs.
                    onAdDismissedFullScreenContent();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    // Set the ad reference to null so you don't show the ad a second time.
                    mRewardedAd = null;
                    // The reload starts before the caller's callback runs, so a quick second
                    // ShowRewardedAd may find the load already pending.
                    LoadRewardedAd(context.getApplicationContext());
                    if (mReward) {
                        reward.run();
                    } else {
                        notReward.run();
                    }
                }
            });
            // Attaches the user id and the caller's identifier, so a server-side verification
            // callback can tie the reward to this user and request.
            ServerSideVerificationOptions.Builder builder = new ServerSideVerificationOptions.Builder();
            builder.setUserId(TeltaLin_App.getUserID()).
                    setCustomData(identifier);
            mRewardedAd.setServerSideVerificationOptions(builder.build());

            mRewardedAd.show(context, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        mReward = true;
                    }
                });

        }
    }
}
