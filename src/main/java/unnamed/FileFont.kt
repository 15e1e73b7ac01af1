/*
 * A font backed by a file, whose typeface FileTypefaceLoader builds from that file and the loader
 * options.
 */
package unnamed

import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

import android.content.Context
import android.graphics.Typeface
import java.io.File

class FileFont(
    val file: File,
    weight: FontWeight,
    style: FontStyle,
    loaderOptions: FontLoading.Options
) : BaseFont(weight, style, loaderOptions) {

    init {
        // Built eagerly at construction with a null Context, so the loader is called without one.
        typeface = createTypeface(null)
    }

    override fun createTypeface(context: Context?): Typeface {
        return FileTypefaceLoader.createFromFile(file, context, loaderOptions)
    }

    override fun toString(): String = "Font(file=$file, weight=$weight, style=$style)"

}
