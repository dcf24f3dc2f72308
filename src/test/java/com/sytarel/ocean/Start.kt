package com.sytarel.ocean

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in Robolectric (`mvn -q test -Dtest=Start`) and prints what it loads and runs.
 * Robolectric has no web engine, so the finished page load is handed to the app's own client.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.webView)
        shadowOf(Looper.getMainLooper()).idle()
        println("Loaded: ${webView.lastLoadedUrl}")
        println("Script run: ${webView.lastEvaluatedJavascript}")
        webView.webViewClient.onPageFinished(activity.webView, webView.lastLoadedUrl)
        println("Script run on page finish: ${webView.lastEvaluatedJavascript}")
    }
}
