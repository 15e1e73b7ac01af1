package unnamed

import androidx.compose.ui.graphics.Color

/** The colours a tag can have; stored by name. */
enum class TagColor(val color: Color) {
    RED(Color(0xFFE53935)),
    ORANGE(Color(0xFFFB8C00)),
    YELLOW(Color(0xFFFDD835)),
    GREEN(Color(0xFF43A047)),
    BLUE(Color(0xFF1E88E5)),
    PURPLE(Color(0xFF8E24AA)),
    PINK(Color(0xFFD81B60)),
    GREY(Color(0xFF757575)),
}
