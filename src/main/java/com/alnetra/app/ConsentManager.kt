package com.alnetra.app

import android.app.Activity
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/**
 * Gathers ad consent through the consent SDK; ads are requested only once it allows them.
 */
object ConsentManager {

    private var ready = false

    /** Updates consent, shows the form if required, then initialises ads once and calls [onReady]. */
    fun gather(activity: Activity, onReady: () -> Unit) {
        val info = UserMessagingPlatform.getConsentInformation(activity)
        info.requestConsentInfoUpdate(
            activity,
            ConsentRequestParameters.Builder().build(),
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                    proceed(activity, info, onReady)
                }
            },
            // A failed update still proceeds when earlier consent allows ads.
            { proceed(activity, info, onReady) },
        )
    }

    private fun proceed(activity: Activity, info: ConsentInformation, onReady: () -> Unit) {
        if (!info.canRequestAds()) return
        if (!ready) {
            MobileAds.initialize(activity.applicationContext)
            ready = true
        }
        onReady()
    }

    /** True once ads may be requested. */
    fun isReady(): Boolean = ready
}
