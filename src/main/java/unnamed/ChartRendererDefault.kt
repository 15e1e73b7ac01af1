package unnamed

import java.util.zip.ZipFile

/** Draws a graphic frame's chart part as SVG. */
internal object ChartRendererDefault {
    fun render(zip: ZipFile, path: String, draw: ColorResolver, width: Float, height: Float, ids: IdSource): String? =
        ChartReader.parseChart(zip, path, draw, width, height, ids)
}
