// Stand-in for the Google Mobile Ads SDK (not the real SDK): a banner view that fills only when
// MobileAds.fillForTests is set; it shows no ad content.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private val handler = Handler(Looper.getMainLooper())
    private var destroyed = false

    fun setAdSize(size: AdSize) {
        minimumHeight = (size.height * resources.displayMetrics.density).toInt()
    }

    /** Reports the result on the main looper, as the real SDK does. */
    fun loadAd(request: AdRequest) {
        if (destroyed) return
        val fill = MobileAds.fillForTests
        handler.post {
            if (fill) adListener?.onAdLoaded() else adListener?.onAdFailedToLoad(MobileAds.noFill())
        }
    }

    // The stand-in has no refresh timer to pause or resume.
    fun resume() {}

    fun pause() {}

    fun destroy() {
        destroyed = true
        handler.removeCallbacksAndMessages(null)
    }
}
