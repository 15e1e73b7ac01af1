package unnamed


import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.compose.runtime.collection.MutableVector

/**
 * Creates input connections for [request] and keeps weak references to
 * them so that [closeAll] can reach every connection that is still alive.
 */
internal class ConnectionTracker(
    private val request: ConnectionRequest,
    private val onAllConnectionsClosed: () -> Unit,
) {
    private val lock = Any()

    private var closed = false
    private var connections = MutableVector<WeakRef<TrackedInputConnection>>(16)

    fun createInputConnection(outAttrs: EditorInfo): InputConnection? =
        synchronized(lock) {
            // Once closeAll has run, no new connection is created, and callers get null.
            if (closed) {
                return null
            }
            // The dispose callback runs with the new connection as receiver. It removes that
            // connection's own entry.
            val ic = trackedInputConnection(request.createInputConnection(outAttrs)) {
                this.disposeDelegate()

                // Compares the referent of each stored reference with this connection.
                val index = connections.indexOfFirst { it.get() === this }
                if (index >= 0) {
                    connections.removeAt(index)
                }
                // This fires every time the list becomes empty, not only once.
                if (connections.size == 0) {
                    onAllConnectionsClosed()
                }
            }
            connections.add(WeakRef(ic))
            ic
        }

    fun closeAll() = synchronized(lock) {
        // This is set before disposing, so a later create call is refused. Entries whose referent
        // was collected are skipped.
        closed = true
        connections.forEach {
            val connection = it.get()
            connection?.disposeDelegate()
        }
        connections.clear()
    }

    fun isOpen() = !closed
}
