package com.alnetra.app

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Offline cache for opened messages.
 *
 * Layout: filesDir/msgcache/<sanitized-email>/<sanitized-id>.json
 * Each file: { id, from, subject, date, hasAttachments, savedAt, body? }
 *   - body is the raw detail JSON (same shape ApiClient.message returns), stored when
 *     the message is opened while online.
 */
object MessageCache {

    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms.
     */
    private const val TTL_MS = 2 * 60 * 60 * 1000L // 2 hours

    private fun dir(ctx: Context, email: String): File {
        val safe = email.replace(Regex("[^A-Za-z0-9.@_-]"), "_")
        val d = File(File(ctx.filesDir, "msgcache"), safe)
        // This runs on every lookup, so even a read creates the mailbox folder.
        d.mkdirs()
        return d
    }

    private fun file(ctx: Context, email: String, id: String): File {
        val safeId = id.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(dir(ctx, email), "$safeId.json")
    }

    private fun readJson(f: File): JSONObject? = try {
        JSONObject(f.readText())
    } catch (e: Exception) {
        null
    }

    private fun expired(o: JSONObject): Boolean =
        System.currentTimeMillis() - o.optLong("savedAt", 0L) > TTL_MS

    /** Save the message metadata if it is not cached yet. */
    fun ensure(ctx: Context, email: String, item: InboxItem) {
        try {
            val f = file(ctx, email, item.id)
            // An existing entry is never rewritten, so its savedAt and any cached body are
            // preserved.
            if (!f.exists()) {
                val o = JSONObject()
                    .put("id", item.id)
                    .put("from", item.from)
                    .put("subject", item.subject)
                    .put("date", item.date)
                    .put("hasAttachments", item.hasAttachments)
                    .put("savedAt", System.currentTimeMillis())
                f.writeText(o.toString())
            }
        } catch (e: Exception) { /* best-effort */ }
    }

    /** True if a non-expired body is already cached for this message. */
    fun hasBody(ctx: Context, email: String, id: String): Boolean {
        val o = readJson(file(ctx, email, id)) ?: return false
        return o.has("body") && !expired(o)
    }

    /** Store the raw detail JSON (from ApiClient.message) as the message body. */
    fun saveBody(ctx: Context, email: String, id: String, body: String) {
        try {
            val f = file(ctx, email, id)
            // Saving a body renews the entry, so the body expires two hours after it was saved.
            val o = readJson(f) ?: JSONObject().put("id", id)
            o.put("body", body).put("savedAt", System.currentTimeMillis())
            f.writeText(o.toString())
        } catch (e: Exception) { /* best-effort */ }
    }

    /** Returns the raw detail JSON string for an offline open, or null if unavailable. */
    fun getBody(ctx: Context, email: String, id: String): String? {
        val o = readJson(file(ctx, email, id)) ?: return null
        if (expired(o)) return null
        return if (o.has("body")) o.optString("body") else null
    }

    /** All cached, non-expired messages, newest-saved first; unreadable or expired files are deleted. */
    fun list(ctx: Context, email: String): List<InboxItem> {
        val out = ArrayList<Pair<Long, InboxItem>>()
        try {
            val files = dir(ctx, email).listFiles() ?: return emptyList()
            for (f in files) {
                val o = readJson(f)
                // Listing is the only place where expired or unreadable files are deleted.
                if (o == null || expired(o)) { f.delete(); continue }
                out.add(
                    o.optLong("savedAt") to InboxItem(
                        id = o.optString("id"),
                        from = o.optString("from"),
                        subject = o.optString("subject"),
                        date = o.optString("date"),
                        hasAttachments = o.optBoolean("hasAttachments", false)
                    )
                )
            }
        } catch (e: Exception) { /* best-effort */ }
        // Newest savedAt comes first, and entries without savedAt sort last as 0.
        return out.sortedByDescending { it.first }.map { it.second }
    }

    fun remove(ctx: Context, email: String, id: String) {
        try { file(ctx, email, id).delete() } catch (e: Exception) {}
    }

    fun clearMailbox(ctx: Context, email: String) {
        // This removes the mailbox folder together with every cached message in it.
        try { dir(ctx, email).deleteRecursively() } catch (e: Exception) {}
    }
}
