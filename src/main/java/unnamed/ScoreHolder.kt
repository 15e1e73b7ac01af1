package unnamed

/** A mutable write position shared across a recursive copy. */
class ScoreHolder(var position: Int = 0)
