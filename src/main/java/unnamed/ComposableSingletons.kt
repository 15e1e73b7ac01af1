package unnamed

import androidx.compose.runtime.Composable

/**
 * Object properties are created once, so every caller shares the same lambda instance instead of
 * building a new one on each use.
 */
internal object ComposableSingletons {
    val toolbarTitle: @Composable () -> Unit = {
        TextLabel(
            text = resourceString(ResourceIds.toolbarTitle),
            style = MaterialThemeTokens.typography.titleStyle
        )
    }

    val navigationIcon: @Composable () -> Unit = {
        IconImage(
            imageVector = PrimaryIcons.navigation,
            contentDescription = resourceString(ResourceIds.navigationIconLabel)
        )
    }

    val secondActionIcon: @Composable () -> Unit = {
        IconImage(
            imageVector = PrimaryIcons.secondAction,
            contentDescription = resourceString(ResourceIds.secondActionIconLabel)
        )
    }

    val ratingText: @Composable () -> Unit = {
        TextLabel(
            text = resourceString(ResourceIds.ratingLabel),
            style = MaterialThemeTokens.typography.headingStyle
        )
    }

    /**
     * The text is a literal, not looked up through resourceString, so it does not follow the
     * resource strings.
     */
    val tapToKeepText: @Composable () -> Unit = {
        TextLabel(
            text = "Tap the object to keep",
            modifier = UiModifier.symmetricPadding(
                NotebookSpacing.medium,
                NotebookSpacing.small
            ),
            style = MaterialThemeTokens.typography.hintStyle
        )
    }

    val galleryIcon: @Composable () -> Unit = {
        IconImage(
            imageVector = PrimaryIcons.gallery,
            contentDescription = resourceString(ResourceIds.galleryIconLabel)
        )
    }

    val listIcon: @Composable () -> Unit = {
        IconImage(
            imageVector = SecondaryIcons.list,
            contentDescription = resourceString(ResourceIds.listIconLabel)
        )
    }

    /**
     * The icon is centered in the box and has no content description.
     */
    val boxLayout: @Composable () -> Unit = {
        LayoutBox(
            contentAlignment = BoxAlignment.center
        ) {
            IconImage(
                imageVector = SecondaryIcons.boxed,
                contentDescription = null
            )
        }
    }

    val dialogMessageText: @Composable () -> Unit = {
        TextLabel(
            text = resourceString(ResourceIds.dialogMessage)
        )
    }

    /**
     * These take RowLayoutScope as receiver, so they only run as content of a row layout.
     */
    val featureIcon: @Composable RowLayoutScope.() -> Unit = {
        TextLabel(
            text = resourceString(ResourceIds.featureLabel)
        )
    }

    /**
     * An 18-unit icon, a small gap, then the label, laid out in this order along the row.
     */
    val placeholderIcon: @Composable RowLayoutScope.() -> Unit = {
        IconImage(
            imageVector = SecondaryIcons.placeholder,
            contentDescription = null,
            modifier = UiModifier.fixedSize(Dimen(18.0f))
        )
        Gap(UiModifier.fixedWidth(NotebookSpacing.small))
        TextLabel(
            text = resourceString(ResourceIds.placeholderLabel)
        )
    }

    val bodyText: @Composable RowLayoutScope.() -> Unit = {
        TextLabel(
            text = resourceString(ResourceIds.bodyLabel)
        )
    }

    val hintText: @Composable RowLayoutScope.() -> Unit = {
        TextLabel(
            text = resourceString(ResourceIds.hintLabel)
        )
    }

    val noteText: @Composable RowLayoutScope.() -> Unit = {
        TextLabel(
            text = resourceString(ResourceIds.noteLabel)
        )
    }

    /**
     * Uses the same resource as hintText.
     */
    val altHintText: @Composable RowLayoutScope.() -> Unit = {
        TextLabel(
            text = resourceString(ResourceIds.hintLabel)
        )
    }

    /**
     * Literal text; it does not go through resourceString like the labels above.
     */
    val downloadText: @Composable RowLayoutScope.() -> Unit = {
        TextLabel(
            text = "Download"
        )
    }

    val notNowText: @Composable RowLayoutScope.() -> Unit = {
        TextLabel(
            text = "Not now"
        )
    }
}
