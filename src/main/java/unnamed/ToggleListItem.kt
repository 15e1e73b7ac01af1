package unnamed

/**
 * toggle takes the current ListFilterState and returns the one to use next.
 */
class ToggleListItem(
    val key: String,
    val title: Int,
    val description: Int?,
    val icon: so9,
    val checked: Boolean,
    val toggle: (ListFilterState) -> ListFilterState,
)
