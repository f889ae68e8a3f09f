// Stand-in for the Google Mobile Ads SDK (not the real SDK): an ad request carries nothing here.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
