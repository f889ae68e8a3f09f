package com.alnetra.app

import androidx.appcompat.app.AppCompatDelegate

/** Applies a saved night mode (an AppCompatDelegate.MODE_NIGHT_* value) to the whole app. */
object ThemeHelper {
    fun apply(mode: Int) {
        if (AppCompatDelegate.getDefaultNightMode() != mode) AppCompatDelegate.setDefaultNightMode(mode)
    }
}
