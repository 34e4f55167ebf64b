// Stand-in for the ad library's native ad container: binds an ad to the media and CTA views inside it.
package com.zenvitec.buzzad.benefit.presentation.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zenvitec.buzzad.benefit.presentation.media.DefaultCtaView
import com.zenvitec.buzzad.benefit.presentation.media.MediaView

open class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    fun setNativeAd(nativeAd: NativeAd) = bind(this, nativeAd)

    private fun bind(view: View, nativeAd: NativeAd) {
        when (view) {
            is DefaultCtaView -> view.setCtaText(nativeAd.ctaText)
            is MediaView -> view.setNativeAd(nativeAd)
            is ViewGroup -> for (i in 0 until view.childCount) bind(view.getChildAt(i), nativeAd)
        }
    }
}
