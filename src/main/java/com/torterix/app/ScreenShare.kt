package com.torterix.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream

// Screen capture after the user's consent: the screen mirrors into an ImageReader through a
// VirtualDisplay, and each frame reaches the page as a TolBrowser "frame" event with a JPEG data
// URL (the "frames" mode).
object ScreenShare {
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private val main = Handler(Looper.getMainLooper())

    /** Throws when capture can't start; the caller undoes a partial start with stop(). */
    fun start(activity: MainActivity, data: Intent) {
        stop()
        // The media-projection service must run first where foreground services are used.
        if (TolFlags.foregroundServices)
            ContextCompat.startForegroundService(activity, Intent(activity, ScreenShareService::class.java))
        val p = activity.getSystemService(MediaProjectionManager::class.java).getMediaProjection(Activity.RESULT_OK, data)
            ?: throw IllegalStateException("No screen capture")
        projection = p
        // The system ends a projection on its own, too (another app, the status-bar chip).
        p.registerCallback(object : MediaProjection.Callback() { override fun onStop() { stop() } }, main)
        val m = activity.resources.displayMetrics
        val r = ImageReader.newInstance(m.widthPixels, m.heightPixels, PixelFormat.RGBA_8888, 2)
        reader = r
        r.setOnImageAvailableListener({ frame(activity, it) }, main)
        display = p.createVirtualDisplay("tol-share", m.widthPixels, m.heightPixels, m.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, null)
    }

    // Each image becomes a JPEG; rows may be padded past the width, so the bitmap is cut.
    private fun frame(activity: MainActivity, r: ImageReader) {
        val img = r.acquireNextImage() ?: return
        val jpeg = img.use {
            val plane = it.planes[0]
            val w = plane.rowStride / plane.pixelStride
            val bmp = Bitmap.createBitmap(w, it.height, Bitmap.Config.ARGB_8888)
            bmp.copyPixelsFromBuffer(plane.buffer)
            val out = ByteArrayOutputStream()
            Bitmap.createBitmap(bmp, 0, 0, it.width, it.height).compress(Bitmap.CompressFormat.JPEG, 60, out)
            out.toByteArray()
        }
        val b = activity.browser() ?: return
        b.emit(b.ev("frame", null, "data" to "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP)))
    }

    /** Releases whatever runs; safe when nothing does. */
    fun stop() {
        val d = display; val r = reader; val p = projection
        // Cleared first, so the projection's onStop calling back here finds nothing left.
        display = null; reader = null; projection = null
        d?.release(); r?.close(); p?.stop()
    }
}
