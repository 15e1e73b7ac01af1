/*
 * Plain record describing one installed package file, base or split.
 */
package unnamed

data class InstalledApkPart(
    val name: String,
    val sourcePath: String,
    val sizeBytes: Long,
    val lastModifiedMillis: Long,
    val isBase: Boolean,
)
