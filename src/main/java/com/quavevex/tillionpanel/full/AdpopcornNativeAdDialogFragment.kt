/*
 * Shows a dialog holding an AdPopcorn SSP native ad plus two buttons: one dismisses the dialog and
 * the other finishes the host activity. onCreateView inflates the layout, wires the buttons, then
 * gives the ad view its view binder, placement id and event listener. onViewCreated starts the
 * load only after that setup, and onDestroyView destroys the ad before the view goes away. All
 * three steps share the lateinit nativeAd, so they depend on this lifecycle order.
 */
package com.quavevex.tillionpanel.full

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.igaworks.ssp.SSPErrorCode
import com.igaworks.ssp.part.nativead.AdPopcornSSPNativeAd
import com.igaworks.ssp.part.nativead.binder.NAMViewBinder
import com.igaworks.ssp.part.nativead.listener.INativeAdEventCallbackListener

class AdpopcornNativeAdDialogFragment : DialogFragment() {

    /**
     * Set in onCreateView; onViewCreated and onDestroyView read it, and reading it before
     * onCreateView has run throws UninitializedPropertyAccessException.
     */
    private lateinit var nativeAd: AdPopcornSSPNativeAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.fragment_adpopcorn_dialog,
            container,
            false
        )

        // findViewById can return null, so the safe calls leave a missing button without a
        // listener instead of crashing.
        val btnCancel = view?.findViewById<Button>(R.id.btn_cancel)
        val btnAppClose = view?.findViewById<Button>(R.id.btn_exit)

        btnCancel?.setOnClickListener {
            this.dismiss()
        }

        // AdPopcorn 배너 플랫폼 종료 이벤트
        btnAppClose?.setOnClickListener {
            // activity is null once the fragment is detached, so a tap at that point does nothing.
            activity?.finish()
        }

        // The !! throws if the inflated layout has no view with this id.
        nativeAd = view.findViewById<AdPopcornSSPNativeAd>(R.id.adpopcorn_native_ad)!!
        Log.d("AdPopcornSSPNativeAd", nativeAd.toString())

        // 애드팝콘 SDK Nativead Binding
        val nativeAdViewBinder =
            NAMViewBinder.Builder(R.id.gfp_native_simple_ad).build()
        // The binder must be set before loadAd runs in onViewCreated.
        nativeAd.setNamViewBinder(nativeAdViewBinder)

        // 애드팝콘 SDK Nativead PlacementID
        // 애드팝콘 매체에 발급받은 Placement Id를 사용하세요.
        nativeAd.setPlacementId(getString(R.string.adpopcorn_native_ad_placement_id))

        //애드팝콘 Native 네이티브 광고 CallBack
        nativeAd.setNativeAdEventCallbackListener(object : INativeAdEventCallbackListener {
            override fun onNativeAdLoadSuccess() {
                Log.d("AdPopcornSSPNativeAd", "onNativeAdLoadSuccess")
            }

            /**Native Ad 로드 실패
             */
            override fun onNativeAdLoadFailed(error: SSPErrorCode?) {
                Log.d("AdPopcornSSPNativeAd", "onNativeAdLoadFailed")
                // The error can be null; only a non-null error has its message logged.
                error?.let {
                    Log.e("AdPopcornSSPNativeAd", it.errorMessage)
                }
            }

            /**Native Ad 노출
             */
            override fun onImpression() {
                Log.d("AdPopcornSSPNativeAd", "onImpression")
            }

            /**Native Ad 클릭
             */
            override fun onClicked() {
                Log.d("AdPopcornSSPNativeAd", "onClicked")
            }

            /**Native Ad 더이상 보여주지 않음
             */
            override fun onAdHidden() {
            }
        })

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The load starts here because onCreateView has already set the binder, placement id and
        // listener.
        nativeAd.loadAd()
    }

    override fun onDestroyView() {
        // Releases the ad and its listener along with the view that holds them.
        nativeAd.destroy()
        super.onDestroyView()
    }
}
