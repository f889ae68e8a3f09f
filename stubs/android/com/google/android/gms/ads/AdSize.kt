// Stand-in for the Google Mobile Ads SDK (not the real SDK): banner size in dp.
package com.google.android.gms.ads

import android.content.Context

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** Full [width] and about 15% of the screen height, kept within 50..90 dp. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize {
            val screenHeightDp = context.resources.configuration.screenHeightDp
            return AdSize(width, (screenHeightDp * 15 / 100).coerceIn(50, 90))
        }
    }
}
