// Stand-in for the Google Mobile Ads SDK (not the real SDK): a rewarded ad that loads only when
// MobileAds.fillForTests is set; showing it grants the reward at once and then dismisses it.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var shown = false

    /** Each ad shows once; a second show reports a failure. Callbacks come on the main looper. */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        if (shown) {
            post {
                fullScreenContentCallback?.onAdFailedToShowFullScreenContent(
                    AdError(1, "The ad has already been shown."))
            }
            return
        }
        shown = true
        post {
            listener.onUserEarnedReward()
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        private fun post(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            val fill = MobileAds.fillForTests
            post {
                if (fill) callback.onAdLoaded(RewardedAd()) else callback.onAdFailedToLoad(MobileAds.noFill())
            }
        }
    }
}
