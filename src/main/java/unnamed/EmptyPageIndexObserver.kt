package unnamed

/** Обработчик индекса страницы, ничего не делающий. */
val emptyPageIndexObserver: (PageEvent) -> Unit = {}
