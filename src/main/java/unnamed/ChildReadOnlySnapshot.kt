/*
 * A read-only child snapshot registers itself with its parent through parent.m as soon as it is
 * built, and unregisters through parent.n when disposed. g hands out its read observer, k reports
 * no write observer, and h returns true. x creates a sibling child under the same parent whose
 * observer merges the new one with this one. d tears the snapshot down once, while e() is false.
 */
package unnamed

/**
 * A read-only snapshot nested in [parent]. Reads are reported to [readObserver]; writes and
 * nested activation are rejected.
 */
class ChildReadOnlySnapshot(
    snapshotId: Long,
    invalid: r8i,
    val readObserver: ((Any) -> Unit)?,
    val parent: j8i
) : j8i(snapshotId, invalid, null) {
    init {
        parent.m(this)
    }

    override fun g(): ((Any) -> Unit)? = readObserver

    override fun h(): Boolean = true

    override fun k(): ((Any) -> Unit)? = null

    /**
     * The new child is attached to this.parent, not to this, so nesting never builds a deeper
     * chain. Reads reach both the new observer and this.readObserver.
     */
    override fun x(readObserver: ((Any) -> Unit)?): ChildReadOnlySnapshot {
        val previousGlobalSnapshot = snapshotInitializer
        var observer = readObserver
        // With observers registered, their handles supply the read observer for the child.
        val parentHistory = if (previousGlobalSnapshot != null) {
            val observers = collectObservers(previousGlobalSnapshot, this, true, readObserver, null)
            val handles = observers.first
            val handleObserver = handles.observer
            handles.release()
            observer = handleObserver
            observers.second
        } else null
        val child = ChildReadOnlySnapshot(
            i(),
            f(),
            mergeObservers(observer, this.readObserver),
            parent
        )
        // This runs only when collectObservers ran, so that applyObservers receives the history
        // value that collectObservers returned.
        if (previousGlobalSnapshot != null) {
            applyObservers(previousGlobalSnapshot, this, child, parentHistory)
        }
        return child
    }

    override fun m(snapshot: j8i) =
        reportError()

    override fun n(snapshot: j8i) =
        reportError()

    override fun o() {
    }

    override fun d() {
        if (!e()) {
            // b() runs only when this snapshot's id differs from the parent's. The parent is then
            // unregistered before super.d() and notifyDisposed.
            if (i() != parent.i()) b()
            parent.n(this)
            super.d()
            notifyDisposed(this)
        }
    }

    override fun p(state: xmi) =
        reportStateWrite()
}
