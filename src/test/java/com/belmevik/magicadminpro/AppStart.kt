package com.belmevik.magicadminpro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Start example: launches MainActivity as Android would (Robolectric is the host here) and prints
 * what the user sees. With -Daddress=HOST:PORT it types the address into the port-setup field,
 * presses Save, plays the WebView engine's page-finished (the WebView loads nothing here) and
 * waits briefly for the automatic update check against that address.
 *   mvn -q test -Dtest=AppStart -Daddress=127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        report(activity)
        val address = System.getProperty("address")
        if (!address.isNullOrBlank()) {
            activity.findViewById<TextView>(R.id.inputConnectionPort).text = address
            activity.findViewById<View>(R.id.btnSaveConnectionPort).performClick()
            val webView = activity.findViewById<android.webkit.WebView>(R.id.webView)
            val url = shadowOf(webView).lastLoadedUrl
            println("Loaded URL: $url")
            shadowOf(webView).webViewClient.onPageFinished(webView, url)
            val until = System.currentTimeMillis() + 5000
            while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < until) {
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                Thread.sleep(100)
            }
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
            report(activity)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/app-start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window picture: ${png.absolutePath}")
    }

    private fun report(activity: MainActivity) {
        val screens = mapOf(
            R.id.biometricLockOverlay to "lock screen",
            R.id.portSetupOverlay to "port setup",
            R.id.offlineOverlay to "offline screen",
            R.id.splashOverlay to "splash (connecting)"
        )
        val shown = screens.entries.firstOrNull { activity.findViewById<View>(it.key).visibility == View.VISIBLE }
        println("Screen: " + (shown?.value ?: "web panel"))
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { dialog ->
            val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
            println("Dialog: $title\n" + dialog.findViewById<TextView>(android.R.id.message)?.text)
        }
    }
}
