package unnamed

/** Alignment of a Markdown table column, from the colons of its separator cell. */
enum class ColumnAlignment { START, CENTER, END }
