package unnamed

/** The handle of a trim range slider. */
enum class TrimBoundary { START, END }

/** The handle that moved between [old] and [new]; [previous] when neither did. */
fun movedBoundary(
    old: ClosedFloatingPointRange<Float>,
    new: ClosedFloatingPointRange<Float>,
    previous: TrimBoundary?,
): TrimBoundary? = when {
    new.start != old.start -> TrimBoundary.START
    new.endInclusive != old.endInclusive -> TrimBoundary.END
    else -> previous
}
