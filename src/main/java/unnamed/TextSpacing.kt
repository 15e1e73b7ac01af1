package unnamed

/** Line or paragraph spacing: a fraction of a line ([percent], 1 = 100%) or a size in [points]. */
data class TextSpacing(val percent: Float?, val points: Float?)
