package com.dravolio

import android.content.Context
import android.util.AttributeSet
import com.zenvitec.buzzad.benefit.presentation.media.DefaultCtaView

/** The native ads' CTA view; shows [ctaTextOverride] instead of the ad's own CTA text while it is set. */
class DravolioBuzzCtaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    DefaultCtaView(context, attrs) {

    override fun setCtaText(ctaText: CharSequence?) {
        super.setCtaText(ctaTextOverride ?: ctaText)
    }

    companion object {
        /** Set by ZenvitecModule for the ad it shows; cleared when that ad closes. */
        var ctaTextOverride: String? = null
    }
}
