package com.torterix.app

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle

// The call-UI engine. Telecom asks it for a Connection per call; we mint a TolConnection and let
// the SYSTEM show the call screen. The user's answer comes back as onAnswer() on that Connection.
class TolConnectionService : ConnectionService() {
    /**
     * Missing extras give an empty uuid and from. An empty from leaves the connection without an
     * address.
     */
    override fun onCreateIncomingConnection(account: PhoneAccountHandle, request: ConnectionRequest): Connection =
        TolConnection(this, request.extras?.getString("uuid") ?: "", true, request.extras?.getString("from") ?: "")
    /**
     * For outgoing calls the number comes from the request address, not the extras. Only the uuid
     * is read from the extras.
     */
    override fun onCreateOutgoingConnection(account: PhoneAccountHandle, request: ConnectionRequest): Connection =
        TolConnection(this, request.extras?.getString("uuid") ?: "", false, request.address?.schemeSpecificPart ?: "")
}
