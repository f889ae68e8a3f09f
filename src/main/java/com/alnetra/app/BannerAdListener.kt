/*
 * Shows the banner only once it has loaded: the ad view is attached to the container once on
 * success, and the container is emptied on failure.
 */
package com.alnetra.app

import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class BannerAdListener(
    private val adView: AdView,
    private val container: FrameLayout
) : AdListener() {
    override fun onAdLoaded() {
        if (adView.parent == null) container.addView(adView)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        container.removeAllViews()
    }
}
