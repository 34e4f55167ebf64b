/*
 * Loads one native ad for the unit id in its arguments and fills the feed-ad layout with the ad's
 * title, description and ad view once it arrives. The close text and a load error both dismiss the
 * dialog. Every dismissal clears the shared CTA override, so the next ad's CTA view shows that
 * ad's own text unless a new override is set.
 */
package com.dravolio

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.quavevex.tillionpanel.full.databinding.ActivityBuzzvillFeedAdBinding
import com.zenvitec.buzzad.benefit.presentation.nativead.NativeAd
import com.zenvitec.buzzad.benefit.presentation.nativead.NativeAdLoader

/** Shows the native ad of a unit in activity_buzzvill_feed_ad; a load failure closes it. */
class ZenvitecNativeAdDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = ActivityBuzzvillFeedAdBinding.inflate(inflater, container, false)
        binding.adCloseText.setOnClickListener { dismiss() }
        // The unit id is expected from newInstance; a fragment built without it throws here as
        // soon as its view is created.
        NativeAdLoader(requireArguments().getString(ARG_UNIT_ID)!!).loadAd(object : NativeAdLoader.Listener {
            override fun onAdLoaded(nativeAd: NativeAd) {
                binding.adTitleText.text = nativeAd.title
                binding.adDescriptionText.text = nativeAd.description
                binding.nativeAdView.setNativeAd(nativeAd)
            }

            override fun onLoadError(message: String) = dismiss()
        })
        return binding.root
    }

    override fun onDismiss(dialog: DialogInterface) {
        DravolioBuzzCtaView.ctaTextOverride = null
        super.onDismiss(dialog)
    }

    companion object {
        private const val ARG_UNIT_ID = "unitId"

        fun newInstance(unitId: String) = ZenvitecNativeAdDialogFragment().apply {
            arguments = Bundle().apply { putString(ARG_UNIT_ID, unitId) }
        }
    }
}
