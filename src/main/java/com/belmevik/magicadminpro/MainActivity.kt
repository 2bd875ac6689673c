/*
 * Hosts a web admin panel in a WebView whose origin comes from a locally saved port or tunnel
 * code, and wraps it in native overlays for port setup, splash, offline errors and a biometric
 * lock. onCreate builds the helper managers and wires the WebView clients, overlays and back
 * handling. It then shows the lock, connects with the saved port, or opens port setup. Page-load
 * events drive overlay visibility and inject the bridge script, while bridge callbacks arrive
 * through NativeBridgeCallbacks and most of them hop to the UI thread and check the active origin
 * before acting. Downloads and base64 saves run on one background executor and report back with a
 * snackbar or toast. Shared state (login flag, current page, a bounded diagnostic log) feeds the
 * floating pill, the bottom navigation and the diagnostics dialog.
 */
package com.belmevik.magicadminpro

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.snackbar.Snackbar
import com.belmevik.magicadminpro.bridge.MagicAdminJsBridge
import com.belmevik.magicadminpro.bridge.NativeBridgeCallbacks
import com.belmevik.magicadminpro.bridge.WebInjectionScript
import com.belmevik.magicadminpro.config.PortConfigManager
import com.belmevik.magicadminpro.databinding.ActivityMainBinding
import com.belmevik.magicadminpro.downloads.NativeFileHandler
import com.belmevik.magicadminpro.downloads.SavedFileResult
import com.belmevik.magicadminpro.notifications.NativeNotificationHelper
import com.belmevik.magicadminpro.security.BiometricLockManager
import com.belmevik.magicadminpro.updates.AppUpdateManager

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Native shell around the web admin panel. The user-selected port/tunnel code is stored
 * locally and determines the WebView origin.
 */
class MainActivity : AppCompatActivity(), NativeBridgeCallbacks {

    /**
     * Holds the preference file and key for the desktop viewport toggle, plus the scheme set that
     * both shouldOverrideUrlLoading and openExternalUri consult before handing a non-web URI to
     * another app.
     */
    companion object {
        private const val PREFS_NAME = "magic_admin_pro_ui_prefs"
        private const val KEY_DESKTOP_MODE = "desktop_viewport_mode"

        // Non-web schemes that are handed to external apps.
        private val ALLOWED_EXTERNAL_SCHEMES = setOf("", "mailto", "whatsapp", "", "sms")
    }

    /**
     * Assigned in onCreate before any setup method runs; every view callback below reads it, so no
     * listener may be wired before inflation.
     */
    private lateinit var binding: ActivityMainBinding
    internal lateinit var biometricManager: BiometricLockManager
    private lateinit var portConfig: PortConfigManager
    private lateinit var notificationHelper: NativeNotificationHelper
    private lateinit var updateManager: AppUpdateManager
    /**
     * Opened lazily on first read, which happens inside setupWebView through applyViewportMode.
     */
    private val prefs by lazy { getSharedPreferences(PREFS_NAME, MODE_PRIVATE) }
    /**
     * One thread, so downloads, base64 saves and update checks (the executor is also passed to
     * AppUpdateManager) run one at a time in submission order; onDestroy shuts it down.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()

    /**
     * Pending WebView file-chooser callback; WebView expects exactly one onReceiveValue per
     * callback, so every path that drops it first answers it, with null when nothing was picked.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Kept in a field so the offscreen print view stays referenced until printing; it is destroyed
     * on the next HTML print or in onDestroy.
     */
    private var offscreenPrintWebView: WebView? = null
    /**
     * Elapsed-realtime timestamp of the last back press that reached the page root, used for the
     * two-press exit window of 2000 ms.
     */
    private var lastBackPressMs = 0L
    /**
     * Login flag and page id reported by the page through onAppStateChanged; connectWithSavedPort
     * resets both when it clears the session.
     */
    private var isLoggedInState: Boolean = false
    private var currentPageState: String = ""
    /**
     * Set only while the code itself changes the selected tab, so the item listener does not send
     * a navigateTo call back into the page that just reported the change.
     */
    private var suppressBottomNavSelection = false
    /**
     * Ensures the notification permission request happens at most once per activity instance.
     */
    private var hasRequestedNotifPerm = false
    /**
     * Set in onCreate when the lock is on and a port is saved; the unlock success path consumes it
     * to start the deferred connection.
     */
    private var pendingConnectAfterUnlock = false
    /**
     * Copy-on-write list because entries arrive from WebView callbacks and from onJsDiagnostic,
     * which is not moved to the UI thread, while the diagnostics dialog iterates it.
     */
    private val diagnosticLogs = CopyOnWriteArrayList<String>()

    /**
     * Re-read from portConfig on every access, so a newly saved port takes effect on the next load
     * without any cached copy.
     */
    private val activeBaseUrl: String
        get() = portConfig.buildBaseUrl()

    private val activeStartUrl: String
        get() = portConfig.buildStartUrl()

    /**
     * Sanitizes the entry and keeps at most 40 by dropping the oldest first; with 40 stored, a new
     * entry removes index 0 and the size stays 40.
     */
    private fun appendDiag(entry: String) {
        val sanitized = portConfig.sanitizeForDisplay(entry)
        if (diagnosticLogs.size >= 40) {
            diagnosticLogs.removeAt(0)
        }
        diagnosticLogs.add(sanitized)
    }

    /**
     * The pill only appears when no overlay covers the screen, a port is saved and the user is not
     * logged in; its text is the current port label.
     */
    private fun updateFloatingQuickPillVisibility() {
        val sheetOpen = binding.portSetupOverlay.visibility == View.VISIBLE
        val splashOpen = binding.splashOverlay.visibility == View.VISIBLE
        val offlineOpen = binding.offlineOverlay.visibility == View.VISIBLE
        val bioOpen = binding.biometricLockOverlay.visibility == View.VISIBLE
        if (sheetOpen || splashOpen || offlineOpen || bioOpen || !portConfig.hasSavedPort() || isLoggedInState) {
            binding.floatingQuickPill.visibility = View.GONE
        } else {
            binding.floatingQuickPill.text = "" + activePortLabel
            binding.floatingQuickPill.visibility = View.VISIBLE
        }
    }

    private val activeHiddenHost: String
        get() = portConfig.getHiddenHost()

