package com.torterix.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import com.torterix.stubs.AndroidKeyStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

// The host's part that Robolectric lacks, shared by the tests and the start: a WebView package,
// service workers, the device keystore, and the page's side of the bridge.
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    /** Starts MainActivity as Android does, from the manifest's launcher intent unless told. */
    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        AndroidKeyStore.register()
        // The print link is one per process, but each test has an app of its own.
        StorePrintLink::class.java.getDeclaredField("one").apply { isAccessible = true }.set(null, null)
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"; versionName = "130.0.0.0"
        })
        val launch = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Answers the app's latest permission request as the user would. */
    fun answerPermissions(a: Activity, allow: Boolean) {
        val r = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
            IntArray(r.requestedPermissions.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        idle()
    }
}

/** Robolectric has no WebView provider, so service workers are a no-op. */
@Implements(ServiceWorkerController::class)
class NoServiceWorkers {
    companion object {
        @JvmStatic @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings? = null
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}

/** The page: calls plugin methods as the bridge does and keeps every answer and event. */
class Page(private val bridge: Bridge) : MessageHandler(bridge, bridge.webView, null) {
    private val answers = mutableListOf<Pair<String, JSObject>>()
    private var n = 0

    override fun sendResponseMessage(call: PluginCall, ok: PluginResult?, err: PluginResult?) {
        answers += call.callbackId to JSObject((ok ?: err?.let { PluginResult().put("error", it) })?.toString() ?: "{}")
    }

    /** The method's answer, or null while it has none. */
    fun call(plugin: String, method: String, data: JSObject = JSObject()): JSObject? {
        val id = "c${n++}"
        bridge.getPlugin(plugin).invoke(method, PluginCall(this, plugin, id, method, data))
        Host.idle()
        return late()
    }

    /** The answers to the latest call (or to the one `back` calls before it), which may come after the call returned. */
    fun lateAll(back: Int = 0) = answers.filter { it.first == "c${n - 1 - back}" }.map { it.second }
    fun late(back: Int = 0) = lateAll(back).lastOrNull()

    /** Listens to an event; the list grows as the plugin emits. */
    fun listen(plugin: String, event: String): List<JSObject> {
        val id = "l${n++}"
        bridge.getPlugin(plugin).invoke("addListener", PluginCall(this, plugin, id, "addListener", JSObject().put("eventName", event)))
        return object : AbstractList<JSObject>() {
            val mine get() = answers.filter { it.first == id }.map { it.second }
            override val size get() = mine.size
            override fun get(index: Int) = mine[index]
        }
    }
}
