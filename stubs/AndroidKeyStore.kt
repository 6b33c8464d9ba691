/*
 * STAND-IN, not the device's keystore. Robolectric has no AndroidKeyStore provider, so this is a
 * plain JCA provider of that name that keeps keys in memory and makes the EC pair that a
 * KeyGenParameterSpec asks for (its alias and curve). There is no secure hardware and no binding to
 * the user's authentication. The tests and the start register it, as the phone's system would.
 */
package com.torterix.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    companion object {
        /** Alias → key pair, for the life of the process, as the device keeps them. */
        val pairs = ConcurrentHashMap<String, KeyPair>()
        fun register() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore()) }
    }

    /** The public half comes as a certificate, as on the device. */
    class Cert(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) {}
        override fun verify(key: PublicKey, sigProvider: String) {}
        override fun toString() = "Cert($key)"
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { Cert(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(pairs.keys)
        override fun engineContainsAlias(alias: String) = pairs.containsKey(alias)
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = pairs.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("use a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialized")
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(s.algorithmParameterSpec) }.generateKeyPair()
            pairs[s.keystoreAlias] = pair
            return pair
        }
    }
}
