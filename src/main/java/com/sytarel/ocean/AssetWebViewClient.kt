/*
 * Decides where each request and navigation of the WebView goes: resources come from the asset
 * loader, links on the app's origin stay in the view, other web links go to an outside app, and a
 * finished page of that origin gets MainActivity's bootstrap. Both the navigation rule and the
 * bootstrap rest on MainActivity.isTrustedAppOrigin.
 */
package com.sytarel.ocean

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

/**
 * Serves every request through the asset loader, keeps navigation on the app's own origin and
 * runs the startup bootstrap once a page of that origin has loaded.
 */
class AssetWebViewClient(
    private val assetLoader: WebViewAssetLoader,
    private val activity: MainActivity
) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        assetLoader.shouldInterceptRequest(request.url)

    /**
     * Returning false lets the view load the URL itself. Returning true cancels the load, whether
     * or not an outside app took it, so a link whose scheme is neither http nor https is dropped.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (activity.isTrustedAppOrigin(url)) return false
        val scheme = request.url.scheme?.lowercase()
        if (scheme == "http" || scheme == "https") {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                Log.w("SytaRelWebView", "No app opens $url", e)
            }
        }
        return true
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        if (activity.isTrustedAppOrigin(url)) activity.injectStartupBootstrapScript(view)
    }
}
