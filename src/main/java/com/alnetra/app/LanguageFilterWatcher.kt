/*
 * Rebuilds the shared shown list in place after each edit, then notifies the adapter and toggles
 * visibility. Pairs are (code, name), and the adapter only reflects changes if it reads this same
 * shown list.
 */
package com.alnetra.app

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ListView
import android.widget.TextView
import java.util.Locale

// Фильтрует список языков по названию или по началу кода языка.
class LanguageFilterWatcher(
    private val shown: ArrayList<Pair<String, String>>,
    private val all: List<Pair<String, String>>,
    private val adapter: LanguageListAdapter,
    private val empty: TextView,
    private val list: ListView
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // Null text counts as empty, and the query is trimmed and lowercased, so a blank query
        // restores the full list.
        val q = s?.toString()?.trim()?.lowercase(Locale.ROOT) ?: ""
        shown.clear()
        if (q.isEmpty()) {
            shown.addAll(all)
        } else {
            val matches = ArrayList<Pair<String, String>>()
            for (l in all) {
                val nativeMatch = l.second.lowercase(Locale.ROOT).contains(q)
                // Unlike the name, the code is not lowercased, so it must start with the
                // lowercased query exactly as written.
                val codeMatch = l.first.startsWith(q)
                if (nativeMatch || codeMatch) matches.add(l)
            }
            shown.addAll(matches)
        }
        adapter.notifyDataSetChanged()
        // Exactly one of the empty message and the list is visible.
        empty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        list.visibility = if (shown.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
