/*
 * Shows either the terms or the privacy text, chosen by the EXTRA_TYPE string, with a matching
 * title and a button that opens the full version in a browser. Any value other than terms,
 * including a missing extra, shows the privacy text.
 */
package com.alnetra.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar

class LegalActivity : AppCompatActivity() {

    companion object { const val EXTRA_TYPE = "type" } // "privacy" | "terms"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal)

        val isTerms = intent.getStringExtra(EXTRA_TYPE) == "terms"
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = getString(if (isTerms) R.string.legal_terms_title else R.string.legal_privacy_title)
            setNavigationOnClickListener { finish() }
        }
        findViewById<TextView>(R.id.tvLegal)
            .text = getString(if (isTerms) R.string.legal_terms_body else R.string.legal_privacy_body)

        val url = if (isTerms) "https://app.example/en/terms" else "https://app.example/en/privacy"
        findViewById<View>(R.id.btnFullVersion).setOnClickListener {
            // Exceptions from startActivity are swallowed, so the button does nothing when no app
            // can open the page.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) { }
        }
    }
}
