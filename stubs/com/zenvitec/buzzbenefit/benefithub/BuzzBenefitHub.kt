// Stand-in for the benefit hub (the SDK's reward web page): a dialog naming the page it opens at.
package com.zenvitec.buzzbenefit.benefithub

import android.app.AlertDialog
import android.content.Context

object BuzzBenefitHub {
    @JvmStatic
    @JvmOverloads
    fun show(context: Context, config: BuzzBenefitHubConfig = BuzzBenefitHubConfig.Builder().build()) {
        AlertDialog.Builder(context)
            .setTitle("Benefit hub")
            .setMessage(config.queryParams.entries.joinToString("&").ifEmpty { "home" })
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
