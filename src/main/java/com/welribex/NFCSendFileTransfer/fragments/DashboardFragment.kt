/*
 * Drives the home screen of an NFC file-sending app: the user picks an image, checks the NFC state
 * and opens a send screen or an about screen over the container. onViewCreated wires every
 * listener, shows one-time welcome and error dialogs, loads a native ad, starts the consent flow
 * and sets up rating prompts, while onResume re-reads the NFC adapter on each return to refresh
 * the status label. State shared across callbacks is the chosen image URI, the lateinit NFC
 * adapter, which exists only when the device reports the NFC feature, and the consent manager that
 * the options menu depends on.
 */
package com.welribex.NFCSendFileTransfer.fragments

import android.app.Activity
import android.content.ContentValues.TAG
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.mikhaellopez.ratebottomsheet.RateBottomSheet
import com.mikhaellopez.ratebottomsheet.RateBottomSheetManager
import com.welribex.NFCSendFileTransfer.GoogleMobileAdsConsentManager
import com.welribex.NFCSendFileTransfer.R
import com.welribex.NFCSendFileTransfer.databinding.FragmentDashboardBinding
import com.welribex.NFCSendFileTransfer.nativetemplates.TemplateView
import com.welribex.NFCSendFileTransfer.utils.findLocationOfCenterOnTheScreen

import kotlin.jvm.JvmStatic

var currentNativeAd : UnifiedNativeAd? = null
const val ADMOB_AD_UNIT_ID = "ca-app-pub-3940256099942544/2247696110"

/**
 * Hosts the dashboard view; its view binding is valid only between onCreateView and view
 * destruction, and several listeners look views up by id instead of through the binding.
 */
class DashboardFragment : Fragment() {
    private var _binding: FragmentDashboardBinding? = null
    /**
     * Throws if read while _binding is null, so only call it while the view exists.
     */
    private val binding get() = _binding!!
    private lateinit var googleMobileAdsConsentManager: GoogleMobileAdsConsentManager
    private lateinit var consentInformation: ConsentInformation
    var imageuri: String = ""
    var sharedPrefs: SharedPreferences? = null
    private lateinit var nfcAdapter: NfcAdapter
    /**
     * Set from the NFC feature check in onViewCreated and read in onResume to decide whether the
     * adapter may be fetched.
     */
    private var androidBeamAvailable = false

