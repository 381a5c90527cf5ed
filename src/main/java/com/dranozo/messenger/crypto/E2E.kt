/*
 * Encrypts text messages end to end using X25519 key agreement, an HKDF-style key derivation and
 * AES-GCM. Each user's identity keys are stored in EncryptedSharedPreferences under names prefixed
 * by Session.userId. ensureReady must succeed before encryptText or decryptText can work: it
 * creates or restores the identity pair, publishes a key bundle through Api, and can upload a
 * password-sealed backup. Each message is sealed twice with separate fresh ephemeral keys, once
 * for the peer's identity key and once for the sender's own key, so the sender can read it back.
 * Backups are sealed with an Argon2id-derived key and can be rewrapped under a new password.
 */
package com.dranozo.messenger.crypto

import android.content.Context
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Session
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONObject

object E2E {
    private const val PREFS = "tsmsg_e2e_keys"
    private const val VERSION = 1
    private val random = SecureRandom()

    /**
     * Runs on first use of the object. If the provider registered as "BC" is not
     * BouncyCastleProvider, it is replaced and BouncyCastle is placed at position 1, because every
     * X25519 lookup below asks for "BC" by name.
     */
    init {
        val installed = Security.getProvider("BC")
        if (installed?.javaClass?.name != BouncyCastleProvider::class.java.name) {
            Security.removeProvider("BC")
            Security.insertProviderAt(BouncyCastleProvider(), 1)
        }
    }

