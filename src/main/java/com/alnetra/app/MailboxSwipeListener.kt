/*
 * Turns a fling into a switch to the next or previous mailbox by calling animateSwitch with the
 * target index and a direction flag. Flings are ignored when there are fewer than two mailboxes,
 * when an animation or item swipe is running, or when the start drawer is open.
 */
package com.alnetra.app

import android.view.Gravity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

// Горизонтальный флинг переключает активный ящик; флинги, начатые на строке письма, пропускаем.
class MailboxSwipeListener(private val activity: MainActivity) : GestureDetector.SimpleOnGestureListener() {
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, vX: Float, vY: Float): Boolean {
        if (e1 == null || activity.mailboxes.size < 2 || activity.animating) return false
        if (activity.drawer.isDrawerOpen(Gravity.START)) return false
        if (activity.itemSwipeActive) return false
        val recycler = activity.recycler
        if (recycler.visibility == View.VISIBLE) {
            val loc = IntArray(2)
            recycler.getLocationOnScreen(loc)
            val relX = e1.rawX - loc[0]
            val relY = e1.rawY - loc[1]
            if (relX >= 0f && relY >= 0f && relX < recycler.width && relY < recycler.height) {
                val child = recycler.findChildViewUnder(relX, relY)
                if (child != null) return false
            }
        }
        val dx = e2.x - e1.x
        val dy = e2.y - e1.y
        // A fling needs over 140 px of horizontal travel, more than twice the vertical travel, and
        // over 400 px/s. For example, dx -200, dy 50 and vX 600 move to activeIndex + 1.
        if (abs(dx) <= 140f || abs(dx) <= abs(dy) * 2 || abs(vX) <= 400f) return false
        if (dx < 0) activity.animateSwitch(activity.activeIndex + 1, true)
        else activity.animateSwitch(activity.activeIndex - 1, false)
        return true
    }
}
