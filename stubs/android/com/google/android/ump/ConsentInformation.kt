// Stand-in for Google's User Messaging Platform SDK (not the real SDK): every update succeeds
// (on the main looper) and no consent is required, so ads may be requested after it; the result
// is kept in the app's SharedPreferences, as the real SDK keeps consent on the device.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class ConsentInformation internal constructor(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE)

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    ) {
        Handler(Looper.getMainLooper()).post {
            prefs.edit().putBoolean(KEY, true).apply()
            onSuccess.onConsentInfoUpdateSuccess()
        }
    }

    fun canRequestAds(): Boolean = prefs.getBoolean(KEY, false)

    private companion object {
        const val KEY = "can_request_ads"
    }
}
