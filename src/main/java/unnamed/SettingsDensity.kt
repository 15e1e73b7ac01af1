package unnamed

/**
 * The display density setting of the lists (FyloSettings.density, LocalDisplayDensity). Stored by
 * name. (unnamed/Density.kt, still left out, holds a different class under the same name.)
 */
enum class Density {
    COMFORTABLE,
}
