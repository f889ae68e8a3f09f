// Stand-in for Google's User Messaging Platform SDK (not the real SDK): a consent form error.
package com.google.android.ump

class FormError(val errorCode: Int, val message: String)
