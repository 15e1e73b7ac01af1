/*
 * Holds the composable pieces of the labs screen as lambdas stored in object properties, so each
 * lambda is built once and the same instance is handed out on every read. These pieces are the
 * title, the back icon, the body that delegates to LabsScreenContent, three button contents, three
 * LabFeatureRow entries, five icon tiles and a diagnostics loading text. Each button content is an
 * icon followed by text whose leading spaces provide the gap between them inside a RowScope. Each
 * feature row passes an icon, title, description, status label and a boolean to LabFeatureRow in
 * that fixed positional order, so reordering arguments changes which text lands where.
 */
package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Reference-stable composable lambdas used by LabsScreen.
 */
internal object LabsScreenLambdas {
    /**
     * Screen title.
     */
    val experimentalTitle: @Composable () -> Unit = {
        Text(
            "Experimental features",
            style = AppTheme.typography.bodyLarge,
        )
    }

    /**
     * Back navigation icon.
     */
    val back: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * Screen body.
     */
    val content: @Composable ColumnScope.() -> Unit = {
        LabsScreenContent()
    }

    /**
     * Refresh button content.
     */
    val refreshButton: @Composable RowScope.() -> Unit = {
        Icon(imageVector = AppIcons.Refresh, contentDescription = null)
        Text("  Refresh")
    }

    /**
     * Clear cache button content.
     */
    val clearCacheButton: @Composable RowScope.() -> Unit = {
        Icon(imageVector = AppIcons.ClearAll, contentDescription = null)
        Text("  Clear cache")
    }

    /**
     * Warm indexes button content.
     */
    val warmIndexesButton: @Composable RowScope.() -> Unit = {
        Icon(imageVector = AppIcons.Storage, contentDescription = null)
        Text("  Warm indexes now")
    }

    /**
     * Feature row for the expressive motion and shapes feature.
     */
    val expressiveRow: @Composable () -> Unit = {
        LabFeatureRow(
            AppIcons.Shapes,
            "Expressive motion and shapes",
            "Material Shapes, connected selections, emphasized type, and wavy progress are active",
            "Active",
            true,
        )
    }

    /**
     * Feature row for the gated regex search.
     */
    val regexSearchRow: @Composable () -> Unit = {
        LabFeatureRow(
            AppIcons.Search,
            "Regex search",
            "Not exposed until pattern limits and ReDoS-safe cancellation are implemented",
            "Gated",
            false,
        )
    }

    /**
     * Feature row for the unavailable database inspector.
     */
    val databaseInspectorRow: @Composable () -> Unit = {
        LabFeatureRow(
            AppIcons.Database,
            "Database inspector",
            "Fylo has no user-facing SQL database to inspect",
            "Unavailable",
            false,
        )
    }

    /**
     * Icon tile of 52dp.
     */
    val dnsTile: @Composable () -> Unit = {
        Box(
            modifier = Modifier.size(52.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The 25dp icon is centered by the Box's contentAlignment inside the 52dp tile,
            // leaving (52 - 25) / 2 = 13.5dp on each side; a null contentDescription marks it as
            // decorative, so accessibility services pass over it.
            Icon(
                imageVector = AppIcons.Dns,
                contentDescription = null,
                modifier = Modifier.size(25.dp),
            )
        }
    }

    /**
     * Icon tile of 64dp.
     */
    val tuneTile: @Composable () -> Unit = {
        Box(
            modifier = Modifier.size(64.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A 30dp icon centered in a 64dp tile leaves (64 - 30) / 2 = 17dp on each side; the
            // settings tile below uses the same sizes, so changing one without the other makes the
            // two tiles look different.
            Icon(
                imageVector = AppIcons.Tune,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
            )
        }
    }

    /**
     * Icon tile of 64dp.
     */
    val settingsTile: @Composable () -> Unit = {
        Box(
            modifier = Modifier.size(64.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Same 30dp-in-64dp sizing as the tune tile, with 17dp around the icon on each side,
            // and decorative like the other tiles.
            Icon(
                imageVector = AppIcons.Settings,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
            )
        }
    }

    /**
     * Icon tile of 60dp.
     */
    val speedTile: @Composable () -> Unit = {
        Box(
            modifier = Modifier.size(60.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A 28dp icon in a 60dp tile leaves (60 - 28) / 2 = 16dp per side.
            Icon(
                imageVector = AppIcons.Speed,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
            )
        }
    }

    /**
     * Tinted icon tile of 68dp.
     */
    val analyticsTile: @Composable () -> Unit = {
        Box(
            modifier = Modifier.size(68.dp),
            contentAlignment = Alignment.Center,
        ) {
            // This is the only tile whose icon is exactly half its box, 34dp of 68dp, and the only
            // one with an explicit tint; the primary color replaces the default content color the
            // other tiles inherit.
            Icon(
                imageVector = AppIcons.Analytics,
                contentDescription = null,
                modifier = Modifier.size(34.dp),
                tint = AppTheme.colorScheme.primary,
            )
        }
    }

    /**
     * Loading text shown while diagnostics are read.
     */
    val diagnosticsText: @Composable () -> Unit = {
        Text(
            "Reading local diagnostics\u2026",
            modifier = Modifier.padding(Spacing.medium),
        )
    }

}
