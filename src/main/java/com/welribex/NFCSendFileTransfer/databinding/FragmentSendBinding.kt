/*
 * Inflates the send screen's layout and looks up its details text and its done and share buttons
 * once, so callers get typed fields.
 */
package com.welribex.NFCSendFileTransfer.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.welribex.NFCSendFileTransfer.R

/** View binding of fragment_send.xml, in the shape that Android's Gradle plugin generates. */
class FragmentSendBinding private constructor(
    val root: View, val detailsTxt: TextView, val done: Button, val sharebtn: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentSendBinding {
            // The view joins parent only when attachToParent is true; with a null parent it is
            // never attached.
            val root = inflater.inflate(R.layout.fragment_send, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentSendBinding(
                root, root.findViewById(R.id.details_txt), root.findViewById(R.id.done), root.findViewById(R.id.sharebtn))
        }
    }
}
