// Stand-in for Google's User Messaging Platform SDK (not the real SDK): update parameters, none used here.
package com.google.android.ump

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}
