package com.alnetra.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.alnetra.stub.ApiServer
import com.google.android.material.navigation.NavigationView
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The API stand-in in-process, and small helpers to drive the app the way a user does. */
object TestEnv {

    val server: ApiServer by lazy {
        ApiServer().apply { start(); System.setProperty("alnetra.api", baseUrl) }
    }

    /** Runs the main looper (and its clock) until [cond] holds; OkHttp answers on its own threads. */
    fun waitFor(timeoutMs: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(15)
        }
    }

    /** Starts the app as the launcher does, with the stand-in server as its API. */
    fun launchMain(): ActivityController<MainActivity> {
        server
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Launches the app and waits until it shows its first address and that address' inbox. */
    fun mainWithAddress(): MainActivity {
        val activity = launchMain().get()
        waitFor { addressOf(activity).contains("@") }
        return activity
    }

    fun addressOf(activity: MainActivity): String =
        activity.findViewById<TextView>(R.id.tvEmail).text.toString()

    /** Texts of every TextView under [root], in layout order. */
    fun texts(root: View): List<String> = when (root) {
        is TextView -> listOf(root.text.toString())
        is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** Calls the API and waits for its answer: the body, or the error. */
    fun api(call: (ApiClient.StringResult) -> Unit): Any {
        val q = LinkedBlockingQueue<Any>()
        call(object : ApiClient.StringResult {
            override fun onSuccess(body: String) = q.put(body)
            override fun onError(error: Exception) = q.put(error)
        })
        return q.poll(8, TimeUnit.SECONDS)!!
    }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Answers the latest dialog with its positive button. */
    fun ok() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle(); dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); looper.idle()
    }

    /** Delete button, then the slide-to-confirm dialog's slider released at its end. */
    fun slideDelete(a: MainActivity) {
        a.findViewById<View>(R.id.btnDelete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val s = dialog().findViewById<SeekBar>(R.id.deleteSlider)!!
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            s.dispatchTouchEvent(MotionEvent.obtain(t, t, action, s.width - 1f, s.height / 2f, 0))
    }

    /** Opens the drawer item [id] as a tap on it does. */
    fun nav(main: MainActivity, id: Int) =
        main.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(id, 0)

    /** The switch that the drawer item [id] shows. */
    fun switchOf(main: MainActivity, id: Int) = main.findViewById<NavigationView>(R.id.navView)
        .menu.findItem(id).actionView!!.findViewById<SwitchCompat>(R.id.menuSwitch)

    /** A quick horizontal drag of [dx] px across the middle of the screen, through the activity's touch dispatch. */
    fun fling(a: MainActivity, dx: Float) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, action, 160f - dx / 2 + i * dx / 2, 400f, 0))
        }
    }

    /** The text of the Snackbar on screen, or null. */
    fun snackText(activity: Activity): String? =
        activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
}
