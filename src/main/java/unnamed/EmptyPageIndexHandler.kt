package unnamed

/** Обработчик индекса страницы, ничего не делающий. */
val emptyPageIndexHandler: (PageEvent) -> Unit = {}
