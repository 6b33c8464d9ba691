package com.torterix.app

import android.content.Intent
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID

/** Firebase push receiver that turns incoming call data-messages into a shown call. */
class TolPushService : FirebaseMessagingService() {
    override fun onCreate() {
        super.onCreate()
        TolPushPlugin.channels(this) // create the notification channels before any notification
    }

    override fun onNewToken(token: String) {
        // The token is not used.
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        // Only call data-messages are handled; everything else is dropped.
        if (d["kind"] != "call") return
        val handle = d["title"]?.takeIf { it.isNotEmpty() } ?: "Incoming call"
        // Empty strings count as missing, so a message with no title and no from shows "Incoming
        // call" for both.
        val from = d["from"]?.takeIf { it.isNotEmpty() } ?: handle
        // Fall back to a random call uuid when the message carries none.
        val uuid = d["uuid"]?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
        // Only app-relative urls are accepted, otherwise the phone page is used; the url
        // and uuid are stored before the call is shown.
        val cu = d["url"]?.takeIf { it.startsWith("/") } ?: "/tol/#phone"
        // apply() updates the in-memory preferences at once and writes to disk later, so a read of
        // "tol-app" in this process sees the new values before the write finishes.
        getSharedPreferences("tol-app", MODE_PRIVATE).edit()
            .putString("call_url", cu).putString("call_uuid", uuid).apply()
        // With foreground services on, TolCallService shows the call and rings.
        if (TolFlags.foregroundServices) ContextCompat.startForegroundService(this, Intent(this, TolCallService::class.java)
            .putExtra("title", handle).putExtra("from", from).putExtra("url", cu).putExtra("uuid", uuid))
        else TolPhonePlugin.showCall(this, handle, from, cu, uuid)
    }
}
