/*
 * Inflates the dashboard layout and looks up its preview image, file button and NFC status text
 * once, so callers get typed fields.
 */
package com.welribex.NFCSendFileTransfer.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.welribex.NFCSendFileTransfer.R

/** View binding of fragment_dashboard.xml, in the shape that Android's Gradle plugin generates. */
class FragmentDashboardBinding private constructor(
    val root: View, val preview: ImageView, val selectfile: Button, val nfcstatus: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentDashboardBinding {
            // Inflated without attaching so parent only supplies layout params; the view joins
            // parent only when attachToParent is true, and never when parent is null.
            val root = inflater.inflate(R.layout.fragment_dashboard, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentDashboardBinding(
                root, root.findViewById(R.id.preview), root.findViewById(R.id.selectfile), root.findViewById(R.id.nfcstatus))
        }
    }
}
