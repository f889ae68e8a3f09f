// Stand-in for Google's User Messaging Platform SDK (not the real SDK): the consent form's listener type.
package com.google.android.ump

interface ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }
}
