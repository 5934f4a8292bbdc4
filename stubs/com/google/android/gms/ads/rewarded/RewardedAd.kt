/*
 * Stand-in for the rewarded video ads of Google's mobile ads service, which no machine here
 * reaches. It shows no video: loading succeeds on the main looper and showing plays an ad that is
 * watched to the end, so the reward is always earned.
 */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.google.android.gms.ads.AdRequest

interface RewardItem

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(errorCode: Int) {}
}

abstract class RewardedAdCallback {
    open fun onRewardedAdOpened() {}
    open fun onRewardedAdClosed() {}
    abstract fun onUserEarnedReward(reward: RewardItem)
    open fun onRewardedAdFailedToShow(errorCode: Int) {}
}

class RewardedAd(context: Context, adUnitId: String) {
    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        Handler(Looper.getMainLooper()).post { callback.onRewardedAdLoaded() }
    }

    fun show(activity: Activity, callback: RewardedAdCallback) {
        // All three callbacks run at once inside show, in this order; the real ad calls them
        // later, as its full-screen ad opens and closes.
        callback.onRewardedAdOpened()
        callback.onUserEarnedReward(object : RewardItem {})
        callback.onRewardedAdClosed()
    }
}
