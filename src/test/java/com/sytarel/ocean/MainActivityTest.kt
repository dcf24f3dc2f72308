/*
 * Drives a MainActivity built by Robolectric through launch, insets, page loads, page messages,
 * dialogs, purchases, back presses and teardown. Each test then checks the scripts sent to the
 * WebView, the logs, the toasts and the stored preferences. Robolectric runs no page, so the tests
 * read the shadow's last loaded URL and last evaluated script and call the installed clients
 * directly. They idle the main looper so that posted work, including every sendToPage, has run
 * before they look.
 */
package com.sytarel.ocean

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebResourceRequest
import android.widget.EditText
import androidx.core.graphics.Insets
import androidx.core.view.DisplayCutoutCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each test gets a fresh activity that has already been created, started and resumed, so the
     * bridge, the clients and the first load are in place.
     */
    private val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = shadowOf(activity.webView)

    /**
     * The main looper is idled first because the bridge posts each script to the view rather than
     * running it at once.
     */
    private fun lastScript(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return webView.lastEvaluatedJavascript
    }

    /**
     * Evaluates a known script so a test can tell whether anything else ran after it: if the last
     * script is still "mark", nothing has been sent since.
     */
    private fun mark(): String {
        activity.webView.evaluateJavascript("mark", null)
        return "mark"
    }

    /**
     * A minimal request for calling client methods directly; the code under test reads only its
     * URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Goes through the JavascriptInterface as the page would, then idles the main looper so both
     * the runOnUiThread hop and the posted script have run.
     */
    private fun pageSends(message: String) {
        (webView.getJavascriptInterface("h2opiaAndroid") as NativeBridge).postMessage(message)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Clicking the positive button runs the dialog's onValue callback with the text entered here.
     */
    private fun enterInLatestDialog(text: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun launchLoadsBundledIndexServedByAssetLoader() {
        assertEquals("https://appassets.androidplatform.net/index.html", webView.lastLoadedUrl)
        val client = webView.webViewClient
        val page = client.shouldInterceptRequest(activity.webView, request(webView.lastLoadedUrl))
        assertTrue(page!!.data.reader().readText().contains("h2opiaAndroid"))
        // A path with no bundled file still gets a response object, but its data is null.
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://appassets.androidplatform.net/missing.html"))!!.data)
    }

    @Test
    fun cutoutInsetsReachThePage() {
        // A 96 px cutout at the top with one bounding rect; the page should receive 96px as
        // --safe-top and the rect as JSON.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 96, 0, 0))
            .setDisplayCutout(DisplayCutoutCompat(Rect(0, 96, 0, 0), listOf(Rect(101, 0, 203, 96))))
            .build()
        activity.webView.dispatchApplyWindowInsets(insets.toWindowInsets())
        val script = lastScript()
        assertTrue(script.contains("--safe-top', '96px'"))
        assertTrue(script.contains("{\"left\":101,\"top\":0,\"right\":203,\"bottom\":96}"))
    }

    @Test
    fun bootstrapHandsBackMigratedIdentityAndEmptyStrings() {
        // The value is placed in the default preferences, with a quote inside it to check
        // escaping. The page-finish bootstrap moves it to SecurePrefs, emits it as "apple\"1" and
        // removes it from the default preferences, while missing keys come back as empty strings.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("sytarel_apple_id", "apple\"1").commit()
        webView.webViewClient.onPageFinished(activity.webView, webView.lastLoadedUrl)
        val script = lastScript()
        assertTrue(script.contains("var nativeAppleId = \"apple\\\"1\";"))
        assertTrue(script.contains("var nativeSchoolId = \"\";"))
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("sytarel_apple_id"))
        // An untrusted page gets no bootstrap.
        webView.webViewClient.onPageFinished(activity.webView, "https://example.com/")
        // mark() is evaluated after the untrusted finish, so equality shows that the finish ran no
        // script.
        assertEquals(mark(), lastScript())
    }

    @Test
    fun storedIdentityReturnsAfterNextStart() {
        // The identity is stored through one activity and read by a new one, so the value survives
        // across instances through SecurePrefs.
        pageSends("""{"type":"storeIdentity","sytarel_session_proof":"proof-7"}""")
        assertTrue(lastScript().contains("identityStored"))
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(next.webView).webViewClient.onPageFinished(next.webView, "https://appassets.androidplatform.net/index.html")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(next.webView).lastEvaluatedJavascript.contains("var nativeSessionProof = \"proof-7\";"))
    }

    @Test
    fun powerTelemetryRepeatsWhileResumedOnly() {
        mark()
        // Thirty seconds of looper time must include at least one telemetry script. After the
        // pause, ninety seconds must pass with nothing evaluated after the mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(webView.lastEvaluatedJavascript.contains("window.__SYTAREL_POWER_TELEMETRY__ = p;"))
        controller.pause()
        mark()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
        assertEquals("mark", webView.lastEvaluatedJavascript)
    }

    @Test
    fun backClosesOverlaysAndNeverFinishes() {
        // The back press must close the page's modals and leave the activity running.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(lastScript().contains("window.UISystem.closeAllModals()"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun trustedLinksStayOthersOpenOutside() {
        val client = webView.webViewClient
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://appassets.androidplatform.net/b.html")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // The same host on port 8443 is another origin, so the link goes out as an ACTION_VIEW
        // intent for that exact URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://appassets.androidplatform.net:8443/")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://appassets.androidplatform.net:8443/", opened.dataString)
    }

    @Test
    fun badOrUnknownMessagesAreDropped() {
        mark()
        // Neither the non-JSON text nor the unknown type may produce a script, and the unknown
        // type must appear in the bridge's log.
        pageSends("not json")
        pageSends("""{"type":"teleport"}""")
        assertEquals("mark", lastScript())
        assertTrue(ShadowLog.getLogsForTag("SytaRelBridge").any { it.msg.contains("teleport") })
    }

    @Test
    fun purchaseWithoutPlayStoreReportsTheLibraryError() {
        pageSends("""{"type":"purchase","productId":"pearls","productType":"inapp"}""")
        var script = ""
        // The billing library answers on its own threads, so the loop polls the main looper up to
        // 100 times, 100 ms apart (about 10 s), until a purchaseResult script appears.
        for (i in 0 until 100) {
            script = lastScript()
            if (script.contains("purchaseResult")) break
            Thread.sleep(100)
        }
        // The status is matched in its escaped form because the payload sits in the script as a
        // JSON-quoted string.
        assertTrue(script, script.contains("\\\"status\\\":\\\"error\\\""))
        assertFalse(script.contains("purchased"))
        assertEquals(activity.getString(R.string.billing_purchase_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linkCodeDialogSendsOnlyAnEnteredCode() {
        pageSends("""{"type":"showLinkCodeDialog"}""")
        assertEquals(activity.getString(R.string.android_link_code_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        mark()
        // An entry of spaces alone must send nothing, leaving "mark" as the last script.
        enterInLatestDialog("  ")
        assertEquals("mark", lastScript())
        pageSends("""{"type":"showLinkCodeDialog"}""")
        enterInLatestDialog("AB12")
        assertTrue(lastScript().contains("\\\"code\\\":\\\"AB12\\\""))
    }

    @Test
    fun deviceDialogStoresAndSendsSchoolId() {
        pageSends("""{"type":"showDeviceDialog"}""")
        assertEquals(activity.getString(R.string.android_device_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        enterInLatestDialog("school-9")
        assertTrue(lastScript().contains("\\\"schoolId\\\":\\\"school-9\\\""))
        // The school id must be both sent to the page and kept in SecurePrefs.
        assertEquals("school-9", SecurePrefs.getString(activity, "sytarel_android_school_id", ""))
    }

    @Test
    fun adsStartUpCallsTheListener() {
        assertTrue(ShadowLog.getLogsForTag("SytaRelAdMob").any { it.msg.contains("initialized") })
    }

    @Test
    fun consoleMessagesReachTheLog() {
        // An ERROR message must go to Log.e with its source and line appended, as in "boom
        // (index.html:7)".
        webView.webChromeClient.onConsoleMessage(ConsoleMessage("boom", "index.html", 7, ConsoleMessage.MessageLevel.ERROR))
        val entry = ShadowLog.getLogsForTag("SytaRelWebConsole").single()
        assertEquals(Log.ERROR, entry.type)
        assertTrue(entry.msg.contains("boom (index.html:7)"))
    }

    @Test
    fun destroyDismissesDialogAndSendsNothingMore() {
        pageSends("""{"type":"showDeviceDialog"}""")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // A full teardown must dismiss the open dialog, and the later storeIdentity message must
        // not reach the page, so "mark" stays the last script.
        controller.pause().stop().destroy()
        assertFalse(dialog.isShowing)
        mark()
        pageSends("""{"type":"storeIdentity","sytarel_apple_id":"late"}""")
        assertEquals("mark", lastScript())
    }
}
