/*
 * Checks a server for a newer admin build and, when one exists, downloads and verifies the APK and
 * passes it to the system installer. checkForUpdates builds the version URL from PortConfigManager
 * and fetches JSON on ioExecutor. It resolves and origin-checks the download link, then posts
 * showUpdatePrompt to the UI thread. Accepting the prompt runs downloadAndInstallApk, which checks
 * the hash format and install permission on the UI thread, then streams and hashes the file on the
 * worker. After the hash matches, verifyDownloadedApkSignature compares package name, version code
 * and signer digests with the installed app before the installer intent is started.
 */
package com.belmevik.magicadminpro.updates

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belmevik.magicadminpro.BuildConfig
import com.belmevik.magicadminpro.config.PortConfigManager
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService

/**
 * The activity is used from both threads: network work runs on ioExecutor, and every toast, dialog
 * and startActivity goes back through activity.runOnUiThread.
 */
class AppUpdateManager(
    private val activity: Activity,
    private val portConfig: PortConfigManager,
    private val ioExecutor: ExecutorService
) {
    /**
     * The manual flag controls only the feedback toasts. An automatic check stays silent unless it
     * finds an update, and then it shows the same prompt.
     */
    fun checkForUpdates(manual: Boolean) {
        // Without a saved port no base URL can be built, so the check stops before any network
        // work.
        if (!portConfig.hasSavedPort()) {
            if (manual) {
                Toast.makeText(activity, "يرجى ضبط بورت الاتصال أولاً", Toast.LENGTH_SHORT).show()
            }
            return
        }
        
        val baseUrl = portConfig.buildBaseUrl()
        // The current VERSION_CODE sent here is the same value that the remote version_code must
        // exceed and the downloaded APK's version code must reach.
        val checkUrl = "$baseUrl/api/v1/app/version?app=${BuildConfig.APP_ROLE}&current_code=${BuildConfig.VERSION_CODE}"
        
        if (manual) {
            Toast.makeText(activity, "جاري التحقق من التحديثات...", Toast.LENGTH_SHORT).show()
        }

        // All blocking I/O runs on the executor, and any exception in it ends in the catch below,
        // which shows a toast only for manual checks.
        ioExecutor.execute {
            try {
                val url = URL(checkUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                // Redirects are not followed. A 3xx reply therefore falls into the non-200 branch
                // instead of leading the request to an unchecked host.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("User-Agent", BuildConfig.APP_UA_TAG)

                // Any status other than 200 is reported to a manual caller as already being on the
                // latest version, not as an error.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                    connection.disconnect()

                    val json = JSONObject(responseText)
                    // A missing version_code defaults to VERSION_CODE, which fails the greater-than
                    // test, so an incomplete reply never triggers a prompt.
                    val remoteVersionCode = json.optInt("version_code", BuildConfig.VERSION_CODE)
                    val remoteVersionName = json.optString("version_name", BuildConfig.VERSION_NAME)
                    val downloadUrl = json.optString("download_url", "").trim()
                    // The hash is trimmed and lowercased here so it can pass the lowercase-only
                    // SHA256_HEX_REGEX. An empty string fails that regex later and blocks the
                    // download.
                    val expectedSha256 = json.optString("sha256", "").trim().lowercase()
                    val changelog = json.optString("changelog", "تحسينات في الأداء والأمان وتجربة الاستخدام.")
                    val forceUpdate = json.optBoolean("force_update", false)

                    // An update is offered only when the remote code is strictly greater than
                    // VERSION_CODE and a link is present.
                    if (remoteVersionCode > BuildConfig.VERSION_CODE && downloadUrl.isNotEmpty()) {
                        // Resolve relative URLs against the configured host.
                        val resolvedDownloadUrl = when {
                            downloadUrl.startsWith("http://", ignoreCase = true) ||
                            downloadUrl.startsWith("https://", ignoreCase = true) -> downloadUrl
                            downloadUrl.startsWith("/") -> "$baseUrl$downloadUrl"
                            else -> "$baseUrl/$downloadUrl"
                        }

                        // Only allow updates from the configured origin or the official update host
                        if (!isAllowedUpdateDownloadOrigin(resolvedDownloadUrl)) {
                            if (manual) {
                                activity.runOnUiThread {
                                    Toast.makeText(
                                        activity,
                                        "تم رفض رابط تحديث خارجي غير موثوق لحماية جهازك",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                            return@execute
                        }
                        val updateInfo = AppUpdateInfo(
                            latestVersionCode = remoteVersionCode,
                            latestVersionName = remoteVersionName,
                            downloadUrl = resolvedDownloadUrl,
                            expectedSha256 = expectedSha256,
                            changelog = changelog,
                            forceUpdate = forceUpdate
                        )
                        
                        // The prompt is posted to the UI thread and skipped if the activity is
                        // finishing or destroyed by the time the reply arrives, since a dialog
                        // cannot be shown on such an activity.
                        activity.runOnUiThread {
                            if (!activity.isFinishing && !activity.isDestroyed) {
                                showUpdatePrompt(updateInfo)
                            }
                        }
                    } else {
                        if (manual) {
                            activity.runOnUiThread {
                                Toast.makeText(activity, "التطبيق محدّث بالفعل على آخر إصدار (v1.3.1)", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                } else {
                    connection.disconnect()
                    if (manual) {
                        activity.runOnUiThread {
                            Toast.makeText(activity, "أنت تستخدم أحدث إصدار حالياً (v1.3.1)", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: Exception) {
                if (manual) {
                    activity.runOnUiThread {
                        Toast.makeText(activity, "تعذر التحقق من التحديثات حالياً — تحقق من اتصال الشبكة", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * A link is accepted if PortConfigManager reports it shares the active origin. Otherwise only
     * HTTPS on port 443 to one of the two fixed hosts passes. Any parse error returns false.
     */
    private fun isAllowedUpdateDownloadOrigin(candidateUrl: String): Boolean {
        if (portConfig.isSameActiveOrigin(candidateUrl)) {
            return true
        }
        return try {
            val uri = URI(candidateUrl.trim())
            // A relative or scheme-less URI has no scheme or host and is rejected here.
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
            val host = uri.host?.lowercase(Locale.ROOT) ?: return false
            val port = if (uri.port != -1) uri.port else 443
            scheme == "https" && port == 443 && (host == "updates.example" || host == "www.updates.example")
        } catch (_: Exception) {
            false
        }
    }

    /**
     * When forceUpdate is true the dialog is not cancelable and has no "later" button, which
     * leaves update as the only choice.
     */
    private fun showUpdatePrompt(updateInfo: AppUpdateInfo) {
        val builder = MaterialAlertDialogBuilder(activity)
            .setTitle("تحديث جديد متاح (v${updateInfo.latestVersionName})")
            .setMessage(
                "يتوفر إصدار جديد من Magic Admin Pro.\n\n" +
                "الإصدار الحالي: v1.3.1\n" +
                "الإصدار الجديد: v${updateInfo.latestVersionName}\n\n" +
                "ما الجديد:\n${updateInfo.changelog}"
            )
            .setPositiveButton("تحديث الآن") { _, _ ->
                downloadAndInstallApk(updateInfo)
            }
            .setCancelable(!updateInfo.forceUpdate)
        
        if (!updateInfo.forceUpdate) {
            builder.setNegativeButton("لاحقاً", null)
        }
        
        builder.show()
    }

    private fun downloadAndInstallApk(updateInfo: AppUpdateInfo) {
        // The expected hash must be exactly 64 lowercase hex digits before anything is downloaded.
        // Without it there is nothing to check the file against.
        if (!SHA256_HEX_REGEX.matches(updateInfo.expectedSha256)) {
            Toast.makeText(
                activity,
                "تم إيقاف التحديث: بصمة التحقق الرقمية (SHA-256) غير متوفرة من السيرفر",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Check for permission to install unknown packages (Android 8.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later the app needs per-app permission to start an install. The
            // method opens that settings screen and returns, so the user must tap update again
            // after granting it.
            if (!activity.packageManager.canRequestPackageInstalls()) {
                Toast.makeText(
                    activity,
                    "يرجى السماح بتثبيت التحديثات من هذا التطبيق ثم الضغط على تحديث مرة أخرى",
                    Toast.LENGTH_LONG
                ).show()
                try {
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
                    activity.startActivity(intent)
                } catch (_: Exception) {
                }
                return
            }
        }
        
        Toast.makeText(
            activity,
            "جاري تحميل التحديث الآمن v${updateInfo.latestVersionName}...",
            Toast.LENGTH_LONG
        ).show()

        // The cache directory and file handling run on the worker so that the UI thread does not
        // block on disk I/O.
        ioExecutor.execute {
            val cacheDir = File(activity.cacheDir, "updates")
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs()
            }
            
            // The file name is keyed by version code, and an older copy is deleted first so that
            // leftover bytes are never hashed or installed.
            val outputFile = File(cacheDir, "admin_update_v${updateInfo.latestVersionCode}.apk")
            if (outputFile.exists()) {
                outputFile.delete()
            }

            try {
                    // Re-validate the download origin right before connecting
                    if (!isAllowedUpdateDownloadOrigin(updateInfo.downloadUrl)) {
                        throw SecurityException("رابط التحديث غير موثوق")
                    }
                    val downloadUrl = URL(updateInfo.downloadUrl)
                    val connection = downloadUrl.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 15000
                    connection.readTimeout = 60000
                    connection.instanceFollowRedirects = false
                    connection.setRequestProperty("User-Agent", BuildConfig.APP_UA_TAG)

                // Any 2xx status is accepted here. Anything else throws and ends in the generic
                // catch, which deletes the file.
                if (connection.responseCode in 200..299) {
                        val digest = MessageDigest.getInstance("SHA-256")
                    connection.inputStream.use { input ->
                        outputFile.outputStream().use { output ->
                            val buffer = ByteArray(16 * 1024)
                            var bytesRead: Int
                                // Each chunk is hashed and written in the same pass, so the digest
                                // covers exactly the bytes saved to disk. read returns -1 at end
                                // of stream, which ends the loop.
                                while (input.read(buffer).also { bytesRead = it } > 0) {
                                digest.update(buffer, 0, bytesRead)
                                output.write(buffer, 0, bytesRead)
                            }
                        }
                    }
                        connection.disconnect()

                        // The 32-byte digest becomes 64 lowercase hex characters, because %02x
                        // prints negative bytes as two unsigned digits (-1 becomes "ff"). That is
                        // the same form as the expected value.
                        val actualDigest = digest.digest().joinToString(separator = "") { "%02x".format(it) }
                        if (!actualDigest.equals(updateInfo.expectedSha256, ignoreCase = true)) {
                            outputFile.delete()
                            throw SecurityException("بصمة الملف المحمّل (SHA-256) غير مطابقة للبصمة الرسمية")
                        }

                        // Belt-and-suspenders: also verify the package signer matched ours pre-install
                        verifyDownloadedApkSignature(outputFile)

                    // getUriForFile throws if no provider with this authority covers the updates
                    // cache directory. That exception lands in the generic catch.
                    val apkUri = FileProvider.getUriForFile(
                        activity,
                        "com.belmevik.magicadminpro.fileprovider",
                        outputFile
                    )

                    // The installer gets a content URI with read permission. NEW_TASK lets it
                    // start as its own task.
                    val installIntent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(apkUri, "application/vnd.android.package-archive")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    activity.runOnUiThread {
                        try {
                            activity.startActivity(installIntent)
                        } catch (e: Exception) {
                            Toast.makeText(activity, "تعذر تشغيل مثبّت التحديث", Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    connection.disconnect()
                    throw IllegalStateException("HTTP ${connection.responseCode}")
                }
                } catch (e: SecurityException) {
                    if (outputFile.exists()) outputFile.delete()
                    val reason = e.message ?: "فشل التحقق الأمني من ملف التحديث"
                    activity.runOnUiThread {
                        // The exception message is passed through sanitizeForDisplay before it
                        // appears in the toast.
                        Toast.makeText(activity, "تحذير أمني: ${portConfig.sanitizeForDisplay(reason)}", Toast.LENGTH_LONG).show()
                    }
            } catch (e: Exception) {
                    if (outputFile.exists()) outputFile.delete()
                activity.runOnUiThread {
                    Toast.makeText(activity, "تعذر تحميل ملف التحديث حالياً — أعد المحاولة لاحقاً", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Rejects downgrades and APKs signed by a different developer certificate
     * than this installed app. Runs before the downloaded package is opened
     * by the system installer.
     */
    private fun verifyDownloadedApkSignature(apkFile: File) {
        val pm = activity.packageManager
        val path = apkFile.absolutePath

        // A null result means the system could not parse the file as a package.
        val archiveInfo = getPackageInfoCompat(pm, path, isArchive = true)
            ?: throw SecurityException("ملف التحديث تالف أو غير صالح")

        if (archiveInfo.packageName != activity.packageName) {
            throw SecurityException("اسم حزمة التحديث غير مطابق للتطبيق الحالي")
        }

        // longVersionCode exists only from Android 9. Older releases fall back to the int
        // versionCode.
        val newVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archiveInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            archiveInfo.versionCode.toLong()
        }
        // Codes below VERSION_CODE are rejected as a downgrade. VERSION_CODE itself passes this
        // step; with code 8, for example, 7 is refused and 8 or 9 continue.
        if (newVersion < BuildConfig.VERSION_CODE) {
            throw SecurityException("تم رفض محاولة الرجوع لإصدار أقدم (Downgrade)")
        }

        val installedInfo = getPackageInfoCompat(pm, activity.packageName, isArchive = false)
            ?: throw SecurityException("تعذر قراءة التوقيع الحالي للتطبيق")

        val archiveDigests = extractSigningCertDigests(archiveInfo)
        val installedDigests = extractSigningCertDigests(installedInfo)
        // Every signer digest of the download must appear among the installed app's digests. An
        // empty set on either side also fails, so a package without readable signatures is never
        // accepted.
        if (archiveDigests.isEmpty() || installedDigests.isEmpty() || !archiveDigests.all { it in installedDigests }) {
            throw SecurityException("التوقيع الرقمي للتحديث غير مطابق للمفتاح الرسمي")
        }
    }

    @Suppress("DEPRECATION")
    private fun getPackageInfoCompat(pm: PackageManager, pathOrPkg: String, isArchive: Boolean): PackageInfo? {
        // Android 13 and later take PackageInfoFlags, Android 9 to 12 use
        // GET_SIGNING_CERTIFICATES, and older versions use the deprecated GET_SIGNATURES. The same
        // flag is used for both archive and installed lookups so that the two results can be
        // compared.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val flags = PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
            if (isArchive) pm.getPackageArchiveInfo(pathOrPkg, flags)
            else pm.getPackageInfo(pathOrPkg, flags)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (isArchive) pm.getPackageArchiveInfo(pathOrPkg, PackageManager.GET_SIGNING_CERTIFICATES)
            else pm.getPackageInfo(pathOrPkg, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            if (isArchive) pm.getPackageArchiveInfo(pathOrPkg, PackageManager.GET_SIGNATURES)
            else pm.getPackageInfo(pathOrPkg, PackageManager.GET_SIGNATURES)
        }
    }

    private fun extractSigningCertDigests(pkgInfo: PackageInfo): Set<String> {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = pkgInfo.signingInfo ?: return emptySet()
            // With several signers, the current signers of the APK contents are used. With one
            // signer, its rotation history is used, so all past certificates in the download must
            // also be known to the installed app.
            if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners ?: emptyArray()
            else signingInfo.signingCertificateHistory ?: emptyArray()
        } else {
            @Suppress("DEPRECATION")
            pkgInfo.signatures ?: emptyArray()
        }
        // Each certificate's bytes are hashed separately, and duplicates collapse in the set. Only
        // these hex digests are compared, never the raw certificates.
        return signers.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) } }.toSet()
    }

    companion object {
        /**
         * Anchored, lowercase-only pattern for a 64-digit SHA-256 hex string. Uppercase input
         * passes only because the value was lowercased when it was read.
         */
        private val SHA256_HEX_REGEX = Regex("^[0-9a-f]{64}$")
    }
}
