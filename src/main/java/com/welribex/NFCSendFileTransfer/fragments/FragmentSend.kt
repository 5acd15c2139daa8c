package com.welribex.NFCSendFileTransfer.fragments

import android.content.ContentResolver
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.NfcAdapter.CreateBeamUrisCallback
import android.nfc.NfcEvent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.welribex.NFCSendFileTransfer.databinding.FragmentSendBinding
import com.welribex.NFCSendFileTransfer.utils.ExitWithAnimation
import com.welribex.NFCSendFileTransfer.utils.startCircularReveal

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

import kotlin.jvm.JvmStatic

class FragmentSend : Fragment(), ExitWithAnimation, CreateBeamUrisCallback {

    private var _binding: FragmentSendBinding? = null
    /**
     * Throws if it is read before onCreateView assigns _binding.
     */
    private val binding: FragmentSendBinding get() = _binding!!
    private var mInterstitialAd: InterstitialAd? = null
    private lateinit var nfcAdapter: NfcAdapter
    override var posX: Int? = null
    override var posY: Int? = null
    /**
     * Uris offered to Beam. Each onCreateView call adds one more entry, the parsed argument.
     */
    private val fileUris: MutableList<Uri> = mutableListOf()
    private var imageuri = ""
    private var uri_string = ""
    private var TAG = "MainActivity"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // If the argument is missing, this becomes the text "null", because toString on a null
        // String? yields that word.
        uri_string = arguments?.getString("uri").toString()

        _binding = FragmentSendBinding.inflate(inflater, container, false)
        fileUris.add(Uri.parse(uri_string))
        val file = File(uri_string)
        file.setReadable(true, false)

        var adRequest = AdRequest.Builder().build()

        // The ad loads asynchronously. The callback either keeps the ad for the Done button or
        // clears it, so a failed load leaves nothing to show.
        InterstitialAd.load(requireContext(),"ca-app-pub-0000000000000000/0000000000", adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d(TAG, adError.toString())
                mInterstitialAd = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                Log.d(TAG, "Ad was loaded.")
                mInterstitialAd = interstitialAd
            }
        })


        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startCircularReveal(view, false)
        val imageUri = Uri.parse(uri_string)

        val fileUri = Uri.fromFile(File(uri_string))

        val msg = NdefMessage(
            arrayOf(
                NdefRecord.createMime("application/octet-stream",
                    fileUri.toString().toByteArray())))

        nfcAdapter = NfcAdapter.getDefaultAdapter(requireContext())

        // Reads the whole file into memory. use closes the stream, and a null stream leaves
        // imageRawBytes null.
        val imageInputStream: InputStream? = requireContext().contentResolver.openInputStream(Uri.parse(uri_string))
        val imageRawBytes = imageInputStream?.use { it.readBytes() }

        val msgc = NdefMessage(
            arrayOf(
                NdefRecord.createMime("image/*", imageRawBytes)))

        // Both registrations are tied to the host activity, not to this fragment.
        nfcAdapter.setNdefPushMessage(msgc, requireActivity())
        nfcAdapter.setBeamPushUrisCallback(FileUriCallback(), requireActivity())

        val contentResolver: ContentResolver = requireContext().contentResolver
        // Shows "-1 B" when neither the descriptor nor the provider reports a length.
        binding.detailsTxt.append("-Size: "+formatSize(imageUri.length(contentResolver))+"\n-Location: "+uri_string)
        // Navigates back first, then shows the interstitial only if it has loaded.
        binding.done.setOnClickListener {
            requireActivity().onBackPressed()
            if(mInterstitialAd != null){
                mInterstitialAd?.show(requireActivity())
            }
        }
        binding.sharebtn.setOnClickListener {
            val share = Intent(Intent.ACTION_SEND)
            share.type = "image/*"
            share.putExtra(Intent.EXTRA_STREAM, imageUri)
            startActivity(Intent.createChooser(share, "Share image"))
        }
    }

    /**
     * Asks first for the asset descriptor's length. Only for content uris does it then try the
     * provider's _size column. Returns -1 when both fail, including when the file is missing or
     * the length is unknown.
     */
    fun Uri.length(contentResolver: ContentResolver): Long {
        val descriptor: AssetFileDescriptor? = try {
            contentResolver.openAssetFileDescriptor(this, "r")
        } catch (e: FileNotFoundException) {
            null
        }
        val length = descriptor?.use { it.length } ?: -1L
        if (length != -1L) return length

        // fall back to the provider's size column for content uris
        if (scheme.equals("content")) {
            contentResolver.query(this, arrayOf("_size"), null, null, null)?.use { cursor: Cursor ->
                val sizeIndex = cursor.getColumnIndex("_size")
                // return@use leaves only the use block, so a missing column falls through to -1.
                if (sizeIndex == -1) return@use
                cursor.moveToFirst()
                return try {
                    cursor.getLong(sizeIndex)
                } catch (e: Throwable) {
                    -1L
                }
            }
        }
        return -1L
    }

    //returns file size in units of B,KB,MB,GB,TB,PB,EB
    fun formatSize(v: Long): String {
        if (v < 1024) return "$v B"
        // z is the index of the 1024-power unit. For 1536 the highest set bit is 10, so z = 10/10
        // = 1, which gives 1536/1024 = "1.5 KB". Values under 1024, negatives included, were
        // already returned above.
        val z = (63 - java.lang.Long.numberOfLeadingZeros(v)) / 10
        return java.lang.String.format("%.1f %sB", v.toDouble() / (1L shl z * 10), " KMGTPE"[z])
    }


    /**
     * Returns the same shared list as FileUriCallback, which is the callback actually registered.
     */
    override fun createBeamUris(event: NfcEvent?): Array<Uri> {
        return fileUris.toTypedArray()
    }

    override fun onResume() {
        super.onResume()
    }
    override fun onPause() {
        super.onPause()
    }




    companion object {
        @JvmStatic
        fun newInstance(exit: IntArray? = null): FragmentSend {
            return FragmentSend().apply {
                exit?.let { list ->
                    if (list.size == 2) {
                        posX = list[0]
                        posY = list[1]
                    }
                }
            }
        }
    }

    /**
     * Always true, so this screen always asks for the animated exit.
     */
    override fun isToBeExitedWithAnimation(): Boolean {
        return true
    }


    private inner class FileUriCallback : CreateBeamUrisCallback {
        override fun createBeamUris(event: NfcEvent): Array<Uri> {
            return fileUris.toTypedArray()
        }
    }

}
