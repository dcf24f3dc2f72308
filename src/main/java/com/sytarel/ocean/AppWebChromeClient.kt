package com.sytarel.ocean

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/**
 * Writes the page's console messages to the Android log, with their level, source and line.
 */
class AppWebChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        val text = "${consoleMessage.messageLevel()}: ${consoleMessage.message()} " +
            "(${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})"
        when (consoleMessage.messageLevel()) {
            ConsoleMessage.MessageLevel.ERROR -> Log.e("SytaRelWebConsole", text)
            ConsoleMessage.MessageLevel.WARNING -> Log.w("SytaRelWebConsole", text)
            else -> Log.d("SytaRelWebConsole", text)
        }
        return true
    }
}
