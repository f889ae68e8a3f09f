/*
 * Drives MainActivity and MessageActivity end to end against TestEnv.server. Mail is delivered
 * with server.deliver, and the UI is refreshed, swiped, tapped or opened until it reaches the
 * expected state. The helpers wrap the common steps: refreshUntil taps refresh until a condition
 * holds and then waits for the spinner to stop, withMail prepares an activity showing one
 * delivered message, and swipe sends a synthetic horizontal drag across the first row. The tests
 * check the views and also the stored state in Prefs and MessageCache, as well as the server's own
 * listing read through ApiClient.
 */
package com.alnetra.app

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alnetra.app.TestEnv.api
import com.alnetra.stub.ApiServer
import com.google.android.material.appbar.MaterialToolbar
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InboxTest {

    private val server = TestEnv.server
    /**
     * A display-name sender. The row shows the name and its initial, while the message header
     * shows this text as given.
     */
    private val ann = "\"Ann Lee\" <ann@x.test>"

    /**
     * Returns the server-side ids for a mailbox, read directly so the UI and its cache are not
     * involved.
     */
    private fun listed(email: String) = ApiClient.parseInbox(api { ApiClient.inbox(email, it) } as String).map { it.id }

    private fun newBox() = ApiClient.parseEmail(api { ApiClient.generateRandom(it) } as String)!!

    private fun rows(a: MainActivity) = a.findViewById<RecyclerView>(R.id.recyclerInbox)

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun openMessage(email: String, id: String) = Robolectric.buildActivity(MessageActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MessageActivity::class.java)
            .putExtra("extra_id", id).putExtra("extra_email", email)).setup().get()

    /** Taps refresh until [cond] (a tap while a silent load is in flight is dropped by design), then lets the last tap finish. */
    private fun refreshUntil(a: MainActivity, cond: () -> Boolean) {
        // The expression performClick() && false is always false, so each failed check taps
        // refresh once more and waitFor keeps trying; once cond holds, no further tap is made.
        TestEnv.waitFor { cond() || a.findViewById<View>(R.id.btnRefresh).performClick() && false }
        // Waits for the last tap's load to finish, so later reads see its result.
        TestEnv.waitFor { !a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
    }

    private fun withMail(): Triple<MainActivity, String, String> {
        val a = TestEnv.mainWithAddress()
        val email = TestEnv.addressOf(a)
        // deliver returns the new message id; the !! fails the test if the delivery was refused.
        val id = server.deliver(email, ann, "Hello", "hi <b>")!!
        refreshUntil(a) { rows(a).childCount == 1 }
        return Triple(a, email, id)
    }

    /** A finger drag across the first row, through the activity's own touch dispatch. */
    private fun swipe(a: MainActivity, right: Boolean) {
        val r = rows(a)
        TestEnv.waitFor { r.childCount == 1 && !r.isAnimating }
        // Uses window coordinates, which dispatchTouchEvent expects, and starts the drag at the
        // row's centre.
        val at = IntArray(2).also { r.getChildAt(0).getLocationInWindow(it) }
        val x = at[0] + r.width / 2f
        val y = at[1] + r.getChildAt(0).height / 2f
        // The drag covers 45% of the list width; for example, a 1080 px list gives 486 px.
        val dx = r.width * (if (right) 0.45f else -0.45f)
        val t = SystemClock.uptimeMillis()
        // Event i is stamped at t + 16·i ms and placed at dx·min(i,10)/10. Moves 1 to 10 each
        // advance a tenth of the distance, and the UP at step 11 stays at the full distance.
        fun send(action: Int, i: Int) =
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16L, action, x + dx * minOf(i, 10) / 10, y, 0))
        send(MotionEvent.ACTION_DOWN, 0)
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, i)
        send(MotionEvent.ACTION_UP, 11)
    }

    @Test
    fun startCreatesAnAddressAndDropsAnExpiredOne() {
        val c = TestEnv.launchMain()
        val a = c.get()
        // Waits for both the address and the stored palette, since they may be ready at different
        // times.
        TestEnv.waitFor { TestEnv.addressOf(a).contains("@") && Prefs.getSessionDomains(a) != null }
        val palette = Prefs.getSessionDomains(a)!!
        // The palette holds two distinct domains, and every one of them is offered by the server.
        assertEquals(2, palette.toSet().size)
        assertTrue(server.domains.containsAll(palette))
        assertTrue(TestEnv.addressOf(a).substringAfter("@") in server.domains)
        // The first activity is destroyed before an unknown second mailbox is stored, so the next
        // start checks the stored list.
        c.pause().stop().destroy()
        val email = TestEnv.addressOf(a)
        // The "gone@" address was never created, so startup must report it expired and drop it
        // while keeping the real one shown.
        Prefs.setMailboxes(a, listOf(email, "gone@" + palette[0]))
        val b = TestEnv.launchMain().get()
        TestEnv.waitFor { TestEnv.snackText(b) == b.getString(R.string.email_expired) }
        assertEquals(listOf(email), Prefs.getMailboxes(b))
        assertEquals(email, TestEnv.addressOf(b))
    }

    @Test
    fun inboxShowsRowsEmptyStateErrorsAndKeepsCachedMail() {
        val a = TestEnv.mainWithAddress()
        val email = TestEnv.addressOf(a)
        // With no mail, the refresh ends with the up-to-date snackbar and the empty state visible.
        refreshUntil(a) { TestEnv.snackText(a) == a.getString(R.string.up_to_date) }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.emptyState).visibility)
        val first = server.deliver(email, ann, "Hello", attachments = listOf(ApiServer.Attachment("a.txt", "text/plain", byteArrayOf(1))))!!
        refreshUntil(a) { rows(a).childCount == 1 }
        val row = rows(a).getChildAt(0)
        val t = TestEnv.texts(row)
        // The date text, t[2], depends on the clock and is removed; what remains is the initial,
        // the name and the subject.
        assertEquals(listOf("A", "Ann Lee", "Hello"), t - t[2])
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.ivAttachment).visibility)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.unreadDot).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.emptyState).visibility)
        // The first message is deleted on the server only. The next listing still shows it below
        // the newer one, so cached mail is kept and ordered newest first.
        api { ApiClient.deleteMessage(email, first, it) }
        val second = server.deliver(email, ann, "Again")!!
        refreshUntil(a) { rows(a).adapter!!.itemCount == 2 }
        assertEquals(listOf(second, first), (0..1).map { (rows(a).adapter as InboxAdapter).itemAt(it)!!.id })
        // Deleting the whole address makes the next refresh show the server's "Unknown address"
        // message.
        api { ApiClient.deleteEmail(email, it) }
        refreshUntil(a) { TestEnv.snackText(a) == "Unknown address" }
    }

    @Test
    fun mailDeliveredToTheShownAddressAppearsLive() {
        val a = TestEnv.mainWithAddress()
        val looper = shadowOf(Looper.getMainLooper())
        // Real time only: the looper clock stays still, so no poll can load the mail.
        fun realWait(ms: Long, cond: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + ms
            // idle() runs posted main-thread work without advancing the looper clock, and the
            // sleep gives socket threads real time to deliver.
            while (System.currentTimeMillis() < end) { looper.idle(); if (cond()) return true; Thread.sleep(50) }
            return false
        }
        // Gives the live connection time to open before the first delivery.
        realWait(1500) { false }
        server.deliver(TestEnv.addressOf(a), ann, "Live")
        assertTrue(realWait(8000) { rows(a).adapter!!.itemCount == 1 })
        // A normal close from the server (a restart) is followed by a reconnect 5 s later.
        server.closeSockets()
        realWait(1500) { false }
        // Advances the looper clock across the 5 s reconnect delay.
        looper.idleFor(Duration.ofSeconds(5))
        realWait(1500) { false }
        server.deliver(TestEnv.addressOf(a), ann, "Again")
        assertTrue(realWait(8000) { rows(a).adapter!!.itemCount == 2 })
    }

    @Test
    fun tappingARowMarksItReadAndOpensTheMessageAlsoOffline() {
        val (a, email, id) = withMail()
        // The row's date is captured so it can be compared with the message header's date.
        val date = TestEnv.texts(rows(a).getChildAt(0))[2]
        rows(a).getChildAt(0).performClick()
        assertTrue(Prefs.isRead(a, id))
        // Under Robolectric a tap only records the started intent, so the message screen is built
        // from that intent afterwards.
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(MessageActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf(id, email), listOf(intent.getStringExtra("extra_id"), intent.getStringExtra("extra_email")))
        val m = Robolectric.buildActivity(MessageActivity::class.java, intent).setup().get()
        TestEnv.waitFor { text(m, R.id.tvSubject) == "Hello" }
        assertEquals(listOf(ann, date), listOf(text(m, R.id.tvFrom), text(m, R.id.tvDate)))
        // The body's markup is escaped, so "<b>" is shown as text and not as HTML.
        assertTrue(shadowOf(m.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data.contains("hi &lt;b&gt;"))
        // Once the server copy is gone, the message still opens with its subject.
        api { ApiClient.deleteMessage(email, id, it) }
        val offline = openMessage(email, id)
        TestEnv.waitFor { text(offline, R.id.tvSubject) == "Hello" }
    }

    @Test
    fun attachmentIsSavedUnderASafeNameAndOfferedOrErrorOnBadData() {
        val email = newBox()
        // The name contains "../", spaces and parentheses, all of which the saved file name must
        // not keep.
        val id = server.deliver(email, ann, "Files",
            attachments = listOf(ApiServer.Attachment("../my report (1).pdf", "application/pdf", byteArrayOf(1, 2, 3))))!!
        val m = openMessage(email, id)
        val box = m.findViewById<LinearLayout>(R.id.attachmentsBox)
        TestEnv.waitFor { box.childCount == 1 }
        box.getChildAt(0).performClick()
        // Slashes, spaces and parentheses become underscores, so "../my report (1).pdf" is saved
        // as ".._my_report__1_.pdf" inside cacheDir/attachments.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(m.cacheDir, "attachments/.._my_report__1_.pdf").readBytes())
        // The file is offered through a chooser wrapping a view intent with a FileProvider content
        // URI and the attachment's MIME type.
        val chooser = shadowOf(m).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("content", "com.alnetra.app.fileprovider", "application/pdf"),
            listOf(view.data!!.scheme, view.data!!.authority, view.type))
        // A cached body whose single attachment has no MIME type and content "A", which must give
        // the attachment error when tapped.
        val bad = JSONObject().put("attachments", JSONArray().put(JSONObject().put("filename", "x").put("content", "A")))
        MessageCache.saveBody(m, email, "bad", bad.toString())
        val b = openMessage(email, "bad")
        val badBox = b.findViewById<LinearLayout>(R.id.attachmentsBox)
        TestEnv.waitFor { badBox.childCount == 1 }
        badBox.getChildAt(0).performClick()
        TestEnv.waitFor { TestEnv.snackText(b) == b.getString(R.string.attachment_error) }
    }

    @Test
    fun deletingBySwipingLeftAndFromTheMessageMenu() {
        val (a, email, rowId) = withMail()
        // A left swipe deletes the row, its cache entry and, shortly after, the server copy.
        swipe(a, right = false)
        TestEnv.waitFor { rows(a).adapter!!.itemCount == 0 }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.emptyState).visibility)
        assertFalse(MessageCache.list(a, email).any { it.id == rowId })
        // Server deletion can lag behind the UI, so the test waits for it.
        TestEnv.waitFor { rowId !in listed(email) }

        server.deliver(email, ann, "Hello")!!
        refreshUntil(a) { rows(a).adapter!!.itemCount == 1 }
        // Waits for item animations to settle so the tap lands on the bound row.
        TestEnv.waitFor { rows(a).childCount == 1 && !rows(a).isAnimating }
        rows(a).getChildAt(0).performClick()
        val m = Robolectric.buildActivity(MessageActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        TestEnv.waitFor { text(m, R.id.tvSubject) == "Hello" }
        // The message menu's delete action asks for confirmation, which ok() then accepts.
        m.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_delete, 0)
        TestEnv.ok()
        TestEnv.waitFor { m.isFinishing }
        assertEquals(emptyList<String>(), listed(email))
        refreshUntil(a) { rows(a).adapter!!.itemCount == 0 }
    }

    @Test
    fun swipingARowRightFlipsItsReadFlag() {
        val (a, _, id) = withMail()
        // Each right swipe toggles the read flag: the first marks the message read, the second
        // marks it unread.
        swipe(a, right = true)
        TestEnv.waitFor { Prefs.isRead(a, id) }
        swipe(a, right = true)
        TestEnv.waitFor { !Prefs.isRead(a, id) }
    }
}
