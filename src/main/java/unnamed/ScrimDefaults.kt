/*
 * Default scrim style, fixed to ScrimType.Scrim and shared internally.
 */
package unnamed

internal object ScrimDefaults {
    internal val scrimStyle: ScrimType = ScrimType.Scrim
}
