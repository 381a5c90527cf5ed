package com.dranozo.messenger.stub

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.content.pm.parsing.result.ParseInput
import android.content.pm.parsing.result.ParseResult
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSigningInfo

/**
 * Stands for the device's APK signature check when a package archive is parsed, which Robolectric
 * can't run (the framework's JAR reader is native): the signer of the APK's v1 (JAR) signature is
 * read and verified with the JDK's java.util.jar. An APK that is unsigned, or whose entries are not
 * all signed by the same signer or don't match their digests, fails as on a device.
 */
@Implements(className = "android.util.apk.ApkSignatureVerifier", isInAndroidSdk = false)
class ApkSignerStandIn {
    companion object {
        @JvmStatic
        @Implementation
        fun verifySignatures(input: ParseInput, apkPath: String, minScheme: Int, verifyFull: Boolean): ParseResult<SigningDetails> {
            val signers = runCatching { jarSigners(apkPath) }.getOrNull()
                ?: return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "no valid JAR signature: $apkPath")
            return input.success(SigningDetails(signers, SigningDetails.SignatureSchemeVersion.JAR))
        }

        /** Each entry is read through, which checks its digest, before its signer is looked at. */
        private fun jarSigners(path: String): Array<Signature>? = JarFile(path, true).use { jar ->
            val signers = jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                jar.getInputStream(entry).use { it.readBytes() }
                entry.certificates?.map { Signature(it.encoded) }?.toSet()
            }
            signers.firstOrNull()?.takeIf { first -> signers.all { it == first } }?.toTypedArray()
        }
    }
}

/**
 * The signing info the package parser builds from what it read. Robolectric's own shadow holds only
 * what a test sets, so this one takes the signers it is built with.
 */
@Implements(SigningInfo::class)
class SigningInfoStandIn : ShadowSigningInfo() {
    @Implementation
    fun __constructor__(details: SigningDetails) = setSignatures(details.signatures)
}
