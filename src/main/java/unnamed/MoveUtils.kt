/*
 * Copies per-position progress from the parallel arrays onto the items. Items past the end of
 * either array are returned untouched.
 */
package unnamed

fun moveItems(
	items: List<FileProgress>,
	movedBytes: LongArray,
	doneFlags: BooleanArray,
): List<FileProgress> = applyMoves(items, movedBytes, doneFlags)

private fun applyMoves(
	items: List<FileProgress>,
	movedBytes: LongArray,
	doneFlags: BooleanArray,
): List<FileProgress> = items.mapIndexed { i, item ->
	if (i >= movedBytes.size || i >= doneFlags.size) return@mapIndexed item
	// Clamped to 0..total, and a negative total counts as 0. For example, total 100 with 150 bytes
	// moved gives 100.
	val newMoved = movedBytes[i].coerceIn(0L, item.total.coerceAtLeast(0L))
	val newDone = doneFlags[i]
	// An unchanged item keeps the same instance.
	if (item.bytesMoved == newMoved && item.done == newDone) item
	else item.copy(bytesMoved = newMoved, done = newDone)
}
