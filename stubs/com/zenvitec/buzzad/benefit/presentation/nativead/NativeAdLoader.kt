// Stand-in for the ad library's native ad loader: serves the unit's first stub ad, answering on the main
// thread after the call returns, as a network load would; an id with no ad is a no-fill.
package com.zenvitec.buzzad.benefit.presentation.nativead

import android.os.Handler
import android.os.Looper
import stubdata.StubAds

class NativeAdLoader(private val unitId: String) {
    interface Listener {
        fun onAdLoaded(nativeAd: NativeAd)
        fun onLoadError(message: String)
    }

    fun loadAd(listener: Listener) {
        val ad = StubAds.forId(unitId).firstOrNull()
        Handler(Looper.getMainLooper()).post {
            if (ad == null) listener.onLoadError("No fill for $unitId")
            else listener.onAdLoaded(NativeAd(ad.title, ad.description, ad.cta))
        }
    }
}
