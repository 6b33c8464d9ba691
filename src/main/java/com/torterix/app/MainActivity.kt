/*
 * Hosts the site inside the bridge's WebView and adds the native pieces around it: deep links
 * limited to the site's /tol path, hardware back, edge-to-edge bars themed by the page, fullscreen
 * video, camera and file picking, saving downloads to the public Downloads folder, screen-share
 * consent, and an update banner for installs outside Play. Each activity-result launcher is
 * registered as a field and keeps one pending callback, which is resolved before a new request
 * replaces it. `wanted` holds the last own-site page, so the offline page can reload it when the
 * network returns. The update check runs on a background thread and posts its banner back to the
 * UI thread, and onDestroy clears every posted task.
 */
package com.torterix.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaScannerConnection
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updatePadding
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.getcapacitor.BridgeActivity
import com.getcapacitor.Plugin
import com.getcapacitor.WebViewListener
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * `bridge` comes from Capacitor's BridgeActivity and supplies the WebView and plugin registry; it
 * is read with null-safe calls throughout, so each feature quietly does nothing when it is absent.
 */
class MainActivity : BridgeActivity() {
    private val site = "sample-app.example"                // our own hosts only
    /**
     * This is also the first value of `wanted`, so the offline retry has a target before any
     * own-site page has loaded.
     */
    private val home = "https://$site/tol/"                // fixed start
    /**
     * Relative download URLs in the manifest are resolved against this address in checkUpdate().
     */
    private val latest = "https://$site/download/latest.json" // same host as the site
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), the minimum gap between unforced
     * update checks.
     */
    private val day = 24L * 60 * 60 * 1000
    /**
     * Lazy, so the preferences are opened on first use after the Context exists; it holds the
     * "updateChecked" stamp and the "askedNotifications" flag.
     */
    private val prefs by lazy { getSharedPreferences("tol-app", MODE_PRIVATE) }
    /**
     * Every delayed task goes through this handler, so the single removeCallbacksAndMessages(null)
     * in onDestroy stops the hourly update loop, pending network retries and blob-token expiries
     * together.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set only after registration succeeds, so onDestroy unregisters only a callback that was
     * actually registered.
     */
    private var net: ConnectivityManager.NetworkCallback? = null
    /**
     * Non-null while the banner is on screen; checkUpdate() and showUpdate() both test it so that
     * at most one banner exists.
     */
    private var updateBar: View? = null
    /**
     * The page's fullscreen video view while it is shown; back() tests it first.
     */
    private var fullView: View? = null
    /**
     * Paired with fullView; hideFull() clears it before invoking it, so the WebView is told once
     * per presentation.
     */
    private var fullDone: WebChromeClient.CustomViewCallback? = null
    /**
     * Null means no page override, and paintBars() then picks a fill from the system night mode.
     */
    private var barsColor: Int? = null
    private var barsDark: Boolean? = null
    /**
     * Updated on each own-site page load and by every accepted deep link; retryIfOffline() reloads
     * it.
     */
    private var wanted = home
    /**
     * One slot: a second beginShare() before the consent result arrives answers the earlier
     * callback with false and takes its place.
     */
    private var shareDone: ((Boolean) -> Unit)? = null
    /**
     * The slot is cleared before the callback runs, so a callback that starts another share sets a
     * fresh slot that this result does not overwrite.
     */
    private val shareLaunch = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val done = shareDone
        shareDone = null
        // A refused consent, a cancelled dialog or a missing result intent all report false.
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            try {
                ScreenShare.start(this, data)  // capture starts only now, with the consent intent
                done?.invoke(true)
            } catch (e: Exception) {
                ScreenShare.stop()             // undo a partial start
                done?.invoke(false)
            }
        } else done?.invoke(false)
    }

    /**
     * Capture is not started here; the system consent dialog opens, and only its RESULT_OK intent
     * reaches ScreenShare.start() in the shareLaunch callback.
     */
    fun beginShare(done: (Boolean) -> Unit) {
        shareDone?.invoke(false)
        shareDone = done
        getSystemService(MediaProjectionManager::class.java)
            .createScreenCaptureIntent()
            .let { shareLaunch.launch(it) }
    }

    /**
     * Ends both the capture and the service, so it can be called whether or not a share ever
     * started.
     */
    fun endShare() {
        ScreenShare.stop()
        stopService(Intent(this, ScreenShareService::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Our plugins must be registered before super.onCreate(). Push is optional.
        registerPlugin(TolBrowserPlugin::class.java)
        // registerPlugin calls must come before super.onCreate(), which builds the bridge from the
        // registered plugin list.
        registerPlugin(TolPhonePlugin::class.java)
        // The push plugin is looked up by class name, so the code compiles and runs without that
        // class; only ClassNotFoundException is caught.
        try {
            registerPlugin(
                Class.forName("com.torterix.app.TolPushPlugin")
                    as Class<out Plugin>
            )
        } catch (e: ClassNotFoundException) { /* push not in this build */ }
        super.onCreate(savedInstanceState)
        TolPhonePlugin.keepOpen(this, intent)   // a call that started us
        // This does nothing unless the launching intent's "tol_kind" extra is exactly "call".
        wakeForCall(intent)
        // Remote debugging only in debug builds.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        // Set up after super.onCreate() so the content view that receives the inset listener
        // already exists.
        edgeToEdge()
        // Hardware back goes through back().
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Enabled for the whole activity lifetime, so every back press goes to back() and
            // never to the default finish.
            override fun handleOnBackPressed() = back()
        })
        // Everything below needs the WebView; the back callback and edge-to-edge setup above are
        // installed even without it.
        val web = bridge?.webView ?: return     // null only if Capacitor failed to boot
        // Together with the next line, pages cannot read file: or content: URLs through the
        // WebView.
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        // fontScale 1.3 gives textZoom 130; see zoom() for the 85–150 clamp.
        web.settings.textZoom = zoom()          // honor the system font size
        // Downloads from the page are routed to download().
        attachDownloads(web) { url, ua, cd, mime -> download(web, url, ua, cd, mime) }
        bridge.addWebViewListener(object : WebViewListener() {
            // Only own-site https pages update `wanted`, so foreign pages never become the offline
            // retry target.
            override fun onPageLoaded(v: WebView) {
                val u = v.url?.let(Uri::parse) ?: return
                if (ours(u)) wanted = u.toString()
            }
            // The crash is reported as handled, and the activity is rebuilt with a fresh WebView;
            // posting lets recreate() run after this callback has returned.
            override fun onRenderProcessGone(v: WebView, d: RenderProcessGoneDetail): Boolean {
                main.post { recreate() }
                return true
            }
        })
        // Registration can fail; retryIfOffline() in onResume covers that case.
        watchNetwork()
        // A saved print pairing resumes on open and keeps the screen on.
        val link = StorePrintLink.get(this)
        if (link.saved() != null) {
            // A saved pairing is resumed on every cold start, and the screen is kept on for as
            // long as this activity runs.
            link.resume()
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Recheck for an update every hour while the app runs.
        main.postDelayed(object : Runnable {
            override fun run() {
                // An unforced check still obeys the one-day stamp, so most hourly ticks return
                // without touching the network.
                checkUpdate(false)
                // The runnable re-posts itself each hour, and onDestroy ends the loop by clearing
                // the handler.
                main.postDelayed(this, 60L * 60 * 1000)
            }
        }, 60L * 60 * 1000)
    }

    /**
     * Distinguishes the first onResume after onCreate from later resumes.
     */
    private var started = false
    override fun onResume() {
        super.onResume()
        retryIfOffline()                        // a swipe-to-refresh can't fire with no page
        // The first resume (cold open) checks for an update regardless of the daily throttle.
        checkUpdate(!started)
        // From now on, resumes use the daily throttle.
        started = true
    }

    override fun onDestroy() {
        // Pending tasks capture this activity, so they are dropped before it is destroyed or
        // recreated.
        main.removeCallbacksAndMessages(null)
        // Wrapped because unregistering can throw; net is cleared either way.
        net?.let { runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) } }
        net = null
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        paintBars()                             // system bars follow the phone's setting
        // Keeps text scaling in step with a font-size change that arrives while the activity stays
        // alive.
        bridge?.webView?.settings?.textZoom = zoom()
        // The banner's width cap depends on screenWidthDp, which can change on rotation or resize.
        sizeUpdateBar()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at the newest intent rather than the one that first started
        // the activity.
        setIntent(intent)
        TolPhonePlugin.keepOpen(this, intent)   // a call that woke the app
        wakeForCall(intent)
        val target = linkTarget(intent.data) ?: return   // foreign links stay out
        // Recording the target first means that if it loads the offline page, the retry returns to
        // the link.
        wanted = target
        bridge?.webView?.loadUrl(target)
    }

    // An incoming call must light the screen and show over the keyguard. Only
    // "call" intents get it; other kinds never raise it and take it down again.
    private fun wakeForCall(intent: Intent?) {
        if (intent?.getStringExtra("tol_kind") != "call") return callOver()
        // API 27 and later use the activity methods; the window flags below are added on every
        // version, and they also keep the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        )
    }

    // Ends what wakeForCall raised, once the call has ended or another intent arrives. The screen
    // stays on while a print pairing is saved, as onCreate keeps it.
    fun callOver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        }
        @Suppress("DEPRECATION")
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        if (StorePrintLink.get(this).saved() == null) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // Whether a link points at our own site over https.
    private fun ours(u: Uri): Boolean =
        u.scheme == "https" && u.host?.lowercase()?.removePrefix("www.") == site

    // Maps a link we own to the in-app path, keeping the query + fragment so a
    // shared link lands where it points. Any other host is refused.
    private fun linkTarget(u: Uri?): String? {
        u ?: return null
        val rest: List<String>
        val scheme = u.scheme?.lowercase()
        when {
            scheme == "https" && ours(u) && u.pathSegments.firstOrNull() == "tol" -> {    // our host, under /tol only
                rest = u.pathSegments.drop(1)
            }
            scheme == "sampleapp" -> {  // custom scheme: the host counts as the first path segment
                // An empty host adds nothing, and the leading "tol" is optional here, so both the
                // bare path and the "tol"-prefixed path land in the same place.
                rest = (listOfNotNull(u.host?.takeIf { it.isNotEmpty() }) + u.pathSegments)
                    .let { s -> if (s.firstOrNull() == "tol") s.drop(1) else s }
            }
            else -> return null                  // other hosts, file:, content:, … are out
        }
        // `.`/`..` segments would escape the /tol/** lock when re-assembled
        // — reject rather than canonicalize.
        if (rest.any { it == "." || it == ".." }) return null
        // The scheme and authority are always rebuilt from constants, so the incoming port, user
        // info and host never survive.
        val b = Uri.Builder().scheme("https").authority(site).appendPath("tol")
        // appendPath encodes each decoded segment again, so a slash inside a segment stays inside
        // that segment.
        rest.forEach(b::appendPath)
        if (rest.isEmpty()) b.appendEncodedPath("")
        // The query and fragment are copied in their encoded form, unchanged.
        u.encodedQuery?.let(b::encodedQuery)
        u.encodedFragment?.let(b::encodedFragment)
        return b.build().toString()
    }

    // Hardware back: fullscreen video closes first, then an open tab, then the
    // page's own handler (modals close), then a normal history step, and only
    // then does the task leave. Offline has nothing behind it, so it leaves.
    private fun back() {
        // Each step returns after acting, so one back press performs at most one of these actions.
        if (fullView != null) { hideFull(); return }          // exit fullscreen video first
        if (browser()?.backInTab() == true) return           // closed a tab; we stay
        // Without a WebView there is no history to walk, so the task leaves.
        val web = bridge?.webView ?: return leave()
        if (web.url?.contains("/offline.html") == true) return leave()
        // The wrapper turns a missing tolBack, a falsy result or a thrown error into false;
        // evaluateJavascript returns the result as JSON text, so a handled press arrives as the
        // string "true".
        web.evaluateJavascript("(function(){try{return !!(window.tolBack&&window.tolBack())}catch(e){return false}})()") { r ->
            if (r == "true") return@evaluateJavascript       // the page handled it
            // This runs in the async result callback, so the history step waits for the page's
            // answer.
            if (web.canGoBack()) web.goBack() else leave()
        }
    }
    /**
     * Moving the task to the background keeps the activity and its page alive; finish() is used
     * only when the system refuses the move.
     */
    private fun leave() { if (!moveTaskToBack(true)) finish() }

    /** The in-app browser plugin, if registered. */
    fun browser(): TolBrowserPlugin? =
        bridge?.getPlugin("TolBrowser")?.instance as? TolBrowserPlugin

    // Edge-to-edge: the page spans behind the bars. Pad by the real insets so no
    // control lands under the status bar, camera cutout, or gesture area.
    private fun edgeToEdge() {
        // After this, the content view receives raw insets and the listener below pads it.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                // SHORT_EDGES lets the page extend into a cutout on the short edges, and the inset
                // padding below keeps controls out of it.
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        // Android 10+ can add a contrast scrim behind the bars; turn it off so they stay clear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        // The padding goes on the content view, which is the parent of the WebView and the update
        // banner; returning CONSUMED stops the insets from also being applied further down the
        // tree.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v, w ->
            val bars = w.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            val ime = w.getInsets(WindowInsetsCompat.Type.ime()).bottom
            // The bottom pad also clears the keyboard when it is taller than the bars.
            v.updatePadding(left = bars.left, right = bars.right, top = bars.top, bottom = maxOf(bars.bottom, ime))
            WindowInsetsCompat.CONSUMED
        }
        paintBars()
    }

    /**
     * True only when the system UI mode is night; an undefined mode counts as day.
     */
    private fun night() = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    // Paint the bars around the page: the page's own color and icon polarity when set,
    // otherwise a dark or light fill following the system theme.
    private fun paintBars() {
        // The page's dark flag takes precedence over the system theme and also decides icon
        // polarity, so a page can set dark bars in a light system theme.
        val dark = barsDark ?: night()
        val bg = barsColor ?: (if (dark) 0xFF0C1510.toInt() else 0xFFF1F4F1.toInt())
        // Painting both the content view and the decor view fills the padded inset areas with the
        // same color.
        findViewById<View>(android.R.id.content).setBackgroundColor(bg)
        window.decorView.setBackgroundColor(bg)   // paints behind the gesture area too
        window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION") // light icons are unavailable before API 26; keep a dark floor there
        window.navigationBarColor = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !dark)
            Color.BLACK else Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Light icon appearance means dark icons, chosen when the background is light.
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
    }

    /** Themes the system bars to the page's colors; null falls back to the system theme. */
    fun setBars(color: Int?, dark: Boolean?) { barsColor = color; barsDark = dark; paintBars() }

    // The system font size reaches WebView text scaling.
    private fun zoom() = (resources.configuration.fontScale * 100).toInt().coerceIn(85, 150)

    /** HTML5 fullscreen video: the page's custom view covers the window with the
     *  system bars hidden; the callback is invoked when it is dismissed. */
    fun showFull(v: View, done: WebChromeClient.CustomViewCallback) {
        if (fullView != null) { done.onCustomViewHidden(); return }   // one presentation at a time
        // The view and callback are stored before the view is added, so back() sees fullView at
        // once.
        fullView = v
        fullDone = done
        // Black shows behind the video where it does not fill the screen.
        v.setBackgroundColor(Color.BLACK)
        (window.decorView as ViewGroup).addView(v, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // A swipe shows the bars briefly without leaving fullscreen.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * Returns at once when nothing is shown, so back() and the page's own exit may both call it.
     */
    fun hideFull() {
        val v = fullView ?: return
        // Cleared before removal and before the callback, so a re-entrant call returns at the
        // guard above.
        fullView = null
        (window.decorView as ViewGroup).removeView(v)
        WindowCompat.getInsetsController(window, window.decorView)
            .show(WindowInsetsCompat.Type.systemBars())
        val done = fullDone; fullDone = null
        done?.onCustomViewHidden()          // exiting: chrome returns; invoked exactly once
    }

    // Reconnect without a Retry tap: when the network returns, if we're sitting on
    // our offline page, reload the page we were meant to be on.
    private fun watchNetwork() {
        // Without the service no callback is registered, and reconnection then relies on the retry
        // in onResume.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            // onAvailable runs on a ConnectivityManager thread; posting moves the WebView access
            // to the main thread, and the retry runs 800 ms after any default network becomes
            // available.
            override fun onAvailable(n: Network) { main.postDelayed({ retryIfOffline() }, 800) }
        }
        runCatching { cm.registerDefaultNetworkCallback(cb); net = cb }  // null = retry on resume
    }
    /**
     * Reloads only from the offline page, so a network change never interrupts a page that is
     * already loaded.
     */
    private fun retryIfOffline() {
        val web = bridge?.webView ?: return
        if (web.url?.contains("/offline.html") == true) web.loadUrl(wanted)
    }

    // ── Camera + file picking ───────────────────────────────────────────────
    // Runtime-permission + activity-result launchers, each with one pending callback.
    private var permDone: ((Boolean) -> Unit)? = null
    /**
     * Holds the one pending picker or camera result; launch() resolves an older one as cancelled
     * before replacing it.
     */
    private var pickDone: ((ActivityResult) -> Unit)? = null
    /**
     * The per-permission result map is reduced to one boolean with all(), so denying any one
     * permission denies the whole request.
     */
    private val permAsk = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { r -> val done = permDone; permDone = null; done?.invoke(r.values.all { ok -> ok }) }
    /**
     * The pending callback is read and cleared before it is invoked, so a callback that launches
     * again registers a new slot.
     */
    private val pick = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r -> val done = pickDone; pickDone = null; done?.invoke(r) }

    private fun has(p: String) = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /** Ask for these permissions only when one is actually missing. */
    private fun withPermissions(perms: List<String>, done: (Boolean) -> Unit) {
        // Example: with CAMERA already granted, done(true) runs synchronously and no dialog opens.
        val missing = perms.filterNot(::has)
        if (missing.isEmpty()) return done(true)
        // This launcher has one pending slot: a request already in flight must
        // not be left hanging — resume it as denied.
        permDone?.invoke(false)
        permDone = done
        // If the launcher throws, the slot is cleared and the request reports false immediately.
        runCatching { permAsk.launch(missing.toTypedArray()) }
            .onFailure { permDone = null; done(false) }
    }

    /**
     * Always returns true, which tells the WebView that the callback will be invoked later; every
     * path below ends in a value or null.
     */
    fun chooseFiles(
        callback: ValueCallback<Array<Uri>>,
        p: WebChromeClient.FileChooserParams,
    ): Boolean {
        val mimes = p.acceptTypes
            .flatMap { it.split(',') }
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .mapNotNull { t ->
                if (t.startsWith(".")) MimeTypeMap.getSingleton().getMimeTypeFromExtension(t.substring(1))
                else t
            }.distinct()
        // An empty accept list counts as wanting images, so a bare file input can still offer the
        // camera.
        val wantsImage = mimes.isEmpty() || mimes.any { it.startsWith("image/") || it == "*/*" }
        val wantsVideo = mimes.any { it.startsWith("video/") }
        val wantsMedia = wantsImage || wantsVideo

        if (p.isCaptureEnabled && wantsMedia) {
            // A capture request opens the camera directly; a video-only accept records video.
            withPermissions(listOf(Manifest.permission.CAMERA)) { ok ->
                if (ok && capture(callback, video = wantsVideo && !wantsImage)) return@withPermissions
                picker(callback, p, mimes, camera = false)   // no camera → library only
            }
            return true
        }
        // Plain <input type=file> with image accepts: also offer the camera in
        // the chooser when the permission is already granted.
        picker(callback, p, mimes, camera = wantsImage && has(Manifest.permission.CAMERA))
        // The picker callback answers the WebView even when the launch fails, which keeps the true
        // return honest.
        return true
    }

    // Written under cacheDir/captures and shared with the camera app through the FileProvider.
    private fun captureFile(video: Boolean): Pair<File, Uri>? = runCatching {
        // On any failure, including the FileProvider lookup, this returns null and callers skip
        // the camera.
        val ext = if (video) ".mp4" else ".jpg"
        val dir = File(cacheDir, "captures").apply { mkdirs() }
        // createTempFile gives each capture a unique name, so a new capture never overwrites an
        // older file.
        val f = File.createTempFile("tol-", ext, dir)
        f to FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
    }.getOrNull()

    /**
     * Both URI grants are needed because the camera app must write to the output URI it receives.
     */
    private fun cameraIntent(video: Boolean, out: Uri) =
        Intent(if (video) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, out)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

    /** Launch and deliver the result; false when the intent could not be launched.
     *  A still-pending earlier launch is resolved as cancelled first. */
    private fun launch(i: Intent, done: (ActivityResult) -> Unit): Boolean {
        pickDone?.invoke(ActivityResult(Activity.RESULT_CANCELED, null))
        pickDone = done
        // A launch that throws clears the slot and returns false without invoking done.
        return runCatching { pick.launch(i); true }.getOrElse { pickDone = null; false }
    }

    /**
     * Returning false lets chooseFiles() fall back to the library picker.
     */
    private fun capture(callback: ValueCallback<Array<Uri>>, video: Boolean): Boolean {
        // The file is created before launching because the camera writes into it; an empty file
        // after RESULT_OK is treated as no result.
        val (file, uri) = captureFile(video) ?: return false
        val intent = cameraIntent(video, uri)
        // With no camera app installed, this returns false before the pending slot is touched.
        if (intent.resolveActivity(packageManager) == null) return false
        // A cancelled capture answers null, which the WebView treats as no selection.
        return launch(intent) { r ->
            callback.onReceiveValue(if (r.resultCode == RESULT_OK && file.length() > 0) arrayOf(uri) else null)
        }
    }

    /**
     * The result is delivered as clipData items for multiple selection, then the single data URI,
     * then the camera file.
     */
    private fun picker(
        callback: ValueCallback<Array<Uri>>,
        p: WebChromeClient.FileChooserParams,
        mimes: List<String>,
        camera: Boolean,
    ) {
        val content = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).apply {
            if (mimes.size == 1) type = mimes[0] else {
                type = "*/*"
                if (mimes.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, mimes.toTypedArray())
            }
            // Multiple selection is offered only when the page's input asks for it.
            if (p.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        // Offer the camera as one of the chooser's sources.
        val cam = if (camera) captureFile(video = false) else null
        // Without a camera file, the GET_CONTENT intent is launched directly with no chooser
        // wrapper.
        val chooser = if (cam != null)
                Intent.createChooser(content, null)
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(cameraIntent(false, cam.second)))
            else content
        // When the launch fails, the WebView is answered with null at once so its file input does
        // not wait forever.
        if (!launch(chooser) { r ->
            val clip = r.data?.clipData
            // The camera file is checked only when neither clipData nor data is present, and only
            // if it has a length greater than 0.
            val one = r.data?.data
            callback.onReceiveValue(
                if (r.resultCode != RESULT_OK) null
                else if (clip != null && clip.itemCount > 0)
                    Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                else one?.let { arrayOf(it) }
                    // The camera source answers with no data but writes the extra-output file.
                    ?: cam?.takeIf { it.first.length() > 0 }?.second?.let { arrayOf(it) })
        }) callback.onReceiveValue(null)
    }

    // ── Downloads → Downloads ───────────────────────────────────────────────
    /** Registers the blob:/data: save bridge and routes the WebView's downloads to `go`. */
    fun attachDownloads(web: WebView, go: (String, String?, String?, String?) -> Unit) {
        // The page sees this object as window.TolSave, and only methods marked
        // @JavascriptInterface are callable.
        web.addJavascriptInterface(saver, "TolSave")
        // The fifth listener argument, the content length, is ignored.
        web.setDownloadListener { u, ua, cd, mime, _ -> go(u, ua, cd, mime) }
    }

    /**
     * Posting to the UI thread lets the bridge thread and the data: worker thread call it.
     */
    private fun say(msg: String) = runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }

    // blob:/data: result relay. addJavascriptInterface exposes methods on the page,
    // so the token keys the saved name+mime and SINGLE-USE consumption is the real
    // pairing: a page guessing a token gets at most ONE save, named by the original
    // download click, never an arbitrary replayable write into Downloads.
    private val saves = ConcurrentHashMap<String, Pair<String, String>>()
    /**
     * The page calls save() on the WebView's JavaScript bridge thread, not the main thread, so
     * saveDataUrl() decodes off the UI thread as its comment requires.
     */
    private val saver = object {
        @JavascriptInterface
        fun save(token: String, data: String) {
            // remove() both reads and deletes the entry in one step, so concurrent calls with the
            // same token save at most once.
            val (name, mime) = saves.remove(token) ?: return     // unknown/replayed: nothing
            when {
                // "big" and the empty string are sentinels sent by the script injected in
                // download().
                data == "big" -> say("That file is too big to save here (over 50 MB).")
                data.isEmpty() -> say("That file couldn’t be saved. Fix: try the download again.")
                else -> saveDataUrl(data, name, mime)
            }
        }
    }

    /**
     * With multi-profile support, the cookies come from the WebView's own profile rather than the
     * process-wide store.
     */
    private fun cookies(web: WebView): CookieManager =
        if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE))
            WebViewCompat.getProfile(web).cookieManager
        else CookieManager.getInstance()

    /**
     * The name and MIME type are fixed before the scheme check and reused by all three paths.
     */
    fun download(web: WebView, url: String, ua: String?, cd: String?, mime: String?) {
        val u = Uri.parse(url)
        // Sanitize the server-hinted mime: the clean token only, or the safe fallback.
        val m = (mime ?: "").substringBefore(';').trim().ifEmpty { "application/octet-stream" }
        // Sanitize to a leaf name: a crafted filename could otherwise smuggle
        // path separators or control characters.
        val name = URLUtil.guessFileName(url, cd, m).replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
            .take(120).ifEmpty { "download" }
        val scheme = u.scheme?.lowercase()
        // The scheme is lowercased before the comparison, so "HTTPS:" passes.
        if (scheme != "https" && scheme != "data" && scheme != "blob") {
            // http:/file:/content: are refused with a message rather than silently.
            say("Only secure (https) downloads can be saved.")
            return
        }
        // API 24-28 needs the storage grant before a single byte moves.
        withPermissions(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE) else emptyList()) granted@{ ok ->
            if (!ok) return@granted say("Android doesn’t let this app save to Downloads. Fix: Settings → Apps → Sample App → Permissions → Storage.")
            // Asked at most once, and the save continues regardless of the answer.
            askNotificationsOnce()
            when (scheme) {
                "https" -> {
                    // DownloadManager fetches it, carrying the page's cookies and user agent.
                    runCatching {
                        // The destination is the public Downloads folder under the sanitized name.
                        val request = DownloadManager.Request(u).setMimeType(m)
                            .setTitle(name).setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                        // The system download service does not share the WebView's cookie store,
                        // so the page's cookies and user agent are copied in as request headers.
                        cookies(web).getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
                        ua?.let { request.addRequestHeader("User-Agent", it) }
                        // Any failure while building or enqueuing is caught and reported with one
                        // message.
                        getSystemService(DownloadManager::class.java).enqueue(request)
                        say("Downloading $name…")
                    }.onFailure { say("That file couldn’t be saved. Fix: try again.") }
                }
                "data" -> Thread { saveDataUrl(url, name, m) }.start()
                else -> {
                    // blob: lives only in the renderer — read it there under a one-time
                    // token, then relay the bytes back over the bridge. The token expires
                    // after two minutes.
                    val token = UUID.randomUUID().toString()
                    // The name and MIME type are recorded before the script runs, so save() can
                    // look them up when the page replies.
                    saves[token] = name to m
                    // JSONObject.quote turns the token and URL into JavaScript string literals, so
                    // quotes or backslashes in them stay inside the strings; blobs over 52,428,800
                    // bytes (50 MB) send "big", and read or fetch errors send an empty string.
                    web.evaluateJavascript(
                        "(function(){var t=${JSONObject.quote(token)};fetch(${JSONObject.quote(url)})" +
                        ".then(function(r){return r.blob()}).then(function(b){" +
                        "if(b.size>52428800)return TolSave.save(t,'big');" +
                        "var f=new FileReader();f.onload=function(){TolSave.save(t,String(f.result))};" +
                        "f.onerror=function(){TolSave.save(t,'')};f.readAsDataURL(b)}).catch(function(){TolSave.save(t,'')})})()",
                        null)
                    // An expired token is simply gone; removal after a successful save does
                    // nothing, because save() has already taken the entry.
                    main.postDelayed({ saves.remove(token) }, 120_000)
                }
            }
        }
    }

    // Called off the main thread: decoding a large payload would stall the UI.
    private fun saveDataUrl(data: String, name: String, mime: String) {
        // Example: "data:text/plain,a%20b" has header "text/plain", and its body is
        // percent-decoded to "a b".
        val comma = data.indexOf(',')
        // The header names the mediatype and ";base64"; a non-base64 body is percent-decoded.
        if (!data.startsWith("data:") || comma < 0) return say("That file couldn’t be saved.")
        // Index 5 skips the "data:" prefix.
        val header = data.substring(5, comma)
        // Invalid base64 throws, and that failure is reported rather than saving partial bytes.
        val bytes = runCatching {
            if (header.contains(";base64")) Base64.decode(data.substring(comma + 1), Base64.DEFAULT)
            else Uri.decode(data.substring(comma + 1)).toByteArray()
        }.getOrElse { return say("That file couldn’t be saved.") }
        // The data URL's own MIME type wins; an empty header such as "data:,x" falls back to the
        // MIME type chosen at download time.
        saveBytes(name, header.substringBefore(';').ifEmpty { mime }, bytes)
    }

    /**
     * Both branches produce the URI that the notification opens; any exception in either one ends
     * in a single message.
     */
    private fun saveBytes(name: String, mime: String, bytes: ByteArray) {
        val resolver = contentResolver
        val out = try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // API 24-28: write the public Downloads file directly, under a unique
                // name so two same-named saves can't clobber each other.
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                dir.mkdirs()
                var f = File(dir, name)
                var n = 1
                // Example: if "report.pdf" exists, this tries "report (1).pdf", then "report
                // (2).pdf"; a name without a dot, such as "notes", becomes "notes (1)".
                while (f.exists()) f = File(dir, "${name.substringBeforeLast('.')} (${n++})${if (name.contains('.')) ".${name.substringAfterLast('.')}" else ""}")
                f.writeBytes(bytes)
                // Make it visible to the media indexer.
                MediaScannerConnection.scanFile(this, arrayOf(f.absolutePath), arrayOf(mime), null)
                // The FileProvider URI is used only as the target of the notification's open
                // intent.
                FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
            } else {
                val row = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name); put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)                 // hidden until complete
                }
                // On API 29 and later, the MediaStore row is written in three steps: insert a
                // pending row, write the bytes, then clear IS_PENDING.
                val coll = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                // A refused insert returns from saveBytes immediately.
                val uri = resolver.insert(coll, row) ?: return say("That file couldn’t be saved.")
                resolver.openOutputStream(uri)?.use { it.write(bytes) }
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                uri
            }
        } catch (e: Exception) { return say("That file couldn’t be saved. Fix: check the phone has free space.") }
        try {
            // The toast and the notification come only after the bytes are written.
            say("Saved to Downloads: $name")
            notifySaved(name, out, mime)   // a tap-to-open notification once the save completed
        } catch (e: Exception) {
            say("That file couldn’t be saved. Fix: check the phone has free space.")
        }
    }

    // Notifications are requested once, from the first save — so a denial costs
    // only the completion notice, never the save itself. The flag is set before asking.
    private fun askNotificationsOnce() {
        // Below API 33 no runtime grant exists, so nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            has(Manifest.permission.POST_NOTIFICATIONS) ||
            prefs.getBoolean("askedNotifications", false)
        ) return
        // The flag is stored before asking, so dismissing the dialog still counts as asked.
        prefs.edit().putBoolean("askedNotifications", true).apply()
        // The answer needs no handling.
        main.post { withPermissions(listOf(Manifest.permission.POST_NOTIFICATIONS)) { } }
    }

    // "Saved to Downloads" with a tap target that opens the saved file.
    // Silent no-op when notifications are off.
    private fun notifySaved(name: String, uri: Uri, mime: String) {
        // Posting is skipped when the user has notifications turned off.
        val nm = NotificationManagerCompat.from(this)
        if (!nm.areNotificationsEnabled()) return
        // Creating a channel that already exists again is harmless, so this runs on every save.
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder("downloads", NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("Downloads").build()
        )
        val open = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The request code and notification id both come from the URI's hash, so each saved file
        // gets its own notification and tap target; FLAG_IMMUTABLE is required on recent Android
        // versions.
        val pi = PendingIntent.getActivity(this, uri.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(this, "downloads")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(name).setContentText("Saved to Downloads")
            .setContentIntent(pi).setAutoCancel(true).build()
        // A SecurityException from a grant revoked between the check and the post is ignored.
        try { nm.notify(uri.hashCode(), n) } catch (e: SecurityException) { }   // permission may lapse mid-flight
    }

    // ── Self-update ─────────────────────────────────────────────────────────
    // Installs outside Play learn of a newer version from the site's small JSON
    // manifest. Play installs skip the check.
    private fun fromPlay(): Boolean = runCatching {
        // Any failure reading the installer counts as not from Play, so the update check still
        // runs.
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            packageManager.getInstallSourceInfo(packageName).installingPackageName
        else @Suppress("DEPRECATION") packageManager.getInstallerPackageName(packageName)
        // The string compared here is the Play Store's installer package name.
        installer == "com.android.vending"
    }.getOrDefault(false)

    /**
     * This is the number compared with the manifest's versionCode.
     */
    private fun installedCode(): Long = runCatching {
        PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
    }.getOrDefault(Long.MAX_VALUE)   // unreadable → never offer (avoids a downgrade)

    /**
     * Kept in memory only: a dismissed banner stays hidden until the activity is recreated.
     */
    private var updateNotNow = false

    /**
     * Runs from onResume (forced on cold open) and from the hourly loop (unforced).
     */
    private fun checkUpdate(force: Boolean) {
        // Skipped for Play installs, after the user dismisses the banner, and while a banner is
        // shown.
        if (fromPlay() || updateNotNow || updateBar != null) return
        // The daily stamp throttles only the unforced checks; a forced check
        // always fetches the manifest (asynchronously).
        if (!force && System.currentTimeMillis() - prefs.getLong("updateChecked", 0) < day) return
        // The network request runs on its own thread, and runCatching swallows every failure
        // without writing the stamp.
        Thread {
            runCatching {
                val conn = (URL(latest).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000; readTimeout = 10_000; useCaches = false
                    instanceFollowRedirects = true; setRequestProperty("Accept", "application/json")
                }
                val status = conn.responseCode
                // A 404 writes the stamp and then leaves at the next line; other non-200 statuses
                // leave without it, so the next hourly tick tries again.
                if (status == 404)   // not published yet → back off a full day
                    prefs.edit().putLong("updateChecked", System.currentTimeMillis()).apply()
                if (status != 200) { conn.disconnect(); return@Thread }
                // The whole body is read, and at most the first 65,536 bytes are decoded as UTF-8.
                val text = conn.inputStream.use { it.readBytes().take(64 * 1024).toByteArray().toString(Charsets.UTF_8) }
                conn.disconnect()
                prefs.edit().putLong("updateChecked", System.currentTimeMillis()).apply()   // only on a real reply
                // Expected shape: {"platforms":{"android":{"versionCode":…,"url":…}}}; any other
                // shape ends the check quietly.
                val android = JSONObject(text).optJSONObject("platforms")?.optJSONObject("android") ?: return@Thread
                val code = android.optLong("versionCode", 0)
                val relative = android.optString("url", "")
                // Example: installed 41 and manifest 42 offers the update; 42 against 42 does not;
                // an unreadable installed version counts as Long.MAX_VALUE and is never below the
                // manifest.
                if (code <= installedCode() || relative.isEmpty()) return@Thread
                // Resolve relative to the manifest and require https.
                val url = URL(URL(latest), relative).toString()
                // A relative url such as "app.apk" resolves next to the manifest under /download/
                // on the same host; an absolute http URL fails this test.
                if (!url.startsWith("https://")) return@Thread
                // The banner is built on the UI thread, where showUpdate() checks its guards
                // again.
                runOnUiThread { showUpdate(url) }
            }
        }.start()
    }

    /**
     * Example: at density 2.0, dp(16) is 32 pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun showUpdate(url: String) {
        // State may have changed while the fetch ran, so the same guards are checked again here.
        if (updateNotNow || updateBar != null || isFinishing) return
        val bar = LinearLayout(this).apply {       // built in code: no drawable/string resources
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(8), dp(4), dp(8))
            background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(0xFF1E5B3F.toInt()) }
            elevation = dp(6).toFloat()
        }
        bar.addView(TextView(this).apply {
            text = "A new version is ready"; setTextColor(Color.WHITE); textSize = 15f
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(TextView(this).apply {
            // The update download opens in the external browser.
            text = "Update"; setTextColor(0xFF1E5B3F.toInt()); textSize = 15f
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            minHeight = dp(44); minWidth = dp(64); setPadding(dp(16), 0, dp(16), 0)
            isClickable = true; isFocusable = true
            background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(Color.WHITE) }
            setOnClickListener {
                hideUpdate()   // hide before launching the browser
                try {
                    // CATEGORY_BROWSABLE limits the target to handlers that accept browser links.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
                } catch (e: ActivityNotFoundException) {
                    // Without a handler, the user is told to open the download page by hand.
                    say("No browser on this phone can download the update. Fix: open $site/download in a browser.")
                }
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { marginStart = dp(8) })
        bar.addView(TextView(this).apply {
            text = "✕"; setTextColor(Color.WHITE); textSize = 18f; gravity = Gravity.CENTER
            minHeight = dp(44); minWidth = dp(44); contentDescription = "Not now"
            isClickable = true; isFocusable = true
            // This sets updateNotNow, which blocks later checks until the activity is recreated.
            setOnClickListener { updateNotNow = true; hideUpdate() }
        })
        findViewById<ViewGroup>(android.R.id.content).addView(
            bar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        // sizeUpdateBar() needs the layout params set by addView, so it runs after the bar is
        // added.
        updateBar = bar; sizeUpdateBar()
    }

    // Inset the bar, and cap its width on wide screens (600dp and up).
    private fun sizeUpdateBar() {
        val bar = updateBar ?: return
        val lp = (bar.layoutParams as? FrameLayout.LayoutParams) ?: return
        // Example: at screenWidthDp 700 the bar is 520 dp wide and centred; at 400 it fills the
        // width minus 12 dp margins.
        lp.width = if (resources.configuration.screenWidthDp >= 600) dp(520) else FrameLayout.LayoutParams.MATCH_PARENT
        lp.setMargins(dp(12), dp(8), dp(12), 0)
        bar.layoutParams = lp
    }

    /**
     * A tap on Update leaves updateNotNow false, so a later check can show the banner again.
     */
    private fun hideUpdate() { (updateBar?.parent as? ViewGroup)?.removeView(updateBar); updateBar = null }
}
