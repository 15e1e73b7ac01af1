package unnamed

import java.util.zip.ZipFile

// Package-level forms of the Office part helpers of [ColorParser], as the DOCX renderer and the
// slide text writer call them.

/** The part at [path] parsed as a document node (its element child is the part's root), or null. */
fun readXmlPart(zip: ZipFile, path: String): XNode? = ColorParser.readXmlPart(zip, path)

fun readRelationships(zip: ZipFile, partPath: String): Map<String, Relationship> =
    ColorParser.readRelationships(zip, partPath)

fun parseHexColor(value: String?): Int? = ColorParser.parseHexColor(value)

fun toHexColor(rgb: Int): String = ColorParser.toHexColor(rgb)

fun lighten(rgb: Int, amount: Float): Int = ColorParser.lighten(rgb, amount)

fun scaleRgb(rgb: Int, amount: Float): Int = ColorParser.scaleRgb(rgb, amount)

fun formatFloat(value: Float): String = ColorParser.formatFloat(value)

fun escapeXml(text: String): String = ColorParser.escapeXml(text)

fun cssFontFamily(name: String?): String = ColorParser.cssFontFamily(name)

fun randomToken(): String = ColorParser.randomToken()

/** True when the relationship's target lies outside the package (TargetMode="External"). */
val Relationship.isExternal: Boolean get() = external

/** An on/off property element (`w:b`, `w:titlePg`, ...): null when absent, see [parseOnOff]. */
fun XNode.onOffValue(): Boolean? = parseOnOff()
