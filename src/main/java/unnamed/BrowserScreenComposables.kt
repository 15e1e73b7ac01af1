package unnamed

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Composable lambdas used by the browser screen.
 */
object BrowserScreenComposables {

    val fileIconSlot: @Composable () -> Unit = {
        Icon(
            q8c.a(za9.a),
            contentDescription = stringResource(R.string.c4),
        )
    }

    val browserIconSlot: @Composable () -> Unit = {
        Icon(
            jr2.a(za9.a),
            contentDescription = stringResource(R.string.Q3),
        )
    }

    /**
     * Button labels run with a k6g receiver and use literal text, while icon descriptions come
     * from string resources.
     */
    val openButtonSlot: @Composable k6g.() -> Unit = {
        Text(
            "Open",
        )
    }

    val trailingIconSlot: @Composable () -> Unit = {
        Icon(
            qu5.a(za9.a),
            contentDescription = stringResource(R.string.r4),
        )
    }

    val cancelButtonSlot: @Composable k6g.() -> Unit = {
        Text("Cancel")
    }

    val searchIconSlot: @Composable () -> Unit = {
        Icon(
            xqg.a(za9.a),
            contentDescription = stringResource(R.string.Qp),
        )
    }

    /**
     * Unlike the other icons, this one is built from xa9.a rather than za9.a.
     */
    val folderIconSlot: @Composable () -> Unit = {
        Icon(
            do0.a(xa9.a),
            contentDescription = stringResource(R.string.a),
        )
    }

}
