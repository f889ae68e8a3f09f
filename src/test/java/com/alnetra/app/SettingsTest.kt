/*
 * Robolectric tests for the drawer's settings and links, the language picker, push token
 * registration, and the help and legal screens. Each test opens an activity through TestEnv or
 * Robolectric and acts through drawer items or clicks. It then checks the intent the activity
 * started, the locales held by AppCompatDelegate, the permission state or what the test server
 * recorded. Application locales are process-wide, so the tests that change them put them back to
 * empty before they end.
 */
package com.alnetra.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.alnetra.app.TestEnv.nav
import com.alnetra.app.TestEnv.switchOf
import com.google.firebase.messaging.FirebaseMessaging
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Takes the next started intent from the queue, so each click's intent is read right after
     * that click.
     */
    private fun started(main: MainActivity): Intent = shadowOf(main).nextStartedActivity

    @Test
    fun languageListSearchesNativeAndLocalNamesAndSetsLocale() {
        val main = TestEnv.launchMain().get()
        fun open(): Pair<EditText, ListView> {
            nav(main, R.id.nav_language)
            val d = ShadowDialog.getLatestDialog()
            return d.findViewById<EditText>(R.id.inputLanguageSearch) to d.findViewById(R.id.listLanguages)
        }
        // Adapter items are pairs whose second element is the name the list shows.
        fun names(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as Pair<*, *>).second }
        val (search, list) = open()
        // 41 entries: the system default first, then 40 languages.
        assertEquals(41, list.adapter.count)
        assertEquals(main.getString(R.string.language_system), names(list)[0])
        // The native name and the name in the current language both match the same row, and the
        // system entry stays on top of any filtered list.
        for (q in listOf("Deutsch", "german")) {
            search.setText(q)
            assertEquals(listOf(main.getString(R.string.language_system), "Deutsch"), names(list))
        }
        // A query that matches no language shows the empty label.
        search.setText("qqxq")
        val empty = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvLanguageEmpty)
        assertEquals(View.VISIBLE, empty.visibility)
        search.setText("german")
        // In the filtered list, position 1 is "Deutsch"; picking it sets the app locale to "de".
        list.performItemClick(null, 1, 0)
        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        val (_, list2) = open()
        // The system entry clears the app locales, which also leaves later tests with the default.
        list2.performItemClick(null, 0, 0)
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty)
    }

    @Test
    fun drawerSwitchesOpenPickerAskPermissionAndShowState() {
        val controller = TestEnv.launchMain()
        val main = controller.get()
        // Launch already asks for the notification permission with code 1001, the same code the
        // push test feeds back.
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(1001, asked.requestCode)
        assertTrue(POST_NOTIFICATIONS in asked.requestedPermissions)
        assertFalse(switchOf(main, R.id.nav_notifications).isChecked)
        assertFalse(switchOf(main, R.id.nav_autofill).isChecked)
        // While autofill is off, its item opens the system picker for this package.
        nav(main, R.id.nav_autofill)
        started(main).let {
            assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, it.action)
            assertEquals("package:com.alnetra.app", it.dataString)
        }
        nav(main, R.id.nav_notifications)
        // While the permission is denied, the notifications item asks again and makes a new
        // request.
        assertNotSame(asked, shadowOf(main).lastRequestedPermission)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Pause and resume make the activity read the permission again, which turns the switch on.
        controller.pause().resume()
        assertTrue(switchOf(main, R.id.nav_notifications).isChecked)
        nav(main, R.id.nav_notifications)
        // Once the permission is granted, the same item opens the app's notification settings
        // instead.
        started(main).let {
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, it.action)
            assertEquals("com.alnetra.app", it.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
    }

    @Test
    fun pushTokenRegisteredForShownMailboxThenAllAfterPermission() {
        // Two addresses are made directly on the server and stored as the mailbox list before
        // launch.
        val (a, b) = List(2) { JSONObject(URL(TestEnv.server.baseUrl + "/generate").readText()).getString("email") }
        Prefs.setMailboxes(app, listOf(a, b))
        val main = TestEnv.launchMain().get()
        TestEnv.waitFor { TestEnv.server.devices(a).isNotEmpty() }
        val token = FirebaseMessaging.getInstance().token.result
        // Before the permission, only the shown mailbox (the first) gets the token.
        assertEquals(listOf(token), TestEnv.server.devices(a))
        assertTrue(TestEnv.server.devices(b).isEmpty())
        // Feeding a granted result for code 1001 registers the same token for the remaining
        // mailboxes.
        main.onRequestPermissionsResult(1001, arrayOf(POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        TestEnv.waitFor { TestEnv.server.devices(b) == listOf(token) }
    }

    @Test
    fun helpListsFaqTogglesAnswersAndContacts() {
        val help = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        val faq = help.findViewById<LinearLayout>(R.id.faqContainer)
        val questions = help.resources.getStringArray(R.array.faq_questions)
        assertEquals(questions.size, faq.childCount)
        // Row 1's answer stays hidden until its question is tapped, and a second tap hides it
        // again.
        val row = faq.getChildAt(1)
        val answer = row.findViewById<TextView>(R.id.tvAnswer)
        assertEquals(questions[1], row.findViewById<TextView>(R.id.tvQuestion).text.toString())
        assertEquals(View.GONE, answer.visibility)
        row.findViewById<View>(R.id.tvQuestion).performClick()
        assertEquals(View.VISIBLE, answer.visibility)
        assertEquals(help.resources.getStringArray(R.array.faq_answers)[1], answer.text.toString())
        row.findViewById<View>(R.id.tvQuestion).performClick()
        assertEquals(View.GONE, answer.visibility)
        help.findViewById<View>(R.id.btnContact).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(help).nextStartedActivity.action)
    }

    @Test
    fun legalShowsTermsOrPrivacyAndOpensItsPage() {
        // A null type falls back to privacy: the privacy body and a page path ending in
        // "/privacy".
        for ((type, body) in listOf("terms" to R.string.legal_terms_body, null to R.string.legal_privacy_body)) {
            val intent = Intent(app, LegalActivity::class.java).putExtra(LegalActivity.EXTRA_TYPE, type)
            val legal = Robolectric.buildActivity(LegalActivity::class.java, intent).setup().get()
            assertEquals(legal.getString(body), legal.findViewById<TextView>(R.id.tvLegal).text.toString())
            legal.findViewById<View>(R.id.btnFullVersion).performClick()
            val page = shadowOf(legal).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, page.action)
            assertTrue(page.dataString!!.endsWith("/" + (type ?: "privacy")))
        }
    }

    @Test
    fun drawerLinksFollowAppLanguageAndShowVersion() {
        try {
            val main = TestEnv.launchMain().get()
            // The link path follows the app language. An unknown tag such as "xx" falls back to
            // "en".
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("de"))
            main.findViewById<View>(R.id.tvTermsLink).performClick()
            assertEquals("https://app-site.example/de/terms", started(main).dataString)
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("xx"))
            main.findViewById<View>(R.id.tvPrivacyLink).performClick()
            assertEquals("https://app-site.example/en/privacy", started(main).dataString)
            nav(main, R.id.nav_rate)
            assertEquals("market://details?id=com.alnetra.app", started(main).dataString)
            nav(main, R.id.nav_website)
            assertEquals("https://app-site.example", started(main).dataString)
            assertEquals("Version 2.0", main.findViewById<TextView>(R.id.tvVersion).text.toString())
            // no store app: the web page opens instead
            val web = "https://play.google.com/store/apps/details?id=com.alnetra.app"
            // With checkActivities on, an intent with no registered handler cannot start. Only the
            // web URL gets one, so the rate item must fall back to that page.
            shadowOf(app).checkActivities(true)
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "web"; name = "Web" } })
            nav(main, R.id.nav_rate)
            assertEquals(web, started(main).dataString)
        } finally {
            // Clears the locales even on failure, since they outlive this test.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        }
    }
}
