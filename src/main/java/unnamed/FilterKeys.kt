/*
 * Declares two named keys: content descriptions merge by appending lists, and a test tag keeps the
 * first value.
 */
package unnamed

object SemanticsKeys {
    val ContentDescriptionKey = m9h<List<String>>(
        name = "ContentDescription",
        mergePolicy = { v1, v2 -> v1?.toMutableList()?.also { it.addAll(v2) } ?: v2 }
    )
    val TestTagKey = m9h<String>(name = "TestTag", mergePolicy = { v1, _ -> v1 })
}
