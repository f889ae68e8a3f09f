/*
 * Shows one message for one mailbox. onCreate reads the message id and address from the intent,
 * sets up a WebView, and calls load to fetch the detail JSON through ApiClient. A successful
 * response is saved to MessageCache before render runs on the UI thread. If the request fails, an
 * unexpired cached body is rendered instead. render fills the header views, builds an HTML page
 * and adds one button per attachment; openAttachment writes that attachment to the cache directory
 * and hands it to another app. The toolbar delete action asks for confirmation, deletes the
 * message on the server and then drops the cached entry.
 */
package com.alnetra.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.io.File
import org.json.JSONObject

class MessageActivity : AppCompatActivity() {

    /**
     * Both fields start empty. load closes the screen if either is still empty, because together
     * they key the API calls and the cache file.
     */
    private var messageId = ""
    private var email = ""
    private lateinit var webView: WebView
    private lateinit var attachmentsBox: LinearLayout

    companion object {
        const val EXTRA_ID = "extra_id"
        const val EXTRA_EMAIL = "extra_email"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)

        messageId = intent.getStringExtra(EXTRA_ID) ?: ""
        email = intent.getStringExtra(EXTRA_EMAIL) ?: ""

        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        toolbar.inflateMenu(R.menu.menu_message)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setOnMenuItemClickListener {
            // Returns true, meaning handled, only for the delete item; any other item returns
            // false.
            if (it.itemId == R.id.action_delete) { confirmDelete(); true } else false
        }

        webView = findViewById(R.id.webView)
        attachmentsBox = findViewById(R.id.attachmentsBox)

        // Scripts and file access stay off for message HTML, while images still load so that
        // embedded pictures show.
        webView.settings.javaScriptEnabled = false
        webView.settings.allowFileAccess = false
        webView.settings.loadsImagesAutomatically = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.webViewClient = object : WebViewClient() {
            // Open any link clicked inside the email in an external browser application.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Every path returns true, so the WebView itself never navigates away from the
                // message; a null request is simply cancelled.
                val uri = request?.url ?: return true
                // Links with any scheme other than http or https are dropped without opening
                // anything.
                if (uri.scheme != "http" && uri.scheme != "https") {
                    return true
                }
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                    // No application available to handle the URL.
                }
                return true
            }
        }

        load()
    }

    private fun load() {
        // Without both keys there is nothing to fetch or cache, so the activity finishes at once.
        if (messageId.isEmpty() || email.isEmpty()) { finish(); return }
        ApiClient.message(messageId, email, object : ApiClient.StringResult {
            override fun onSuccess(body: String) {
                // Cache the body so later opens can work offline.
                MessageCache.saveBody(this@MessageActivity, email, messageId, body)
                runOnUiThread { render(body) }
            }
            override fun onError(error: Exception) {
                // The cache is read before switching to the UI thread; only rendering or the
                // Snackbar runs there.
                val cached = MessageCache.getBody(this@MessageActivity, email, messageId)
                runOnUiThread {
                    if (cached != null) render(cached) else
                        Snackbar.make(webView, getString(R.string.error_generic), Snackbar.LENGTH_LONG).show()
                }
            }
        })
    }

    private fun render(body: String) {
        // A body that is not valid JSON leaves the screen as it was, with no error shown.
        val msg = try { JSONObject(body) } catch (e: Exception) { return }

        findViewById<TextView>(R.id.tvSubject).text =
            msg.optString("subject").ifEmpty { getString(R.string.no_subject) }
        findViewById<TextView>(R.id.tvFrom).text = msg.optString("from")
        findViewById<TextView>(R.id.tvDate).text = DateFmt.pretty(msg.optString("date"))

        // Prefer the HTML part; fall back to wrapping the plain-text part.
        var html = msg.optString("html")
        if (html.isBlank()) {
            // Ampersands must be escaped first, or the later replacements would turn "&lt;" into
            // "&amp;lt;". For example, "a<b & c" becomes "a&lt;b &amp; c".
            val text = msg.optString("text")
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            // pre-wrap keeps the text's own line breaks while still wrapping long lines to the
            // screen width.
            html = "<pre style=\"white-space:pre-wrap;word-wrap:break-word;\">$text</pre>"
        }
        val page = """
            <html><head><meta name="viewport" content="width=device-width, initial-scale=1">
            <style>
              body { margin:12px; font-family:sans-serif; color:#1a1a1a; background:#ffffff;
                     word-wrap:break-word; }
              img { max-width:100%; height:auto; }
              table { max-width:100%; }
            </style></head><body>$html</body></html>
        """.trimIndent()
        // The page is passed as a string with no base URL, so nothing is fetched to build it.
        webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null)

        // Attachments (decoded to a cache file, opened with the system viewer via FileProvider).
        attachmentsBox.removeAllViews()
        // Old buttons are cleared first so that calling render again does not duplicate them.
        val atts = msg.optJSONArray("attachments")
        if (atts != null && atts.length() > 0) {
            findViewById<View>(R.id.attachmentsLabel).visibility = View.VISIBLE
            for (i in 0 until atts.length()) {
                val a = atts.getJSONObject(i)
                // The fallback name and MIME type are used when those keys are absent.
                val filename = a.optString("filename", "attachment")
                val mime = a.optString("mime", "application/octet-stream")
                // The content stays base64 inside the click listener and is decoded only when the
                // button is tapped.
                val base64 = a.optString("content")
                val btn = MaterialButton(this, null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle)
                btn.text = filename
                btn.isAllCaps = false
                btn.setOnClickListener { openAttachment(filename, mime, base64) }
                attachmentsBox.addView(btn)
            }
        } else {
            findViewById<View>(R.id.attachmentsLabel).visibility = View.GONE
        }
    }

    private fun openAttachment(filename: String, mime: String, base64: String) {
        try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            val dir = File(cacheDir, "attachments").apply { mkdirs() }
            // Characters outside letters, digits, dot, underscore and dash become underscores, so
            // "report (1).pdf" is stored as "report__1_.pdf".
            val safeName = filename.replace(Regex("[^A-Za-z0-9._-]"), "_")
            val file = File(dir, safeName).apply { writeBytes(bytes) }
            // The authority string must match the FileProvider declared for the app, otherwise
            // getUriForFile throws.
            val uri = FileProvider.getUriForFile(this, "com.alnetra.app.fileprovider", file)
            val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                // The receiving app gets temporary read access to the content URI only through
                // this flag.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(viewIntent, filename))
        } catch (e: Exception) {
            Snackbar.make(webView, getString(R.string.attachment_error), Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun confirmDelete() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete_message_title)
            .setMessage(R.string.delete_message_confirm)
            .setPositiveButton(R.string.delete) { _, _ ->
                ApiClient.deleteMessage(email, messageId, object : ApiClient.StringResult {
                    override fun onSuccess(body: String) {
                        // The screen closes only after the server confirms the delete; the cached
                        // copy goes too, so the inbox does not bring the message back.
                        MessageCache.remove(this@MessageActivity, email, messageId)
                        runOnUiThread { finish() }
                    }
                    override fun onError(error: Exception) {
                        runOnUiThread {
                            // The server's error text is shown when the exception carries one;
                            // otherwise the generic error string is used.
                            Snackbar.make(webView, error.message ?: getString(R.string.error_generic),
                                Snackbar.LENGTH_SHORT).show()
                        }
                    }
                })
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
