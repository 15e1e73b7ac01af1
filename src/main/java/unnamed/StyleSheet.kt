package unnamed

/** The document renderer's name for the styles.xml resolver: the same thing as [StyleResolver]. */
typealias StyleSheet = StyleResolver

/** Reads styles.xml (a document node, or null for a package without styles) against the theme. */
fun StyleResolver.Companion.readStyles(root: XNode?, theme: Theme): StyleResolver = create(root, theme.base)

/** Run properties of `w:docDefaults/w:rPrDefault`. */
val StyleResolver.defaultRunProps: RunStyle get() = documentRun

/** Paragraph properties of `w:docDefaults/w:pPrDefault`. */
val StyleResolver.defaultParagraphProps: ParagraphProperties get() = documentPara