    /**
     * Opens the encrypted preferences on every call. Entry names are sealed with AES-SIV, values
     * with AES-GCM, and both are protected by an AES-256-GCM master key.
     */
    private fun prefs(context: Context) = EncryptedSharedPreferences.create(
        context.applicationContext,
        PREFS,
        MasterKey.Builder(context.applicationContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * Scopes every entry to the current user. For example, user 7's public key is stored under
     * "7:identity_public", so switching accounts never reads another user's keys.
     */
    private fun key(name: String) = "${Session.userId}:$name"

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun unb64(value: String) = Base64.decode(value, Base64.NO_WRAP)

    /**
     * A user id of zero or below is treated as no session and returns false without opening
     * storage. Both halves of the key pair must be present and non-blank.
     */
    fun hasLocalKeys(context: Context): Boolean {
        if (Session.userId <= 0) return false
        val p = prefs(context)
        return !p.getString(key("identity_private"), null).isNullOrBlank() &&
            !p.getString(key("identity_public"), null).isNullOrBlank()
    }

    fun fingerprint(context: Context): String? {
        val pub = prefs(context).getString(key("identity_public"), null) ?: return null
        // Keeps the first 6 bytes of the SHA-256 of the decoded public key and prints them as six
        // space-separated uppercase hex pairs, such as "1A 2B 3C 4D 5E 6F".
        val digest = MessageDigest.getInstance("SHA-256").digest(unb64(pub)).take(6)
        return digest.joinToString(" ") { "%02X".format(it.toInt() and 0xff) }
    }

    /**
     * When no local keys exist, it creates a fresh identity if the server holds no backup.
     * Otherwise it requires a password (IllegalArgumentException if it is null or empty) and
     * restores the backup. Every call, including when keys already exist, publishes a new signed
     * prekey and twenty one-time prekeys.
     */
    suspend fun ensureReady(context: Context, password: String?) {
        if (!hasLocalKeys(context)) {
            val backup = Api.keyBackupStatus()
            if (!backup) {
                saveIdentity(context, generateX25519())
            } else {
                if (password.isNullOrEmpty()) throw IllegalArgumentException("Введите пароль аккаунта — тот же, что при входе")
                val resp = Api.getKeyBackup()
                restoreBackup(context, resp.salt, resp.blob, password)
            }
        }
        val identity = identityPair(context)
        val signed = generateX25519()
        // The value sent as signedPrekeySig is the SHA-256 digest of the identity public encoding
        // followed by the signed prekey's public encoding.
        val signature = MessageDigest.getInstance("SHA-256")
            .digest(identity.public.encoded + signed.public.encoded)
        // Produces the pairs (1, key) through (20, key), where each key is the Base64 public half
        // of a new pair.
        val onetime = (1..20).map { it to b64(generateX25519().public.encoded) }
        Api.putKeyBundle(
            deviceId = deviceId(context),
            identityPub = b64(identity.public.encoded),
            signedPrekeyPub = b64(signed.public.encoded),
            signedPrekeySig = b64(signature),
            oneTimePrekeys = onetime
        )
        // Re-uploads the backup only when a password is supplied, each time with a fresh salt and
        // IV.
        if (!password.isNullOrEmpty()) uploadBackup(context, password)
    }

    /**
     * restoreBackup writes the identity into local storage before the re-upload. A wrong old
     * password throws there, so nothing is uploaded.
     */
    suspend fun rewrapBackup(context: Context, oldPass: String, newPass: String) {
        val backup = Api.getKeyBackup()
        restoreBackup(context, backup.salt, backup.blob, oldPass)
        uploadBackup(context, newPass)
    }

    /**
     * Only the first bundle returned for the peer is used, and an empty list throws. The result is
     * the JSON envelope paired with VERSION.
     */
    suspend fun encryptText(context: Context, peerUserId: Int, plaintext: String): Pair<String, Int> {
        val bundle = Api.getKeyBundle(peerUserId).firstOrNull()
            ?: error("У получателя нет ключей защиты")
        val peer = encryptFor(decodePublic(bundle.identityPub), plaintext)
        val own = encryptFor(identityPair(context).public, plaintext)
        // The ek, ct and iv fields open with the peer's private key, and the self_ fields open
        // with the sender's. "sid" names the sending device and "to" names the recipient.
        val json = JSONObject()
            .put("v", VERSION)
            .put("sid", deviceId(context))
            .put("alg", "x25519-aesgcm")
            .put("ek", peer.ephemeral)
            .put("ct", peer.ciphertext)
            .put("iv", peer.iv)
            .put("to", peerUserId)
            .put("self_ek", own.ephemeral)
            .put("self_ct", own.ciphertext)
            .put("self_iv", own.iv)
            .toString()
        return json to VERSION
    }

    /**
     * Tries the peer fields first and then the self_ fields, so one envelope opens for either the
     * recipient or the sender. Any parse, key or GCM failure in an attempt yields null for that
     * attempt.
     */
    fun decryptText(context: Context, senderId: Int, ciphertextJson: String): String? {
        if (!hasLocalKeys(context) || ciphertextJson.isBlank()) return null
        return runCatching {
            val data = JSONObject(ciphertextJson)
            // runCatching is inline, so this return leaves decryptText itself. A "v" other than 1,
            // including a missing "v" that optInt reads as 0, returns null without trying the self
            // copy.
            if (data.optInt("v") != VERSION) return null
            decryptPart(identityPair(context).private, data.getString("ek"), data.getString("ct"), data.getString("iv"))
        }.getOrNull() ?: runCatching {
            val data = JSONObject(ciphertextJson)
            decryptPart(identityPair(context).private, data.getString("self_ek"), data.getString("self_ct"), data.getString("self_iv"))
        }.getOrNull()
    }

    /**
     * Uses a fresh ephemeral pair and a random 12-byte IV on every call. GCM appends a 128-bit tag
     * to the ciphertext.
     */
    private fun encryptFor(recipient: PublicKey, plaintext: String): EncryptedPart {
        val ephemeral = generateX25519()
        val secret = sharedSecret(ephemeral.private, recipient)
        val messageKey = deriveKey(secret)
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(messageKey, "AES"), GCMParameterSpec(128, iv))
        return EncryptedPart(
            b64(ephemeral.public.encoded),
            b64(cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))),
            b64(iv)
        )
    }

    /**
     * The recipient's private key combined with the sender's ephemeral public key yields the same
     * secret that encryptFor derived. doFinal throws if the tag fails to verify.
     */
    private fun decryptPart(privateKey: PrivateKey, ephemeral: String, ciphertext: String, iv: String): String {
        val messageKey = deriveKey(sharedSecret(privateKey, decodePublic(ephemeral)))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(messageKey, "AES"), GCMParameterSpec(128, unb64(iv)))
        return String(cipher.doFinal(unb64(ciphertext)), Charsets.UTF_8)
    }

    private fun sharedSecret(privateKey: PrivateKey, publicKey: PublicKey): ByteArray {
        val agreement = KeyAgreement.getInstance("X25519", "BC")
        agreement.init(privateKey)
        agreement.doPhase(publicKey, true)
        return agreement.generateSecret()
    }

    // HKDF-SHA256: extract with an all-zero salt, then a single expand block with the context label.
    private fun deriveKey(shared: ByteArray): ByteArray {
        val extract = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(ByteArray(32), "HmacSHA256")) }.doFinal(shared)
        // The single expand block is the full 32-byte HMAC-SHA256 output, which is used directly
        // as an AES-256 key.
        return Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(extract, "HmacSHA256"))
        }.doFinal("TSMessenger-e2e-v1".toByteArray(Charsets.UTF_8) + byteArrayOf(1))
    }

    private fun generateX25519(): KeyPair =
        KeyPairGenerator.getInstance("X25519", "BC").generateKeyPair()

    /**
     * Expects X.509 SubjectPublicKeyInfo bytes, which is the form that PublicKey.encoded produces
     * throughout this object.
     */
    private fun decodePublic(encoded: String): PublicKey =
        KeyFactory.getInstance("X25519", "BC").generatePublic(X509EncodedKeySpec(unb64(encoded)))

    /**
     * Rebuilds the pair from an X.509 public encoding and a PKCS#8 private encoding. An absent
     * entry throws IllegalStateException.
     */
    private fun identityPair(context: Context): KeyPair {
        val p = prefs(context)
        val priv = p.getString(key("identity_private"), null) ?: error("Нет локального ключа защиты")
        val pub = p.getString(key("identity_public"), null) ?: error("Нет локального ключа защиты")
        val factory = KeyFactory.getInstance("X25519", "BC")
        return KeyPair(
            factory.generatePublic(X509EncodedKeySpec(unb64(pub))),
            factory.generatePrivate(PKCS8EncodedKeySpec(unb64(priv)))
        )
    }

    private fun saveIdentity(context: Context, pair: KeyPair) {
        val p = prefs(context)
        p.edit()
            .putString(key("identity_private"), b64(pair.private.encoded))
            .putString(key("identity_public"), b64(pair.public.encoded))
            .apply()
    }

    /**
     * Creates a random UUID the first time for each user and stores it, so later calls return the
     * same id.
     */
    private fun deviceId(context: Context): String {
        val p = prefs(context)
        return p.getString(key("device_id"), null) ?: UUID.randomUUID().toString().also {
            p.edit().putString(key("device_id"), it).apply()
        }
    }

    /**
     * The backup is a JSON object holding both key encodings, sealed under a key derived from the
     * password and a random 16-byte salt. The salt is sent alongside the blob, which carries v, iv
     * and ct.
     */
    private suspend fun uploadBackup(context: Context, password: String) {
        val identity = identityPair(context)
        val material = JSONObject()
            .put("private", b64(identity.private.encoded))
            .put("public", b64(identity.public.encoded))
            .toString()
            .toByteArray(Charsets.UTF_8)
        val salt = ByteArray(16).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(passwordKey(password, salt), "AES"),
            GCMParameterSpec(128, iv)
        )
        val blob = JSONObject()
            .put("v", 1)
            .put("iv", b64(iv))
            .put("ct", b64(cipher.doFinal(material)))
            .toString()
        Api.putKeyBackup(b64(salt), blob)
    }

    /**
     * On success, the restored pair overwrites the local identity. Any failure, whether malformed
     * JSON, a missing field or a failed GCM tag from a wrong password, is rethrown as one
     * IllegalStateException, so callers cannot tell the causes apart.
     */
    private fun restoreBackup(context: Context, salt: String, blob: String, password: String) {
        try {
            val data = JSONObject(blob)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(passwordKey(password, unb64(salt)), "AES"),
                GCMParameterSpec(128, unb64(data.getString("iv")))
            )
            val material = JSONObject(String(cipher.doFinal(unb64(data.getString("ct"))), Charsets.UTF_8))
            prefs(context).edit()
                .putString(key("identity_private"), material.getString("private"))
                .putString(key("identity_public"), material.getString("public"))
                .apply()
        } catch (_: Exception) {
            error("Неверный пароль — не удалось открыть бэкап ключей")
        }
    }

    /**
     * Runs Argon2id with 3 passes, 32 MiB of memory (32 × 1024 KB) and one lane, producing 32
     * bytes. The same password and salt always give the same key, which is how restoreBackup
     * reopens what uploadBackup sealed.
     */
    private fun passwordKey(password: String, salt: ByteArray): ByteArray {
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withSalt(salt)
            .withIterations(3)
            .withMemoryAsKB(32 * 1024)
            .withParallelism(1)
            .build()
        return ByteArray(32).also { out ->
            val generator = Argon2BytesGenerator()
            generator.init(params)
            generator.generateBytes(password.toByteArray(Charsets.UTF_8), out)
        }
    }

    /**
     * Holds the Base64 ephemeral public key, ciphertext with tag, and IV for one sealed copy.
     */
    private data class EncryptedPart(
        val ephemeral: String,
        val ciphertext: String,
        val iv: String
    )
}
