// Stand-in for the Google Mobile Ads SDK, which no registry here serves in a version with the members that
// the app calls: only those members. There is no ad service here, so every load ends in onAdFailedToLoad
// and no ad is delivered.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.formats.UnifiedNativeAd

internal val NO_AD_SERVICE = LoadAdError(3, "No ad service here")

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

data class LoadAdError(val code: Int, val message: String)

abstract class AdListener {
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

class AdLoader private constructor(private val listener: AdListener?) {
    fun loadAd(request: AdRequest) {
        listener?.onAdFailedToLoad(NO_AD_SERVICE)
    }

    class Builder(context: Context, adUnitId: String) {
        private var listener: AdListener? = null
        fun withAdListener(listener: AdListener) = apply { this.listener = listener }
        fun forNativeAd(onNativeAdLoaded: (UnifiedNativeAd) -> Unit) = this
        fun build() = AdLoader(listener)
    }
}
