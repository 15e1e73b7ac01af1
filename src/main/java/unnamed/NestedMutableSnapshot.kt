/*
 * A mutable snapshot nested inside a parent mutable snapshot. It registers itself as the parent's
 * child when created. When applied, it merges its changes into the parent, then passes the parent
 * its id, invalid set, pinned ids and observers.
 */
package unnamed

import androidx.compose.runtime.snapshots.SnapshotApplyResult
import androidx.compose.runtime.snapshots.SnapshotIdSet

internal class NestedMutableSnapshot(
    snapshotId: Long,
    invalid: SnapshotIdSet,
    readObserver: ((Any) -> Unit)?,
    writeObserver: ((Any) -> Unit)?,
    private val parent: AbstractMutableSnapshot
) : AbstractMutableSnapshot(snapshotId, invalid, readObserver, writeObserver) {
    init {
        parent.addChild(this)
    }

    /**
     * Returns Invalid if the parent is disposed or read-only. Merges are computed before the lock
     * is taken. Under the lock, an empty change set is just released; otherwise the changes are
     * applied against the parent.
     */
    override fun apply(): SnapshotApplyResult {
        if (parent.disposed || parent.readOnly) return SnapshotApplyResult.Invalid(this)

        val modified = modified()
        val id = id()
        val optimisticMerges =
            if (modified != null)
                mergedRecordMap(parent.id(), this, parent.invalid())
            else null

        synchronized(sync) {
            removeActive(this)
            if (modified == null || modified.size() == 0) {
                // There is no data in this nested snapshot so there is nothing to apply. Release
                // it.
                release()
            } else {
                val result = applyNested(parent.id(), modified, optimisticMerges, parent.invalid())
                if (result != SnapshotApplyResult.Success) return result

                val parentModified = parent.modified()
                if (parentModified != null) parentModified.addAll(modified)
                else {
                    parent.setModified(modified)
                    // The set is handed over rather than copied, and clearing this snapshot's
                    // reference keeps the two from sharing it.
                    setModified(null)
                }
            }
            if (parent.id() < id) {
                parent.bumpId()
            }
            // The parent adopts this id, which is removed from its invalid set; pinned ids are added.
            parent.setInvalid(parent.invalid().clear(id) or pinned)
            parent.setId(id)

            parent.setReadObserver(readObservers())
            parent.setPinned(pinned)
            parent.setWriteObserver(writeObservers())
        }
        setApplied(true)
        detachFromParent()
        notifyChanged(this, modified)
        return SnapshotApplyResult.Success
    }

    /**
     * Makes detaching idempotent, so dispose after apply does not remove the child twice.
     */
    private var detached = false

    fun detachFromParent() {
        if (!detached) {
            detached = true
            parent.removeChild(this)
        }
    }

    override fun dispose() {
        if (!readOnly) {
            super.dispose()
            detachFromParent()
        }
    }
}
