package com.belmevik.magicadminpro

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.*
import android.print.*
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.*
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belmevik.magicadminpro.bridge.MagicAdminJsBridge
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/** The WebView engine's part in printing: Robolectric's WebView gives no print adapter. */
@Implements(WebView::class)
class PrintingWebView : ShadowWebView() {
    @Implementation
    protected fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?,
                              callback: LayoutResultCallback?, extras: Bundle?) = Unit
        override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor?,
                             cancel: CancellationSignal?, callback: WriteResultCallback?) = Unit
    }
}

/** The jobs that start at MainActivity; the test plays only the WebView engine and Android. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintingWebView::class])
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private val web get() = activity.findViewById<WebView>(R.id.webView)
    private val bridge get() = shadowOf(web).getJavascriptInterface("MagicAdminBridge") as MagicAdminJsBridge
    private val lastJs get() = shadowOf(web).lastEvaluatedJavascript

    // A loopback address with nothing listening: the automatic update check fails silently.
    private fun launch(port: String? = "127.0.0.1:9") {
        if (port != null) {
            app.getSharedPreferences("magic_radius_connection_prefs", 0).edit()
                .putString("manual_connection_port", port).commit()
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun click(id: Int, root: View = activity.window.decorView) = root.findViewById<View>(id).performClick()
    private fun idle() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    private fun finishPage(url: String = "http://127.0.0.1:9/?app_mode=admin") =
        shadowOf(web).webViewClient.onPageFinished(web, url).also { idle() }
    private fun answerJs(value: String) = shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(value)
    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun openSheet(): View {
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_more
        return (dialog() as BottomSheetDialog).findViewById<View>(R.id.btnNativePrint)!!.rootView
    }
    private fun capturePrints(): MutableList<String> {
        val jobs = mutableListOf<String>()
        // Android's print service, played: it records the job names it is handed.
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPrintManager::class.java)) { _, method, args ->
            if (method.name == "print") jobs += args[0] as String
            null
        } as IPrintManager
        Shadow.extract<ShadowContextImpl>(activity.baseContext)
            .setSystemService(Context.PRINT_SERVICE, PrintManager(activity, service, 0, 0))
        return jobs
    }
    private fun request(url: String) = object : android.webkit.WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startShowsPortSetupOnFirstRunAndConnectsWithSavedPort() {
        launch(port = null)
        assertTrue(shown(R.id.portSetupOverlay))
        assertFalse(shown(R.id.btnCancelPortSetup))
        assertNull(shadowOf(web).lastLoadedUrl)

        launch("122")
        assertTrue(shown(R.id.splashOverlay))
        assertTrue(activity.findViewById<TextView>(R.id.splashServerLabel).text.contains("122"))
        assertEquals("https://tun.tunnelhost.example:122/?app_mode=admin", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun portSetupValidatesSavesAndClearsSessionOnChange() {
        launch(port = null)
        val input = activity.findViewById<EditText>(R.id.inputConnectionPort)
        input.setText("70000")
        click(R.id.btnSaveConnectionPort)
        assertTrue(shown(R.id.portSetupErrorText))
        assertNull(shadowOf(web).lastLoadedUrl)

        input.setText("١٢٢")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("https://tun.tunnelhost.example:122/?app_mode=admin", shadowOf(web).lastLoadedUrl)
        assertFalse(shadowOf(web).wasClearHistoryCalled())

        click(R.id.floatingQuickPill)
        assertTrue(shown(R.id.btnCancelPortSetup))
        input.setText("127.0.0.1:8080")
        click(R.id.btnSaveConnectionPort)
        assertEquals("http://127.0.0.1:8080/?app_mode=admin", shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).wasClearCacheCalled() && shadowOf(web).wasClearHistoryCalled())

        click(R.id.floatingQuickPill)
        click(R.id.btnCancelPortSetup)
        assertFalse(shown(R.id.portSetupOverlay))
    }

    @Test
    fun pageLoadHidesSplashAsksPermissionAndInjectsOnActiveOriginOnly() {
        launch()
        shadowOf(web).webViewClient.onPageStarted(web, "http://127.0.0.1:9/", null)
        assertTrue(shown(R.id.topProgressBar))
        finishPage()
        assertFalse(shown(R.id.topProgressBar))
        assertFalse(shown(R.id.splashOverlay))
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertTrue(lastJs.contains("__magicHandleBack"))

        web.evaluateJavascript("1", null)
        finishPage("https://elsewhere.example/")
        assertEquals("1", lastJs)
    }

    @Test
    fun connectionErrorShowsOfflineScreenWithRetryAndSslIsRefused() {
        launch("122")
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED at https://tun.tunnelhost.example:122/"
        }
        shadowOf(web).webViewClient.onReceivedError(web, request("https://tun.tunnelhost.example:122/"), error)
        assertTrue(shown(R.id.offlineOverlay))
        assertTrue(activity.findViewById<TextView>(R.id.offlineHostBadge).text.contains("122"))
        val details = activity.findViewById<TextView>(R.id.offlineDetails).text.toString()
        assertTrue(details.contains("ERR_NAME_NOT_RESOLVED at [السيرفر]") && !details.contains("tunnelhost"))

        click(R.id.btnRetryConnection)
        assertFalse(shown(R.id.offlineOverlay))
        assertTrue(shown(R.id.splashOverlay))
        click(R.id.btnChangePortFromOffline)
        assertTrue(shown(R.id.portSetupOverlay))

        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        shadowOf(web).webViewClient.onReceivedSslError(web, handler, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, "https://x/"))
        assertTrue(cancelled)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("تحذير أمان"))
    }

    @Test
    fun linksStayInsideOrOpenExternally() {
        launch("122")
        fun open(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(url))
        assertFalse(open("https://tun.tunnelhost.example:122/customers"))
        assertTrue(open("https://example.org/help"))
        assertEquals("https://example.org/help", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(open("mailto:admin@example.org"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertTrue(open("intent://scan"))
        assertTrue(open("http://tun.tunnelhost.example:122/"))
        assertEquals("http", shadowOf(activity).nextStartedActivity.data!!.scheme)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun pageStateShowsBottomBarAndTabsCallNavigateTo() {
        launch()
        finishPage()
        val pill = activity.findViewById<TextView>(R.id.floatingQuickPill)
        assertTrue(shown(R.id.floatingQuickPill) && pill.text.contains("127.0.0.1:9"))
        val before = lastJs
        bridge.notifyState(true, "customers-online", false)
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNav)
        assertTrue(shown(R.id.bottomNav))
        assertFalse(shown(R.id.floatingQuickPill))
        assertEquals(R.id.nav_online, nav.selectedItemId)
        assertEquals(before, lastJs)

        nav.selectedItemId = R.id.nav_cards
        assertEquals("if (typeof window.navigateTo === 'function') { window.navigateTo('card-users-page'); }", lastJs)
        nav.selectedItemId = R.id.nav_more
        assertTrue(dialog() is BottomSheetDialog && dialog().isShowing)

        bridge.notifyState(false, "", false)
        assertFalse(shown(R.id.bottomNav))
        click(R.id.floatingQuickPill)
        assertTrue(shown(R.id.portSetupOverlay))
    }

    @Test
    fun moreToolsSheetNavigatesTogglesAndKeepsDesktopMode() {
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15; wv) AppleWebKit/537.36 Version/4.0 Chrome/130.0.6723.2 Mobile")
        launch()
        assertEquals("Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 Chrome/130.0.6723.2 Mobile MagicAdminProApp/1.3",
            web.settings.userAgentString)
        click(R.id.chipNas, openSheet())
        assertTrue(lastJs.contains("window.navigateTo('nas-page');"))
        click(R.id.btnOpenFullSidebar, openSheet())
        assertTrue(lastJs.contains("window.toggleSidebar()"))
        click(R.id.btnNativeReload, openSheet())
        assertEquals(1, shadowOf(web).reloadInvocations)
        click(R.id.switchDesktopMode, openSheet())
        assertTrue(web.settings.userAgentString.contains("Windows NT") && web.settings.loadWithOverviewMode)
        assertEquals(2, shadowOf(web).reloadInvocations)
        val prints = capturePrints()
        click(R.id.btnNativePrint, openSheet())
        assertEquals(listOf(web.title), prints)
        click(R.id.btnAdminChangePort, openSheet())
        assertTrue(shown(R.id.portSetupOverlay) && shown(R.id.btnCancelPortSetup))

        launch()
        assertTrue(web.settings.userAgentString.contains("Windows NT"))
    }

    @Test
    fun diagnosticsShowLastLinesAndCopyTheReport() {
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; wv) Chrome/130.0.6723.2 Mobile")
        launch()
        repeat(45) { bridge.reportDiagnostic("ERROR", "failure $it at http://127.0.0.1:9/api") }
        shadowOf(web).webViewClient.onReceivedHttpError(web, request("http://127.0.0.1:9/api/v1/cards"),
            WebResourceResponse("text/plain", "utf-8", 502, "Bad Gateway", null, null))
        click(R.id.btnNativeDiagnostics, openSheet())
        answerJs("{\"w\":360}")
        val message = (dialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message.contains("130.0.6723.2") && message.contains("{\"w\":360}") && message.contains("(40)"))
        assertTrue(message.contains("HTTP 502: /api/v1/cards") && message.contains("failure 44 at [السيرفر]"))
        assertFalse(message.contains("failure 33 "))

        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals(message, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun backClosesSetupOrAsksThePageThenExitsOnSecondPressAtRoot() {
        launch(port = null)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        launch()
        finishPage()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(lastJs.contains("window.__magicHandleBack()"))
        answerJs("\"NAVIGATED\"")
        assertNull(ShadowToast.getTextOfLatestToast())
        activity.onBackPressedDispatcher.onBackPressed()
        answerJs("\"AT_ROOT\"")
        assertEquals(activity.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        answerJs("\"AT_ROOT\"")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageDialogsAnswerThePage() {
        launch()
        val chrome = shadowOf(web).webChromeClient
        var answer: Boolean? = null
        val receiver = JsResult.ResultReceiver { answer = it.result }
        chrome.onJsConfirm(web, "", "Delete card at http://127.0.0.1:9/x from 10.1.2.3:80?", JsResult(receiver))
        var shown = dialog() as AlertDialog
        assertEquals("Delete card at [السيرفر] from [السيرفر]?",
            shown.findViewById<TextView>(android.R.id.message)!!.text.toString())
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(true, answer)
        val declined = JsResult(receiver)
        chrome.onJsConfirm(web, "", "Sure?", declined)
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(shadowOf(declined).wasCancelled())

        val prompt = JsPromptResult(receiver)
        chrome.onJsPrompt(web, "", "Name?", "", prompt)
        shown = dialog() as AlertDialog
        findEditText(shown.window!!.decorView)!!.setText("Ali")
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Ali", prompt.stringResult)
    }

    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun fileUploadOpensPickerAndReturnsPickedFiles() {
        launch()
        fun params(multiple: Boolean, vararg types: String) = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
            override fun getAcceptTypes() = arrayOf(*types)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        var picked: Array<Uri>? = emptyArray()
        shadowOf(web).webChromeClient.onShowFileChooser(web, { picked = it }, params(true, "image/png", "image/jpeg"))
        var started = shadowOf(activity).nextStartedActivityForResult.intent
        var content = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/*", content.type)
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val file = Uri.parse("content://media/picked/1")
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), picked?.toList())

        shadowOf(web).webChromeClient.onShowFileChooser(web, { picked = it }, params(false, "image/png", ".pdf"))
        started = shadowOf(activity).nextStartedActivityForResult.intent
        content = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("*/*", content.type)
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }

    @Test
    fun bridgeCallsReachAndroid() {
        launch()
        bridge.showToast("Saved on 10.0.0.7:8080")
        assertEquals("Saved on [السيرفر]", ShadowToast.getTextOfLatestToast())
        bridge.shareText("Card 1234", null)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Card 1234", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        bridge.openExternalUrl("https://example.org/")
        assertEquals("https://example.org/", shadowOf(activity).nextStartedActivity.dataString)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        bridge.showNotification("", "New ticket", true)
        val posted = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        assertEquals("magic_radius_important_alerts", posted.channelId)
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)

        val prints = capturePrints()
        bridge.printCurrentPage("Invoice 7")
        bridge.printHtmlDocument("<p>Invoice</p>", " ")
        val printView = MainActivity::class.java.getDeclaredField("offscreenPrintWebView")
            .apply { isAccessible = true }.get(activity) as WebView
        assertEquals("<p>Invoice</p>", shadowOf(printView).lastLoadDataWithBaseURL.data)
        assertEquals("http://127.0.0.1:9/", shadowOf(printView).lastLoadDataWithBaseURL.baseUrl)
        shadowOf(printView).webViewClient.onPageFinished(printView, "http://127.0.0.1:9/")
        assertEquals(listOf("Invoice 7", "Magic Admin Pro"), prints)

        val saved = java.io.ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(
            android.content.ContentUris.withAppendedId(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved)
        bridge.saveBase64File("aGVsbG8=", "note.txt", "text/plain")
        val snackbar = com.google.android.material.R.id.snackbar_text
        for (wait in 1..100) if (activity.findViewById<View>(snackbar) == null) Thread.sleep(50).also { idle() }
        assertEquals("note.txt", activity.findViewById<TextView>(snackbar).text.toString())
        assertEquals("hello", saved.toString())

        bridge.openPortSettings()
        assertTrue(shown(R.id.portSetupOverlay) && shown(R.id.btnCancelPortSetup))
    }

    @Test
    fun bridgeIgnoresBlankArgumentsAndCallsFromOffOriginPages() {
        launch()
        bridge.showToast(" ")
        bridge.openExternalUrl("")
        bridge.shareText(null, "subject")
        bridge.saveBase64File("", "a.txt", "text/plain")
        bridge.printHtmlDocument(" ", "title")
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        web.loadUrl("https://elsewhere.example/")
        bridge.openPortSettings()
        bridge.notifyState(true, "dashboard-page", false)
        bridge.printHtmlDocument("<p>x</p>", "t")
        assertFalse(shown(R.id.portSetupOverlay))
        assertFalse(shown(R.id.bottomNav))
        assertNull(MainActivity::class.java.getDeclaredField("offscreenPrintWebView").apply { isAccessible = true }.get(activity))
    }

    @Test
    fun userToolsSheetOpensAndRunsItsActions() {
        launch()
        MainActivity::class.java.getDeclaredMethod("showUserToolsBottomSheet").apply { isAccessible = true }.invoke(activity)
        val sheet = dialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        assertTrue(sheet.findViewById<TextView>(R.id.userSheetPortBadge)!!.text.contains("127.0.0.1:9"))
        sheet.findViewById<View>(R.id.btnUserQuickSpeedTest)!!.performClick()
        assertTrue(lastJs.contains("runMagicLocalSpeedTest"))
        assertFalse(sheet.isShowing)
    }

    @Test
    fun pauseAndDestroyReleaseTheWebViewsAndWorker() {
        launch()
        RuntimeEnvironment.setQualifiers("+land")
        assertSame(activity, controller.configurationChange().get())
        controller.pause()
        assertTrue(shadowOf(web).wasOnPauseCalled())
        val worker = MainActivity::class.java.getDeclaredField("ioExecutor").apply { isAccessible = true }.get(activity) as ExecutorService
        controller.stop().destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
        assertTrue(worker.isShutdown)
    }
}
