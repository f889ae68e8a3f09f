package com.alnetra.app

import android.app.Application

/**
 * Process-wide initialization: applies the saved theme before the first
 * Activity inflates.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // The saved theme is applied before any Activity inflates, so the first screen already
        // uses it.
        ThemeHelper.apply(Prefs.getThemeMode(this))
    }
}
