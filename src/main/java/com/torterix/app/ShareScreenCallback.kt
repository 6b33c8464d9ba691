/*
 * Resolves the waiting plugin call with the shared flag as "ok" and a fixed "frames" mode.
 */
package com.torterix.app

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

class ShareScreenCallback(private val call: PluginCall) : Function1<Boolean, Unit> {
    override fun invoke(shared: Boolean) {
        call.resolve(JSObject().put("ok", shared).put("mode", "frames"))
    }
}
