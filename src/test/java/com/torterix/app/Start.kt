package com.torterix.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: boots the app in its host and tells what it loaded. Run by the README's command. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val bridge = Host.start().get().bridge
        println("Loaded: " + bridge.webView.url)
        println("Plugins: " + listOf("TolBrowser", "TolPhone", "TolPush").filter { bridge.getPlugin(it) != null }.joinToString())
    }
}
