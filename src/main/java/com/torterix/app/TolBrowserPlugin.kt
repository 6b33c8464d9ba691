package com.torterix.app

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.webkit.Profile
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

// In-app tabs: each tab is a WebView over the page, placed by the page in CSS pixels. Loads are
// checked against the page's rules (block list, a tab's own hosts, profiles), site permissions
// are asked of the page, and every happening reaches it as one "event" listener.
@CapacitorPlugin(
    name = "TolBrowser",
    permissions = [Permission(alias = "microphone", strings = [Manifest.permission.RECORD_AUDIO])]
)
class TolBrowserPlugin : Plugin() {
    /** One tab. An empty `only` lets it open any host; `probes` are its popups that have not navigated yet. */
    class Tab(val id: String, val web: WebView, val only: Set<String>, val profile: String) { val probes = mutableListOf<WebView>() }
    /** A prompt the page has not answered; `key` is the PermissionRequest or "geo". */
    class Ask(val tab: String, val key: Any, val done: (Set<String>) -> Unit)

    // Read from WebView threads too, so the maps are concurrent.
    val tabs = ConcurrentHashMap<String, Tab>()
    val asks = ConcurrentHashMap<String, Ask>()
    /** The shown tabs in order; the last one is on top and takes hardware back. */
    var shown: List<Pair<String, Tab>> = emptyList()
    @Volatile var adblock = false
    @Volatile var adHosts: Set<String> = emptySet()
    @Volatile var inject = ""
    @Volatile private var block: Set<String> = emptySet()
    /** Host → the profile it is kept for. */
    @Volatile private var profiles: Map<String, String> = emptyMap()
    val siteKind = mapOf(
        PermissionRequest.RESOURCE_VIDEO_CAPTURE to "camera",
        PermissionRequest.RESOURCE_AUDIO_CAPTURE to "microphone",
    )
    /** Advanced by every start and stop of listening, so a stale session never reports. */
    @Volatile var voiceGen = 0
    private var recognizer: SpeechRecognizer? = null
    private val main = Handler(Looper.getMainLooper())

    fun act(): MainActivity? = activity as? MainActivity

    fun ev(type: String, tab: String?, vararg kv: Pair<String, Any?>): JSObject {
        val o = JSObject().put("type", type).put("tab", tab)
        kv.forEach { o.put(it.first, it.second) }
        return o
    }
    fun emit(o: JSObject) = notifyListeners("event", o)
    fun state(tab: Tab) =
        emit(ev("state", tab.id, "url" to tab.web.url, "title" to tab.web.title, "back" to tab.web.canGoBack()))

    fun host(uri: Uri): String = (uri.host ?: "").lowercase().removePrefix("www.")
    /** True for the host itself or any parent domain of it in the set: a.b.c matches b.c. */
    fun hostIn(host: String, set: Set<String>): Boolean =
        generateSequence(host) { it.substringAfter('.', "").ifEmpty { null } }.any { it in set }
    fun sameOrigin(uri: Uri): Boolean {
        val own = Uri.parse(bridge.serverUrl ?: return false)
        return uri.scheme == own.scheme && uri.host == own.host && uri.port == own.port
    }
    private fun keptFor(host: String) = profiles.entries.firstOrNull { hostIn(host, setOf(it.key)) }?.value

    /** Stores the prompt and asks the page; `done` gets the kinds the page allowed. */
    fun ask(tabId: String, host: String, kinds: List<String>, key: Any, done: (Set<String>) -> Unit) {
        val id = UUID.randomUUID().toString()
        asks[id] = Ask(tabId, key, done)
        emit(ev("ask", tabId, "ask" to id, "host" to host, "kinds" to JSArray(kinds)))
    }

    /** "block", "only" or "profile" when the tab must not load the uri; else null. */
    fun verdict(tab: Tab, uri: Uri): String? {
        val h = host(uri)
        if (hostIn(h, block)) return "block"
        if (tab.only.isNotEmpty() && !hostIn(h, tab.only)) return "only"
        val p = keptFor(h)
        return if (p != null && p != tab.profile) "profile" else null
    }

