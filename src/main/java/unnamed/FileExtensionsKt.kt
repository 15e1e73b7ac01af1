/*
 * Copies this file to toFile by delegating to g30.a.a and returning its Boolean.
 */
package unnamed

import java.io.File

fun File.copyFile(toFile: File): Boolean = g30.a.a(this, toFile)
