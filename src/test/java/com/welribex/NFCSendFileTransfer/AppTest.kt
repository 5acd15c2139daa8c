/*
 * Drives MainActivity under Robolectric through the dashboard, send and about screens, the NFC
 * status, ad slot, consent menu and rating sheet. Each test first calls start to set the device's
 * NFC feature and adapter state. It then acts through click and pick, which idle the main looper
 * for a second so posted work and animations finish. It reads results back from shadows: shown
 * dialogs, toasts, the last snackbar, started activities and the adapter's push message.
 */
package com.welribex.NFCSendFileTransfer

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.welribex.NFCSendFileTransfer.fragments.DashboardFragment
import com.welribex.NFCSendFileTransfer.fragments.FragmentAbout
import com.welribex.NFCSendFileTransfer.fragments.FragmentSend
import com.welribex.NFCSendFileTransfer.nativetemplates.TemplateView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the adapter's shadow is looked up on each use, after start has set the NFC
     * feature, not when the test class is built.
     */
    private val adapter get() = shadowOf(NfcAdapter.getDefaultAdapter(app))
    private lateinit var activity: MainActivity

    /**
     * The feature and adapter state are set before the activity is built because the dashboard
     * reads them while it is set up. Returns the controller so a test can pause and resume the
     * same activity.
     */
    private fun start(nfc: Boolean = true, on: Boolean = true) = run {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, nfc)
        if (nfc) adapter.setEnabled(on)
        Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it.get(); idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun click(id: Int) = view<View>(id).performClick().also { idle() }
    private fun top() = activity.supportFragmentManager.findFragmentById(R.id.container)
    /**
     * Gathers the message of every dialog shown so far in the test, across repeated starts;
     * dialogs without a message view are dropped.
     */
    private fun messages() = ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<TextView>(android.R.id.message)?.text?.toString() }
    /**
     * Looks for the snackbar text in the decor view's last child, the most recently added one.
     */
    private fun snack() = (activity.window.decorView as ViewGroup).let { it.getChildAt(it.childCount - 1) }
        .findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()

    /**
     * Checks that the file button asked for an image with ACTION_GET_CONTENT, then answers it: a
     * null uri returns RESULT_CANCELED, any other returns RESULT_OK with the uri as data.
     */
    private fun pick(uri: Uri?) {
        click(R.id.selectfile)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", request.action to request.type)
        shadowOf(activity).receiveResult(request, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /**
     * 1536 bytes counting up and wrapping past 127, so the size reads 1536/1024 = 1.5 KB and the
     * pushed payload can be compared byte for byte.
     */
    private fun image() = File(app.cacheDir, "a.png").apply { writeBytes(ByteArray(1536) { it.toByte() }) }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startShowsTheDashboard() {
        // Only the dashboard being on top is asserted; the window is also drawn with native
        // graphics and saved to target/screen.png.
        start()
        assertTrue(top() is DashboardFragment)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun withoutNfcTheDashboardSaysSo() {
        start(nfc = false)
        assertTrue("NFC isn't available on the device!" in messages())
        click(R.id.nfcstatus)
        assertEquals("NFC Not Available !", snack())
        click(R.id.send_fab)
        assertEquals("NFC Not Available !", snack())
    }

    @Test
    fun statusOnResumeFollowsTheAdapter() {
        // Adapter off: a dialog asks to enable NFC, the status shows Off in red, and the dialog's
        // positive button opens the NFC settings.
        val controller = start(on = false)
        val status = view<TextView>(R.id.nfcstatus)
        assertTrue("Please enable NFC" in messages())
        assertEquals("NFC status: Off !" to Color.RED, status.text.toString() to status.currentTextColor)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        adapter.setEnabled(true)
        // Pause and resume re-read the adapter, now On in green, with a toast asking for a file;
        // after a second cycle the toast count is still one.
        controller.pause().resume()
        assertEquals("NFC status: On !" to Color.GREEN, status.text.toString() to status.currentTextColor)
        assertEquals("Please select a file to send !", ShadowToast.getTextOfLatestToast())
        controller.pause().resume()
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun tappingTheStatusRefreshesItAndOpensSettings() {
        start()
        // Switched off after start, so only the tap itself can have changed the text to Off.
        adapter.setEnabled(false)
        click(R.id.nfcstatus)
        assertEquals("NFC status: Off !", view<TextView>(R.id.nfcstatus).text.toString())
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun welcomeShowsOnce() {
        repeat(2) { start() }
        assertEquals(1, messages().count { it.startsWith("Welcome to the NFC Transfer") })
    }

    @Test
    fun pickingAnImagePreviewsItAndTintsSend() {
        start()
        val fab = view<FloatingActionButton>(R.id.send_fab)
        val tint = fab.backgroundTintList
        // A cancelled pick must leave the send button's tint unchanged; only a real image turns it
        // blue.
        pick(null)
        assertEquals(tint, fab.backgroundTintList)
        pick(Uri.fromFile(image()))
        assertEquals(ContextCompat.getColor(activity, R.color.colorBlue), fab.backgroundTintList!!.defaultColor)
        // Polls up to fifty times, 100 ms apart, idling each time, because the preview drawable is
        // set only after background work.
        for (i in 1..50) if (view<ImageView>(R.id.preview).drawable == null) { Thread.sleep(100); idle() }
        assertNotNull(view<ImageView>(R.id.preview).drawable)
    }

    @Test
    fun sendWithoutAPickAsksForOne() {
        start()
        click(R.id.send_fab)
        assertEquals("Please select a file to send first !", snack())
        assertTrue(top() is DashboardFragment)
    }

    @Test
    fun sendScreenPushesSharesAndGoesBack() {
        start()
        val file = image()
        val uri = Uri.fromFile(file)
        pick(uri)
        click(R.id.send_fab)
        val send = top() as FragmentSend
        // The 1536-byte file reads as 1.5 KB, its bytes are the first NDEF record's payload, and
        // createBeamUris hands out the picked uri.
        assertTrue(view<TextView>(R.id.details_txt).text.endsWith("-Size: 1.5 KB\n-Location: $uri"))
        assertArrayEquals(file.readBytes(), adapter.ndefPushMessage.records[0].payload)
        assertArrayEquals(arrayOf(uri), send.createBeamUris(null))
        click(R.id.sharebtn)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals("Share image", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertEquals(uri, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        click(R.id.done)
        assertTrue(top() is DashboardFragment)
    }

    @Test
    fun sizesAreFormattedAndUnknownLengthsFallBack() {
        val send = FragmentSend()
        // Under 1024 a size stays in bytes, even -1; 1536 gives 1.5 KB and 1 shl 20 = 1048576
        // gives 1.0 MB.
        assertEquals(listOf("-1 B", "1023 B", "1.5 KB", "1.0 MB"), listOf(-1L, 1023L, 1536L, 1L shl 20).map(send::formatSize))
        val resolver = app.contentResolver
        // A _size column holding 2048, a cursor without _size, and a _size column with no rows;
        // the last two must fall back to -1.
        val cursors = listOf(arrayOf("_size") to 2048L, arrayOf("name") to -1L, arrayOf("_size") to -1L)
        cursors.forEachIndexed { i, (columns, size) ->
            val uri = Uri.parse("content://picker/$i")
            val cursor = MatrixCursor(columns).apply { if (size >= 0) addRow(arrayOf(size)) }
            // Wrapped by delegation because the resolver shadow's setCursor takes a BaseCursor,
            // while the MatrixCursor supplies the rows.
            shadowOf(resolver).setCursor(uri, object : BaseCursor(), Cursor by cursor {})
            assertEquals(size, with(send) { uri.length(resolver) })
        }
        assertEquals(-1L, with(send) { Uri.parse("file:///missing").length(resolver) })
    }

    @Test
    fun aboutOpensAndBackCloses() {
        start()
        // Back must run the exit reveal before popping, so the about screen's old view ends
        // INVISIBLE, as exitCircularReveal sets when the animation ends.
        click(R.id.fab2)
        val about = top()!!.requireView()
        activity.onBackPressed()
        idle()
        assertTrue(top() is DashboardFragment)
        assertEquals(View.INVISIBLE, about.visibility)
    }

    @Test
    fun adSlotShowsOnlyADeliveredAd() {
        start()
        val slot = view<TemplateView>(R.id.ad_native_medium)
        // No ad is ever delivered in tests, so the native slot stays GONE; setNativeAd is then
        // called directly to check the headline is shown.
        assertEquals(View.GONE, slot.visibility)
        slot.setNativeAd(object : UnifiedNativeAd() { override val headline = "Fresh ad" })
        assertEquals("Fresh ad", slot.text.toString())
    }

    @Test
    fun consentOffersPrivacyOptionsOnlyWhenRequiredAndDeletesAnOutdatedTcString() {
        start()
        // The privacy item is hidden because the consent info never reports privacy options as
        // required, yet selecting it is still handled.
        val privacy = shadowOf(activity).optionsMenu.getItem(0)
        assertEquals("Privacy settings" to false, privacy.title.toString() to privacy.isVisible)
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, privacy))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        for ((days, kept) in listOf(400 to false, 10 to true)) {
            // The creation time in deciseconds fills six characters of 6 bits each, most
            // significant first, after the leading C; 400 days old must be deleted, 10 days kept.
            val deciseconds = (System.currentTimeMillis() - days * 86_400_000L) / 100
            val created = (5 downTo 0).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"[(deciseconds shr 6 * it and 63).toInt()] }
            prefs.edit().putString("IABTCF_TCString", "C" + created.joinToString("") + "AAAA").commit()
            (top() as DashboardFragment).deleteTCStringIfOutdated(app)
            assertEquals(kept, prefs.contains("IABTCF_TCString"))
        }
    }

    @Test
    fun rateSheetWaitsForFiveLaunchesAndThreeDays() {
        start(nfc = false)
        assertFalse(ShadowDialog.getLatestDialog() is BottomSheetDialog)
        // The install is backdated three days; launches two to four still show no sheet, and only
        // the fifth does.
        app.getSharedPreferences("ratebottomsheet", 0).edit().putLong("install", System.currentTimeMillis() - 3 * 86_400_000L).commit()
        repeat(3) { start(nfc = false) }
        assertFalse(ShadowDialog.getLatestDialog() is BottomSheetDialog)
        start(nfc = false)
        assertTrue(ShadowDialog.getLatestDialog() is BottomSheetDialog)
    }
}