    /** False after telling the page why: "blocked", or "open" in the host's own profile. */
    fun allow(tab: Tab, uri: Uri): Boolean {
        val v = verdict(tab, uri) ?: return true
        val u = uri.toString()
        emit(when (v) {
            "profile" -> ev("open", tab.id, "url" to u, "profile" to keptFor(host(uri)))
            "block" -> ev("blocked", tab.id, "url" to u, "why" to "That site is blocked here.")
            else -> ev("blocked", tab.id, "url" to u, "why" to "This tab can't open that site. Fix: open it from the app.")
        })
        return false
    }

    /** Steps back in the shown tab, or closes it; false with no tab shown. */
    fun backInTab(): Boolean {
        val t = shown.lastOrNull()?.second ?: return false
        if (t.web.canGoBack()) t.web.goBack() else drop(t.id)
        return true
    }

    private fun drop(id: String) {
        val t = tabs.remove(id) ?: return
        asks.values.removeAll(TabAskFilter(id))
        shown = shown.filter { it.first != id }
        (t.web.parent as? ViewGroup)?.removeView(t.web); t.web.destroy(); t.probes.forEach { it.destroy() }
        emit(ev("closed", id))
    }

    // Runs on the main thread with the call's tab; an unknown id rejects.
    private fun onTab(call: PluginCall, go: (Tab) -> Unit) {
        main.post { tabs[call.getString("id") ?: ""]?.let(go) ?: call.reject("No such tab") }
    }

    private fun hosts(a: JSArray?): Set<String>? = a?.toList<String>()?.map { it.lowercase() }?.toSet()

