package com.welribex.NFCSendFileTransfer.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewAnimationUtils
import kotlin.math.hypot

/**
 * A screen that closes with a circular reveal shrinking towards posX/posY, the centre on the screen of
 * the view that opened it.
 */
interface ExitWithAnimation {
    var posX: Int?
    var posY: Int?
    fun isToBeExitedWithAnimation(): Boolean
}

fun findLocationOfCenterOnTheScreen(view: View): IntArray {
    val location = IntArray(2)
    view.getLocationOnScreen(location)
    return intArrayOf(location[0] + view.width / 2, location[1] + view.height / 2)
}

/** Turns a point on the screen into [view]'s own; unknown, it is the view's bottom left or right corner. */
private fun pointIn(view: View, x: Int?, y: Int?, fromLeft: Boolean): IntArray {
    val location = IntArray(2)
    view.getLocationOnScreen(location)
    return intArrayOf(x?.minus(location[0]) ?: if (fromLeft) 0 else view.width, y?.minus(location[1]) ?: view.height)
}

/** Opens [view] with a circular reveal growing from posX/posY once it is laid out. */
fun ExitWithAnimation.startCircularReveal(view: View, fromLeft: Boolean) {
    view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
            v.removeOnLayoutChangeListener(this)
            val (x, y) = pointIn(v, posX, posY, fromLeft)
            ViewAnimationUtils.createCircularReveal(v, x, y, 0f, hypot(v.width.toFloat(), v.height.toFloat())).start()
        }
    })
}

/** Closes [view] with a circular reveal shrinking towards x/y on the screen, then runs [onEnd]. */
fun exitCircularReveal(view: View, x: Int?, y: Int?, onEnd: () -> Unit) {
    val (cx, cy) = pointIn(view, x, y, false)
    val reveal = ViewAnimationUtils.createCircularReveal(view, cx, cy, hypot(view.width.toFloat(), view.height.toFloat()), 0f)
    reveal.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            view.visibility = View.INVISIBLE
            onEnd()
        }
    })
    reveal.start()
}
