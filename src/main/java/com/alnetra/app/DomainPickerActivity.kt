/*
 * Lists domains as tappable rows and returns the chosen one to the caller as an activity result.
 * onCreate reads the session and full domain lists from the launching intent, merges them with the
 * domains Prefs reports as unlocked, and builds one row per domain. Tapping an accessible row
 * finishes at once through finishWith. Tapping a locked row first goes through AdGate.request, and
 * its callback records the unlock in Prefs before finishing. The result carries the domain and
 * whether it was locked.
 */
package com.alnetra.app

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar

class DomainPickerActivity : AppCompatActivity() {

    /**
     * Intent extra keys: the first two are read from the launching intent, and the last two are
     * written into the result intent.
     */
    companion object {
        const val EXTRA_SESSION_DOMAINS = "session_domains"
        const val EXTRA_ALL_DOMAINS = "all_domains"
        const val EXTRA_DOMAIN = "domain"
        const val EXTRA_WAS_LOCKED = "was_locked"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_domain_picker)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // A missing extra is treated as an empty list, so no rows come from it.
        val sessionDomains = intent.getStringArrayListExtra(EXTRA_SESSION_DOMAINS) ?: arrayListOf()
        val allDomains = intent.getStringArrayListExtra(EXTRA_ALL_DOMAINS) ?: arrayListOf()

        val container = findViewById<LinearLayout>(R.id.domainList)
        val dp = resources.displayMetrics.density
        val unlocked = Prefs.unlockedDomains(this)
        // Session domains first, then previously unlocked ones, then the rest of the full list
        val accessible = sessionDomains + unlocked.filter { it !in sessionDomains }
        // Example: session [a], unlocked [b, a] and all [a, b, c] give accessible [a, b] and
        // ordered [a, b, c]; duplicates inside a single input list are not removed.
        val ordered = accessible + allDomains.filter { it !in accessible }

        for (d in ordered) {
            // open is fixed when the row is built, and the click handler uses that captured value
            // rather than rechecking Prefs.
            val open = d in accessible
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(R.drawable.bg_refresh_btn)
                isClickable = true
                isFocusable = true
                val p = (18 * dp).toInt(); val pv = (16 * dp).toInt()
                setPadding(p, pv, p, pv)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (10 * dp).toInt() }
            }
            val name = TextView(this).apply {
                // Locked rows hide the domain name behind a fixed placeholder, so the user cannot
                // see which domain they would unlock.
                text = if (open) "@$d" else "@•••••••••"
                textSize = 16f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(getColor(if (open) R.color.text_primary else R.color.text_secondary))
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            val badge = TextView(this).apply {
                text = if (open) "✓" else "🔒"
                textSize = 16f
                setTextColor(getColor(if (open) R.color.accent else R.color.text_faint))
            }
            row.addView(name); row.addView(badge)
            row.setOnClickListener {
                if (open) {
                    finishWith(d, wasLocked = false)
                } else {
                    // Prefs is read again at tap time: 1 is passed when no domain has been
                    // unlocked yet, otherwise 2.
                    val size = if (Prefs.unlockedDomains(this).isEmpty()) 1 else 2
                    AdGate.request(this, size, getString(R.string.unlock_domain_title)) {
                        // Runs only if AdGate invokes the callback; the domain is stored as
                        // unlocked before the result is sent.
                        Prefs.unlockDomain(this, d); finishWith(d, wasLocked = true)
                    }
                }
            }
            container.addView(row)
        }
    }

    /**
     * Puts the domain and the locked flag into an OK result and closes the screen; the toolbar
     * navigation instead finishes with no result set.
     */
    private fun finishWith(domain: String, wasLocked: Boolean) {
        setResult(RESULT_OK, Intent()
            .putExtra(EXTRA_DOMAIN, domain)
            .putExtra(EXTRA_WAS_LOCKED, wasLocked))
        finish()
    }
}
