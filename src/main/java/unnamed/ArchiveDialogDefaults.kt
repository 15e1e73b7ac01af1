/*
 * Returns the archive dialog's fixed English texts, each as a new composable lambda that emits a
 * single Text, so a result can be passed straight to a slot parameter. nameError only shows the
 * list of forbidden characters; it tests no name itself.
 */
package unnamed

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The fixed texts of [ShowArchiveCreationDialog], as slots for its fields. */
object ArchiveDialogDefaults {
    fun title(): @Composable () -> Unit = { Text("Create archive") }

    fun nameLabel(): @Composable () -> Unit = { Text("Archive name") }

    fun nameSuffix(): @Composable () -> Unit = { Text(".zip") }

    fun nameError(): @Composable () -> Unit = { Text("Name can't contain / \\ : * ? \" < > |") }

    fun passwordLabel(): @Composable () -> Unit = { Text("Password") }

    fun passwordHint(): @Composable () -> Unit = { Text("At least 4 characters") }

    fun confirmPasswordLabel(): @Composable () -> Unit = { Text("Confirm password") }

    fun passwordMismatch(): @Composable () -> Unit = { Text("Passwords don't match") }
}
