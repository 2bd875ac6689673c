/*
 * Locks the app behind biometric or device-credential authentication when a stored preference
 * enables it. The code expects this order: call markWentToBackground when leaving, call
 * shouldRequireUnlockOnResume on return, and call authenticate when it answers true. A successful
 * prompt sets the unlocked flag and clears the timer. The flag and the timestamp live only in
 * memory, so a new instance starts locked while the preference persists.
 */
package com.belmevik.magicadminpro.security

import android.content.Context
import android.os.Build
import android.os.SystemClock
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.belmevik.magicadminpro.BuildConfig
import com.belmevik.magicadminpro.R

class BiometricLockManager(private val activity: FragmentActivity) {

    private val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * This flag is false on every new instance, so an enabled lock asks for authentication once
     * before anything else.
     */
    var isUnlockedThisSession: Boolean = false
        private set
    /**
     * Holds the time of the last move to the background from elapsedRealtime, which keeps counting
     * through deep sleep and ignores clock changes. Zero means no timer is pending.
     */
    private var lastBackgroundElapsedMs: Long = 0L

    fun isLockEnabled(): Boolean {
        return prefs.getBoolean(KEY_BIOMETRIC_ENABLED, false)
    }

    fun setLockEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).apply()
        // Turning the lock off marks the session unlocked, so enabling it again does not prompt
        // until the relock timeout or a new instance.
        if (!enabled) {
            isUnlockedThisSession = true
        }
    }

    /**
     * يُرجع أنواع المصادقة المسموحة:
     * - على Android 11+ إن دعم الجهاز BIOMETRIC_STRONG + DEVICE_CREDENTIAL: تُستخدم هذه التركيبة.
     * - وإلا: BIOMETRIC_WEAK + DEVICE_CREDENTIAL.
     */
    private fun resolveAllowedAuthenticators(): Int {
        val manager = BiometricManager.from(activity)
        // Pairing BIOMETRIC_STRONG with DEVICE_CREDENTIAL is supported only from API 30. Older
        // versions get the weak-plus-credential pair without probing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val composite =
                BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
            if (manager.canAuthenticate(composite) == BiometricManager.BIOMETRIC_SUCCESS) {
                return composite
            }
        }
        return BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }

    fun canUseBiometricOrCredential(): Boolean {
        val manager = BiometricManager.from(activity)
        val required = resolveAllowedAuthenticators()
        return manager.canAuthenticate(required) == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun markWentToBackground() {
        lastBackgroundElapsedMs = SystemClock.elapsedRealtime()
    }

    fun shouldRequireUnlockOnResume(): Boolean {
        if (!isLockEnabled()) return false
        // If this instance was never unlocked, a prompt is needed regardless of timing.
        if (!isUnlockedThisSession) return true
        // Example: backgrounded at 100000 ms and resumed at 161000 ms gives 61000 ≥ 60000, so the
        // session relocks. Resuming at 130000 ms gives 30000 and stays unlocked. A zero stamp
        // skips this check.
        if (lastBackgroundElapsedMs > 0L) {
            val backgroundDuration = SystemClock.elapsedRealtime() - lastBackgroundElapsedMs
            if (backgroundDuration >= RELOCK_TIMEOUT_MS) {
                isUnlockedThisSession = false
                return true
            }
        }
        return false
    }

    /**
     * Clearing the stamp makes later resumes skip the timeout check until markWentToBackground
     * runs again.
     */
    fun resetBackgroundTimer() {
        lastBackgroundElapsedMs = 0L
    }

    fun authenticate(onSuccess: () -> Unit, onError: (String) -> Unit) {
        // With no usable biometric or credential, the lock preference is switched off and the
        // caller is let through, so an unenrolled device is never locked out.
        if (!canUseBiometricOrCredential()) {
            setLockEnabled(false)
            isUnlockedThisSession = true
            onSuccess()
            return
        }

        val allowed = resolveAllowedAuthenticators()
        val executor = ContextCompat.getMainExecutor(activity)
        // Callbacks run on the main executor, so onSuccess and onError can touch the UI directly.
        // A single rejected attempt (onAuthenticationFailed) is not overridden: it leaves the
        // prompt open and does not call onError.
        val prompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                isUnlockedThisSession = true
                lastBackgroundElapsedMs = 0L
                onSuccess()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                onError(errString.toString())
            }
        })

        // No negative button is set because the allowed set includes DEVICE_CREDENTIAL, and
        // BiometricPrompt rejects a negative button in that combination.
        val builder =
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.biometric_lock_title))
                .setSubtitle(BuildConfig.APP_DISPLAY_NAME)
                .setDescription(activity.getString(R.string.biometric_lock_subtitle))
                .setAllowedAuthenticators(allowed)

        prompt.authenticate(builder.build())
    }

    companion object {
        private const val PREFS_NAME = "magic_admin_pro_prefs"
        private const val KEY_BIOMETRIC_ENABLED = "biometric_lock_enabled"
        private const val RELOCK_TIMEOUT_MS = 60_000L
    }
}
