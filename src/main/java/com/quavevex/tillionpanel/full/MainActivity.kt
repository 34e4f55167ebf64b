/*
 * Hosts the web app in a WebView with JavaScript on and a build-time suffix appended to the user
 * agent. A launch image covers the screen until a page finishes loading. A deep link in the
 * launching intent, or in a later one delivered to onNewIntent, becomes a page under BASE_URL;
 * without a link the base URL loads. Back walks the WebView's history and, once none is left,
 * shows the exit dialog.
 */
package com.quavevex.tillionpanel.full

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.quavevex.tillionpanel.full.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val webView = binding.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.userAgentString = webView.settings.userAgentString + BuildConfig.USER_AGENT_SUFFIX
        webView.addJavascriptInterface(AnalyticsWebInterface(this), "AnalyticsWebInterface")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // This runs after every finished page; once the image is gone, later calls change
                // nothing.
                binding.launchImageView.visibility = View.GONE
            }
        }
        webView.loadUrl(intent.data?.let(::deepLinkUrl) ?: BuildConfig.BASE_URL)
    }

    override fun onBackPressed() {
        if (binding.webView.canGoBack()) binding.webView.goBack()
        else AdpopcornNativeAdDialogFragment().show(supportFragmentManager, "exit")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.data?.let { binding.webView.loadUrl(deepLinkUrl(it)) }
    }

    /** dravolio://event/ingList opens BASE_URL/event/ingList. */
    private fun deepLinkUrl(link: Uri) = BuildConfig.BASE_URL + "/" + link.host + link.path.orEmpty()
}
