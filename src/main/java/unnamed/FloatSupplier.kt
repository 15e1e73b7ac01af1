package unnamed

import androidx.compose.ui.graphics.Brush

/**
 * As a fun interface, a lambda returning a Float can serve as this supplier.
 */
public fun interface FloatSupplier {

  public fun get(): Float
}
