/*
 * Drives the TolBrowser plugin on a MainActivity started by Host, calling its methods as the page
 * would and checking what follows. Results are read from three places: the events the plugin
 * emits, the WebView state that Robolectric's shadows record, and system effects such as toasts,
 * window flags and stopped services. Each test gets a fresh activity, a Page that keeps every
 * answer, and a live list from the plugin's "event" listener, so assertions filter events by type
 * after the fact. Tab WebViews are reached through the plugin's tabs map. Their clients are called
 * directly to simulate loads, requests, popups, permission prompts and crashes.
 */
package com.torterix.app

import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import android.view.WindowManager
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import com.torterix.stubs.Fingerprint
import com.torterix.stubs.ScreenConsent
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    private lateinit var app: MainActivity
    private lateinit var page: Page
    private lateinit var tb: TolBrowserPlugin
    /**
     * Page.listen returns a live view, so this list grows as the plugin emits and always reflects
     * events up to the moment it is read.
     */
    private lateinit var events: List<JSObject>

    /**
     * The page and its listener are set up before any test call, so no event is missed. tb is the
     * same plugin instance that page calls reach, so its tabs map reflects those calls.
     */
    @Before fun start() {
        app = Host.start().get()
        page = Page(app.bridge)
        tb = app.bridge.getPlugin("TolBrowser").instance as TolBrowserPlugin
        events = page.listen("TolBrowser", "event")
    }

    /**
     * Builds call data from pairs, with values of any type put in as they are; for example, o("x"
     * to 0) puts the number 0 under x.
     */
    private fun o(vararg kv: Pair<String, Any>) = JSObject().apply { kv.forEach { put(it.first, it.second) } }
    /**
     * Opens a tab through the plugin and returns its WebView. The !! make the test fail at once if
     * the answer has no id or no tab is stored under it.
     */
    private fun open(url: String, vararg kv: Pair<String, Any>): WebView {
        val id = page.call("TolBrowser", "open", o("url" to url, *kv))!!.getString("id")!!
        return tb.tabs[id]!!.web
    }
    /**
     * Returns all recorded events of one type, in emission order. It is re-evaluated on each call,
     * so it also sees events emitted since the last read.
     */
    private fun of(type: String) = events.filter { it.getString("type") == type }
    /**
     * A GET request with no headers, gesture or redirect, letting tests vary only the URL and
     * whether it is for the main frame.
     */
    private fun req(url: String, main: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Configure sets a global block list, a host-to-profile map and an inject script. A tab's own
     * only list narrows it further. Navigating the unrestricted tab to bank.example yields the one
     * open event, which carries the work profile.
     */
    @Test fun tabsLoadOnlyWhatTheRulesAllow() {
        page.call("TolBrowser", "configure", o("block" to JSArray(listOf("bad.example")),
            "profiles" to o("bank.example" to "work"), "inject" to "window.x=1"))
        // shop may visit only shop.example. The tab opened next has no list of its own, so only
        // the global block applies to it.
        val shop = open("https://shop.example/", "only" to JSArray(listOf("shop.example")))
        val any = open("https://ads.bad.example/")
        assertEquals("https://shop.example/", shadowOf(shop).lastLoadedUrl)
        // ads.bad.example is a subdomain of bad.example, so the tab exists but nothing is ever
        // loaded into it.
        assertNull(shadowOf(any).lastLoadedUrl)
        // Tab ids come from the plugin, so the id is found by matching the WebView by identity.
        page.call("TolBrowser", "go", o("id" to tb.tabs.keys.first { tb.tabs[it]!!.web === shop }, "url" to "https://other.example/"))
        val anyId = tb.tabs.keys.first { tb.tabs[it]!!.web === any }
        page.call("TolBrowser", "go", o("id" to anyId, "url" to "https://bank.example/"))
        // Blocked events arrive in order: first the refused open, then other.example, which lies
        // outside shop's only list.
        assertEquals(listOf("https://ads.bad.example/", "https://other.example/"), of("blocked").map { it.getString("url") })
        assertEquals("work", of("open").single().getString("profile"))
        // The blocked go left shop on its first page.
        assertEquals("https://shop.example/", shadowOf(shop).lastLoadedUrl)
        page.call("TolBrowser", "go", o("id" to anyId, "url" to "https://fine.example/"))
        assertEquals("https://fine.example/", shadowOf(any).lastLoadedUrl)
        // A finished load runs the inject script and reports the tab's state.
        shadowOf(any).webViewClient.onPageFinished(any, "https://fine.example/")
        assertEquals("window.x=1", shadowOf(any).lastEvaluatedJavascript)
        assertEquals("https://fine.example/", of("state").last().getString("url"))
        // A main-frame load with a verdict is stopped by the client as well.
        assertEquals(403, shadowOf(any).webViewClient.shouldInterceptRequest(any, req("https://bad.example/", true))!!.statusCode)
    }

    /**
     * The popup's WebView is handed back through the WebViewTransport, and its first main-frame
     * navigation is reported as an open event for that URL. Downloads from a blocked host count as
     * blocked, while plain http on an allowed host is refused with a toast. A custom view is
     * attached to the window and released through its callback.
     */
    @Test fun popupsDownloadsAndFullscreenFromATab() {
        page.call("TolBrowser", "configure", o("block" to JSArray(listOf("bad.example"))))
        val w = open("https://shop.example/")
        val chrome = shadowOf(w).webChromeClient
        val popup = w.WebViewTransport()
        // The transport is the message's obj, as the onCreateWindow contract has it, so the plugin
        // can place the popup's WebView there and send the message.
        chrome.onCreateWindow(w, false, true, android.os.Message.obtain(android.os.Handler(android.os.Looper.getMainLooper()), 0, popup))
        shadowOf(popup.webView).webViewClient.shouldOverrideUrlLoading(popup.webView, req("https://pop.example/", true))
        assertEquals("https://pop.example/", of("open").single().getString("url"))
        shadowOf(w).downloadListener.onDownloadStart("https://bad.example/f.zip", "UA", null, "application/zip", 0)
        // The download from the blocked host adds exactly one blocked event.
        assertEquals(1, of("blocked").size)
        shadowOf(w).downloadListener.onDownloadStart("http://shop.example/f.zip", "UA", null, "application/zip", 0)
        assertEquals("Only secure (https) downloads can be saved.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        var hidden = false
        val video = View(app)
        // onShowCustomView must attach the view to the decor view. onHideCustomView must then call
        // the callback passed here, which sets hidden.
        chrome.onShowCustomView(video) { hidden = true }
        assertEquals(app.window.decorView, video.parent)
        chrome.onHideCustomView()
        assertTrue(hidden)
    }

    @Test fun hostRules() {
        assertTrue(tb.hostIn("a.b.example", setOf("b.example")))
        assertFalse(tb.hostIn("notb.example", setOf("b.example")))
        assertEquals("news.example", tb.host(Uri.parse("https://WWW.News.Example/x")))
        assertTrue(tb.sameOrigin(Uri.parse("https://sample-app.example/other")))
        assertFalse(tb.sameOrigin(Uri.parse("https://sample-app.example:8443/")))
    }

    /**
     * With adblock on, subresources from a listed host or its subdomains get a 204 response. Other
     * hosts, and main-frame loads even of the ad host itself, get null, so WebView loads them
     * normally.
     */
    @Test fun adblockAnswersAdSubresourcesWith204() {
        page.call("TolBrowser", "configure", o("adblock" to true, "adHosts" to JSArray(listOf("ads.example"))))
        val w = open("https://news.example/")
        val c = shadowOf(w).webViewClient
        assertEquals(204, c.shouldInterceptRequest(w, req("https://x.ads.example/a.js", false))!!.statusCode)
        assertNull(c.shouldInterceptRequest(w, req("https://cdn.example/a.js", false)))
        assertNull(c.shouldInterceptRequest(w, req("https://ads.example/", true)))
    }

    /**
     * A request from sample-app.example, the host that sameOrigin accepts in hostRules, is granted
     * in full at once. Other origins become an ask event listing camera and microphone. The page's
     * answer grants only the kinds it allowed, mapped back to WebView resource names.
     */
    @Test fun sitePermissionsAreAskedOfThePage() {
        val w = open("https://meet.example/")
        val granted = mutableListOf<List<String>>()
        // deny records an empty list, so granted gains one entry per decision either way, and
        // single() proves that exactly one decision was made so far.
        fun request(origin: String) = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(r: Array<String>) { granted += r.toList() }
            override fun deny() { granted += emptyList<String>() }
        }
        val chrome = shadowOf(w).webChromeClient
        chrome.onPermissionRequest(request("https://sample-app.example"))
        assertEquals(2, granted.single().size)
        chrome.onPermissionRequest(request("https://meet.example"))
        val ask = of("ask").single()
        assertEquals(listOf("camera", "microphone"), JSArray(ask.getJSONArray("kinds").toString()).toList<String>())
        // Allowing only camera grants only RESOURCE_VIDEO_CAPTURE.
        page.call("TolBrowser", "answer", o("ask" to ask.getString("ask")!!, "allow" to JSArray(listOf("camera"))))
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted.last())
        // A cancelled request is dropped, so a late answer reaches nothing.
        val cancelled = request("https://meet.example")
        chrome.onPermissionRequest(cancelled)
        chrome.onPermissionRequestCanceled(cancelled)
        // asks is empty after the cancel, which shows that the answered ask was also removed once
        // answered.
        assertTrue(tb.asks.isEmpty())
        var geo: Boolean? = null
        // Geolocation prompts go through the same ask-and-answer path, and allowing location calls
        // the callback with allow true.
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example") { _, allow, _ -> geo = allow }
        page.call("TolBrowser", "answer", o("ask" to of("ask").last().getString("ask")!!, "allow" to JSArray(listOf("location"))))
        assertEquals(true, geo)
    }

    /**
     * The page's JavaScript interface is registered as TolPage. Text that does not parse as JSON
     * yields no event, so exactly one page event arrives, with the parsed object under msg.
     * Host.idle runs the queued main-looper work first, and only then is the event seen.
     */
    @Test fun pageMessagesBecomePageEvents() {
        val w = open("https://shop.example/")
        val bridge = shadowOf(w).getJavascriptInterface("TolPage") as PageBridge
        bridge.send("{\"cart\":2}")
        bridge.send("not json")
        Host.idle()
        assertEquals(2, of("page").single().getJSObject("msg")!!.getInteger("cart"))
    }

    /**
     * While the shown tab has history, back steps back in it. When it cannot, the tab closes and a
     * closed event names it. With no tab left, back reaches the app's own WebView, whose evaluated
     * script mentions tolBack.
     */
    @Test fun backStepsInTheShownTabThenClosesIt() {
        val w = open("https://shop.example/a")
        val id = tb.tabs.keys.single()
        page.call("TolBrowser", "go", o("id" to id, "url" to "https://shop.example/b"))
        // The WebView keeps the history; here the host plays it.
        shadowOf(w).pushEntryToHistory("https://shop.example/a")
        shadowOf(w).pushEntryToHistory("https://shop.example/b")
        // show positions the tab at the given box and makes its WebView visible.
        page.call("TolBrowser", "show", o("id" to id, "x" to 0, "y" to 10, "width" to 100, "height" to 50))
        assertEquals(View.VISIBLE, w.visibility)
        app.onBackPressedDispatcher.onBackPressed()
        assertEquals("https://shop.example/a", w.url)
        app.onBackPressedDispatcher.onBackPressed()
        assertTrue(tb.tabs.isEmpty())
        assertEquals(id, of("closed").single().getString("tab"))
        app.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(app.bridge.webView).lastEvaluatedJavascript.contains("tolBack"))
    }

    /**
     * A renderer crash in one tab removes only that tab and is reported as a single blocked event;
     * the other tab stays.
     */
    @Test fun aCrashedTabGoesAlone() {
        val a = open("https://a.example/")
        open("https://b.example/")
        // didCrash true marks the renderer as crashed, not killed by the system.
        shadowOf(a).webViewClient.onRenderProcessGone(a, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        assertEquals(1, tb.tabs.size)
        assertEquals(1, of("blocked").size)
    }

    @Test fun barsRepaintTheSystemBars() {
        // bars paints the decor view's background in the given color at full opacity, so #112233
        // becomes 0xFF112233.
        page.call("TolBrowser", "bars", o("color" to "#112233", "dark" to true))
        assertEquals(0xFF112233.toInt(), (app.window.decorView.background as android.graphics.drawable.ColorDrawable).color)
    }

    private fun speech() = of("speech")
    /**
     * The time from now until the next task queued on the main looper, which is how long until a
     * queued restart would run.
     */
    private fun nextDelay() = shadowOf(android.os.Looper.getMainLooper()).nextScheduledTaskTime.minusMillis(android.os.SystemClock.uptimeMillis())

    /**
     * With RECORD_AUDIO granted, listen answers ok at once. Of several results only the first is
     * emitted as text, and a restart is then queued 200 ms out.
     */
    @Test fun voiceGivesTheTopResult() {
        shadowOf(app.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(true, page.call("TolBrowser", "listen")!!.getBool("ok"))
        val r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        r.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello", "hallo")) })
        assertEquals("hello", speech().single().getString("text"))
        assertEquals(Duration.ofMillis(200), nextDelay())
    }

    /**
     * A blank result emits nothing. NO_MATCH restarts after 200 ms and a network error after 1500
     * ms. A permission error ends the session with one event flagged end. After that, the next
     * queued task is over a minute away, so no restart is pending.
     */
    @Test fun voiceRestartsAndEndsByItsRules() {
        shadowOf(app.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        page.call("TolBrowser", "listen")
        val r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        r.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(" ")) })
        assertTrue(speech().isEmpty())
        // The restart queued after the blank result runs here, before the next error is triggered.
        Host.idle(); shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        r.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals(Duration.ofMillis(200), nextDelay())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        r.triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        assertEquals(Duration.ofMillis(1500), nextDelay())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        r.triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
        assertEquals(true, speech().single().getBool("end"))
        Host.idle()
        assertTrue(nextDelay() > Duration.ofMinutes(1))
        // A late result from the ended session says nothing.
        r.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("late")) })
        assertEquals(1, speech().size)
    }

    /**
     * sign answers only after the fingerprint prompt, so a null here means the call is still
     * waiting.
     */
    private fun sign(nonce: String): JSObject? = page.call("TolBrowser", "sign", o("nonce" to nonce))

    /**
     * The nonce is sent as base64 without line wraps. After a touch, the late answer carries a DER
     * signature, which is checked with SHA256withECDSA over the raw nonce bytes against the
     * tol-sign entry's public key.
     */
    @Test fun signUnlocksTheDeviceKeyForTheNonce() {
        val nonce = byteArrayOf(7, 1, 2)
        assertNull(sign(android.util.Base64.encodeToString(nonce, android.util.Base64.NO_WRAP)))
        Fingerprint.touch(); Host.idle()
        val r = page.late()!!
        assertEquals("der", r.getString("encoding"))
        // load(null) must run before the keystore can be read.
        val key = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getCertificate("tol-sign").publicKey
        assertTrue(java.security.Signature.getInstance("SHA256withECDSA").run {
            initVerify(key); update(nonce); verify(android.util.Base64.decode(r.getString("signature"), 0))
        })
    }

    /**
     * A cancelled prompt resolves the waiting call with cancelled true. Input that is not base64
     * resolves at once with cancelled, and no prompt is left showing.
     */
    @Test fun signCancelsOnAnyFailure() {
        assertNull(sign("AAAA"))
        Fingerprint.cancel(); Host.idle()
        assertEquals(true, page.late()!!.getBool("cancelled"))
        assertEquals(true, sign("not base64!")!!.getBool("cancelled"))
        assertFalse(Fingerprint.showing())
    }

    /**
     * share waits on the screen-capture consent, so it first answers null. The helper then returns
     * the given result to the activity that was started for it and runs the queued work.
     */
    private fun consent(result: Int, data: android.content.Intent?) {
        assertNull(page.call("TolBrowser", "share"))
        val asked = shadowOf(app).nextStartedActivityForResult
        shadowOf(app).receiveResult(asked.intent, result, data)
        Host.idle()
    }

    // Native graphics: the ImageReader then holds real pixels.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun shareSendsFramesAfterConsent() {
        val system = ScreenConsent()
        // A second share before the consent answers the first with false; the consent answers the second.
        assertNull(page.call("TolBrowser", "share"))
        consent(android.app.Activity.RESULT_OK, system.granted())
        // late(1) reads the first share call's answer and late() the second's: the earlier one
        // ended with ok false, the later with ok true, both in frames mode.
        assertEquals("{\"ok\":false,\"mode\":\"frames\"}", page.late(1).toString())
        assertEquals("{\"ok\":true,\"mode\":\"frames\"}", page.late().toString())
        // The system's compositor draws the mirrored screen into the display's surface.
        val surface = (ScreenShare::class.java.getDeclaredField("display").apply { isAccessible = true }
            .get(ScreenShare) as android.hardware.display.VirtualDisplay).surface
        // One red frame drawn into that surface is what produces the frame event once the looper
        // idles.
        surface.unlockCanvasAndPost(surface.lockCanvas(null).apply { drawColor(android.graphics.Color.RED) })
        Host.idle()
        // The frame arrives as a JPEG data URL.
        assertTrue(of("frame").single().getString("data")!!.startsWith("data:image/jpeg;base64,/9j/"))
        // unshare ends the projection, which system.stopped records, and stops ScreenShareService.
        page.call("TolBrowser", "unshare")
        assertTrue(system.stopped)
        assertEquals(ScreenShareService::class.java.name, shadowOf(Host.app).nextStoppedService.component!!.className)
    }

    /**
     * A cancelled consent resolves ok false. So does an OK result whose intent carries no
     * projection data.
     */
    @Test fun aRefusedShareResolvesFalse() {
        consent(android.app.Activity.RESULT_CANCELED, null)
        assertEquals(false, page.late()!!.getBool("ok"))
        // Consent without a projection token fails to start and is undone.
        consent(android.app.Activity.RESULT_OK, android.content.Intent())
        assertEquals(false, page.late()!!.getBool("ok"))
    }

    /**
     * Sends the text base64-encoded and reads only ok from the answer, so a missing answer counts
     * as false.
     */
    private fun print(text: String) =
        page.call("TolBrowser", "print", o("data" to android.util.Base64.encodeToString(text.toByteArray(), 0)))!!.getBool("ok") == true
    /**
     * Infix and binds tighter than !=, so this tests the masked keep-screen-on bit.
     */
    private fun keptOn(a: MainActivity) = a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    /**
     * Pairs with a local server socket, prints, and reads the exact bytes on the accepted
     * connection. soTimeout makes accept fail after 5 s instead of hanging. A second activity then
     * prints again without pairing, and its window keeps the screen on.
     */
    @Test fun printGoesToThePairedPrinterAndResumesOnOpen() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { printer ->
            printer.soTimeout = 5000
            assertEquals(true, page.call("TolBrowser", "printPair", o("address" to "127.0.0.1:${printer.localPort}"))!!.getBool("ok"))
            printer.accept().use { assertTrue(print("hi")); assertEquals("hi", String(it.getInputStream().readNBytes(2))) }
            // Host.start clears StorePrintLink's one field, yet the next print still reaches the
            // paired address, so the pairing is restored on open.
            val again = Host.start().get()
            page = Page(again.bridge)
            printer.accept().use { assertTrue(print("ok")); assertEquals("ok", String(it.getInputStream().readNBytes(2))) }
            assertTrue(keptOn(again))
        }
    }

    @Test fun printFailsWithNoPrinter() {
        assertFalse(keptOn(app))
        // The socket is bound and closed at once to get a port with no listener, so pairing fails
        // and print has no printer. The screen is not kept on before any pairing.
        val gone = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals(false, page.call("TolBrowser", "printPair", o("address" to "127.0.0.1:$gone"))!!.getBool("ok"))
        assertEquals(false, print("x"))
    }
}
