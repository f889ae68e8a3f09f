package com.alnetra.app

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Short, human dates for the inbox and the message header. */
object DateFmt {

    private val PATTERNS = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "EEE, d MMM yyyy HH:mm:ss Z",
    )

    private fun parse(raw: String): Date? {
        for (p in PATTERNS) {
            try {
                return SimpleDateFormat(p, Locale.US).apply { isLenient = false }.parse(raw) ?: continue
            } catch (_: Exception) { }
        }
        return null
    }

    /**
     * Today's messages show the time, this year's the day and month, older ones the full date.
     * A date that can't be read is shown as it came.
     */
    fun pretty(raw: String): String {
        val date = parse(raw.trim()) ?: return raw
        val then = Calendar.getInstance().apply { time = date }
        val now = Calendar.getInstance()
        val sameYear = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
        if (sameYear && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
        }
        return SimpleDateFormat(if (sameYear) "d MMM" else "d MMM yyyy", Locale.getDefault()).format(date)
    }
}
