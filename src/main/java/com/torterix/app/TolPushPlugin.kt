package com.torterix.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.firebase.messaging.FirebaseMessaging

// Push. Firebase hands us a device token for the page to register. Taps resume the app and hand
// the URL to the loaded page.
@CapacitorPlugin(
    name = "TolPush",
    permissions = [Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS])]
)
class TolPushPlugin : Plugin() {

    companion object {
        // Two channels. "messages" is the everyday one; "calls" rings with the ringtone and vibrates.
        fun channels(c: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = c.getSystemService(NotificationManager::class.java) ?: return
            // These channels are separate from TolPhonePlugin's "tol-alerts" and "tol-calls".
            val msg = NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH)
            msg.description = "New messages, texts and tasks"
            nm.createNotificationChannel(msg)
            val ring = Uri.parse("android.resource://" + c.packageName + "/raw/ring")
            val audio = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            val call = NotificationChannel("calls", "Calls", NotificationManager.IMPORTANCE_HIGH)
            call.description = "Someone is calling you"
            call.setSound(ring, audio)
            call.enableVibration(true)
            // The first value is the delay, then on and off alternate. 0, 1000, 1000, ... means
            // vibrate 1 s, pause 1 s, three pulses over 5 s.
            call.vibrationPattern = longArrayOf(0, 1000, 1000, 1000, 1000, 1000)
            nm.createNotificationChannel(call)
        }
    }

    override fun load() {
        channels(context)
        // Pick up a link from the intent that launched the app.
        opened(activity?.intent)
    }

    override fun handleOnNewIntent(intent: Intent?) {
        super.handleOnNewIntent(intent)
        opened(intent)
    }

    // Hand the URL of a tapped push up to the page, once; only same-site paths are accepted.
    private fun opened(intent: Intent?) {
        val url = intent?.extras?.getString("url") ?: return
        // "//host" is rejected because it would leave the site.
        if (!url.startsWith("/") || url.startsWith("//")) return
        // The extra is removed so a reload or a repeated look at the same intent does not open the
        // link twice.
        intent.removeExtra("url")
        // Retained, so a cold-start tap waits until the page adds its "open" listener.
        notifyListeners("open", JSObject().put("url", url), true)
    }

    @PluginMethod
    fun register(call: PluginCall) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getPermissionState("notifications") != PermissionState.GRANTED) {
                requestPermissionForAlias("notifications", call, "allowed")
                return
            }
        }
        token(call)
    }

    @PermissionCallback
    private fun allowed(call: PluginCall) {
        if (getPermissionState("notifications") == PermissionState.GRANTED) token(call)
        else call.resolve(JSObject().put("allowed", false))
    }

    private fun token(call: PluginCall) {
        // Resolve the pending call always, even on failure.
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                val r = JSObject().put("allowed", true)
                // A token is added only on success and when non-empty. Otherwise the page gets
                // allowed:true without one.
                if (t.isSuccessful && !t.result.isNullOrEmpty()) r.put("token", t.result)
                call.resolve(r)
            }
        } catch (e: Exception) {
            // A synchronous failure still resolves, so the JS promise never hangs.
            call.resolve(JSObject().put("allowed", true))
        }
    }
}
