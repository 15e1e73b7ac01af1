package unnamed

/**
 * Provides the [UiMediaScope] to the composition; reading it without a provided value fails.
 */
val LocalUiMediaScope: CompositionLocalKey<UiMediaScope> = compositionLocalKeyOf(LocalUiMediaScopeDefault)
