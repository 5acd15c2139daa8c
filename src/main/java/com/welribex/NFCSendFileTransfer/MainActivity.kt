/*
 * Hosts the app's screens in R.id.container, starting with the dashboard. On Back, a top screen
 * that implements ExitWithAnimation and asks for it shrinks away with a circular reveal, and the
 * default back handling runs only after that.
 */
package com.welribex.NFCSendFileTransfer

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.welribex.NFCSendFileTransfer.fragments.DashboardFragment
import com.welribex.NFCSendFileTransfer.utils.ExitWithAnimation
import com.welribex.NFCSendFileTransfer.utils.exitCircularReveal
import com.welribex.NFCSendFileTransfer.utils.open

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Only on a fresh start: after recreation the fragment manager restores its screens
        // itself, and adding here would stack a second dashboard.
        if (savedInstanceState == null) {
            supportFragmentManager.open { add(R.id.container, DashboardFragment.newInstance()) }
        }
    }

    /** The top screen, when it is ExitWithAnimation, closes with a circular reveal before it is popped. */
    override fun onBackPressed() {
        val top = supportFragmentManager.findFragmentById(R.id.container)
        val view = top?.view
        if (top is ExitWithAnimation && top.isToBeExitedWithAnimation() && view != null) {
            exitCircularReveal(view, top.posX, top.posY) { super.onBackPressed() }
        } else {
            super.onBackPressed()
        }
    }
}
