/*
 * Runs the injected page script in Rhino against a fake page written in JavaScript. The fake
 * page's page functions and bridge methods append to `log`, so each assertion compares the calls
 * that a snippet caused. The context and scope persist for the whole test, so the page is loaded
 * first, then the script, then the actions.
 */
package com.belmevik.magicadminpro

import com.belmevik.magicadminpro.bridge.WebInjectionScript
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.robolectric.RobolectricTestRunner

// Robolectric only because Rhino probes android.os.Build, which is on the test classpath.
@RunWith(RobolectricTestRunner::class)
class WebInjectionScriptTest {

    /**
     * Context.enter binds a Rhino context to the current thread; `exit` leaves it after each test.
     */
    private val cx = Context.enter()
    private val scope = cx.initStandardObjects()
    /**
     * The second argument is the title expected when the page title is empty.
     */
    private val script = WebInjectionScript.buildScript("admin", "Magic Admin Pro")

    // Fake page: records page calls and bridge calls in `log`.
    private val page = """
        var window = this, log = [], listeners = [], tick = null, auth = true;
        var document = { title: 'Report', addEventListener: function (t, f) { listeners.push(f); } };
        function setInterval(f) { tick = f; }
        function isAuthenticated() { return auth; }
        function navigateTo(id) { log.push('nav:' + id); }
        function toggleSidebar() { log.push('toggle'); }
        var MagicAdminBridge = {
            notifyState: function (a, p, s) { log.push('state:' + a + ',' + p + ',' + s); },
            printCurrentPage: function (t) { log.push('print:' + t); },
            saveBase64File: function (d, n, m) { log.push('save:' + d + ',' + n + ',' + m); }
        };
        function click(href) {
            var a = { href: href, getAttribute: function (n) { return n == 'download' ? 'r.csv' : null; } };
            var e = { target: { closest: function () { return a; } }, preventDefault: function () { log.push('prevented'); } };
            listeners.forEach(function (f) { f(e); });
        }
    """

    @After
    fun exit() = Context.exit()

    /**
     * Converts the result to a JS string, so an undefined result becomes the text "undefined".
     */
    private fun js(src: String): String = Context.toString(cx.evaluateString(scope, src, "t", 1, null))

    /**
     * Clears `log` before running `src`, so only the calls `src` made are compared.
     */
    private fun logAfter(src: String): String = js("log = []; $src; log.join(' ')")

    @Test
    fun backNavigationAndStateReports() {
        js(page)
        // Injection reports the initial state once: authenticated, no page yet, sidebar closed.
        assertEquals("state:true,,false", logAfter(script))
        // Back is expected to pop the recorded history. From b it navigates to a, and at the first
        // page it answers AT_ROOT.
        assertEquals("AT_ROOT", js("__magicHandleBack()"))
        assertEquals("nav:a state:true,a,false nav:b state:true,b,false", logAfter("navigateTo('a'); navigateTo('b')"))
        assertEquals("NAVIGATED", js("__magicHandleBack()"))
        assertEquals("nav:a state:true,a,false", js("log.slice(-2).join(' ')"))
        assertEquals("AT_ROOT", js("__magicHandleBack()"))

        // An open sidebar takes priority on back: it is closed instead of navigating.
        assertEquals("toggle state:true,a,true", logAfter("toggleSidebar()"))
        assertEquals("SIDEBAR_CLOSED", js("__magicHandleBack()"))
        assertEquals("toggle state:true,a,false", js("log.slice(-2).join(' ')"))

        // The timer re-wraps a redefined navigateTo and reports logout; unchanged state is not re-sent.
        assertEquals("", logAfter("tick()"))
        val redefine = "navigateTo = function (id) { log.push('nav2:' + id); }; auth = false"
        // After the page replaces navigateTo and logs out, one tick reports auth false once and
        // wraps the new function, so its calls report state again.
        assertEquals("state:false,a,false nav2:c state:false,c,false", logAfter("$redefine; tick(); navigateTo('c')"))
    }

    @Test
    fun printDownloadsAndSecondInjection() {
        js(page)
        js(script)
        assertEquals("print:Report", logAfter("print()"))
        assertEquals("print:Magic Admin Pro", logAfter("document.title = ''; print()"))
        // A data: link with a download name is expected to be intercepted and saved through the
        // bridge, with the MIME type taken from the URL. An https link passes through untouched.
        assertEquals("prevented save:YSxi,r.csv,text/csv", logAfter("click('data:text/csv;base64,YSxi')"))
        assertEquals("", logAfter("click('https://h/file.csv')"))

        js("navigateTo('a'); navigateTo('b')")
        // A second injection must add no listener and report nothing. The earlier history must
        // survive it, so back from c still navigates.
        assertEquals("", logAfter(script))
        assertEquals("1", js("String(listeners.length)"))
        assertEquals("nav:c state:true,c,false", logAfter("navigateTo('c')"))
        assertEquals("NAVIGATED", js("__magicHandleBack()"))
    }
}
