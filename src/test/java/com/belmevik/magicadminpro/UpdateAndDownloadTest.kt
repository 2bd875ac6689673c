/*
 * Robolectric tests that drive MainActivity against a local PanelServer serving a temporary
 * folder. They cover two flows. The update flow runs the check, shows the prompt, verifies the
 * download and hands it to the installer or to the unknown-sources settings. The download flow
 * takes a WebView download, saves it to Downloads, then shares or opens it. `launch` writes the
 * served files, builds the activity, gives the app and the downloaded APK matching package data,
 * and saves the server address unless told not to. Tests steer what the server announces by
 * rewriting update.properties through `offer`. Because responses come over real HTTP, results are
 * polled with `waitFor`.
 */
package com.belmevik.magicadminpro

import android.content.ContentUris
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.*
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.io.ByteArrayOutputStream
import java.io.File

/** Jobs 16 (update: check, prompt, verified download, installer) and 13 (panel file to Downloads). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UpdateAndDownloadTest.ArchivePm::class])
class UpdateAndDownloadTest {

    /** Robolectric 4.18.1 plays getPackageArchiveInfo(path, int) only; SDK 35 calls the flags form. */
    @Implements(PackageManager::class)
    class ArchivePm : ShadowPackageManager() {
        companion object {
            /**
             * Maps an APK path to the PackageInfo returned for it. It is shared by the shadow and
             * by the `archive` helper, and a path that was never put gives null.
             */
            val archives = HashMap<String, PackageInfo>()

            /**
             * Answers by path lookup alone; the flags argument is ignored.
             */
            @JvmStatic @Implementation
            fun getPackageArchiveInfo(path: String, flags: PackageManager.PackageInfoFlags) = archives[path]
        }
    }

    @get:Rule val folder = TemporaryFolder()
    private var token: String? = null
    /**
     * Started lazily on first use of `base`, which comes after `launch` has set `token`, so the
     * server checks that test's token. Port 0 lets the OS choose a free port, which is read back
     * through `server.address.port`.
     */
    private val server by lazy { stubs.PanelServer.start(0, folder.root.toPath(), token) }
    private val base by lazy { "http://127.0.0.1:${server.address.port}" }
    private val pdf = "%PDF-1.4 report"
    private lateinit var activity: MainActivity
    private val web get() = activity.findViewById<WebView>(R.id.webView)
    /**
     * Where the app is expected to store the downloaded update. The fake archive info is keyed by
     * this path, and refusals assert that the file is gone.
     */
    private val apk get() = File(activity.cacheDir, "updates/admin_update_v9.apk")

    @After fun stop() {
        server.stop(0)
        // Each Robolectric test has its own data folder; FileProvider caches the first one's.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private fun launch(token: String? = null, connected: Boolean = true) {
        this.token = token
        // app.apk gets 40,000 bytes cycling through all 256 byte values, because Int.toByte wraps.
        // The server announces this file's SHA-256 unless update.properties names another hash.
        File(folder.root, "app.apk").writeBytes(ByteArray(40_000) { it.toByte() })
        File(folder.root, "report.pdf").writeText(pdf)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pm = shadowOf(activity.packageManager)
        pm.setCanRequestPackageInstalls(true)
        // The installed app gets signer 1, and the downloaded APK is registered as the same
        // package with version 9 and signer 1. An unchanged offer therefore matches on package,
        // version code and signer.
        pm.getInternalMutablePackageInfo(activity.packageName).signingInfo = signer(1)
        archive(activity.packageName, 9, 1)
        if (connected) connect()
    }

    private fun connect() {
        activity.findViewById<TextView>(R.id.inputConnectionPort).text = base.removePrefix("http://")
        activity.findViewById<View>(R.id.btnSaveConnectionPort).performClick()
    }

    /**
     * Each signer is a single signature whose bytes differ only in the first byte, so signer(1)
     * and signer(2) are unequal.
     */
    private fun signer(b: Int) = Shadow.newInstanceOf(SigningInfo::class.java)
        .also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(b.toByte(), 7, 7)))) }

    private fun archive(pkg: String, code: Long, by: Int) = ArchivePm.archives.put(apk.absolutePath,
        PackageInfo().also { it.packageName = pkg; it.longVersionCode = code; it.signingInfo = signer(by) })

    /**
     * Rewrites the whole offer on each call. `extra` is appended last, and Properties.load keeps
     * the later of two duplicate keys, so version_code=8 overrides 9.
     */
    private fun offer(extra: String) = File(folder.root, "update.properties")
        .writeText("file=app.apk\nversion_code=9\nversion_name=1.4.0\nchangelog=Faster sync\n$extra")

    private fun <T> waitFor(get: () -> T?): T {
        // Polls for up to 10 seconds, draining the main looper before each look so posted work
        // runs, and returns the first non-null result. On timeout, the check fails with the latest
        // toast, which shows where the flow stopped.
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowLooper.idleMainLooper()
            get()?.let { return it }
            check(System.currentTimeMillis() < until) { "last toast: " + ShadowToast.getTextOfLatestToast() }
            Thread.sleep(50)
        }
    }

    /**
     * Only a dialog that is still showing counts, so an earlier, dismissed one is not taken for
     * the next.
     */
    private fun dialog() = waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }

    private fun toast(part: String) = waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { part in it } }

    /**
     * Presses a dialog button, runs what it posted, and returns the next started intent, or null
     * if nothing started.
     */
    private fun click(dialog: AlertDialog, button: Int): Intent? {
        dialog.getButton(button).performClick()
        ShadowLooper.idleMainLooper()
        return shadowOf(activity).nextStartedActivity
    }

    private fun download(url: String) = shadowOf(web).downloadListener.onDownloadStart(url, "", "", "application/pdf", 15)

    private fun checkFromSheet() {
        // Selecting the More tab is expected to open a sheet that holds the update-check button.
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_more
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnAdminCheckUpdate).performClick()
    }

    /**
     * For refusals that happen after the prompt is accepted. The toast must contain `part`, no APK
     * may remain in the cache, and no installer may start.
     */
    private fun refused(part: String) {
        checkFromSheet()
        click(dialog(), BUTTON_POSITIVE)
        toast(part)
        assertFalse(apk.exists())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun updateIsPromptedVerifiedAndHandedToInstaller() {
        launch()
        offer("force_update=true")
        // Replaying onPageFinished triggers the automatic check. With force_update set, the dialog
        // must be non-cancelable and have no negative button.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        val forced = dialog()
        assertFalse(shadowOf(forced).isCancelable)
        assertEquals(View.GONE, forced.getButton(BUTTON_NEGATIVE).visibility)
        forced.dismiss()

        offer("")
        checkFromSheet()
        val prompt = dialog()
        val text = prompt.findViewById<TextView>(android.R.id.message)!!.text
        assertTrue("$text", "1.4.0" in text && "Faster sync" in text)
        assertEquals(View.VISIBLE, prompt.getButton(BUTTON_NEGATIVE).visibility)
        // Earlier starts are cleared, so the next intent taken is the installer's.
        shadowOf(activity).clearNextStartedActivities()
        prompt.getButton(BUTTON_POSITIVE).performClick()
        val install = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK must be exposed through the app's FileProvider with read permission granted.
        assertEquals("com.belmevik.magicadminpro.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun needlessOrUnsafeUpdatesAreRefusedWithTheirOwnToast() {
        // Order matters in this test. Without a saved port, the check stops at the port toast.
        // After connect, version 8 is expected to be reported as current, and an external
        // download_url is refused before downloading. A short sha256 and a 64-digit one that
        // differs from the file's each get their own refusal after the prompt.
        launch(connected = false)
        checkFromSheet()
        toast("بورت")
        connect()
        offer("version_code=8")
        checkFromSheet()
        toast("محدّث")
        offer("download_url=https://files.example/app.apk")
        checkFromSheet()
        toast("خارجي")
        offer("sha256=abc")
        refused("غير متوفرة")
        offer("sha256=" + "0".repeat(64))
        refused("غير مطابقة")

        offer("")
        // With install permission withheld, accepting the prompt must open the unknown-sources
        // settings for this package instead of the installer.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        checkFromSheet()
        val settings = click(dialog(), BUTTON_POSITIVE)!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:" + activity.packageName, settings.dataString)
        toast("يرجى السماح")
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)

        // These refusals come from the downloaded archive itself, in turn: another package name,
        // version 7 against the offered 9, and a different signer.
        archive("com.other.app", 9, 1)
        refused("اسم حزمة")
        archive(activity.packageName, 7, 1)
        refused("Downgrade")
        archive(activity.packageName, 9, 2)
        refused("التوقيع")
    }

    @Test
    fun panelFileIsSavedToDownloadsThenSharedOrOpened() {
        // The server requires TOK here, accepted either as the session cookie or as a bearer
        // header. The test supplies both: the cookie, and the quoted string returned to the
        // evaluated-JavaScript callback.
        launch("TOK")
        val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1)
        val saved = ByteArrayOutputStream()
        // The first Downloads row, id 1, is bound to `saved`, so the bytes the app writes can be
        // read back.
        shadowOf(activity.contentResolver).registerOutputStream(uri, saved)
        CookieManager.getInstance().setCookie(base, "session=TOK")
        download("$base/files/report.pdf")
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"TOK\"")

        val name = waitFor { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) }
        assertEquals("report.pdf", name.text.toString())
        assertEquals(pdf, saved.toString())
        assertEquals("Download", shadowOf(activity.contentResolver).insertStatements[0].contentValues["relative_path"])
        // The snackbar action opens a dialog whose positive button shares the file and whose
        // neutral button opens it.
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        val choices = dialog()
        // The share arrives wrapped as the EXTRA_INTENT of a chooser, so the stream is read from
        // the inner intent.
        val share = click(choices, BUTTON_POSITIVE)!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        val open = click(choices, BUTTON_NEUTRAL)!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(uri, open.data)
        assertEquals("application/pdf", open.type)
        listOf(share, open).forEach { assertTrue(it.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0) }
    }

    @Test
    fun foreignLinksLeaveTheAppAndDownloadsWithoutCredentialsFail() {
        launch("TOK")
        // blob: and data: URLs must be ignored by the listener, with no activity started and no
        // new toast shown.
        val toasts = ShadowToast.shownToastCount()
        download("blob:$base/5f1c")
        download("data:application/pdf;base64,JVBERg==")
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(toasts, ShadowToast.shownToastCount())

        // A URL outside the panel's origin must be handed to another app as a VIEW intent.
        download("https://files.example/report.pdf")
        assertEquals("https://files.example/report.pdf", shadowOf(activity).nextStartedActivity.dataString)

        download("$base/files/report.pdf")
        // The callback yields JSON null, so no token comes from the page. The server answers 401,
        // and the failure toast must quote that status.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(toast("401").contains("فشل تحميل"))
    }
}
