package unnamed

/** Обработчик списка элементов, ничего не делающий. */
val emptyItemsListHandler: (List<BufferWriter>) -> Unit = {}
