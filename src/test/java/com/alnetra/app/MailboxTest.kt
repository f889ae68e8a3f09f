/*
 * Robolectric tests that drive MainActivity and the activities it opens through clicks, dialogs
 * and touch events, against the in-process API server that TestEnv starts. Most tests start from
 * TestEnv.mainWithAddress, which returns once a first address is shown. They then act through
 * buttons, tabs or drawer items and confirm each dialog with ok(). Server answers arrive on other
 * threads, so checks that depend on them go through TestEnv.waitFor, which idles the main looper
 * until the condition holds or eight seconds pass. MobileAds.fillForTests is a static flag shared
 * by every test, so the one test that sets it clears it in a finally block.
 */
package com.alnetra.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.alnetra.app.TestEnv.dialog
import com.alnetra.app.TestEnv.fling
import com.alnetra.app.TestEnv.nav
import com.alnetra.app.TestEnv.ok
import com.google.android.gms.ads.MobileAds
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MailboxTest {

    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * The tab row holds one numbered label per mailbox. With a single mailbox it still has a child
     * at index 1, and tapping that child leads to adding a mailbox.
     */
    private fun tabs(a: MainActivity) = a.findViewById<LinearLayout>(R.id.mailboxTabs)

    /**
     * Confirms the latest dialog with its positive button, then waits until the mailbox list has
     * exactly n entries.
     */
    private fun added(a: MainActivity, n: Int) { ok(); TestEnv.waitFor { a.mailboxes.size == n } }

    /**
     * Offers one domain to the session and every domain the server knows. ConsentManager.gather
     * runs and the looper idles, so work it posts on the main looper finishes before rows are
     * tapped.
     */
    private fun picker(session: String) = Robolectric.buildActivity(DomainPickerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), DomainPickerActivity::class.java)
            .putStringArrayListExtra("session_domains", arrayListOf(session))
            .putStringArrayListExtra("all_domains", ArrayList(TestEnv.server.domains)))
        .setup().get().also { ConsentManager.gather(it) {}; looper.idle() }

    @Test
    fun copyButtonAndAddressCardCopyTheAddress() {
        val a = TestEnv.mainWithAddress()
        val clip = a.getSystemService(ClipboardManager::class.java)
        for (id in listOf(R.id.btnCopy, R.id.emailCard)) {
            // The clipboard is emptied before each click, so the assertion proves that this click,
            // and not the previous one, put the address there.
            clip.setPrimaryClip(ClipData.newPlainText("", ""))
            a.findViewById<View>(id).performClick()
            assertEquals(TestEnv.addressOf(a), clip.primaryClip!!.getItemAt(0).text.toString())
        }
        TestEnv.waitFor { TestEnv.snackText(a) == a.getString(R.string.copied) }
    }

    @Test
    fun qrShowsTokenCodeAndErrorSnackbarWhenTheServerRefuses() {
        val a = TestEnv.mainWithAddress()
        val email = TestEnv.addressOf(a)
        a.findViewById<View>(R.id.btnQr).performClick()
        looper.idle()
        val qr = dialog().findViewById<ImageView>(R.id.ivQr)!!
        // The image holds a BitmapDrawable once the code has been drawn. The address is then
        // deleted on the server directly, so the next QR request from the drawer is refused and
        // shows the error snackbar.
        TestEnv.waitFor { qr.drawable is BitmapDrawable }
        TestEnv.api { ApiClient.deleteEmail(email, it) }
        nav(a, R.id.nav_qr)
        TestEnv.waitFor { TestEnv.snackText(a) == a.getString(R.string.qr_error) }
    }

    @Test
    fun newAddressConfirmedThroughGateIsAddedAndShown() {
        val a = TestEnv.mainWithAddress()
        val first = TestEnv.addressOf(a)
        a.findViewById<View>(R.id.btnNew).performClick()
        // Two confirmations: ok() answers the first dialog that btnNew opens, and added() answers
        // the next one.
        ok()
        added(a, 2)
        // Tabs are labelled by position starting at 1, and the new mailbox becomes the active one
        // at index 1.
        assertEquals(listOf("1", "2"), TestEnv.texts(tabs(a)))
        assertEquals(1, a.activeIndex)
        assertEquals(a.mailboxes[1], TestEnv.addressOf(a))
        assertNotEquals(first, a.mailboxes[1])
    }

    @Test
    fun customAddressIsCheckedThenReplacesActiveOrShowsServerRefusal() {
        val a = TestEnv.mainWithAddress()
        // The edit button passes the session domains as extras, so they must be stored before it
        // is tapped.
        TestEnv.waitFor { Prefs.getSessionDomains(a) != null }
        a.findViewById<View>(R.id.btnEdit).performClick()
        val req = shadowOf(a).nextStartedActivity
        val session = req.getStringArrayListExtra("session_domains")!!
        assertEquals(CustomEmailActivity::class.java.name, req.component!!.className)
        assertEquals(TestEnv.server.domains, req.getStringArrayListExtra("all_domains"))
        assertTrue(session.size == 2 && TestEnv.server.domains.containsAll(session))
        val c = Robolectric.buildActivity(CustomEmailActivity::class.java, req).setup().get()
        val input = c.findViewById<EditText>(R.id.inputLocal)
        // A space and "!" are rejected: the field shows an error and the activity stays open.
        input.setText("Bad Name!")
        c.findViewById<View>(R.id.btnCreate).performClick()
        assertEquals(c.getString(R.string.custom_email_invalid), input.error.toString())
        assertFalse(c.isFinishing)
        // "My.Box" is accepted and lower-cased to "my.box", and it is paired with the first
        // session domain.
        input.setText("My.Box")
        c.findViewById<View>(R.id.btnCreate).performClick()
        val res = shadowOf(c).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(c).resultCode)
        assertEquals("my.box" to session[0], res.getStringExtra("local") to res.getStringExtra("domain"))
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, res)
        TestEnv.waitFor { TestEnv.addressOf(a) == "my.box@${session[0]}" }
        // The custom address replaces the active one instead of being added, so the list holds
        // just that address.
        assertEquals(listOf("my.box@${session[0]}"), a.mailboxes)
        a.findViewById<View>(R.id.btnEdit).performClick()
        // Sending the same result again asks for an address that now exists, and the server's
        // refusal text appears as a snackbar.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, Activity.RESULT_OK, res)
        TestEnv.waitFor { TestEnv.snackText(a) == "This address is already taken" }
    }

    @Test
    fun domainPickerReturnsOpenDomainAndUnlocksMaskedOneThroughGate() {
        val p = picker("mail-a.test")
        val rows = p.findViewById<LinearLayout>(R.id.domainList)
        // Each row yields a domain text and a mark. The session domain shows a check, and the
        // other two are masked and locked.
        assertEquals(listOf("@mail-a.test", "✓", "@•••••••••", "🔒", "@•••••••••", "🔒"), TestEnv.texts(rows))
        rows.getChildAt(0).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(p).resultCode)
        assertEquals("mail-a.test", shadowOf(p).resultIntent.getStringExtra("domain"))
        // A fresh picker is needed because the first one has already finished.
        val q = picker("mail-a.test")
        // Tapping the third, masked row opens the gate instead of finishing. Only after ok() does
        // it return that domain and record it as unlocked.
        q.findViewById<LinearLayout>(R.id.domainList).getChildAt(2).performClick()
        assertFalse(q.isFinishing)
        ok()
        assertTrue(q.isFinishing)
        assertEquals("mail-c.test", shadowOf(q).resultIntent.getStringExtra("domain"))
        assertEquals(listOf("mail-c.test"), Prefs.unlockedDomains(q))
    }

    @Test
    fun deletingTheLastAddressBySlideRemovesItThenGateMakesNewOne() {
        val a = TestEnv.mainWithAddress()
        val old = TestEnv.addressOf(a)
        TestEnv.slideDelete(a)
        TestEnv.waitFor { a.mailboxes.isEmpty() }
        // The test expects deliver to return null for the deleted address.
        assertNull(TestEnv.server.deliver(old, "x@y.test", "s"))
        // With the list empty, confirming the gate creates one fresh address.
        added(a, 1)
        assertNotEquals(old, TestEnv.addressOf(a))
        assertEquals(a.mailboxes[0], TestEnv.addressOf(a))
    }

    @Test
    fun mailboxesAddUpToThreeSwitchByFlingAndTabAndSurviveRestart() {
        val a = TestEnv.mainWithAddress()
        tabs(a).getChildAt(1).performClick()
        added(a, 2)
        nav(a, R.id.nav_mailboxes)
        added(a, 3)
        assertEquals(3, tabs(a).childCount)
        // With three mailboxes, the drawer item and btnNew both show the limit dialog instead of
        // adding.
        for (open in listOf({ nav(a, R.id.nav_mailboxes) }, { a.findViewById<View>(R.id.btnNew).performClick() })) {
            open()
            looper.idle()
            assertTrue(a.getString(R.string.mailbox_limit_title) in TestEnv.texts(dialog().window!!.decorView))
        }
        // dx = -200 sends DOWN, MOVE and UP at x = 260, 160 and 60, 40 ms apart. That is a quick
        // leftward drag, after which the test expects index 0.
        fling(a, -200f)
        assertTrue(a.animating)
        // The switch animates first; 400 ms of looper time lets it finish before the index is
        // read.
        looper.idleFor(Duration.ofMillis(400))
        assertEquals(0, a.activeIndex)
        TestEnv.waitFor { TestEnv.snackText(a) == a.getString(R.string.mailbox_switched, a.mailboxes[0]) }
        tabs(a).getChildAt(1).performClick()
        looper.idleFor(Duration.ofMillis(400))
        assertEquals(a.mailboxes[1], TestEnv.addressOf(a))
        // A second launch reads the stored list and the last tab selection, so it shows
        // mailboxes[1].
        val b = TestEnv.launchMain().get()
        assertEquals(a.mailboxes, b.mailboxes)
        assertEquals(a.mailboxes[1], TestEnv.addressOf(b))
    }

    @Test
    fun bannerShowsOnlyWithFillAndGateOpensOnEarnedAd() {
        val a = TestEnv.mainWithAddress()
        // By default no ad fills, so the banner container stays gone.
        assertEquals(View.GONE, a.findViewById<View>(R.id.adContainer).visibility)
        try {
            MobileAds.fillForTests = true
            val b = TestEnv.mainWithAddress()
            assertEquals(View.VISIBLE, b.findViewById<View>(R.id.adContainer).visibility)
            // No fail-open left and no further fill: only the ad preloaded at start can open the gate.
            repeat(3) { Prefs.recordFailOpen(b) }
            MobileAds.fillForTests = false
            // Tapping the second tab opens the gate, and added() confirms it. The second mailbox
            // then appears only if the preloaded rewarded ad grants its reward.
            tabs(b).getChildAt(1).performClick()
            added(b, 2)
        } finally {
            // The flag is read at each load, so leaving it on would give fill to every later test.
            MobileAds.fillForTests = false
        }
    }
}
