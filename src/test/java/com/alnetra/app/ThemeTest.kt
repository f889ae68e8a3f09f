/*
 * One Robolectric test for the night-mode setting: the toolbar toggle and the drawer switch each
 * flip it. Each flip saves the mode through Prefs and applies it with AppCompatDelegate.
 * Application.onCreate then applies the saved mode again at the next start.
 */
package com.alnetra.app

import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A class of its own: a night-mode change recreates every activity that is still alive in the JVM. */
@RunWith(RobolectricTestRunner::class)
class ThemeTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun themeToggleFlipsSavesAndAppliesAtNextStart() {
        try {
            val main = TestEnv.launchMain().get()
            main.findViewById<View>(R.id.btnThemeToggle).performClick()
            // From the default, one tap stores and applies night mode.
            TestEnv.waitFor { Prefs.getThemeMode(app) == AppCompatDelegate.MODE_NIGHT_YES }
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
            val again = TestEnv.launchMain().get()
            // A new launch shows the saved mode on the drawer switch, and tapping that item stores
            // day mode.
            assertTrue(TestEnv.switchOf(again, R.id.nav_darkmode).isChecked)
            TestEnv.nav(again, R.id.nav_darkmode)
            TestEnv.waitFor { Prefs.getThemeMode(app) == AppCompatDelegate.MODE_NIGHT_NO }
            assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            // After resetting to follow-system, onCreate restores the stored mode.
            app.onCreate()
            assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        } finally {
            // The default night mode is static, so it is reset for later tests.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }
}
