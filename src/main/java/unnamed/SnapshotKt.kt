/*
 * Fans snapshot events out to p9i observers and merges their read and write callbacks. When
 * globalObservers is set, its observers receive notifyChanged and notifyApplied. collectObservers
 * asks each observer for handlers through d and folds them into the given callbacks with
 * combineObservers. It also records each observer's handlers so applyObservers can later pass them
 * back along with the result and parent.
 */
package unnamed

/**
 * When this is null, notifyChanged and notifyApplied do nothing.
 */
internal var globalObservers: s5e<out p9i>? = null

private fun invokeBoth(first: (Any) -> Unit, second: (Any) -> Unit, value: Any) {
    first(value)
    second(value)
}

fun applyObservers(
    observers: s5e<out p9i>,
    parent: j8i,
    result: j8i,
    observerMap: Map<p9i, t8i>?,
) {
    for (index in observers.indices) {
        val observer = observers[index]
        observer.b(result, parent, observerMap?.get(observer))
    }
}

fun notifyChanged(snapshot: j8i, changes: wmg<xmi>?) {
    globalObservers?.let { observers ->
        if (observers.isNotEmpty()) {
            // A null change list becomes an empty set; the set is built only when there are
            // observers.
            val changesSet = changes?.let { zmg.a(it) } ?: emptySet()
            for (index in observers.indices) {
                observers[index].c(snapshot, changesSet)
            }
        }
    }
}

fun notifyApplied(snapshot: j8i) {
    globalObservers?.let { observers ->
        for (index in observers.indices) {
            observers[index].a(snapshot)
        }
    }
}

fun combineObservers(
    first: ((Any) -> Unit)?,
    second: ((Any) -> Unit)?,
): ((Any) -> Unit)? {
    // Null acts as the identity: a null side yields the other side, and two nulls yield null.
    return when {
        first != null && second != null -> { value -> invokeBoth(first, second, value) }
        first == null -> second
        else -> first
    }
}

fun collectObservers(
    observers: s5e<out p9i>,
    parent: j8i,
    readonly: Boolean,
    readObserver: ((Any) -> Unit)?,
    writeObserver: ((Any) -> Unit)?,
): Pair<t8i, Map<p9i, t8i>?> {
    var resultRead = readObserver
    var resultWrite = writeObserver
    var resultMap: MutableMap<p9i, t8i>? = null
    for (index in 0..<observers.size) {
        val observer = observers[index]
        val handlers = observer.d(parent, readonly)
        if (handlers != null) {
            // Each observer's callback is placed first, so later observers' callbacks run before
            // earlier ones, and all of them run before the caller's.
            resultRead = combineObservers(handlers.a(), resultRead)
            resultWrite = combineObservers(handlers.b(), resultWrite)
            // The map is created only once some observer returns handlers; otherwise the pair
            // carries null.
            val map = resultMap ?: LinkedHashMap<p9i, t8i>().also { resultMap = it }
            map[observer] = handlers
        }
    }
    return t8i(resultRead, resultWrite) to resultMap
}
