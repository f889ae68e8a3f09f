// Stand-in for the Google Mobile Ads SDK (not the real SDK). No ad ever fills unless a test sets
// [fillForTests].
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /** Test-only: while true every banner and rewarded load succeeds; default false (no fill). */
    @JvmStatic
    var fillForTests = false

    // The stand-in has no SDK state to set up.
    @JvmStatic
    fun initialize(context: Context) {}

    internal fun noFill() = LoadAdError(3, "No fill.")
}
