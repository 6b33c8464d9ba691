package com.torterix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Foreground service that holds a media projection while the screen is shared.
 */
class ScreenShareService : Service() {
    override fun onBind(intent: Intent?): Nothing? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel("tol-share", "Screen sharing", NotificationManager.IMPORTANCE_LOW))
        val notif = NotificationCompat.Builder(this, "tol-share")
            .setSmallIcon(applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_menu_share)
            .setContentTitle("Sharing your screen").setOngoing(true).build()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(1, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            else startForeground(1, notif)
        } catch (e: Exception) { /* foreground start may be refused in this context */ }
        // Not restarted after being killed: a new share asks for consent again.
        return START_NOT_STICKY
    }
}
