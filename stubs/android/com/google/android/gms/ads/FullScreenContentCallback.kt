// Stand-in for the Google Mobile Ads SDK (not the real SDK): full-screen ad callbacks.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}
