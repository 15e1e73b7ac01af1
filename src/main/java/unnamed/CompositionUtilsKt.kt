/*
 * Collects e74 group lists for error traces and walks s5i groups while removing and counting
 * nodes. wrapWithGroups and collectGroups build the lists, and withGroupTrace hands collectGroups
 * to f74.b as a lambda, so the lists are built only if that lambda runs. applyAndCountNodes calls
 * removeGroupsUntil, then countRootNodes, then steps forward until c0 equals the anchor's index,
 * and it checks both ends of that walk.
 */
package unnamed

import androidx.core.graphics.Insets

fun wrapWithGroups(b: n9d, c: s5i): n9d {
    return object : n9d {
        override fun g(): Boolean = b.g()
        /**
         * c's groups come before b's. When e0 is negative, only b's groups are returned, and b is
         * always queried with a null offset.
         */
        override fun e(currentOffset: Int?): List<e74> {
            val callerGroups = b.e(null)
            val currentGroup = c.e0()
            if (currentGroup < 0) return callerGroups
            val groups: List<e74> = d74.b(c, currentOffset, currentGroup, c.L0(currentGroup))
            return groups + callerGroups
        }
    }
}

fun collectGroups(
    anchor: aj8?,
    slots: s5i,
    errorContext: n9d,
): b74 {
    // Y0 is called with the anchor before any group is read, when an anchor is given.
    anchor?.let { slots.Y0(it) }
    val parentContexts: List<e74> = d74.c(slots, null, 0, null, 7, null)
    val currentOffset = parentContexts.firstOrNull()?.d()
    val currentContextGroups = errorContext.e(currentOffset)
    // The first group is rewritten only when there is both an offset and at least one context
    // group; otherwise the list passes through unchanged.
    val groups = if (currentOffset != null && currentContextGroups.isNotEmpty()) {
        val firstContextGroup = currentContextGroups.first()
        // Replaces the first group with a copy carrying the current offset.
        val firstComposedGroup = e74.b(firstContextGroup, 0, null, currentOffset, 3, null)
        listOf(firstComposedGroup) + currentContextGroups.drop(1)
    } else currentContextGroups

    return b74(parentContexts + groups, errorContext.g())
}

fun Throwable.withGroupTrace(
    errorContext: n9d?,
    writer: s5i,
    anchor: aj8?,
): Throwable {
    // With no error context the throwable comes back unchanged and no groups are collected.
    if (errorContext == null) {
        return this
    }
    return f74.b(this) { collectGroups(anchor, writer, errorContext) }
}

fun applyAndCountNodes(slots: s5i, anchor: aj8, applier: fi0<Any>): Int {
    val startIndex = slots.C(anchor)
    val currentGroup = slots.c0()
    // On entry the current index must be below the anchor's index; otherwise u74.b is called with
    // a check-failure message.
    if (currentGroup >= startIndex) {
        u74.b("Check failed")
    }
    removeGroupsUntil(slots, applier, startIndex)
    var nodesRemaining = countRootNodes(slots)
    // When p0 holds, m1 advances, and if v0 holds, H0's node goes to applier.h and the count
    // resets to 0. Otherwise c1's result is added to the count.
    while (slots.c0() < startIndex) {
        if (slots.p0(startIndex)) {
            if (slots.v0()) {
                applier.h(slots.H0(slots.c0()))
                nodesRemaining = 0
            }
            slots.m1()
        } else {
            nodesRemaining += slots.c1()
        }
    }
    if (slots.c0() != startIndex) {
        u74.b("Check failed")
    }
    return nodesRemaining
}

fun removeGroupsUntil(
    slots: s5i,
    applier: fi0<Any>,
    endGroup: Int,
) {
    // Each pass calls d1, calls applier.k if w0 holds for the current group, then calls S. The
    // loop stops as soon as r0 holds for endGroup.
    while (true) {
        if (slots.r0(endGroup)) {
            return
        }
        slots.d1()
        val currentGroup = slots.e0()
        if (slots.w0(currentGroup)) {
            applier.k()
        }
        slots.S()
    }
}

/**
 * Climbs with L0 to the nearest enclosing group where w0 holds, or to -1, then scans forward to
 * the saved index. Groups where q0 holds are entered one index at a time. Other groups are skipped
 * by their l0 size, adding 1 if w0 holds and J0 otherwise.
 */
fun countRootNodes(slots: s5i): Int {
    val savedIndex = slots.c0()
    var currentGroup = slots.e0()
    while (currentGroup >= 0 && !slots.w0(currentGroup)) {
        currentGroup = slots.L0(currentGroup)
    }

    var index = currentGroup + 1
    var count = 0
    while (index < savedIndex) {
        when {
            slots.q0(savedIndex, index) -> {
                if (slots.w0(index)) {
                    count = 0
                }
                index++
            }
            slots.w0(index) -> {
                count++
                index += slots.l0(index)
            }
            else -> {
                count += slots.J0(index)
                index += slots.l0(index)
            }
        }
    }
    return count
}
