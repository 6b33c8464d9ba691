/*
 * Shows one incoming call: reads the call details from the start intent with defaults, builds the
 * notification through TolPhonePlugin.showCall, promotes the service to foreground under the id
 * uuid.hashCode(), then rings on API 26 and later.
 */
package com.torterix.app

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build

import java.util.UUID

/**
 * Foreground service that posts the incoming-call notification and rings.
 */
class TolCallService : Service() {
    override fun onBind(intent: Intent?): Nothing? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val title = intent?.getStringExtra("title") ?: "Incoming call"
        val from  = intent?.getStringExtra("from") ?: "Incoming call"
        val url   = intent?.getStringExtra("url") ?: "/tol/#phone"
        // A missing uuid gets a random one, so a notification id can still be derived from it;
        // TolCallAction cancels by the same uuid.hashCode().
        val uuid  = intent?.getStringExtra("uuid") ?: UUID.randomUUID().toString()

        val notif = TolPhonePlugin.showCall(this, title, from, url, uuid)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                // Q and later need the phone-call foreground type.
                startForeground(uuid.hashCode(), notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
            else startForeground(uuid.hashCode(), notif)
        } catch (e: Exception) { /* foreground start may be refused in this context */ }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) TolPhonePlugin.ring(this, from, uuid)
        // If the process is killed, the service is not recreated without a new start intent.
        return START_NOT_STICKY
    }
}
