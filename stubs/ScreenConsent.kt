/*
 * STAND-IN for the system's screen-capture consent, which Robolectric lacks: the result intent the
 * consent dialog returns on "Start now", carrying a projection token the way the system's
 * MediaProjection service does. The token is a plain in-process object that says whether the
 * projection was stopped.
 */
package com.torterix.stubs

import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import java.lang.reflect.Proxy

class ScreenConsent {
    var stopped = false
        private set

    /** The intent the consent dialog returns with RESULT_OK. */
    fun granted(): Intent {
        val binder = Binder()
        val token = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, args ->
            when (m.name) {
                "asBinder" -> binder
                "stop" -> { stopped = true; null }
                "applyVirtualDisplayFlags" -> args[0]
                "isValid", "canProjectVideo" -> true
                "canProjectAudio", "canProjectSecureVideo" -> false
                "getTaskId" -> -1
                else -> null
            }
        } as IMediaProjection
        binder.attachInterface(token, "android.media.projection.IMediaProjection")
        return Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder)
    }
}
