package com.torterix.app

import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class TabChromeClient(
    private val plugin: TolBrowserPlugin,
    private val tab: TolBrowserPlugin.Tab,
    private val id: String,
    private val isInternal: Boolean,
) : WebChromeClient() {
    override fun onReceivedTitle(v: WebView, title: String?) { plugin.state(tab) }

    override fun onCreateWindow(v: WebView, dialog: Boolean, gesture: Boolean, msg: Message): Boolean {
        // A throwaway WebView catches the popup's first navigation, reports its URL as an "open"
        // event for this tab, and is destroyed then or with the tab; no popup window is shown.
        val probe = WebView(plugin.bridge.activity).also { tab.probes += it }
        probe.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(c: WebView, r: WebResourceRequest): Boolean {
                plugin.emit(plugin.ev("open", id, "url" to r.url.toString()))
                tab.probes -= c; c.destroy(); return true
            }
        }
        (msg.obj as WebView.WebViewTransport).webView = probe
        msg.sendToTarget(); return true
    }

    // Same-origin requests are granted outright; other origins are asked for the mapped kinds.
    override fun onPermissionRequest(request: PermissionRequest) {
        if (plugin.sameOrigin(request.origin)) { request.grant(request.resources); return }
        // Unmapped resources drop out and duplicates collapse, so two resources mapping to one
        // kind are asked about once.
        val kinds = request.resources.mapNotNull { plugin.siteKind[it] }.distinct()
        if (kinds.isEmpty()) { request.deny(); return }   // nothing to ask
        plugin.ask(id, plugin.host(request.origin), kinds, request) { granted ->
            // Grant only the resources the verdict covered; the rest of the request denies.
            val ok = request.resources.filter { plugin.siteKind[it].orEmpty() in granted }.toTypedArray()
            if (ok.isEmpty()) request.deny() else request.grant(ok)
        }
    }

    // Drop the pending prompt for a request that was cancelled.
    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        // Compared by identity, so only the prompt for this exact request is dropped.
        plugin.asks.values.removeAll { it.key === request }
    }

    // Internal tabs and same-origin pages get location directly; other sites are asked.
    override fun onGeolocationPermissionsShowPrompt(origin: String?, cb: GeolocationPermissions.Callback) {
        val o = Uri.parse(origin ?: "")
        if (isInternal || plugin.sameOrigin(o)) { cb.invoke(origin, true, false); return }
        // The last argument false means WebView keeps no decision, so the site is asked again next
        // time.
        plugin.ask(id, plugin.host(o), listOf("location"), "geo") { s -> cb.invoke(origin, "location" in s, false) }
    }
    override fun onGeolocationPermissionsHidePrompt() {
        plugin.asks.values.removeAll { it.tab == id && it.key == "geo" }
    }

    override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean {
        // Without an activity this returns false, telling WebView no chooser was opened.
        val a = plugin.act() ?: return false; return a.chooseFiles(cb, p)
    }
    /**
     * Without an activity the custom view is dismissed at once, so the page is not left waiting.
     */
    override fun onShowCustomView(v: View, cb: CustomViewCallback) { plugin.act()?.showFull(v, cb) ?: cb.onCustomViewHidden() }
    override fun onHideCustomView() { plugin.act()?.hideFull() }
}
