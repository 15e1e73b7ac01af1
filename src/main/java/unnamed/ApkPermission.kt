/*
 * Holds a permission name and whether it is marked required.
 */
package unnamed

data class ApkPermission(val name: String, val required: Boolean)
