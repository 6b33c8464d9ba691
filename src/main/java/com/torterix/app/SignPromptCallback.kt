/*
 * Completes a biometric-gated signing request. After authentication, the unlocked Signature signs
 * the nonce and its DER bytes are returned as unwrapped Base64. A missing signature, a signing
 * exception or an authentication error resolves the call as cancelled rather than rejecting it.
 */
package com.torterix.app

import android.util.Base64
import androidx.biometric.BiometricPrompt
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

class SignPromptCallback(
    private val call: PluginCall,
    private val nonce: ByteArray,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        val sig = result.cryptoObject?.signature
        if (sig == null) { call.resolve(JSObject().put("cancelled", true)); return }
        // update() must run before sign(); an exception from either one becomes a cancelled
        // result.
        val der = try { sig.update(nonce); sig.sign() } catch (_: Exception) {
            call.resolve(JSObject().put("cancelled", true)); return
        }
        call.resolve(JSObject().put("signature", Base64.encodeToString(der, Base64.NO_WRAP)).put("encoding", "der"))
    }
    override fun onAuthenticationError(code: Int, msg: CharSequence) {
        call.resolve(JSObject().put("cancelled", true))
    }
}
