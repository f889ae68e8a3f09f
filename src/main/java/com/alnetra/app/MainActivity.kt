/*
 * Runs the main screen, which holds up to three email addresses, shows the inbox of the active one
 * and keeps that inbox current. The mailboxes list and activeIndex are the shared state. Each path
 * that adds, replaces, removes or switches a mailbox saves what changed to Prefs. It then calls
 * showActiveMailbox, or generates a new random address when none remain; showActiveMailbox clears
 * the list, redraws the tabs, restarts the socket and schedules a debounced loadInbox. Inbox loads
 * come from pull-to-refresh, the refresh button, a 6-second poll that runs only between onResume
 * and onPause, and socket callbacks, and the refreshing flag lets only one request run at a time.
 * Horizontal swipes on the window switch mailboxes through animateSwitch, while row swipes delete
 * a message or toggle its read flag through an ItemTouchHelper.
 */
package com.alnetra.app

import android.animation.ObjectAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * The drawer and recycler are internal rather than private, so code outside this class in the
     * same module can reach them.
     */
    internal lateinit var drawer: DrawerLayout
    private lateinit var tvEmail: TextView
    private lateinit var swipe: SwipeRefreshLayout
    internal lateinit var recycler: RecyclerView
    private lateinit var emptyView: View
    private lateinit var adapter: InboxAdapter
    private lateinit var tabsRow: LinearLayout
    /**
     * Stays null until setUpBanner builds the banner. It then serves as the set-up-once guard and
     * is released and cleared in onDestroy.
     */
    private var adView: AdView? = null

    // Multi-mailbox state (max 3). Ordered list; activeIndex points to the visible tab.
    internal val mailboxes = mutableListOf<String>()
    /**
     * Kept within 0..mailboxes.size-1 while the list is non-empty, and reset to 0 when it is
     * empty; each removal path re-clamps it after shrinking the list.
     */
    internal var activeIndex = 0
    /**
     * Null when the list is empty or the index is out of range. Each method that needs an address
     * returns early on null.
     */
    private val activeEmail: String? get() = mailboxes.getOrNull(activeIndex)

    /**
     * Set from the moment loadInbox sends a request until its reply is handled on the UI thread. A
     * loadInbox call in that window returns at once, so overlapping poll, socket and manual loads
     * collapse into one request.
     */
    private var refreshing = false
    /**
     * Checked at the top of pollRunnable, so a run that was already posted before onPause stops
     * rescheduling itself.
     */
    private var polling = false
    /**
     * Passed to adapter.submit on the first successful load after showActiveMailbox, then cleared,
     * so only that load is handled as a new mailbox.
     */
    private var freshMailboxLoad = true
    /**
     * Set for the whole slide-out and slide-in of animateSwitch. Both switch entry points ignore
     * requests while it is true.
     */
    internal var animating = false
    // True while a finger is manipulating a row (swipe/fling); blocks the page swap
    // so mark-read / delete gestures can never be hijacked by the horizontal pager.
    // ItemTouchHelper updates it on state change.
    internal var itemSwipeActive = false
    /**
     * Runs the poll, the debounced load and the delayed reset of itemSwipeActive on the main
     * looper, where the views they touch live.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val pollIntervalMs = 6_000L       // ~10 requests/min per inbox (visibility-gated)
    /**
     * Its callback asks for a silent inbox load. It is started with the active address in onResume
     * and showActiveMailbox, and stopped in onPause.
     */
    private val socket = MailSocket { loadInbox(silent = true) }

    /**
     * Reschedules itself after each silent load, so while polling is true a load is attempted
     * every 6 s. A load that finds refreshing already set is skipped for that tick.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (!polling) return
            loadInbox(silent = true)
            mainHandler.postDelayed(this, pollIntervalMs)
        }
    }

    /**
     * Binds the views and wires the listeners before bootstrap runs, because bootstrap reaches
     * tvEmail, adapter and tabsRow through showActiveMailbox or generateRandom.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must install the splash screen BEFORE super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Switch from the splash to the real app theme.
        setTheme(R.style.Theme_AlneTra)
        setContentView(R.layout.activity_main)

        drawer = findViewById(R.id.drawerLayout)
        tvEmail = findViewById(R.id.tvEmail)
        swipe = findViewById(R.id.swipeRefresh)
        recycler = findViewById(R.id.recyclerInbox)
        emptyView = findViewById(R.id.emptyState)
        tabsRow = findViewById(R.id.mailboxTabs)

        // The adapter only receives the tap callback; the swipe gestures on its rows are added
        // separately by attachSwipeActions.
        adapter = InboxAdapter(
            onClick = { item -> openMessage(item) },
        )
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        // Must follow the adapter and swipe assignments, because the swipe callbacks read both.
        attachSwipeActions()
        // A pull-to-refresh is a non-silent load, so it shows errors and, once finished, the
        // up-to-date message.
        swipe.setOnRefreshListener { loadInbox(silent = false) }

        findViewById<View>(R.id.btnCopy).setOnClickListener { copyEmail() }
        findViewById<View>(R.id.btnQr).setOnClickListener { showQrDialog() }
        findViewById<View>(R.id.btnNew).setOnClickListener { confirmNewRandom() }
        findViewById<View>(R.id.btnEdit).setOnClickListener { openCustomEmailScreen() }
        findViewById<View>(R.id.btnDelete).setOnClickListener { confirmDeleteEmail() }
        findViewById<View>(R.id.btnDrawer).setOnClickListener { drawer.openDrawer(GravityCompat.START) }
        findViewById<View>(R.id.btnThemeToggle).setOnClickListener { quickToggleTheme() }
        // Tap the email address to copy it.
        findViewById<View>(R.id.emailCard).setOnClickListener { copyEmail() }

        // Returns true for every item, so the tapped item counts as handled. The dark mode,
        // autofill and notification items leave the drawer open so their switches stay visible.
        findViewById<NavigationView>(R.id.navView).setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_qr -> { drawer.closeDrawers(); showQrDialog() }
                R.id.nav_custom -> { drawer.closeDrawers(); openCustomEmailScreen() }
                R.id.nav_mailboxes -> { drawer.closeDrawers(); requestAddMailbox() }
                R.id.nav_language -> { drawer.closeDrawers(); showLanguageDialog() }
                R.id.nav_darkmode -> quickToggleTheme()        // drawer stays open
                R.id.nav_autofill -> toggleAutofill()
                R.id.nav_notifications -> toggleNotifications()
                R.id.nav_help -> { drawer.closeDrawers(); startActivity(Intent(this, HelpActivity::class.java)) }
                R.id.nav_rate -> { drawer.closeDrawers(); openPlayStore() }
                R.id.nav_website -> { drawer.closeDrawers(); openUrl("https://app-site.example") }
            }
            true
        }

        findViewById<View>(R.id.btnRefresh).setOnClickListener { loadInbox(silent = false) }
        // Fills the version label from the package info of this installed app.
        findViewById<TextView>(R.id.tvVersion).text =
            getString(R.string.app_version, packageManager.getPackageInfo(packageName, 0).versionName)

        // Both legal links close the drawer first, then open the page for the language that
        // openLegal picks.
        findViewById<View>(R.id.tvTermsLink).setOnClickListener { drawer.closeDrawers(); openLegal("terms") }
        findViewById<View>(R.id.tvPrivacyLink).setOnClickListener { drawer.closeDrawers(); openLegal("privacy") }

        // Gather ad consent, then set up the banner and preload the ad gate.
        ConsentManager.gather(this) { setUpBanner(); AdGate.preload(this) }

        requestNotificationPermission()
        // fetchDomains is asynchronous, so the first generateRandom inside bootstrap can run
        // before allDomains is filled. In that case sessionDomains falls back to the stored
        // palette or to no domain parameter.
        fetchDomains()
        bootstrap()
    }

    /** Horizontal swipe on the inbox switches the active mailbox (smooth slide). */
    // Handled directly on the Activity so it works even where the list/empty-state
    // views sit on top of the content. Uses the raw event delta for intent.
    private val swipeDetector: GestureDetector by lazy { GestureDetector(this, MailboxSwipeListener(this)) }

    /**
     * Each event goes to the detector first, but its result is ignored. The normal view hierarchy
     * still receives every event, so list scrolling and taps keep working alongside mailbox
     * swipes.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        swipeDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    /** Smoothly slide the inbox out, swap the mailbox, slide the new one in. */
    internal fun animateSwitch(rawIndex: Int, toLeft: Boolean) {
        if (mailboxes.isEmpty() || animating) return
        // Wraps any raw index into range instead of clamping. With 3 mailboxes, -1 gives ((-1 % 3)
        // + 3) % 3 = 2 and 3 gives 0, so swiping past either end cycles around.
        val target = ((rawIndex % mailboxes.size) + mailboxes.size) % mailboxes.size
        if (target == activeIndex) return
        val view = findViewById<View>(R.id.contentRoot)
        // The width is read once and used for both phases. The content moves by 22% of it, for
        // example 237.6 px on a 1080 px wide view.
        val width = view.width.toFloat()
        val elevationPx = 2f * resources.displayMetrics.density
        // Set before the first phase starts and cleared only in the end action of the second, so
        // further requests are dropped for the whole 320 ms.
        animating = true
        view.animate()
            .translationX(if (toLeft) -width * 0.22f else width * 0.22f)
            .scaleX(0.97f)
            .scaleY(0.97f)
            .translationZ(elevationPx)
            .alpha(0.2f)
            .setDuration(130)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                // The swap happens while the content is faded to 0.2 alpha. The view then jumps to
                // the opposite side, so the new mailbox slides in from the edge the gesture
                // pointed away from.
                switchMailbox(target)
                view.translationX = if (toLeft) width * 0.22f else -width * 0.22f
                view.scaleX = 0.97f
                view.scaleY = 0.97f
                // The second phase returns the content to rest with a slight overshoot and only
                // then clears animating.
                view.animate()
                    .translationX(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationZ(0f)
                    .alpha(1f)
                    .setDuration(190)
                    .setInterpolator(OvershootInterpolator(0.9f))
                    .withEndAction { animating = false }
                    .start()
            }
            .start()
    }

    /** Safe tab-tap entry: clamps to the current list and ignores taps mid-animation. */
    private fun requestSwitchMailbox(rawIndex: Int) {
        if (mailboxes.isEmpty() || animating) return
        // Clamps rather than wraps, because a tapped tab is always a real position. The direction
        // comes from comparing indices: going from tab 0 to tab 2 slides the content left.
        val target = rawIndex.coerceIn(0, mailboxes.size - 1)
        if (target == activeIndex) return
        animateSwitch(target, toLeft = target > activeIndex)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The back action closes an open drawer first and only leaves the screen when the drawer
        // is already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawers() else super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
        // Refreshes the drawer switches so they pick up changes made while the screen was away,
        // for example in the settings screens that the toggles open.
        updateMenuSwitches()
        polling = true
        // The first poll comes 6 s after resuming, not at once.
        mainHandler.postDelayed(pollRunnable, pollIntervalMs)
        activeEmail?.let { socket.start(it) }
    }

    override fun onPause() {
        adView?.pause()
        super.onPause()
        // polling is cleared as well as the callback removed, so a run already executing does not
        // post itself again.
        polling = false
        mainHandler.removeCallbacks(pollRunnable)
        socket.stop()
    }

    /* ---------- startup ---------- */

    private fun bootstrap() {
        // Reloads the mailbox list and index from Prefs, dropping whatever the in-memory list
        // held.
        mailboxes.clear()
        mailboxes.addAll(Prefs.getMailboxes(this))
        // Clamps a stored index that no longer fits. A stored 5 with 2 mailboxes becomes 1, and
        // with none the range is 0..0, so it becomes 0.
        activeIndex = Prefs.getActiveIndex(this).coerceIn(0, maxOf(0, mailboxes.size - 1))
        if (mailboxes.isEmpty()) {
            generateRandom(replaceActive = false)
        } else {
            showActiveMailbox()
            // Walks a snapshot of the list, so a removal triggered from a validation reply cannot
            // change the list being iterated.
            mailboxes.toList().forEach { email ->
                ApiClient.validate(email, object : ApiClient.StringResult {
                    override fun onSuccess(body: String) {
                        // Only a body that is exactly NO after trimming removes the mailbox. Any
                        // other body, or an error, keeps it.
                        if (body.trim() == "NO") runOnUiThread { removeMailbox(email, notify = true) }
                    }
                    override fun onError(error: Exception) = Unit // inconclusive: keep
                })
            }
        }
    }

    // All domains from the API; the session palette of 2 domains is sampled from them.
    private var allDomains: List<String> = emptyList()

    /** Cache API domains; sessions created before any domain list arrived refresh here. */
    private fun fetchDomains() {
        // On failure allDomains stays empty, and the stored palette keeps being accepted by the
        // check in sessionDomains.
        ApiClient.domains(object : ApiClient.StringResult {
            override fun onSuccess(body: String) {
                // The body is parsed in the callback and assigned on the UI thread, after which
                // the palette check runs against the new list.
                val fetched = ApiClient.parseDomains(body)
                runOnUiThread {
                    allDomains = fetched
                    ensureSessionDomains()   // builds the palette now that we have domains
                }
            }
            override fun onError(error: Exception) {}
        })
    }

    /** The session domain palette (API domains only); a stored palette with domains
     *  missing from the API list is rebuilt. */
    private fun sessionDomains(): List<String> {
        val stored = Prefs.getSessionDomains(this)
        if (stored != null && (allDomains.isEmpty() || stored.isEmpty() || stored.all { it in allDomains })) {
            return stored
        }
        return ensureSessionDomains()
    }

    /**
     * Repeats the acceptance check, because fetchDomains calls this directly when a new list
     * arrives, then samples a new palette when the check fails.
     */
    private fun ensureSessionDomains(): List<String> {
        val stored = Prefs.getSessionDomains(this)
        if (stored != null && (allDomains.isEmpty() || stored.isEmpty() || stored.all { it in allDomains })) {
            return stored
        }
        // Once at least 2 API domains are known, sample 2 of them; otherwise keep what is stored.
        if (allDomains.size >= 2) {
            // Picks two entries at random and saves them, so later calls keep reusing them until
            // one drops out of the API list.
            val picked = allDomains.shuffled().take(2)
            Prefs.setSessionDomains(this, picked)
            return picked
        }
        // With fewer than two API domains nothing is saved, and the stored palette is returned
        // even if it failed the check above, or an empty list when none exists.
        return stored ?: emptyList()
    }

    /**
     * Registered as a property initialiser, so registration happens while the activity is being
     * created, as the Activity Result API requires it to happen before the activity starts.
     */
    private val customEmailLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // Both extras must be non-empty for an address to be created. A cancelled result or
            // any other result code is ignored.
            val local = result.data?.getStringExtra("local")
            val domain = result.data?.getStringExtra("domain")
            if (!local.isNullOrEmpty() && !domain.isNullOrEmpty()) createCustom(local, domain)
        }
    }

    private fun openCustomEmailScreen() {
        // Hands the current palette and the full API list to CustomEmailActivity under the extra
        // keys that DomainPickerActivity defines.
        val intent = Intent(this, CustomEmailActivity::class.java)
            .putStringArrayListExtra(DomainPickerActivity.EXTRA_SESSION_DOMAINS, ArrayList(sessionDomains()))
            .putStringArrayListExtra(DomainPickerActivity.EXTRA_ALL_DOMAINS, ArrayList(allDomains))
        customEmailLauncher.launch(intent)
    }

    /* ---------- mailboxes ---------- */

    private fun showActiveMailbox() {
        // Does nothing when there is no active address.
        val email = activeEmail ?: return
        tvEmail.text = email
        // Clearing first stops the previous mailbox's messages from showing under the new address
        // while its load is still pending.
        adapter.submit(emptyList())          // clear previous mailbox's messages
        updateEmptyState(emptyList())
        renderTabs()
        freshMailboxLoad = true              // switching mailboxes → animate the next load
        socket.start(email)                 // live push
        // Removing any pending run before posting means several switches in quick succession
        // produce a single load, 300 ms after the last one.
        mainHandler.removeCallbacks(debouncedLoad)
        mainHandler.postDelayed(debouncedLoad, 300)
        // Registers the push token for the newly shown address each time a mailbox is shown.
        registerPush(email)
    }

    /**
     * A single shared instance, so removeCallbacks in showActiveMailbox can find and cancel the
     * previous posting.
     */
    private val debouncedLoad = Runnable { loadInbox(silent = true) }

    /**
     * Rebuilds the row from scratch on each call. There is one numbered tab per mailbox, plus an
     * add button while fewer than three exist. For example, with 2 mailboxes and activeIndex 1 the
     * row is tab 1 inactive, tab 2 active, then the add button.
     */
    private fun renderTabs() {
        tabsRow.removeAllViews()
        val d = resources.displayMetrics.density
        // Converts dp to pixels with truncation. At density 2.75, dp(14) gives 38.
        fun dp(v: Int) = (v * d).toInt()

        mailboxes.indices.forEach { i ->
            val tab = TextView(this).apply {
                text = (i + 1).toString()
                textSize = 13f
                setPadding(dp(14), dp(6), dp(14), dp(6))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = dp(8) }
                if (i == activeIndex) {
                    setBackgroundResource(R.drawable.bg_tab_active)
                    setTextColor(Color.WHITE)
                } else {
                    setBackgroundResource(R.drawable.bg_tab_inactive)
                    setTextColor(ContextCompat.getColor(this@MainActivity, R.color.text_secondary))
                }
                // Tab taps go through requestSwitchMailbox, so they are ignored during an
                // animation and get the slide effect.
                setOnClickListener { requestSwitchMailbox(i) }
            }
            tabsRow.addView(tab)
        }
        if (mailboxes.size < 3) {
            val add = ImageView(this).apply {
                setImageResource(R.drawable.ic_add)
                setBackgroundResource(R.drawable.bg_tab_inactive)
                setPadding(dp(8), dp(6), dp(8), dp(6))
                layoutParams = LinearLayout.LayoutParams(dp(40), ViewGroup.LayoutParams.MATCH_PARENT)
                contentDescription = getString(R.string.add_mailbox)
                setOnClickListener { requestAddMailbox() }
            }
            tabsRow.addView(add)
        }
    }

    /**
     * Clamps the index. When it equals the active one, the tabs are only redrawn, with no reload.
     * Only the index is saved, because the list itself is unchanged.
     */
    private fun switchMailbox(index: Int) {
        if (mailboxes.isEmpty()) return
        val target = index.coerceIn(0, mailboxes.size - 1)
        if (target == activeIndex) { renderTabs(); return }
        activeIndex = target
        Prefs.setActiveIndex(this, activeIndex)
        showActiveMailbox()
        snack(getString(R.string.mailbox_switched, activeEmail.orEmpty()))
    }

    private fun requestAddMailbox() {
        // The limit of three shows an informational dialog instead of adding anything.
        if (mailboxes.size >= 3) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.mailbox_limit_title)
                .setMessage(R.string.mailbox_limit_msg)
                .setPositiveButton(R.string.yes, null)
                .show()
            return
        }
        // The new address is generated only inside the callback passed to AdGate.request.
        AdGate.request(this, 1, getString(R.string.add_mailbox_title)) { generateRandom(replaceActive = false) }
    }

    // Removes a mailbox that vanished from the server (or the UI). If it was the only
    // one, mint a fresh random mailbox so the session is never left empty.
    private fun removeMailbox(email: String, notify: Boolean) {
        // An address that is already gone, for example one just removed by afterDelete, is
        // ignored.
        val idx = mailboxes.indexOf(email)
        if (idx < 0) return
        mailboxes.removeAt(idx)
        // Keeps the active mailbox when one before it goes, and the index inside the shrunk list.
        // With 3 mailboxes and index 2, removing the last one leaves index 1.
        if (idx < activeIndex) activeIndex--
        if (activeIndex >= mailboxes.size) activeIndex = maxOf(0, mailboxes.size - 1)
        // Both the shrunk list and the adjusted index are saved, so a restart restores the same
        // active mailbox.
        Prefs.setMailboxes(this, mailboxes)
        Prefs.setActiveIndex(this, activeIndex)
        if (notify) snack(getString(R.string.email_expired))
        if (mailboxes.isEmpty()) generateRandom(replaceActive = false) else showActiveMailbox()
    }

    /* ---------- email generation ---------- */

    internal fun generateRandom(replaceActive: Boolean) {
        // The address label shows a placeholder until the reply arrives.
        tvEmail.text = getString(R.string.creating_email)
        val domain = sessionDomains()
        // One domain is picked at random from the palette for each call. With an empty palette the
        // request is sent with an empty query string.
        val query = if (domain.isNotEmpty()) "?domain=" + domain.random() else ""
        ApiClient.generateRandomWithDomain(query, object : ApiClient.StringResult {
            override fun onSuccess(body: String) {
                val email = ApiClient.parseEmail(body)
                // A reply that parseEmail cannot read gives the generic error message instead of a
                // new mailbox.
                runOnUiThread { if (email != null) applyNewEmail(email, replaceActive) else snack(getString(R.string.error_generic)) }
            }
            override fun onError(error: Exception) {
                runOnUiThread { snackError(friendlyError(error)) }
            }
        })
    }

    private fun createCustom(local: String, domain: String) {
        // Only whitespace at the two ends of the joined string is removed, and the whole address
        // is lowercased.
        val email = "$local@$domain".lowercase().trim()
        ApiClient.generateCustom(email, object : ApiClient.StringResult {
            override fun onSuccess(body: String) {
                val newEmail = ApiClient.parseEmail(body)
                // A custom address replaces the active mailbox, while random generation appends
                // one.
                runOnUiThread { if (newEmail != null) applyNewEmail(newEmail, replaceActive = true) else snack(getString(R.string.error_generic)) }
            }
            override fun onError(error: Exception) {
                runOnUiThread { snackError(friendlyError(error)) }
            }
        })
    }

    /**
     * Replaces the active slot when asked and a slot exists; otherwise appends and activates the
     * new entry. From [a, b] with index 0, replacing gives [x, b] at 0, while appending gives [a,
     * b, x] at 2. It does not check the limit of three itself; requestAddMailbox and
     * confirmNewRandom check it before appending.
     */
    private fun applyNewEmail(email: String, replaceActive: Boolean) {
        if (replaceActive && mailboxes.isNotEmpty()) {
            mailboxes[activeIndex] = email
        } else {
            mailboxes.add(email)
            activeIndex = mailboxes.size - 1
        }
        Prefs.setMailboxes(this, mailboxes)
        Prefs.setActiveIndex(this, activeIndex)
        showActiveMailbox()
        haptic(confirm = true)
        snack(getString(R.string.new_email_ready))
    }

    private fun confirmNewRandom() {
        // A new random address is added as a mailbox, so the limit dialog stands in at 3.
        if (mailboxes.size >= 3) { requestAddMailbox(); return }
        // After the user confirms, generation again waits for the AdGate.request callback.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.new_email_title)
            .setMessage(R.string.new_email_confirm)
            .setPositiveButton(R.string.yes) { _, _ ->
                AdGate.request(this, 1, getString(R.string.new_email_title)) {
                    generateRandom(replaceActive = false)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /* ---------- delete (slide-to-confirm) ---------- */

    private fun confirmDeleteEmail() {
        // The address is captured when the dialog opens, so the deletion targets it even if the
        // active mailbox changes meanwhile.
        val email = activeEmail ?: return
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_slide_delete, null)
        view.findViewById<TextView>(R.id.tvDeleteTarget).text = email
        val slider = view.findViewById<android.widget.SeekBar>(R.id.deleteSlider)
        // Built with create() rather than show(), so the slider listener can dismiss this exact
        // dialog once deletion is confirmed.
        val dlg = MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_AlneTra_DeleteDialog)
            .setTitle(R.string.delete_email_title)
            .setView(view)
            .setNegativeButton(R.string.cancel, null)
            .create()

        // Lift the slider while dragged; snap back unless pushed to the end,
        // which confirms deletion.
        slider.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            // Progress changes during the drag are not acted on; only the release decides.
            override fun onProgressChanged(sb: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(sb: android.widget.SeekBar?) {
                // The lift is purely visual: a slight scale-up and elevation while the finger is
                // down.
                sb?.animate()?.scaleX(1.05f)?.scaleY(1.05f)?.translationZ(4f * resources.displayMetrics.density)
                    ?.setDuration(100)?.start()
            }
            override fun onStopTrackingTouch(sb: android.widget.SeekBar) {
                sb.animate().scaleX(1f).scaleY(1f).translationZ(0f)
                    .setDuration(120).start()
                // A release at progress 95 or above confirms. Anything lower animates back to 0
                // over 200 ms, so a partial slide never deletes.
                if (sb.progress >= 95) {
                    haptic()
                    // Two short scale animations, about 160 ms in total, run before the dialog
                    // closes and the delete request goes out.
                    sb.animate().scaleX(1.06f).scaleY(1.06f).setDuration(70).withEndAction {
                        sb.animate().scaleX(1f).scaleY(1f).setDuration(90)
                            .withEndAction { dlg.dismiss(); performDelete(email) }.start()
                    }.start()
                } else ObjectAnimator.ofInt(sb, "progress", sb.progress, 0)
                    .setDuration(200).start()
            }
        })
        dlg.show()
    }

    private fun performDelete(email: String) {
        // Captured before the request, while the list still holds the address, so the reply
        // handler knows whether this was the only mailbox.
        val wasLast = mailboxes.size <= 1
        ApiClient.deleteEmail(email, object : ApiClient.StringResult {
            // Both outcomes go through afterDelete on the UI thread.
            override fun onSuccess(body: String) = runOnUiThread { afterDelete(email, wasLast) }
            // Remove locally regardless of the server result.
            override fun onError(error: Exception) = runOnUiThread { afterDelete(email, wasLast) }
        })
    }

    private fun afterDelete(email: String, wasLast: Boolean) {
        // The local messages for the address are cleared whether or not the address is still in
        // the list.
        MessageCache.clearMailbox(this, email)
        val idx = mailboxes.indexOf(email)
        // The address may already be gone, for example if validation removed it, and then the list
        // and index are left alone.
        if (idx >= 0) {
            mailboxes.removeAt(idx)
            // Uses the same index rule as removeMailbox: a removal before the active slot shifts
            // the index down, and an index past the new end is clamped.
            if (idx < activeIndex) activeIndex--
            if (activeIndex >= mailboxes.size) activeIndex = maxOf(0, mailboxes.size - 1)
            Prefs.setMailboxes(this, mailboxes)
            Prefs.setActiveIndex(this, activeIndex)
        }
        haptic(confirm = true)
        // When nothing remains, a new random mailbox is requested through AdGate; otherwise the
        // remaining active mailbox is shown.
        if (mailboxes.isEmpty() || wasLast) {
            AdGate.request(this, 1, getString(R.string.new_email_title)) {
                generateRandom(replaceActive = false)
            }
        } else showActiveMailbox()
    }

    /* ---------- inbox ---------- */

    internal fun loadInbox(silent: Boolean) {
        val email = activeEmail ?: return
        if (refreshing) return
        refreshing = true
        if (!silent) swipe.isRefreshing = true

        ApiClient.inbox(email, object : ApiClient.StringResult {
            override fun onSuccess(body: String) {
                val items = ApiClient.parseInbox(body)
                // Cache every message seen and fetch each message body only once.
                items.forEach { item ->
                    MessageCache.ensure(this@MainActivity, email, item)
                    if (!MessageCache.hasBody(this@MainActivity, email, item.id)) {
                        ApiClient.message(item.id, email, SaveBodyResult(this@MainActivity, email, item))
                    }
                }
                val serverIds = items.map { it.id }.toHashSet()
                val extras = MessageCache.list(this@MainActivity, email)
                    .filterNot { it.id in serverIds }        // cached messages the server no longer lists
                // Server items come first, then cached messages the server no longer lists. Server
                // [3, 2] with cache [3, 2, 1] gives [3, 2, 1].
                val merged = items + extras
                runOnUiThread {
                    refreshing = false
                    // Read before the spinner is reset. It is true only if the spinner was
                    // showing, which happens for pull-to-refresh or a non-silent load.
                    val manual = swipe.isRefreshing
                    swipe.isRefreshing = false
                    // The spinner and the refreshing flag are reset before this check, so a
                    // response for a mailbox that is no longer active frees the load for the
                    // active one, which this request kept the switch from starting.
                    if (email != activeEmail) { loadInbox(silent = true); return@runOnUiThread }   // stale response
                    // Passes freshMailboxLoad only on the first load after a switch and clears it
                    // right after.
                    adapter.submit(merged, freshMailboxLoad)
                    freshMailboxLoad = false
                    updateEmptyState(merged)
                    if (!silent && manual) snack(getString(R.string.up_to_date))
                }
            }
            override fun onError(error: Exception) {
                runOnUiThread {
                    refreshing = false
                    swipe.isRefreshing = false
                    // A stale failure also starts a silent load for the active mailbox, before the
                    // rate-limit and message checks below.
                    if (email != activeEmail) loadInbox(silent = true)
                    // An HTTP 429 reply shows nothing, even for a manual refresh; the next poll
                    // simply tries again.
                    if (error is ApiClient.ApiError && error.httpCode == 429) return@runOnUiThread // backoff silently
                    if (!silent) snackError(friendlyError(error))
                }
            }
        })
    }

    /**
     * ApiError is tested first, so its own user message wins even if it would also match a later
     * branch.
     */
    private fun friendlyError(error: Exception): String = when (error) {
        is ApiClient.ApiError -> error.userMessage
        is java.io.IOException -> getString(R.string.no_internet)
        else -> getString(R.string.error_generic)
    }

    /**
     * Error messages get the danger colour with white text, unlike plain snack messages.
     */
    private fun snackError(msg: String) {
        Snackbar.make(swipe, msg, Snackbar.LENGTH_SHORT).apply {
            setBackgroundTint(ContextCompat.getColor(this@MainActivity, R.color.danger))
            setTextColor(Color.WHITE)
            show()
        }
    }

    /**
     * Exactly one of the empty view and the list is visible at a time, depending on whether the
     * items are empty.
     */
    private fun updateEmptyState(items: List<InboxItem>) {
        emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        recycler.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
    }

    /* ---------- message ---------- */

    private fun openMessage(item: InboxItem) {
        // The message is marked read before opening, and the whole list is rebound so the row
        // shows its read state on return.
        val email = activeEmail ?: return
        Prefs.markRead(this, item.id)
        adapter.notifyDataSetChanged()
        val intent = Intent(this, MessageActivity::class.java)
            .putExtra(MessageActivity.EXTRA_ID, item.id)
            .putExtra(MessageActivity.EXTRA_EMAIL, email)
        startActivity(intent)
    }

    /* ---------- notifications ---------- */

    private fun requestNotificationPermission() {
        // The runtime permission exists only from API 33. The request code 1001 is shared with
        // toggleNotifications and checked in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) {
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Whatever the user answered, the switches are refreshed and every stored mailbox
        // registers its push token again.
        if (requestCode == 1001) {
            updateMenuSwitches()
            mailboxes.forEach { registerPush(it) }
        }
    }

    /** Registers this device's push token for the given mailbox. */
    private fun registerPush(email: String) {
        try {
            // Returns when no FirebaseApp is initialised, because FirebaseMessaging.getInstance
            // would fail without one. Any other exception is swallowed by the catch below.
            if (FirebaseApp.getApps(this).isEmpty()) return
            // Once the token is available, RegisterDeviceAction is built for the address and
            // invoked with that token.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> RegisterDeviceAction(email)(token) }
        } catch (e: Exception) {
            // Push is optional; the app continues without it.
        }
    }

    /* ---------- QR ---------- */

    private fun showQrDialog() {
        // The dialog opens at once with a progress indicator. The QR image is filled in only when
        // a token arrives, and the indicator is hidden on both outcomes.
        val email = activeEmail ?: return
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_qr, null)
        val iv = view.findViewById<ImageView>(R.id.ivQr)
        val progress = view.findViewById<android.widget.ProgressBar>(R.id.qrProgress)
        view.findViewById<TextView>(R.id.tvQrEmail).text = email
        MaterialAlertDialogBuilder(this).setView(view).setPositiveButton(R.string.cancel, null).show()

        ApiClient.createQrToken(email, object : ApiClient.StringResult {
            override fun onSuccess(body: String) {
                val token = ApiClient.parseToken(body)
                runOnUiThread {
                    progress.visibility = View.GONE
                    // The QR encodes a web address carrying the token, not the email address
                    // itself.
                    if (token != null) iv.setImageBitmap(makeQr("https://app-site.example/?token=$token"))
                    else snack(getString(R.string.qr_error))
                }
            }
            override fun onError(error: Exception) {
                runOnUiThread { progress.visibility = View.GONE; snack(getString(R.string.qr_error)) }
            }
        })
    }

    /**
     * Draws a 720 x 720 bitmap with a one-module quiet zone. RGB_565 uses 2 bytes per pixel, so
     * the bitmap takes 720 * 720 * 2 = 1,036,800 bytes. setPixel is called once for each of the
     * 518,400 pixels.
     */
    private fun makeQr(content: String): Bitmap {
        val size = 720
        val hints = mapOf(EncodeHintType.MARGIN to 1)
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
        for (x in 0 until size) for (y in 0 until size) {
            bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
        }
        return bitmap
    }

    /* ---------- theme (quick toggle flips between Light and Dark) ---------- */

    private fun quickToggleTheme() {
        // The current mode is read from the running configuration, not from the saved preference,
        // so the toggle always flips what is actually on screen.
        val currentDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        // Quick toggle is binary Light <-> Dark: from a dark app it goes to Light,
        // from a light app it goes to Dark.
        val next = if (currentDark) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES

        val icon = findViewById<View>(R.id.btnThemeToggle)
        val content = findViewById<View>(R.id.contentRoot)
        // The icon rotates half a turn and dims, then its alpha is restored at the end.
        icon.animate().rotationBy(180f).alpha(0.4f).setDuration(200)
            .withEndAction { icon.alpha = 1f }.start()
        content.animate().alpha(0.55f).setDuration(200)
            .withEndAction {
                // The new mode is saved and applied only after the 200 ms fade, and the content
                // alpha is then reset.
                Prefs.setThemeMode(this, next)   // apply on user action only (main thread)
                ThemeHelper.apply(next)
                content.alpha = 1f
            }.start()
    }

    /* ---------- language (explicit per-app locale) ---------- */

    // Languages offered in the picker.
    private val appLanguages = listOf(
        "ar", "bg", "ca", "cs", "da", "de", "el", "en", "eo", "es",
        "et", "fa", "fi", "fr", "gl", "he", "hr", "hu", "id", "it",
        "ja", "ko", "lt", "lv", "nl", "no", "pl", "pt", "ro", "ru",
        "sk", "sl", "sq", "sr", "sv", "th", "tr", "uk", "vi", "zh"
    )

    /** Searchable list of all languages sorted by name, plus "Use system default" first. */
    private fun showLanguageDialog() {
        // Each language's name in its own language, first letter title-cased.
        val langs = appLanguages.map { tag ->
            val loc = Locale.forLanguageTag(tag)
            var name = loc.getDisplayName(loc)
            if (name.isNotEmpty()) {
                val first = name[0]
                val up = if (Character.isLowerCase(first)) first.titlecase(loc) else first.toString()
                name = up + name.substring(1)
            }
            tag to name
        }.sortedWith(LanguageNameComparator())
        // tag == null ⇒ "use system default"
        val all = mutableListOf<Pair<String?, String>>(null to getString(R.string.language_system))
        all.addAll(langs)

        val view = LayoutInflater.from(this).inflate(R.layout.dialog_language, null)
        val search = view.findViewById<android.widget.EditText>(R.id.inputLanguageSearch)
        val list = view.findViewById<android.widget.ListView>(R.id.listLanguages)
        val empty = view.findViewById<TextView>(R.id.tvLanguageEmpty)

        // filtered is the list the adapter displays. It is changed in place and followed by
        // notifyDataSetChanged, so the adapter and the click handler always see the same rows.
        val filtered = ArrayList(all)
        val adapter = object : android.widget.ArrayAdapter<Pair<String?, String>>(
            this, R.layout.item_language, R.id.tvLanguageName, filtered
        ) {
            // The name is set explicitly, because the default ArrayAdapter text would be the
            // Pair's toString.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = super.getView(position, convertView, parent)
                row.findViewById<TextView>(R.id.tvLanguageName).text = getItem(position)?.second
                return row
            }
        }
        list.adapter = adapter

        val dlg = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.language_title)
            .setView(view)
            .setNegativeButton(R.string.cancel, null)
            .show()

        // The position is looked up in the current filtered list, so a click on a filtered view
        // picks the right language. A null tag clears the per-app locales, which returns to the
        // system default.
        list.setOnItemClickListener { _, _, position, _ ->
            val tag = filtered[position].first
            dlg.dismiss()
            if (tag == null) AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
            else AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
        }

        search.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // A language matches when the query is found in its native name or in its name in
                // the current default locale. With an English default, ger matches de through
                // German.
                val q = s?.toString()?.trim()?.lowercase().orEmpty()
                filtered.clear()
                filtered.addAll(if (q.isEmpty()) all else all.filter {
                    val tag = it.first
                    tag == null || it.second.lowercase().contains(q) ||
                        Locale.forLanguageTag(tag).displayLanguage.lowercase().contains(q)
                })
                adapter.notifyDataSetChanged()
                // The system-default row is always kept, so "none found" means no language matched.
                val none = filtered.none { it.first != null }
                empty.visibility = if (none) View.VISIBLE else View.GONE
                list.visibility = if (none) View.GONE else View.VISIBLE
            }
        })
    }

    /** The switch sitting in a menu item's actionView. */
    private fun navSwitch(id: Int): androidx.appcompat.widget.SwitchCompat? {
        val menu = findViewById<NavigationView>(R.id.navView).menu
        return menu.findItem(id)?.actionView
            ?.findViewById(R.id.menuSwitch)
    }

    /**
     * True only when the autofill service selected for the user belongs to this app. It is false
     * when the manager is unavailable or the call throws.
     */
    private fun isAutofillEnabled(): Boolean = try {
        getSystemService(android.view.autofill.AutofillManager::class.java)?.hasEnabledAutofillServices() == true
    } catch (e: Exception) { false }

    /**
     * Both the app-level notification setting and, from API 33, the runtime permission must be on.
     */
    private fun areNotificationsOn(): Boolean =
        androidx.core.app.NotificationManagerCompat.from(this).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED)

    /** Keep the drawer switches reflecting the real current state. */
    private fun updateMenuSwitches() {
        // The dark mode switch follows the running configuration rather than the saved preference.
        navSwitch(R.id.nav_darkmode)?.isChecked =
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        navSwitch(R.id.nav_autofill)?.isChecked = isAutofillEnabled()
        navSwitch(R.id.nav_notifications)?.isChecked = areNotificationsOn()
    }

    /** Autofill: opens the OS picker while enabling; disables our provider directly. */
    private fun toggleAutofill() {
        // Enabling opens the system screen for choosing an autofill service for this package,
        // falling back to general settings if that screen cannot open. The switch then updates in
        // onResume.
        if (!isAutofillEnabled()) {
            try {
                startActivity(Intent(
                    android.provider.Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE,
                    Uri.parse("package:com.alnetra.app")))
                snack(getString(R.string.autofill_enabled_hint))
            } catch (e: Exception) {
                try { startActivity(Intent(android.provider.Settings.ACTION_SETTINGS)) } catch (e2: Exception) {}
            }
        } else {
            try {
                // disableAutofillServices takes effect only while this app's service is the
                // selected one, which the check above has confirmed.
                getSystemService(android.view.autofill.AutofillManager::class.java)?.disableAutofillServices()
            } catch (e: Exception) {}
            updateMenuSwitches()
        }
    }

    /** Notifications: runtime prompt when needed, otherwise the app notification settings. */
    private fun toggleNotifications() {
        // The permission prompt appears only on API 33+ when notifications are off because the
        // permission is missing. In every other case, for example permission granted but
        // notifications turned off, the app notification settings open instead.
        if (!areNotificationsOn() &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1001)
            return
        }
        try {
            startActivity(Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName))
        } catch (e: Exception) {}
    }

    /* ---------- helpers ---------- */

    private fun openPlayStore() {
        // Tries the market scheme first and falls back to the web listing when no app handles it.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alnetra.app"))) }
        catch (e: Exception) { openUrl("https://play.google.com/store/apps/details?id=com.alnetra.app") }
    }

    /** Open the website legal page for the app's current locale ({terms|privacy}); English fallback. */
    private fun openLegal(path: String) {
        // Takes the primary subtag of the first per-app locale, so a list of pt-BR,en gives pt. An
        // empty locale list gives an empty string and falls through to the device language, then
        // to en.
        val primary = AppCompatDelegate.getApplicationLocales().toLanguageTags()
            .split(',').firstOrNull()?.split('-')?.firstOrNull().orEmpty()
        val lang = primary.takeIf { it.isNotEmpty() && it in appLanguages }
            ?: Locale.getDefault().language.takeIf { it in appLanguages }
            ?: "en"
        openUrl("https://app-site.example/$lang/$path")
    }

    /**
     * Failures such as having no handler for the address are ignored without any message.
     */
    private fun openUrl(url: String) {
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) {}
    }

    // Swipes on a row:
    //  • swipe RIGHT → mark read / mark unread (icon on the left)
    //  • swipe LEFT  → delete the message from the server (danger colour + trash on the right)
    // The backdrop is drawn inside onChildDraw (canvas) so it stays stable while the
    // row slides.
    private fun attachSwipeActions() {
        // Sizes are computed from the screen density, so the label text is 12 dp in pixels.
        val d = resources.displayMetrics.density
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 12f * d
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        // Drawable instances are shared across frames, so set bounds right before each draw.
        val iconDelete = ContextCompat.getDrawable(this, R.drawable.ic_delete_white)!!
        val iconRead = ContextCompat.getDrawable(this, R.drawable.ic_notification)!!
        val iconUnread = ContextCompat.getDrawable(this, R.drawable.ic_mail_unread_white)!!
        val backdropPaint = Paint()
        // No drag directions are allowed, only swipes to both sides.
        val swipeCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            // A row must travel 32% of its width to count, for example about 346 px on a 1080 px
            // row.
            override fun getSwipeThreshold(vh: RecyclerView.ViewHolder): Float = 0.32f
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, t: RecyclerView.ViewHolder) = false

            override fun onChildDraw(
                c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean,
            ) {
                val itemView = viewHolder.itemView
                // The position can be NO_POSITION while a row is being removed. The item is then
                // null and only the left-swipe backdrop is drawn.
                val pos = viewHolder.bindingAdapterPosition
                val item = if (pos != RecyclerView.NO_POSITION) adapter.itemAt(pos) else null
                val h = itemView.bottom - itemView.top
                val iconSize = (24 * d).toInt()
                val margin = (22 * d).toInt()
                val radius = 14f * d
                val half = iconSize / 2

                // The backdrop covers only the strip the row has uncovered, from right + dX to the
                // right edge. The icon centre sits 22 dp plus half the icon from that edge and is
                // raised 6 dp to leave room for the label 14 dp below.
                if (dX < 0) {            // delete (swipe left): trash on the right
                    backdropPaint.color = ContextCompat.getColor(this@MainActivity, R.color.danger)
                    c.drawRoundRect(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(),
                        itemView.bottom.toFloat(), radius, radius, backdropPaint)
                    val centerX = itemView.right - margin - half
                    val top = itemView.top + h / 2 - (6 * d).toInt()
                    iconDelete.setBounds(centerX - half, top - half, centerX + half, top + half)
                    iconDelete.draw(c)
                    c.drawText(getString(R.string.delete),
                        centerX - labelPaint.measureText(getString(R.string.delete)) / 2,
                        top + half + 14 * d, labelPaint)
                } else if (dX > 0 && item != null) {   // mark read/unread (swipe right)
                    // Colour, icon and label show the action the swipe will perform: a read row
                    // offers mark unread, and an unread row offers mark read.
                    val read = Prefs.isRead(this@MainActivity, item.id)
                    backdropPaint.color = ContextCompat.getColor(this@MainActivity,
                        if (read) R.color.swipe_unread else R.color.swipe_read)
                    c.drawRoundRect(itemView.left.toFloat(), itemView.top.toFloat(), itemView.left + dX,
                        itemView.bottom.toFloat(), radius, radius, backdropPaint)
                    val centerX = itemView.left + margin + half
                    val top = itemView.top + h / 2 - (6 * d).toInt()
                    val icon = if (read) iconUnread else iconRead
                    icon.setBounds(centerX - half, top - half, centerX + half, top + half)
                    icon.draw(c)
                    val label = if (read) getString(R.string.mark_unread) else getString(R.string.mark_read)
                    c.drawText(label, centerX - labelPaint.measureText(label) / 2, top + half + 14 * d, labelPaint)
                }
                // The row itself is moved only after the backdrop is drawn, so it paints over the
                // backdrop.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }

            // A row swipe blocks both the mailbox pager and pull-to-refresh until it ends.
            override fun onSelectedChanged(vh: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(vh, actionState)
                // Only the swipe state sets the flags; they are cleared in clearView once the row
                // settles.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    itemSwipeActive = true
                    swipe.isEnabled = false
                }
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // The flag clears 250 ms later, so touch events that arrive right after the row is
                // released still see it set, while pull-to-refresh is re-enabled at once.
                mainHandler.postDelayed({ itemSwipeActive = false }, 250)
                swipe.isEnabled = true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val pos = viewHolder.bindingAdapterPosition
                // Without an item at that position nothing is done.
                val item = adapter.itemAt(pos) ?: return
                if (direction == ItemTouchHelper.LEFT) {
                    // Delete: haptic, remove locally, then ask the server to delete it.
                    haptic()
                    activeEmail?.let { MessageCache.remove(this@MainActivity, it, item.id) }   // never reappear from cache
                    adapter.removeAt(pos)
                    if (adapter.isEmpty()) updateEmptyState(emptyList())
                    activeEmail?.let {
                        // The server reply goes to InboxReloadOnErrorResult. The row is already
                        // gone locally before the request is sent.
                        ApiClient.deleteMessage(it, item.id, InboxReloadOnErrorResult(this@MainActivity))
                    }
                    snack(getString(R.string.message_deleted))
                } else {
                    // Mark read / unread by local read-flag, then refresh that row.
                    haptic()
                    // Toggles the local read flag only. notifyItemChanged rebinds the row and
                    // brings it back into place after the swipe.
                    if (Prefs.isRead(this@MainActivity, item.id)) Prefs.markUnread(this@MainActivity, item.id)
                    else Prefs.markRead(this@MainActivity, item.id)
                    adapter.notifyItemChanged(pos)
                }
            }
        }
        ItemTouchHelper(swipeCallback).attachToRecyclerView(recycler)
    }

    override fun onDestroy() {
        // The banner is destroyed before super.onDestroy and the field is cleared.
        adView?.destroy()
        adView = null
        super.onDestroy()
    }

    /** Loads the adaptive banner; the container is shown only once an ad has loaded. */
    private fun setUpBanner() {
        // Returns when a banner already exists or the screen has no ad container.
        if (adView != null) return               // already set up for this screen
        val container = findViewById<android.widget.FrameLayout>(R.id.adContainer) ?: return
        // Converts the screen width from pixels to dp, because the anchored adaptive size is
        // requested for a width in dp.
        val widthDp = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt()
        val size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, widthDp)
        val banner = AdView(this).apply {
            adUnitId = AdsConfig.bannerUnitId
            setAdSize(size)
        }
        banner.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // The banner joins the container only on its first successful load; later loads
                // find it attached and only make the container visible.
                if (banner.parent == null) container.addView(banner)
                container.visibility = View.VISIBLE
            }
            override fun onAdFailedToLoad(error: LoadAdError) {
                // A failed load hides the container, so no empty space is left.
                container.visibility = View.GONE
            }
        }
        adView = banner
        banner.loadAd(AdRequest.Builder().build())
    }

    private fun copyEmail() {
        val email = activeEmail ?: return
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The clip holds only the active address, under the label email.
        clipboard.setPrimaryClip(ClipData.newPlainText("email", email))
        haptic()
        snack(getString(R.string.copied))
    }

    /**
     * Messages are anchored to the refresh layout.
     */
    private fun snack(msg: String) = Snackbar.make(swipe, msg, Snackbar.LENGTH_SHORT).show()

    private fun haptic(confirm: Boolean = false) {
        // The CONFIRM feedback exists only from API 30. On older versions, or when confirm is
        // false, the plain key-press feedback is used.
        val type = if (confirm && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY
        window.decorView.performHapticFeedback(type)
    }
}
