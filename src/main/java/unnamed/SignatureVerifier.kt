/*
 * Checks RSA signatures over JSON text against a public key embedded as a Base64 string. The key
 * string and the parsed PublicKey are each computed lazily, once. Loading the key needs isKeyValid
 * to pass and turns any parse error into null. verifySignature uses SHA1withRSA over the text's
 * bytes and returns false on empty input or on any exception. When no key loads, it returns the
 * negation of isKeyValid.
 */
package unnamed

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object SignatureVerifier {
    /**
     * Cached result of encodedPublicKey(). Every other member reads the key through
     * getPublicKeyString, so this is the one place the text comes from.
     */
    private val keyString: String by lazy(
        initializer = { encodedPublicKey() },
    )

    /**
     * A null result is cached too, so a failed parse is never retried.
     */
    private val publicKeyLazy: PublicKey? by lazy(
        initializer = { loadPublicKey() },
    )

    private fun loadPublicKey(): PublicKey? =
        if (!isKeyValid()) {
            // Keys that are too short are rejected before any decoding.
            null
        } else {
            // Any failure in decoding or key generation becomes null instead of escaping as an
            // exception.
            runCatching {
                val publicBytes = Base64.decode(getPublicKeyString(), Base64.DEFAULT)
                val keySpec = X509EncodedKeySpec(publicBytes)
                val keyFactory = KeyFactory.getInstance("RSA")
                keyFactory.generatePublic(keySpec)
            }.getOrNull()
        }

    fun encodedPublicKey() =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA03tSZM0YM0CxquudVjEdGckk6YNPFGYWpEyX8vUIZeePgZVPpn0S9feG6fyAUQDvjpGb+4FuJakGCnS7J+uynMfD7aIGw3eWAjKAKOErwK0DTp3Jg50zVsCxrluLlI9mtkIW5TbsHKxPDFgJp055IKD5PQrKqvnKn064GUUVGLhQ+jkI0lbPK8dgAy+8GizciDW03dudRWoxPugXFmS6w1YOIJqZjXssUhaxB6vHTGhoH6TVTYmdG9cPXzhY1FOpQ7P6af0qxtcrkN+i47v3HutOTC3A/oLC71p8nbGuBBhsVv7+njgTQQZtSP6R7fNAUrdyK3uyBA/6C35zycaUtwIDAQAB"

    fun getPublicKeyString(): String = keyString

    fun getPublicKey(): PublicKey? = publicKeyLazy

    /**
     * This checks length only. A 100-character string that is not a valid key passes here,
     * loadPublicKey then returns null, and verifySignature returns !true, which is false.
     */
    fun isKeyValid(): Boolean = getPublicKeyString().length >= 100

    fun verifySignature(
        originalJson: String,
        signature: String
    ): Boolean {
        // Without a loaded key, verification only passes when no key is configured.
        val publicKey: PublicKey = getPublicKey() ?: return !isKeyValid()
        // Empty text or an empty signature fails even when a key is loaded.
        if (originalJson.isEmpty() || signature.isEmpty()) return false
        // Bad Base64 or a malformed signature throws inside this block, and getOrDefault turns
        // that into false.
        return runCatching {
            val signatureBytes = Base64.decode(signature, Base64.DEFAULT)
            val rsa = Signature.getInstance("SHA1withRSA")
            rsa.initVerify(publicKey)
            // toByteArray encodes as UTF-8, so the signature must cover the UTF-8 bytes of exactly
            // this string.
            rsa.update(originalJson.toByteArray())
            rsa.verify(signatureBytes)
        }.getOrDefault(false)
    }
}
