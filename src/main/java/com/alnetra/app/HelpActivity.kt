/*
 * Shows a help screen with an expandable FAQ list and a contact button that opens a web page. Each
 * FAQ row is inflated from item_faq and filled by index from two string arrays. Tapping a question
 * toggles the visibility of its answer.
 */
package com.alnetra.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar

class HelpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // FAQ rows are built from the question and answer string arrays.
        val container = findViewById<LinearLayout>(R.id.faqContainer)
        val questions = resources.getStringArray(R.array.faq_questions)
        val answers = resources.getStringArray(R.array.faq_answers)
        val inflater = LayoutInflater.from(this)
        // answers is read by the same index, so it must hold at least as many entries as
        // questions.
        for (i in questions.indices) {
            // attachToRoot is false, so the row takes the container's layout params but is added
            // explicitly below.
            val item = inflater.inflate(R.layout.item_faq, container, false)
            val q = item.findViewById<TextView>(R.id.tvQuestion)
            val a = item.findViewById<TextView>(R.id.tvAnswer)
            q.text = questions[i]
            a.text = answers[i]
            q.setOnClickListener {
                a.visibility = if (a.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
            container.addView(item)
        }

        // Any exception from startActivity, such as no app handling the view intent, is swallowed,
        // so the tap then does nothing.
        findViewById<View>(R.id.btnContact).setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://app.example/en/contact")))
            } catch (_: Exception) { }
        }
    }
}
