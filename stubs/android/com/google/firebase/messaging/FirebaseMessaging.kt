// Stand-in for Firebase Cloud Messaging (not the real SDK): the token is a random id made once
// and kept in the app's SharedPreferences; no messages are ever delivered.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    val token: Task<String>
        get() {
            val prefs = context.getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE)
            val value = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
            return TaskCompletionSource<String>().apply { setResult(value) }.task
        }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging {
            val app = FirebaseApp.default
                ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process")
            return FirebaseMessaging(app.context)
        }
    }
}
