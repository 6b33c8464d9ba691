package com.torterix.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.util.UUID

// Native calling for the Phone tab. An incoming call puts a native call notification on the lock
// screen and rings through Telecom. Answer and decline are broadcasts; the page asks on load what
// to do next, and actions reach an already-running page as "event" listeners.
@CapacitorPlugin(
    name = "TolPhone",
    permissions = [
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS]),
        Permission(alias = "microphone", strings = [Manifest.permission.RECORD_AUDIO])
    ]
)
class TolPhonePlugin : Plugin() {

    companion object {
        @Volatile
        var instance: TolPhonePlugin? = null
        // Android can hand us an action before the plugin loads; it waits here until it does.
        @Volatile
        var pending: Pair<String, String>? = null

        // Called by TolCallAction to push an action up to the JS. If the plugin is not loaded yet
        // the action waits in pending until it is.
        fun deliver(type: String, uuid: String) {
            val i = instance
            // Until the plugin loads, only the latest action is held. A second action before load
            // replaces the first.
            if (i != null) i.emit(type, uuid) else pending = Pair(type, uuid)
        }

        // Keep a link that opened the app through notification tap so it loads as the url on cold start
        fun keepOpen(ctx: Context, intent: Intent?) {
            // "tol_url", which tap() sets, wins over "url". With neither extra, nothing is stored.
            val u = intent?.getStringExtra("tol_url") ?: intent?.getStringExtra("url") ?: return
            // Only site paths beginning with "/" are kept; a full URL is ignored.
            if (!u.startsWith("/")) return
            ctx.getSharedPreferences("tol-app", Context.MODE_PRIVATE).edit().putString("push_open", u).apply()
        }

        fun channels(ctx: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // An existing channel keeps the sound and vibration it was created with. Edits here
            // reach only channels not yet created, and calling this on every notification is
            // cheap.
            val msg = NotificationChannel("tol-alerts", "Alerts", NotificationManager.IMPORTANCE_DEFAULT)
            nm.createNotificationChannel(msg)
            val call = NotificationChannel("tol-calls", "Calls", NotificationManager.IMPORTANCE_HIGH)
            call.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // The ringtone comes from res/raw/ring in this package.
            val ring = Uri.parse("android.resource://" + ctx.packageName + "/raw/ring")
            val audio = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            call.setSound(ring, audio)
            call.enableVibration(true)
            nm.createNotificationChannel(call)
        }

        /**
         * The request code picks which PendingIntent is reused. Alerts pass url.hashCode(), so two
         * alerts for the same URL share one intent and one notification.
         */
        private fun tap(ctx: Context, url: String, code: Int, call: Boolean = false): PendingIntent {
            val i = Intent(ctx, MainActivity::class.java).putExtra("tol_url", url)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (call) i.putExtra("tol_kind", "call")
            // FLAG_IMMUTABLE declares mutability, which Android 12 and up require of every
            // PendingIntent.
            return PendingIntent.getActivity(ctx, code, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        /**
         * An icon of 0 means the manifest sets none. The fallback keeps setSmallIcon from getting
         * 0, which Android rejects.
         */
        private fun icon(ctx: Context): Int = ctx.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info

        fun showAlert(ctx: Context, title: String, body: String, url: String) {
            channels(ctx)
            val n = NotificationCompat.Builder(ctx, "tol-alerts")
                .setSmallIcon(icon(ctx)).setContentTitle(title).setContentText(body)
                .setAutoCancel(true).setContentIntent(tap(ctx, url, url.hashCode())).build()
            // A SecurityException is swallowed, so a missing permission drops the alert instead of
            // failing the caller.
            try { NotificationManagerCompat.from(ctx).notify(url.hashCode(), n) } catch (_: SecurityException) {}
        }

        fun showCall(ctx: Context, title: String, from: String, url: String, uuid: String): Notification {
            channels(ctx)
            // Each call's intents take request codes from its uuid, as its notification id does, so
            // a newer call does not rewrite the uuid and url that an earlier call's intents carry.
            val code = uuid.hashCode() * 4
            val answer = PendingIntent.getBroadcast(ctx, code, Intent(ctx, TolCallAction::class.java)
                .setAction("com.torterix.app.CALL").putExtra("type", "answer").putExtra("uuid", uuid),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // Decline sends type "end", not "decline", so the page sees a declined call the same
            // way as a hung-up one.
            val decline = PendingIntent.getBroadcast(ctx, code + 1, Intent(ctx, TolCallAction::class.java)
                .setAction("com.torterix.app.CALL").putExtra("type", "end").putExtra("uuid", uuid),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = NotificationCompat.Builder(ctx, "tol-calls")
                .setSmallIcon(icon(ctx)).setContentTitle(title).setContentText(from)
                .setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setFullScreenIntent(tap(ctx, url, code + 2, true), true)
                .setContentIntent(tap(ctx, url, code + 3, true))
                .addAction(0, "Answer", answer)
                .addAction(0, "Decline", decline)
            // The id is uuid.hashCode(), the same id ended() cancels, so one call's notification
            // can be posted and cleared from either side.
            return n.build().also {
                try { NotificationManagerCompat.from(ctx).notify(uuid.hashCode(), it) } catch (_: SecurityException) {}
            }
        }

        /**
         * The account id "tol" is fixed, so each registration replaces the same account rather
         * than adding one.
         */
        private fun handle(ctx: Context) = PhoneAccountHandle(
            ComponentName(ctx, TolConnectionService::class.java), "tol"
        )

        private fun account(ctx: Context): PhoneAccountHandle? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
            val tm = ctx.getSystemService(TelecomManager::class.java) ?: return null
            val h = handle(ctx)
            val acct = PhoneAccount.builder(h, "Acme Calls")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build()
            // Registration repeats on every ring and dial. Any failure returns null, so callers
            // report false.
            return try { tm.registerPhoneAccount(acct); h } catch (e: Exception) { null }
        }

        // Ask Telecom to ring through our account.
        fun ring(ctx: Context, from: String, uuid: String): Boolean {
            // This is false below Android O or when registration failed. The call notification
            // from showCall is still up.
            val h = account(ctx) ?: return false
            val extras = Bundle().apply {
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, h)
                putString("uuid", uuid)
                putString("from", from)
            }
            return try {
                ctx.getSystemService(TelecomManager::class.java).addNewIncomingCall(h, extras)
                true
            } catch (e: Exception) { false }
        }

        fun dial(ctx: Context, to: String, uuid: String): Boolean {
            val h = account(ctx) ?: return false
            val extras = Bundle().apply {
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, h)
                // Telecom hands the ConnectionService only the extras stored under this key.
                putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, Bundle().apply { putString("uuid", uuid) })
            }
            return try {
                // The number goes into a tel: URI as given, and any Telecom error returns false.
                ctx.getSystemService(TelecomManager::class.java).placeCall(Uri.fromParts("tel", to, null), extras)
                true
            } catch (e: Exception) { false }
        }
    }

