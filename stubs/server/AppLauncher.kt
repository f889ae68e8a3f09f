// Launcher for runs (not a test, not part of the app): starts the API stand-in, then runs the app
// under Robolectric as Android does and prints the main screen each time it changes.
package com.alnetra.stub

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alnetra.app.MainActivity
import com.alnetra.app.R
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AppLauncher {

    /** Runs until stopped, or for -Dalnetra.runSeconds=N. */
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val end = System.getProperty("alnetra.runSeconds")?.let { System.currentTimeMillis() + it.toLong() * 1000 }
            ?: Long.MAX_VALUE
        val looper = shadowOf(Looper.getMainLooper())
        var last = ""
        var tick = System.nanoTime()
        while (System.currentTimeMillis() < end) {
            // Sleep so OkHttp threads can answer, then move the looper clock on by the real time passed.
            Thread.sleep(100)
            val now = System.nanoTime()
            // Unlike Android's main looper, which runs each posted task as soon as it is due,
            // tasks here wait until this call, up to about 100 ms after they fall due; every task
            // that fell due in the interval then runs together in this one call.
            looper.idleFor(Duration.ofNanos(now - tick))
            tick = now
            val screen = screen(activity)
            if (screen != last) println(screen)
            last = screen
        }
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun findSnackbar(v: View): TextView? = when {
        v.id == com.google.android.material.R.id.snackbar_text && v.isShown -> v as TextView
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findSnackbar(v.getChildAt(it)) }
        else -> null
    }

    private fun screen(a: MainActivity): String {
        val out = StringBuilder("---- main screen ----\n")
        out.append("Address: ").append(a.findViewById<TextView>(R.id.tvEmail).text).append('\n')
        val tabs = a.findViewById<ViewGroup>(R.id.mailboxTabs)
        out.append("Tabs:")
        for (i in 0 until tabs.childCount) {
            val tab = tabs.getChildAt(i)
            // The active tab is the one drawn in white.
            out.append(' ').append(
                if (tab !is TextView) "+" else if (tab.currentTextColor == Color.WHITE) "[${tab.text}]" else tab.text,
            )
        }
        out.append('\n')
        val empty = a.findViewById<View>(R.id.emptyState)
        if (empty.isShown) out.append("Inbox: ").append(texts(empty).joinToString(" / ")).append('\n')
        val recycler = a.findViewById<RecyclerView>(R.id.recyclerInbox)
        if (recycler.isShown) {
            out.append("Inbox:\n")
            for (i in 0 until recycler.childCount) {
                val row = recycler.getChildAt(i)
                val cells = listOf(R.id.tvFrom, R.id.tvSubject, R.id.tvDate).map { row.findViewById<TextView>(it).text }
                out.append("  ").append(cells.joinToString(" | ")).append('\n')
            }
        }
        findSnackbar(a.window.decorView)?.let { out.append("Snackbar: ").append(it.text).append('\n') }
        return out.toString()
    }

    companion object {
        /** Port: first argument, else -Dalnetra.port, else 8025. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: System.getProperty("alnetra.port")?.toInt() ?: 8025
            val server = ApiServer()
            server.start(port)
            println("API stand-in at ${server.baseUrl}")
            // Read once by ApiClient, so it must be set before the app starts.
            System.setProperty("alnetra.api", server.baseUrl)
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            server.shutdown()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
