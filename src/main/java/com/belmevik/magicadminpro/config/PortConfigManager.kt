/*
 * Keeps the user's connection port or code in private shared preferences, validates what the user
 * types, and turns the saved value into the base and start URLs the app loads.
 * validateAndNormalize produces the value that savePort stores. buildBaseUrl, getHiddenHost,
 * isSameActiveOrigin and sanitizeForDisplay read the saved value by default, so they follow
 * whatever was saved last. A dotted IPv4 value is treated as a direct LAN endpoint over plain http
 * and skips the URL template; any other value is placed into the template.
 */
package com.belmevik.magicadminpro.config

import android.content.Context
import com.belmevik.magicadminpro.BuildConfig
import java.net.URI
import java.util.Locale

class PortConfigManager(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isNumericPortMode(): Boolean {
        // With the template constant as written this returns true, so validation takes the
        // numeric-port branch.
        return CONNECTION_URL_TEMPLATE.contains(":{PORT}")
    }

    fun hasSavedPort(): Boolean = getSavedPort().isNotBlank()

    fun getSavedPort(): String {
        // A missing key reads as "", and the value is trimmed on read as well as on write, so
        // hasSavedPort treats whitespace-only as unsaved.
        return prefs.getString(KEY_CONNECTION_PORT, "")?.trim().orEmpty()
    }

    fun savePort(normalizedPort: String) {
        prefs.edit()
            .putString(KEY_CONNECTION_PORT, normalizedPort.trim())
            .apply()
    }

    // Converts Arabic-Indic and Extended Arabic-Indic digits to ASCII digits.
    fun normalizeDigits(input: String): String {
        val builder = StringBuilder(input.length)
        for (char in input.trim()) {
            // Both ranges map by offset from their zero digit: U+0662 gives 0x0662 - 0x0660 + 0x30
            // = '2', so "١٢٢" becomes "122".
            when (char.code) {
                in 0x0660..0x0669 -> builder.append((char.code - 0x0660 + '0'.code).toChar())
                in 0x06F0..0x06F9 -> builder.append((char.code - 0x06F0 + '0'.code).toChar())
                else -> builder.append(char)
            }
        }
        return builder.toString()
    }

    /**
     * Returns (true, normalized value) or (false, a user-facing error message), so the meaning of
     * the second element depends on the first.
     */
    fun validateAndNormalize(rawInput: String): Pair<Boolean, String> {
        val value = normalizeDigits(rawInput)
            .trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .trimEnd('/')

        if (value.isEmpty()) {
            return false to if (isNumericPortMode()) {
                "يرجى إدخال رقم بورت الاتصال (مثال: 122)"
            } else {
                "يرجى إدخال كود التانل أو البورت الخاص بشبكتك"
            }
        }

        if (isDirectLanEndpoint(value)) {
            return true to value
        }

        if (isNumericPortMode()) {
            val port = value.toIntOrNull()
            return if (port != null && port in 1..65535) {
                // Re-emitting through toString drops leading zeros, so "0122" is saved as "122"; 0
                // and 65536 fall outside the range and are rejected.
                true to port.toString()
            } else {
                false to "رقم البورت غير صحيح — أدخل رقم البورت (مثال: 122)"
            }
        }

        val regex = Regex("")
        if (!regex.matches(value)) {
            return false to "كود التانل غير صحيح — استخدم أحرفاً إنجليزية وأرقاماً فقط"
        }

        return true to value.lowercase(Locale.ROOT)
    }

    fun buildBaseUrl(portOrCode: String = getSavedPort()): String {
        val value = portOrCode.trim()
        if (isDirectLanEndpoint(value)) {
            val lanUrl = "http://$value"
            return if (lanUrl.endsWith(":80")) lanUrl.removeSuffix(":80") else lanUrl
        }

        var url = CONNECTION_URL_TEMPLATE.trim()
        // When the template has the placeholder, the value is substituted; otherwise it is
        // appended after a colon, but only if it is non-empty.
        url = if (url.contains("{PORT}")) {
            url.replace("{PORT}", value)
        } else {
            if (value.isNotEmpty()) "$url:$value" else url
        }

        // Default ports are stripped to give one canonical form: a saved "443" yields the template
        // host with no port at all.
        if (url.startsWith("http://", true) && url.endsWith(":80")) {
            url = url.removeSuffix(":80")
        } else if (url.startsWith("https://", true) && url.endsWith(":443")) {
            url = url.removeSuffix(":443")
        }
        return url
    }

    fun buildStartUrl(portOrCode: String = getSavedPort()): String {
        // The start path is joined directly, with no slash inserted between the two parts.
        return buildBaseUrl(portOrCode) + BuildConfig.APP_START_PATH
    }

    fun getHiddenHost(portOrCode: String = getSavedPort()): String {
        return try {
            // A URL that fails to parse yields "", and sanitizeForDisplay then skips the host
            // replacement.
            val parsed = URI(buildBaseUrl(portOrCode))
            parsed.host ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    fun isSameActiveOrigin(candidateUrl: String?, portOrCode: String = getSavedPort()): Boolean {
        // When nothing is saved, no URL counts as the active origin.
        if (portOrCode.isBlank()) return false
        return isSameOrigin(buildBaseUrl(portOrCode), candidateUrl)
    }

    fun sanitizeForDisplay(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        val host = getHiddenHost()
        var sanitized = raw
        if (host.isNotBlank()) {
            // The active host is replaced first, then the template's domain names, then any
            // http(s) URL up to whitespace or a quote, and last any dotted IPv4 address with an
            // optional port.
            sanitized = sanitized.replace(host, "[السيرفر]", ignoreCase = true)
        }
        sanitized = sanitized
            .replace("tun.tunnelhost.example", "[السيرفر]", ignoreCase = true)
            .replace("tunnelhost.example", "[السيرفر]", ignoreCase = true)
            .replace(Regex("https?://[^\\s\"']+"), "[السيرفر]")
            .replace(Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}(:\\d{1,5})?\\b"), "[السيرفر]")
        return sanitized
    }

    companion object {
        private const val PREFS_NAME = "magic_radius_connection_prefs"
        private const val KEY_CONNECTION_PORT = "manual_connection_port"
        private const val CONNECTION_URL_TEMPLATE = "https://tun.tunnelhost.example:{PORT}"

        /**
         * Matches four dot-separated groups of one to three digits, with an optional colon and a
         * port of one to five digits.
         */
        private val LAN_ENDPOINT_REGEX = Regex("^\\d{1,3}(\\.\\d{1,3}){3}(:\\d{1,5})?$")

        fun isSameOrigin(urlA: String?, urlB: String?): Boolean {
            if (urlA.isNullOrBlank() || urlB.isNullOrBlank()) return false
            return try {
                val a = URI(urlA.trim())
                val b = URI(urlB.trim())
                val schemeA = a.scheme?.lowercase(Locale.ROOT).orEmpty()
                val schemeB = b.scheme?.lowercase(Locale.ROOT).orEmpty()
                // Only http and https are compared; a URI with no scheme, or two different
                // schemes, is never the same origin.
                if (schemeA !in setOf("http", "https") || schemeA != schemeB) return false

                val hostA = a.host?.lowercase(Locale.ROOT).orEmpty()
                val hostB = b.host?.lowercase(Locale.ROOT).orEmpty()
                if (hostA.isBlank() || hostA != hostB) return false

                val portA = when {
                    a.port != -1 -> a.port
                    schemeA == "https" -> 443
                    else -> 80
                }
                val portB = when {
                    b.port != -1 -> b.port
                    schemeB == "https" -> 443
                    else -> 80
                }
                portA == portB
            } catch (_: Exception) {
                // Malformed URIs count as different origins.
                false
            }
        }
    }

    private fun isDirectLanEndpoint(value: String): Boolean {
        return LAN_ENDPOINT_REGEX.matches(value)
    }
}
