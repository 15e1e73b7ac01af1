/*
 * Holds the APK inspector screen's fixed UI fragments as composable lambda values in one object,
 * so each fragment is a single shared instance that callers hand to content slots. The receiver
 * type decides where a fragment fits: plain lambdas suit icon and title slots, the RowScope one
 * suits button content, and the ContentScope ones can only be invoked inside that scope. None
 * takes parameters, so each draws the same text and icons every time, with only theme colors and
 * typography varying.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable

internal object ApkInspectorComposables {

    val backIcon: @Composable () -> Unit = {
        Icon2(
            image = MirroredIconGroup.ArrowBack,
            contentDescription = "Back",
        )
    }

    val titleBar: @Composable () -> Unit = {
        Text(text = "APK Inspector", style = MaterialTheme.typography.titleStyle)
    }

    /**
     * Fixed 64 dp square with the package icon centered in it and tinted with the theme accent
     * color.
     */
    val header: @Composable () -> Unit = {
        Box(
            modifier = Modifier.size(64.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon2(
                image = Icons.Rounded.Package,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.accent,
            )
        }
    }

    /**
     * Informational rather than warning styling, as are all the other InspectorMessage notes here
     * except signingWarningNote.
     */
    val readOnlyNote: @Composable ContentScope.() -> Unit = {
        InspectorMessage(
            message = "Read only: Fylo never installs, launches, uploads, decompiles, " +
                "or changes the selected APK. Certificate fingerprints identify bytes " +
                "Android reported; they do not establish publisher trust.",
            isWarning = false,
        )
    }

    val noPermissionsNote: @Composable ContentScope.() -> Unit = {
        InspectorMessage(
            message = "This manifest does not declare requested permissions.",
            isWarning = false,
        )
    }

    val signingCertificatesNote: @Composable ContentScope.() -> Unit = {
        SectionLabel(
            title = "Signing certificates",
            description = "Fingerprints only \u2014 not a publisher trust verdict",
        )
    }

    /**
     * Row content for the cancel button: an 18 dp icon, then a ButtonSpacing.IconGap spacer, then
     * the label, laid out left to right.
     */
    val cancelButton: @Composable RowScope.() -> Unit = {
        Icon2(
            image = Icons.Rounded.Cancel,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.size(ButtonSpacing.IconGap))
        Text(text = "Cancel inspection")
    }

    /**
     * Column that centers its children horizontally and keeps Spacing.Md between the full-width
     * loading bar and the muted status text.
     */
    val loadingHeader: @Composable ContentScope.() -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.Md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LoadingBar(modifier = Modifier.fillMaxWidth())
            Text(
                text = "Reading a bounded private snapshot and asking Android to parse its " +
                    "package metadata\u2026",
                color =
                    MaterialTheme.colorScheme.mutedText,
                style = MaterialTheme.typography.bodyStyle,
            )
        }
    }

    /**
     * The 600 figure is only message text; nothing in this object enforces it.
     */
    val componentCapNote: @Composable ContentScope.() -> Unit = {
        InspectorMessage(
            message = "The name list is capped at 600 components; the " +
                "counts above are Android's full reported counts.",
            isWarning = false,
        )
    }

    val zipMetadataNote: @Composable ContentScope.() -> Unit = {
        InspectorMessage(
            message = "Fylo counts bounded ZIP metadata. It does not decode binary " +
                "XML/resources, disassemble DEX, or reproduce Android Studio APK Analyzer.",
            isWarning = false,
        )
    }

    /**
     * The only note here that passes isWarning = true.
     */
    val signingWarningNote: @Composable ContentScope.() -> Unit = {
        InspectorMessage(
            message = "Android did not expose signing certificates for this archive.",
            isWarning = true,
        )
    }

    /**
     * Draws nothing of its own and delegates entirely to ApkInspectorHeroWrapper.
     */
    val placeholder: @Composable ContentScope.() -> Unit = {
        ApkInspectorHeroWrapper()
    }

    val attentionNote: @Composable ContentScope.() -> Unit = {
        SectionLabel(title = "Attention", description = "Bounded inspection notes")
    }

    val noComponentsNote: @Composable ContentScope.() -> Unit = {
        InspectorMessage(
            message = "Android did not expose component names for this package.",
            isWarning = false,
        )
    }
}
