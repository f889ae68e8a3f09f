// Stand-in for the Google Mobile Ads SDK (not the real SDK): the error a failed ad load reports.
package com.google.android.gms.ads

class LoadAdError(code: Int, message: String) : AdError(code, message)
