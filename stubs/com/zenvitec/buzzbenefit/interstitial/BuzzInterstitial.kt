// Stand-in for the Zenvitec SDK's interstitial ad: loads the unit's first stub ad (none: a no-fill) and
// shows it in a dialog, at the bottom of the screen for the bottom-sheet kind; closing it calls onAdClosed.
package com.zenvitec.buzzbenefit.interstitial

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvitec.buzzbenefit.BuzzAdError
import stubdata.StubAd
import stubdata.StubAds

class BuzzInterstitial private constructor(private val unitId: String, private val bottomSheet: Boolean) {
    private var ad: StubAd? = null
    private var listener: BuzzInterstitialListener? = null

    class Builder(private val unitId: String) {
        fun buildDialog() = BuzzInterstitial(unitId, false)
        fun buildBottomSheet() = BuzzInterstitial(unitId, true)
    }

    fun load(listener: BuzzInterstitialListener) {
        this.listener = listener
        ad = StubAds.forId(unitId).firstOrNull()
        if (ad == null) listener.onAdLoadFailed(BuzzAdError(BuzzAdError.Type.NO_FILL)) else listener.onAdLoaded()
    }

    fun show(activity: Activity) {
        val ad = checkNotNull(ad) { "No ad loaded for $unitId" }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            listOf(ad.title, ad.description, ad.cta).forEach { addView(TextView(activity).apply { text = it }) }
        }
        Dialog(activity).apply {
            setContentView(content)
            if (bottomSheet) window?.setGravity(Gravity.BOTTOM)
            setOnDismissListener { listener?.onAdClosed() }
            show()
        }
    }
}
