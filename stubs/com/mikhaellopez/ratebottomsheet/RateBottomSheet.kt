// Replaces the ratebottomsheet library, which no registry here serves; written from the dashboard's calls.
// The manager keeps the settings and counts launches in SharedPreferences; the sheet shows once the
// launches, the install's age and the remind interval allow it.
package com.mikhaellopez.ratebottomsheet

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialog

private const val DAY = 86_400_000L
private var installDays = 0
private var launchTimes = 0
private var remindInterval = 0
private var showAsk = false
private var showLater = false
private var showClose = false

private fun prefs(context: Context) = context.getSharedPreferences("ratebottomsheet", Context.MODE_PRIVATE)

class RateBottomSheetManager(private val context: Context) {
    fun setInstallDays(days: Int) = apply { installDays = days }
    fun setLaunchTimes(times: Int) = apply { launchTimes = times }
    fun setRemindInterval(days: Int) = apply { remindInterval = days }
    fun setShowAskBottomSheet(show: Boolean) = apply { showAsk = show }
    fun setShowLaterButton(show: Boolean) = apply { showLater = show }
    fun setShowCloseButtonIcon(show: Boolean) = apply { showClose = show }

    /** Records the install time once, and counts this launch. */
    fun monitor() {
        val prefs = prefs(context)
        prefs.edit().putLong("install", prefs.getLong("install", System.currentTimeMillis()))
            .putInt("launches", prefs.getInt("launches", 0) + 1).apply()
    }
}

object RateBottomSheet {
    fun showRateBottomSheetIfMeetsConditions(fragment: Fragment) {
        val context = fragment.requireContext()
        val prefs = prefs(context)
        val now = System.currentTimeMillis()
        if (prefs.getBoolean("rated", false) || prefs.getInt("launches", 0) < launchTimes ||
            now - prefs.getLong("install", now) < installDays * DAY || now - prefs.getLong("later", 0) < remindInterval * DAY
        ) return
        val sheet = BottomSheetDialog(context)
        fill(sheet, showAsk)
        sheet.show()
    }

    /** Asks whether the user likes the app when [ask], else offers to rate it, later, or to close. */
    private fun fill(sheet: BottomSheetDialog, ask: Boolean) {
        val context = sheet.context
        val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 48) }
        fun button(text: String, onClick: () -> Unit) =
            layout.addView(Button(context).also { it.text = text; it.setOnClickListener { onClick() } })
        if (showClose) layout.addView(ImageButton(context).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            contentDescription = "Close"
            setOnClickListener { sheet.dismiss() }
        })
        layout.addView(TextView(context).apply {
            text = if (ask) "Do you like this app?" else "Would you rate it on the store?"
            textSize = 18f
        })
        if (ask) {
            button("Yes") { fill(sheet, false) }
            button("No") { sheet.dismiss() }
        } else {
            button("Rate") {
                prefs(context).edit().putBoolean("rated", true).apply()
                sheet.dismiss()
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
            }
            if (showLater) button("Later") {
                prefs(context).edit().putLong("later", System.currentTimeMillis()).apply()
                sheet.dismiss()
            }
        }
        sheet.setContentView(layout)
    }
}
