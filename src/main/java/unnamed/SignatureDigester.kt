package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Identifies this app by hashing its package name together with the SHA-256 digest of its
 * signing certificate.
 */
object SignatureDigester {

    /**
     * SHA-256 of the package name followed by [signatureDigest], the latter only when it could
     * be read.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun digestIdentity(context: Context): ByteArray {
        // The package name is always hashed. The certificate digest is added only when it could be
        // read, so when it is null the result is the SHA-256 of the package name alone.
        val sig = signatureDigest(context)
        val packageName = context.packageName
        val hasher = MessageDigest.getInstance("SHA-256")
        // The package name goes in first and the certificate digest second. Swapping the order
        // changes every identity value.
        hasher.update(packageName.toByteArray(Charsets.UTF_8))
        if (sig != null) {
            hasher.update(sig)
        }
        return hasher.digest()
    }

    /**
     * SHA-256 of [context]'s own first signing certificate, or `null` if that cannot be read.
     */
    fun signatureDigest(context: Context): ByteArray? = runCatching {
        val pm = context.packageManager
        val packageName = context.packageName
        val signatures: Array<Signature>? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                // A missing signingInfo yields null, the same result as unreadable signatures.
                val signingInfo = info.signingInfo ?: return@runCatching null
                // Multi-signer apps use the APK content signers; otherwise the certificate history.
                if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners
                } else {
                    signingInfo.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            }
        // A null or empty signature array gives null. Only the first certificate is hashed, so any
        // later ones have no effect on the result.
        val certBytes = signatures?.firstOrNull()?.toByteArray() ?: return@runCatching null
        // Any exception thrown above, such as an unknown package, is caught by runCatching and
        // turned into null.
        MessageDigest.getInstance("SHA-256").digest(certBytes)
    }.getOrNull()
}
