// Stand-in for the ad library's media view: the stub ads have no creative, so it shows a plain solid block.
package com.zenvitec.buzzad.benefit.presentation.media

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import com.zenvitec.buzzad.benefit.presentation.nativead.NativeAd

open class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    fun setNativeAd(nativeAd: NativeAd) {
        setBackgroundColor(Color.rgb(0x90, 0xA4, 0xAE))
        contentDescription = nativeAd.title
    }
}
