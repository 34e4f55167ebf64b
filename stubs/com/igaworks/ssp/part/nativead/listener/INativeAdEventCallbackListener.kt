// Stand-in for the AdPopcorn SSP SDK's INativeAdEventCallbackListener: the native ad's events.
package com.igaworks.ssp.part.nativead.listener

import com.igaworks.ssp.SSPErrorCode

interface INativeAdEventCallbackListener {
    fun onNativeAdLoadSuccess()
    fun onNativeAdLoadFailed(error: SSPErrorCode?)
    fun onImpression()
    fun onClicked()
    fun onAdHidden()
}
