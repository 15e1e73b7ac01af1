/*
 * Converts a FilePath to a LocalPath through its normalized string form.
 */
package unnamed

fun FilePath.toLocalPath(): LocalPath = localPathOf(normalized().toString())
