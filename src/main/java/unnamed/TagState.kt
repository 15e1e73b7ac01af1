package unnamed

/** All tags in their order, and the tags of each tagged path. */
data class TagState(
    val tags: List<Tag> = emptyList(),
    val tagsByPath: Map<String, List<Tag>> = emptyMap(),
)
