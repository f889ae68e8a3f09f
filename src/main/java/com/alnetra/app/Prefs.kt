/*
 * Keeps settings and small state in one private SharedPreferences file. Lists are stored as JSON
 * array strings through getList and putList, read message ids as a string set, and the daily ad
 * fail-open allowance as a day string plus a counter. Every write uses apply(), so the in-memory
 * value is visible to later reads at once while the disk write happens in the background.
 */
package com.alnetra.app

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

/** App settings and small state kept in SharedPreferences. */
object Prefs {

    /** How many times a day the ad gate may open without an ad. */
    private const val FAIL_OPEN_PER_DAY = 3

    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("alnetra_prefs", Context.MODE_PRIVATE)

    /**
     * Returns null both when the key is absent and when the stored text is not a JSON array. Most
     * callers map null to an empty list; getSessionDomains keeps it to mean that nothing is stored
     * yet.
     */
    private fun getList(ctx: Context, key: String): List<String>? {
        val raw = sp(ctx).getString(key, null) ?: return null
        val arr = try { JSONArray(raw) } catch (_: Exception) { return null }
        return List(arr.length()) { arr.getString(it) }
    }

    private fun putList(ctx: Context, key: String, list: List<String>) =
        sp(ctx).edit().putString(key, JSONArray(list).toString()).apply()

    fun getMailboxes(ctx: Context): List<String> = getList(ctx, "mailboxes") ?: emptyList()

    fun setMailboxes(ctx: Context, list: List<String>) = putList(ctx, "mailboxes", list)

    /**
     * Defaults to 0 and is never checked against the mailbox list, so readers must handle an index
     * past its end.
     */
    fun getActiveIndex(ctx: Context): Int = sp(ctx).getInt("active_index", 0)

    fun setActiveIndex(ctx: Context, index: Int) = sp(ctx).edit().putInt("active_index", index).apply()

    /** Null until a palette has been stored. */
    fun getSessionDomains(ctx: Context): List<String>? = getList(ctx, "session_domains")

    fun setSessionDomains(ctx: Context, list: List<String>) = putList(ctx, "session_domains", list)

    fun unlockedDomains(ctx: Context): List<String> = getList(ctx, "unlocked_domains") ?: emptyList()

    /**
     * Appends only when the domain is absent, which keeps the list free of duplicates and in
     * unlock order.
     */
    fun unlockDomain(ctx: Context, domain: String) {
        val list = unlockedDomains(ctx)
        if (domain !in list) putList(ctx, "unlocked_domains", list + domain)
    }

    fun getThemeMode(ctx: Context): Int =
        sp(ctx).getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    fun setThemeMode(ctx: Context, mode: Int) = sp(ctx).edit().putInt("theme_mode", mode).apply()

    fun isRead(ctx: Context, id: String): Boolean =
        sp(ctx).getStringSet("read_ids", emptySet())!!.contains(id)

    fun markRead(ctx: Context, id: String) = setRead(ctx, id, true)

    fun markUnread(ctx: Context, id: String) = setRead(ctx, id, false)

    private fun setRead(ctx: Context, id: String, read: Boolean) {
        // The returned set is copied before it is changed, because SharedPreferences forbids
        // editing the instance it hands out.
        val ids = HashSet(sp(ctx).getStringSet("read_ids", emptySet())!!)
        if (read) ids.add(id) else ids.remove(id)
        sp(ctx).edit().putStringSet("read_ids", ids).apply()
    }

    /**
     * The day key uses local time with a fixed locale, so its format does not change with the
     * device language.
     */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** True while fewer than [FAIL_OPEN_PER_DAY] fail-opens were recorded today. */
    fun canFailOpen(ctx: Context): Boolean {
        val p = sp(ctx)
        // A stored day other than today means the counter is stale, so a count of 3 from a
        // previous day still allows a fail-open.
        return p.getString("fail_open_day", null) != today() || p.getInt("fail_open_count", 0) < FAIL_OPEN_PER_DAY
    }

    fun recordFailOpen(ctx: Context) {
        val p = sp(ctx)
        val day = today()
        // The counter restarts at 0 on a new day, so the first fail-open recorded on a day stores
        // 1.
        val count = if (p.getString("fail_open_day", null) == day) p.getInt("fail_open_count", 0) else 0
        p.edit().putString("fail_open_day", day).putInt("fail_open_count", count + 1).apply()
    }
}
