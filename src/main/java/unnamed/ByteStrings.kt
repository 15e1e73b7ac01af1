/*
 * Small helpers that encode and decode strings as UTF-8 and create a reentrant lock.
 */
package unnamed

import java.util.concurrent.locks.ReentrantLock

fun String.encodeToUtf8(): ByteArray = toByteArray(Charsets.UTF_8)

fun createReentrantLock(): ReentrantLock = ReentrantLock()

fun ByteArray.decodeFromUtf8(): String = String(this, Charsets.UTF_8)
