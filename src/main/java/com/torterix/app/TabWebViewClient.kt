/*
 * Handles one tab's WebView traffic for the plugin. Main-frame navigations go through allow() or
 * verdict(), and ad-host sub-resources get empty 204 replies when ad-blocking is on. Page
 * lifecycle callbacks refresh state(tab). A crashed renderer removes the tab, its asks, probes and
 * shown entry, then emits a blocked event.
 */
package com.torterix.app

import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream

class TabWebViewClient(
    private val plugin: TolBrowserPlugin,
    private val tab: TolBrowserPlugin.Tab,
    private val id: String,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
        if (!req.isForMainFrame) return false                 // let subresources through
        // Returning true cancels the WebView load, so a false from allow() stops this navigation.
        return !plugin.allow(tab, req.url)
    }
    override fun shouldInterceptRequest(v: WebView, req: WebResourceRequest): WebResourceResponse? {
        val uri = req.url
        // A main-frame load with a verdict is stopped and handed back to allow() on the UI thread.
        if (req.isForMainFrame && plugin.verdict(tab, uri) != null) {
            // shouldInterceptRequest runs off the UI thread, so WebView calls must be posted to
            // it.
            plugin.bridge.activity.runOnUiThread {
                v.stopLoading()
                plugin.allow(tab, uri)
            }
            return WebResourceResponse("text/plain", "utf-8", 403, "Blocked", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        }
        // Ad-block only applies to sub-resources.
        if (!plugin.adblock || req.isForMainFrame) return null
        // Matching hosts get a 204 with no body; any other sub-resource returns null and loads
        // normally.
        return if (plugin.hostIn(plugin.host(uri), plugin.adHosts))
            WebResourceResponse("text/plain", "utf-8", 204, "Blocked", emptyMap(), null) else null
    }
    override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) { plugin.state(tab) }
    override fun onPageFinished(v: WebView, url: String?) {
        // The injected script runs on every page finish before the state refresh; an empty script
        // skips evaluation.
        if (plugin.inject.isNotEmpty()) v.evaluateJavascript(plugin.inject, null)
        plugin.state(tab)
    }
    override fun doUpdateVisitedHistory(v: WebView, url: String?, isReload: Boolean) { plugin.state(tab) }
    override fun onRenderProcessGone(v: WebView, detail: RenderProcessGoneDetail): Boolean {
        val live = plugin.tabs[id]
        // Tear down only if this WebView is still the live one for the id; otherwise nothing is
        // removed, though the crash still counts as handled.
        if (live?.web === v) {
            plugin.tabs.remove(id); plugin.asks.values.removeAll { it.tab == id }
            plugin.shown = plugin.shown.filter { it.first != id }
            (v.parent as? ViewGroup)?.removeView(v); v.destroy(); live.probes.forEach { it.destroy() }
            plugin.emit(plugin.ev("blocked", id, "url" to "", "why" to "That page stopped working. Fix: open it again."))
        }
        return true   // handled — the app process (and the other tabs) keep running
    }
}
