package unnamed

import androidx.compose.ui.graphics.Brush

/**
 * As a fun interface, a lambda returning a Float can serve as this Brush.
 */
public fun interface FloatSupplier: Brush {

  public fun get(): Float
}
