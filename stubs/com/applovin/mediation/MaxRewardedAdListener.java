// Stand-in for AppLovin MAX (com.applovin.*): only the members this library calls.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
