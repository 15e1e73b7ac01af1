/*
 * Holds the fixed parts of a QR scanner screen as ready-made composable lambdas. Each field wraps
 * one of the static content functions with composableLambdaInstance, using the same key that
 * function passes to traceEventStart, and the accessors at the end return those fields. Every
 * content function follows one pattern: it asks the composer whether it must run, calls
 * skipToGroupEnd if not, and otherwise emits its UI between trace start and end calls that happen
 * only while tracing is on. Most functions only call existing composables such as Icon, Text,
 * Spacer and EmptyState, but readingImageContent and scanHeaderIconContent emit their own layout
 * node. The fields are var and @JvmField, so reassigning one changes what its accessor returns.
 */
package unnamed

object QrScannerComposables {
    /**
     * Title text for the screen, wrapped under key 726896471, which scanTitleContent also uses for
     * its trace event.
     */
    @JvmField
    var scanTitleLambda: (Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(
        726896471, false, ::scanTitleContent
    ) as (Composer, Int) -> Unit

    /**
     * Back-arrow icon with no receiver scope, so it fits a slot that takes plain (Composer, Int)
     * content.
     */
    @JvmField
    var backIconLambda: (Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(
        1194596343, false, ::backIconContent
    ) as (Composer, Int) -> Unit

    /**
     * Receives a ContentScope as its first argument. placeholderContent accepts that scope but
     * never reads it.
     */
    @JvmField
    var placeholderLambda: (ContentScope, Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(
        1612588994, false, ::placeholderContent
    ) as (ContentScope, Composer, Int) -> Unit

    /**
     * Takes a RowScope receiver because its icon, spacer and label are laid out in a row.
     */
    @JvmField
    var chooseImageLambda: (RowScope, Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(
        852890473, false, ::chooseImageContent
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * The progress column shown while an image is read, keyed by the same negative key its content
     * function traces with.
     */
    @JvmField
    var readingImageLambda: (ContentScope, Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(
        -616787043, false, ::readingImageContent
    ) as (ContentScope, Composer, Int) -> Unit

    /**
     * Row content for a copy action: an icon followed by a label.
     */
    @JvmField
    var copyButtonLambda: (RowScope, Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(
        1560028540, false, ::copyButtonContent
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * Row content for an open action, laid out like copyButtonLambda.
     */
    @JvmField
    var openButtonLambda: (RowScope, Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(
        -495470249, false, ::openButtonContent
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * Empty-state content shown when no code was read from an image.
     */
    @JvmField
    var noCodeFoundLambda: (ContentScope, Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(
        289964925, false, ::noCodeFoundContent
    ) as (ContentScope, Composer, Int) -> Unit

    /**
     * Header icon: a 60dp box with a centered QR icon.
     */
    @JvmField
    var scanHeaderIconLambda: (Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(
        851636607, false, ::scanHeaderIconContent
    ) as (Composer, Int) -> Unit

    /**
     * Draws only idlePlaceholder. The scope parameter exists to match the ContentScope lambda
     * type.
     */
    @JvmStatic
    fun placeholderContent(scope: ContentScope, composer: Composer, changed: Int) {
        // The first argument is false only when the bits of changed under mask 0x11 equal exactly
        // 16: changed = 16 gives 16 and 0x11 = 16, so false; changed = 17 gives 17, so true. When
        // it is false the composer may skip, and skipToGroupEnd then keeps the earlier output.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            // Tracing is checked first so that the trace label string is passed only when a trace
            // is being recorded.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    1612588994, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$QrScannerScreenKt.lambda\$1612588994.<anonymous> (QrScannerScreen.kt:145)"
                )
            }
            // Passes 0 as the changed flags, so idlePlaceholder gets no information about
            // unchanged inputs.
            QrScannerScreenKt.idlePlaceholder(composer, 0)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Emits an 18dp icon, a gap of the button icon spacing, then the label "Open". Being RowScope
     * content, these three items are placed side by side by the enclosing row.
     */
    @JvmStatic
    fun openButtonContent(scope: RowScope, composer: Composer, changed: Int) {
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -495470249, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$QrScannerScreenKt.lambda\$-495470249.<anonymous> (QrScannerScreen.kt:222)"
                )
            }
            val icon: ImageVector = OpenIconKt.getOpenIcon(IconSet.INSTANCE)
            val modifier: Modifier.Companion = Modifier.Companion
            // The content description is null because the Text that follows already carries the
            // label.
            IconKt.Icon(icon, null, Padding.size(modifier, Dp.of(18.0f)), 0L, composer, 432, 8)
            // The gap width comes from ButtonDefaults, so it follows the library's button spacing
            // and not a local number.
            SpacerKt.Spacer(Padding.width(modifier, ButtonDefaults.INSTANCE.getIconSpacing()), composer, 0)
            TextKt.Text(
                "Open", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Builds a horizontally centered column whose children are spaced by NotebookSpacing's gap: a
     * full-width wavy linear progress bar above secondary-colored body text. The column node is
     * emitted directly, so start and end calls on the composer must stay paired.
     */
    @JvmStatic
    fun readingImageContent(scope: ContentScope, composer: Composer, changed: Int) {
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -616787043, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$QrScannerScreenKt.lambda\$-616787043.<anonymous> (QrScannerScreen.kt:168)"
                )
            }
            // spacedBy puts the gap only between children, so the two children are separated by
            // one gap.
            val arrangement: Arrangement.HorizontalOrVertical =
                Arrangement.INSTANCE.spacedBy(NotebookSpacing.INSTANCE.gap())
            val modifier: Modifier.Companion = Modifier.Companion
            val measurePolicy: MeasurePolicy = ColumnKt.columnMeasurePolicy(
                arrangement, Alignment.Companion.getCenterHorizontally(), composer, 6
            )
            // The composite key hash is captured before the node is created and is written into it
            // by setKeyHash below.
            val keyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
            val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
            val materialized: Modifier = ComposedModifierKt.materializeModifier(composer, modifier)
            val nodes: ComposeUiNode.Companion = ComposeUiNode.Companion
            val factory: () -> ComposeUiNode = nodes.getConstructor()
            // Emitting a node needs an applier, so invalidApplier is called when the composer has
            // none.
            if (composer.applier == null) {
                ComposablesKt.invalidApplier()
            }
            // Emits the column's layout node and applies its properties
            composer.startReusableNode()
            // inserting is true on first composition, so a new node is built from factory. On
            // recomposition, useNode reuses the node that already exists at this position.
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            // Writes the measure policy, composition locals, key hash and modifier into the node.
            // Updater.set applies a value only when it differs from what was stored before, so
            // unchanged values cost nothing on recomposition.
            val updater: Composer = Updater.of(composer)
            Updater.set(updater, measurePolicy, nodes.getSetMeasurePolicy())
            Updater.set(updater, localMap, nodes.getSetResolvedCompositionLocals())
            Updater.setKeyHash(updater, keyHash, nodes.getSetCompositeKeyHash())
            Updater.reconcile(updater, nodes.getApplyOnDeactivatedNodeAssertion())
            Updater.set(updater, materialized, nodes.getSetModifier())
            val columnScope: ColumnScopeInstance = ColumnScopeInstance.INSTANCE
            // Emitted after the node starts and before endNode, so the progress bar becomes the
            // column's first child.
            ProgressBars.linearWavy(
                Padding.fillMaxWidth(modifier, 0.0f, 1, null), 0L, 0L, null, null, 0.0f, 0.0f, 0.0f, 0.0f,
                composer, 6, 510
            )
            val theme: AppTheme = AppTheme.INSTANCE
            // The same stability flags are passed to both typography and colors, so both theme
            // reads are tracked the same way.
            val themeFlags = AppTheme.STABILITY
            val style: TextStyle = theme.typography(composer, themeFlags).bodyStyle()
            TextKt.Text(
                "Reading the image…", null, theme.colors(composer, themeFlags).secondaryTextColor(), null, 0L,
                null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, style, composer, 6, 0, 131066
            )
            // Closes the node opened by startReusableNode. Any child emitted after this would land
            // outside the column.
            composer.endNode()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Emits a 60dp box with center alignment holding a 30dp QR icon, so the icon sits centered
     * with 15dp free on each side.
     */
    @JvmStatic
    fun scanHeaderIconContent(composer: Composer, changed: Int) {
        // Unlike the scoped lambdas, this uses mask 3 against 2: changed = 2 gives false and lets
        // the composer skip, while changed = 3 gives 3, so true.
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    851636607, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$QrScannerScreenKt.lambda\$851636607.<anonymous> (QrScannerScreen.kt:266)"
                )
            }
            val modifier: Modifier.Companion = Modifier.Companion
            val boxModifier: Modifier = Padding.size(modifier, Dp.of(60.0f))
            // A cached center-aligned policy is fetched rather than built, so each recomposition
            // can reuse the same instance.
            val measurePolicy: MeasurePolicy =
                BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.getCenter(), false)
            val keyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
            val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
            val materialized: Modifier = ComposedModifierKt.materializeModifier(composer, boxModifier)
            val nodes: ComposeUiNode.Companion = ComposeUiNode.Companion
            val factory: () -> ComposeUiNode = nodes.getConstructor()
            if (composer.applier == null) {
                ComposablesKt.invalidApplier()
            }
            // Emits the box's layout node and applies its properties
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            val updater: Composer = Updater.of(composer)
            Updater.set(updater, measurePolicy, nodes.getSetMeasurePolicy())
            Updater.set(updater, localMap, nodes.getSetResolvedCompositionLocals())
            Updater.setKeyHash(updater, keyHash, nodes.getSetCompositeKeyHash())
            Updater.reconcile(updater, nodes.getApplyOnDeactivatedNodeAssertion())
            // The modifier carries the 60dp size that fixes the box's bounds.
            Updater.set(updater, materialized, nodes.getSetModifier())
            val boxScope: BoxScopeInstance = BoxScopeInstance.INSTANCE
            // Emitted inside the box node, so the box's center alignment positions it.
            IconKt.Icon(
                QrCodeIconKt.getQrCodeIcon(IconSet.INSTANCE), null, Padding.size(modifier, Dp.of(30.0f)), 0L,
                composer, 432, 8
            )
            // Ends the box node opened by startReusableNode.
            composer.endNode()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Delegates entirely to EmptyState with a title, an explanatory message and the QR icon. The
     * other slots are left null.
     */
    @JvmStatic
    fun noCodeFoundContent(scope: ContentScope, composer: Composer, changed: Int) {
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    289964925, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$QrScannerScreenKt.lambda\$289964925.<anonymous> (QrScannerScreen.kt:240)"
                )
            }
            EmptyState.show(
                "No code found",
                "That image didn't contain a QR code or barcode Fylo could read. A sharper or less cropped picture usually helps.",
                null, QrCodeIconKt.getQrCodeIcon(IconSet.INSTANCE), null, null, null, null, composer, 54, 244
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Shows the title text in the theme's title style read from AppTheme.
     */
    @JvmStatic
    fun scanTitleContent(composer: Composer, changed: Int) {
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    726896471, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$QrScannerScreenKt.lambda\$726896471.<anonymous> (QrScannerScreen.kt:124)"
                )
            }
            TextKt.Text(
                "Scan a code", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                AppTheme.INSTANCE.typography(composer, AppTheme.STABILITY).titleStyle(), composer, 6, 0, 131070
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Unlike the other icons, this one has the content description "Back", because no text label
     * accompanies it. It is taken from MirroredIconSet rather than IconSet.
     */
    @JvmStatic
    fun backIconContent(composer: Composer, changed: Int) {
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    1194596343, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$QrScannerScreenKt.lambda\$1194596343.<anonymous> (QrScannerScreen.kt:127)"
                )
            }
            IconKt.Icon(BackIconKt.getBackIcon(MirroredIconSet.INSTANCE), "Back", null, 0L, composer, 48, 12)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * The icon gets no size modifier, so it keeps Icon's default size, unlike the 18dp icons in
     * the copy and open buttons.
     */
    @JvmStatic
    fun chooseImageContent(scope: RowScope, composer: Composer, changed: Int) {
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    852890473, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$QrScannerScreenKt.lambda\$852890473.<anonymous> (QrScannerScreen.kt:154)"
                )
            }
            IconKt.Icon(ImageIconKt.getImageIcon(IconSet.INSTANCE), null, null, 0L, composer, 48, 12)
            SpacerKt.Spacer(Padding.width(Modifier.Companion, ButtonDefaults.INSTANCE.getIconSpacing()), composer, 0)
            TextKt.Text(
                "Choose an image", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                null, composer, 6, 0, 262142
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Same layout as openButtonContent: an 18dp copy icon, the button icon spacing, then the label
     * "Copy".
     */
    @JvmStatic
    fun copyButtonContent(scope: RowScope, composer: Composer, changed: Int) {
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    1560028540, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$QrScannerScreenKt.lambda\$1560028540.<anonymous> (QrScannerScreen.kt:216)"
                )
            }
            val icon: ImageVector = CopyIconKt.getCopyIcon(IconSet.INSTANCE)
            val modifier: Modifier.Companion = Modifier.Companion
            IconKt.Icon(icon, null, Padding.size(modifier, Dp.of(18.0f)), 0L, composer, 432, 8)
            SpacerKt.Spacer(Padding.width(modifier, ButtonDefaults.INSTANCE.getIconSpacing()), composer, 0)
            TextKt.Text(
                "Copy", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Each accessor returns the field's current value, which may differ from the initial lambda if
     * the field was reassigned.
     */
    fun openButton(): (RowScope, Composer, Int) -> Unit {
        return openButtonLambda
    }

    fun readingImage(): (ContentScope, Composer, Int) -> Unit {
        return readingImageLambda
    }

    fun backIcon(): (Composer, Int) -> Unit {
        return backIconLambda
    }

    fun copyButton(): (RowScope, Composer, Int) -> Unit {
        return copyButtonLambda
    }

    fun placeholder(): (ContentScope, Composer, Int) -> Unit {
        return placeholderLambda
    }

    fun noCodeFound(): (ContentScope, Composer, Int) -> Unit {
        return noCodeFoundLambda
    }

    fun scanTitle(): (Composer, Int) -> Unit {
        return scanTitleLambda
    }

    fun scanHeaderIcon(): (Composer, Int) -> Unit {
        return scanHeaderIconLambda
    }

    fun chooseImage(): (RowScope, Composer, Int) -> Unit {
        return chooseImageLambda
    }
}
