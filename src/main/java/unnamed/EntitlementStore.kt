/*
 * Persists one entitlement record in private shared preferences: a delimited payload under key "r"
 * and a Base64 HMAC-SHA256 tag under "t". Records are read back only when the tag matches. The MAC
 * key lives in the Android Keystore and is created on first use. Each tag also covers the bytes
 * from SignatureDigester.digestIdentity, so saveRecord and loadRecord must compute the MAC the
 * same way. On load, a decode, MAC or parse failure yields null; on save, a MAC failure clears
 * both keys instead of writing.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

// Records are stored as 4 fields joined by U+001F:
// "1", entitlement, tokenDigest, verifiedAtMs
// Field order is fixed and authenticated by the HMAC.
private val ENTITLEMENT_RECORD_FIELD = "\u001F"

private const val ENTITLEMENT_MAC_KEY_ALIAS = "fylo_entitlement_mac_v1"

class EntitlementStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences("fylo_ent", Context.MODE_PRIVATE)

    fun clearStoredEntitlement() {
        prefs.edit()
            .remove("r")
            .remove("t")
            .apply()
    }

    /**
     * Returns null if either key is missing, the tag is not valid Base64, or computing the MAC
     * throws; MessageDigest.isEqual compares the whole tags rather than stopping at the first
     * differing byte.
     */
    fun loadRecord(): EntitlementRecord? {
        val payload = prefs.getString("r", null) ?: return null
        val storedMac = prefs.getString("t", null) ?: return null
        val expectedMac = runCatching { computeHmac(payload) }.getOrNull() ?: return null
        val decodedMac = runCatching { Base64.decode(storedMac, Base64.NO_WRAP) }.getOrNull()
            ?: return null
        if (!MessageDigest.isEqual(expectedMac, decodedMac)) return null

        val fields = payload.split(ENTITLEMENT_RECORD_FIELD)
        // Only the first four fields are read, and a leading field other than "1" is rejected.
        if (fields.size < 4) return null
        if (fields[0] != "1") return null
        return EntitlementRecord(
            entitlement = fields[1],
            tokenDigest = fields[2],
            verifiedAtMs = fields[3].toLongOrNull() ?: return null
        )
    }

    /**
     * Both keys go through one editor, so payload and tag are written together; apply() persists
     * them asynchronously.
     */
    fun saveRecord(record: EntitlementRecord) {
        val payload = listOf(
            "1",
            record.entitlement,
            record.tokenDigest,
            record.verifiedAtMs.toString()
        ).joinToString(ENTITLEMENT_RECORD_FIELD)
        val mac = runCatching { computeHmac(payload) }.getOrNull()
        if (mac == null) {
            clearStoredEntitlement()
            return
        }
        prefs.edit()
            .putString("r", payload)
            .putString("t", Base64.encodeToString(mac, Base64.NO_WRAP))
            .apply()
    }

    fun computeHmac(payload: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(getOrCreateMacKey())
        mac.update(SignatureDigester.digestIdentity(appContext))
        mac.update(payload.toByteArray(Charsets.UTF_8))
        return mac.doFinal()
    }

    /**
     * Reuses a secret key already stored under the alias; otherwise it generates a new HMAC-SHA256
     * key there, after which tags made with any earlier key no longer verify.
     */
    fun getOrCreateMacKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getEntry(
            ENTITLEMENT_MAC_KEY_ALIAS,
            null
        ) as? KeyStore.SecretKeyEntry)?.secretKey?.let { return it }

        return KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
            "AndroidKeyStore"
        ).apply {
            init(
                KeyGenParameterSpec.Builder(
                    ENTITLEMENT_MAC_KEY_ALIAS,
                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                ).setDigests(KeyProperties.DIGEST_SHA256).build()
            )
        }.generateKey()
    }

    /**
     * Lowercase hex of the UTF-8 SHA-256 digest: 32 bytes become 64 characters, e.g. byte -1 masks
     * to 255 and prints "ff".
     */
    fun sha256Hex(token: String): String =
        MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> (byte.toInt() and 0xff).toHexByte() }

    private fun Int.toHexByte(): String = "%02x".format(this)

    data class EntitlementRecord(
        val entitlement: String,
        val tokenDigest: String,
        val verifiedAtMs: Long
    )
}
