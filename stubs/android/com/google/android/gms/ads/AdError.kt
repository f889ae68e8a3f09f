// Stand-in for the Google Mobile Ads SDK (not the real SDK): an error with a code and a message.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String)