    @PluginMethod
    fun open(call: PluginCall) {
        val url = call.getString("url") ?: return call.reject("url is required")
        val id = call.getString("id") ?: UUID.randomUUID().toString()
        val internal = call.getBoolean("internal", false) == true
        val only = hosts(call.getArray("only")) ?: emptySet()
        val profile = call.getString("profile") ?: Profile.DEFAULT_PROFILE_NAME
        main.post {
            val a = act() ?: return@post call.reject("No activity")
            val w = WebView(a)
            w.settings.javaScriptEnabled = true
            w.settings.domStorageEnabled = true
            // Like the main WebView, pages can't read file: or content: URLs.
            w.settings.allowFileAccess = false
            w.settings.allowContentAccess = false
            // Popups reach TabChromeClient.onCreateWindow.
            w.settings.setSupportMultipleWindows(true)
            if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
                ProfileStore.getInstance().getOrCreateProfile(profile)
                WebViewCompat.setProfile(w, profile)
            }
            val t = Tab(id, w, only, profile)
            tabs[id] = t
            w.webViewClient = TabWebViewClient(this, t, id)
            w.webChromeClient = TabChromeClient(this, t, id, internal)
            w.addJavascriptInterface(PageBridge(this, id), "TolPage")
            a.attachDownloads(w, DownloadHandler(this, t, w))
            // Hidden over the page until the page shows it.
            w.visibility = View.GONE
            a.findViewById<ViewGroup>(android.R.id.content).addView(w, FrameLayout.LayoutParams(0, 0))
            if (allow(t, Uri.parse(url))) w.loadUrl(url)
            call.resolve(JSObject().put("id", id))
        }
    }

    @PluginMethod
    fun go(call: PluginCall) = onTab(call) { t ->
        val url = call.getString("url") ?: ""
        if (allow(t, Uri.parse(url))) t.web.loadUrl(url)
        call.resolve()
    }

    @PluginMethod
    fun close(call: PluginCall) = onTab(call) { t -> drop(t.id); call.resolve() }

    /** Places the tab at x, y with width and height in CSS pixels, on top of the others. */
    @PluginMethod
    fun show(call: PluginCall) = onTab(call) { t ->
        val d = t.web.resources.displayMetrics.density
        fun px(k: String) = ((call.getDouble(k) ?: 0.0) * d).toInt()
        t.web.layoutParams = FrameLayout.LayoutParams(px("width"), px("height")).apply {
            leftMargin = px("x"); topMargin = px("y")
        }
        t.web.visibility = View.VISIBLE
        t.web.bringToFront()
        shown = shown.filter { it.first != t.id } + (t.id to t)
        call.resolve()
    }

    @PluginMethod
    fun hide(call: PluginCall) = onTab(call) { t ->
        t.web.visibility = View.GONE
        shown = shown.filter { it.first != t.id }
        call.resolve()
    }

    /** Hands the allowed kinds to the pending prompt, once. */
    @PluginMethod
    fun answer(call: PluginCall) {
        val allowed = call.getArray("allow")?.toList<String>()?.toSet() ?: emptySet()
        main.post {
            asks.remove(call.getString("ask") ?: "")?.done?.invoke(allowed)
            call.resolve()
        }
    }

    @PluginMethod
    fun configure(call: PluginCall) {
        adblock = call.getBoolean("adblock", adblock) == true
        adHosts = hosts(call.getArray("adHosts")) ?: adHosts
        inject = call.getString("inject") ?: inject
        block = hosts(call.getArray("block")) ?: block
        profiles = call.getObject("profiles")?.let { o ->
            o.keys().asSequence().associate { it.lowercase() to o.getString(it).orEmpty() }
        } ?: profiles
        call.resolve()
    }

    /** Themes the system bars; a missing or unreadable colour falls back to the system theme. */
    @PluginMethod
    fun bars(call: PluginCall) {
        val color = call.getString("color")?.let { runCatching { Color.parseColor(it) }.getOrNull() }
        val dark = call.getBoolean("dark")
        main.post { act()?.setBars(color, dark); call.resolve() }
    }

    // ── Voice ──
    @PluginMethod
    fun listen(call: PluginCall) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) hear(call)
        else requestPermissionForAlias("microphone", call, "onMic")
    }

    @PermissionCallback
    private fun onMic(call: PluginCall) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) hear(call)
        else call.resolve(JSObject().put("ok", false))
    }

    private fun hear(call: PluginCall) { main.post {
        val g = ++voiceGen
        recognizer?.destroy()
        val r = SpeechRecognizer.createSpeechRecognizer(context)
        recognizer = r
        val speech = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // A restart waits its delay and happens only while this session is still current.
        r.setRecognitionListener(TolVoiceGoListener({ ms ->
            main.postDelayed({ if (g == voiceGen) r.startListening(speech) }, ms)
        }, g, this, r))
        r.startListening(speech)
        call.resolve(JSObject().put("ok", true))
    } }

    /** Ends listening: the session goes stale, the recognizer is freed and the page told. */
    fun voiceEnd() {
        voiceGen++
        recognizer?.destroy(); recognizer = null
        emit(ev("speech", null, "end" to true))
    }

    @PluginMethod
    fun stopListening(call: PluginCall) { main.post { voiceEnd(); call.resolve() } }

    // ── Screen share ──
    @PluginMethod
    fun share(call: PluginCall) {
        val done = ShareScreenCallback(call)
        main.post { act()?.beginShare(done) ?: done(false) }
    }

    @PluginMethod
    fun unshare(call: PluginCall) { main.post { act()?.endShare(); call.resolve() } }

    // ── Signing ──
    /** Signs the Base64 nonce with the device key once a biometric prompt unlocks it. */
    @PluginMethod
    fun sign(call: PluginCall) { main.post {
        try {
            val nonce = Base64.decode(call.getString("nonce") ?: "", Base64.DEFAULT)
            val a = act()!!
            val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(signKey()) }
            val info = BiometricPrompt.PromptInfo.Builder().setTitle("Confirm it's you")
                .setNegativeButtonText("Cancel").build()
            BiometricPrompt(a, ContextCompat.getMainExecutor(a), SignPromptCallback(call, nonce))
                .authenticate(info, BiometricPrompt.CryptoObject(sig))
        } catch (_: Exception) {
            // The callback's own rule: every failure is a cancel.
            call.resolve(JSObject().put("cancelled", true))
        }
    } }

    // The app's EC P-256 key, made on first use; it signs only after the user authenticates.
    private fun signKey(): PrivateKey {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (ks.getKey("tol-sign", null) as? PrivateKey)?.let { return it }
        val g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        g.initialize(KeyGenParameterSpec.Builder("tol-sign", KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true).build())
        return g.generateKeyPair().private
    }

    // ── Store printer ──
    @PluginMethod
    fun printPair(call: PluginCall) {
        call.resolve(JSObject().put("ok", StorePrintLink.get(context).pair(call.getString("address") ?: "")))
    }

    @PluginMethod
    fun print(call: PluginCall) {
        val bytes = runCatching { Base64.decode(call.getString("data") ?: "", Base64.DEFAULT) }.getOrNull()
        call.resolve(JSObject().put("ok", bytes != null && StorePrintLink.get(context).print(bytes)))
    }
}
