package unnamed

/**
 * A [HintsProvider] holding the Android autofill hints.
 */
internal class AutofillHints public constructor(
    public val androidAutofillHints: Set<String>
) : HintsProvider