    override fun load() {
        // Set before pending is drained, so deliver() emits directly from here on.
        instance = this
        channels(context)
        // Deliver any action that arrived before the plugin loaded.
        val p = pending
        // Cleared before emitting so the held action is sent only once.
        pending = null
        p?.let { emit(it.first, it.second) }
    }

    // Resolve with ok:true (plus any extra fields) or with ok:false and a reason.
    private fun ok(call: PluginCall, extra: (JSObject) -> Unit = {}) {
        val r = JSObject(); r.put("ok", true); extra(r); call.resolve(r)
    }
    private fun no(call: PluginCall, reason: String) {
        call.resolve(JSObject().put("ok", false).put("platform", "android").put("reason", reason))
    }

    // Push an answer or an end to the already-running JS.
    fun emit(type: String, uuid: String) {
        val o = JSObject(); o.put("type", type); o.put("uuid", uuid)
        if (type == "answer") {
            val prefs = context.getSharedPreferences("tol-app", Context.MODE_PRIVATE)
            // Only "answer" carries the URL, read from call_url; it is empty when none was stored.
            o.put("url", prefs.getString("call_url", "") ?: "")
        }
        // Not retained: with no "event" listener yet, this is lost, and the page relies on
        // takeCall at load.
        notifyListeners("event", o)
    }

