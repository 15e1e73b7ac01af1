/*
 * Provides fixed Compose UI pieces as lambda values that screens pass into slot parameters: texts
 * read from string resources, and icons with or without accessibility descriptions and error
 * tints. Each piece is stored once in a private val of a singleton object, and a public getter
 * returns that stored lambda. Lambdas typed with a k6g receiver can only be invoked where a k6g
 * receiver is supplied, while the plain ones fit any no-argument composable slot. Theme and
 * resource lookups run only when a piece is composed, so text, styles and colors follow the
 * current locale and theme.
 */
package unnamed

import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/**
 * Being an object, it is initialized once, so every private val below holds a single lambda
 * instance for the life of the process.
 */
object AdvancedVaultComposables {

    /**
     * Typography is read from MaterialTheme during composition, so the title style comes from
     * whichever theme wraps the caller.
     */
    private val topBarTitleContent: @Composable () -> Unit = {
        Text(
            text = stringResource(ResourceIds.screenTitle),
            style = MaterialTheme.typography.titleLargeEmphasized
        )
    }

    /**
     * Giving a description makes accessibility services announce this icon; the icons further down
     * with a null description are treated as decorative and skipped.
     */
    private val cardIconContent: @Composable () -> Unit = {
        Icon(
            imageVector = do0.a(xa9.a),
            contentDescription = stringResource(ResourceIds.cardIconDescription)
        )
    }

    private val cardHeaderContent: @Composable () -> Unit = {
        Icon(
            imageVector = qeh.a(IconRegistry.a),
            contentDescription = stringResource(ResourceIds.cardHeaderDescription)
        )
    }

    /**
     * Draws the same vector as linkIconContent, and the two differ only in whether accessibility
     * services report it.
     */
    private val fabIconContent: @Composable () -> Unit = {
        Icon(
            imageVector = fdb.a(IconRegistry.a),
            contentDescription = stringResource(ResourceIds.fabIconDescription)
        )
    }

    /**
     * This is a receiver-typed slot: it can only be invoked with a k6g receiver, so it fits just
     * those parameters that provide one.
     */
    private val sectionHeaderContent: @Composable k6g.() -> Unit = {
        Text(
            text = stringResource(ResourceIds.sectionHeader)
        )
    }

    /**
     * Emits icon, spacer and label in this order; the gap between icon and label is sized by
     * NotebookSpacing.smallSpacing(), passed through u1i.r.
     */
    private val emptyStateIllustrationContent: @Composable k6g.() -> Unit = {
        Icon(
            imageVector = sf7.a(IconRegistry.a),
            contentDescription = null
        )
        Spacer(modifier = u1i.r(Modifier, NotebookSpacing.smallSpacing()))
        Text(
            text = stringResource(ResourceIds.emptyStateLabel)
        )
    }

    private val alertIconContent: @Composable () -> Unit = {
        Icon(
            imageVector = ud.a(IconRegistry.a),
            contentDescription = null
        )
    }

    private val hintTextContent: @Composable k6g.() -> Unit = {
        Text(
            text = stringResource(ResourceIds.hintText)
        )
    }

    /**
     * Backs the public promptBody getter. Six slots here show dismissLabel (this one, bodyText,
     * statusText, dialogBody, chipLabel and footerBody), so editing that resource changes all six.
     */
    private val promptBodyContent2: @Composable k6g.() -> Unit = {
        Text(
            text = stringResource(ResourceIds.dismissLabel)
        )
    }

    private val lockIconContent: @Composable () -> Unit = {
        Icon(
            imageVector = bth.a(IconRegistry.a),
            contentDescription = null
        )
    }

    /**
     * It is still a valid value for a required slot, letting a caller fill it without adding any
     * node.
     */
    private val emptyPlaceholderContent: @Composable () -> Unit = {
        // Renders no content
    }

    private val linkIconContent: @Composable () -> Unit = {
        Icon(
            imageVector = fdb.a(IconRegistry.a),
            contentDescription = null
        )
    }

    private val subtitleIconContent: @Composable () -> Unit = {
        Text(
            text = stringResource(ResourceIds.subtitleIconLabel)
        )
    }

    /**
     * headerTextContent and summaryTextContent both show confirmLabel.
     */
    private val headerTextContent: @Composable k6g.() -> Unit = {
        Text(
            text = stringResource(ResourceIds.confirmLabel)
        )
    }

    private val bodyTextContent: @Composable k6g.() -> Unit = {
        Text(
            text = stringResource(ResourceIds.dismissLabel)
        )
    }

    private val captionTextContent: @Composable () -> Unit = {
        Text(
            text = stringResource(ResourceIds.captionLabel)
        )
    }

    private val footnoteTextContent: @Composable k6g.() -> Unit = {
        Text(
            text = stringResource(ResourceIds.footnoteLabel)
        )
    }

    private val statusTextContent: @Composable k6g.() -> Unit = {
        Text(
            text = stringResource(ResourceIds.dismissLabel)
        )
    }

    /**
     * Has the same vector, error tint and null description as infoIconContent. The tint is read
     * from colorScheme at composition, so it follows the active theme.
     */
    private val dialogIconContent: @Composable () -> Unit = {
        Icon(
            imageVector = wc5.a(IconRegistry.a),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error
        )
    }

    private val actionButtonLabelContent: @Composable () -> Unit = {
        Text(stringResource(ResourceIds.actionButtonLabel))
    }

    private val subtitleTextContent: @Composable k6g.() -> Unit = {
        Text(
            text = stringResource(ResourceIds.subtitleText)
        )
    }

