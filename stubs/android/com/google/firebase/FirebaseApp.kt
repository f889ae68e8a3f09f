// Stand-in for Firebase (not the real SDK): the default app exists when the app's resources carry
// a non-blank `google_app_id` string, as with the real start-up.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(internal val context: Context) {
    companion object {
        internal var default: FirebaseApp? = null

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> {
            val res = context.resources
            val id = res.getIdentifier("google_app_id", "string", context.packageName)
            if (id == 0 || res.getString(id).isBlank()) return emptyList()
            val app = context.applicationContext
            if (default?.context !== app) default = FirebaseApp(app)
            return listOf(default!!)
        }
    }
}
