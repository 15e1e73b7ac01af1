/*
 * A mutable snapshot that sends its state and modification tracking to a parent snapshot, or to
 * the current global snapshot when there is none, and adds its own read and write observers. At
 * construction, the companion helpers merge these observers with the parent's. Setting the id, the
 * root or the modified set, or activating nested snapshots, reports a read-only write. Nested
 * snapshots get the merged observers directly, or, when parent observers are not merged, through a
 * new transparent wrapper that owns the nested snapshot.
 */
package unnamed

import androidx.compose.runtime.snapshots.MutableSnapshot
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotIdSet
import androidx.compose.runtime.snapshots.StateObject

class TransparentObserverSnapshot(
    val parentSnapshot: MutableSnapshot?,
    specifiedReadObserver: Function1<Any, Unit>?,
    specifiedWriteObserver: Function1<Any, Unit>?,
    val mergeParentObservers: Boolean,
    val ownsParentSnapshot: Boolean,
) : MutableSnapshot(Snapshots.nextSnapshotId(), SnapshotIdSet.EMPTY, readObserverOf(parentSnapshot, specifiedReadObserver, mergeParentObservers), writeObserverOf(parentSnapshot, specifiedWriteObserver)) {
    /**
     * These start as the merged observers passed to the super constructor, and being var they can
     * be replaced later.
     */
    override var readObserver: Function1<Any, Unit>? = super.readObserver

    override var writeObserver: Function1<Any, Unit>? = super.writeObserver

    /**
     * This is read from IdSource at construction, while the id property below reports the target
     * snapshot's id.
     */
    final val snapshotId: Long = IdSource.current()

    /**
     * These properties read through currentSnapshot on each access, so they follow
     * Snapshots.current() when there is no parent.
     */
    public override val parent: SnapshotParent
        get() = currentSnapshot.parent

    public override val modified: ObjectSet<StateObject>?
        get() = currentSnapshot.modified

    public override val readOnly: Boolean
        get() = currentSnapshot.readOnly

    public override val invalid: Int
        get() = currentSnapshot.invalid

    public override val id: Long
        get() = currentSnapshot.id

    public override val root: SnapshotIdSet
        get() = currentSnapshot.root

    // Falls back to the current global snapshot when there is no parent.
    val currentSnapshot: MutableSnapshot
        get() = this.parentSnapshot ?: Snapshots.current()

    public override fun recordModified(state: StateObject) {
        currentSnapshot.recordModified(state)
    }

    public override fun dispose() {
        // The parent is disposed only when this wrapper owns it; a borrowed parent stays usable.
        disposed = true
        if (this.ownsParentSnapshot) {
            this.parentSnapshot?.dispose()
        }
    }

    public override fun notifyInitialized() {
        currentSnapshot.notifyInitialized()
    }

    // Writes to these values are not allowed in a transparent snapshot.
    public override fun setModified(value: ObjectSet<StateObject>?) {
        SnapshotErrors.reportReadonlyWrite()
    }

    public override fun setId(value: Long) {
        SnapshotErrors.reportReadonlyWrite()
    }

    public override fun setRoot(value: SnapshotIdSet) {
        SnapshotErrors.reportReadonlyWrite()
    }

    public override fun takeNestedSnapshot(readObserver: Function1<Any, Unit>?): Snapshot {
        // The caller's observer is merged with this snapshot's, so both see reads made in the
        // nested snapshot.
        val merged: Function1<Any, Unit>? = Snapshots.mergedReadObserver(readObserver, this.readObserver)
        return if (!this.mergeParentObservers) {
            // The nested snapshot gets no observer of its own; the wrapper carries the merged one
            // and, owning the nested snapshot, disposes it too.
            Snapshots.transparentSnapshot(this.currentSnapshot.takeNestedSnapshot(null), merged, true)
        } else {
            this.currentSnapshot.takeNestedSnapshot(merged)
        }
    }

    public override fun nestedActivated(snapshot: Snapshot) {
        rejectNestedActivated(snapshot)
    }

    public override fun nestedDeactivated(snapshot: Snapshot) {
        rejectNestedDeactivated(snapshot)
    }

    public override fun takeNestedMutableSnapshot(readObserver: Function1<Any, Unit>?, writeObserver: Function1<Any, Unit>?): MutableSnapshot {
        val mergedReadObserver: Function1<Any, Unit>? = Snapshots.mergedReadObserver(readObserver, this.readObserver)
        val mergedWriteObserver: Function1<Any, Unit>? = Snapshots.mergedWriteObserver(writeObserver, this.writeObserver)
        return if (!this.mergeParentObservers) {
            // The write observer goes to the nested snapshot, and the read observer only to the
            // owning wrapper.
            TransparentObserverSnapshot(this.currentSnapshot.takeNestedMutableSnapshot(null, mergedWriteObserver), mergedReadObserver, mergedWriteObserver, false, true)
        } else {
            this.currentSnapshot.takeNestedMutableSnapshot(mergedReadObserver, mergedWriteObserver)
        }
    }

    public override fun setInvalid(value: Int) {
        currentSnapshot.setInvalid(value)
    }

    fun rejectNestedActivated(snapshot: Snapshot?): Nothing {
        SnapshotErrors.reportReadonlyWrite()
    }

    fun rejectNestedDeactivated(snapshot: Snapshot?): Nothing {
        SnapshotErrors.reportReadonlyWrite()
    }

    public override fun currentReadObserver(): Function1<Any, Unit>? {
        return this.readObserver
    }

    companion object {
        /**
         * This runs before the instance exists, so it works from the constructor arguments; with
         * no parent it uses the global current snapshot's observer.
         */
        private fun readObserverOf(parent: MutableSnapshot?, specified: Function1<Any, Unit>?, merge: Boolean): Function1<Any, Unit>? {
            return Snapshots.mergedReadObserver(specified, parent?.readObserver ?: Snapshots.current().readObserver, merge)
        }

        private fun writeObserverOf(parent: MutableSnapshot?, specified: Function1<Any, Unit>?): Function1<Any, Unit>? {
            return Snapshots.mergedWriteObserver(specified, parent?.writeObserver ?: Snapshots.current().writeObserver)
        }
    }
}
