// Stand-in for the AdPopcorn SSP SDK's NAMViewBinder: names the view inside the native ad view that shows the ad.
package com.igaworks.ssp.part.nativead.binder

class NAMViewBinder private constructor(val nativeAdViewId: Int) {
    class Builder(private val nativeAdViewId: Int) {
        fun build() = NAMViewBinder(nativeAdViewId)
    }
}
