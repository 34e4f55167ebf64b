// Stand-in for the Naver GFP SDK's GfpNativeSimpleAdView: the container a native ad is shown in.
package com.naver.gfpsdk

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class GfpNativeSimpleAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs)
