package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

object FloatingActionButtonDefaults {
    /** The default container color. */
    val containerColor: Long
        /**
         * These getters run on every read, while b, c and d are fixed once at initialization.
         */
        @Composable @ReadOnlyComposable get() = fw2.k(y37.a.a())

    /** The default shape of the floating action button. */
    val shape: xoh
        @Composable @ReadOnlyComposable get() = lph.f(s37.a.b())

    /** The default shape of the extended floating action button. */
    val extendedFabShape: xoh
        @Composable @ReadOnlyComposable get() = lph.f(oz6.a.a())

    /**
     * Creates a [ji7] holding the given elevations.
     *
     * @param defaultElevation the elevation when the button is in its default state
     * @param pressedElevation the elevation when the button is pressed
     * @param focusedElevation the elevation when the button is focused
     * @param hoveredElevation the elevation when the button is hovered
     */
    @Composable
    fun elevation(
        defaultElevation: Float = y37.a.b(),
        pressedElevation: Float = y37.a.e(),
        focusedElevation: Float = y37.a.c(),
        hoveredElevation: Float = y37.a.d(),
    ): ji7 =
        ji7(
            defaultElevation,
            pressedElevation,
            focusedElevation,
            hoveredElevation,
        )

    val b: Float
    val c: Float
    val d: Float

    /**
     * Runs once, when the object is first initialized, not on each composition.
     */
    init {
        val fabTokens: u37 = u37.a

        b = 0.2f

        c = fabTokens.b()

        d = kv5.l(36.0f)
    }
}
