package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/**
 * Holds each composable in a replaceable field. Callers read the current value through the fields
 * or getters, so reassigning a field changes what later compositions show.
 */
object GoogleDriveComposables {

    @JvmField var lambdaGoogleDriveTitle: @Composable () -> Unit = { GoogleDriveTitle() }
    @JvmField var lambdaBackIcon: @Composable () -> Unit = { BackIcon() }
    @JvmField var lambdaVerify: @Composable RowScope.() -> Unit = { Verify() }
    @JvmField var lambdaDisconnect: @Composable RowScope.() -> Unit = { Disconnect() }
    @JvmField var lambdaUseDifferentAccount: @Composable RowScope.() -> Unit = { UseDifferentAccount() }
    @JvmField var lambdaConnectGoogleDrive: @Composable RowScope.() -> Unit = { ConnectGoogleDrive() }
    @JvmField var lambdaSignIn: @Composable RowScope.() -> Unit = { SignIn() }
    @JvmField var lambdaAccountAction: @Composable RowScope.() -> Unit = { AccountAction() }
    @JvmField var lambdaRevokeAction: @Composable RowScope.() -> Unit = { RevokeAction() }
    @JvmField var lambdaConnectionHeader: @Composable wsa.() -> Unit = { ConnectionHeader() }
    @JvmField var lambdaCopyDescription: @Composable RowScope.() -> Unit = { CopyDescription() }
    @JvmField var lambdaAccessRequested: @Composable () -> Unit = { AccessRequested() }
    @JvmField var lambdaDivider: @Composable wsa.() -> Unit = { Divider() }

    @Composable
    private fun GoogleDriveTitle() {
        Text("Google Drive", style = MaterialTheme.typography.B())
    }

    @Composable
    private fun BackIcon() {
        // Nothing sits beside the back icon, so the icon carries its own content description.
        Icon(do0.a(xa9.a), "Back")
    }

    @Composable
    private fun AccountAction() {
        // A null description marks the icon as decorative. The label text that follows names the
        // action.
        Icon(yk8.a(za9.a), null)
        // The icon, spacer and text are emitted as siblings into the caller's row, so the spacer
        // sets the gap between icon and label.
        Spacer(Modifier.width(Gm3Tokens.iconSpacing()))
        Text(stringResource(Res.string.accountActionLabel))
    }

    @Composable
    private fun RevokeAction() {
        Icon(vs2.a(za9.a), null)
        Spacer(Modifier.width(Gm3Tokens.iconSpacing()))
        Text(stringResource(Res.string.revokeActionLabel))
    }

    @Composable
    private fun RowScope.UseDifferentAccount() {
        Icon(e0j.a(za9.a), null)
        // The leading spaces give the gap between icon and text that the other labels get from a
        // token-width spacer.
        Text("  Use a different account")
    }

    @Composable
    private fun RowScope.ConnectGoogleDrive() {
        Icon(q2b.a(za9.a), null)
        Text("  Connect Google Drive")
    }

    @Composable
    private fun RowScope.Verify() {
        Icon(xuf.a(za9.a), null)
        Text("  Verify")
    }

    @Composable
    private fun RowScope.Disconnect() {
        Icon(r2b.a(za9.a), null)
        Text("  Disconnect")
    }

    @Composable
    private fun RowScope.SignIn() {
        Icon(lp7.a(za9.a), null)
        Spacer(Modifier.width(Gm3Tokens.iconSpacing()))
        Text(stringResource(Res.string.signInLabel))
    }

    @Composable
    private fun wsa.Divider() {
        // The content lambda is read from the field each time this composes, so replacing
        // lambdaAccessRequested changes what the card shows.
        Surface(
            Modifier.fillMaxWidth(),
            shape = Brushes.cardShape(),
            color = MaterialTheme.colorScheme.n0(),
            content = lambdaAccessRequested
        )
    }

    @Composable
    private fun CopyDescription() {
        Text("Copy for Google Cloud")
    }

    @Composable
    private fun AccessRequested() {
        Row(
            Modifier.padding(NotebookSpacing.contentPadding()),
            horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.itemSpacing()),
            verticalAlignment = Alignment.i()
        ) {
            // The icon is vertically aligned against the two stacked text lines in the column.
            Icon(pu9.a(za9.a), null, tint = MaterialTheme.colorScheme.Z())
            Column {
                Text("Access requested", style = MaterialTheme.typography.E())
                Text(
                    "Only Drive files you choose or create with Filebay",
                    color = MaterialTheme.colorScheme.S(),
                    style = MaterialTheme.typography.g()
                )
            }
        }
    }

    @Composable
    private fun wsa.ConnectionHeader() {
        Text("Connection", style = MaterialTheme.typography.D())
    }

    fun getLambdaDivider() = lambdaBackIcon
    fun getLambdaRevokeAction() = lambdaRevokeAction
    fun getLambdaConnectionHeader() = lambdaConnectionHeader
    fun getLambdaDivider2() = lambdaDivider
    fun getLambdaDisconnect() = lambdaDisconnect
    fun getLambdaCopyDescription() = lambdaCopyDescription
    fun getLambdaConnectGoogleDrive() = lambdaConnectGoogleDrive
    fun getLambdaSignIn() = lambdaSignIn
    fun getLambdaUseDifferentAccount() = lambdaUseDifferentAccount
    fun getLambdaVerify() = lambdaVerify
    fun getLambdaGoogleDriveTitle() = lambdaGoogleDriveTitle
    fun getLambdaAccountAction() = lambdaAccountAction
}
