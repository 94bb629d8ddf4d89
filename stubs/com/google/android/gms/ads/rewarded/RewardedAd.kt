// Stand-in for com.google.android.gms.ads.rewarded (Google Mobile Ads): RewardedAd, RewardedAdLoadCallback
// and RewardItem. load answers onAdLoaded later on the main thread; show hands the listener a RewardItem,
// then calls onAdDismissedFullScreenContent, as if the ad had been watched to the end and closed.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardedAd private constructor() {

    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        Handler(Looper.getMainLooper()).post {
            listener.onUserEarnedReward(RewardItem())
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) {
            Handler(Looper.getMainLooper()).post { loadCallback.onAdLoaded(RewardedAd()) }
        }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class RewardItem internal constructor()
