package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Every lambda here captures nothing, so one shared instance per slot is kept; each access returns
 * the same object rather than a new lambda.
 */
object ComposableSingletons {
    /**
     * Receiver-typed slots fit content parameters declared as ColumnScope.() -> Unit and are not
     * interchangeable with the plain () -> Unit ones below.
     */
    val slot424: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.confirmText424))
    }

    val slot426: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.dismissText426))
    }

    val slot439: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.confirmText439))
    }

    val slot441: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.dismissText441))
    }

    val slot515: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.buttonText515))
    }

    /**
     * stringResource resolves during composition, so a configuration change such as locale picks
     * up the new string.
     */
    val slot524: @Composable () -> Unit = {
        Text(text = stringResource(ResourceIds.messageText524))
    }

    val slot553: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.buttonText553))
    }

    val slot741: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.actionText))
    }

    val slot745: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.dismissText))
    }

    /**
     * Unlike the button slots, this one also applies a typography style from t().
     */
    val slot723: @Composable () -> Unit = {
        Text(
            text = stringResource(ResourceIds.actionText),
            style = MaterialThemeTokens.typography.t()
        )
    }

    val slot734: @Composable () -> Unit = {
        Text(text = stringResource(ResourceIds.messageText734))
    }

    val slot814: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.actionText))
    }

    val slot818: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.dismissText))
    }

    val slot769: @Composable () -> Unit = {
        Text(
            text = stringResource(ResourceIds.titleText769),
            style = MaterialThemeTokens.typography.t()
        )
    }

    val slot783: @Composable () -> Unit = {
        Text(text = stringResource(ResourceIds.messageText783))
    }

    val slot791: @Composable () -> Unit = {
        Text(text = stringResource(ResourceIds.messageText791))
    }

    val slot866: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.confirmText866))
    }

    val slot869: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.dismissText))
    }

    val slot864: @Composable () -> Unit = {
        Text(text = stringResource(ResourceIds.messageText864))
    }

    val slot1184: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.confirmText1184))
    }

    val slot1188: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.dismissText))
    }

    val slot1162: @Composable () -> Unit = {
        Text(
            text = stringResource(ResourceIds.titleText1162),
            style = MaterialThemeTokens.typography.t()
        )
    }

    val slot1177: @Composable () -> Unit = {
        Text(text = stringResource(ResourceIds.messageText1177))
    }
}
