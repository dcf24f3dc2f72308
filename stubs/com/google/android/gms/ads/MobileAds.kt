/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It holds only what
 * MainActivity calls: initialize(context, listener) reports start-up as complete to the listener.
 * It loads and shows no ads.
 */
package com.google.android.gms.ads

import android.content.Context

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}

class InitializationStatus

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete(InitializationStatus())
    }
}
