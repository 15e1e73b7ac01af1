/*
 * Holds a path and passes it to the callback only when run is called.
 */
package com.elmedor.fylofilemanager.data.vault

class MoveInDetachedAction(
    private val callback: (String) -> Unit,
    private val path: String,
) {
    fun run() = callback(path)
}
