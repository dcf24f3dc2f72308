/*
 * Turns JSON messages from the page into native actions and answers with JSON by running a script
 * in the WebView. postMessage forwards to the public handleWebMessage on the UI thread, which
 * dispatches on the message's type field. A purchase goes from a product query to the billing
 * flow, then to onPurchasesUpdated and an acknowledgement, and each outcome ends in reportPurchase
 * and sendToPage. initializeBilling must run before any purchase can start, and after destroy
 * nothing further is handled or sent.
 */
package com.sytarel.ocean

import android.app.AlertDialog
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.EditText
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import org.json.JSONException
import org.json.JSONObject

/**
 * Receives the page's messages from both channels, keeps the identity values the page hands over,
 * shows the link-code and device dialogs and runs Play purchases. Every answer goes back to the
 * page through window.SytaRelPlatform.onNativeMessage.
 */
class NativeBridge(
    private val activity: MainActivity,
    private val webView: WebView
) : PurchasesUpdatedListener {
    /**
     * Null before initializeBilling and after destroy; purchase and launchPurchase then return at
     * once, and the page gets no purchaseResult.
     */
    private var billingClient: BillingClient? = null
    /**
     * Only the latest input dialog is kept, so a new dialog can close the previous one and destroy
     * can dismiss whichever one is showing.
     */
    private var openDialog: AlertDialog? = null
    /**
     * Set by destroy; after that no message is handled and nothing is sent to the page.
     */
    private var isDestroyed = false

    /**
     * Builds the client with this bridge as its purchase listener and opens the connection. The
     * setup result is only logged and nothing waits for it, so a purchase requested before or
     * without a working connection learns of it from the product query's response code.
     */
    fun initializeBilling() {
        billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d(TAG, "Billing setup finished: ${billingResult.responseCode} ${billingResult.debugMessage}")
            }

            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected.")
            }
        })
    }

    /**
     * The page's h2opiaAndroid channel; it is called on a WebView thread, so the message is
     * handled on the UI thread like those of the secure channel.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        // Moving the work to the UI thread is what lets the handler open dialogs and toasts.
        activity.runOnUiThread { handleWebMessage(message) }
    }

    fun handleWebMessage(message: String) {
        if (isDestroyed) return
        val json = try {
            JSONObject(message)
        } catch (e: JSONException) {
            Log.w(TAG, "Dropped a message that is not JSON.")
            return
        }
        // A message with no type field falls into the last branch. A purchase message without
        // productType is treated as a one-time product.
        when (json.optString("type")) {
            "storeIdentity" -> storeIdentity(json)
            "purchase" -> purchase(json.optString("productId"), json.optString("productType", BillingClient.ProductType.INAPP))
            "showLinkCodeDialog" -> showInputDialog(
                R.string.android_link_code_title, R.string.android_link_code_msg,
                R.string.android_link_code_hint, R.string.android_link_connect
            ) { code -> sendToPage(JSONObject().put("type", "linkCode").put("code", code)) }
            "showDeviceDialog" -> showInputDialog(
                R.string.android_device_title, R.string.android_device_msg,
                R.string.android_device_hint, R.string.common_continue
            ) { schoolId ->
                SecurePrefs.putString(activity, "sytarel_android_school_id", schoolId)
                // The school id is stored before it is sent, so it is kept even if the page has no
                // listener for the reply.
                sendToPage(JSONObject().put("type", "deviceId").put("schoolId", schoolId))
            }
            else -> Log.w(TAG, "Dropped a message of unknown type '${json.optString("type")}'.")
        }
    }

    private fun storeIdentity(json: JSONObject) {
        // Only keys in IDENTITY_KEYS whose value is a JSON string are kept; numbers, null and
        // other fields are ignored. For example,
        // {"sytarel_apple_id":"a","sytarel_session_proof":5,"x":"y"} stores only sytarel_apple_id.
        val stored = SecurePrefs.IDENTITY_KEYS.filter { json.opt(it) is String }
        stored.forEach { SecurePrefs.putString(activity, it, json.getString(it)) }
        // The reply lists the stored keys joined with commas, in IDENTITY_KEYS order.
        sendToPage(JSONObject().put("type", "identityStored").put("keys", stored.joinToString(",")))
    }

    private fun showInputDialog(titleRes: Int, messageRes: Int, hintRes: Int, positiveRes: Int, onValue: (String) -> Unit) {
        // Closing the previous dialog keeps at most one input dialog on screen.
        openDialog?.dismiss()
        val input = EditText(activity).apply {
            setHint(hintRes)
            isSingleLine = true
        }
        // onValue runs only from the positive button; Cancel or dismissing the dialog sends
        // nothing to the page.
        openDialog = AlertDialog.Builder(activity)
            .setTitle(titleRes)
            .setMessage(messageRes)
            .setView(input)
            .setPositiveButton(positiveRes) { _, _ ->
                // An empty entry is neither stored nor sent.
                val value = input.text.toString().trim()
                // The entry is trimmed first, so "  " counts as empty and " AB12 " is sent as
                // AB12.
                if (value.isNotEmpty()) onValue(value)
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun purchase(productId: String, productType: String) {
        // Without a client the request is dropped, and the page gets no answer.
        val client = billingClient ?: return
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(productType)
            .build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        // The query answers through a callback, which is handed to the UI thread, where
        // launchBillingFlow and the toasts of reportPurchase run.
        client.queryProductDetailsAsync(params) { billingResult, detailsList ->
            activity.runOnUiThread { launchPurchase(productId, productType, billingResult, detailsList) }
        }
    }

    /**
     * Each failed check reports one status and stops: a failed query gives "error", a product
     * missing from the list gives "unavailable", a subscription without an offer gives "noOffer",
     * and a refused launch gives "launchFailed". A successful launch reports nothing here; its
     * outcome arrives in onPurchasesUpdated.
     */
    private fun launchPurchase(productId: String, productType: String, billingResult: BillingResult, detailsList: List<ProductDetails>) {
        // The client is read again because destroy may have cleared it between the query and this
        // callback.
        val client = billingClient ?: return
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            reportPurchase(productId, "error", billingResult, R.string.billing_purchase_error)
            return
        }
        val details = detailsList.firstOrNull { it.productId == productId }
        if (details == null) {
            reportPurchase(productId, "unavailable", billingResult, R.string.billing_product_unavailable)
            return
        }
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        if (productType == BillingClient.ProductType.SUBS) {
            // The first offer of the subscription is the one bought.
            val offerToken = details.subscriptionOfferDetails?.firstOrNull()?.offerToken
            if (offerToken == null) {
                reportPurchase(productId, "noOffer", billingResult, R.string.billing_no_active_offer)
                return
            }
            productParams.setOfferToken(offerToken)
        }
        val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams.build())).build()
        val launchResult = client.launchBillingFlow(activity, flowParams)
        if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
            reportPurchase(productId, "launchFailed", launchResult, R.string.billing_launch_failed)
        }
    }

    /**
     * Cancellations and errors arrive here without a product, so their reports carry no product
     * id.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        activity.runOnUiThread {
            when (billingResult.responseCode) {
                // An OK result with a null purchase list reports nothing.
                BillingClient.BillingResponseCode.OK -> purchases.orEmpty().forEach { handlePurchase(it) }
                // A cancellation is reported to the page without a toast.
                BillingClient.BillingResponseCode.USER_CANCELED -> reportPurchase("", "cancelled", billingResult, null)
                else -> reportPurchase("", "error", billingResult, R.string.billing_purchase_error)
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // A purchase of several products reports them together; ["a","b"] becomes "a,b".
        val productId = purchase.products.joinToString(",")
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PENDING -> reportPurchase(productId, "pending", null, R.string.billing_pending_approval)
            Purchase.PurchaseState.PURCHASED -> {
                // An already acknowledged purchase is reported at once. Any other purchase is
                // acknowledged first and reported as purchased only if that succeeds.
                if (purchase.isAcknowledged) {
                    reportPurchase(productId, "purchased", null, null)
                    return
                }
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                billingClient?.acknowledgePurchase(params) { ackResult ->
                    activity.runOnUiThread {
                        if (ackResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            reportPurchase(productId, "purchased", ackResult, null)
                        } else {
                            reportPurchase(productId, "error", ackResult, R.string.billing_purchase_error)
                        }
                    }
                }
            }
            else -> reportPurchase(productId, "error", null, R.string.billing_purchase_error)
        }
    }

    /**
     * Shows the toast only when a message is given, then sends a purchaseResult. responseCode and
     * debugMessage are added only when a BillingResult exists, so the pending report and the
     * report for an unexpected state lack them.
     */
    private fun reportPurchase(productId: String, status: String, billingResult: BillingResult?, messageRes: Int?) {
        if (isDestroyed) return
        if (messageRes != null) Toast.makeText(activity, messageRes, Toast.LENGTH_LONG).show()
        val payload = JSONObject()
            .put("type", "purchaseResult")
            .put("productId", productId)
            .put("status", status)
        if (billingResult != null) {
            payload.put("responseCode", billingResult.responseCode).put("debugMessage", billingResult.debugMessage)
        }
        sendToPage(payload)
    }

    /**
     * JSON.parse in the script turns the quoted string back into the object. onNativeMessage is
     * called only if the page has defined it, so messages sent before then are lost.
     */
    private fun sendToPage(payload: JSONObject) {
        if (isDestroyed) return
        // The payload travels as one quoted JSON string, so no value can break the script.
        val message = JSONObject.quote(payload.toString())
        val js = """
            (function() {
                if (window.SytaRelPlatform && typeof window.SytaRelPlatform.onNativeMessage === 'function') {
                    window.SytaRelPlatform.onNativeMessage(JSON.parse($message));
                }
            })();
        """.trimIndent()
        // Posting to the view runs the script on its thread, whatever thread sendToPage was called
        // from.
        webView.post { webView.evaluateJavascript(js, null) }
    }

    /**
     * The flag is set first, so billing callbacks and UI-thread tasks already queued find it and
     * return without touching the page.
     */
    fun destroy() {
        isDestroyed = true
        openDialog?.dismiss()
        openDialog = null
        billingClient?.endConnection()
        billingClient = null
    }

    private companion object {
        const val TAG = "SytaRelBridge"
    }
}
