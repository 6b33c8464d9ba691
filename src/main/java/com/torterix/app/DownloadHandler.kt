package com.torterix.app

import android.net.Uri
import android.webkit.WebView

class DownloadHandler(
    private val plugin: TolBrowserPlugin,
    private val tab: TolBrowserPlugin.Tab,
    private val web: WebView,
) : Function4<String, String?, String?, String?, Unit> {
    /**
     * Without an activity the download is dropped with no event.
     */
    override fun invoke(url: String, ua: String?, cd: String?, mime: String?) {
        val uri = Uri.parse(url)
        // Blocked, restricted or profile verdicts go back through allow(); otherwise download normally.
        if (plugin.verdict(tab, uri) in listOf("block", "only", "profile")) plugin.allow(tab, uri)
        else plugin.act()?.download(web, url, ua, cd, mime)
    }
}
