// Stand-in for the Google Mobile Ads SDK (not the real SDK): banner load callbacks.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
