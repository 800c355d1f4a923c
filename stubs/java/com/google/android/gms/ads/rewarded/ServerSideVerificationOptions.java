// Stand-in for play-services-ads (not on Maven Central): com.google.android.gms.ads.rewarded.ServerSideVerificationOptions.
package com.google.android.gms.ads.rewarded;

/**
 * User id and custom data attached to a rewarded ad.
 */
public class ServerSideVerificationOptions {
    final String mUserId;
    final String mCustomData;

    private ServerSideVerificationOptions(Builder builder) {
        mUserId = builder.mUserId;
        mCustomData = builder.mCustomData;
    }

    public static class Builder {
        private String mUserId = "";
        private String mCustomData = "";

        public Builder setUserId(String userId) {
            mUserId = userId;
            return this;
        }

        public Builder setCustomData(String customData) {
            mCustomData = customData;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(this);
        }
    }
}
