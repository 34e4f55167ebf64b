// Stand-in for the ad library's native ad: the texts of one stub ad.
package com.zenvitec.buzzad.benefit.presentation.nativead

class NativeAd(val title: String, val description: String, val ctaText: String)
