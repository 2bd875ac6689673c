package com.belmevik.magicadminpro.bridge

/** What the page can ask of the native side through MagicAdminJsBridge. */
interface NativeBridgeCallbacks {
    fun onAppStateChanged(isLoggedIn: Boolean, currentPage: String, isSidebarOpen: Boolean)
    fun onPrintCurrentPage(jobTitle: String)
    fun onPrintHtmlDocument(html: String, jobTitle: String)
    fun onSaveBase64File(base64Data: String, fileName: String, mimeType: String)
    fun onOpenExternalUrl(url: String)
    fun onShareText(text: String, subject: String)
    fun onShowToast(message: String)
    fun onShowNotification(title: String, body: String, highPriority: Boolean)
    fun onRequestChangePort()
    fun onJsDiagnostic(level: String, message: String)
}
