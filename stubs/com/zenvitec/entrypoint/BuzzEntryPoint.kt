// Stand-in for the Zenvitec SDK's entry points (buttons and pop-ups that lead to the benefit hub): the
// available kinds come from "entryPoints" in the stub ad data; none listed is a no-fill.
package com.zenvitec.entrypoint

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.LifecycleOwner
import com.zenvitec.buzzbenefit.BuzzAdError
import com.zenvitec.buzzbenefit.benefithub.BuzzBenefitHub
import stubdata.StubAds

object BuzzEntryPoint {
    private fun availableTypes(): List<BuzzEntryPointType> {
        val types = StubAds.data.optJSONArray("entryPoints") ?: return emptyList()
        return (0 until types.length()).map { BuzzEntryPointType.valueOf(types.getString(it)) }
    }

    @JvmStatic
    fun load(onLoaded: (List<BuzzEntryPointType>) -> Unit, onFailed: (BuzzAdError) -> Unit) {
        val types = availableTypes()
        if (types.isEmpty()) onFailed(BuzzAdError(BuzzAdError.Type.NO_FILL)) else onLoaded(types)
    }

    @JvmStatic
    fun canShow(type: BuzzEntryPointType): Boolean = type in availableTypes()

    /** Adds a floating button to [container] that opens the benefit hub. */
    @JvmStatic
    fun showFab(owner: LifecycleOwner, container: ViewGroup) {
        container.addView(Button(container.context).apply {
            text = "Benefit"
            setOnClickListener { BuzzBenefitHub.show(context) }
        })
    }

    @JvmStatic
    fun showPopup(activity: Activity) = showDialog(activity, Gravity.CENTER)

    @JvmStatic
    fun showBottomSheet(activity: Activity) = showDialog(activity, Gravity.BOTTOM)

    /** The app's own entry point [identifier] was clicked: opens the benefit hub. */
    @JvmStatic
    fun customEntryPointClicked(context: Context, identifier: String) = BuzzBenefitHub.show(context)

    private fun showDialog(activity: Activity, gravity: Int) {
        AlertDialog.Builder(activity)
            .setMessage("Earn rewards in the benefit hub")
            .setPositiveButton("Open") { _, _ -> BuzzBenefitHub.show(activity) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
            .window?.setGravity(gravity)
    }
}
