package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.compositionLocalWithComputedDefaultOf
import androidx.compose.runtime.staticCompositionLocalOf

/** @see [p9]. */
public val LocalAccessibilityManager: ProvidableCompositionLocal<p9?> =
    staticCompositionLocalOf { null }

/**
 * The Autofill object of the current composition.
 *
 * If no autofill object is provided this value will be *null*.
 *
 * @see a01
 */
public val LocalAutofill: ProvidableCompositionLocal<a01?> =
    staticCompositionLocalOf { null }

/** @see n01 */
public val LocalAutofillTree: ProvidableCompositionLocal<n01> =
    staticCompositionLocalOf { failMissingLocal("LocalAutofillTree") }

/** @see l01 */
public val LocalAutofillManager: ProvidableCompositionLocal<l01> =
    staticCompositionLocalOf { failMissingLocal("LocalAutofillManager") }

/** @see sq2 */
public val LocalClipboardManager: ProvidableCompositionLocal<sq2> =
    staticCompositionLocalOf { failMissingLocal("LocalClipboardManager") }

/** @see pq2 */
public val LocalClipboard: ProvidableCompositionLocal<pq2> =
    staticCompositionLocalOf { failMissingLocal("LocalClipboard") }

/** @see dr8 */
public val LocalGraphicsContext: ProvidableCompositionLocal<dr8> =
    staticCompositionLocalOf {
        failMissingLocal("LocalGraphicsContext")
    }

/**
 * The current [id5] to be used to convert between units and pixels. Read-only.
 */
public val LocalDensity: ProvidableCompositionLocal<id5> =
    staticCompositionLocalOf { failMissingLocal("LocalDensity") }

/** @see ym7 */
public val LocalFocusManager: ProvidableCompositionLocal<ym7> =
    staticCompositionLocalOf { failMissingLocal("LocalFocusManager") }

/** @see ir7 */
public val LocalFontLoader: ProvidableCompositionLocal<ir7.b> =
    staticCompositionLocalOf { failMissingLocal("LocalFontLoader") }

/** @see jr7 */
public val LocalFontFamilyResolver: ProvidableCompositionLocal<jr7.b> =
    staticCompositionLocalOf { failMissingLocal("LocalFontFamilyResolver") }

/** @see mw8 */
public val LocalHapticFeedback: ProvidableCompositionLocal<mw8> =
    staticCompositionLocalOf { failMissingLocal("LocalHapticFeedback") }

/** @see rw9 */
public val LocalInputManager: ProvidableCompositionLocal<rw9> =
    staticCompositionLocalOf { failMissingLocal("LocalInputManager") }

/**
 * Read-only property composition local to request the [rna] of the platform.
 */
public val LocalLayoutDirection: ProvidableCompositionLocal<rna> =
    staticCompositionLocalOf { failMissingLocal("LocalLayoutDirection") }

/**
 * Read-only property composition local to request the current [obb] of the
 * platform.
 */
public val LocalProvidableLocaleList: ProvidableCompositionLocal<obb> =
    staticCompositionLocalOf { failMissingLocal("LocalProvidableLocaleList") }

/**
 * Read-only property composition local to request the current [nbb], computed from
 * [LocalProvidableLocaleList].
 */
public val LocalDerivedLocaleList: ProvidableCompositionLocal<nbb> =
    compositionLocalWithComputedDefaultOf {
        // Computed at each read site from the LocalProvidableLocaleList value current there, so it
        // follows a provided locale list without being provided itself.
        // ProvideCommonCompositionLocals does not provide it, so under that wrapper it derives
        // from owner.localeList.
        dv2.n0(LocalProvidableLocaleList.currentValue)
    }

/** @see one */
public val LocalPointerIconService: ProvidableCompositionLocal<one?> =
    staticCompositionLocalOf { null }

/**
 * Provides the text input service.
 *
 * If there is no input service this will be null.
 *
 * @see qjj
 */
public val LocalTextInputService: ProvidableCompositionLocal<qjj?> =
    staticCompositionLocalOf { null }

/**
 * Provides a controller to interact with the software keyboard.
 *
 * If there is no controller, this value will be null.
 *
 * @see cbi
 */
public val LocalSoftwareKeyboardController: ProvidableCompositionLocal<cbi?> =
    staticCompositionLocalOf { null }

/** @see enj */
public val LocalTextToolbar: ProvidableCompositionLocal<enj> =
    staticCompositionLocalOf { failMissingLocal("LocalTextToolbar") }

/** @see tkk */
public val LocalUriHandler: ProvidableCompositionLocal<tkk> =
    staticCompositionLocalOf {
        // Unlike the other locals set in ProvideCommonCompositionLocals, the URI handler comes
        // from its caller, not from owner.
        failMissingLocal("LocalUriHandler")
    }

/** @see b6l */
public val LocalViewConfiguration: ProvidableCompositionLocal<b6l> =
    staticCompositionLocalOf { failMissingLocal("LocalViewConfiguration") }

/** @see pgl */
public val LocalWindowInfo: ProvidableCompositionLocal<pgl> =
    staticCompositionLocalOf { failMissingLocal("LocalWindowInfo") }

/**
 * Returns Nothing, so every non-null local above throws IllegalStateException when read with no
 * value provided, instead of handing out a placeholder default.
 */
private fun failMissingLocal(name: String): Nothing =
    error("CompositionLocal $name not present")

/** A composition local whose default value is `false`. */
public val LocalBooleanFalse: ProvidableCompositionLocal<Boolean> = compositionLocalOf<Boolean> { false }

/** A composition local whose default value is `true`. */
public val LocalBooleanTrue: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf<Boolean> { true }

/**
 * Content outside this wrapper cannot read the throwing locals, such as LocalDensity or
 * LocalUriHandler, unless another provider supplies them.
 */
@Composable
internal fun ProvideCommonCompositionLocals(
    owner: bed,
    uriHandler: tkk,
    content: @Composable () -> Unit
) {
    // The font loader and font family resolver use providesDefault, so a value already provided by
    // an enclosing composition is kept; every other local here replaces any outer value. The
    // nullable locals are provided even when owner returns null, which hides an outer non-null
    // value.
    CompositionLocalProvider(
        LocalAccessibilityManager provides owner.accessibilityManager,
        LocalAutofill provides owner.autofill,
        LocalAutofillManager provides owner.autofillManager,
        LocalAutofillTree provides owner.autofillTree,
        LocalClipboardManager provides owner.clipboardManager,
        LocalClipboard provides owner.clipboard,
        LocalDensity provides owner.density,
        LocalFocusManager provides owner.focusOwner,
        LocalFontLoader providesDefault owner.fontLoader,
        LocalFontFamilyResolver providesDefault owner.fontFamilyResolver,
        LocalHapticFeedback provides owner.hapticFeedBack,
        LocalInputManager provides owner.inputModeManager,
        LocalLayoutDirection provides owner.layoutDirection,
        LocalTextInputService provides owner.textInputService,
        LocalSoftwareKeyboardController provides owner.softwareKeyboardController,
        LocalTextToolbar provides owner.textToolbar,
        LocalUriHandler provides uriHandler,
        LocalViewConfiguration provides owner.viewConfiguration,
        LocalWindowInfo provides owner.windowInfo,
        LocalPointerIconService provides owner.pointerIconService,
        LocalGraphicsContext provides owner.graphicsContext,
        sab.b() provides owner.retainedValuesStore,
        LocalProvidableLocaleList provides owner.localeList,
        content = content
    )
}
