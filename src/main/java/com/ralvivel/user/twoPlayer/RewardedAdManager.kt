/*
 * Keeps up to two rewarded ads loaded ahead of time in two independent slots, each with its own
 * loading flag. preload fills any empty slot that is not already loading, and isReady reports
 * whether either slot holds an ad. show takes one ad out of its slot, shows it, and reloads once
 * it closes or fails to show. It reports the outcome through two callbacks: onReward when the ad
 * is dismissed after the reward was earned, and onNoReward otherwise.
 */
package com.ralvivel.user.twoPlayer

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

object RewardedAdManager {

    private const val AD_ID = "YOUR_REWARDED_AD_UNIT_ID"

    private var ad1: RewardedAd? = null
    private var ad2: RewardedAd? = null

    /**
     * Set while a load for that slot is in flight, so repeated preload calls do not start a second
     * request; it is cleared on both success and failure.
     */
    private var loading1 = false
    private var loading2 = false

    fun preload(context: Context) {

        if (ad1 == null && !loading1) {
            loading1 = true
            RewardedAd.load(
                context,
                AD_ID,
                AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) {
                        ad1 = ad
                        loading1 = false
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        loading1 = false
                    }
                }
            )
        }

        if (ad2 == null && !loading2) {
            loading2 = true
            RewardedAd.load(
                context,
                AD_ID,
                AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) {
                        ad2 = ad
                        loading2 = false
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        loading2 = false
                    }
                }
            )
        }
    }

    fun isReady(): Boolean =
        ad1 != null || ad2 != null

    fun show(activity: Activity, onNoReward: () -> Unit = {}, onReward: () -> Unit) {

        // If neither slot holds an ad, this returns without showing anything and neither callback
        // is called.
        val ad = ad1 ?: ad2 ?: return

        // The slot is emptied before showing, so the same ad is never handed out twice; ad1 is
        // preferred, so with both slots loaded, ad2 stays for the next call.
        if (ad === ad1) ad1 = null else ad2 = null

        // Set by the reward listener while the ad is on screen and read only on dismissal, so
        // onReward runs after the ad has closed.
        var rewarded = false

        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                ad.fullScreenContentCallback = null
                // Refills only the emptied slot, or any other empty slot that is not already
                // loading, using the activity as context.
                preload(activity) // refill
                if (rewarded) onReward() else onNoReward()
            }

            // A failed show also refills and counts as no reward, so the caller can re-enable its
            // button.
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                ad.fullScreenContentCallback = null
                preload(activity)
                onNoReward()
            }
        }

        ad.show(activity) { _: RewardItem ->
            rewarded = true
        }
    }
}
