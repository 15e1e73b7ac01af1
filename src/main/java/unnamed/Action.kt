package unnamed

/**
 * What a rule does with the files it matches. [template] is the subfolder, name or archive
 * pattern, or the tag id for [ActionKind.ADD_TAG].
 */
data class Action(
    val kind: ActionKind,
    val destination: String = "",
    val template: String = "",
)
