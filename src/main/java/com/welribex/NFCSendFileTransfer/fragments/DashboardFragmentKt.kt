package com.welribex.NFCSendFileTransfer.fragments

import com.google.android.gms.ads.formats.UnifiedNativeAd

/**
 * Top-level, so one value is shared across the whole process.
 */
var currentNativeAd : UnifiedNativeAd? = null
const val ADMOB_AD_UNIT_ID = "ca-app-pub-3940256099942544/2247696110"
