package com.torterix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

// Receives the Answer/Decline taps from the call notification, clears it and forwards the action
// into the JS bridge via TolPhonePlugin.
class TolCallAction : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // An intent without "type" is ignored entirely: nothing is cleared, persisted or
        // delivered.
        val type = intent.getStringExtra("type") ?: return
        val uuid = intent.getStringExtra("uuid") ?: ""
        // Only "end" clears the notification and stops the service. Other actions are only
        // persisted and delivered.
        if (type == "end") {
            // The id is uuid.hashCode(), the same id TolCallService uses for startForeground.
            NotificationManagerCompat.from(ctx).cancel(uuid.hashCode())
            try { ctx.stopService(Intent(ctx, TolCallService::class.java)) } catch (_: Exception) {}
        }
        // Persist the action so it is not lost if the web layer can't receive it right now.
        ctx.getSharedPreferences("tol-app", Context.MODE_PRIVATE).edit()
            .putString("call_action", type)
            .putString("call_uuid", uuid)
            .apply()
        TolPhonePlugin.deliver(type, uuid)
    }
}