    // Asks for the notification permission on Android 13 and up.
    @PluginMethod
    fun pushEnable(call: PluginCall) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getPermissionState("notifications") != PermissionState.GRANTED) {
                requestPermissionForAlias("notifications", call, "onNotif"); return
            }
        }
        val r = JSObject(); r.put("ok", true); call.resolve(r)
    }

    @PermissionCallback
    fun onNotif(call: PluginCall) {
        if (getPermissionState("notifications") == PermissionState.GRANTED) {
            val r = JSObject(); r.put("ok", true); call.resolve(r)
        } else no(call, "Notifications are off for this app.")
    }

    // The page asks this on load to see if a call should begin: answered, declined, or waiting.
    @PluginMethod
    fun takeCall(call: PluginCall) {
        val prefs = context.getSharedPreferences("tol-app", Context.MODE_PRIVATE)
        val action = prefs.getString("call_action", "") ?: ""
        val uuid = prefs.getString("call_uuid", "") ?: ""
        val url = prefs.getString("call_url", "") ?: ""
        // Only call_action is cleared, so an answer or decline is taken once. The uuid and url
        // stay for later reads.
        if (action.isNotEmpty()) prefs.edit().remove("call_action").apply()
        val r = JSObject(); r.put("action", action); r.put("uuid", uuid); r.put("url", url)
        call.resolve(r)
    }

    // When the app opens by tapping a notification, this reads the link out of it once.
    @PluginMethod
    fun takeOpen(call: PluginCall) {
        val prefs = context.getSharedPreferences("tol-app", Context.MODE_PRIVATE)
        val url = prefs.getString("push_open", "") ?: ""
        // Cleared after reading so the link opens only once.
        if (url.isNotEmpty()) prefs.edit().remove("push_open").apply()
        val r = JSObject(); r.put("url", url); call.resolve(r)
    }

    // Settles the notification, microphone and full-screen permissions that incoming calls need.
    @PluginMethod
    fun prepareIncoming(call: PluginCall) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getPermissionState("notifications") != PermissionState.GRANTED) {
                // On grant or denial the flow continues in afterNotif; a denial does not stop the
                // microphone check.
                requestPermissionForAlias("notifications", call, "onNotifThenCall"); return
            }
        }
        afterNotif(call)
    }

    @PermissionCallback
    fun onNotifThenCall(call: PluginCall) = afterNotif(call)

    // Resolve microphone then full-screen back to back, so prepareIncoming resolves once.
    private fun afterNotif(call: PluginCall) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // Either way the flow continues in askFull, so the call is resolved exactly once.
            requestPermissionForAlias("microphone", call, "onMicThenFull"); return
        }
        askFull(call)
    }

    @PermissionCallback
    fun onMicThenFull(call: PluginCall) = askFull(call)

    private fun askFull(call: PluginCall) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val nm = context.getSystemService(NotificationManager::class.java)
            // From Android 14 the user must grant full-screen intents. Without that grant, the
            // call shows only as a heads-up notification.
            if (nm != null && !nm.canUseFullScreenIntent()) {
                val prefs = context.getSharedPreferences("tol-app", Context.MODE_PRIVATE)
                // Settings opens at most once per install. Later calls resolve ok:false with the
                // reason and do not open it again.
                if (!prefs.getBoolean("asked_full_screen", false)) {
                    prefs.edit().putBoolean("asked_full_screen", true).apply()
                    val settings = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                        .setData(Uri.parse("package:" + context.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // If the settings screen can't be opened, the call still resolves below.
                    try { context.startActivity(settings) } catch (_: Exception) {}
                }
                no(call, "Allow full-screen calls for this app."); return
            }
        }
        ok(call)
    }

    // Outgoing calls only need the microphone.
    @PluginMethod
    fun prepareCall(call: PluginCall) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) { ok(call); return }
        requestPermissionForAlias("microphone", call, "onMic")
    }

    @PermissionCallback
    fun onMic(call: PluginCall) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) ok(call)
        else no(call, "The microphone is off for this app.")
    }

    // Ring through Telecom so it is a real full-screen call on the lock screen.
    @PluginMethod
    fun incoming(call: PluginCall) {
        val from = call.getString("from") ?: "Unknown"
        val name = call.getString("name") ?: from
        // A generated uuid is returned so the page can match later answer and end events.
        val uuid = call.getString("uuid") ?: UUID.randomUUID().toString()
        // The notification is always posted. ok reports only whether Telecom accepted the call.
        showCall(context, name, from, "/tol/#phone", uuid)
        val inTelecom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ring(context, from, uuid) else false
        val r = JSObject(); r.put("ok", inTelecom); r.put("uuid", uuid); call.resolve(r)
    }

    // Place an outgoing call through Telecom.
    @PluginMethod
    fun outgoing(call: PluginCall) {
        val to = call.getString("to") ?: ""
        val uuid = call.getString("uuid") ?: UUID.randomUUID().toString()
        val inTelecom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) dial(context, to, uuid) else false
        val r = JSObject(); r.put("ok", inTelecom); r.put("uuid", uuid); call.resolve(r)
    }

    @PluginMethod
    fun connected(call: PluginCall) = ok(call)

    // Cancel the call's notification and stop the call service.
    @PluginMethod
    fun ended(call: PluginCall) {
        val uuid = call.getString("uuid") ?: ""
        NotificationManagerCompat.from(context).cancel(uuid.hashCode())
        // Errors are ignored so ended always resolves.
        try { context.stopService(Intent(context, TolCallService::class.java)) } catch (_: Exception) {}
        // The app stops showing over the keyguard once the call is over.
        (activity as? MainActivity)?.let { a -> a.runOnUiThread { a.callOver() } }
        ok(call)
    }
}
