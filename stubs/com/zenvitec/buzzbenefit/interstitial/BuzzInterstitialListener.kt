// Stand-in for the Zenvitec SDK's interstitial callbacks.
package com.zenvitec.buzzbenefit.interstitial

import com.zenvitec.buzzbenefit.BuzzAdError

abstract class BuzzInterstitialListener {
    open fun onAdLoaded() {}
    open fun onAdLoadFailed(error: BuzzAdError?) {}
    open fun onAdClosed() {}
}
