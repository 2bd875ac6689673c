/*
 * Robolectric tests for PortConfigManager, built on the test application's context, covering three
 * things: how typed input is validated and normalized, how start URLs and origins are derived from
 * it, and how server addresses are masked in messages. The shared `ports` instance keeps what
 * `savePort` stores, so later calls in the same test see it. The assertions placed before each
 * save depend on that order.
 */
package com.belmevik.magicadminpro

import com.belmevik.magicadminpro.config.PortConfigManager
import com.belmevik.magicadminpro.config.PortConfigManager.Companion.isSameOrigin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PortConfigManagerTest {

    private val ports = PortConfigManager(RuntimeEnvironment.getApplication())
    /**
     * Placeholder the sanitizer is expected to put where an address was. The expected strings
     * below are built from it.
     */
    private val server = "[السيرفر]"

    @Test
    fun validatesInputAndBuildsStartUrl() {
        // Each of these must be rejected: empty, blank, 0, 65536 (one past the highest TCP port,
        // 65535) and a digit string with a letter. Each bad input is passed as the assertion
        // message, so a failure names it.
        for (bad in listOf("", "  ", "0", "65536", "12a")) assertFalse(bad, ports.validateAndNormalize(bad).first)
        assertEquals(true to "122", ports.validateAndNormalize("122"))
        // Arabic-Indic and Extended Arabic-Indic digits are expected to normalize to the ASCII
        // port "122".
        assertEquals(true to "122", ports.validateAndNormalize("١٢٢"))
        assertEquals(true to "122", ports.validateAndNormalize("۱۲۲"))
        assertEquals(true to "192.168.50.50", ports.validateAndNormalize("192.168.50.50"))
        assertEquals(true to "192.168.50.50:8080", ports.validateAndNormalize("192.168.50.50:8080"))
        // The scheme and the trailing slash are expected to be stripped, leaving only the host.
        assertEquals(true to "192.168.50.50", ports.validateAndNormalize("http://192.168.50.50/"))
        // A bare port gives an https URL on the fixed tunnel host. A host:port gives plain http on
        // that host. Both carry the admin-mode query.
        assertEquals("https://tun.tunnelhost.example:122/?app_mode=admin", ports.buildStartUrl("122"))
        assertEquals("http://192.168.50.50:8080/?app_mode=admin", ports.buildStartUrl("192.168.50.50:8080"))
    }

    @Test
    fun comparesOrigins() {
        // Default ports count as given: https without a port equals :443 and http equals :80.
        // Paths are ignored, and scheme and host compare case-insensitively.
        assertTrue(isSameOrigin("https://h", "https://h:443/x"))
        assertTrue(isSameOrigin("http://h/a", "HTTP://H:80"))
        assertFalse(isSameOrigin("https://h", "http://h"))
        assertFalse(isSameOrigin("https://h", "https://g"))
        assertFalse(isSameOrigin("https://h:8443", "https://h"))
        // Only http and https are expected to qualify, so even identical ftp origins do not match.
        // Empty or null input never matches.
        assertFalse(isSameOrigin("ftp://h", "ftp://h"))
        assertFalse(isSameOrigin("", "https://h"))
        assertFalse(isSameOrigin("https://h", null))

        val url = "https://tun.tunnelhost.example:122/page"
        // With no port saved, nothing matches. After saving 122, a URL on that port matches, but
        // port 123 does not.
        assertFalse(ports.isSameActiveOrigin(url))
        ports.savePort("122")
        assertTrue(ports.isSameActiveOrigin(url))
        assertFalse(ports.isSameActiveOrigin("https://tun.tunnelhost.example:123/"))
    }

    @Test
    fun hidesServerAddressesInMessages() {
        // A URL is expected to be replaced from its scheme through its query. A bare IPv4 address
        // is replaced together with any :port.
        assertEquals("GET $server failed", ports.sanitizeForDisplay("GET https://a.example/api?x=1 failed"))
        assertEquals("no route to $server or $server now", ports.sanitizeForDisplay("no route to 10.0.0.5 or 10.0.0.5:8080 now"))
        ports.savePort("192.168.50.50:8080")
        // "_" blocks the IPv4 rule, so only the saved-host rule can hide it.
        assertEquals("host=${server}_", ports.sanitizeForDisplay("host=192.168.50.50_"))
        // Blank or null messages come back as an empty string rather than as the placeholder.
        assertEquals("", ports.sanitizeForDisplay("  "))
        assertEquals("", ports.sanitizeForDisplay(null))
    }
}
