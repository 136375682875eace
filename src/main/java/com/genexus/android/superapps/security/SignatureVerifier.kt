/*
 * Checks an RSA SHA-256 signature, given as base64 text, over a file's bytes against each signing
 * certificate of the running package, passing if any one of them matches. A missing file, a
 * missing or empty signature, bad base64 and security errors all give false, the last two after
 * logging.
 */
package com.genexus.android.superapps.security

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.ISignatureVerifier
import java.io.File
import java.security.GeneralSecurityException
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory

/**
 * Verifies a mini app's signature (base64) over its downloaded metadata against the super app's own signing
 * certificates.
 */
class SignatureVerifier(private val context: Context) : ISignatureVerifier {

    override fun verify(data: File?, signature: String?): Boolean {
        // A directory or a path that does not exist counts as unsigned.
        if (data == null || !data.isFile || signature.isNullOrEmpty()) return false
        return try {
            val signatureBytes = Base64.decode(signature, Base64.DEFAULT)
            // The whole file is read into memory before verifying.
            val content = data.readBytes()
            // any stops at the first certificate that verifies; with no certificates the result is
            // false.
            getSuperAppCertificates().any { certificate ->
                Signature.getInstance(ALGORITHM).run {
                    initVerify(certificate.publicKey)
                    update(content)
                    verify(signatureBytes)
                }
            }
        } catch (e: GeneralSecurityException) {
            Services.Log.error(TAG, "Mini app signature could not be verified", e)
            false
        } catch (e: IllegalArgumentException) {
            Services.Log.error(TAG, "Mini app signature is not valid base64", e)
            false
        }
    }

    private fun getSuperAppCertificates(): List<Certificate> {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        @Suppress("DEPRECATION")
        val signers = info.signingInfo?.apkContentsSigners?.takeIf { it.isNotEmpty() } ?: info.signatures ?: emptyArray()
        val factory = CertificateFactory.getInstance("X.509")
        // Each signer's bytes are decoded as an X.509 certificate so its public key can verify.
        return signers.map { factory.generateCertificate(it.toByteArray().inputStream()) }
    }

    companion object {
        private const val TAG = "SignatureVerifier"
        private const val ALGORITHM = "SHA256withRSA"
    }
}
