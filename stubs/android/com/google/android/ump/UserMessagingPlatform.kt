// Stand-in for Google's User Messaging Platform SDK (not the real SDK): no consent form is ever
// required, so none is shown.
package com.google.android.ump

import android.app.Activity
import android.content.Context

object UserMessagingPlatform {
    @JvmStatic
    fun getConsentInformation(context: Context) = ConsentInformation(context)

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        listener.onConsentFormDismissed(null)
    }
}
