/*
 * Covers ApiClient's response parsers and error messages, and MessageCache's expiry and
 * per-mailbox storage. The parser test feeds literal bodies and expects missing fields to default,
 * and any malformed body to give an empty list or null instead of throwing. The error test calls
 * TestEnv.server through TestEnv.api and reaches the private extractMessage by reflection to check
 * its non-JSON fallback. The cache test ages entries by rewriting the savedAt in each file. It
 * shows that two hours is the cut-off, that saveBody renews an entry, and that reading an expired
 * entry deletes it.
 */
package com.alnetra.app

import com.alnetra.app.TestEnv.api
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InboxRulesTest {

    // ApiClient reads its base URL once, so the stand-in must be up before ApiClient is first touched.
    private val server = TestEnv.server

    @Test
    fun parsersReadGoodBodiesAndGiveNothingForMissingOrMalformedOnes() {
        // A row with only an id gets empty strings and false for its missing fields.
        assertEquals(listOf(InboxItem("1", "f", "s", "d", true), InboxItem("2", "", "", "", false)),
            ApiClient.parseInbox("""[{"id":"1","from":"f","subject":"s","date":"d","hasAttachments":true},{"id":"2"}]"""))
        // A top-level object, a non-object element, empty text and HTML all yield an empty list,
        // so one bad element drops the whole list.
        for (bad in listOf("""{"id":"1"}""", """[{"id":"1"},5]""", "", "<html>"))
            assertEquals(emptyList<InboxItem>(), ApiClient.parseInbox(bad))
        assertEquals(listOf("a.test", "b.test"), ApiClient.parseDomains("""{"domains":["a.test","b.test"]}"""))
        // The domains must be an array under "domains"; a string value or a bare array gives an
        // empty list.
        for (bad in listOf("{}", """{"domains":"a.test"}""", "[]", "oops"))
            assertEquals(emptyList<String>(), ApiClient.parseDomains(bad))
        assertEquals("x@a.test", ApiClient.parseEmail("""{"email":"x@a.test"}"""))
        assertEquals("T", ApiClient.parseToken("""{"token":"T"}"""))
        // Empty strings count as missing, so both parsers return null for them as well.
        for (bad in listOf("{}", """{"email":"","token":""}""", "oops")) {
            assertNull(ApiClient.parseEmail(bad))
            assertNull(ApiClient.parseToken(bad))
        }
    }

    @Test
    fun apiErrorsCarryTheServersMessageOrTheCodeFallback() {
        // A freshly generated address is requested again as a custom one, and the server refuses
        // it with 409.
        val taken = ApiClient.parseEmail(api { ApiClient.generateRandom(it) } as String)!!
        val conflict = api { ApiClient.generateCustom(taken, it) } as ApiClient.ApiError
        assertEquals(409 to "This address is already taken", conflict.httpCode to conflict.message)
        // An address on a served domain that was never created gives 404 and the server's own
        // message.
        val unknown = api { ApiClient.inbox("nobody@" + server.domains[0], it) } as ApiClient.ApiError
        assertEquals(404 to "Unknown address", unknown.httpCode to unknown.message)
        // The stand-in always answers JSON, so the fallback is checked on the parser alone.
        val extract = ApiClient::class.java.getDeclaredMethod("extractMessage", String::class.java, Int::class.java)
            .apply { isAccessible = true }
        // A body that isn't JSON falls back to the status code text.
        assertEquals("Request failed (502)", extract.invoke(ApiClient, "<html>Bad gateway</html>", 502))
        // Empty message and error fields fall back in the same way.
        assertEquals("Request failed (500)", extract.invoke(ApiClient, """{"message":"","error":""}""", 500))
    }

    @Test
    fun cacheExpiresAfterTwoHoursListsNewestFirstAndClearsByMailbox() {
        val ctx = RuntimeEnvironment.getApplication()
        val email = "x@a.test"
        val dir = File(ctx.filesDir, "msgcache/$email")
        // Sets savedAt to now minus the given minutes; 121 gives 7,260,000 ms ago, just past two
        // hours.
        fun age(id: String, minutes: Long) = File(dir, "$id.json").let {
            it.writeText(JSONObject(it.readText()).put("savedAt", System.currentTimeMillis() - minutes * 60_000).toString())
        }
        // Creates cache entries for three inbox items of the same mailbox.
        for (id in listOf("old", "mid", "new")) MessageCache.ensure(ctx, email, InboxItem(id, "f", id, "d", false))
        age("old", 121)
        age("mid", 119)
        // Opened online again: saving the body renews even an entry past its two hours.
        MessageCache.saveBody(ctx, email, "old", "{}")
        MessageCache.saveBody(ctx, email, "mid", "{}")
        assertEquals("{}", MessageCache.getBody(ctx, email, "old"))
        assertEquals("{}", MessageCache.getBody(ctx, email, "mid"))
        age("mid", 121)
        age("new", 1)
        // The mid entry is now 121 minutes old, so reading its body gives null and removes its
        // file, as checked two lines below.
        assertNull(MessageCache.getBody(ctx, email, "mid"))
        // Old, renewed by saveBody, comes before new, aged one minute, and the expired mid entry
        // is gone.
        assertEquals(listOf("old", "new"), MessageCache.list(ctx, email).map { it.id })
        assertFalse(File(dir, "mid.json").exists())
        // Clearing one mailbox must leave another mailbox's entries in place.
        MessageCache.ensure(ctx, "y@a.test", InboxItem("other", "f", "s", "d", false))
        MessageCache.clearMailbox(ctx, email)
        assertEquals(emptyList<InboxItem>(), MessageCache.list(ctx, email))
        assertEquals(listOf("other"), MessageCache.list(ctx, "y@a.test").map { it.id })
    }
}
