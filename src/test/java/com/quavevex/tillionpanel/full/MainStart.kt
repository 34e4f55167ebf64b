/*
 * Builds MainActivity under Robolectric and prints, with no assertions, the WebView's last loaded
 * URL, its user agent, its JavaScript flag and the names of its JavaScript interfaces. It then
 * prints the visible view tree before and after the page finish is simulated.
 */
package com.quavevex.tillionpanel.full

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (README): launches MainActivity under Robolectric, the app's host here, and
 * prints what the screen holds. Run by name only; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class MainStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)!!
        val shadow = shadowOf(webView)
        // The interface names are read from the shadow's private javascriptInterfaces field by
        // reflection. If that field were missing, getDeclaredField would throw
        // NoSuchFieldException.
        val interfaces = shadow.javaClass.getDeclaredField("javascriptInterfaces")
            .apply { isAccessible = true }.get(shadow) as Map<*, *>
        println("URL loaded:            ${shadow.lastLoadedUrl}")
        println("User agent:            ${webView.settings.userAgentString}")
        println("JavaScript enabled:    ${webView.settings.javaScriptEnabled}")
        println("JavaScript interfaces: ${interfaces.keys}")
        val content = activity.findViewById<View>(android.R.id.content)!!
        println("Views shown while the page loads:")
        printViews(content, "  ")
        // The page finish is fired on the registered client with the last loaded URL. This is what
        // hides the launch image, so the second listing can differ from the first.
        shadow.webViewClient.onPageFinished(webView, shadow.lastLoadedUrl)
        println("Views shown once the page has finished:")
        printViews(content, "  ")
    }

    /**
     * Prints a view and then its children, depth first, two spaces deeper per level. A view that
     * is not VISIBLE is skipped along with its whole subtree. Views without an id print only their
     * class name; others add # and the resource entry name.
     */
    private fun printViews(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id == View.NO_ID) "" else " #" + view.resources.getResourceEntryName(view.id)
        println("$indent${view.javaClass.simpleName}$name")
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }
}
