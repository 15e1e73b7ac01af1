package unnamed

/** The pattern tokens the rule engine fills in, offered as chips by the rule editor. */
object RenameTokens {
    val all: List<String> = listOf(
        "{name}",
        "{date}",
        "{time}",
        "{year}",
        "{month}",
        "{day}",
        "{type}",
        "{counter}",
        "{source}",
    )
}
