package com.torterix.app

import android.content.Context
import android.net.Uri
import android.os.Build
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.TelecomManager

// A Connection represents one call's state. The user's gestures on the system call screen are
// persisted and forwarded to the web layer.
class TolConnection(
    private val app: Context,
    private val uuid: String,
    incoming: Boolean,
    from: String,
) : Connection() {
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // Self-managed is set only on API 26 and up, where this property exists.
            connectionProperties = Connection.PROPERTY_SELF_MANAGED
        audioModeIsVoip = true
        if (from.isNotEmpty()) setAddress(Uri.fromParts(PhoneAccount.SCHEME_TEL, from, null),
            TelecomManager.PRESENTATION_ALLOWED)
        setInitializing()
        // Outgoing calls go straight from dialing to active without waiting for a far-end answer.
        if (incoming) setRinging() else { setDialing(); setActive() }
    }
    private fun lifecycle(t: String) {
        // Persist first, deliver second — deliver is the fast path.
        app.getSharedPreferences("tol-app", Context.MODE_PRIVATE).edit().putString("call_action", t).putString("call_uuid", uuid).apply()
        TolPhonePlugin.deliver(t, uuid)
    }

    /**
     * The state is set to active before "answer" is reported to the web layer.
     */
    override fun onAnswer() {
        setActive()
        lifecycle("answer")
    }
    /**
     * Each ending is marked disconnected, then destroyed, then reported as "end", so the web layer
     * sees one action for all three causes.
     */
    override fun onReject() { setDisconnected(DisconnectCause(DisconnectCause.REJECTED)); destroy(); lifecycle("end") }
    override fun onDisconnect() { setDisconnected(DisconnectCause(DisconnectCause.LOCAL)); destroy(); lifecycle("end") }
    override fun onAbort() { setDisconnected(DisconnectCause(DisconnectCause.CANCELED)); destroy(); lifecycle("end") }
}
