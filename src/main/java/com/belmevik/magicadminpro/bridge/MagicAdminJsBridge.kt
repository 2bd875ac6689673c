/*
 * Exposes a set of methods to JavaScript running in a WebView, and forwards each call to the
 * NativeBridgeCallbacks it was built with. Before forwarding, each method turns nullable
 * JavaScript strings into non-null Kotlin values. Calls whose main payload is null or blank are
 * dropped without reaching the callbacks. Missing or blank titles fall back to the app display
 * name.
 */
package com.belmevik.magicadminpro.bridge

import android.webkit.JavascriptInterface
import com.belmevik.magicadminpro.BuildConfig

class MagicAdminJsBridge(
    private val callbacks: NativeBridgeCallbacks
) {

    @JavascriptInterface
    fun notifyState(isLoggedIn: Boolean, currentPage: String?, isSidebarOpen: Boolean) {
        callbacks.onAppStateChanged(
            isLoggedIn = isLoggedIn,
            currentPage = currentPage.orEmpty(),
            isSidebarOpen = isSidebarOpen
        )
    }

    @JavascriptInterface
    fun printCurrentPage(jobTitle: String?) {
        // A null or blank job title falls back to the app display name.
        callbacks.onPrintCurrentPage(jobTitle?.takeIf { it.isNotBlank() } ?: BuildConfig.APP_DISPLAY_NAME)
    }

    @JavascriptInterface
    fun printHtmlDocument(html: String?, jobTitle: String?) {
        // An empty document is dropped before the callback, so nothing is printed and the page
        // receives no result either way.
        if (html.isNullOrBlank()) return
        callbacks.onPrintHtmlDocument(html, jobTitle?.takeIf { it.isNotBlank() } ?: BuildConfig.APP_DISPLAY_NAME)
    }

    @JavascriptInterface
    fun saveBase64File(base64Data: String?, fileName: String?, mimeType: String?) {
        // Only the data is required; a missing file name or MIME type reaches the callback as an
        // empty string, never null, so the callback must supply its own defaults.
        if (base64Data.isNullOrBlank()) return
        callbacks.onSaveBase64File(
            base64Data = base64Data,
            fileName = fileName.orEmpty(),
            mimeType = mimeType.orEmpty()
        )
    }

    @JavascriptInterface
    fun openExternalUrl(url: String?) {
        if (url.isNullOrBlank()) return
        callbacks.onOpenExternalUrl(url)
    }

    @JavascriptInterface
    fun shareText(text: String?, subject: String?) {
        if (text.isNullOrBlank()) return
        // Unlike the titles in the other methods, only a null subject is replaced here; a blank
        // subject is passed on unchanged.
        callbacks.onShareText(
            text = text,
            subject = subject ?: BuildConfig.APP_DISPLAY_NAME
        )
    }

    @JavascriptInterface
    fun showToast(message: String?) {
        if (message.isNullOrBlank()) return
        callbacks.onShowToast(message)
    }

    @JavascriptInterface
    fun showNotification(title: String?, body: String?, highPriority: Boolean) {
        // The body is the only required value; a null or blank title takes the display name.
        if (body.isNullOrBlank()) return
        callbacks.onShowNotification(
            title = title?.takeIf { it.isNotBlank() } ?: BuildConfig.APP_DISPLAY_NAME,
            body = body,
            highPriority = highPriority
        )
    }

    @JavascriptInterface
    fun openPortSettings() {
        callbacks.onRequestChangePort()
    }

    @JavascriptInterface
    fun reportDiagnostic(level: String?, message: String?) {
        if (message.isNullOrBlank()) return
        // A null level becomes "INFO", but a blank level is forwarded as is.
        callbacks.onJsDiagnostic(level ?: "INFO", message)
    }
}
