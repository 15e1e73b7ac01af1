/*
 * Turns a chart XML part inside a zip archive into output rendered by SvgChartWriter. It returns
 * null when the chart is too small or its structure is missing.
 */
package unnamed

import java.io.IOException
import java.util.zip.ZipFile

internal object ChartReader {

    @Throws(IOException::class)
    fun parseChart(
        zip: ZipFile,
        path: String,
        draw: ColorResolver,
        width: Float,
        height: Float,
        ids: IdSource,
    ): String? {
        // Charts smaller than 16 units in either dimension are not rendered
        if (width < 16f || height < 16f) {
            return null
        }

        // The lookups descend through chartSpace, chart and plotArea in order, and any missing
        // level yields null instead of an exception.
        val chartDoc = ColorParser.readXmlPart(zip, path) ?: return null
        val chartSpace = chartDoc.findChild("chartSpace") ?: return null
        val chart = chartSpace.findChild("chart") ?: return null
        val plotArea = chart.findChild("plotArea") ?: return null

        return SvgChartWriter(draw, width, height, ids, chartSpace, chart, plotArea).render()
    }
}
