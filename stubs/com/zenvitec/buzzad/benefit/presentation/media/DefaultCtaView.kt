// Stand-in for the ad library's CTA view of native ads: shows the CTA text the ad's NativeAdView binds.
package com.zenvitec.buzzad.benefit.presentation.media

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

open class DefaultCtaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    open fun setCtaText(ctaText: CharSequence?) {
        text = ctaText
    }
}
