// Stand-in for the device's AndroidKeyStore (hardware-backed key storage), which Robolectric lacks:
// a software JCA provider with an in-memory key store and AES / HmacSHA256 key generators that
// accept KeyGenParameterSpec, so that MasterKey and EncryptedSharedPreferences work under the host.
package com.dranozo.messenger.stub

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {
    private val keys = ConcurrentHashMap<String, Key>()

    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(SoftProvider())
    }

    private class SoftProvider : Provider("AndroidKeyStore", "1.0", "software stand-in for AndroidKeyStore") {
        init {
            put("KeyStore.AndroidKeyStore", SoftKeyStore::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
            put("KeyGenerator.HmacSHA256", HmacGenerator::class.java.name)
        }
    }

    class SoftKeyStore : KeyStoreSpi() {
        /**
         * Keys sit in one in-memory map shared by all instances and lost with the process, unlike
         * the device store, which keeps them.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the call's time, not when the key was stored.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Store does nothing here, where AndroidKeyStore throws UnsupportedOperationException.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) = Unit
    }

    /** Generates the key in software and stores it under the spec's alias, as the device's store would. */
    open class SoftGenerator(private val algorithm: String, private val defaultBits: Int) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) { random?.let { this.random = it } }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
            random?.let { this.random = it }
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) { random?.let { this.random = it } }

        override fun engineGenerateKey(): SecretKey {
            val bits = spec?.keySize?.takeIf { it > 0 } ?: defaultBits
            // The key bytes stay readable through getEncoded, which gives null for AndroidKeyStore
            // keys; the spec's purposes and block modes are not enforced.
            val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, algorithm)
            spec?.let { keys[it.keystoreAlias] = key }
            return key
        }
    }

    class AesGenerator : SoftGenerator("AES", 256)
    class HmacGenerator : SoftGenerator("HmacSHA256", 256)
}
