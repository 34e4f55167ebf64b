// Stand-in for the AdPopcorn SSP SDK's native ad view: serves the placement's ad from stubs/ads.json (no entry: a no-fill).
package com.igaworks.ssp.part.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.igaworks.ssp.SSPErrorCode
import com.igaworks.ssp.part.nativead.binder.NAMViewBinder
import com.igaworks.ssp.part.nativead.listener.INativeAdEventCallbackListener
import stubdata.StubAds

class AdPopcornSSPNativeAd @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private var binder: NAMViewBinder? = null
    private var placementId: String? = null
    private var listener: INativeAdEventCallbackListener? = null

    fun setNamViewBinder(binder: NAMViewBinder) { this.binder = binder }

    fun setPlacementId(placementId: String) { this.placementId = placementId }

    fun setNativeAdEventCallbackListener(listener: INativeAdEventCallbackListener) { this.listener = listener }

    /** Shows the placement's first ad (title and description) in the binder's view. */
    fun loadAd() {
        val ad = StubAds.forId(placementId).firstOrNull()
        if (ad == null) {
            listener?.onNativeAdLoadFailed(SSPErrorCode("No ad for placement id $placementId"))
            return
        }
        val adView = findViewById<ViewGroup>(binder!!.nativeAdViewId)!!
        adView.removeAllViews()
        for (text in listOf(ad.title, ad.description)) adView.addView(TextView(context).also { it.text = text })
        listener?.onNativeAdLoadSuccess()
        listener?.onImpression()
    }

    /** Drops the listener and the shown ad. */
    fun destroy() {
        listener = null
        binder?.let { findViewById<ViewGroup>(it.nativeAdViewId)?.removeAllViews() }
    }
}
