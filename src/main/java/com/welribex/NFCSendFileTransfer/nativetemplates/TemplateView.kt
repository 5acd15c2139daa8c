package com.welribex.NFCSendFileTransfer.nativetemplates

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd

/** The dashboard's native ad slot: shows the delivered ad's headline. */
class TemplateView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    fun setNativeAd(nativeAd: UnifiedNativeAd) {
        text = nativeAd.headline
    }
}
