package com.belmevik.magicadminpro.bridge

import org.json.JSONObject

/** Helper script injected after each page load; runs once per page. */
object WebInjectionScript {

    @Suppress("UNUSED_PARAMETER")
    fun buildScript(role: String, appName: String): String {
        // Quoted JS string literal, safe to drop into the script.
        val app = JSONObject.quote(appName)
        return """
(function () {
    if (window.__magicInjected) return;
    window.__magicInjected = true;
    var APP = $app;
    var hist = [], cur = '', open = false, skip = false, last = null;

    function bridge() { return window.MagicAdminBridge || null; }

    function authed() {
        try {
            return typeof window.isAuthenticated === 'function' && !!window.isAuthenticated();
        } catch (e) { return false; }
    }

    // Report (loggedIn, page, sidebar) only when it changed.
    function report() {
        var b = bridge(), li = authed(), key = li + '|' + cur + '|' + open;
        if (!b || key === last) return;
        last = key;
        b.notifyState(li, cur, open);
    }

    // Wrap page functions (again if the page redefined them).
    function wrap() {
        var nav = window.navigateTo, tog = window.toggleSidebar;
        if (typeof nav === 'function' && !nav.__magic) {
            window.navigateTo = function (id) {
                var r = nav.apply(this, arguments);
                if (!skip && cur && cur !== String(id)) hist.push(cur);
                cur = String(id);
                report();
                return r;
            };
            window.navigateTo.__magic = true;
        }
        if (typeof tog === 'function' && !tog.__magic) {
            window.toggleSidebar = function () {
                var r = tog.apply(this, arguments);
                open = !open;
                report();
                return r;
            };
            window.toggleSidebar.__magic = true;
        }
    }

    window.__magicHandleBack = function () {
        wrap();
        if (open && typeof window.toggleSidebar === 'function') {
            window.toggleSidebar();
            return 'SIDEBAR_CLOSED';
        }
        if (hist.length && typeof window.navigateTo === 'function') {
            var prev = hist.pop();
            skip = true;
            // The wrapped navigateTo sets cur and reports; skip keeps prev off the history.
            try { window.navigateTo(prev); } finally { skip = false; }
            return 'NAVIGATED';
        }
        return 'AT_ROOT';
    };

    window.print = function () {
        var b = bridge();
        if (b) b.printCurrentPage(document.title || APP);
    };

    // data:[mime][;base64],payload -> [base64, mime]
    function parseDataUrl(url) {
        var c = url.indexOf(','), parts = url.substring(5, c).split(';');
        var body = url.substring(c + 1);
        if (parts[parts.length - 1].toLowerCase() !== 'base64') {
            body = btoa(unescape(encodeURIComponent(decodeURIComponent(body))));
        }
        return [body, parts[0] || 'text/plain'];
    }

    // blob:/data: downloads are ignored by the native download listener.
    document.addEventListener('click', function (e) {
        var a = e.target && e.target.closest ? e.target.closest('a') : null;
        var href = a ? String(a.href || a.getAttribute('href') || '') : '';
        var kind = href.substring(0, 5).toLowerCase(), b = bridge();
        if (!b || (kind !== 'blob:' && kind !== 'data:')) return;
        e.preventDefault();
        var name = a.getAttribute('download') || APP;
        function save(url) {
            try { var d = parseDataUrl(url); b.saveBase64File(d[0], name, d[1]); } catch (err) {}
        }
        if (kind === 'data:') return save(href);
        fetch(href).then(function (r) { return r.blob(); }).then(function (blob) {
            var fr = new FileReader();
            fr.onload = function () { save(String(fr.result)); };
            fr.readAsDataURL(blob);
        });
    }, true);

    wrap();
    report();
    setInterval(function () { wrap(); report(); }, 1000);
})();
"""
    }
}
