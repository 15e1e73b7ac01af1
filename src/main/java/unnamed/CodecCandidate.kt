package unnamed

/** An H.264 encoder that can take the frame size, and the YUV input format chosen for it. */
data class CodecCandidate(val codecName: String, val colorFormat: Int)
