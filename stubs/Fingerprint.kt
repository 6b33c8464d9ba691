/*
 * STAND-IN for the fingerprint sensor, which Robolectric lacks: a shadow of the framework's
 * BiometricPrompt that keeps what the app hands the prompt (its CryptoObject and callback) and lets
 * the tests play the user: touch() succeeds with that CryptoObject, as the framework does, and
 * cancel() answers BIOMETRIC_ERROR_USER_CANCELED. Registered in robolectric.properties.
 */
package com.torterix.stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

@Implements(BiometricPrompt::class)
class Fingerprint {
    companion object {
        private var shown: Triple<BiometricPrompt.CryptoObject, Executor, BiometricPrompt.AuthenticationCallback>? = null

        /** A prompt is waiting for the user. */
        fun showing() = shown != null

        fun touch() = answer { crypto, cb ->
            cb.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
        }

        fun cancel() = answer { _, cb -> cb.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled") }

        private fun answer(go: (BiometricPrompt.CryptoObject, BiometricPrompt.AuthenticationCallback) -> Unit) {
            val (crypto, executor, cb) = shown ?: throw IllegalStateException("no prompt shown")
            shown = null
            executor.execute { go(crypto, cb) }
        }
    }

    @Implementation
    protected fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, cb: BiometricPrompt.AuthenticationCallback) {
        shown = Triple(crypto, executor, cb)
    }
}
