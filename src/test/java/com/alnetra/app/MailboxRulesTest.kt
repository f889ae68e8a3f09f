/*
 * Checks the ad gate, the domain picker's ordering and locks, and how MainActivity keeps its
 * active mailbox index valid. The ad gate test counts grants while switching
 * MobileAds.fillForTests, which relies on Prefs' limit of three fail-opens a day. It then clears
 * ConsentManager's private ready flag by reflection to show that the gate grants at once, with no
 * dialog, when ads can't be requested. Both switches are reset in finally blocks, so later code
 * sees the normal state. The message helper reads the text of the latest dialog.
 */
package com.alnetra.app

import android.content.Intent
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.alnetra.app.TestEnv.dialog
import com.alnetra.app.TestEnv.ok
import com.google.android.gms.ads.MobileAds
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MailboxRulesTest {

    /**
     * A getter, so each use fetches the shadow of the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun adGateNeedsEveryAdEarnedFailsOpenThreeTimesAndOpensWithoutConsent() {
        val a = TestEnv.launchMain().get()
        var granted = 0
        // Each run asks for two ads and then confirms the shown dialog with ok().
        val gate = { AdGate.request(a, 2, "t") { granted++ }; ok() }
        // No fill: each run fails open once (even if a preloaded ad is shown first), 3 a day.
        repeat(4) { gate() }
        // The fourth run finds the daily allowance used up, so the dialog shows the unavailable
        // body.
        assertEquals(3, granted)
        assertEquals(a.getString(R.string.adgate_unavailable_body), message())
        try {
            // With fill turned on, both ads are earned and access is granted.
            MobileAds.fillForTests = true
            gate()
            assertEquals(4, granted)
            // Only the ad preloaded during that run is left: one earned of two keeps the gate shut.
            MobileAds.fillForTests = false
            gate()
            assertEquals(4, granted)
            assertEquals(a.getString(R.string.adgate_unavailable_body), message())
        } finally {
            MobileAds.fillForTests = false
        }
        // A Kotlin object's field is static, so it is read and set with a null receiver.
        val ready = ConsentManager::class.java.getDeclaredField("ready").apply { isAccessible = true }
        val shown = ShadowDialog.getLatestDialog()
        try {
            ready.set(null, false)
            AdGate.request(a, 1, "t") { granted++ }
            assertEquals(5, granted)
            // The latest dialog is unchanged, so the grant came straight away without any dialog.
            assertSame(shown, ShadowDialog.getLatestDialog())
        } finally {
            // Set back to true so later code sees ads as initialised.
            ready.set(null, true)
        }
    }

    @Test
    fun pickerListsSessionThenUnlockedThenMaskedRestAndAsksOneThenTwoAds() {
        val intent = Intent(RuntimeEnvironment.getApplication(), DomainPickerActivity::class.java)
            .putStringArrayListExtra("session_domains", arrayListOf("mail-c.test"))
            .putStringArrayListExtra("all_domains", arrayListOf("mail-a.test", "mail-b.test", "mail-c.test", "mail-d.test"))
        // Each call builds a fresh picker, runs consent gathering and idles the main looper before
        // returning the row container.
        val rows = {
            val p = Robolectric.buildActivity(DomainPickerActivity::class.java, intent).setup().get()
            ConsentManager.gather(p) {}
            looper.idle()
            p.findViewById<LinearLayout>(R.id.domainList)
        }
        val first = rows()
        first.getChildAt(3).performClick()
        looper.idle()
        // On the first list, the tapped locked row asks for one ad.
        assertEquals(first.context.getString(R.string.adgate_message, 1), message())
        Prefs.unlockDomain(first.context, "mail-d.test")
        val second = rows()
        // Locked domains show this masked text with a lock; session and unlocked domains show
        // their name with a tick.
        val masked = "@•••••••••"
        assertEquals(listOf("@mail-c.test", "✓", "@mail-d.test", "✓", masked, "🔒", masked, "🔒"), TestEnv.texts(second))
        second.getChildAt(3).performClick()
        looper.idle()
        // After one unlock, the locked row at the same position asks for two ads.
        assertEquals(first.context.getString(R.string.adgate_message, 2), message())
    }

    @Test
    fun activeIndexClampsOnRemovalAndStaleTabAndWrapsBackwardOnFling() {
        val a = TestEnv.mainWithAddress()
        val tabs = a.findViewById<LinearLayout>(R.id.mailboxTabs)
        for (n in 2..3) {
            // Tapping the tab at index n - 1 and confirming adds mailbox n.
            tabs.getChildAt(n - 1).performClick()
            ok()
            TestEnv.waitFor { a.mailboxes.size == n }
        }
        // Kept so it can be tapped after it no longer matches any mailbox.
        val staleLastTab = tabs.getChildAt(2)
        val third = a.mailboxes[2]
        TestEnv.slideDelete(a)
        TestEnv.waitFor { a.mailboxes.size == 2 }
        assertFalse(third in a.mailboxes)
        // Removing the third mailbox clamps the active index to 1, the last valid position.
        assertEquals(1, a.activeIndex)
        assertEquals(a.mailboxes[1], TestEnv.addressOf(a))
        // Tapping the stale tab must neither start an animation nor change the index.
        staleLastTab.performClick()
        assertFalse(a.animating)
        assertEquals(1, a.activeIndex)
        // Backward flings step from 1 to 0, then wrap from 0 around to the last index, 1.
        for (expected in listOf(0, 1)) {
            TestEnv.fling(a, 200f)
            looper.idleFor(Duration.ofMillis(400))
            assertEquals(expected, a.activeIndex)
        }
    }
}
