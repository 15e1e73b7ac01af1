/*
 * Supplies checkbox colours for the current theme. colors() takes the scheme from AppTheme and
 * returns its defaultCheckboxColors. That getter returns g()'s result when it is not null.
 * Otherwise it builds a CheckboxColors of thirteen colours, passes it to z0 and returns it.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.ColorScheme
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object CheckboxDefaults {

    val BorderWidth: Dp = 2.dp

    @Composable
    fun colors(): CheckboxColors = AppTheme.getColorScheme().defaultCheckboxColors

    // Цвета строятся один раз и кешируются в самой цветовой схеме.
    val ColorScheme.defaultCheckboxColors: CheckboxColors
        get() {
            val cached = g()
            // On a null g() result a new set is built; any other value is returned as it is.
            if (cached == null) {
                // Four slots reuse cl2.c() at alpha cl2.d(), and three slots are fully
                // transparent.
                val colors = CheckboxColors(
                    fw2.i(this, cl2.f()),
                    Color.Transparent,
                    fw2.i(this, cl2.b()),
                    Color.Transparent,
                    fw2.i(this, cl2.c()).copy(alpha = cl2.d()),
                    Color.Transparent,
                    fw2.i(this, cl2.c()).copy(alpha = cl2.d()),
                    fw2.i(this, cl2.b()),
                    fw2.i(this, cl2.j()),
                    fw2.i(this, cl2.c()).copy(alpha = cl2.d()),
                    fw2.i(this, cl2.i()).copy(alpha = cl2.h()),
                    fw2.i(this, cl2.c()).copy(alpha = cl2.d()),
                    fw2.i(this, cl2.e()),
                )
                z0(colors)
                return colors
            }
            return cached
        }
}