    /**
     * Falls back to "-" when no port is saved, so labels never show an empty value.
     */
    private val activePortLabel: String
        get() = portConfig.getSavedPort().ifBlank { "-" }

    /**
     * Configures the setup field per mode: numeric mode uses a URI keyboard so a port number or a
     * LAN IP can be typed, while tunnel mode uses the visible-password variation so the code stays
     * readable.
     */
    private fun setupPortSetupOverlay() {
        if (portConfig.isNumericPortMode()) {
            binding.inputConnectionPort.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            binding.portSetupFieldLabel.text = "رقم بورت الاتصال (أو IP الشبكة المحلية):"
            binding.inputConnectionPort.hint = "مثال: 122 أو 192.168.50.50"
        } else {
            binding.inputConnectionPort.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            binding.portSetupFieldLabel.text = "كود التانل / المنفذ (Tunnel Code):"
            binding.inputConnectionPort.hint = "أدخل كود شبكتك"
        }
        // validateAndNormalize returns a pair whose second value is the error text when validation
        // fails and the normalized port or code when it passes.
        val submitPort: () -> Unit = {
            val rawInput = binding.inputConnectionPort.text?.toString().orEmpty()
            val (ok, result) = portConfig.validateAndNormalize(rawInput)
            if (!ok) {
                binding.portSetupErrorText.text = result
                binding.portSetupErrorText.visibility = View.VISIBLE
            } else {
                binding.portSetupErrorText.visibility = View.GONE
                hideKeyboard(binding.inputConnectionPort)
                // Read before savePort so a change can be detected; a blank previous value means
                // first setup and never clears the session. Example: saved "122", new "122" keeps
                // cookies; new "130" clears them.
                val previousPort = portConfig.getSavedPort().takeIf { it.isNotBlank() }
                portConfig.savePort(result)
                binding.portSetupOverlay.visibility = View.GONE
                connectWithSavedPort(clearSession = previousPort != null && previousPort != result)
            }
        }
        binding.btnSaveConnectionPort.setOnClickListener { submitPort() }
        // The IME Done action submits like the save button; other actions return false so the
        // keyboard's default handling still runs.
        binding.inputConnectionPort.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitPort()
                true
            } else false
        }
        // Cancelling only hides the sheet and refreshes the pill; the current page and connection
        // stay as they were.
        binding.btnCancelPortSetup.setOnClickListener {
            hideKeyboard(binding.inputConnectionPort)
            binding.portSetupOverlay.visibility = View.GONE
            updateFloatingQuickPillVisibility()
        }
    }

    /**
     * Pre-fills the saved value with the cursor at the end. Cancel is offered only when the caller
     * allows it and a port already exists, so first-run setup cannot be dismissed without saving
     * one.
     */
    private fun openPortSetup(allowCancel: Boolean) {
        binding.portSetupErrorText.visibility = View.GONE
        binding.inputConnectionPort.setText(portConfig.getSavedPort())
        binding.inputConnectionPort.setSelection(binding.inputConnectionPort.text?.length ?: 0)
        binding.btnCancelPortSetup.visibility =
            if (allowCancel && portConfig.hasSavedPort()) View.VISIBLE else View.GONE
        binding.offlineOverlay.visibility = View.GONE
        binding.splashOverlay.visibility = View.GONE
        binding.portSetupOverlay.visibility = View.VISIBLE
        binding.floatingQuickPill.visibility = View.GONE
        binding.inputConnectionPort.requestFocus()
    }

    /**
     * Shows the splash and resets initialLoadCompleted so the next onPageFinished fades the splash
     * out again. With clearSession it wipes cookies, web storage, cache and history, so a new
     * server does not receive the previous server's session; failures there are ignored.
     */
    private fun connectWithSavedPort(clearSession: Boolean) {
        binding.splashServerLabel.text = "جاري الاتصال بالشبكة (بورت: $activePortLabel)..."
        binding.offlineHostBadge.text = "بورت الاتصال: $activePortLabel"
        binding.offlineOverlay.visibility = View.GONE
        binding.portSetupOverlay.visibility = View.GONE
        binding.splashOverlay.visibility = View.VISIBLE
        binding.floatingQuickPill.visibility = View.GONE
        initialLoadCompleted = false

        if (clearSession) {
            isLoggedInState = false
            currentPageState = ""
            binding.bottomNav.visibility = View.GONE
            binding.bottomNavDivider.visibility = View.GONE
            try {
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
                WebStorage.getInstance().deleteAllData()
                binding.webView.clearCache(true)
                binding.webView.clearHistory()
            } catch (_: Exception) {}
        }
        // Recomputed on every connect because the saved port may switch the base URL between http
        // and https; HTTPS origins refuse all mixed content.
        binding.webView.settings.mixedContentMode =
            if (activeBaseUrl.startsWith("https://", ignoreCase = true)) {
                WebSettings.MIXED_CONTENT_NEVER_ALLOW
            } else {
                WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
        binding.webView.loadUrl(activeStartUrl)
    }

    /**
     * Hides the soft keyboard for the given view's window; any failure getting the service is
     * ignored.
     */
    private fun hideKeyboard(view: View) {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (_: Exception) {}
    }

    /**
     * False from each connect until the first page finish; hasCheckedAutoUpdate limits the
     * automatic update check to once per activity instance.
     */
    private var initialLoadCompleted = false
    private var hasCheckedAutoUpdate = false

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts; the grant result is not used.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> }

    /**
     * The flag is set before the API check, so older devices also skip this on later calls;
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU).
     */
    private fun requestNotificationPermissionIfNeeded() {
        if (hasRequestedNotifPerm) return
        hasRequestedNotifPerm = true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (!notificationHelper.hasNotificationPermission()) {
            try {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } catch (_: Exception) {}
        }
    }

    /**
     * installSplashScreen must precede super.onCreate. The managers are created before
     * setupWebView, which reads activeBaseUrl through portConfig. When the lock is enabled the
     * connection waits until unlock.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Turns off remote debugging for every WebView in this process.
        WebView.setWebContentsDebuggingEnabled(false)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        biometricManager = BiometricLockManager(this)
        portConfig = PortConfigManager(this)
        notificationHelper = NativeNotificationHelper(applicationContext)
        updateManager = AppUpdateManager(this, portConfig, ioExecutor)

        setupWebView()
        setupBottomNavigation()
        setupOverlays()
        setupPortSetupOverlay()
        setupBackNavigation()

        // Applies FLAG_SECURE from the persisted lock setting before any page content is loaded.
        applyWindowSecurityFlags()

        if (biometricManager.isLockEnabled()) {
            pendingConnectAfterUnlock = portConfig.hasSavedPort()
            showBiometricLockAndPrompt()
        } else {
            if (portConfig.hasSavedPort()) {
                connectWithSavedPort(clearSession = false)
            } else {
                openPortSetup(allowCancel = false)
            }
        }
    }

    /**
     * Shows the lock again when the manager says an unlock is needed after returning; otherwise it
     * resets the background timer.
     */
    override fun onResume() {
        super.onResume()
        binding.webView.onResume()
        if (biometricManager.shouldRequireUnlockOnResume()) {
            showBiometricLockAndPrompt()
        } else {
            biometricManager.resetBackgroundTimer()
        }
    }

    /**
     * Background time is marked only when the lock is on and was already passed this session, so a
     * pause caused by the lock prompt itself does not count.
     */
    override fun onPause() {
        super.onPause()
        // Persist cookies before the WebView is paused.
        CookieManager.getInstance().flush()
        binding.webView.onPause()
        if (biometricManager.isLockEnabled() && biometricManager.isUnlockedThisSession) {
            biometricManager.markWentToBackground()
        }
    }

    /**
     * Destroys the offscreen print view, interrupts any running background save, then destroys the
     * main WebView before the superclass teardown.
     */
    override fun onDestroy() {
        offscreenPrintWebView?.destroy()
        offscreenPrintWebView = null
        ioExecutor.shutdownNow()
        binding.webView.destroy()
        super.onDestroy()
    }

    /**
     * Configures cookies, settings, the JS bridge and all clients for the single main WebView;
     * called once from onCreate.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are refused for the main WebView; first-party cookies carry the
        // panel session.
        cookieManager.setAcceptThirdPartyCookies(binding.webView, false)

        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            loadsImagesAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = if (activeBaseUrl.startsWith("https://", ignoreCase = true)) {
                WebSettings.MIXED_CONTENT_NEVER_ALLOW
            } else {
                WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
            // Scripts cannot open windows without a user gesture.
            javaScriptCanOpenWindowsAutomatically = false
            mediaPlaybackRequiresUserGesture = false
        }

        // Applies the saved viewport mode and user agent before the first URL is loaded, so the
        // server sees the right user agent from the first request.
        applyViewportMode(prefs.getBoolean(KEY_DESKTOP_MODE, false))

        // The bridge is exposed as window.MagicAdminBridge to whatever page is loaded; most
        // callback handlers re-check the origin before acting.
        binding.webView.addJavascriptInterface(
            MagicAdminJsBridge(this),
            "MagicAdminBridge"
        )

        binding.webView.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                binding.topProgressBar.visibility = View.VISIBLE
                binding.offlineOverlay.visibility = View.GONE
            }

            // On the first finish after a connect, fades the splash over 200 ms, then hides it and
            // restores alpha so the next connect shows it fully opaque. The notification request
            // and the automatic update check also run here, at most once each.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                binding.topProgressBar.visibility = View.GONE

                if (!initialLoadCompleted) {
                    initialLoadCompleted = true
                    binding.splashOverlay.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .withEndAction {
                            binding.splashOverlay.visibility = View.GONE
                            binding.splashOverlay.alpha = 1f
                            updateFloatingQuickPillVisibility()
                        }
                        .start()

                    requestNotificationPermissionIfNeeded()
                    if (!hasCheckedAutoUpdate) {
                        hasCheckedAutoUpdate = true
                        updateManager.checkForUpdates(manual = false)
                    }
                } else {
                    updateFloatingQuickPillVisibility()
                }

                // Inject the bridge helper script into pages from the active origin.
                if (portConfig.isSameActiveOrigin(url) && view != null) {
                    // The helper script is injected only when the finished URL matches the active
                    // origin, and it is built from the build's role and display name.
                    view.evaluateJavascript(
                        WebInjectionScript.buildScript(BuildConfig.APP_ROLE, BuildConfig.APP_DISPLAY_NAME),
                        null
                    )
                }
            }

            // Returning true stops the WebView from loading the URL. Null requests or schemes are
            // blocked, same-origin http(s) stays inside, and other origins go to an external app;
            // e.g. a link to another host on https opens through ACTION_VIEW.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val uri = request?.url ?: return true
                val scheme = uri.scheme?.lowercase() ?: return true
                return when {
                    scheme in ALLOWED_EXTERNAL_SCHEMES -> {
                        openExternalUri(uri)
                        true
                    }

                    scheme == "http" || scheme == "https" ->
                        if (portConfig.isSameActiveOrigin(uri.toString())) false
                        else { openExternalUri(uri); true }

                    // Always deny any other scheme (javascript:, data:, file:, blob:, …).
                    else -> true
                }
            }

            // Every failed request is logged, but only a main-frame failure shows the offline
            // overlay, so a broken image does not cover a working page.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                val rawDesc = error?.description?.toString() ?: "Connection error"
                val cleanDesc = portConfig.sanitizeForDisplay(rawDesc)
                appendDiag("NET_ERR (port ${activePortLabel}): $cleanDesc")
                if (request?.isForMainFrame == true) {
                    binding.topProgressBar.visibility = View.GONE
                    binding.splashOverlay.visibility = View.GONE
                    binding.floatingQuickPill.visibility = View.GONE
                    binding.offlineHostBadge.text = "بورت الاتصال: $activePortLabel"
                    binding.offlineDetails.text =
                        "تعذر الاتصال بالسيرفر على البورت ($activePortLabel).\n" +
                        "تأكد من اتصالك بالشبكة أو صحة رقم البورت ثم أعد المحاولة.\n($cleanDesc)"
                    binding.offlineOverlay.visibility = View.VISIBLE
                }
            }

            // Logs only statuses of 400 or higher on /api/ paths; a 404 on /api/users is logged, a
            // 404 on /img/a.png is not.
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                val statusCode = errorResponse?.statusCode ?: 0
                if (statusCode >= 400 && request?.url?.path?.startsWith("/api/") == true) {
                    appendDiag("HTTP $statusCode: ${request.url.path}")
                }
            }

            // Certificate errors are always cancelled, never proceeded with, and the blocked
            // attempt is logged with the primary error code.
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                handler?.cancel()
                appendDiag("SSL_ERR blocked on port $activePortLabel (primary=${error?.primaryError})")
                Toast.makeText(
                    this@MainActivity,
                    "تحذير أمان: شهادة الأمان الخاصة بالاتصال غير موثوقة وتم حظر الاتصال",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        binding.webView.webChromeClient = object : WebChromeClient() {

            // Only ERROR-level console messages are logged, sanitized and tagged with their line
            // number; the default handling still runs.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                if (consoleMessage?.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    val err = portConfig.sanitizeForDisplay(consoleMessage.message())
                    appendDiag("CONSOLE_ERR: " + err + "" + consoleMessage.lineNumber() + ")")
                }
                return super.onConsoleMessage(consoleMessage)
            }

            // The bar shows for progress 1 to 99; 0 and 100 hide it, so a finished or not-started
            // load leaves no bar.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress in 1..99) {
                    binding.topProgressBar.visibility = View.VISIBLE
                    binding.topProgressBar.setProgressCompat(newProgress, true)
                } else {
                    binding.topProgressBar.visibility = View.GONE
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback

                val acceptTypes = fileChooserParams?.acceptTypes
                    ?.filter { it.isNotBlank() }
                    ?: emptyList()
                val allowMultiple = fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE

                val imageOnlyRequest = acceptTypes.isNotEmpty() &&
                    acceptTypes.all { it.startsWith("image/", ignoreCase = true) }

                val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = if (imageOnlyRequest) "image/*" else "*/*"
                    if (allowMultiple) {
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                }

                // If no chooser can launch, the stored callback is dropped and false tells WebView
                // the request was not handled.
                return try {
                    fileChooserLauncher.launch(Intent.createChooser(contentIntent, "اختر ملفاً للرفع"))
                    true
                } catch (e: Exception) {
                    fileUploadCallback = null
                    Toast.makeText(this@MainActivity, "تعذر فتح متصفح الملفات", Toast.LENGTH_SHORT).show()
                    false
                }
            }

            // Shows JS alerts natively with sanitized text; both OK and back-cancel confirm, so
            // the page's alert call always returns.
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                MaterialAlertDialogBuilder(this@MainActivity)
                    .setTitle(BuildConfig.APP_DISPLAY_NAME)
                    .setMessage(portConfig.sanitizeForDisplay(message.orEmpty()))
                    .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                    .setOnCancelListener { result?.confirm() }
                    .show()
                return true
            }

            // OK confirms, while the cancel button and back-cancel both cancel, so window.confirm
            // returns false unless OK was pressed.
            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                MaterialAlertDialogBuilder(this@MainActivity)
                    .setTitle("تأكيد الإجراء")
                    .setMessage(portConfig.sanitizeForDisplay(message.orEmpty()))
                    .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> result?.cancel() }
                    .setOnCancelListener { result?.cancel() }
                    .show()
                return true
            }

            // Prompt padding is in raw pixels; OK returns the edited text, while cancel or
            // dismissal makes window.prompt return null.
            override fun onJsPrompt(
                view: WebView?,
                url: String?,
                message: String?,
                defaultValue: String?,
                result: JsPromptResult?
            ): Boolean {
                val input = EditText(this@MainActivity)
                input.setText(defaultValue ?: "")
                input.setPadding(48, 32, 48, 24)
                MaterialAlertDialogBuilder(this@MainActivity)
                    .setTitle(portConfig.sanitizeForDisplay(message ?: "إدخال قيمة"))
                    .setView(input)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm(input.text.toString()) }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> result?.cancel() }
                    .setOnCancelListener { result?.cancel() }
                    .show()
                return true
            }
        }

        // Blob and data URLs are ignored here. Other-origin files open externally. Same-origin
        // files are fetched natively with the page's cookies and a bearer token read from browser
        // storage.
        binding.webView.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            if (url.startsWith("blob:", ignoreCase = true) || url.startsWith("data:", ignoreCase = true)) {
                return@setDownloadListener
            }

            if (!portConfig.isSameActiveOrigin(url)) {
                openExternalUri(Uri.parse(url))
                return@setDownloadListener
            }

            val suggestedName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val cookies = CookieManager.getInstance().getCookie(url)

            // evaluateJavascript delivers the value JSON-encoded, so surrounding quotes are
            // stripped; "\"abc\"" becomes abc, while an empty string or the literal null yields no
            // token.
            binding.webView.evaluateJavascript(
                "(sessionStorage.getItem('magic_radius_token') || localStorage.getItem('magic_radius_token') || '')"
            ) { value ->
                val token = value?.trim()?.trim(*charArrayOf('"'))?.takeUnless { it == "null" || it.isBlank() }
                Toast.makeText(this, "جاري تحميل $suggestedName ...", Toast.LENGTH_SHORT).show()

                // The network fetch runs off the UI thread; success or a sanitized error message
                // is posted back to the UI thread.
                ioExecutor.execute {
                    try {
                        val saved = NativeFileHandler.downloadUrlToDownloads(
                            context = applicationContext,
                            url = url,
                            cookieHeader = cookies,
                            bearerToken = token,
                            suggestedFileName = suggestedName,
                            mimeType = mimeType
                        )
                        runOnUiThread { showFileSavedSnackbar(saved) }
                    } catch (e: Exception) {
                        val safeError = portConfig.sanitizeForDisplay(e.message)
                        runOnUiThread {
                            Toast.makeText(
                                this,
                                "فشل تحميل الملف: $safeError",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes and clears the stored callback first so it is answered exactly once; a cancelled pick
     * or missing data answers null.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileUploadCallback
        fileUploadCallback = null
        if (callback == null) return@registerForActivityResult

        if (result.resultCode != Activity.RESULT_OK || result.data == null) {
            callback.onReceiveValue(null)
            return@registerForActivityResult
        }

        val data = result.data ?: run {
            callback.onReceiveValue(null)
            return@registerForActivityResult
        }
        val uris = mutableListOf<Uri>()

        // A multi-select clipData takes precedence and its single data URI is ignored; only when
        // clipData is absent is data.data used, and an empty result is sent as null.
        data.clipData?.let { clipData ->
            for (idx in 0 until clipData.itemCount) {
                clipData.getItemAt(idx)?.uri?.let(uris::add)
            }
        } ?: data.data?.let(uris::add)

        callback.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
    }

    /**
     * Returning true marks the tab selected. The more tab returns false so the highlight stays on
     * the current page while a sheet opens. During programmatic selection the listener accepts
     * without navigating.
     */
    private fun setupBottomNavigation() {
        binding.bottomNav.setOnItemSelectedListener { item ->
            if (suppressBottomNavSelection) return@setOnItemSelectedListener true
            when (item.itemId) {
                R.id.nav_dashboard -> { navigateWebPage("dashboard-page"); true }
                R.id.nav_subscribers -> { navigateWebPage("customers-list"); true }
                R.id.nav_online -> { navigateWebPage("customers-online"); true }
                R.id.nav_cards -> { navigateWebPage("card-users-page"); true }
                R.id.nav_more -> {
                    if (BuildConfig.IS_ADMIN_APP) showMoreToolsBottomSheet() else showUserToolsBottomSheet()
                    false
                }
                else -> false
            }
        }
    }

    /**
     * The page id is concatenated into script text, and every caller here passes a fixed literal
     * id; the call is a no-op when the page defines no navigateTo.
     */
    private fun navigateWebPage(pageId: String) {
        binding.webView.evaluateJavascript(
            "if (typeof window.navigateTo === 'function') { window.navigateTo('" + pageId + "'); }",
            null
        )
    }

    /**
     * Enabling requires the device to support biometric or credential auth and a successful
     * authentication, otherwise the switch is turned back off; disabling takes effect immediately
     * and updates FLAG_SECURE.
     */
    private fun bindBiometricSwitch(bioSwitch: MaterialSwitch) {
        bioSwitch.isChecked = biometricManager.isLockEnabled()
        bioSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (!biometricManager.canUseBiometricOrCredential()) {
                    bioSwitch.isChecked = false
                    Toast.makeText(
                        this,
                        "يرجى تفعيل البصمة أو قفل الشاشة من إعدادات جهازك أولاً",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    biometricManager.authenticate(
                        onSuccess = {
                            biometricManager.setLockEnabled(true)
                            applyWindowSecurityFlags()
                            Toast.makeText(this, "تم تفعيل قفل التطبيق بالبصمة (FLAG_SECURE)", Toast.LENGTH_SHORT).show()
                        },
                        onError = {
                            bioSwitch.isChecked = false
                        }
                    )
                }
            } else {
                biometricManager.setLockEnabled(false)
                applyWindowSecurityFlags()
                Toast.makeText(this, "تم إيقاف قفل التطبيق بالبصمة", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Tools sheet for non-admin builds; each quick action dismisses the sheet and runs a guarded
     * script in the page.
     */
    private fun showUserToolsBottomSheet() {
        val dialog = BottomSheetDialog(this)
        val sheetView = LayoutInflater.from(this).inflate(R.layout.sheet_user_tools, null)
        dialog.setContentView(sheetView)

        sheetView.findViewById<TextView>(R.id.userSheetPortBadge).text = "بورت الاتصال: " + activePortLabel + ""

        // Dismisses before running the script so the scroll or focus happens on the visible page.
        fun runWebAction(js: String) {
            dialog.dismiss()
            binding.webView.evaluateJavascript(js, null)
        }

        // Each quick-action script checks that the target element or function exists, so a page
        // without that feature simply ignores the tap.
        sheetView.findViewById<View>(R.id.btnUserQuickSpeedTest).setOnClickListener {
            runWebAction("""
                (function(){ var el=document.getElementById('cp-speedtest-card')||document.getElementById('cp-st-start-btn'); if(el) el.scrollIntoView({behavior:'smooth',block:'center'}); if(typeof window.runMagicLocalSpeedTest==='function') window.runMagicLocalSpeedTest(); })();
            """.trimIndent())
        }

        sheetView.findViewById<View>(R.id.btnUserQuickDiagnose).setOnClickListener {
            runWebAction("""
                (function(){ if(typeof window.runCustomerSelfDiagnose==='function'){ window.runCustomerSelfDiagnose(); } else { var b=document.getElementById('cp-self-diagnose-btn'); if(b) b.click(); } })();
            """.trimIndent())
        }

        sheetView.findViewById<View>(R.id.btnUserQuickTickets).setOnClickListener {
            runWebAction("""
                (function(){ var el=document.getElementById('cp-tickets-card')||document.getElementById('cp-ticket-subject'); if(el){ el.scrollIntoView({behavior:'smooth',block:'center'}); var inp=document.getElementById('cp-ticket-subject'); if(inp) inp.focus(); } })();
            """.trimIndent())
        }

        sheetView.findViewById<View>(R.id.btnUserQuickRecharge).setOnClickListener {
            runWebAction("""
                (function(){ var inp=document.getElementById('cp-voucher-code')||document.querySelector('#customer-portal-page input[placeholder*="كود"]'); if(inp){ inp.scrollIntoView({behavior:'smooth',block:'center'}); inp.focus(); } })();
            """.trimIndent())
        }

        sheetView.findViewById<MaterialButton>(R.id.btnUserChangePort).setOnClickListener {
            dialog.dismiss()
            openPortSetup(allowCancel = true)
        }

        bindBiometricSwitch(sheetView.findViewById<MaterialSwitch>(R.id.switchUserBiometricLock))

        // clearCache(false) drops only the in-memory cache, keeping disk files, before reloading.
        sheetView.findViewById<MaterialButton>(R.id.btnUserReload).setOnClickListener {
            dialog.dismiss()
            binding.webView.clearCache(false)
            binding.webView.reload()
        }
        sheetView.findViewById<MaterialButton>(R.id.btnUserPrint).setOnClickListener {
            dialog.dismiss()
            printWebView(binding.webView, binding.webView.title ?: BuildConfig.APP_DISPLAY_NAME)
        }

        sheetView.findViewById<MaterialButton>(R.id.btnUserCheckUpdate).setOnClickListener {
            dialog.dismiss()
            updateManager.checkForUpdates(manual = true)
        }

        dialog.show()
    }

    /**
     * Admin tools sheet: sidebar toggle, page chips, lock and desktop switches, port change,
     * print, reload, update check and diagnostics.
     */
    private fun showMoreToolsBottomSheet() {
        val dialog = BottomSheetDialog(this)
        val sheetView = LayoutInflater.from(this).inflate(R.layout.sheet_more_tools, null)
        dialog.setContentView(sheetView)

        sheetView.findViewById<TextView>(R.id.sheetServerHostText).text = "بورت الاتصال: " + activePortLabel + ""

        sheetView.findViewById<MaterialButton>(R.id.btnOpenFullSidebar).setOnClickListener {
            dialog.dismiss()
            binding.webView.evaluateJavascript(
                "if (typeof window.toggleSidebar === 'function') { window.toggleSidebar(); }",
                null
            )
        }

        fun navAndDismiss(pageId: String) {
            dialog.dismiss()
            navigateWebPage(pageId)
        }

        // Maps each chip view id to the page id passed to navigateTo; the loop gives every chip
        // the same navigate-and-dismiss handler.
        val chipMap = mapOf(
            R.id.chipAddSub to "add-subscriber-page",
            R.id.chipOnlineCards to "online-cards-page",
            R.id.chipSmartFeatures to "smart-features-page",
            R.id.chipBandwidthMonitor to "bandwidth-monitor-page",
            R.id.chipPackages to "packages-page",
            R.id.chipNas to "nas-page",
            R.id.chipPortForwards to "port-forwards-page",
            R.id.chipVouchers to "vouchers-page",
            R.id.chipManagers to "managers-page",
            R.id.chipInvoices to "invoices-page",
            R.id.chipTickets to "tickets-page",
            R.id.chipTools to "tools-page",
            R.id.chipSettings to "settings-page",
            R.id.chipOnlineSubs to "customers-online"
        )
        for ((chipId, pageId) in chipMap) {
            sheetView.findViewById<View>(chipId).setOnClickListener {
                navAndDismiss(pageId)
            }
        }

        bindBiometricSwitch(sheetView.findViewById<MaterialSwitch>(R.id.switchBiometricLock))

        // Persisting, reapplying the viewport and reloading are all needed so the next request
        // carries the new user agent.
        val desktopSwitch = sheetView.findViewById<MaterialSwitch>(R.id.switchDesktopMode)
        desktopSwitch.isChecked = prefs.getBoolean(KEY_DESKTOP_MODE, false)
        desktopSwitch.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean(KEY_DESKTOP_MODE, checked).apply()
            applyViewportMode(checked)
            dialog.dismiss()
            binding.webView.reload()
            Toast.makeText(
                this,
                if (checked) "تم التبديل لوضع عرض الكمبيوتر الموسّع" else "تم التبديل لوضع عرض الموبايل المتجاوب",
                Toast.LENGTH_SHORT
            ).show()
        }

        sheetView.findViewById<MaterialButton>(R.id.btnAdminChangePort).setOnClickListener {
            dialog.dismiss()
            openPortSetup(allowCancel = true)
        }
        sheetView.findViewById<MaterialButton>(R.id.btnNativePrint).setOnClickListener {
            dialog.dismiss()
            printWebView(binding.webView, binding.webView.title ?: BuildConfig.APP_DISPLAY_NAME)
        }
        sheetView.findViewById<MaterialButton>(R.id.btnNativeReload).setOnClickListener {
            dialog.dismiss()
            binding.webView.clearCache(false)
            binding.webView.reload()
        }

        sheetView.findViewById<MaterialButton>(R.id.btnAdminCheckUpdate).setOnClickListener {
            dialog.dismiss()
            updateManager.checkForUpdates(manual = true)
        }

        sheetView.findViewById<MaterialButton>(R.id.btnNativeDiagnostics).setOnClickListener {
            dialog.dismiss()
            showDiagnosticsDialog()
        }

        dialog.show()
    }

    /**
     * Mobile mode strips the WebView markers from the default user agent: "(Linux; Android 14; X;
     * wv) ... Version/4.0 Chrome/..." becomes "(Linux; Android 14; X) ... Chrome/...". Desktop
     * uses a fixed Windows Chrome string, and both get the build's UA tag appended.
     */
    private fun applyViewportMode(isDesktopMode: Boolean) {
        val defaultUa = WebSettings.getDefaultUserAgent(this)
        val mobileUa = defaultUa.replace("; wv)", ")").replace("Version/4.0 ", "")
        binding.webView.settings.apply {
            useWideViewPort = true
            loadWithOverviewMode = isDesktopMode
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            textZoom = 100
            userAgentString = (if (isDesktopMode) {
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36"
            } else {
                mobileUa
            }) + " " + BuildConfig.APP_UA_TAG
        }
    }

    /**
     * The engine version is parsed from the current user agent, so in desktop mode it reports the
     * version written in the fixed desktop string.
     */
    private fun showDiagnosticsDialog() {
        val userAgent = binding.webView.settings.userAgentString ?: "-"
        val chromeVersion = Regex("Chrome/([0-9.]+)").find(userAgent)?.groupValues?.getOrNull(1) ?: "غير معروف"
        val viewportMode = if (prefs.getBoolean(KEY_DESKTOP_MODE, false)) {
            "كمبيوتر (Desktop)"
        } else {
            "موبايل متجاوب (Mobile)"
        }

        // The dialog is built inside the script callback, so it waits for the page's JSON metrics,
        // which are sanitized before display.
        binding.webView.evaluateJavascript(
            "JSON.stringify({path:location.pathname + location.hash, w:window.innerWidth, h:window.innerHeight, hasNav:typeof window.navigateTo==='function', auth:typeof window.isAuthenticated==='function'?window.isAuthenticated():false})"
        ) { metrics ->
            val metricsSafe = portConfig.sanitizeForDisplay(metrics ?: "-")
            val builder = StringBuilder()
            builder.append("بورت الاتصال: ").append(activePortLabel).append('\n')
            builder.append("إصدار التطبيق: v1.3.1 (8)").append('\n')
            builder.append("محرك WebView: Chrome/").append(chromeVersion).append('\n')
            builder.append("وضع العرض: ").append(viewportMode).append('\n')
            builder.append("حالة الدخول: ").append(if (isLoggedInState) "مسجّل دخول" else "غير مسجّل").append('\n')
            builder.append("الصفحة الحالية: ").append(currentPageState.ifBlank { "-" }).append('\n')
            builder.append("" + metricsSafe).append('\n')
            builder.append('\n')
            builder.append("آخر الأخطاء المسجلة (").append(diagnosticLogs.size).append("):").append('\n')
            if (diagnosticLogs.isEmpty()) {
                builder.append("لا توجد أخطاء مسجلة").append('\n')
            } else {
                // The header shows the total stored (at most 40) but only the newest 12 lines are
                // listed.
                diagnosticLogs.takeLast(12).forEach { line ->
                    builder.append("" + line).append('\n')
                }
            }

            MaterialAlertDialogBuilder(this)
                .setTitle("")
                .setMessage(builder.toString())
                .setPositiveButton("", null)
                .setNeutralButton("نسخ التقرير") { _, _ ->
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText("Magic Admin Pro Diagnostics", builder.toString())
                    )
                    Toast.makeText(this, "تم نسخ تقرير التشخيص", Toast.LENGTH_SHORT).show()
                }
                .show()
        }
    }

    /**
     * Retry reconnects with the session kept; with no saved port it opens setup without a cancel
     * option.
     */
    private fun setupOverlays() {
        binding.btnRetryConnection.setOnClickListener {
            if (portConfig.hasSavedPort()) {
                connectWithSavedPort(clearSession = false)
            } else {
                openPortSetup(allowCancel = false)
            }
        }
        binding.btnChangePortFromOffline.setOnClickListener {
            openPortSetup(allowCancel = true)
        }
        binding.floatingQuickPill.setOnClickListener {
            openPortSetup(allowCancel = true)
        }
        binding.btnUnlockBiometric.setOnClickListener {
            showBiometricLockAndPrompt()
        }
    }

    /**
     * FLAG_SECURE follows the lock setting, blocking screenshots and recents previews while the
     * lock is enabled.
     */
    internal fun applyWindowSecurityFlags() {
        if (biometricManager.isLockEnabled()) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * An empty URL or about:blank counts as trusted so callbacks during startup still work; any
     * other URL must match the active origin.
     */
    private fun isWebViewOnTrustedOrigin(): Boolean {
        val currentUrl = binding.webView.url
        if (currentUrl.isNullOrBlank() || currentUrl == "about:blank") return true
        return portConfig.isSameActiveOrigin(currentUrl)
    }

    /**
     * The WebView is made invisible, not gone, so its layout and page state survive. On success it
     * resumes a deferred connect, opens setup if no port exists, or just refreshes the pill; on
     * error the lock stays up.
     */
    private fun showBiometricLockAndPrompt() {
        applyWindowSecurityFlags()
        binding.biometricLockOverlay.visibility = View.VISIBLE
        binding.webView.visibility = View.INVISIBLE
        binding.floatingQuickPill.visibility = View.GONE
        biometricManager.authenticate(
            onSuccess = {
                binding.biometricLockOverlay.visibility = View.GONE
                binding.webView.visibility = View.VISIBLE
                applyWindowSecurityFlags()
                if (pendingConnectAfterUnlock) {
                    pendingConnectAfterUnlock = false
                    connectWithSavedPort(clearSession = false)
                } else if (!portConfig.hasSavedPort() && binding.portSetupOverlay.visibility != View.VISIBLE) {
                    openPortSetup(allowCancel = false)
                } else {
                    updateFloatingQuickPillVisibility()
                }
            },
            onError = {
                binding.biometricLockOverlay.visibility = View.VISIBLE
                binding.webView.visibility = View.INVISIBLE
            }
        )
    }

    /**
     * Back closes the setup sheet when cancel is allowed, otherwise exits; on the lock or offline
     * overlay it exits. Otherwise the page decides, and only an AT_ROOT answer starts the
     * two-press exit.
     */
    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.portSetupOverlay.visibility == View.VISIBLE) {
                    if (binding.btnCancelPortSetup.visibility == View.VISIBLE) {
                        binding.portSetupOverlay.visibility = View.GONE
                        updateFloatingQuickPillVisibility()
                    } else {
                        finish()
                    }
                    return
                }
                if (binding.biometricLockOverlay.visibility == View.VISIBLE ||
                    binding.offlineOverlay.visibility == View.VISIBLE
                ) {
                    finish()
                    return
                }
                binding.webView.evaluateJavascript(
                    "(typeof window.__magicHandleBack === 'function') ? window.__magicHandleBack() : 'AT_ROOT'"
                ) { result ->
                    val handled = result?.trim()?.trim(*charArrayOf('"')) ?: "AT_ROOT"
                    if (handled == "AT_ROOT") {
                        // Exit needs two root presses within 2000 ms: a press at 10000 ms shows
                        // the toast, 11500 ms exits, but 12500 ms would only show the toast again.
                        val now = SystemClock.elapsedRealtime()
                        if (now - lastBackPressMs < 2000) {
                            finish()
                        } else {
                            lastBackPressMs = now
                            Toast.makeText(this@MainActivity, getString(R.string.press_back_again), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Ignored unless the WebView is on the active origin. Updates login and page state, shows the
     * bottom nav only when logged in, and maps the page id to its tab; unknown pages leave the
     * selection alone.
     */
    override fun onAppStateChanged(isLoggedIn: Boolean, currentPage: String, isSidebarOpen: Boolean) {
        runOnUiThread {
            if (!isWebViewOnTrustedOrigin()) return@runOnUiThread
            isLoggedInState = isLoggedIn
            currentPageState = currentPage
            val visibility = if (isLoggedIn) View.VISIBLE else View.GONE
            if (binding.bottomNav.visibility != visibility) {
                binding.bottomNav.visibility = visibility
                binding.bottomNavDivider.visibility = visibility
            }
            if (isLoggedIn) {
                val targetNavId = when (currentPage) {
                    "dashboard-page" -> R.id.nav_dashboard
                    "card-users-page", "single-cards-list-page", "page-cards-current-page", "vouchers-page" -> R.id.nav_cards
                    "customers-list", "customers-overview", "add-subscriber-page" -> R.id.nav_subscribers
                    "customers-online", "online-cards-page" -> R.id.nav_online
                    else -> null
                }
                if (targetNavId != null && binding.bottomNav.selectedItemId != targetNavId) {
                    // Setting selectedItemId runs the item listener, so the flag wraps it to stop
                    // the tab change from navigating the page again.
                    suppressBottomNavSelection = true
                    binding.bottomNav.selectedItemId = targetNavId
                    suppressBottomNavSelection = false
                }
            }
            updateFloatingQuickPillVisibility()
        }
    }

    override fun onPrintCurrentPage(jobTitle: String) {
        runOnUiThread {
            if (!isWebViewOnTrustedOrigin()) return@runOnUiThread
            printWebView(binding.webView, jobTitle)
        }
    }

    /**
     * Renders the given HTML in a new offscreen WebView with JavaScript off and prints it once
     * loading finishes. The active origin plus a trailing slash is the base URL so relative
     * resources resolve; the previous offscreen view is destroyed first.
     */
    override fun onPrintHtmlDocument(html: String, jobTitle: String) {
        runOnUiThread {
            if (!isWebViewOnTrustedOrigin()) return@runOnUiThread
            offscreenPrintWebView?.destroy()
            val printView = WebView(this).apply {
                settings.javaScriptEnabled = false
                settings.loadsImagesAutomatically = true
                // Print the document once the offscreen view has rendered it.
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        if (view != null) {
                            this@MainActivity.printWebView(view, jobTitle)
                        }
                    }
                }
            }
            offscreenPrintWebView = printView
            printView.loadDataWithBaseURL(
                "${activeBaseUrl}/",
                html,
                "text/html",
                "UTF-8",
                null
            )
        }
    }

    /**
     * Decoding and writing happen on the background executor after the origin check; results
     * return to the UI thread.
     */
    override fun onSaveBase64File(base64Data: String, fileName: String, mimeType: String) {
        runOnUiThread {
            if (!isWebViewOnTrustedOrigin()) return@runOnUiThread
            ioExecutor.execute {
                try {
                    val saved = NativeFileHandler.saveBase64Data(
                        context = applicationContext,
                        base64Data = base64Data,
                        fileName = fileName,
                        mimeType = mimeType
                    )
                    runOnUiThread { showFileSavedSnackbar(saved) }
                } catch (e: Exception) {
                    val safeErr = portConfig.sanitizeForDisplay(e.message)
                    runOnUiThread {
                        Toast.makeText(this, "فشل حفظ الملف: $safeErr", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * A parse or launch failure shows a toast; openExternalUri still applies its scheme filter.
     */
    override fun onOpenExternalUrl(url: String) {
        runOnUiThread {
            try {
                openExternalUri(Uri.parse(url))
            } catch (_: Exception) {
                Toast.makeText(this, "تعذر فتح الرابط", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Opens the system chooser with plain text and a subject.
     */
    override fun onShareText(text: String, subject: String) {
        runOnUiThread {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, text)
            }
            startActivity(Intent.createChooser(shareIntent, "مشاركة عبر"))
        }
    }

    /**
     * Page-supplied text is sanitized before display.
     */
    override fun onShowToast(message: String) {
        runOnUiThread { Toast.makeText(this, portConfig.sanitizeForDisplay(message), Toast.LENGTH_SHORT).show() }
    }

    /**
     * Title and body are sanitized before the notification helper posts them.
     */
    override fun onShowNotification(title: String, body: String, highPriority: Boolean) {
        runOnUiThread {
            notificationHelper.showNotification(
                portConfig.sanitizeForDisplay(title),
                portConfig.sanitizeForDisplay(body),
                highPriority
            )
        }
    }

    /**
     * Allows cancelling the setup sheet only when a port is already saved.
     */
    override fun onRequestChangePort() {
        runOnUiThread {
            if (!isWebViewOnTrustedOrigin()) return@runOnUiThread
            openPortSetup(allowCancel = portConfig.hasSavedPort())
        }
    }

    /**
     * Runs on the calling thread, not the UI thread; appendDiag relies on the copy-on-write list
     * for that.
     */
    override fun onJsDiagnostic(level: String, message: String) {
        appendDiag("$level: $message")
    }

    /**
     * Second scheme gate: only http, https and the allowed external schemes reach startActivity,
     * whatever the caller; a missing handler app shows a toast.
     */
    private fun openExternalUri(uri: Uri) {
        val scheme = uri.scheme?.lowercase().orEmpty()
        // Only launch plain http(s) or the allowed external schemes; never let any other
        // scheme (javascript:, data:, file:, blob:, intent:, content:, …) reach startActivity.
        if (scheme !in setOf("https", "http") && scheme !in ALLOWED_EXTERNAL_SCHEMES) {
            Toast.makeText(this, "تم حظر رابط خارجي غير آمن", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "لا يوجد تطبيق مناسب لفتح هذا الرابط", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Prints through the system print manager with A4 as the default size; any failure creating
     * the adapter or starting the job shows a toast.
     */
    internal fun printWebView(webView: WebView, jobName: String) {
        try {
            val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
            val printAdapter = webView.createPrintDocumentAdapter(jobName)
            printManager.print(
                jobName,
                printAdapter,
                PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .build()
            )
        } catch (_: Exception) {
            Toast.makeText(this, "تعذر فتح نافذة الطباعة", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The snackbar action offers share or open for the saved file; share catches any launch
     * failure, while open handles only a missing app.
     */
    private fun showFileSavedSnackbar(saved: SavedFileResult) {
        Snackbar.make(binding.root, "" + saved.displayName, Snackbar.LENGTH_LONG)
            .setAction("مشاركة / فتح") {
                MaterialAlertDialogBuilder(this)
                    .setTitle(saved.displayName)
                    .setMessage("تم حفظ الملف بنجاح في مجلد Downloads")
                    .setPositiveButton("مشاركة (واتساب / تيليجرام)") { _, _ ->
                        try {
                            startActivity(NativeFileHandler.buildShareIntent(saved))
                        } catch (_: Exception) {
                            Toast.makeText(this, "تعذر فتح قائمة المشاركة", Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNeutralButton("فتح الملف") { _, _ ->
                        try {
                            startActivity(NativeFileHandler.buildOpenIntent(saved))
                        } catch (_: ActivityNotFoundException) {
                            Toast.makeText(
                                this,
                                "لا يوجد تطبيق مثبت لفتح هذا النوع من الملفات",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    .show()
            }
            .show()
    }
}
