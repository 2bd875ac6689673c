package com.belmevik.magicadminpro

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.view.WindowManager
import android.webkit.*
import com.belmevik.magicadminpro.security.BiometricLockManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.time.Duration

/** Job 9: the biometric lock; the test plays the device's credentials and the prompt's answer. */
@RunWith(RobolectricTestRunner::class)
class BiometricLockTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun credentials(enrolled: Boolean) {
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(enrolled)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(enrolled)
    }

    private fun unlock() {
        ShadowLooper.idleMainLooper()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()
    }

    private fun secure(activity: MainActivity) =
        activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    private fun lockSwitch(activity: MainActivity): MaterialSwitch {
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_more
        return (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById(R.id.switchBiometricLock)!!
    }

    @Test
    fun lockGuardsStartAndReturnOnceEnabled() {
        credentials(enrolled = true)
        app.getSharedPreferences("magic_radius_connection_prefs", 0).edit().putString("manual_connection_port", "122").commit()
        var activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        lockSwitch(activity).isChecked = true
        unlock()
        assertTrue(secure(activity))

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        val web = activity.findViewById<WebView>(R.id.webView)
        val lock = activity.findViewById<View>(R.id.biometricLockOverlay)
        assertEquals(View.VISIBLE, lock.visibility)
        assertNull(shadowOf(web).lastLoadedUrl)
        unlock()
        assertEquals(View.GONE, lock.visibility)
        assertEquals("https://tun.tunnelhost.example:122/?app_mode=admin", shadowOf(web).lastLoadedUrl)

        controller.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        controller.start().resume()
        assertEquals(View.VISIBLE, lock.visibility)
        activity.findViewById<View>(R.id.btnUnlockBiometric).performClick()
        unlock()
        assertEquals(View.GONE, lock.visibility)

        lockSwitch(activity).isChecked = false
        assertFalse(secure(activity))
    }

    @Test
    fun deviceWithoutCredentialIsNeverLockedOut() {
        credentials(enrolled = false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val switch = lockSwitch(activity)
        switch.isChecked = true
        assertFalse(switch.isChecked)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotBlank())

        val manager = BiometricLockManager(activity)
        manager.setLockEnabled(true)
        var passed = false
        manager.authenticate(onSuccess = { passed = true }, onError = {})
        assertTrue(passed)
        assertFalse(manager.isLockEnabled())
    }

    @Test
    fun relocksOnlyAfterSixtySecondsInBackground() {
        credentials(enrolled = true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = BiometricLockManager(activity)
        manager.setLockEnabled(true)
        assertTrue(manager.shouldRequireUnlockOnResume())
        manager.authenticate(onSuccess = {}, onError = {})
        unlock()
        manager.markWentToBackground()
        ShadowSystemClock.advanceBy(Duration.ofMillis(59_999))
        assertFalse(manager.shouldRequireUnlockOnResume())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        assertTrue(manager.shouldRequireUnlockOnResume())
    }
}
