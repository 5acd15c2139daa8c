// Stand-in for the Google Mobile Ads SDK's native ad (see ../Ads.kt): what the app's TemplateView shows.
package com.google.android.gms.ads.formats

abstract class UnifiedNativeAd {
    abstract val headline: String?
}
