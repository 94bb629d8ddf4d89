// Stand-in for com.google.android.gms.ads (Google Mobile Ads): MobileAds, RequestConfiguration, AdRequest,
// AdError, LoadAdError, FullScreenContentCallback and OnUserEarnedRewardListener. No ad network here: the
// configuration is only kept, and every rewarded ad (see rewarded/RewardedAd.kt) loads and rewards.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.rewarded.RewardItem

object MobileAds {
    var requestConfiguration: RequestConfiguration? = null
        private set

    fun initialize(context: Context) {}

    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds = emptyList<String>()
        fun setTestDeviceIds(ids: List<String>) = apply { testDeviceIds = ids }
        fun build() = RequestConfiguration(testDeviceIds)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError internal constructor()

class LoadAdError internal constructor() : AdError()

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}
