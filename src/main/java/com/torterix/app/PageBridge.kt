package com.torterix.app

import android.webkit.JavascriptInterface
import com.getcapacitor.JSObject

// JavaScript bridge for one tab; page messages are emitted as "page" events for that tab.
class PageBridge(private val plugin: TolBrowserPlugin, private val id: String) {
    @JavascriptInterface
    fun send(json: String) {
        // Malformed JSON never emits; an event is posted to the UI thread because interface calls
        // arrive on another thread.
        try {
            val o = JSObject(json)
            plugin.bridge.activity.runOnUiThread { plugin.emit(plugin.ev("page", id, "msg" to o)) }
        } catch (_: Exception) { /* ignore malformed pages */ }
    }
}
