/*
 * Encrypts a PDF with one password and saves it to the output URI. Any failure, including a blank
 * password, comes back as a failed Result.
 */
package unnamed

import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy

/**
 * Password protection with PDFBox's [StandardProtectionPolicy]. The given password is
 * used for both user and owner roles.
 */
suspend fun lockPdf(password: String, context: Context, input: Uri, output: Uri): Result<Unit> =
    runCatching {
        if (password.isBlank()) throw IllegalArgumentException("Enter a password.")
        PdfTools.loadDocument(context, input).use { document ->
            val permissions = AccessPermission()
            // User and owner passwords are the same, so whoever opens the file with this password
            // also gets owner rights.
            val policy = StandardProtectionPolicy(password, password, permissions).apply {
                encryptionKeyLength = 128
                setPermissions(permissions)
            }
            document.protect(policy)
            PdfTools.saveDocument(context, document, output)
        }
    }
