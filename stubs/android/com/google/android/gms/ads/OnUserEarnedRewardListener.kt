// Stand-in for the Google Mobile Ads SDK (not the real SDK): called when a rewarded ad's reward is earned.
package com.google.android.gms.ads

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward()
}
