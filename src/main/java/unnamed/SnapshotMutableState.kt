/*
 * Holds a single observable value as a chain of per-snapshot records, so each read or write sees
 * the version that belongs to the current snapshot. Writes go through the mutation policy, which
 * both drops equivalent updates and resolves conflicting ones when snapshots merge.
 */
package unnamed

import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.snapshots.GlobalSnapshot
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotMutableState
import androidx.compose.runtime.snapshots.StateObjectImpl
import androidx.compose.runtime.snapshots.StateRecord

open class PolicyMutableState<T>(
    value: T,
    override val policy: SnapshotMutationPolicy<T>
) : StateObjectImpl(), SnapshotMutableState<T> {
    private var current: ValueRecord<T> = currentSnapshot().let { snapshot ->
        ValueRecord(snapshot.snapshotId, value).also {
            // Outside the global snapshot, also chain a record with snapshot id 1
            if (snapshot !is GlobalSnapshot) {
                it.next = ValueRecord(1.toSnapshotId(), value)
            }
        }
    }

    override var value: T
        get() = current.readable(this).value
        set(value) {
            // The policy check skips both the write and its notification when the new value is
            // equivalent to the one visible in this snapshot.
            val current = current(this.current)
            if (!policy.equivalent(current.value, value)) {
                val record = this.current
                // The writable record is chosen and filled while the lock is held, but notifyWrite
                // runs only after the lock is released.
                val snapshot = synchronized(lock) {
                    Snapshot.current.also { snapshot ->
                        record.overwritableRecord(this, snapshot, current).value = value
                    }
                }
                notifyWrite(snapshot, this)
            }
        }

    override fun prependStateRecord(value: StateRecord) {
        current = value as ValueRecord<T>
    }

    override fun firstStateRecord() = current

    override fun mergeRecords(
        previous: StateRecord,
        current: StateRecord,
        applied: StateRecord
    ): StateRecord? {
        val p = previous as ValueRecord<T>
        val c = current as ValueRecord<T>
        val a = applied as ValueRecord<T>
        // If both sides agree, the current record stays. Otherwise the policy merges the previous,
        // current and applied values, and a null result rejects the merge.
        return if (policy.equivalent(c.value, a.value)) {
            current
        } else {
            val merged = policy.merge(p.value, c.value, a.value)
            if (merged != null) {
                a.create(a.snapshotId).also { it.value = merged }
            } else {
                null
            }
        }
    }

    override fun toString(): String =
        "MutableState(value=${current(this.current).value})@${hashCode()}"

    class ValueRecord<T>(snapshotId: Long, myValue: T) : StateRecord(snapshotId) {
        var value: T = myValue

        override fun create(): ValueRecord<T> = ValueRecord(currentSnapshot().snapshotId, value)
        override fun create(snapshotId: Long): ValueRecord<T> = ValueRecord(snapshotId, value)
        override fun assign(value: StateRecord) {
            this.value = (value as ValueRecord<T>).value
        }
    }
}
