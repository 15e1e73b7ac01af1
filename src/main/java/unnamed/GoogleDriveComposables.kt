/*
 * Supplies the Compose UI pieces of a Google Drive connection screen as replaceable lambda fields,
 * each defaulting to a private composable that draws a title, an icon, button content, a header or
 * an access notice. Callers read a field, or its getter for most of them, and invoke it in the
 * matching scope: RowScope pieces go in a Row-based slot such as button content, and ColumnScope
 * pieces go in a column. Divider does not draw a fixed notice; it wraps whatever
 * lambdaAccessRequested holds when it is composed. Reassigning any field therefore changes what
 * later compositions show, without touching callers.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AddLink
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SwitchAccount
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

object GoogleDriveComposables {

    @JvmField var lambdaGoogleDriveTitle: @Composable () -> Unit = { GoogleDriveTitle() }
    @JvmField var lambdaBackIcon: @Composable () -> Unit = { BackIcon() }
    /**
     * The RowScope receiver means these fragments must be invoked from inside a Row-like content
     * block, such as a button's content slot.
     */
    @JvmField var lambdaVerify: @Composable RowScope.() -> Unit = { Verify() }
    @JvmField var lambdaDisconnect: @Composable RowScope.() -> Unit = { Disconnect() }
    @JvmField var lambdaUseDifferentAccount: @Composable RowScope.() -> Unit = { UseDifferentAccount() }
    @JvmField var lambdaConnectGoogleDrive: @Composable RowScope.() -> Unit = { ConnectGoogleDrive() }
    @JvmField var lambdaSignIn: @Composable RowScope.() -> Unit = { SignIn() }
    @JvmField var lambdaAccountAction: @Composable RowScope.() -> Unit = { AccountAction() }
    @JvmField var lambdaRevokeAction: @Composable RowScope.() -> Unit = { RevokeAction() }
    @JvmField var lambdaConnectionHeader: @Composable ColumnScope.() -> Unit = { ConnectionHeader() }
    @JvmField var lambdaCopyDescription: @Composable RowScope.() -> Unit = { CopyDescription() }
    @JvmField var lambdaAccessRequested: @Composable () -> Unit = { AccessRequested() }
    @JvmField var lambdaDivider: @Composable ColumnScope.() -> Unit = { Divider() }

    @Composable
    private fun GoogleDriveTitle() {
        Text("Google Drive", style = MaterialTheme.typography.titleLargeEmphasized)
    }

    @Composable
    private fun BackIcon() {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }

    @Composable
    private fun AccountAction() {
        // A null content description marks the icon as decorative, since the text beside it
        // already names the action; IconSpacing supplies the standard button gap.
        Icon(Icons.Filled.AccountCircle, null)
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        Text(stringResource(R.string.drive_account_action))
    }

    @Composable
    private fun RevokeAction() {
        Icon(Icons.Filled.Cloud, null)
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        Text(stringResource(R.string.drive_revoke_action))
    }

    @Composable
    private fun RowScope.UseDifferentAccount() {
        Icon(Icons.Filled.SwitchAccount, null)
        // The two leading spaces in the text provide the icon gap here, instead of the Spacer used
        // by AccountAction and SignIn.
        Text("  Use a different account")
    }

    @Composable
    private fun RowScope.ConnectGoogleDrive() {
        Icon(Icons.Filled.AddLink, null)
        Text("  Connect Google Drive")
    }

    @Composable
    private fun RowScope.Verify() {
        Icon(Icons.Filled.Refresh, null)
        Text("  Verify")
    }

    @Composable
    private fun RowScope.Disconnect() {
        Icon(Icons.Filled.LinkOff, null)
        Text("  Disconnect")
    }

    @Composable
    private fun RowScope.SignIn() {
        Icon(Icons.AutoMirrored.Filled.Login, null)
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        Text(stringResource(R.string.drive_sign_in))
    }

    /**
     * lambdaAccessRequested is read at composition time, so replacing that field also changes what
     * this full-width card contains.
     */
    @Composable
    private fun ColumnScope.Divider() {
        Surface(
            Modifier.fillMaxWidth(),
            shape = AppShapes.card,
            color = MaterialTheme.colorScheme.surfaceContainerLow,
            content = lambdaAccessRequested
        )
    }

    @Composable
    private fun CopyDescription() {
        Text("Copy for Google Cloud")
    }

    @Composable
    private fun AccessRequested() {
        // Places a primary-tinted lock icon beside a title and an explanation line, centred
        // vertically, with padding and gaps taken from NotebookSpacing.
        Row(
            Modifier.padding(NotebookSpacing.contentPadding()),
            horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.itemSpacing()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Lock, null, tint = MaterialTheme.colorScheme.primary)
            Column {
                Text("Access requested", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Only Drive files you choose or create with Filebay",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }

    @Composable
    private fun ColumnScope.ConnectionHeader() {
        Text("Connection", style = MaterialTheme.typography.titleMediumEmphasized)
    }

    /**
     * Each getter returns the field's value at call time, so a lambda that was reassigned earlier
     * is the one handed back.
     */
    fun getLambdaBackIcon() = lambdaBackIcon
    fun getLambdaRevokeAction() = lambdaRevokeAction
    fun getLambdaConnectionHeader() = lambdaConnectionHeader
    fun getLambdaDivider() = lambdaDivider
    fun getLambdaDisconnect() = lambdaDisconnect
    fun getLambdaCopyDescription() = lambdaCopyDescription
    fun getLambdaConnectGoogleDrive() = lambdaConnectGoogleDrive
    fun getLambdaSignIn() = lambdaSignIn
    fun getLambdaUseDifferentAccount() = lambdaUseDifferentAccount
    fun getLambdaVerify() = lambdaVerify
    fun getLambdaGoogleDriveTitle() = lambdaGoogleDriveTitle
    fun getLambdaAccountAction() = lambdaAccountAction
}
