/*
 * Builds a custom address from a typed local part and a domain picked on DomainPickerActivity, and
 * returns both as the "local" and "domain" extras with RESULT_OK. The session and full domain
 * lists arrive as intent extras and are passed unchanged to the picker each time the domain row is
 * tapped. The first session domain is preselected. The chosen domain is held in the domain field,
 * which only showDomain sets, and the create button reads it together with the normalised input.
 */
package com.alnetra.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import java.util.Locale

/** Custom address screen: a local part and a domain from [DomainPickerActivity]; returns "local" and "domain". */
class CustomEmailActivity : AppCompatActivity() {

    /**
     * Accepts 1 to 30 characters with a lowercase letter or digit at both ends; dots, underscores
     * and hyphens may appear only inside. For example "a" and "john.doe" match, but ".ab" and
     * "ab-" don't.
     */
    private val localPattern = Regex("^[a-z0-9]([a-z0-9._-]{0,28}[a-z0-9])?$")
    /**
     * Stays null until a domain is shown; the create button treats null as no domain chosen yet.
     */
    private var domain: String? = null
    private lateinit var tvDomain: TextView

    /**
     * A cancelled picker or an empty result leaves the current choice as it was.
     */
    private val pickDomain = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val picked = result.data?.getStringExtra(DomainPickerActivity.EXTRA_DOMAIN)
        if (result.resultCode == RESULT_OK && !picked.isNullOrEmpty()) showDomain(picked)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_email)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // Missing extras become empty lists, so with no session domains nothing is preselected and
        // domain stays null.
        val sessionDomains = intent.getStringArrayListExtra(DomainPickerActivity.EXTRA_SESSION_DOMAINS) ?: arrayListOf()
        val allDomains = intent.getStringArrayListExtra(DomainPickerActivity.EXTRA_ALL_DOMAINS) ?: arrayListOf()
        // Must be assigned before the next line, because showDomain writes to tvDomain.
        tvDomain = findViewById(R.id.tvChosenDomain)
        sessionDomains.firstOrNull()?.let { showDomain(it) }

        val domainRow = findViewById<View>(R.id.domainRow)
        domainRow.setOnClickListener {
            pickDomain.launch(Intent(this, DomainPickerActivity::class.java)
                .putStringArrayListExtra(DomainPickerActivity.EXTRA_SESSION_DOMAINS, sessionDomains)
                .putStringArrayListExtra(DomainPickerActivity.EXTRA_ALL_DOMAINS, allDomains))
        }

        val input = findViewById<EditText>(R.id.inputLocal)
        findViewById<View>(R.id.btnCreate).setOnClickListener {
            // The input is trimmed and lowercased before matching, so " John " is checked as
            // "john".
            val local = input.text.toString().trim().lowercase(Locale.ROOT)
            val chosen = domain
            if (!localPattern.matches(local)) {
                input.error = getString(R.string.custom_email_invalid)
            } else if (chosen == null) {
                // A valid local part with no domain opens the picker, the same as tapping the row,
                // instead of showing an error.
                domainRow.performClick()
            } else {
                setResult(RESULT_OK, Intent().putExtra("local", local).putExtra("domain", chosen))
                finish()
            }
        }
    }

    private fun showDomain(d: String) {
        domain = d
        tvDomain.text = "@$d"
    }
}