    /**
     * Shows the same warningText resource as promptBodyContent, but in the error color and only
     * under a k6g receiver.
     */
    private val warningSubtitleContent: @Composable k6g.() -> Unit = {
        Text(
            text = stringResource(ResourceIds.warningText),
            color = MaterialTheme.colorScheme.error
        )
    }

    private val summaryTextContent: @Composable k6g.() -> Unit = {
        Text(
            text = stringResource(ResourceIds.confirmLabel)
        )
    }

    private val dialogBodyContent: @Composable k6g.() -> Unit = {
        Text(
            text = stringResource(ResourceIds.dismissLabel)
        )
    }

    private val badgeTextContent: @Composable () -> Unit = {
        Text(
            text = stringResource(ResourceIds.badgeText)
        )
    }

    /**
     * stringResource formats the resource with 10 as its only argument, so a %d placeholder in
     * that string renders as 10. The count is fixed here and cannot be supplied by callers.
     */
    private val countLabelContent: @Composable () -> Unit = {
        Text(
            text = stringResource(ResourceIds.countLabel, 10)
        )
    }

    private val optionLabelContent: @Composable k6g.() -> Unit = {
        Text(
            text = stringResource(ResourceIds.optionLabel),
            color = MaterialTheme.colorScheme.error
        )
    }

    private val chipLabelContent: @Composable k6g.() -> Unit = {
        Text(
            text = stringResource(ResourceIds.dismissLabel)
        )
    }

    private val infoIconContent: @Composable () -> Unit = {
        Icon(
            imageVector = wc5.a(IconRegistry.a),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error
        )
    }

    private val promptBodyContent: @Composable () -> Unit = {
        Text(
            text = stringResource(ResourceIds.warningText)
        )
    }

    private val listRowIconContent: @Composable () -> Unit = {
        Text(
            text = stringResource(ResourceIds.listRowLabel)
        )
    }

    private val pinnedTextContent: @Composable k6g.() -> Unit = {
        Text(
            text = stringResource(ResourceIds.pinnedLabel)
        )
    }

    private val footerBodyContent: @Composable k6g.() -> Unit = {
        Text(
            text = stringResource(ResourceIds.dismissLabel)
        )
    }

    /**
     * Shows the same subtitleText resource as subtitleTextContent, but without a receiver, so it
     * fits plain slots.
     */
    private val errorHintContent: @Composable () -> Unit = {
        Text(
            text = stringResource(ResourceIds.subtitleText)
        )
    }

    /**
     * Each getter returns the stored lambda instead of building a new one. Repeated reads
     * therefore give the same instance, and slot arguments compare equal across recompositions.
     */
    val footerBody: @Composable k6g.() -> Unit get() = footerBodyContent

    val optionLabel: @Composable k6g.() -> Unit get() = optionLabelContent

    val countLabel: @Composable () -> Unit get() = countLabelContent

    val errorHint: @Composable () -> Unit get() = errorHintContent

    /**
     * Returns promptBodyContent2, which shows dismissLabel. The similarly named promptBodyContent,
     * which shows warningText, is what footnoteText returns.
     */
    val promptBody: @Composable k6g.() -> Unit get() = promptBodyContent2

    val emptyPlaceholder: @Composable () -> Unit get() = emptyPlaceholderContent

    val dialogBody: @Composable k6g.() -> Unit get() = dialogBodyContent

    val dialogIcon: @Composable () -> Unit get() = dialogIconContent

    val topBarTitle: @Composable () -> Unit get() = topBarTitleContent

    val sectionHeader: @Composable k6g.() -> Unit get() = sectionHeaderContent

    val warningSubtitle: @Composable k6g.() -> Unit get() = warningSubtitleContent

    val subtitleText: @Composable k6g.() -> Unit get() = subtitleTextContent

    val bodyText: @Composable k6g.() -> Unit get() = bodyTextContent

    val fabIcon: @Composable () -> Unit get() = fabIconContent

    val cardIcon: @Composable () -> Unit get() = cardIconContent

    val listRowIcon: @Composable () -> Unit get() = listRowIconContent

    val alertIcon: @Composable () -> Unit get() = alertIconContent

    val actionButtonLabel: @Composable () -> Unit get() = actionButtonLabelContent

    val chipLabel: @Composable k6g.() -> Unit get() = chipLabelContent

    val statusText: @Composable k6g.() -> Unit get() = statusTextContent

    val infoIcon: @Composable () -> Unit get() = infoIconContent

    val emptyStateIllustration: @Composable k6g.() -> Unit get() = emptyStateIllustrationContent

    val cardHeader: @Composable () -> Unit get() = cardHeaderContent

    val headerText: @Composable k6g.() -> Unit get() = headerTextContent

    /**
     * Returns promptBodyContent, which shows warningText without the error color, rather than
     * footnoteTextContent.
     */
    val footnoteText: @Composable () -> Unit get() = promptBodyContent

    val captionText: @Composable () -> Unit get() = captionTextContent

    val pinnedText: @Composable k6g.() -> Unit get() = pinnedTextContent

    val badgeText: @Composable () -> Unit get() = badgeTextContent

    val hintText: @Composable k6g.() -> Unit get() = hintTextContent

    val lockIcon: @Composable () -> Unit get() = lockIconContent

    /**
     * Returns footnoteTextContent, so this slot shows footnoteLabel under a k6g receiver.
     */
    val passwordText: @Composable k6g.() -> Unit get() = footnoteTextContent

    val linkIcon: @Composable () -> Unit get() = linkIconContent

    val summaryText: @Composable k6g.() -> Unit get() = summaryTextContent

    /**
     * The slot returned here renders subtitleIconLabel as text, not an icon; listRowIcon likewise
     * renders listRowLabel as text.
     */
    val subtitleIcon: @Composable () -> Unit get() = subtitleIconContent

}
