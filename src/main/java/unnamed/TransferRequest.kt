package unnamed

/** A copy or move of [sources] into the folder [destination], before conflicts are resolved. */
data class TransferRequest(
    val sources: List<String>,
    val destination: String,
    val isMove: Boolean,
)
