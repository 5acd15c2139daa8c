/*
 * Shows the about layout, which grows in with a circular reveal from the point given to
 * newInstance. It always tells MainActivity to close it with the shrinking reveal towards that
 * same point.
 */
package com.welribex.NFCSendFileTransfer.fragments

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import com.welribex.NFCSendFileTransfer.R
import com.welribex.NFCSendFileTransfer.utils.ExitWithAnimation
import com.welribex.NFCSendFileTransfer.utils.startCircularReveal

import kotlin.jvm.JvmStatic

/** The about screen: the app's name and what it does. */
class FragmentAbout : Fragment(R.layout.fragment_about), ExitWithAnimation {
    override var posX: Int? = null
    override var posY: Int? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startCircularReveal(view, false)
    }

    override fun isToBeExitedWithAnimation(): Boolean {
        return true
    }

    companion object {
        @JvmStatic
        fun newInstance(exit: IntArray? = null): FragmentAbout {
            return FragmentAbout().apply {
                // A null array or one whose size is not two leaves posX and posY null, so the
                // reveal grows from and shrinks to the view's bottom right corner.
                exit?.let { list ->
                    if (list.size == 2) {
                        posX = list[0]
                        posY = list[1]
                    }
                }
            }
        }
    }
}
