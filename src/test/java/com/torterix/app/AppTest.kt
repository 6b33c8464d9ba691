/*
 * Robolectric tests drive MainActivity through an ActivityController and check its behaviour from
 * the outside, through shadows of the WebView, the activity, the notification and download
 * managers, and shared prefs. The app's https requests go to a loopback HttpServer through a URL
 * stream handler factory installed once in the companion's init. Each test sets `status` and
 * `body` for that server, and @Before resets them. Work that completes later is awaited with
 * `wait`, which sleeps and idles in turns until a condition holds.
 */
package com.torterix.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import com.getcapacitor.JSObject
import com.sun.net.httpserver.HttpServer
import com.torterix.stubs.MediaStoreDownloads
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowResolveInfo
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * These statics live for the whole JVM, so one server and one handler factory serve every
     * test, and each test must set `status` and `body` itself.
     */
    companion object {
        // The site is played on this machine: in the tests alone, the app's fixed https URLs go to
        // a local server answering `status` and `body`.
        var status = 200
        var body = ""
        /**
         * Port 0 lets the system pick a free port, read back later as site.address.port, and a
         * backlog of 0 means the system default.
         */
        val site: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { x ->
                val b = body.toByteArray()
                // A length of -1 sends no body at all; 0 would mean chunked, so an empty body must
                // take -1, and any other body is sent with its exact byte count.
                x.sendResponseHeaders(status, if (b.isEmpty()) -1 else b.size.toLong())
                // Closing the response body through `use` ends the exchange, and the client waits
                // until it does.
                x.responseBody.use { it.write(b) }
            }
            start()
        }
        init {
            // The factory can be set only once per JVM and throws on a second try, so runCatching
            // keeps a repeated init from failing the class; returning null leaves every protocol
            // except https with its default handler.
            runCatching { URL.setURLStreamHandlerFactory { p -> if (p != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) = URL("http", "127.0.0.1", site.address.port, u.file).openConnection()
            } } }
        }
    }

    /**
     * Reassigned by tests that start a fresh activity, so `app`, `web` and `loaded` always read
     * the current controller.
     */
    private lateinit var c: ActivityController<MainActivity>
    private val app get() = c.get()
    private val web get() = app.bridge.webView
    /**
     * The last URL passed to loadUrl on the shadow, not a page that actually finished loading.
     */
    private val loaded get() = shadowOf(web).lastLoadedUrl
    private val prefs get() = Host.app.getSharedPreferences("tol-app", 0)

    /**
     * Each test starts with a 404 and an empty body, so no earlier test's reply leaks in.
     */
    @Before fun start() { status = 404; body = ""; c = Host.start() }

    /**
     * At most 200 rounds of 20 ms, about 4 seconds; on timeout it returns quietly and the next
     * assertion reports the failure.
     */
    private fun wait(done: () -> Boolean) { repeat(200) { if (done()) return; Thread.sleep(20); Host.idle() } }
    private fun texts(v: View): List<TextView> =
        if (v is TextView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
    /**
     * The first TextView, in depth-first order, whose text equals `s` exactly, or null when none
     * is on screen.
     */
    private fun text(s: String) = texts(app.window.decorView).firstOrNull { it.text == s }

    @Test fun startsTheSiteLockedDown() {
        assertEquals("https://sample-app.example/tol/", web.url)
        assertTrue(listOf("TolBrowser", "TolPhone", "TolPush").all { app.bridge.getPlugin(it) != null })
        assertFalse(web.settings.allowFileAccess || web.settings.allowContentAccess)
        assertEquals(100, web.settings.textZoom)
        assertEquals(0, app.window.attributes.flags and WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }

    /**
     * Each change copies the current configuration, so only uiMode and fontScale differ between
     * calls.
     */
    @Test fun configChangesRepaintAndRezoom() {
        fun change(night: Boolean, scale: Float) = c.configurationChange(Configuration(app.resources.configuration).apply {
            uiMode = Configuration.UI_MODE_TYPE_NORMAL or if (night) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
            fontScale = scale
        })
        change(true, 2f)
        assertEquals(0xFF0C1510.toInt(), (app.window.decorView.background as ColorDrawable).color)
        // The expected zoom values are not proportional to the scale: 2 gives 150 and 0.5 gives
        // 85.
        assertEquals(150, web.settings.textZoom)
        change(false, 0.5f)
        assertEquals(0xFFF1F4F1.toInt(), (app.window.decorView.background as ColorDrawable).color)
        assertEquals(85, web.settings.textZoom)
    }

    @Test fun deepLinksLoadOnlyTheSitesTolPages() {
        // Returns the last loaded URL after a VIEW intent, so a rejected link shows up as whatever
        // was loaded before it.
        fun link(u: String): String? { c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(u))); return loaded }
        assertEquals("https://sample-app.example/tol/a/b?x=1#f", link("https://www.sample-app.example/tol/a/b?x=1#f"))
        assertEquals("https://sample-app.example/tol/inbox?x=2", link("sampleapp://tol/inbox?x=2"))
        assertEquals("https://sample-app.example/tol/inbox", link("sampleapp://inbox"))
        for (u in listOf("https://evil.example/tol/x", "https://sample-app.example/admin", "sampleapp://tol/../admin", "http://sample-app.example/tol/"))
            // The last accepted link was the inbox, so every rejected link must leave that URL as
            // the last load.
            assertEquals("https://sample-app.example/tol/inbox", link(u))
        // The offline page reloads the wanted page on resume; other pages stay.
        web.loadUrl(app.bridge.errorUrl)
        c.pause().resume()
        assertEquals("https://sample-app.example/tol/inbox", loaded)
        web.loadUrl("https://sample-app.example/tol/other")
        c.pause().resume()
        assertEquals("https://sample-app.example/tol/other", loaded)
    }

    @Test fun backClosesFullscreenThenAsksThePageThenHistory() {
        var hidden = 0
        val video = View(app)
        app.showFull(video) { hidden++ }
        // The existing comment holds: only the second call's hide callback has run (+10); the
        // first view stays until back.
        app.showFull(View(app)) { hidden += 10 }      // one at a time: the second is dismissed
        assertEquals(10, hidden)
        app.onBackPressedDispatcher.onBackPressed()
        assertEquals(11, hidden)
        assertNull(video.parent)
        app.onBackPressedDispatcher.onBackPressed()
        // The page's JavaScript reply "true" means the page handled back, so history must not
        // move.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(0, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(true)
        app.onBackPressedDispatcher.onBackPressed()
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, shadowOf(web).goBackInvocations)
        // On the error page, back sends the task to the background instead of stepping through
        // history.
        web.loadUrl(app.bridge.errorUrl)
        app.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(app).isTaskMovedToBack)
    }

    /**
     * Plays the WebView download listener with user agent "UA/1", the given Content-Disposition,
     * mime type text/plain and length 0.
     */
    private fun download(url: String, cd: String? = null) =
        shadowOf(web).downloadListener.onDownloadStart(url, "UA/1", cd, "text/plain", 0)

    @Test fun downloadsSaveToDownloads() {
        val store = Robolectric.setupContentProvider(MediaStoreDownloads::class.java, MediaStore.AUTHORITY)
        val nm = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        download("data:text/plain;base64,aGk=", "attachment; filename=\"hi.txt\"")
        wait { nm.size() > 0 }
        // The stub store keeps rows in insertion order with ids from 1, and is_pending 0 marks a
        // write that has finished.
        val (row, file) = store.rows.values.last()
        assertEquals("hi.txt hi 0", "${row.getAsString("_display_name")} ${file.readText()} ${row.getAsInteger("is_pending")}")
        assertEquals("Saved to Downloads", nm.allNotifications.single().extras.getString("android.text"))
        download("data:,a%20b")
        // The second save is row 2; the wait also covers its pending flag being cleared before its
        // file is read.
        wait { store.rows.size == 2 && store.rows.getValue(2).first.getAsInteger("is_pending") == 0 }
        assertEquals("a b", store.rows.values.last().second.readText())
        // The notification permission is asked once, from the first save.
        assertTrue(prefs.getBoolean("askedNotifications", false))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app).lastRequestedPermission.requestedPermissions.single())
        download("http://sample-app.example/a.txt")
        assertEquals("Only secure (https) downloads can be saved.", ShadowToast.getTextOfLatestToast())
        CookieManager.getInstance().setCookie("https://sample-app.example/", "s=1")
        download("https://sample-app.example/a.txt")
        val dm = shadowOf(Host.app.getSystemService(DownloadManager::class.java))
        val headers = shadowOf(dm.getRequest(0)).requestHeaders.associate { it.first to it.second }
        // The session cookie and the page's user agent must both reach the DownloadManager
        // request, and nothing else.
        assertEquals(mapOf("Cookie" to "s=1", "User-Agent" to "UA/1"), headers)
    }

    @Test fun blobDownloadsSaveOncePerToken() {
        val store = Robolectric.setupContentProvider(MediaStoreDownloads::class.java, MediaStore.AUTHORITY)
        // The interface object's class is not visible to the test, so `save` is called through
        // reflection.
        val saver = shadowOf(web).getJavascriptInterface("TolSave")
        fun save(t: String, data: String) = saver.javaClass.getMethod("save", String::class.java, String::class.java).invoke(saver, t, data)
        // Each blob download injects JavaScript carrying a fresh token in `var t="…"`, pulled out
        // here by the regex.
        fun token(): String { download("blob:https://sample-app.example/1"); return Regex("var t=\"([^\"]+)\"").find(shadowOf(web).lastEvaluatedJavascript)!!.groupValues[1] }
        val t = token()
        save(t, "data:text/plain;base64,aGk=")
        save(t, "data:text/plain;base64,aGk=")
        wait { ShadowToast.getTextOfLatestToast()?.startsWith("Saved") == true }
        // Gives a duplicate save time to land before the rows are counted.
        Thread.sleep(100)
        assertEquals(1, store.rows.size)
        save(token(), "big")
        Host.idle()
        assertEquals("That file is too big to save here (over 50 MB).", ShadowToast.getTextOfLatestToast())
    }

    @Test fun pickingFilesAndTheCamera() {
        shadowOf(Host.app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ShadowResolveInfo.newResolveInfo("Camera", "com.camera"))
        // Starts as an empty array, not null, so the final assertNull proves a cancel delivers
        // null.
        var got: Array<Uri>? = arrayOf()
        val cb = ValueCallback<Array<Uri>> { got = it }
        fun params(capture: Boolean, vararg accept: String) = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(*accept)
            override fun isCaptureEnabled() = capture
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        assertTrue(app.chooseFiles(cb, params(true, "image/*")))
        val cam = shadowOf(app).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.action)
        val out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The single file under cache/captures gets one byte, so the capture counts as taken when
        // RESULT_OK comes back.
        java.io.File(Host.app.cacheDir, "captures").listFiles()!!.single().writeBytes(byteArrayOf(1))
        shadowOf(app).receiveResult(cam.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(out), got?.toList())
        // A plain input that takes images offers the camera beside the picker.
        app.chooseFiles(cb, params(false, ".png", "image/jpeg"))
        val chooser = shadowOf(app).nextStartedActivityForResult.intent
        val pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The ".png" extension is turned into image/png beside the plain image/jpeg type.
        assertEquals(listOf("image/png", "image/jpeg"), pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        // One extra intent, the camera, is offered beside the picker.
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/1")))
        assertEquals(listOf(Uri.parse("content://docs/1")), got?.toList())
        app.chooseFiles(cb, params(false, "text/plain"))
        shadowOf(app).receiveResult(shadowOf(app).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(got)
    }

    private fun checked(s: Int, b: String, shows: Boolean = false): String? {
        // Removing updateChecked makes the next start check again; a fresh activity runs that
        // check.
        status = s; body = b; prefs.edit().remove("updateChecked").commit()
        c = Host.start()
        wait { prefs.contains("updateChecked") }
        // When no banner is expected, a short sleep and idle give a late banner the chance to
        // appear and fail the test.
        if (shows) wait { text("A new version is ready") != null } else { Thread.sleep(100); Host.idle() }
        return text("A new version is ready")?.text?.toString()
    }
    /**
     * The smallest manifest the check reads: an Android versionCode and a download url.
     */
    private fun manifest(code: Int, url: String) = """{"platforms":{"android":{"versionCode":$code,"url":"$url"}}}"""

    @Test fun updateBannerOffersANewerVersion() {
        assertEquals("A new version is ready", checked(200, manifest(2, "app.apk"), true))
        text("Update")!!.performClick()
        // A relative url resolves under the site's /download/ path.
        assertEquals("https://sample-app.example/download/app.apk", shadowOf(app).nextStartedActivity.dataString)
        assertNull(text("A new version is ready"))
        assertEquals("A new version is ready", checked(200, manifest(2, "app.apk"), true))
        text("✕")!!.performClick()
        // A dismissed banner stays hidden across a pause and resume.
        c.pause().resume()
        Thread.sleep(200); Host.idle()
        assertNull(text("A new version is ready"))
    }

    @Test fun updateRules() {
        // A versionCode of 1, an http url or a 404 each show no banner.
        assertNull(checked(200, manifest(1, "app.apk")))
        assertNull(checked(200, manifest(2, "http://sample-app.example/app.apk")))
        assertNull(checked(404, ""))
        // The check time is recorded even after a failed check.
        assertTrue(prefs.getLong("updateChecked", 0) > 0)
    }

    @Test fun aCallWakesTheScreenAndKeepsItsLink() {
        c = Host.start(Intent(Host.app, MainActivity::class.java).putExtra("tol_kind", "call").putExtra("tol_url", "/tol/#phone"))
        assertTrue(shadowOf(app).showWhenLocked && shadowOf(app).turnScreenOn)
        assertTrue(app.window.attributes.flags and WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED != 0)
        assertEquals("/tol/#phone", prefs.getString("push_open", null))
        prefs.edit().remove("push_open").commit()
        // The call's end, or any other intent, takes the wake down again.
        Page(app.bridge).call("TolPhone", "ended", JSObject().put("uuid", "u1"))
        // The page's TolPhone "ended" call alone must drop show-when-locked and keep-screen-on.
        assertFalse(shadowOf(app).showWhenLocked || app.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        c.newIntent(Intent().putExtra("tol_kind", "call"))
        c.newIntent(Intent().putExtra("tol_url", "https://evil.example/"))
        // A call intent without a URL, or one with a foreign URL, must not store push_open.
        assertFalse(prefs.contains("push_open"))
        assertFalse(shadowOf(app).turnScreenOn || app.window.attributes.flags and WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED != 0)
    }

    @Test fun aCrashedRendererRecreatesTheActivity() {
        val before = app
        shadowOf(web).webViewClient.onRenderProcessGone(web, object : android.webkit.RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        Host.idle()
        // A crashed renderer must leave a new activity instance behind, not the old one.
        assertNotSame(before, app)
    }
}
