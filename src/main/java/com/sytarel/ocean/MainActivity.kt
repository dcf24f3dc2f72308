package com.sytarel.ocean

import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.android.gms.ads.MobileAds
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.round

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate; any read before that throws UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    private lateinit var nativeBridge: NativeBridge
    /**
     * Bound to the main looper so the telemetry runnable runs on the UI thread, where WebView
     * calls have to be made.
     */
    private val powerTelemetryHandler = Handler(Looper.getMainLooper())
    /**
     * Set true in onResume and false in onPause and onDestroy; the runnable checks it so the loop
     * stops even if a run is already queued.
     */
    private var isActivityResumed = false
    /**
     * Each run pushes one telemetry sample and then reposts itself 30 seconds later, so only the
     * resumed check and removeCallbacks end the chain.
     */
    private val powerTelemetryRunnable = object : Runnable {
        override fun run() {
            if (!isActivityResumed) return
            pushPowerTelemetry()
            powerTelemetryHandler.postDelayed(this, 30_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window flags and the cutout mode are set before the content view exists, so the first
        // layout already draws edge to edge.
        configureImmersiveFullScreen()

        webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.rgb(0, 17, 51))
            overScrollMode = WebView.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
        }
        setContentView(webView)
        // Returns the insets unchanged so the normal inset dispatch continues after the cutout
        // values are sent to the page.
        ViewCompat.setOnApplyWindowInsetsListener(webView) { _, insets ->
            pushDisplayCutoutInsets(insets)
            insets
        }

        MobileAds.initialize(this) {
            if (BuildConfig.DEBUG) Log.d("SytaRelAdMob", "Google Mobile Ads SDK initialized.")
        }

        // Setup NativeBridge and billing
        nativeBridge = NativeBridge(this, webView)
        // Billing is started before the page loads, so it is already set up by the time the page
        // can call the bridge.
        nativeBridge.initializeBilling()

        // Serves bundled assets from https://appassets.androidplatform.net/
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain("appassets.androidplatform.net")
            .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // Content comes only through the asset loader, so direct file and content URI access
            // is turned off.
            allowFileAccess = false
            allowContentAccess = false
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            // Appends a marker to the default user agent so requests and page scripts can tell the
            // Android host apart.
            userAgentString = "$userAgentString SytaRel-Android/1.0"
        }
        // Remote debugging of the WebView is on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        webView.addJavascriptInterface(nativeBridge, "h2opiaAndroid")

        // Second channel, added only where the WebView supports it; the allowed-origin set
        // restricts where the h2opiaAndroidSecure object is injected, and the lambda also drops
        // messages from subframes, from other origins and messages with null data.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                webView,
                "h2opiaAndroidSecure",
                setOf("https://appassets.androidplatform.net")
            ) { _, message, sourceOrigin, isMainFrame, _ ->
                if (!isMainFrame) return@addWebMessageListener
                // Compared as a whole string ignoring case, so an origin that carries an explicit
                // port does not match.
                if (!sourceOrigin.toString().equals("https://appassets.androidplatform.net", true)) return@addWebMessageListener
                nativeBridge.handleWebMessage(message.data ?: return@addWebMessageListener)
            }
        }

        webView.webViewClient = AssetWebViewClient(assetLoader, this)

        webView.webChromeClient = AppWebChromeClient()

        // Intercept system back button/gestures to close modals or the map view
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The callback is always enabled, so back never finishes the activity. The script
            // closes visible overlays first, then toggles an active map view, then still calls
            // closeAllModals if it exists; its return value is discarded.
            override fun handleOnBackPressed() {
                webView.evaluateJavascript(
                    "(function() { var hasOpenOverlay = Array.prototype.some.call(" +
                    "document.querySelectorAll('.modal-overlay, .dialog-panel, #fish-dialog'), function(el) {" +
                    " return el && el.style && el.style.display && el.style.display !== 'none';" +
                    " }); if (hasOpenOverlay && window.UISystem && typeof window.UISystem.closeAllModals === 'function') {" +
                    " window.UISystem.closeAllModals(); return true; } " +
                    "var mv = document.getElementById('map-view'); if (mv && mv.classList.contains('active') " +
                    "&& window.MapSystem && typeof window.MapSystem.toggle === 'function') { " +
                    "window.MapSystem.toggle(); return true; } " +
                    "if (window.UISystem && typeof window.UISystem.closeAllModals === 'function') { " +
                    "window.UISystem.closeAllModals(); return true; } return false; })()",
                    null
                )
            }
        })

        // Load the bundled app
        webView.loadUrl("https://appassets.androidplatform.net/index.html")
    }

    internal fun isTrustedAppOrigin(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            val parsed = Uri.parse(url)
            parsed.scheme.equals("https", ignoreCase = true) &&
                parsed.host.equals("appassets.androidplatform.net", ignoreCase = true) &&
                (parsed.port == -1 || parsed.port == 443)
        } catch (_: Exception) {
            false
        }
    }

    private fun pushDisplayCutoutInsets(insets: WindowInsetsCompat) {
        // Converts physical pixels to CSS pixels; density is kept at 1 or more so the values never
        // grow. For example a 96 px top inset at density 2.75 gives round(34.9) = 35.
        val density = resources.displayMetrics.density.coerceAtLeast(1f)
        val safeInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        val top = round(safeInsets.top / density).toInt().coerceAtLeast(0)
        val right = round(safeInsets.right / density).toInt().coerceAtLeast(0)
        val bottom = round(safeInsets.bottom / density).toInt().coerceAtLeast(0)
        val left = round(safeInsets.left / density).toInt().coerceAtLeast(0)
        val cutoutRectsJson = JSONArray()
        // Rectangle edges are floored on the left and top and ceiled on the right and bottom, so
        // rounding can only enlarge each cutout. At density 2 a left edge of 101 px gives 50 and a
        // right edge of 203 px gives 102.
        insets.displayCutout?.boundingRects?.forEach { rect ->
            val regionJson = JSONObject().apply {
                put("left", floor(rect.left / density).toInt())
                put("top", floor(rect.top / density).toInt())
                put("right", ceil(rect.right / density).toInt())
                put("bottom", ceil(rect.bottom / density).toInt())
            }
            cutoutRectsJson.put(regionJson)
        }
        // quote turns the model name into an escaped JS string literal, so quotes in it cannot
        // break the script.
        val deviceModel = JSONObject.quote("${Build.MANUFACTURER} ${Build.MODEL}".trim())
        // The boot globals are always set so page code that runs later can read them. When
        // applySafeAreaInsets exists it gets the values and the script stops; otherwise the script
        // writes --safe-* CSS variables on the root element and fires a resize event.
        val js = """
            (function() {
                var model = $deviceModel;
                var cutouts = $cutoutRectsJson;
                window.__SYTAREL_DEVICE_MODEL__ = model;
                window.__SYTAREL_CUTOUT_RECTS__ = cutouts;
                window.__SYTAREL_BOOT_SAFE_INSETS__ = { top: $top, right: $right, bottom: $bottom, left: $left, model: model, cutouts: cutouts };
                if (window.SytaRelPlatform && typeof window.SytaRelPlatform.applySafeAreaInsets === 'function') {
                    window.SytaRelPlatform.applySafeAreaInsets({ top: $top, right: $right, bottom: $bottom, left: $left, model: model, cutouts: cutouts });
                    return;
                }
                var root = document.documentElement;
                if (!root) return;
                root.setAttribute('data-device-model', model);
                root.style.setProperty('--safe-top', '${top}px');
                root.style.setProperty('--safe-right', '${right}px');
                root.style.setProperty('--safe-bottom', '${bottom}px');
                root.style.setProperty('--safe-left', '${left}px');
                window.dispatchEvent(new Event('resize'));
            })();
        """.trimIndent()
        // Posted to the view's queue so the script runs on the UI thread after the current inset
        // dispatch.
        webView.post { webView.evaluateJavascript(js, null) }
    }

    internal fun injectStartupBootstrapScript(view: WebView) {
        // Migration runs before any reads so the four values below come from the migrated store.
        SecurePrefs.ensureMigrated(this)
        val schoolId = SecurePrefs.getString(this, "sytarel_android_school_id", "").orEmpty()
        val appleId = SecurePrefs.getString(this, "sytarel_apple_id", "").orEmpty()
        val linkedFbId = SecurePrefs.getString(this, "sytarel_linked_fb_id", "").orEmpty()
        val sessionProof = SecurePrefs.getString(this, "sytarel_session_proof", "").orEmpty()
        // Each value is quoted into a JS string literal; an empty value becomes an empty JS
        // string, which the script's truthiness checks skip.
        val schoolIdJson = JSONObject.quote(schoolId)
        val appleIdJson = JSONObject.quote(appleId)
        val linkedFbIdJson = JSONObject.quote(linkedFbId)
        val sessionProofJson = JSONObject.quote(sessionProof)
        // Language tag in BCP 47 form, for example "en-US".
        val nativeLocale = JSONObject.quote(Locale.getDefault().toLanguageTag())
        val js = """
            (function() {
                window.isAndroidNativeApp = true;
                window.__SYTAREL_NATIVE_ANDROID__ = true;
                window.__SYTAREL_NATIVE_LOCALE__ = $nativeLocale;
                if (document.documentElement) {
                    document.documentElement.classList.add('ios-native-app', 'android-native-app');
                }
                try {
                    var nativeSchoolId = $schoolIdJson;
                    var nativeAppleId = $appleIdJson;
                    var nativeLinkedFbId = $linkedFbIdJson;
                    var nativeSessionProof = $sessionProofJson;
                    if (nativeAppleId && !localStorage.getItem('sytarel_apple_id')) {
                        localStorage.setItem('sytarel_apple_id', nativeAppleId);
                    }
                    if (nativeLinkedFbId && !localStorage.getItem('sytarel_linked_fb_id')) {
                        localStorage.setItem('sytarel_linked_fb_id', nativeLinkedFbId);
                    }
                    if (nativeSchoolId && !localStorage.getItem('sytarel_android_school_id')) {
                        localStorage.setItem('sytarel_android_school_id', nativeSchoolId);
                    }
                    if (nativeSessionProof) {
                        localStorage.setItem('sytarel_session_proof', nativeSessionProof);
                        if (nativeSchoolId) {
                            localStorage.setItem('sytarel_session_proof_' + nativeSchoolId, nativeSessionProof);
                        }
                    }
                } catch (e) {}
            })();
        """.trimIndent()
        // Inside the script the three IDs are written only when localStorage has no value for that
        // key, while the session proof always overwrites, and is also stored under a per-school
        // key when a school ID exists. Errors from localStorage are swallowed by the script's
        // catch.
        view.evaluateJavascript(js, null)
    }

    /**
     * Called from onCreate, onResume and on focus gain, because the hidden system bars can come
     * back after dialogs or app switches.
     */
    private fun configureImmersiveFullScreen() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Keeps the screen on while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // ALWAYS on API 30 and later, SHORT_EDGES on API 28 and 29; older versions keep the
            // default cutout mode.
            val cutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            } else {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            window.attributes.layoutInDisplayCutoutMode = cutoutMode
        }

        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Hidden bars appear briefly on an edge swipe and then hide again without another call.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) configureImmersiveFullScreen()
    }

    internal fun pushPowerTelemetry() {
        try {
            // With a null receiver this only returns the current sticky battery intent; nothing
            // stays registered.
            val batIntent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = batIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = batIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            // The fraction is rounded to three decimals, for example 57 of 100 gives 0.57; missing
            // data gives -1.0.
            val batteryLevel = if (level >= 0 && scale > 0) {
                round(level.toDouble() / scale.toDouble() * 1000.0) / 1000.0
            } else {
                -1.0
            }
            val status = batIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            val batteryState = when (status) {
                BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
                // Not charging is reported the same as discharging.
                BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "unplugged"
                BatteryManager.BATTERY_STATUS_FULL -> "full"
                else -> "unknown"
            }
            val rawTemp = batIntent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                ?: Int.MIN_VALUE
            // The extra is in tenths of a degree Celsius; only readings between -20 and 120 °C are
            // kept. For example 312 gives 31.2.
            val batteryTempC = if (rawTemp != Int.MIN_VALUE && rawTemp > -200 && rawTemp < 1200) {
                rawTemp / 10.0
            } else {
                null
            }
            // Millivolts, or 0 when the extra is absent, which later blocks the wattage
            // calculation.
            val voltageMv = batIntent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0
            val bm = getSystemService(BATTERY_SERVICE) as? BatteryManager
            // Tries the instantaneous current first and falls back to the average; MIN_VALUE and 0
            // count as unavailable, so currentMa can be null.
            val currentRawMicroA = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
                ?.takeIf { it != Int.MIN_VALUE && it != 0 }
                ?: bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE)
                    ?.takeIf { it != Int.MIN_VALUE && it != 0 }
            // Values above 10000 are treated as microamps, smaller ones as milliamps
            val currentMa = currentRawMicroA?.let {
                val v = abs(it.toDouble())
                // Sign is dropped first, so -450000 becomes 450.0 mA and 850 stays 850.0 mA.
                val ma = if (v > 10_000.0) v / 1000.0 else v
                round(ma * 10.0) / 10.0
            }
            val powerWatts = if (currentMa != null && voltageMv > 1000) {
                // mA times mV divided by one million gives watts; 450 mA at 4000 mV is 1.8 W.
                // Results outside 0.05 to 35 W are sent as null.
                val w = currentMa * voltageMv / 1_000_000.0
                if (w in 0.05..35.0) {
                    round(w * 100.0) / 100.0
                } else {
                    null
                }
            } else {
                null
            }
            val powerManager = getSystemService(POWER_SERVICE) as? PowerManager
            val osLowPower = powerManager?.isPowerSaveMode == true
            // Uses the system thermal status on API 29 and later; older versions estimate it from
            // battery temperature with thresholds at 37, 41 and 45 °C.
            val thermalState = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && powerManager != null) {
                when (powerManager.currentThermalStatus) {
                    PowerManager.THERMAL_STATUS_NONE, PowerManager.THERMAL_STATUS_LIGHT -> "nominal"
                    PowerManager.THERMAL_STATUS_MODERATE -> "fair"
                    PowerManager.THERMAL_STATUS_SEVERE -> "serious"
                    PowerManager.THERMAL_STATUS_CRITICAL, PowerManager.THERMAL_STATUS_EMERGENCY, PowerManager.THERMAL_STATUS_SHUTDOWN -> "critical"
                    else -> "nominal"
                }
            } else {
                when {
                    batteryTempC != null && batteryTempC >= 45.0 -> "critical"
                    batteryTempC != null && batteryTempC >= 41.0 -> "serious"
                    batteryTempC != null && batteryTempC >= 37.0 -> "fair"
                    else -> "nominal"
                }
            }
            val payload = JSONObject().apply {
                put("thermalState", thermalState)
                put("batteryLevel", batteryLevel)
                put("batteryState", batteryState)
                put("osLowPower", osLowPower)
                // Missing values are written as JSON null, so every key is always present in the
                // payload.
                put("batteryTempC", batteryTempC ?: JSONObject.NULL)
                put("powerWatts", powerWatts ?: JSONObject.NULL)
                put("currentMa", currentMa ?: JSONObject.NULL)
                put("ts", System.currentTimeMillis())
            }
            val js = """
                (function() {
                    var p = $payload;
                    window.__SYTAREL_POWER_TELEMETRY__ = p;
                    if (window.AnalyticsSystem && typeof window.AnalyticsSystem.onNativePowerTelemetry === 'function') {
                        window.AnalyticsSystem.onNativePowerTelemetry(p);
                    }
                })();
            """.trimIndent()
            // Posting keeps evaluateJavascript on the UI thread even when this method is called
            // from elsewhere.
            webView.post { webView.evaluateJavascript(js, null) }
        } catch (_: Exception) {
            // Best-effort telemetry; never crash the host app.
        }
    }

    override fun onResume() {
        super.onResume()
        isActivityResumed = true
        webView.onResume()
        configureImmersiveFullScreen()
        // Sends one sample at once; removing the callback before posting keeps repeated resumes
        // from starting a second loop.
        pushPowerTelemetry()
        powerTelemetryHandler.removeCallbacks(powerTelemetryRunnable)
        powerTelemetryHandler.postDelayed(powerTelemetryRunnable, 30_000L)
    }

    override fun onPause() {
        // The flag is cleared first so a run already in progress does not reschedule itself.
        isActivityResumed = false
        powerTelemetryHandler.removeCallbacks(powerTelemetryRunnable)
        webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        isActivityResumed = false
        powerTelemetryHandler.removeCallbacks(powerTelemetryRunnable)
        // Releases the bridge before the activity is torn down, after the telemetry loop has been
        // stopped.
        nativeBridge.destroy()
        super.onDestroy()
    }
}