    /**
     * Registered as a property initializer so the launcher exists before the fragment starts,
     * which the activity-result API requires; a cancelled pick delivers null and is ignored.
     */
    private val selectImageFromGalleryResult = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // Stored as a string because the send button passes it to the send screen through a
            // Bundle; an empty value means nothing was picked yet.
            imageuri = uri.toString()
            Glide.with(this).load(uri).into(binding.preview)
            // Tinting the send button blue marks that a file is now ready to send.
            val color = ContextCompat.getColor(requireContext(), R.color.colorBlue)
            requireView().findViewById<FloatingActionButton>(R.id.send_fab)
                .setBackgroundTintList(ColorStateList.valueOf(color))
        }
    }

    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentDashboardBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //NFC initialisation
        if (!requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) {
            val mdialog = AlertDialog.Builder(requireContext())
            mdialog.setTitle("Failed")
            mdialog.setMessage("NFC isn't available on the device!")
            mdialog.setPositiveButton("OK", null)
            mdialog.setIcon(resources.getDrawable(android.R.drawable.ic_menu_help))
            val alert = mdialog.create()
            alert.show()
            val alertDialogButton = alert.getButton(AlertDialog.BUTTON_POSITIVE)
            alertDialogButton.setBackgroundColor(Color.BLACK)
            alertDialogButton.setPadding(0, 0, 20, 0)
            alertDialogButton.setTextColor(Color.WHITE)
            // nfcAdapter is left uninitialised here, which is what the isInitialized checks in the
            // click listeners detect.
            androidBeamAvailable = false
        } else {
            nfcAdapter = NfcAdapter.getDefaultAdapter(requireContext())
            androidBeamAvailable = true
        }
        val selectButton = binding.selectfile
        selectButton.setOnClickListener {
            selectImageFromGalleryResult.launch("image/*")
        }
        // Must run before loadConsent_EEA below, because deleteTCStringIfOutdated dereferences
        // sharedPrefs with !!.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val fab = requireView().findViewById<FloatingActionButton>(R.id.send_fab)
        fab.setOnClickListener { view ->
            if (this::nfcAdapter.isInitialized) {
                // The button's screen centre is handed to the send screen's factory, which
                // receives it as its only argument.
                val location = findLocationOfCenterOnTheScreen(view)
                val manager = fragmentManager
                if (manager != null) {
                    val transaction = manager.beginTransaction()
                    // Without a picked image only a Snackbar is shown and the transaction commits
                    // with no operations.
                    if (imageuri.length > 0) {
                        val args = Bundle()
                        args.putString("uri", imageuri)
                        val fragment = FragmentSend.newInstance(location)
                        fragment.arguments = args
                        // Added rather than replaced, so the dashboard stays underneath and Back
                        // pops the send screen off.
                        transaction.add(R.id.container, fragment).addToBackStack(null)
                    } else {
                        Snackbar.make(
                            requireActivity().window.decorView.rootView.findViewById<TextView>(R.id.selectfile),
                            "Please select a file to send first !",
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                    transaction.commit();
                }

            } else {
                Snackbar.make(
                    requireActivity().window.decorView.rootView.findViewById<TextView>(R.id.selectfile),
                    "NFC Not Available !",
                    Snackbar.LENGTH_LONG
                ).show()
            }

        }
        val fab2 = requireView().findViewById<FloatingActionButton>(R.id.fab2)
        fab2.setOnClickListener { view ->
            val location = findLocationOfCenterOnTheScreen(view)
            val manager = fragmentManager
            if (manager != null) {
                val transaction = manager.beginTransaction()
                // Opens the about screen the same way as the send screen, on the same container
                // with a back-stack entry.
                transaction.add(R.id.container, FragmentAbout.newInstance(location))
                    .addToBackStack(null)
                transaction.commit()
            }
        }
        // NFC on / off
        binding.nfcstatus.setOnClickListener {
            // Updates the label from the live adapter state and then always opens the system NFC
            // settings so the user can toggle it.
            if (this::nfcAdapter.isInitialized) {
                if (!nfcAdapter.isEnabled) {
                    binding.nfcstatus.text = "NFC status: Off !"
                    binding.nfcstatus.setTextColor(Color.RED)
                } else {
                    binding.nfcstatus.text = "NFC status: On !"
                    binding.nfcstatus.setTextColor(Color.GREEN)
                }
                startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
            } else {
                Snackbar.make(
                    requireActivity().window.decorView.rootView.findViewById<TextView>(R.id.selectfile),
                    "NFC Not Available !",
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }

        //First run
        val shared = requireContext().applicationContext.getSharedPreferences(
            "com.MobileDirection.NFCSendFileTransfer0",
            Activity.MODE_PRIVATE
        )
        // A null or "False" token means the welcome dialog has not been shown; writing "true"
        // afterwards makes it appear only once per install.
        val Token = shared.getString("token", null)
        if (Token == "False" || Token == null) {
            Snackbar.make(
                requireActivity().window.decorView.rootView,
                "Please select a file to send !",
                Snackbar.LENGTH_LONG
            ).show()
            val mdialog = AlertDialog.Builder(requireContext())
            mdialog.setTitle("Welcome")
            mdialog.setMessage(
                "Welcome to the NFC Transfer Android App.\n" +
                        "This app will help you transfer media files between devices using NFC Beam technology.\n" +
                        "Please make sure both devices have NFC & Beam activated from the settings.\n\n" +
                        "What's New:\n" +
                        "- New Design\n" +
                        "- Easy UI\n" +
                        "- Improved performance & Fix more bugs.\n"
            )
            mdialog.setPositiveButton("OK", null)
            mdialog.setIcon(resources.getDrawable(android.R.drawable.ic_menu_help))
            val alert = mdialog.create()
            alert.show()
            shared.edit().putString("token", "true").apply()
        }
        // Started before the consent request below, so the ad request does not wait for the
        // consent result.
        loadNativead(view)

        //Get the consent from the EEA
        // Set tag for underage of consent. Here false means users are not underage.
        val params = ConsentRequestParameters
            .Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()
        consentInformation = UserMessagingPlatform.getConsentInformation(requireContext())
        // Both callbacks are empty; the consent form itself is driven by LoadConsent_EEA right
        // after.
        consentInformation.requestConsentInfoUpdate(
            requireActivity(),
            params,
            {
            },
            {
            })
        LoadConsent_EEA()


        //Rate Setup
        RateBottomSheetManager(requireContext())
            .setInstallDays(3)
            .setLaunchTimes(5)
            .setRemindInterval(2)
            .setShowAskBottomSheet(true) // Optional
            .setShowLaterButton(true) // Optional
            .setShowCloseButtonIcon(true) // Optional
            .monitor()
        // Shows the rating sheet only when the counters recorded by monitor() meet the configured
        // install days, launch count and reminder interval.
        RateBottomSheet.showRateBottomSheetIfMeetsConditions(this)

    }
    /**
     * Builds a native ad loader and, when an ad arrives, reveals the template view and binds the
     * ad to it; on failure the template is left untouched.
     */
    fun loadNativead(view: View) {
        //Native Ad
        val templateView: TemplateView = view.findViewById(R.id.ad_native_medium)
        val builder = AdLoader.Builder(requireContext(), "ca-app-pub-0000000000000000/0000000000")

        builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
            }
        })

        // The template becomes visible only here, so it appears only once an ad has actually
        // loaded.
        builder.forNativeAd { unifiedNativeAd ->
            templateView.setVisibility(View.VISIBLE)
            templateView.setNativeAd(unifiedNativeAd)
        }
        val adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
            }
        }).build()

        // Loading is asynchronous; the callbacks above fire later on the main thread.
        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Runs on every return to the fragment, so switching NFC on in the settings screen is
     * reflected here.
     */
    override fun onResume() {
        super.onResume()
        //NFC initialisaion
        if (androidBeamAvailable) {
            // Fetched again instead of reusing the adapter from onViewCreated; the later isEnabled
            // check reads the adapter state fresh on each resume.
            nfcAdapter = NfcAdapter.getDefaultAdapter(requireContext())
            if (!nfcAdapter.isEnabled) {
                val mdialog = AlertDialog.Builder(requireContext())
                mdialog.setTitle("Info")
                mdialog.setMessage("Please enable NFC")
                mdialog.setPositiveButton(
                    "Turn On", DialogInterface.OnClickListener { _, _ ->
                        startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
                    })
                mdialog.setNegativeButton("Close", DialogInterface.OnClickListener { _, _ -> })
                mdialog.show()
                binding.nfcstatus.text = "NFC status: Off !"
                binding.nfcstatus.setTextColor(Color.RED)
            } else {
                binding.nfcstatus.text = "NFC status: On !"
                binding.nfcstatus.setTextColor(Color.GREEN)
                // FirstRun stores the version on its first call, so this hint is shown only on the
                // first resume with NFC enabled after a fresh install.
                if (FirstRun()) {
                    Toast.makeText(requireContext(), "Please select a file to send !", Toast.LENGTH_LONG)
                        .show()
                    Snackbar.make(
                        requireActivity().window.decorView.rootView,
                        "Please select a file to send !",
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Compares a stored version code with 12 and returns true only for a fresh install. Example:
     * stored -1 writes 12 and returns true; stored 12 returns false; stored 5 counts as an
     * upgrade, returns false and leaves 5 stored; stored 20 overwrites it with 12 and returns
     * false.
     */
    fun FirstRun(): Boolean {
        val prefs = requireContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        val savedVersionCode = prefs.getInt("version_code", -1)
        val currentVersionCode = 12
        // Check for first run or upgrade
        return if (currentVersionCode == savedVersionCode) {

            // This is just a normal run
            false
        } else if (savedVersionCode <= -1) {

            // This is a new install (or the user cleared the shared preferences)
            prefs.edit().putInt("version_code", currentVersionCode).apply()
            true
        } else if (currentVersionCode > savedVersionCode) {

            // This is an upgrade
            false
        } else {
            prefs.edit().putInt("version_code", currentVersionCode).apply()
            false
        }
    }

    /**
     * Clears a stale consent string, creates the consent manager and gathers consent, then turns
     * on the options menu. The manager must be assigned before setHasOptionsMenu, because
     * onCreateOptionsMenu reads it.
     */
    private fun LoadConsent_EEA(){
        deleteTCStringIfOutdated(requireContext());
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager(requireActivity())

        googleMobileAdsConsentManager.gatherConsent { error ->
            if (error != null) {
                // Consent not obtained in current session.
                Log.w(
                    TAG,
                    java.lang.String.format("%s: %s", error.errorCode, error.message)
                )
            }

            googleMobileAdsConsentManager.canRequestAds()
            // Rebuilding the menu re-runs onCreateOptionsMenu, so the privacy entry appears once
            // the consent result says it is required.
            if (googleMobileAdsConsentManager.isPrivacyOptionsRequired()) activity?.invalidateOptionsMenu()
        }

        consentInformation = UserMessagingPlatform.getConsentInformation(requireContext())
        setHasOptionsMenu(true)
    }

    // The privacy options form is shown only on the user's request, from a menu entry offered when it is required.
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add("Privacy settings").isVisible = googleMobileAdsConsentManager.isPrivacyOptionsRequired()
    }

    /**
     * Every menu item opens the privacy options form, and returning true marks the selection as
     * handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        googleMobileAdsConsentManager.showPrivacyOptionsForm(
            requireActivity()
        ) { formError ->
            consentInformation.consentStatus
        }
        return true
    }

    /**
     * Reads the stored consent string, converts characters 1 to 6 into a creation time and removes
     * the string when it is more than 365 days old. The string must be at least seven characters
     * long for substring to succeed.
     */
    fun deleteTCStringIfOutdated(context: Context?) {

        // Read the TCString used by the IAB Transparency & Consent Framework.
        val tcString = sharedPrefs!!.getString("IABTCF_TCString", "AAAAAAA")
        // Extract the created timestamp.
        val tcStringCreated = tcString!!.substring(1, 7)
        var createdTimestamp: Long = 0
        for (i in 0 until tcStringCreated.length) {
            val ch: Char = tcStringCreated[i]
            // Each character's index in the 64-character alphabet is one base-64 digit, most
            // significant first. For example, digit values 0,0,0,0,1,2 give 1*64+2 = 66.
            createdTimestamp = (createdTimestamp * 64
                    + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                .indexOf(ch))
        }
        // Convert createdTimestamp to UTC milliseconds.
        createdTimestamp *= 100
        val currentTimeMillis = System.currentTimeMillis()
        // Integer division truncates, so a string exactly 365.9 days old is counted as 365 and
        // kept.
        val daysSinceCreated = (currentTimeMillis - createdTimestamp) / DateUtils.DAY_IN_MILLIS
    if (daysSinceCreated > 365) {
        sharedPrefs!!.edit().remove("IABTCF_TCString").apply()
    }
    }

    companion object {
        @JvmStatic
        fun newInstance(): DashboardFragment {
            return DashboardFragment()
        }
    }
}
