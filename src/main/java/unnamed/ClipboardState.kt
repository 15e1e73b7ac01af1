package unnamed

/** The paths on the app's file clipboard; [isMove] when they were cut rather than copied. */
data class ClipboardState(val items: List<String> = emptyList(), val isMove: Boolean = false)
